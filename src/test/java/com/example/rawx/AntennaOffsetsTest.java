/*
 * Robolectric tests for the antenna-offset manager that the static settings dialog and the
 * countdown settings dialog each open. Both tests follow the same flow. They add a custom offset
 * and close everything, then reopen the settings and expect the offset as the fourth spinner
 * entry. Next they add a second offset and delete the first, checking both the list and the stored
 * preference. The static test also saves a session to check that the chosen offset is added to the
 * typed height in the CSV header. The helpers search the most recently shown dialog, which is the
 * manager or its prompt while one is open, by text or by collecting its EditTexts.
 */
package com.example.rawx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The offsets manager of each settings dialog: the two reach it through different classes. */
@RunWith(RobolectricTestRunner.class)
public class AntennaOffsetsTest {
    /**
     * The label that the manager row and the spinner item show for a 100 mm offset named Pole,
     * with the millimetres printed to one decimal.
     */
    private static final String POLE = "Pole (100.0 mm)";

    /**
     * The decor view of the dialog shown last; once the offsets button is tapped, this is the
     * manager rather than the settings fragment.
     */
    private static View latestDialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Collects EditTexts depth-first in view-tree order; the callers fill index 0 with the name
     * and index 1 with the millimetres, so that order must match the manager's form.
     */
    private static void edits(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        // The instanceof check sits in the loop condition, so a view that is not a group ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            edits(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * Opens the settings (tap on openId), adds "Pole" 100 mm in its offsets manager, closes both and
     * reopens the settings, which must list it after the three presets; returns the reopened dialog.
     */
    private static DialogFragment addPoleAndReopen(MainActivity activity, int openId, String tag, int offsetsId, int spinnerId) {
        AppRobot.tap(activity.findViewById(openId));
        DialogFragment settings = AppRobot.fragment(activity, tag);
        AppRobot.tap(settings.requireView().findViewById(offsetsId));
        List<EditText> inputs = new ArrayList<>();
        edits(latestDialog(), inputs);
        // The first field is the name and the second the millimetres; "Pole" and "100" must come
        // out as the POLE label.
        inputs.get(0).setText("Pole");
        inputs.get(1).setText("100");
        AppRobot.tap(AppRobot.withText(latestDialog(), "Add Offset"));
        // After Add Offset the manager is the latest dialog again, and it must already list the
        // new row.
        assertNotNull("the manager reopens with the new row", AppRobot.withText(latestDialog(), POLE));
        // The manager is dismissed before the settings, so the reopen below builds new settings
        // that must read the offset back from storage.
        ShadowDialog.getLatestDialog().dismiss();
        settings.dismiss();

        AppRobot.tap(activity.findViewById(openId));
        settings = AppRobot.fragment(activity, tag);
        Spinner spinner = settings.requireView().findViewById(spinnerId);
        // Three presets plus Pole gives 4 entries, and the custom offset is the last one at index
        // 3.
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals(POLE, spinner.getAdapter().getItem(3).toString());
        // Selecting Pole makes the caller's session use the 100 mm offset.
        spinner.setSelection(3);
        return settings;
    }

    /**
     * In the settings' offsets manager: adds "Temp" 12.5 mm, then X on Pole's row and YES; one
     * Close must then leave only the settings dialog open.
     */
    private static void deletePole(DialogFragment settings, int offsetsId, int spinnerId) {
        AppRobot.tap(settings.requireView().findViewById(offsetsId));
        List<EditText> inputs = new ArrayList<>();
        edits(latestDialog(), inputs);
        inputs.get(0).setText("Temp");
        inputs.get(1).setText("12.5");
        AppRobot.tap(AppRobot.withText(latestDialog(), "Add Offset"));
        // The row is the parent of the Pole label, and its second child is the X button that asks
        // for the delete.
        ViewGroup row = (ViewGroup) AppRobot.withText(latestDialog(), POLE).getParent();
        AppRobot.tap(row.getChildAt(1));
        // YES answers the confirmation prompt that X opens.
        AppRobot.tap(AppRobot.withText(latestDialog(), "YES"));
        assertNull(AppRobot.withText(latestDialog(), POLE));
        assertNotNull(AppRobot.withText(latestDialog(), "Temp (12.5 mm)"));
        // Still 4 entries: Pole is gone and Temp has taken its place after the three presets.
        assertEquals(4, ((Spinner) settings.requireView().findViewById(spinnerId)).getAdapter().getCount());
        // The stored JSON holds only Temp, which shows that Pole was removed from the preference
        // and not just from the list on screen.
        assertEquals("[{\"name\":\"Temp\",\"offsetMm\":12.5}]", settings.requireContext()
                .getSharedPreferences("antenna_offsets", Context.MODE_PRIVATE).getString("custom_offsets", null));

        // A single Close must shut the manager along with any prompt, so every dialog shown so far
        // is either closed or is the settings dialog itself.
        AppRobot.tap(AppRobot.withText(latestDialog(), "Close"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue("only the settings stay open", !dialog.isShowing() || dialog == settings.getDialog());
        }
    }

    /**
     * Static mode: the custom offset feeds the recorded height, and it can then be deleted from
     * the same dialog.
     */
    @Test
    public void staticSettingsKeepAddToTheHeightAndDeleteACustomOffset() throws Exception {
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            // The app is linked to the local receiver's port, with the first recording-mode button
            // chosen.
            MainActivity activity = StaticSessionTest.connectedIn(receiver.port(), R.id.recordingModeBtn1);
            View form = addPoleAndReopen(activity, R.id.btnPnt, "StaticDialog", R.id.btnRefreshOffsets, R.id.antennaSpinner)
                    .requireView();
            ((EditText) form.findViewById(R.id.staticDurationInput)).setText("P2");
            ((EditText) form.findViewById(R.id.staticIntervalInput)).setText("1");
            ((EditText) form.findViewById(R.id.staticElevationInput)).setText("1.5");
            // Confirming starts the static session; the ShareDialog appearing marks the save, and
            // waitFor keeps the clock in step while it waits.
            AppRobot.tap(form.findViewById(R.id.btnConfirmStatic));
            AppRobot.waitFor("the save", () -> AppRobot.fragment(activity, "ShareDialog") != null, 5_000);
            // A typed 1.5 m plus the 100 mm pole is 1.5 + 0.1 = 1.60 m, written to two decimals in
            // the header.
            assertTrue(StaticSessionTest.csv(StaticSessionTest.sessionDirs().get(0)).contains("# Altezza strumentale (m): 1.60"));

            // The share dialog is closed and btnPnt is tapped again to reopen the static settings
            // for the delete step.
            AppRobot.<DialogFragment>fragment(activity, "ShareDialog").dismiss();
            AppRobot.tap(activity.findViewById(R.id.btnPnt));
            deletePole(AppRobot.fragment(activity, "StaticDialog"), R.id.btnRefreshOffsets, R.id.antennaSpinner);
        }
    }

    /**
     * Countdown mode: the same add, reopen and delete flow, reached through the Stop button.
     */
    @Test
    public void countdownSettingsKeepAndDeleteACustomOffset() throws Exception {
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            // The second recording-mode button is chosen, and btnPnt starts a recording first so
            // that btnStop opens the countdown settings.
            MainActivity activity = StaticSessionTest.connectedIn(receiver.port(), R.id.recordingModeBtn2);
            AppRobot.tap(activity.findViewById(R.id.btnPnt));
            DialogFragment settings = addPoleAndReopen(activity, R.id.btnStop, "CountdownDialog",
                    R.id.btnCountdownOffsets, R.id.countdownOffsetSpinner);
            deletePole(settings, R.id.btnCountdownOffsets, R.id.countdownOffsetSpinner);
        }
    }
}
