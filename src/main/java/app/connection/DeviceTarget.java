/*
 * Wraps one transport endpoint: each constructor sets one of the Bluetooth, USB or TCP fields and
 * nulls the other two. Equality, hashing and the display string all use whichever field is set,
 * checked in the order Bluetooth, USB, TCP.
 */
package app.connection;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

public final class DeviceTarget {
    public final BluetoothDevice bluetoothDevice;
    public final UsbDevice usbDevice;
    public final TcpEndpoint tcpEndpoint;

    public final boolean hasBluetooth() {
        return this.bluetoothDevice != null;
    }

    public final boolean hasUsb() {
        return this.usbDevice != null;
    }

    public final boolean hasTcp() {
        return this.tcpEndpoint != null;
    }

    @Override public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        DeviceTarget that = (DeviceTarget) obj;

        // Compare based on non-null field
        if (bluetoothDevice != null) {
            return bluetoothDevice.equals(that.bluetoothDevice);
        } else if (usbDevice != null) {
            return usbDevice.equals(that.usbDevice);
        } else if (tcpEndpoint != null) {
            return tcpEndpoint.equals(that.tcpEndpoint);
        }

        // Reached only when all three fields are null; such a target equals nothing except itself,
        // through the reference check above.
        return false;
    }

    @Override public final int hashCode() {
        if (bluetoothDevice != null) {
            return bluetoothDevice.hashCode();
        } else if (usbDevice != null) {
            return usbDevice.hashCode();
        } else if (tcpEndpoint != null) {
            return tcpEndpoint.hashCode();
        }
        // Matches equals by hashing only the set field; the all-null case hashes to 0.
        return 0;
    }

    // Constructors
    public DeviceTarget(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.usbDevice = null;
        this.tcpEndpoint = null;
    }

    public DeviceTarget(UsbDevice usbDevice) {
        this.bluetoothDevice = null;
        this.usbDevice = usbDevice;
        this.tcpEndpoint = null;
    }

    public DeviceTarget(TcpEndpoint tcpEndpoint) {
        this.bluetoothDevice = null;
        this.usbDevice = null;
        this.tcpEndpoint = tcpEndpoint;
    }

    @Override public final String toString() {
        String deviceName;

        if (this.hasBluetooth()) {
            deviceName = this.bluetoothDevice.getName();
            // A Bluetooth device that reports no name still gets a readable label.
            if (deviceName == null) deviceName = "Unknown Device";
            return "BT  \u2022  " + deviceName;

        } else if (this.hasUsb()) {
            // Four uppercase hex digits per ID, e.g. vendor 4292 and product 60000 give "USB •
            // 10C4:EA60".
            return String.format("USB \u2022 %04X:%04X",
                    this.usbDevice.getVendorId(),
                    this.usbDevice.getProductId());

        } else if (this.hasTcp()) {
            return "TCP \u2022 " + this.tcpEndpoint.address;

        } else {
            return "Unknown Device";
        }
    }
}
