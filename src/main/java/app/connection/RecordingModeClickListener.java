/*
 * Handles the recording-mode dialog's buttons by action. Action 0 opens a confirm-exit dialog.
 * Actions 1 and 2 report static or stop-and-go selection to the host listener and close the
 * dialog. Any other value opens the about dialog. Both secondary dialogs are shown on the parent
 * fragment manager under a tag that is checked first, so repeated taps show at most one of each.
 */
package app.connection;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.example.rawx.AboutDialogFragment;
import com.example.rawx.ConfirmExitDialogFragment;
import com.example.rawx.RecordingModeDialogFragment;

public final class RecordingModeClickListener implements View.OnClickListener {
    public final int action;
    public final RecordingModeDialogFragment fragment;

    public RecordingModeClickListener(RecordingModeDialogFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        switch (action) {
            case 0:
                // Uses the same "ConfirmExit" tag as the Back handler in DialogKeyListener, so a
                // tap and a Back press cannot stack two prompts.
                FragmentManager exitManager = fragment.getParentFragmentManager();
                if (exitManager.findFragmentByTag("ConfirmExit") == null) {
                    ConfirmExitDialogFragment exitDialog = new ConfirmExitDialogFragment();
                    exitDialog.show(exitManager, "ConfirmExit");
                }

                break;
            case 1:
                // The host listener may be null, and the dialog still closes through dismiss()
                // either way.
                if (this.fragment.hostListener != null) {
                    this.fragment.hostListener.onStaticRecordingSelected();
                }
                this.fragment.dismiss();
                break;
            case 2:
                // Same null-guarded callback followed by dismiss as in action 1.
                if (this.fragment.hostListener != null) {
                    this.fragment.hostListener.onStopAndGoRecordingSelected();
                }
                this.fragment.dismiss();
                break;
            default:
                FragmentManager fm = fragment.getParentFragmentManager();
                if (fm.findFragmentByTag("AboutDialog") == null) {
                    AboutDialogFragment aboutDialog = new AboutDialogFragment();
                    aboutDialog.show(fm, "AboutDialog");
                }

                break;
        }
    }
}
