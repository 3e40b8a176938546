/*
 * Immutable per-type counts of saved devices; total is passed in, not summed from the three
 * counts, and toString prints all four.
 */
package app.connection;

/**
 * Counts of the saved devices, by type, as DeviceManager.getStatistics gives them.
 */
public final class DeviceStats {
    public final int total;
    public final int bluetooth;
    public final int usb;
    public final int tcp;

    public DeviceStats(int total, int bluetooth, int usb, int tcp) {
        this.total = total;
        this.bluetooth = bluetooth;
        this.usb = usb;
        this.tcp = tcp;
    }

    @Override
    public String toString() {
        return "DeviceStats{total=" + total + ", bluetooth=" + bluetooth + ", usb=" + usb + ", tcp=" + tcp + "}";
    }
}
