// Stand-in for usb-serial-for-android (no registry here serves it): finds the driver for attached devices by their ids.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class UsbSerialProber(private val table: ProbeTable) {
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { probeDevice(it) }

    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        table.findDriver(device.vendorId, device.productId)
            ?.getConstructor(UsbDevice::class.java)
            ?.newInstance(device)

    companion object {
        private const val FTDI_VENDOR_ID = 0x0403

        /** FTDI's own chips: FT232R, FT2232, FT4232H, FT232H and FT230X. */
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber(
            ProbeTable().apply {
                for (product in listOf(0x6001, 0x6010, 0x6011, 0x6014, 0x6015)) {
                    addProduct(FTDI_VENDOR_ID, product, FtdiSerialDriver::class.java)
                }
            },
        )
    }
}
