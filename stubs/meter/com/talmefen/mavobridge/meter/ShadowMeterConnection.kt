// Stand-in for the USB connection to a Gossen light meter, for the tests: a Robolectric shadow of
// UsbDeviceConnection that hands what the host sends to the attached Meter and returns its answers.
package com.talmefen.mavobridge.meter

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ConcurrentHashMap

@Implements(UsbDeviceConnection::class)
class ShadowMeterConnection {
    @RealObject private lateinit var connection: UsbDeviceConnection

    private val meter: Meter?
        get() = attached[ReflectionHelpers.getField<UsbDevice>(connection, "mDevice").deviceName]

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        val meter = meter ?: return false
        meter.inUse = true
        return true
    }

    @Implementation
    protected fun releaseInterface(intf: UsbInterface) = meter != null

    /**
     * Only clears inUse: transfers still reach the meter afterwards, unlike a closed platform
     * connection.
     */
    @Implementation
    protected fun close() {
        meter?.inUse = false
    }

    @Implementation
    protected fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
    ): Int {
        // Ignores requestType, index and timeout and returns length, not the bytes actually
        // transferred as the platform does.
        val meter = meter ?: return -1
        meter.control(request, value, buffer)
        return length
    }

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val meter = meter ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_IN) {
            return meter.send(buffer, length, endpoint.maxPacketSize, timeout)
        }
        meter.receive(buffer.copyOf(length))
        return length
    }

    companion object {
        /** The plugged-in meters by device name. */
        val attached = ConcurrentHashMap<String, Meter>()

        @Resetter
        @JvmStatic
        fun reset() = attached.clear()
    }
}
