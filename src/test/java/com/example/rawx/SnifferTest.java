/*
 * Tests the data check on bytes from a new link. BluetoothHelper.analyze counts UBX headers, NMEA
 * sentence starts, text and binary bytes, and whether a whole frame checks out. The picker then
 * accepts or rejects bytes that arrive through the connection manager while it is connecting. A
 * chunk counts as accepted when the picker's connecting flag is cleared, and pure NMEA is rejected
 * and flagged on the picker.
 */
package com.example.rawx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.connection.SniffStats;
import app.sniffer.BluetoothHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data check the device picker runs on a new link's bytes. */
@RunWith(RobolectricTestRunner.class)
public class SnifferTest {
    /**
     * One complete NMEA sentence ending in CR LF, used as plain text.
     */
    private static final byte[] NMEA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n".getBytes();

    @Test
    public void analyzeCountsHeadersSentencesTextAndWholeFrames() {
        byte[] frame = AppRobot.rawxFrame();
        SniffStats good = BluetoothHelper.analyze(frame);
        assertEquals(1, good.ubxHeaders);
        assertTrue(good.completeUbx);

        // Flipping the lowest bit of the last byte keeps the header count but must fail the
        // whole-frame check, as must cutting off the final byte.
        byte[] badSum = frame.clone();
        badSum[badSum.length - 1] ^= 1;
        assertEquals(1, BluetoothHelper.analyze(badSum).ubxHeaders);
        assertFalse(BluetoothHelper.analyze(badSum).completeUbx);
        assertFalse(BluetoothHelper.analyze(Arrays.copyOf(frame, frame.length - 1)).completeUbx);

        // A frame after text and a stray header still counts as whole.
        byte[] mixed = concat(NMEA, new byte[] {(byte) 0xB5, 0x62}, frame);
        // Two headers, the stray pair and the real frame's, and one '$' start from the sentence.
        SniffStats m = BluetoothHelper.analyze(mixed);
        assertEquals(2, m.ubxHeaders);
        assertEquals(1, m.nmeaStarts);
        assertTrue(m.completeUbx);

        // CR and LF end every sentence, so they are text.
        SniffStats text = BluetoothHelper.analyze(NMEA);
        assertEquals(NMEA.length, text.ascii);
        assertEquals(0, text.binary);
        // The zero byte and 0xFF count as binary; 'A' and the tab do not.
        assertEquals(2, BluetoothHelper.analyze(new byte[] {0, (byte) 0xFF, 'A', '\t'}).binary);
    }

    @Test
    public void dataCheckAcceptsUbxAndBinaryAndRejectsNmeaAndText() {
        MainActivity activity = AppRobot.launchMain();
        AppRobot.tap(activity.findViewById(R.id.btnConnect));
        UnifiedDeviceDialogFragment picker = AppRobot.fragment(activity, "UnifiedDevices");

        // Before link-up nothing is judged.
        picker.connecting = true;
        // connectStarted is still false here, so even a good frame leaves the picker connecting.
        MainActivity.getConnectionManager(activity).onDataReceived(AppRobot.rawxFrame());
        AppRobot.idle();
        assertTrue(picker.connecting);

        assertTrue("UBX header, even among NMEA", accepted(activity, concat(NMEA, new byte[] {(byte) 0xB5, 0x62})));
        // 9 of 20 bytes are 0x80 (45%), enough to accept despite the leading '$'; 8 of 20 is
        // exactly 40% and, with that '$', is rejected.
        assertTrue("45% binary beats an NMEA start", accepted(activity, chunk(20, 9, true)));
        assertFalse("40% binary is not over 40%", accepted(activity, chunk(20, 8, true)));
        // Without a '$', 6 of 20 binary bytes (30%) are accepted, while 2 of 20 are too few.
        assertTrue("binary without NMEA", accepted(activity, chunk(20, 6, false)));
        assertFalse("2 binary bytes", accepted(activity, chunk(20, 2, false)));
        assertFalse("empty", accepted(activity, new byte[0]));

        // 5 of 20 binary bytes with a '$' is rejected, but being 75% text rather than a pure
        // sentence it does not set nmeaOnly.
        assertFalse(accepted(activity, chunk(20, 5, true)));
        assertFalse("75% text is not pure NMEA", picker.nmeaOnly);
        assertFalse(accepted(activity, NMEA));
        assertTrue("pure NMEA marks the device NMEA-only", picker.nmeaOnly);
    }

    /** Puts the picker where a link-up leaves it (checking), then hands the chunk to the manager. */
    private static boolean accepted(MainActivity activity, byte[] chunk) {
        // The picker is fetched through MainActivity as the activity's current device dialog, the
        // instance that handles incoming data.
        UnifiedDeviceDialogFragment picker = MainActivity.getCurrentDeviceDialog(activity);
        // The three flags are reset before each chunk so one chunk's outcome cannot leak into the
        // next.
        picker.connecting = true;
        picker.connectStarted = true;
        picker.nmeaOnly = false;
        MainActivity.getConnectionManager(activity).onDataReceived(chunk);
        AppRobot.idle();
        // The picker leaves the connecting state only when it accepts the data.
        return !picker.connecting;
    }

    /** total bytes of text, starting with '$' when nmea, ending in binary 0x80 bytes. */
    private static byte[] chunk(int total, int binary, boolean nmea) {
        // Example: chunk(20, 9, true) gives '$', ten 'A' bytes, then nine 0x80 bytes.
        byte[] data = new byte[total];
        Arrays.fill(data, (byte) 'A');
        if (nmea) data[0] = '$';
        Arrays.fill(data, total - binary, total, (byte) 0x80);
        return data;
    }

    /**
     * Joins the arrays in order into one new array sized to their total length.
     */
    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] p : parts) length += p.length;
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, all, at, p.length);
            at += p.length;
        }
        return all;
    }
}
