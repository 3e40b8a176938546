/*
 * Collects a host, port and name for a TCP device, and offers helpers that check stored devices
 * for duplicates, save a new device or ask how to resolve a clash. The save button goes to a
 * DialogButtonListener with mode 3 and the cancel button to a DialogClickListener with mode 8,
 * each holding this fragment. After a successful save, notifyListenerAndDismiss reloads the
 * saved-device list of the fragment reached through listener, then closes this dialog. Window
 * sizing follows the other dialogs: 75% of the screen width, at most 380 dp.
 */
package com.example.rawx;

import app.device.DeviceManager;

import androidx.appcompat.app.AlertDialog;

import app.dialog.ActivityRef;
import app.dialog.DialogClickListener;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.connection.DeviceType;
import app.connection.SavedDevice;
import app.connection.DuplicateChoiceListener;
import app.connection.CancelDialogListener;
import app.connection.DialogButtonListener;

import java.util.ArrayList;

public class TcpDeviceDialogFragment extends DialogFragment {
    /**
     * When set, its owner must be a UnifiedDeviceDialogFragment whose view is created, or
     * notifyListenerAndDismiss fails on the cast or on requireView.
     */
    public ActivityRef listener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tcp_device_dialog, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        EditText tcpHost = view.findViewById(R.id.tcpHostInput);
        EditText tcpPort = view.findViewById(R.id.tcpPortInput);
        EditText tcpName = view.findViewById(R.id.tcpNameInput);
        Button btnSave = view.findViewById(R.id.btnSaveTcpDevice);
        Button btnCancel = view.findViewById(R.id.btnCancelTcp);

        // Save button click listener
        btnSave.setOnClickListener(new DialogButtonListener(this, tcpHost, tcpPort, tcpName, 3));

        // Cancel button click listener
        btnCancel.setOnClickListener(new DialogClickListener(8, this));
    }

    /**
     * Logs only: the number of stored TCP devices, then one line per device with its index.
     * Nothing is changed.
     */
    public static void logExistingDevices(DeviceManager deviceManager) {
        ArrayList<SavedDevice> existingTcpDevices = deviceManager.getDevicesOfType(DeviceType.TCP);
        Log.d("TcpDeviceDialog", "=== EXISTING TCP DEVICES (" + existingTcpDevices.size() + ") ===");
        if (existingTcpDevices.isEmpty()) {
            Log.d("TcpDeviceDialog", "No existing TCP devices found");
        } else {
            for (int i = 0; i < existingTcpDevices.size(); i++) {
                SavedDevice device = existingTcpDevices.get(i);
                Log.d("TcpDeviceDialog", String.format("TCP %d: Name='%s', Identifier='%s', Host='%s', Port=%d, LastUsed=%d",
                        i, device.name, device.identifier, device.getHost(), device.getPort(), device.lastUsed));
            }
        }
        Log.d("TcpDeviceDialog", "=== END EXISTING TCP DEVICES ===");
    }

    /**
     * Runs two checks: a lookup by identifier, and a scan for the first TCP device whose host
     * equals the given one exactly and whose port matches. The identifier match wins when both
     * exist; null means neither found a device. For example, a stored device on host h, port 2101
     * with a different identifier is still returned for input h and 2101, through the scan.
     */
    public static SavedDevice findDuplicateDevice(DeviceManager deviceManager, String host, int port, String identifier) {
        Log.d("TcpDeviceDialog", "=== DUPLICATE CHECK ===");
        SavedDevice identifierDuplicate = deviceManager.findDevice(DeviceType.TCP, identifier);
        SavedDevice manualDuplicate = null;
        ArrayList<SavedDevice> tcpDevices = deviceManager.getDevicesOfType(DeviceType.TCP);
        for (SavedDevice device : tcpDevices) {
            // String.equals is case-sensitive, so host names that differ only in case do not count
            // as duplicates.
            if (device.getHost().equals(host) && device.getPort() == port) {
                manualDuplicate = device;
                break;
            }
        }
        Log.d("TcpDeviceDialog", "Duplicate check results:");
        Log.d("TcpDeviceDialog", "  - findDevice result: " + (identifierDuplicate != null ? identifierDuplicate.describe() : "NULL"));
        Log.d("TcpDeviceDialog", "  - manual check result: " + (manualDuplicate != null ? manualDuplicate.describe() : "NULL"));
        SavedDevice duplicate = (identifierDuplicate != null) ? identifierDuplicate : manualDuplicate;
        if (duplicate != null) {
            Log.d("TcpDeviceDialog", "DUPLICATE FOUND: " + duplicate.describe());
        } else {
            Log.d("TcpDeviceDialog", "NO DUPLICATES FOUND");
        }
        Log.d("TcpDeviceDialog", "=== END DUPLICATE CHECK ===");
        return duplicate;
    }

    /**
     * The device is built from host, port and name alone. identifier is used only for the logged
     * lookup after saving, and that result changes nothing. On failure a toast is shown and this
     * dialog stays open.
     */
    public final void saveNewDevice(String host, int port, String name, String identifier, DeviceManager deviceManager) {
        Log.d("TcpDeviceDialog", "Creating new TCP device - no duplicates found");
        SavedDevice newDevice = SavedDevice.createTcp(host, port, name);
        boolean success = deviceManager.saveDevice(newDevice);
        Log.d("TcpDeviceDialog", "New device creation result: " + success);
        if (success) {
            Toast.makeText(requireContext(), "TCP device added: " + name, Toast.LENGTH_SHORT).show();

            // Verify the device was actually saved
            SavedDevice verification = deviceManager.findDevice(DeviceType.TCP, identifier);
            Log.d("TcpDeviceDialog", "Post-save verification: " +
                    (verification != null ? "FOUND - " + verification.describe() : "NOT FOUND"));

            notifyListenerAndDismiss();
        } else {
            Log.e("TcpDeviceDialog", "Failed to save new TCP device");
            Toast.makeText(requireContext(), "Failed to save TCP device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a separate alert on top of this dialog comparing both devices. REPLACE and UPDATE NAME
     * each get a DuplicateChoiceListener, told apart by 0 and 1, holding the existing device, the
     * new input and the manager. CANCEL gets only a CancelDialogListener. This fragment is not
     * dismissed here.
     */
    public final void handleDuplicateDevice(SavedDevice existing, String host, int port, String name, DeviceManager deviceManager) {
        Log.d("TcpDeviceDialog", "Handling duplicate device: " + existing.describe());
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        String message = "A TCP device with the same host and port already exists:\n\n" +
                "Existing: \"" + existing.name + "\"\n" +
                "Host: " + existing.getHost() + ":" + existing.getPort() + "\n\n" +
                "New: \"" + name + "\"\n" +
                "Host: " + host + ":" + port + "\n\n" +
                "What would you like to do?";
        builder.setTitle("Device Already Exists");
        builder.setMessage(message);
        builder.setPositiveButton("REPLACE",
                new DuplicateChoiceListener(this, existing, host, port, name, deviceManager, 0));
        builder.setNeutralButton("UPDATE NAME",
                new DuplicateChoiceListener(this, existing, host, port, name, deviceManager, 1));
        builder.setNegativeButton("CANCEL",
                new CancelDialogListener());
        builder.create().show();
    }

    /**
     * Reloads the owner's list by passing its savedDevicesList view to loadDeviceList, then
     * dismisses whether or not a listener is set.
     */
    public final void notifyListenerAndDismiss() {
        Log.d("TcpDeviceDialog", "Notifying listener and dismissing dialog");
        if (listener != null) {
            UnifiedDeviceDialogFragment deviceDialog = (UnifiedDeviceDialogFragment) listener.owner;
            deviceDialog.loadDeviceList(deviceDialog.requireView().findViewById(R.id.savedDevicesList));
            Log.d("TcpDeviceDialog", "Listener notified successfully");
        } else {
            Log.w("TcpDeviceDialog", "No listener to notify");
        }
        dismiss();
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed before the content view is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // For example, 1080 px at density 3 gives 810, under the cap of 1140; 1800 px at
            // density 2 gives 1350, which is cut to 760.
            int dialogWidth = (int) (screenWidth * 0.75f); // 75% of the screen width
            int maxWidth = (int) (380 * getResources().getDisplayMetrics().density); // Max 380dp

            dialogWidth = Math.min(dialogWidth, maxWidth);

            getDialog().getWindow().setLayout(
                dialogWidth,
                WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }
}
