/*
 * Validates the inputs of one of four dialogs when its button is clicked, with the mode choosing
 * which one. Mode 0 adds an AntennaOffset to the countdown fragment and mode 2 adds a
 * MeasuredLabel to the static-settings fragment; each then saves, refreshes the adapter and
 * reopens the offset manager. Mode 1 checks a recording duration and height before closing its
 * fragment. Any other mode checks a TCP host, port and name, then hands off to the TCP dialog to
 * report a duplicate or save a new device. Invalid input shows a toast and leaves the dialog open.
 */
package app.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.device.DeviceManager;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticRecordingDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;
import com.example.rawx.TcpDeviceDialogFragment;

public final class DialogButtonListener implements View.OnClickListener {
    /**
     * The meaning of the inputs shifts by mode: name and value in modes 0 and 2, host and port
     * otherwise, and in mode 1 only valueInput is read, as the duration.
     */
    public final EditText nameInput;
    public final EditText valueInput;
    /**
     * An AlertDialog in modes 0 and 2; an EditText for height in mode 1 and for the device name in
     * the TCP mode.
     */
    public final KeyEvent.Callback target;
    public final DialogFragment fragment;
    public final int mode;

    public DialogButtonListener(DialogFragment fragment, EditText nameInput, EditText valueInput,
                         KeyEvent.Callback target, int mode) {
        this.fragment = fragment;
        this.nameInput = nameInput;
        this.valueInput = valueInput;
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                Dialog countdownDialog = (AlertDialog) target;
                CountdownDialogFragment countdownDialogFragment = (CountdownDialogFragment) fragment;
                String offsetName = nameInput.getText().toString().trim();
                String offsetText = valueInput.getText().toString().trim();
                // Inputs are trimmed first, so whitespace-only fields count as empty.
                if (TextUtils.isEmpty(offsetName) || TextUtils.isEmpty(offsetText)) {
                    Toast.makeText(countdownDialogFragment.requireContext(), "Enter name and offset", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // E.g. 12.5 is stored as a 12.5 mm offset; abc shows a toast and keeps the
                        // dialog open with nothing saved.
                        double offsetValue = Double.parseDouble(offsetText);
                        countdownDialogFragment.offsets.add(new AntennaOffset(offsetName, offsetValue, false));
                        countdownDialogFragment.saveOffsets();
                        countdownDialogFragment.adapter.notifyDataSetChanged();
                        countdownDialog.dismiss();
                        countdownDialogFragment.showOffsetsDialog();
                    } catch (NumberFormatException e) {
                        Toast.makeText(countdownDialogFragment.requireContext(), "Invalid offset value", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case 1:
                EditText durationInput = valueInput;
                EditText heightInput = (EditText) target;
                StaticRecordingDialogFragment staticRecordingDialogFragment = (StaticRecordingDialogFragment) fragment;
                try {
                    // Duration must parse as a positive int: 0, -3 and 5.5 all throw and reach the
                    // same toast.
                    if (Integer.parseInt(durationInput.getText().toString().trim()) <= 0) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(staticRecordingDialogFragment.requireContext(), "Durata non valida", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Height must be a number above zero; e.g. 1.6 passes and 0 is rejected.
                    if (Double.parseDouble(heightInput.getText().toString().trim()) <= 0.0d) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(staticRecordingDialogFragment.requireContext(), "Inserisci un'altezza (m) maggiore di 0", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both values are only checked here; the parsed numbers are discarded and the
                // fragment is just dismissed.
                staticRecordingDialogFragment.dismiss();
                return;
            case 2:
                Dialog settingsDialog = (AlertDialog) target;
                StaticSettingsDialogFragment staticSettingsDialogFragment = (StaticSettingsDialogFragment) fragment;
                String labelName = nameInput.getText().toString().trim();
                String labelText = valueInput.getText().toString().trim();
                if (TextUtils.isEmpty(labelName) || TextUtils.isEmpty(labelText)) {
                    Toast.makeText(staticSettingsDialogFragment.requireContext(), "Enter name and offset", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        double labelValue = Double.parseDouble(labelText);
                        // Same flow as mode 0, storing a MeasuredLabel in the static-settings
                        // list.
                        staticSettingsDialogFragment.offsets.add(new MeasuredLabel(labelName, labelValue, false));
                        staticSettingsDialogFragment.saveOffsets();
                        staticSettingsDialogFragment.adapter.notifyDataSetChanged();
                        settingsDialog.dismiss();
                        staticSettingsDialogFragment.showOffsetsDialog();
                    } catch (NumberFormatException e) {
                        Toast.makeText(staticSettingsDialogFragment.requireContext(), "Invalid offset value", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            default:
                TcpDeviceDialogFragment tcpDeviceDialogFragment = (TcpDeviceDialogFragment) fragment;
                String host = nameInput.getText().toString().trim();
                String portText = valueInput.getText().toString().trim();
                String deviceName = ((EditText) this.target).getText().toString().trim();
                
                Log.d("TcpDeviceDialog", "=== TCP DEVICE ADDITION DEBUG ===");
                Log.d("TcpDeviceDialog", "Raw input - Host: '" + host + "', Port: '" + portText + "', Name: '" + deviceName + "'");
                
                // The name may be empty, but the host and port may not.
                if (TextUtils.isEmpty(host) || TextUtils.isEmpty(portText)) {
                    Toast.makeText(tcpDeviceDialogFragment.requireContext(), "Host and Port are required", Toast.LENGTH_SHORT).show();
                    Log.d("TcpDeviceDialog", "Input validation failed");
                } else if (host.contains(" ")) {
                    Toast.makeText(tcpDeviceDialogFragment.requireContext(), "Host cannot contain spaces", Toast.LENGTH_SHORT).show();
                    Log.d("TcpDeviceDialog", "Input validation failed");
                } else {
                    int port;
                    try {
                        port = Integer.parseInt(portText);
                        // The range matches valid TCP ports: 0, 70000 and non-numbers all give the
                        // same toast.
                        if (port < 1 || port > 65535) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(tcpDeviceDialogFragment.requireContext(), "Port must be between 1 and 65535", Toast.LENGTH_SHORT).show();
                        Log.d("TcpDeviceDialog", "Invalid port number: " + portText);
                        return;
                    }
                        
                    // Default the name to host:port
                    if (TextUtils.isEmpty(deviceName)) {
                        // The default name keeps the host's typed case: MyHost and 5000 give
                        // MyHost:5000, while the identifier below is myhost:5000.
                        deviceName = host + ":" + port;
                    }
                        
                    // Normalize host for comparison
                    String normalizedHost = host.toLowerCase().trim();
                    String deviceIdentifier = normalizedHost + ":" + port;
                        
                    Log.d("TcpDeviceDialog", "Normalized - Host: '" + normalizedHost + "', Port: " + port + 
                          ", Identifier: '" + deviceIdentifier + "', Name: '" + deviceName + "'");
                        
                    try {
                        // A fresh DeviceManager is built on each click and passed to every helper,
                        // so they all work on the same instance.
                        DeviceManager deviceManager = new DeviceManager(tcpDeviceDialogFragment.requireContext(), 18);
                        TcpDeviceDialogFragment.logExistingDevices(deviceManager);
                        
                        // Check for duplicates
                        SavedDevice existingDevice = TcpDeviceDialogFragment.findDuplicateDevice(deviceManager, normalizedHost, port, deviceIdentifier);
                        
                        // Duplicates are handed to the fragment and return early, skipping the
                        // closing debug log.
                        if (existingDevice != null) {
                            tcpDeviceDialogFragment.handleDuplicateDevice(existingDevice, normalizedHost, port, deviceName, deviceManager);
                            return;
                        }
                        tcpDeviceDialogFragment.saveNewDevice(normalizedHost, port, deviceName, deviceIdentifier, deviceManager);
                        
                    } catch (Exception e) {
                        Log.e("TcpDeviceDialog", "Error during TCP device addition", e);
                        Toast.makeText(tcpDeviceDialogFragment.requireContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    Log.d("TcpDeviceDialog", "=== END TCP DEVICE ADDITION DEBUG ===");
                }
                return;
        }
    }
}
