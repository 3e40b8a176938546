/*
 * Runs Stop&Go recordings against a local receiver. Rec starts recording, and btnStop opens the
 * countdown settings for point pattern, countdown seconds and height. Each Stop runs a countdown
 * whose end, or a second tap, logs the point's Go. Save Session writes the .ubx and a CSV of Stop
 * and Go rows per point, with the point name advancing from ST10 to ST11. Other tests cover the
 * long press that only reopens the settings, stopping unsaved, saving without data and refused
 * settings; fill, fields and awaitGo are also used by the navigation test.
 */
package com.example.rawx;

import static com.example.rawx.StaticSessionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StopAndGoSessionTest {

    /** Connected, Stop&Go chosen and recording. */
    private static MainActivity recording(int port) {
        MainActivity activity = StaticSessionTest.connectedIn(port, R.id.recordingModeBtn2);
        AppRobot.tap(activity.findViewById(R.id.btnPnt));
        return activity;
    }

    /**
     * This order matches the values given to fill and the list that fields returns.
     */
    private static final int[] FIELDS = {R.id.countdownPointInput, R.id.countdownSecondsInput, R.id.countdownHeightInput};

    /** Types the point pattern, countdown and height, and taps OK. */
    static CountdownDialogFragment fill(MainActivity activity, String... values) {
        // Expects the dialog to be open already; returns it so a test can check that it still
        // shows after a refusal.
        CountdownDialogFragment settings = AppRobot.fragment(activity, "CountdownDialog");
        for (int i = 0; i < FIELDS.length; i++) ((EditText) settings.requireView().findViewById(FIELDS[i])).setText(values[i]);
        AppRobot.tap(settings.requireView().findViewById(R.id.btnConfirmCountdown));
        return settings;
    }

    static List<String> fields(CountdownDialogFragment settings) {
        return Arrays.stream(FIELDS).mapToObj(id -> ((EditText) settings.requireView().findViewById(id)).getText().toString()).toList();
    }

    static void awaitGo(MainActivity activity) {
        // The button reads Go to Point once the countdown has ended and its Go is logged; up to 5
        // s is allowed.
        AppRobot.waitFor("the Go", () -> "Go to Point".equals(text(activity, R.id.btnStop)), 5_000);
    }

    @Test
    public void twoPointsAreLoggedByPatternAndSavedOnSaveSession() throws Exception {
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            MainActivity activity = recording(receiver.port());
            AppRobot.tap(activity.findViewById(R.id.btnStop));
            // Offset position 2 with height 1.5 gives 1.55 in every CSV row.
            AppRobot.<CountdownDialogFragment>fragment(activity, "CountdownDialog").offsetSpinner.setSelection(2); // MS1mini
            fill(activity, "ST10", "2", "1.5");
            awaitGo(activity); // the countdown's end logs ST10's Go

            AppRobot.turnToLandscape();
            assertSame("not recreated", activity, AppRobot.main.get());
            View save = activity.findViewById(R.id.btnSv);
            // Asks the landscape layout to scroll Save Session into view at once, then checks that
            // its full height is visible.
            save.requestRectangleOnScreen(new Rect(0, 0, save.getWidth(), save.getHeight()), true);
            AppRobot.idle();
            Rect shown = new Rect();
            assertTrue("Save Session scrolls into view", save.getGlobalVisibleRect(shown) && shown.height() == save.getHeight());

            AppRobot.tap(activity.findViewById(R.id.btnStop));
            // The second point's Stop shows the 2 s countdown from the settings.
            assertEquals("Stop (2s)", text(activity, R.id.btnStop));
            AppRobot.tap(activity.findViewById(R.id.btnStop)); // a tap during the countdown: the Go at once
            assertEquals("Go to Point", text(activity, R.id.btnStop));

            // Save Session ends the recording, opens the share dialog and resets Rec.
            AppRobot.tap(activity.findViewById(R.id.btnSv));
            assertNotNull(AppRobot.fragment(activity, "ShareDialog"));
            assertEquals("Start Recording", text(activity, R.id.btnPnt));
        }
        File dir = StaticSessionTest.sessionDirs().get(0);
        assertTrue(new File(dir, dir.getName() + ".ubx").length() > 0);
        List<String> csv = StaticSessionTest.csv(dir);
        assertTrue(csv.contains("# Modalit\u00e0: Stop&Go"));
        // The rows follow the column header line; the first must carry a full timestamp with
        // milliseconds.
        List<String> rows = csv.subList(csv.indexOf("Point,Timestamp(UTC),Action,Height(m)") + 1, csv.size());
        assertTrue(rows.get(0), rows.get(0).matches("ST10,\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},Stop,1\\.55"));
        // Removing the timestamp column turns a row such as ST10,<time>,Stop,1.55 into
        // ST10,Stop,1.55, leaving the four events in order.
        assertEquals(List.of("ST10,Stop,1.55", "ST10,Go,1.55", "ST11,Stop,1.55", "ST11,Go,1.55"),
                rows.stream().map(row -> row.replaceFirst(",[^,]*,", ",")).toList());
    }

    @Test
    public void longPressOnStopReopensTheSettingsWithoutStartingAStop() throws Exception {
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            MainActivity activity = recording(receiver.port());
            AppRobot.tap(activity.findViewById(R.id.btnStop));
            fill(activity, "ST10", "1", "1.5");
            awaitGo(activity);

            // After ST10's Go, the long press opens the settings with ST11 prefilled and begins no
            // Stop.
            activity.findViewById(R.id.btnStop).performLongClick();
            assertEquals(List.of("ST11", "1", "1.5"), fields(AppRobot.fragment(activity, "CountdownDialog")));
            // Changing the countdown to 4 s leaves the button at Go to Point; the next tap uses
            // the new value.
            fill(activity, "ST11", "4", "1.5");
            assertEquals("Go to Point", text(activity, R.id.btnStop));
            AppRobot.tap(activity.findViewById(R.id.btnStop));
            assertEquals("Stop (4s)", text(activity, R.id.btnStop));
        }
    }

    @Test
    public void recStopsUnsavedAndSaveWithoutDataIsRefused() throws Exception {
        try (AppRobot.Receiver quiet = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            MainActivity activity = StaticSessionTest.connectedIn(quiet.port(), R.id.recordingModeBtn2);
            // Stops the receiver sending, then waits 300 ms so any frame in flight has arrived
            // before recording starts.
            quiet.talking = false;
            long silent = System.currentTimeMillis();
            AppRobot.waitFor("the last frame", () -> System.currentTimeMillis() - silent > 300, 1_000);
            // Rec, then Rec again with no data received: the session is dropped with a toast and
            // btnStop is disabled.
            AppRobot.tap(activity.findViewById(R.id.btnPnt));
            AppRobot.tap(activity.findViewById(R.id.btnPnt));
            assertEquals("Recording stopped (not saved)", ShadowToast.getTextOfLatestToast());
            assertEquals("Start Recording", text(activity, R.id.btnPnt));
            assertFalse(activity.findViewById(R.id.btnStop).isEnabled());

            // A full Stop and Go still yields no data, so Save Session refuses, shows no share
            // dialog and writes no directory.
            AppRobot.tap(activity.findViewById(R.id.btnPnt));
            AppRobot.tap(activity.findViewById(R.id.btnStop));
            fill(activity, "A1", "1", "1");
            awaitGo(activity);
            AppRobot.tap(activity.findViewById(R.id.btnSv));
            assertEquals("No data to save", ShadowToast.getTextOfLatestToast());
            assertNull(AppRobot.fragment(activity, "ShareDialog"));
            assertEquals(0, StaticSessionTest.sessionDirs().size());
        }
    }

    @Test
    public void countdownSettingsRefuseEmptyAndNonPositiveValues() throws Exception {
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            MainActivity activity = recording(receiver.port());
            AppRobot.tap(activity.findViewById(R.id.btnStop));
            // An empty countdown is refused first.
            CountdownDialogFragment settings = fill(activity, "ST10", "", "1.5");
            assertEquals("Fill all fields: Start point, Countdown, Instrument height", ShadowToast.getTextOfLatestToast());
            // Countdown 0, a fractional countdown of 1.5, height 0 and height -1 all get the same
            // toast.
            for (String[] values : new String[][] {{"0", "1.5"}, {"1.5", "1.5"}, {"2", "0"}, {"2", "-1"}}) {
                fill(activity, "ST10", values[0], values[1]);
                assertEquals(values[0] + " " + values[1],
                        "Enter valid positive numbers (countdown > 0 s, height > 0 m)", ShadowToast.getTextOfLatestToast());
            }
            // The dialog stays open and no Stop has begun.
            assertTrue(settings.getDialog().isShowing());
            assertEquals("no Stop was started", "Go to Point", text(activity, R.id.btnStop));
        }
    }
}
