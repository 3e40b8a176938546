/*
 * Handles a click in the duplicate TCP device dialog; kind 0 replaces the existing saved device
 * and kind 1 renames it. Both then notify the fragment's listener and dismiss.
 */
package app.connection;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import app.device.DeviceManager;

import com.example.rawx.TcpDeviceDialogFragment;

import java.util.ArrayList;

/**
 * The answers to "Device Already Exists": kind 0 REPLACE puts the new device in place of the
 * existing one, kind 1 UPDATE NAME renames the existing one and keeps its place and last use.
 */
public final class DuplicateChoiceListener implements DialogInterface.OnClickListener {
    public final TcpDeviceDialogFragment fragment;
    public final SavedDevice existing;
    public final String host;
    public final int port;
    public final String name;
    public final DeviceManager deviceManager;
    public final int kind;

    public DuplicateChoiceListener(TcpDeviceDialogFragment fragment, SavedDevice existing, String host, int port,
                                   String name, DeviceManager deviceManager, int kind) {
        this.fragment = fragment;
        this.existing = existing;
        this.host = host;
        this.port = port;
        this.name = name;
        this.deviceManager = deviceManager;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                Log.d("TcpDeviceDialog", "Replacing " + existing.describe());
                // The old entry is removed before the new one is saved, so the list never holds
                // both.
                deviceManager.removeDevice(existing);
                deviceManager.saveDevice(SavedDevice.createTcp(host, port, name));
                Toast.makeText(fragment.requireContext(), "TCP device replaced: " + name, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Log.d("TcpDeviceDialog", "Renaming " + existing.describe() + " to " + name);
                ArrayList<SavedDevice> devices = deviceManager.getDevices();
                // Found through SavedDevice equality; if it is no longer in the list (-1) nothing
                // is saved, but the toast still shows.
                int index = devices.indexOf(existing);
                if (index >= 0) {
                    // Only the name changes; type, identifier, details, lastUsed and favorite are
                    // copied.
                    devices.set(index, new SavedDevice(existing.type, existing.identifier, name,
                            existing.details, existing.lastUsed, existing.favorite));
                    deviceManager.saveDeviceList(devices);
                }
                Toast.makeText(fragment.requireContext(), "Device name updated: " + name, Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs for every kind, including one with no case.
        fragment.notifyListenerAndDismiss();
    }
}
