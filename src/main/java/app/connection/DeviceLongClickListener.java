package app.connection;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.rawx.UnifiedDeviceDialogFragment;

import androidx.appcompat.app.AlertDialog;

/**
 * @class DeviceLongClickListener
 * @brief Long-press handler that offers deleting a TCP device from the dialog list.
 * <p>
 * Purpose:
 * - Opens a delete confirmation for the long-pressed TCP device row.
 * <p>
 * Notes:
 * - Ignored while a connection is in progress or when the device has no TCP endpoint.
 */
public final class DeviceLongClickListener implements View.OnLongClickListener {
    public final UnifiedDeviceDialogFragment dialog;
    public final DeviceTarget device;

/**
 * @brief Constructor for DeviceLongClickListener class
 * @param dialog The UnifiedDeviceDialogFragment instance
 * 
 * @param device The DeviceTarget for this listener
 * 
 */
    public DeviceLongClickListener(UnifiedDeviceDialogFragment dialog, DeviceTarget device) {
        this.dialog = dialog; this.device = device;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press even when it is ignored, so no regular click
        // follows.
        if (dialog.connecting || dialog.connectStarted) {
            return true; // Ignore long clicks during connection
        }

        // Non-TCP rows show nothing, but the press is still consumed.
        if (device.hasTcp()) {
            // TCP device - show delete dialog
            String name = UnifiedDeviceDialogFragment.describeDevice(device);
            TcpEndpoint ep = device.tcpEndpoint;
            String display = ep.host;

            // Inflate custom layout
            LayoutInflater inflater = LayoutInflater.from(dialog.requireContext());
            // Inflated with no parent because the alert dialog hosts the view.
            View dialogView = inflater.inflate(com.example.rawx.R.layout.dialog_delete_device, null);
            
            // Set device info
            TextView infoText = dialogView.findViewById(com.example.rawx.R.id.tvDeviceInfo);
            // For a device named "Rover" at host "rover" port 5000 this shows "Rover" and
            // "(rover:5000)".
            infoText.setText("Delete TCP Device?\n\n\"" + name + "\"\n(" + display + ":" + ep.port + ")\n\nThis action cannot be undone.");
            
            Button deleteBtn = dialogView.findViewById(com.example.rawx.R.id.btnDelete);
            Button cancelBtn = dialogView.findViewById(com.example.rawx.R.id.btnCancel);
            
            deleteBtn.setText("DELETE");
            cancelBtn.setText("CANCEL");
            
            AlertDialog.Builder b = new AlertDialog.Builder(dialog.requireContext());
            b.setView(dialogView);
            // Back or an outside tap dismisses without deleting.
            b.setCancelable(true);
            AlertDialog alertDialog = b.create();
            
            // Make background transparent so our custom layout shows
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            
            // Set button listeners
            deleteBtn.setOnClickListener(new DeleteClickListener(dialog, device, alertDialog, 2));
            
            cancelBtn.setOnClickListener(new DialogClickListener(alertDialog, 1));

            alertDialog.show();
        }
        return true;
    }
}
