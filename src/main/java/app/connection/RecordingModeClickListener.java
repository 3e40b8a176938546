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
        // Action 0 confirms exit, 1 picks static, 2 picks stop-and-go, and any other value opens
        // the about dialog.
        switch (action) {
            case 0:
                RecordingModeDialogFragment fragment1 = this.fragment;
                FragmentManager exitManager = fragment1.g();
                // The tag lookup stops repeated taps from stacking a second confirm-exit dialog.
                if (exitManager.findFragmentByTag("ConfirmExit") == null) {
                    ConfirmExitDialogFragment exitDialog = new ConfirmExitDialogFragment();
                    exitDialog.L(exitManager, "ConfirmExit");
                }

                break;
            case 1:
                // The host listener may be null, and the dialog still closes through H(false,
                // false) either way.
                if (this.fragment.hostListener != null) {
                    this.fragment.hostListener.onStaticRecordingSelected();
                }
                this.fragment.H(false, false);
                break;
            case 2:
                if (this.fragment.hostListener != null) {
                    this.fragment.hostListener.onStopAndGoRecordingSelected();
                }
                this.fragment.H(false, false);
                break;
            default:
                RecordingModeDialogFragment fragment = this.fragment;
                FragmentManager fm = fragment.g();
                // The same tag check keeps only one about dialog open.
                if (fm.findFragmentByTag("AboutDialog") == null) {
                    AboutDialogFragment aboutDialog = new AboutDialogFragment();
                    aboutDialog.L(fm, "AboutDialog");
                }

                break;
        }
    }
}
