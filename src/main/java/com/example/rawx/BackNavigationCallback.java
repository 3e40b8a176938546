package com.example.rawx;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

/**
 * MainActivity's back: a recording asks before stopping, a chosen mode goes back to the mode
 * menu, and the mode menu itself asks before exiting.
 */
public final class BackNavigationCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        if (MainActivity.isRecording(activity)) {
            MainActivity.showStopRecordingDialog(activity);
        } else if (MainActivity.hasSelectedMode(activity)) {
            MainActivity.backToMenu(activity);
        } else {
            FragmentManager fm = activity.getSupportFragmentManager();
            // Same tag as the mode dialog's callers, so repeated presses open one dialog.
            if (fm.findFragmentByTag("ConfirmExit") == null) {
                new ConfirmExitDialogFragment().show(fm, "ConfirmExit");
            }
        }
    }
}
