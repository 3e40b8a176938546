package app.connection;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.rawx.UnifiedDeviceDialogFragment;

/**
 * @class DeviceConnectClickListener
 * @brief Click listener for a device row button in the unified device dialog.
 * <p>
 * Purpose:
 * - Starts a connection workflow for the selected device row.
 * - Shows a toast instead when a connection is already in progress.
 */
public final class DeviceConnectClickListener implements View.OnClickListener {
    public final int type;
    public final UnifiedDeviceDialogFragment dialog;
    public final DeviceTarget device;
    public final Button button;

/**
 * @brief Constructor for DeviceConnectClickListener class
 * 
 * @param dialog The UnifiedDeviceDialogFragment instance
 * @param device The DeviceTarget for this listener
 * @param button The button view for this listener
 * @param type 0 skips the connection when the device is null
 * 
 */
    public DeviceConnectClickListener(UnifiedDeviceDialogFragment dialog, DeviceTarget device, Button button, int type) {
        this.type = type;
        this.dialog = dialog; this.device = device; this.button = button;
    }

    @Override
    public void onClick(View v) {
        // A tap during an attempt only shows a toast, so a second connection never starts while
        // connecting or connectStarted is set.
        if (dialog.connecting || dialog.connectStarted) {
            Toast.makeText(dialog.requireContext(), "Already connecting to a device...", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only type 0 drops a null device; other types pass it to startConnection unchanged, even
        // when null.
        if (type == 0) {
            if (device != null) {
                dialog.startConnection(device, button);
            }
        } else {
            dialog.startConnection(device, button);
        }
    }
}
