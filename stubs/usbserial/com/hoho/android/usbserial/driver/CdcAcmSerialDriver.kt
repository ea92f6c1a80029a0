// Stand-in for usb-serial-for-android (no registry here serves it): a CDC-ACM device, such as the Mavoprobe.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(CdcAcmSerialPort(device))

    private class CdcAcmSerialPort(device: UsbDevice) : BulkSerialPort(device) {
        /** The interface that takes the class requests: the communication one, else the first. */
        private val controlIndex = (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }?.id ?: 0

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val lineCoding = byteArrayOf(
                baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
                (if (stopBits == 2) 2 else 0).toByte(), parity.toByte(), dataBits.toByte(),
            )
            control(REQUEST_TYPE, SET_LINE_CODING, 0, controlIndex, lineCoding)
        }

        /** One request carries both lines. */
        override fun setModemLine(dtrChanged: Boolean) {
            if (connection == null) return
            control(REQUEST_TYPE, SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), controlIndex)
        }

        /** CDC-ACM has no request for this. */
        override fun purgeHwBuffers(writeBuffers: Boolean, readBuffers: Boolean) {}
    }

    private companion object {
        const val REQUEST_TYPE = 0x21 // class request to an interface, host to device
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
    }
}
