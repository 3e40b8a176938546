/*
 * When the offset manager popup closes, marks the owning fragment to ignore its next spinner
 * selection and re-syncs its spinner.
 */
package app.connection;

import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

public final class DialogDismissListener implements PopupWindow.OnDismissListener {
    public final DialogFragment fragment;
    public final int mode;

    public DialogDismissListener(DialogFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss() {
        switch (mode) {
            case 0:
                CountdownDialogFragment countdownDialogFragment = (CountdownDialogFragment) this.fragment;
                // The flag is set first so the refresh and SelectionListener see it, and the
                // adapter shows the entry name instead of the grey placeholder.
                countdownDialogFragment.ignoreNextSelection = true;
                countdownDialogFragment.refreshSpinnerSelection();
                break;
            // Any mode other than 0 assumes a StaticSettingsDialogFragment.
            default:
                StaticSettingsDialogFragment staticSettingsDialogFragment = (StaticSettingsDialogFragment) this.fragment;
                staticSettingsDialogFragment.ignoreNextSelection = true;
                staticSettingsDialogFragment.refreshSpinnerSelection();
                break;
        }
    }
}
