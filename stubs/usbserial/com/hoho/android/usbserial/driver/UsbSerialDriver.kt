// Stand-in for usb-serial-for-android (no registry here serves it): a USB serial driver of one device.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
