/*
 * Handles the confirm click of a delete dialog, with the mode choosing which fragment owns the
 * item. Modes 0 and 1 drop an offset entry from that fragment's list, save, refresh and reopen its
 * manager dialog. Any other mode looks up the matching saved TCP device in the fragment's device
 * manager, removes it and reloads the visible list. The confirmation dialog is closed in every
 * mode.
 */
package app.connection;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;
import com.example.rawx.UnifiedDeviceDialogFragment;
import com.example.rawx.R;

import java.util.ArrayList;

/**
 * The mode picks both the fragment and the item type: AntennaOffset for 0, MeasuredLabel for 1,
 * DeviceTarget otherwise.
 */
public final class DeleteClickListener implements View.OnClickListener {
    /**
     * Entry to delete; its runtime type must match the mode, or the casts in onClick throw
     * ClassCastException.
     */
    public final Object item;
    public final Dialog dialog;
    public final DialogFragment fragment;
    /**
     * Also chooses the cast applied to fragment, so a mismatch fails only at click time.
     */
    public final int mode;

    public DeleteClickListener(DialogFragment fragment, Object item, Dialog dialog, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.item = item;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                CountdownDialogFragment countdownDialogFragment = (CountdownDialogFragment) fragment;
                // Removal then follows the same order as adding: persist, refresh the adapter,
                // dismiss the confirmation, reopen the manager (which closes the stale one).
                countdownDialogFragment.offsets.remove(this.item);
                countdownDialogFragment.saveOffsets();
                countdownDialogFragment.adapter.notifyDataSetChanged();
                dialog.dismiss();
                countdownDialogFragment.showOffsetsDialog();
                return;
            case 1:
                // Same steps as mode 0, applied to the static-settings fragment's list.
                StaticSettingsDialogFragment staticSettingsDialogFragment = (StaticSettingsDialogFragment) fragment;
                staticSettingsDialogFragment.offsets.remove(this.item);
                staticSettingsDialogFragment.saveOffsets();
                staticSettingsDialogFragment.adapter.notifyDataSetChanged();
                dialog.dismiss();
                staticSettingsDialogFragment.showOffsetsDialog();
                return;
            default:
                UnifiedDeviceDialogFragment unifiedDeviceDialogFragment = (UnifiedDeviceDialogFragment) fragment;
                DeviceTarget deviceEntry = (DeviceTarget) this.item;
                // Entries without a TCP endpoint skip the lookup and only close the dialog.
                if (deviceEntry.hasTcp()) {
                    try {
                        ArrayList<SavedDevice> devices = unifiedDeviceDialogFragment.deviceManager.getDevices();
                        TcpEndpoint tcpEndpoint = deviceEntry.tcpEndpoint;
                        String host = tcpEndpoint.host;
                        int port = tcpEndpoint.port;
                        // Remove the first saved TCP device with the same host and port
                        for (SavedDevice savedDevice : devices) {
                            // Host comparison is exact and case-sensitive, so a stored host that
                            // differs only in case is not matched.
                            if (savedDevice.type == DeviceType.TCP && savedDevice.getHost().equals(host) && savedDevice.getPort() == port) {
                                unifiedDeviceDialogFragment.deviceManager.removeDevice(savedDevice);
                                Toast.makeText(unifiedDeviceDialogFragment.requireContext(), "TCP device removed", Toast.LENGTH_SHORT).show();
                                unifiedDeviceDialogFragment.loadDeviceList(unifiedDeviceDialogFragment.requireView().findViewById(R.id.savedDevicesList));
                                // Stops after the first match, so at most one saved device is
                                // removed per click.
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("UnifiedDeviceDialog", "Error deleting TCP device", e);
                    }
                }
                dialog.dismiss();
                return;
        }
    }
}
