// Stand-in for a Gossen light meter at the far end of the USB cable, for the tests: it is plugged in
// and out as Android does it, and answers over ShadowMeterConnection what the real meter is asked.
package com.talmefen.mavobridge.meter

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

abstract class Meter(
    vendorId: Int,
    productId: Int,
    deviceNumber: Int,
    private val manufacturer: String,
    private val product: String,
    private val serial: String,
    interfaces: Array<UsbInterface>,
) {
    @Volatile var lux = 250.0

    /** True from the first claimed interface until the connection is closed. */
    @Volatile var inUse = false

    /** Data bits, parity (0 none, 2 even) and stop bits (0 one, 2 two), as the host set the line. */
    @Volatile protected var line = Triple(8, 0, 0)

    /** Modem status bytes that the chip puts at the head of every packet. */
    open val statusBytes = ByteArray(0)

    private val input = StringBuilder()
    private val answers = LinkedBlockingDeque<ByteArray>()

    val device: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/%03d".format(deviceNumber), vendorId, productId, 0, 0, 0,
        manufacturer, product, "1.0",
        arrayOf(UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(interfaces) }),
        serial, false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = serial
    })

    private val usbManager get() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    fun plug(permitted: Boolean = true) {
        ShadowMeterConnection.attached[device.deviceName] = this
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)
        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    }

    fun unplug() {
        ShadowMeterConnection.attached.remove(device.deviceName)
        shadowOf(usbManager).removeUsbDevice(device)
        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
    }

    /** The system's answer to the app's request for USB permission. */
    fun answerPermission(granted: Boolean) {
        if (granted) shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        broadcast(
            Intent("com.talmefen.mavobridge.USB_PERMISSION")
                .setPackage(RuntimeEnvironment.getApplication().packageName)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
        )
    }

    private fun broadcast(intent: Intent) =
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device))

    /** The bytes that the host sent; each line is a command. */
    @Synchronized
    fun receive(bytes: ByteArray) {
        input.append(String(bytes, Charsets.US_ASCII))
        while (true) {
            val end = input.indexOfFirst { it == '\n' || it == '\r' }
            if (end < 0) return
            val command = input.substring(0, end).trim()
            input.delete(0, end + 1)
            if (command.isNotEmpty()) answer(command)?.let { answers.add("$it\r\n".toByteArray(Charsets.US_ASCII)) }
        }
    }

    /** One packet for the host: the status bytes and what of an answer fits, waiting up to timeoutMs. */
    fun send(buffer: ByteArray, length: Int, packetSize: Int, timeoutMs: Int): Int {
        val answer = answers.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        if (answer == null && statusBytes.isEmpty()) return -1
        val room = minOf(length, packetSize) - statusBytes.size
        val part = answer?.copyOf(minOf(answer.size, room)) ?: ByteArray(0)
        if (answer != null && answer.size > room) answers.addFirst(answer.copyOfRange(room, answer.size))
        (statusBytes + part).copyInto(buffer)
        return statusBytes.size + part.size
    }

    protected fun purge() = answers.clear()

    /** A control transfer from the host; the chip's own requests set the line. */
    abstract fun control(request: Int, value: Int, data: ByteArray?)

    protected abstract fun answer(command: String): String?

    protected fun identity() = "$manufacturer,$product,$serial"
}

/** A Mavoprobe, a CDC-ACM device: answers "*idn?" with its identity and "mea?" with its illuminance. */
class Mavoprobe(serial: String = "MP0815") : Meter(
    0x1CD7, 0x4004, 2, "GOSSEN", "MAVOPROBE", serial,
    arrayOf(
        UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1)
            .apply { setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10))) },
        UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply { setEndpoints(bulkEndpoints()) },
    ),
) {
    override fun control(request: Int, value: Int, data: ByteArray?) {
        if (request == 0x20 && data != null) line = Triple(data[6].toInt(), data[5].toInt(), data[4].toInt())
    }

    override fun answer(command: String) = when (command) {
        "*idn?" -> identity()
        "mea?" -> String.format(Locale.US, "%.3E lx", lux)
        else -> null
    }
}

/**
 * A Mavolux behind an FTDI adapter: answers "?" and "PHOT?" with its illuminance in its unit (LX, KLX
 * or FC), only while switched on and only when the adapter was set to 7 data bits, even parity and
 * 2 stop bits.
 */
class Mavolux : Meter(
    0x0403, 0x6001, 3, "FTDI", "FT232R USB UART", "A50285BI",
    arrayOf(UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0xFF).apply { setEndpoints(bulkEndpoints()) }),
) {
    @Volatile var unit = "LX"
    @Volatile var switchedOn = true

    override val statusBytes = byteArrayOf(0x01, 0x60)

    override fun control(request: Int, value: Int, data: ByteArray?) {
        when (request) {
            0 -> if (value == 1) purge() // purge of the chip's receive buffer
            4 -> line = Triple(value and 0xFF, (value shr 8) and 7, (value shr 11) and 3)
        }
    }

    override fun answer(command: String): String? {
        if (!switchedOn || line != Triple(7, 2, 2) || command !in listOf("?", "PHOT?")) return null
        val luxPerUnit = when (unit) { "KLX" -> 1000.0; "FC" -> 10.7639; else -> 1.0 }
        return String.format(Locale.US, "%.3f %s", lux / luxPerUnit, unit)
    }
}

private fun bulkEndpoints() = arrayOf(
    UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
)
