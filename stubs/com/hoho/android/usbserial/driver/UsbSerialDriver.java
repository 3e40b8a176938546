/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver, which the package registries here do not
 * serve. Own code with only the members this app calls: one CDC/ACM port per device.
 */
package com.hoho.android.usbserial.driver;

import java.util.Collections;
import java.util.List;

public final class UsbSerialDriver {
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbSerialPort port) {
        this.ports = Collections.singletonList(port);
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
