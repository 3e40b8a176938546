/*
 * Immutable counts from scanning one received chunk; ConnectionManager turns binary and ascii into
 * ratios of total, while ubxHeaders and nmeaStarts are used as plain counts.
 */
package app.connection;

/**
 * Byte counts of one received chunk, as BluetoothHelper.analyze finds them.
 */
public final class SniffStats {
    public final int total;
    public final int ubxHeaders;
    public final int nmeaStarts;
    public final int binary;
    public final int ascii;
    public final boolean completeUbx;

    public SniffStats(int total, int ubxHeaders, int nmeaStarts, int binary, int ascii, boolean completeUbx) {
        this.total = total;
        this.ubxHeaders = ubxHeaders;
        this.nmeaStarts = nmeaStarts;
        this.binary = binary;
        this.ascii = ascii;
        this.completeUbx = completeUbx;
    }
}
