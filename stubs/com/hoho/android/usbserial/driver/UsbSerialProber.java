/*
 * Stand-in for usb-serial-for-android's UsbSerialProber, which the package registries here do not
 * serve. Own code with only the members this app calls: it recognises CDC/ACM devices only.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public final class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    private UsbSerialProber() {
    }

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /**
     * A driver for a device with a CDC data interface, else null.
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        UsbSerialPort port = UsbSerialPort.find(device);
        return port == null ? null : new UsbSerialDriver(port);
    }
}
