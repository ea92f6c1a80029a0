// Stand-in for usb-serial-for-android (no registry here serves it): a serial port over USB bulk
// endpoints, with the line set by the chip's own control transfers.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

interface UsbSerialPort {
    val device: UsbDevice
    var dtr: Boolean
    var rts: Boolean

    fun open(connection: UsbDeviceConnection)
    fun close()

    /** Returns the number of bytes read, 0 when nothing came within timeoutMs. */
    fun read(buffer: ByteArray, timeoutMs: Int): Int
    fun write(bytes: ByteArray, timeoutMs: Int)

    /** stopBits 1 or 2; parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun purgeHwBuffers(writeBuffers: Boolean, readBuffers: Boolean)
}

/** Claims the device's interfaces and moves the data through its first bulk IN and OUT endpoints. */
abstract class BulkSerialPort(final override val device: UsbDevice) : UsbSerialPort {
    protected var connection: UsbDeviceConnection? = null
    private val interfaces = mutableListOf<UsbInterface>()
    private lateinit var inEndpoint: UsbEndpoint
    private lateinit var outEndpoint: UsbEndpoint

    override var dtr = false
        set(value) { field = value; setModemLine(dtrChanged = true) }
    override var rts = false
        set(value) { field = value; setModemLine(dtrChanged = false) }

    override fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("Already open")
        this.connection = connection
        try {
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                if (!connection.claimInterface(intf, true)) throw IOException("Could not claim interface $i")
                interfaces += intf
                for (e in 0 until intf.endpointCount) {
                    val endpoint = intf.getEndpoint(e)
                    if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    if (endpoint.direction == UsbConstants.USB_DIR_IN) inEndpoint = endpoint else outEndpoint = endpoint
                }
            }
            if (!::inEndpoint.isInitialized || !::outEndpoint.isInitialized) throw IOException("No bulk endpoints")
            openChip()
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    protected open fun openChip() {}

    /** Sends the changed modem line, DTR or RTS, to the chip once the port is open. */
    protected abstract fun setModemLine(dtrChanged: Boolean)

    override fun close() {
        val open = connection ?: throw IOException("Already closed")
        interfaces.forEach { open.releaseInterface(it) }
        interfaces.clear()
        open.close()
        connection = null
    }

    override fun read(buffer: ByteArray, timeoutMs: Int): Int {
        val open = connection ?: throw IOException("Not open")
        val read = open.bulkTransfer(inEndpoint, buffer, buffer.size, timeoutMs)
        return if (read <= 0) 0 else unwrap(buffer, read, inEndpoint.maxPacketSize)
    }

    /** Takes what the chip adds to the data out of the read bytes, and returns the data's length. */
    protected open fun unwrap(buffer: ByteArray, read: Int, packetSize: Int) = read

    override fun write(bytes: ByteArray, timeoutMs: Int) {
        val open = connection ?: throw IOException("Not open")
        val written = open.bulkTransfer(outEndpoint, bytes, bytes.size, timeoutMs)
        if (written != bytes.size) throw IOException("Wrote $written of ${bytes.size} bytes")
    }

    protected fun control(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray? = null) {
        val open = connection ?: throw IOException("Not open")
        val result = open.controlTransfer(requestType, request, value, index, data, data?.size ?: 0, 5_000)
        if (result < 0) throw IOException("Control transfer $request failed: $result")
    }
}
