/*
 * Runs Static recordings end to end against a local receiver that keeps sending one RAWX frame:
 * connect through the picker, choose a mode, fill the static settings and record. The checks cover
 * stopping by the timer, by Rec, or after a recreation and reconnect, the saved .ubx and .csv
 * under a timestamped Downloads directory, the zip shared through a chooser, and the settings
 * form's refusals. The static helpers here are also used by the navigation and Stop&Go tests.
 */
package com.example.rawx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StaticSessionTest {

    /** Connects the saved loopback device through the picker, as a user does, and closes it with OK. */
    static void connect(MainActivity activity, int port) {
        // Saves the loopback device first so the picker has an entry to connect to.
        AppRobot.saveTcpDevice(activity, port, "Loopback");
        Button select = activity.findViewById(R.id.btnConnect);
        AppRobot.tap(select);
        UnifiedDeviceDialogFragment picker = AppRobot.fragment(activity, "UnifiedDevices");
        // Takes the first button in the picker's buttonDeviceMap, the one tapped to connect.
        Button go = picker.buttonDeviceMap.keySet().iterator().next();
        AppRobot.tap(go);
        // Waits up to 15 s until the main button reads Disconnect and this picker button reads OK,
        // that is until the link and the format check are done; the second tap on it closes the
        // picker.
        AppRobot.waitFor("link and format check", () -> "Disconnect".contentEquals(select.getText())
                && "OK".contentEquals(go.getText()), 15_000);
        AppRobot.tap(go);
    }

    static void chooseMode(MainActivity activity, int buttonId) {
        RecordingModeDialogFragment modes = AppRobot.fragment(activity, "ModeDialog");
        AppRobot.tap(modes.requireView().findViewById(buttonId));
    }

    /** The main screen, connected to the receiver on port, in the mode of the given button. */
    static MainActivity connectedIn(int port, int modeButton) {
        // Launches, connects, then picks the mode with the link already up, the state most
        // recording tests start from.
        MainActivity activity = AppRobot.launchMain();
        connect(activity, port);
        chooseMode(activity, modeButton);
        return activity;
    }

    /** Taps Rec, types name, seconds and height, picks the offset at that spinner position, taps START. */
    private static void startStatic(MainActivity activity, String name, String seconds, String height, int offset) {
        // Rec opens the static settings dialog rather than starting at once.
        AppRobot.tap(activity.findViewById(R.id.btnPnt));
        View form = AppRobot.<StaticSettingsDialogFragment>fragment(activity, "StaticDialog").requireView();
        // The name goes into staticDurationInput, the seconds into staticIntervalInput and the
        // height into staticElevationInput, in the order of values.
        int[] fields = {R.id.staticDurationInput, R.id.staticIntervalInput, R.id.staticElevationInput};
        String[] values = {name, seconds, height};
        for (int i = 0; i < fields.length; i++) ((EditText) form.findViewById(fields[i])).setText(values[i]);
        ((Spinner) form.findViewById(R.id.antennaSpinner)).setSelection(offset);
        AppRobot.tap(form.findViewById(R.id.btnConfirmStatic));
    }

    static List<File> sessionDirs() {
        // listFiles returns null when Downloads does not exist yet, which here means no session
        // was saved.
        File[] dirs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        return dirs == null ? Collections.emptyList() : List.of(dirs);
    }

    static List<String> csv(File dir) throws Exception {
        // Each session directory holds a CSV named after the directory itself.
        return Files.readAllLines(new File(dir, dir.getName() + ".csv").toPath(), StandardCharsets.UTF_8);
    }

    static String text(MainActivity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void staticSessionRecordsForItsDurationSavesAndSharesAZip() throws Exception {
        byte[] frame = AppRobot.rawxFrame();
        MainActivity activity;
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(frame)) {
            activity = connectedIn(receiver.port(), R.id.recordingModeBtn1);
            // Offset position 2 adds 46.9 mm to 1.5 m, so the CSV is expected to show 1.5469
            // rounded to 1.55.
            startStatic(activity, "P1", "3", "1.5", 2); // MS1mini, 46.9 mm
            assertTrue(text(activity, R.id.btnPnt).startsWith("Static rec ("));
            long start = System.currentTimeMillis();
            AppRobot.waitFor("share dialog", () -> AppRobot.fragment(activity, "ShareDialog") != null, 8_000);
            // start is read after the tap, so part of the 3 s has already gone; 2.5 s still shows
            // that the save came from the timer and not at once.
            assertTrue("ended by itself after 3 s", System.currentTimeMillis() - start >= 2_500);
            assertEquals("Start Recording", text(activity, R.id.btnPnt));
        }

        List<File> dirs = sessionDirs();
        assertEquals(1, dirs.size());
        String stamp = dirs.get(0).getName();
        // The directory name is a 14-digit timestamp, which is also the base name of every file in
        // it.
        assertTrue(stamp.matches("\\d{14}"));
        byte[] ubx = Files.readAllBytes(new File(dirs.get(0), stamp + ".ubx").toPath());
        // The receiver repeats one frame, so the file must be a whole number of copies of it, byte
        // for byte, with no partial frame.
        assertTrue(ubx.length >= frame.length && ubx.length % frame.length == 0); // whole frames only
        for (int i = 0; i < ubx.length; i++) assertEquals(frame[i % frame.length], ubx[i]);
        assertTrue(csv(dirs.get(0)).containsAll(List.of("# Modalit\u00e0: Static/Kinematic",
                "# Nome punto o traiettoria: P1", "# Altezza strumentale (m): 1.55")));

        // Drains activities started earlier, so the next one found is the share chooser.
        while (shadowOf(activity).getNextStartedActivity() != null) {} // the permission request at start
        AppRobot.tap(AppRobot.<ShareSessionDialogFragment>fragment(activity, "ShareDialog").requireView()
                .findViewById(R.id.btnShareYes));
        // Waits up to 5 s for the share to start an activity.
        AppRobot.waitFor("share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null, 5_000);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose stream is a content URI ending in the zip's name,
        // and the share dialog must be gone afterwards.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().startsWith("content://") && uri.getPath().endsWith(stamp + ".zip"));
        assertNull(AppRobot.fragment(activity, "ShareDialog"));

        // The zip is read from the cache directory and must hold exactly that session's CSV and
        // UBX.
        try (ZipFile zip = new ZipFile(new File(activity.getCacheDir(), stamp + ".zip"))) {
            assertEquals(List.of(stamp + ".csv", stamp + ".ubx"), zip.stream().map(ZipEntry::getName).sorted().toList());
        }
    }

    @Test
    public void staticRecordingGoesOnThroughARotation() throws Exception {
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            MainActivity activity = connectedIn(receiver.port(), R.id.recordingModeBtn1);
            // A 2 s static recording, then a rotation: the same instance must stay, still
            // connected, with btnSv hidden, and the timer must still save within 6 s.
            startStatic(activity, "P1", "2", "1.5", 0);
            AppRobot.turnToLandscape();
            assertSame("not recreated", activity, AppRobot.main.get());
            assertEquals("Disconnect", text(activity, R.id.btnConnect));
            assertEquals(View.GONE, activity.findViewById(R.id.btnSv).getVisibility());
            AppRobot.waitFor("the timer's save", () -> AppRobot.fragment(activity, "ShareDialog") != null, 6_000);
        }
        File dir = sessionDirs().get(0);
        assertTrue(new File(dir, dir.getName() + ".ubx").length() > 0);
        // The point name from the form reaches the CSV even though the save came from the timer
        // after the rotation.
        assertTrue(csv(dir).contains("# Nome punto o traiettoria: P1"));
    }

    @Test
    public void stopAfterARecreationDuringAStaticRecordingAndAReconnectSaves() throws Exception {
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            // A 60 s recording outlasts the test, so it can only end through the Rec tap after the
            // recreation and reconnect.
            startStatic(connectedIn(receiver.port(), R.id.recordingModeBtn1), "Track", "60", "2", 0);
            AppRobot.main.recreate();
            MainActivity activity = AppRobot.main.get();
            // After recreate the link is set up again through the picker; Rec must still show the
            // recording that began before.
            connect(activity, receiver.port());
            assertEquals("Stop Recording", text(activity, R.id.btnPnt));
            AppRobot.tap(activity.findViewById(R.id.btnPnt));
            assertNotNull(AppRobot.fragment(activity, "ShareDialog"));
        }
        File dir = sessionDirs().get(0);
        assertTrue(new File(dir, dir.getName() + ".ubx").length() > 0);
        // Height 2 with the offset at position 0 is expected as 2.00 in the CSV.
        assertTrue(csv(dir).containsAll(List.of("# Nome punto o traiettoria: Track", "# Altezza strumentale (m): 2.00")));
    }

    @Test
    public void settingsRefuseEmptyFieldsAndNonPositiveHeight() throws Exception {
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            MainActivity activity = connectedIn(receiver.port(), R.id.recordingModeBtn1);

            // An empty name is refused before the numbers are checked.
            startStatic(activity, "", "3", "1.5", 0);
            assertEquals("Completa tutti i campi (Name point/track, Duration, Instrument height)",
                    ShadowToast.getTextOfLatestToast());
            StaticSettingsDialogFragment settings = AppRobot.fragment(activity, "StaticDialog");
            // Each of 0, -1 and the non-number x gets the same toast, and the dialog stays open
            // for another try.
            for (String height : new String[] {"0", "-1", "x"}) {
                ((EditText) settings.requireView().findViewById(R.id.staticDurationInput)).setText("P1");
                ((EditText) settings.requireView().findViewById(R.id.staticElevationInput)).setText(height);
                AppRobot.tap(settings.requireView().findViewById(R.id.btnConfirmStatic));
                assertEquals(height, "Inserisci numeri positivi (altezza > 0 m)", ShadowToast.getTextOfLatestToast());
                assertTrue(settings.getDialog().isShowing());
            }
            // No refused attempt started a recording.
            assertEquals("Start Recording", text(activity, R.id.btnPnt));
        }
    }

    @Test
    public void recDuringAStaticRecordingStopsAndSaves() throws Exception {
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            MainActivity activity = connectedIn(receiver.port(), R.id.recordingModeBtn1);
            startStatic(activity, "Track", "60", "2", 0);
            long start = System.currentTimeMillis();
            // Lets at least 400 ms of frames arrive so the stopped session has data to save.
            AppRobot.waitFor("some data", () -> System.currentTimeMillis() - start > 400, 2_000);
            // Rec during a static recording stops it before its 60 s and saves at once, so the
            // share dialog is already up.
            AppRobot.tap(activity.findViewById(R.id.btnPnt));
            assertNotNull(AppRobot.fragment(activity, "ShareDialog"));
            assertEquals("Start Recording", text(activity, R.id.btnPnt));
        }
        File dir = sessionDirs().get(0);
        assertTrue(new File(dir, dir.getName() + ".ubx").length() > 0);
        assertTrue(csv(dir).containsAll(List.of("# Nome punto o traiettoria: Track", "# Altezza strumentale (m): 2.00")));
    }
}
