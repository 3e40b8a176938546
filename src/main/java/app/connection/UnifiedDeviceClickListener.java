package app.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.rawx.MainActivity;
import com.example.rawx.TcpDeviceDialogFragment;
import com.example.rawx.UnifiedDeviceDialogFragment;

import app.dialog.ActivityRef;

/**
 * @class UnifiedDeviceClickListener
 * @brief Click handler for the buttons of the unified device dialog.
 * <p>
 * Purpose:
 * - Type 0 closes the dialog, type 1 opens the TCP device dialog, other types cancel the running connection attempt.
 * <p>
 * Notes:
 * - Opening the TCP dialog is refused while another connection is in progress.
 */
public final class UnifiedDeviceClickListener implements View.OnClickListener {
    public final int type;
    public final UnifiedDeviceDialogFragment dialog;

/**
 * @brief Constructor for UnifiedDeviceClickListener class
 * 
 * @param type The action (0 to close, 1 for TCP, other to cancel the connection)
 * @param dialog The UnifiedDeviceDialogFragment instance
 * 
 */
    public UnifiedDeviceClickListener(UnifiedDeviceDialogFragment dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (type == 0) {
            dialog.dismiss();
        }
        else if (type == 1) {
            // The TCP dialog cannot open while an attempt is running.
            if (dialog.connecting || dialog.connectStarted) {
                Toast.makeText(dialog.requireContext(), "Please wait for current connection...", Toast.LENGTH_SHORT).show();
                return;
            }

            // Open TCP input dialog
            ActivityRef listener = new ActivityRef(dialog);
            TcpDeviceDialogFragment tcpDialog = new TcpDeviceDialogFragment();
            tcpDialog.listener = listener;
            tcpDialog.show(dialog.getParentFragmentManager(), "TcpDialog");
        }
        else {
            Log.d("UnifiedDeviceDialog", "User cancelled connection attempt");

            // Set flag to prevent any further UI updates
            dialog.dialogDismissed = true;

            // Disconnect immediately
            if (dialog.getActivity() != null && dialog.getActivity() instanceof MainActivity) {
                ((MainActivity) dialog.getActivity()).disconnectDevice();
            }

            // Cancel all pending operations
            dialog.cancelPendingTasks();
            // Cancelled before the flags are cleared, so no queued task acts on the old attempt.
            dialog.cancelConnectTimeout();

            // Reset state
            dialog.connecting       = false;
            dialog.connectStarted   = false;
            dialog.stopAnimation    = false;
            dialog.awaitingResponse = false;

            // Stop the dialog animation
            dialog.goButtonState = false;
            dialog.deviceList    = false;

            Button goButton = dialog.connectButton;
            if (goButton != null) {
                // Save reference to device before clearing pendingDevice
                final DeviceTarget device = dialog.pendingDevice;

                // Set button to disabled STOP state
                goButton.setText("STOP");
                goButton.setBackgroundResource(com.example.rawx.R.drawable.go_bkg_red);
                // Stays disabled until the delayed task runs 1500 ms later.
                goButton.setEnabled(false); // Disabled during delay
                dialog.pendingDevice = null;

                // Run the delayed button update after 1.5 seconds
                Handler handler = new Handler(Looper.getMainLooper());
                // Main-looper handler, so the delayed update runs on the UI thread.
                handler.postDelayed(new GoButtonResetTask(dialog, goButton, device, 1), 1500);
            } else {
                // pendingDevice is cleared on both paths.
                dialog.pendingDevice = null;
            }

            Toast.makeText(dialog.requireContext(), "Connection cancelled", Toast.LENGTH_SHORT).show();
        }
    }
}
