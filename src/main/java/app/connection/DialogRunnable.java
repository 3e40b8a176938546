package app.connection;

import android.widget.TextView;

import com.example.rawx.MainActivity;
import com.example.rawx.UnifiedDeviceDialogFragment;
import com.example.rawx.R;

/**
 * @class DialogRunnable
 * @brief Runnable posted to update the device dialog on the main thread.
 * <p>
 * Types:
 * - 0: restyle the GO button and reset the dialog state.
 * - 1: clear the connection flags and turn the GO button into an "OK" button that closes the dialog.
 * - other: report a connection timeout if still connecting.
 */
public final class DialogRunnable implements Runnable {
    public final int type;
    public final UnifiedDeviceDialogFragment dialog;

/**
 * @brief Constructor for DialogRunnable class
 * 
 * @param dialog The UnifiedDeviceDialogFragment instance
 * @param type The task to run
 * 
 */
    public DialogRunnable(UnifiedDeviceDialogFragment dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Type 0 restyles only when the button exists, but always resets the dialog state.
        if (type == 0) {
            // Reset GO button safely
            if (dialog.connectButton != null) {
                dialog.styleGoButton(dialog.connectButton);
                dialog.connectButton.setPadding(8, 10, 8, 10);
            }
            dialog.resetState();
        } else if (type == 1) {
            // Pending tasks and the timeout are cancelled before the flags are cleared, so no
            // queued timeout can report an error after this.
            dialog.cancelPendingTasks();
            dialog.cancelConnectTimeout();
            dialog.connecting       = false;
            dialog.connectStarted   = false;
            dialog.awaitingResponse = false;
            dialog.goButtonState    = false;
            dialog.deviceList       = false;
            TextView goButton = dialog.connectButton;
            if (goButton != null) {
                goButton.setText("OK");
                dialog.connectButton.setBackgroundResource(R.drawable.button_ok);
                dialog.connectButton.setEnabled(true);
                dialog.connectButton.setTextColor(dialog.getResources().getColor(R.color.ok_text));
                // The type 0 listener closes the dialog on the next tap.
                dialog.connectButton.setOnClickListener(new UnifiedDeviceClickListener(dialog, 0));
            }
        } else {
            // A timeout that fires after success, cancel or dismissal does nothing, because one of
            // these flags has changed.
            if (dialog.connecting && !dialog.stopAnimation && !dialog.dialogDismissed) {
                // The attempt ends in the manager too, as on CANCEL, so the next GO is not
                // dropped and a late answer from this device is not taken as a success.
                if (dialog.getActivity() instanceof MainActivity) {
                    ((MainActivity) dialog.getActivity()).disconnectDevice();
                }
                dialog.showConnectionError("Connection timeout after 20 seconds");
            }
        }
    }
}
