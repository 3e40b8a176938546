package app.sniffer;

import app.connection.SniffStats;

/**
 * Counts what a received chunk looks like, for the UBX-or-NMEA check in
 * ConnectionManager.onDataReceived.
 */
public final class BluetoothHelper {

    private BluetoothHelper() {
    }

    public static SniffStats analyze(byte[] data) {
        int ubxHeaders = 0;
        int nmeaStarts = 0;
        int ascii = 0;
        boolean completeUbx = false;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            if (b == 0xB5 && i + 1 < data.length && (data[i + 1] & 0xFF) == 0x62) {
                ubxHeaders++;
                if (!completeUbx) {
                    completeUbx = isCompleteUbxFrame(data, i);
                }
            }
            if (b == '$') {
                nmeaStarts++;
            }
            // NMEA sentences end in CR LF, so line breaks count as text, not as binary.
            if ((b >= 0x20 && b <= 0x7E) || b == '\r' || b == '\n' || b == '\t') {
                ascii++;
            }
        }
        return new SniffStats(data.length, ubxHeaders, nmeaStarts, data.length - ascii, ascii, completeUbx);
    }

    /**
     * A frame is B5 62, class, id, a little-endian payload length, the payload and two checksum
     * bytes: the 8-bit Fletcher sum over class, id, length and payload.
     */
    private static boolean isCompleteUbxFrame(byte[] data, int start) {
        if (start + 6 > data.length) {
            return false;
        }
        int length = (data[start + 4] & 0xFF) | ((data[start + 5] & 0xFF) << 8);
        int end = start + 6 + length;
        if (end + 2 > data.length) {
            return false;
        }
        int ckA = 0;
        int ckB = 0;
        for (int i = start + 2; i < end; i++) {
            ckA = (ckA + (data[i] & 0xFF)) & 0xFF;
            ckB = (ckB + ckA) & 0xFF;
        }
        return ckA == (data[end] & 0xFF) && ckB == (data[end + 1] & 0xFF);
    }
}
