package app.connection;

import android.view.View;

import com.example.rawx.ConfirmExitDialogFragment;

/**
 * Type 0 exits the app; any other type dismisses the dialog.
 */
public final class ConfirmExitClickListener implements View.OnClickListener {
    public final int type;
    public final ConfirmExitDialogFragment dialog;

/**
 * @brief Constructor for ConfirmExitClickListener class
 * 
 * @param dialog The ConfirmExitDialogFragment instance
 * @param type 0 for the exit button, any other value for the cancel button
 * 
 */
    public ConfirmExitClickListener(ConfirmExitDialogFragment dialog, int type) { this.type = type; this.dialog = dialog; }

/**
 * @brief Handle the click event for ConfirmExitClickListener
 * 
 * Type 0 finishes the activity task and exits the process.
 * @param v The view that was clicked
 */
    @Override
    public void onClick(View v) {
        if (type == 0) {
            // All activities of the task are finished first, then System.exit(0) ends the whole
            // process.
            dialog.requireActivity().finishAffinity();
            System.exit(0);
        } else {
            dialog.dismiss();
        }
    }
}
