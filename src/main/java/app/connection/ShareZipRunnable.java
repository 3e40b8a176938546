/*
 * Handles the background zip step of session sharing and its failure toast. Action 0 builds the
 * zip on the calling thread and posts the outcome to the UI thread: ConnectAction 11 with the file
 * on success, this class with action 1 when the zip is null, and ConnectAction 12 with the
 * exception on error. Action 1 shows a Toast, so it is only posted to the UI thread, never run on
 * the worker.
 */
package app.connection;

import android.util.Log;
import android.widget.Toast;

import app.action.ConnectAction;

import com.example.rawx.ShareSessionDialogFragment;

import java.io.File;

public final class ShareZipRunnable implements Runnable {
    public final int action;
    public final ShareSessionDialogFragment fragment;

    public ShareZipRunnable(ShareSessionDialogFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override public final void run() {
        switch (action) {
            case 0:
                try {
                    File zipFile = fragment.createZipFile();
                    if (zipFile != null) {
                        fragment.requireActivity().runOnUiThread(new ConnectAction(fragment, 11, zipFile));
                    } else {
                        fragment.requireActivity().runOnUiThread(new ShareZipRunnable(fragment, 1));
                    }
                } catch (Exception e) {
                    Log.e("ShareSessionDialog", "Error creating zip", e);
                    fragment.requireActivity().runOnUiThread(new ConnectAction(fragment, 12, e));
                }
                break;
            default:
                Toast.makeText(this.fragment.getContext(), "Error creating zip file", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
