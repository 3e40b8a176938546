/*
 * Drives the main screen's back handling, the mode menu and the About dialog through real taps and
 * back presses under Robolectric. During a recording, back asks whether to continue or to stop
 * without saving and return to the mode menu. Without a recording, back returns from a mode to the
 * menu, or from the menu asks once to exit. Some tests connect to a local receiver through
 * StaticSessionTest helpers, and the last one checks that the mode, the recording state and the
 * Stop&Go settings survive an activity recreation.
 */
package com.example.rawx;

import static com.example.rawx.StaticSessionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Goes through the activity's OnBackPressedDispatcher, the path a system back press takes,
     * then runs pending main-looper work so dialogs and fragment transactions have settled before
     * the caller looks.
     */
    private static void back(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppRobot.idle();
    }

    /**
     * Reads the body of the app's message dialog; callers match only its start because the text
     * goes on after the first lines.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
    }

    /**
     * Counts attached fragments of one type, to show that repeated taps or back presses do not
     * stack duplicate dialogs.
     */
    private static long count(MainActivity activity, Class<?> type) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).count();
    }

    @Test
    public void backDuringARecordingAsksThenContinuesOrDiscardsToTheModeMenu() throws Exception {
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            MainActivity activity = StaticSessionTest.connectedIn(receiver.port(), R.id.recordingModeBtn2);
            // Starts a Stop&Go recording, so the next back press must ask instead of leaving.
            AppRobot.tap(activity.findViewById(R.id.btnPnt));
            back(activity);
            Dialog ask = ShadowDialog.getLatestDialog();
            assertTrue(message(ask).startsWith("Stop Recording?\n\nStop&Go recording is active."));
            AppRobot.tap(ask.findViewById(R.id.cancel_button)); // CONTINUE
            assertFalse(ask.isShowing());
            // Continuing leaves the recording running: Rec still reads Stop Recording and is
            // shown.
            assertEquals("Stop Recording", text(activity, R.id.btnPnt));
            assertTrue(activity.findViewById(R.id.btnPnt).isShown());

            back(activity);
            ask = ShadowDialog.getLatestDialog();
            Button stopAndBack = ask.findViewById(R.id.ok_button);
            assertEquals("STOP & BACK", stopAndBack.getText().toString());
            AppRobot.tap(stopAndBack);
            assertFalse(ask.isShowing());
            // Stopping through this dialog discards the data, returns to the mode menu and hides
            // the main buttons, yet keeps the link up, so Connect still reads Disconnect and no
            // session directory is written.
            assertEquals("Recording stopped (not saved)", ShadowToast.getTextOfLatestToast());
            assertNotNull(AppRobot.fragment(activity, "ModeDialog"));
            assertEquals(View.GONE, activity.findViewById(R.id.buttonContainer).getVisibility());
            assertEquals("the device stays connected", "Disconnect", text(activity, R.id.btnConnect));
            assertTrue("nothing saved", StaticSessionTest.sessionDirs().isEmpty());
        }
    }

    @Test
    public void backWithoutARecordingReturnsToTheModeMenuOrAsksToExit() {
        MainActivity activity = AppRobot.launchMain();
        // Two presses with the mode menu up; the second must not add another exit confirmation.
        back(activity);
        back(activity);
        assertEquals("one exit confirmation however often", 1, count(activity, ConfirmExitDialogFragment.class));
        // Cancel on the exit confirmation removes it and leaves the app running.
        AppRobot.tap(AppRobot.<DialogFragment>fragment(activity, "ConfirmExit").requireView().findViewById(R.id.cancel_button));
        assertNull(AppRobot.fragment(activity, "ConfirmExit"));

        // Back in the mode dialog itself asks too.
        RecordingModeDialogFragment modes = AppRobot.fragment(activity, "ModeDialog");
        // Back is sent as a key event to the mode dialog's own window rather than through the
        // activity's dispatcher, and must still open the exit confirmation.
        modes.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNotNull(AppRobot.fragment(activity, "ConfirmExit"));
        AppRobot.<DialogFragment>fragment(activity, "ConfirmExit").dismiss();

        // Choosing the first mode closes the menu and shows the buttons, with btnStop hidden in
        // this mode.
        StaticSessionTest.chooseMode(activity, R.id.recordingModeBtn1);
        assertNull(AppRobot.fragment(activity, "ModeDialog"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnStop).getVisibility());
        // Back from a mode with no recording goes straight to the menu, with no exit question.
        back(activity);
        assertNotNull(AppRobot.fragment(activity, "ModeDialog"));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonContainer).getVisibility());
        assertNull(AppRobot.fragment(activity, "ConfirmExit"));
    }

    @Test
    public void aboutOpensOnceFromTheTitleAndFromTheModeCard() {
        MainActivity activity = AppRobot.launchMain();
        // Two quick taps on the title must still open a single About dialog.
        AppRobot.tap(activity.findViewById(R.id.textView2));
        AppRobot.tap(activity.findViewById(R.id.textView2));
        assertEquals(1, count(activity, AboutDialogFragment.class));
        AboutDialogFragment about = AppRobot.fragment(activity, "AboutDialog");
        assertTrue(about.getDialog().isShowing());
        // The positive button closes About and removes its fragment.
        AppRobot.tap(((androidx.appcompat.app.AlertDialog) about.getDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertNull(AppRobot.fragment(activity, "AboutDialog"));

        // The recordingButtonsCard in the mode dialog is the second way in; two taps again give
        // one dialog.
        View card = AppRobot.<DialogFragment>fragment(activity, "ModeDialog").requireView().findViewById(R.id.recordingButtonsCard);
        AppRobot.tap(card);
        AppRobot.tap(card);
        assertEquals(1, count(activity, AboutDialogFragment.class));
    }

    @Test
    public void modeAndStopAndGoSettingsSurviveRecreation() throws Exception {
        AppRobot.launchMain();
        ActivityController<MainActivity> controller = AppRobot.main;
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            // Connects, picks Stop&Go, starts recording, opens the countdown settings with
            // btnStop, confirms point ST10 with a 1 s countdown, then waits until the countdown
            // has logged its Go.
            StaticSessionTest.connect(controller.get(), receiver.port());
            StaticSessionTest.chooseMode(controller.get(), R.id.recordingModeBtn2);
            AppRobot.tap(controller.get().findViewById(R.id.btnPnt));
            AppRobot.tap(controller.get().findViewById(R.id.btnStop));
            StopAndGoSessionTest.fill(controller.get(), "ST10", "1", "1.5");
            StopAndGoSessionTest.awaitGo(controller.get());

            // Recreation builds a new MainActivity, so later lookups go through controller.get()
            // instead of the destroyed instance.
            controller.recreate();
            MainActivity activity = controller.get();
            AppRobot.idle();
            // With the state restored there is no new mode menu, and Rec still shows the running
            // recording.
            assertNull("no fresh mode dialog", AppRobot.fragment(activity, "ModeDialog"));
            assertEquals("Stop Recording", text(activity, R.id.btnPnt));
            assertTrue(activity.findViewById(R.id.btnPnt).isShown());

            // The long press opens the settings with the point advanced to ST11 and the same
            // countdown and height, showing the point counter and the values were restored.
            activity.findViewById(R.id.btnStop).performLongClick();
            CountdownDialogFragment settings = AppRobot.fragment(activity, "CountdownDialog");
            assertEquals(List.of("ST11", "1", "1.5"), StopAndGoSessionTest.fields(settings));
            settings.dismiss();

            back(activity); // the recording flag came back: back asks before stopping
            // Matching the question text proves the dialog came from the recording branch, not the
            // exit confirmation.
            assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Stop Recording?"));
        }
    }
}
