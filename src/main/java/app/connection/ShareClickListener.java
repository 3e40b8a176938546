/*
 * Click handler for the share dialog: action 0 zips and shares the session directory when it
 * exists and otherwise shows a toast, and any other action dismisses the dialog.
 */
package app.connection;

import android.view.View;
import android.widget.Toast;

import com.example.rawx.ShareSessionDialogFragment;

public final class ShareClickListener implements View.OnClickListener {
    public final int action;
    public final ShareSessionDialogFragment fragment;

    public ShareClickListener(ShareSessionDialogFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override public final void onClick(View view) {
        switch (action) {
            case 0:
                if (fragment.sessionDir != null && fragment.sessionDir.exists()) {
                    // Zip creation runs on a new thread, and ShareZipRunnable posts its outcome
                    // back with runOnUiThread.
                    new Thread(new ShareZipRunnable(fragment, 0)).start();
                } else {
                    Toast.makeText(fragment.getContext(), "Session directory not found", Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                // Any other action closes the dialog through dismiss().
                this.fragment.dismiss();
                break;
        }
    }
}
