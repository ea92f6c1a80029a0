// Stand-in for usb-serial-for-android (no registry here serves it): an FTDI USB serial adapter.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class FtdiSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(FtdiSerialPort(device))

    private class FtdiSerialPort(device: UsbDevice) : BulkSerialPort(device) {
        override fun openChip() = control(REQUEST_TYPE, SIO_RESET, 0, 0)

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // The chip divides 3 MHz by an integer plus a fraction in eighths, coded as below.
            val eighths = (24_000_000 + baudRate / 2) / baudRate
            val divisor = (eighths shr 3) or (FRACTION_CODES[eighths and 7] shl 14)
            control(REQUEST_TYPE, SIO_SET_BAUD_RATE, divisor and 0xFFFF, divisor shr 16)
            val stop = if (stopBits == 2) 2 else 0
            control(REQUEST_TYPE, SIO_SET_DATA, dataBits or (parity shl 8) or (stop shl 11), 0)
        }

        override fun setModemLine(dtrChanged: Boolean) {
            if (connection == null) return
            val value = if (dtrChanged) (if (dtr) 0x0101 else 0x0100) else (if (rts) 0x0202 else 0x0200)
            control(REQUEST_TYPE, SIO_MODEM_CTRL, value, 0)
        }

        override fun purgeHwBuffers(writeBuffers: Boolean, readBuffers: Boolean) {
            if (readBuffers) control(REQUEST_TYPE, SIO_RESET, SIO_RESET_PURGE_RX, 0)
            if (writeBuffers) control(REQUEST_TYPE, SIO_RESET, SIO_RESET_PURGE_TX, 0)
        }

        /** Every packet from the chip starts with two modem status bytes. */
        override fun unwrap(buffer: ByteArray, read: Int, packetSize: Int): Int {
            var length = 0
            for (start in 0 until read step packetSize) {
                val end = minOf(start + packetSize, read)
                for (i in start + STATUS_BYTES until end) buffer[length++] = buffer[i]
            }
            return length
        }
    }

    private companion object {
        const val REQUEST_TYPE = 0x40 // vendor request to the device, host to device
        const val SIO_RESET = 0
        const val SIO_MODEM_CTRL = 1
        const val SIO_SET_BAUD_RATE = 3
        const val SIO_SET_DATA = 4
        const val SIO_RESET_PURGE_RX = 1
        const val SIO_RESET_PURGE_TX = 2
        const val STATUS_BYTES = 2
        val FRACTION_CODES = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)
    }
}
