package app.connection;

import android.content.DialogInterface;

/**
 * CANCEL of the duplicate-device question: closes it and leaves the TCP form open.
 */
public final class CancelDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
