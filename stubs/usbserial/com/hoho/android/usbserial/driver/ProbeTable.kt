// Stand-in for usb-serial-for-android (no registry here serves it): which driver serves which vendor and product id.
package com.hoho.android.usbserial.driver

class ProbeTable {
    private val drivers = mutableMapOf<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
        drivers[vendorId to productId] = driverClass
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? = drivers[vendorId to productId]
}
