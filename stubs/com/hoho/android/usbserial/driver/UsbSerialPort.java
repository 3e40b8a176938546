/*
 * Stand-in for usb-serial-for-android's UsbSerialPort, which the package registries here do not
 * serve. Own code with only the members this app calls: a CDC/ACM port that claims the device's
 * data interface and moves bytes with UsbDeviceConnection.bulkTransfer on its bulk endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public final class UsbSerialPort {
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    private UsbSerialPort(UsbInterface controlInterface, UsbInterface dataInterface,
                          UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    /**
     * The port on the device's CDC data interface, or null when it has none with a bulk IN and a
     * bulk OUT endpoint.
     */
    static UsbSerialPort find(UsbDevice device) {
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = device.getInterface(i);
                break;
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
                continue;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint ep = iface.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
            if (in != null && out != null) {
                return new UsbSerialPort(control, iface, in, out);
            }
        }
        return null;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("Could not open USB device");
        }
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            throw new IOException("Could not claim control interface");
        }
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim data interface");
        }
        this.connection = connection;
    }

    /**
     * Sends CDC SET_LINE_CODING: baud rate (4 bytes, little-endian), stop bits, parity, data bits.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        // CDC codes one stop bit as 0; STOPBITS_1 is the only value this app sends.
        byte stopBitsCode = (byte) (stopBits == STOPBITS_1 ? 0 : stopBits);
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stopBitsCode, (byte) parity, (byte) dataBits
        };
        int index = controlInterface != null ? controlInterface.getId() : dataInterface.getId();
        int result = connection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, index, lineCoding,
                lineCoding.length, CONTROL_TIMEOUT_MS);
        if (result < 0) {
            throw new IOException("SET_LINE_CODING failed: " + result);
        }
    }

    /**
     * Returns 0 when nothing arrived within the timeout. bulkTransfer answers -1 both for a timeout
     * and for a failed transfer; one that fails before the timeout has run out is a lost device.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) {
            throw new IOException("Port not open");
        }
        long start = System.nanoTime();
        int n = c.bulkTransfer(readEndpoint, dest, dest.length, timeout);
        if (n < 0) {
            long elapsedMs = (System.nanoTime() - start) / 1000000L;
            if (elapsedMs < timeout) {
                throw new IOException("USB read failed");
            }
            return 0;
        }
        return n;
    }

    /**
     * Releases the interfaces; the UsbDeviceConnection is closed by its owner afterwards.
     */
    public void close() throws IOException {
        UsbDeviceConnection c = connection;
        connection = null;
        if (c == null) {
            return;
        }
        c.releaseInterface(dataInterface);
        if (controlInterface != null) {
            c.releaseInterface(controlInterface);
        }
    }
}
