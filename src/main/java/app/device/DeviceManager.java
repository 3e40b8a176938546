/*
 * Keeps a capped list of saved Bluetooth, USB and TCP devices as one JSON array string in
 * SharedPreferences. Every read goes through getDevices, which parses the whole array afresh, and
 * every write rebuilds the whole array through saveDeviceList, so no list is kept between calls
 * and each change is a full read-modify-write. autoSaveFromWrapper turns a live connection target
 * into a SavedDevice and hands it to saveDevice or, for a TCP endpoint already stored, to
 * touchDevice. touchDevice in turn falls back to saveDevice when the device is absent, and
 * duplicates are judged by SavedDevice.equals throughout.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import app.connection.DeviceRemovalPredicate;
import app.connection.DeviceStats;
import app.connection.DeviceTarget;
import app.connection.DeviceType;
import app.connection.SavedDevice;
import app.connection.TcpEndpoint;

import sorting.DeviceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved-device store is kind 18; its methods cast holder to the SharedPreferences that kind
 * stores, so every caller must build it with kind 18.
 */
public class DeviceManager {

    private static final String TAG = "DeviceManager";
    private static final String PREFS_NAME = "unified_devices";
    private static final String KEY_DEVICES = "device_list";
    /**
     * saveDevice enforces this cap by dropping entries from the end after inserting at index 0;
     * saveDeviceList and touchDevice write whatever list they are given.
     */
    private static final int MAX_DEVICES = 25;

    /**
     * Set once in the constructor; only 18 makes holder a SharedPreferences, and getDevices
     * catches only JSONException, so with any other kind its cast throws ClassCastException out to
     * the caller.
     */
    public final int kind;
    public Object holder;

    public DeviceManager(Context context, int kind) {
        this.kind = kind;
        switch (kind){
            case 18:
                // MODE_PRIVATE limits the preferences file to this app; the same file name is read
                // and written by every storage method.
                holder = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                Log.d(TAG, "DeviceManager initialized");
                break;
            default:
                holder = context.getApplicationContext();
                break;
        }

    }

    /**
     * Auto-save a device from a DeviceTarget wrapper
     * Converts the wrapper to a SavedDevice and saves it
     */
    public void autoSaveFromWrapper(DeviceTarget target) {
        // A null target returns before anything is read or written.
        if (target == null) {
            Log.w(TAG, "Cannot auto-save null wrapper");
            return;
        }
        // Both fields are read up front, but each is dereferenced only inside the branch whose
        // has-check passed.
        BluetoothDevice bluetoothDevice = target.bluetoothDevice;
        UsbDevice usbDevice = target.usbDevice;
        Log.d(TAG, "=== AUTO-SAVE FROM WRAPPER DEBUG ===");
        try {
            SavedDevice savedDevice = null;

            // Transports are tried in the order Bluetooth, USB, TCP, so a target reporting more
            // than one is saved only as the first; when none is present savedDevice stays null and
            // the warning path below runs.
            if (target.hasBluetooth()) {
                // Create Bluetooth SavedDevice
                try {
                    // On recent Android versions these calls can throw SecurityException without
                    // the Bluetooth connect permission; the method then returns without saving
                    // anything.
                    String mac = bluetoothDevice.getAddress();
                    String name = bluetoothDevice.getName();
                    Log.d(TAG, "Creating Bluetooth device from wrapper - MAC: " + mac + ", Name: " + name);
                    savedDevice = SavedDevice.createBluetooth(mac, name);
                } catch (SecurityException e) {
                    Log.w(TAG, "Cannot access Bluetooth device info", e);
                    return;
                }
            } else if (target.hasUsb()) {
                // Create USB SavedDevice
                int vendorId = usbDevice.getVendorId();
                int productId = usbDevice.getProductId();
                String name = usbDevice.getProductName();
                // %04X pads to four uppercase hex digits, so a vendor id of 1027 logs as 0403.
                Log.d(TAG, String.format("Creating USB device from wrapper - VID: %04X, PID: %04X, Name: %s",
                        vendorId, productId, name));
                savedDevice = SavedDevice.createUsb(vendorId, productId, name);
            } else if (target.hasTcp()) {
                // Create TCP SavedDevice
                TcpEndpoint endpoint = target.tcpEndpoint;
                String host = endpoint.host;
                int port = endpoint.port;
                String name = endpoint.name;
                Log.d(TAG, "Creating TCP device from wrapper - Host: " + host + ", Port: " + port + ", Name: " + name);
                // Normalises the lookup key, for example host " MyHost.Local " with port 8080
                // gives "myhost.local:8080"; findDevice compares identifiers exactly, so this form
                // decides whether an existing entry is found.
                String identifier = host.toLowerCase().trim() + ":" + port;

                // Check if TCP device already exists
                SavedDevice existingDevice = findDevice(DeviceType.TCP, identifier);
                // A stored TCP endpoint only gets its timestamp refreshed through touchDevice, and
                // the method returns early so no second copy is inserted.
                if (existingDevice != null) {
                    Log.d(TAG, "TCP device already exists, updating timestamp: " + existingDevice.describe());
                    touchDevice(existingDevice);
                    Log.d(TAG, "=== END AUTO-SAVE FROM WRAPPER DEBUG ===");
                    return;
                }
                // Create new TCP device
                savedDevice = SavedDevice.createTcp(host, port, name);
            }

            // Save the device using existing logic
            if (savedDevice != null) {
                Log.d(TAG, "Created SavedDevice: " + savedDevice.describe());
                boolean success = saveDevice(savedDevice);
                Log.d(TAG, "Auto-save result: " + success);
                Log.d(TAG, "=== END AUTO-SAVE FROM WRAPPER DEBUG ===");
            } else {
                Log.w(TAG, "Failed to create SavedDevice from wrapper");
                Log.d(TAG, "=== END AUTO-SAVE FROM WRAPPER DEBUG ===");
            }

        } catch (Exception e) {
            // Any exception, such as a null endpoint or host, is logged and swallowed; the caller
            // gets no signal that nothing was saved.
            Log.e(TAG, "Error auto-saving device from wrapper", e);
            Log.d(TAG, "=== END AUTO-SAVE FROM WRAPPER DEBUG ===");
        }
    }

    /**
     * savedDevice must not be null, because name is read before the try. Returns false on
     * any exception or when the write fails.
     */
    public boolean saveDevice(SavedDevice savedDevice) {
        String deviceName = savedDevice.name;

        Log.d(TAG, "=== SAVE DEVICE DEBUG ===");
        Log.d(TAG, "Saving device: " + savedDevice.describe());

        try {
            List<SavedDevice> devices = getDevices();
            Log.d(TAG, "Current device count before save: " + devices.size());

            // Remove any existing instance of this device
            int removedCount = 0;
            // Iterates backwards so remove(i) never shifts an index not yet visited; with equal
            // entries at 1 and 2, index 2 goes first and then index 1, and every equal entry is
            // removed, not just the first.
            for (int i = devices.size() - 1; i >= 0; i--) {
                SavedDevice existing = devices.get(i);
                if (existing.equals(savedDevice)) {
                    devices.remove(i);
                    removedCount++;
                    Log.d(TAG, "Removed duplicate: " + existing.describe());
                }
            }
            Log.d(TAG, "Removed " + removedCount + " duplicates");

            // Update timestamp and add to front of list
            savedDevice.setLastUsed(System.currentTimeMillis());
            // Index 0 only sets the order written now; the next getDevices re-sorts with its
            // comparator.
            devices.add(0, savedDevice);
            Log.d(TAG, "Added device at position 0");

            // Trim to maximum size
            if (devices.size() > MAX_DEVICES) {
                int originalSize = devices.size();
                devices = devices.subList(0, MAX_DEVICES);
                Log.d(TAG, "Trimmed device list from " + originalSize + " to " + MAX_DEVICES);
            }

            // Save updated list
            boolean success = saveDeviceList(devices);
            if (success) {
                Log.d(TAG, "Successfully saved device: " + deviceName + " (" + savedDevice.type + ")");
            } else {
                Log.e(TAG, "Failed to save device list");
            }
            Log.d(TAG, "=== END SAVE DEVICE DEBUG ===");
            return success;

        } catch (Exception e) {
            Log.e(TAG, "Error saving device: " + deviceName, e);
            return false;
        }
    }

    /**
     * Null returns false without touching storage.
     */
    public boolean removeDevice(SavedDevice deviceToRemove) {
        if (deviceToRemove == null) {
            Log.w(TAG, "Cannot remove null device");
            return false;
        }

        String deviceName = deviceToRemove.name;
        Log.d(TAG, "=== REMOVE DEVICE DEBUG ===");
        Log.d(TAG, "Removing device: " + deviceToRemove.describe());
        try {
            List<SavedDevice> devices = getDevices();
            Log.d(TAG, "Current device count: " + devices.size());

            // Debug: show what we're trying to match against
            for (int i = 0; i < devices.size(); i++) {
                SavedDevice existing = devices.get(i);
                boolean matches = existing.equals(deviceToRemove);
                Log.d(TAG, String.format("Device %d: %s - Matches: %s", i, existing.describe(), matches));
            }

            // removeIf drops every element the predicate accepts and returns true if at least one
            // went.
            boolean removed = devices.removeIf(new DeviceRemovalPredicate(deviceToRemove));
            Log.d(TAG, "Remove operation result: " + removed);

            // Storage is rewritten only when something was removed, so a miss returns false with
            // no write.
            if (removed) {
                boolean success = saveDeviceList(devices);
                Log.d(TAG, "Save after removal: " + success);

                if (success) {
                    Log.d(TAG, "Successfully removed device: " + deviceName);
                }
                Log.d(TAG, "=== END REMOVE DEVICE DEBUG ===");
                return success;
            } else {
                Log.w(TAG, "Device not found for removal: " + deviceName);
                Log.d(TAG, "=== END REMOVE DEVICE DEBUG ===");
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error removing device: " + deviceName, e);
            Log.d(TAG, "=== END REMOVE DEVICE DEBUG ===");
            return false;
        }
    }

    public DeviceStats getStatistics() {
        List<SavedDevice> devices = getDevices();
        int totalDevices = devices.size();
        int bluetoothCount = 0;
        int usbCount = 0;
        int tcpCount = 0;

        // Counted by the position of the type in its enum
        for (SavedDevice device : devices) {
            // Which type each ordinal 0, 1 and 2 stands for depends on DeviceType's declaration
            // order; reordering that enum changes these counts, and a type with ordinal 3 or more
            // adds to totalDevices only.
            switch (device.type.ordinal()) {
                case 0:
                    bluetoothCount++;
                    break;
                case 1:
                    usbCount++;
                    break;
                case 2:
                    tcpCount++;
                    break;
            }
        }

        DeviceStats stats = new DeviceStats(totalDevices, bluetoothCount, usbCount, tcpCount);
        Log.d(TAG, "Device stats: " + stats.toString());
        return stats;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper Methods for Different Device Types
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Get devices of a specific type
     */
    public ArrayList<SavedDevice> getDevicesOfType(DeviceType type) {
        ArrayList<SavedDevice> allDevices = getDevices();
        ArrayList<SavedDevice> filteredDevices = new ArrayList<>();

        for (SavedDevice device : allDevices) {
            // Enum constants are compared by identity; the result keeps the order getDevices
            // returned.
            if (device.type == type) {
                filteredDevices.add(device);
            }
        }

        Log.d(TAG, "Found " + filteredDevices.size() + " devices of type: " + type);
        return filteredDevices;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Storage Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Load all saved devices from storage
     */
    public ArrayList<SavedDevice> getDevices() {
        ArrayList<SavedDevice> devices = new ArrayList<>();

        try {
            // The "[]" default makes an empty or never-written store load as an empty list.
            String json = ((SharedPreferences) holder).getString(KEY_DEVICES, "[]");
            Log.d(TAG, "Loading devices from JSON, length: " + json.length());

            // Malformed JSON, or a non-object element at getJSONObject, jumps to the catch;
            // entries parsed before the error are returned, unsorted because the sort below is
            // skipped.
            JSONArray jsonArray = new JSONArray(json);
            Log.d(TAG, "JSON array size: " + jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // Entries for which fromJson gives null are skipped here, and since every writer
                // rebuilds from this list they vanish from storage on the next write.
                SavedDevice device = SavedDevice.fromJson(obj);

                if (device != null) {
                    devices.add(device);
                    Log.d(TAG, "Loaded device " + i + ": " + device.describe());
                } else {
                    Log.w(TAG, "Skipped invalid device at index " + i);
                }
            }

            // Callers always receive the list in this comparator's order, not in the stored order.
            Collections.sort(devices, new DeviceComparator(1));
            Log.d(TAG, "Successfully loaded " + devices.size() + " saved devices");

        } catch (JSONException e) {
            Log.e(TAG, "Error loading saved devices", e);
        }

        return devices;
    }

    /**
     * Save the complete list of devices to storage
     */
    public boolean saveDeviceList(List<SavedDevice> devices) {
        Log.d(TAG, "=== SAVE DEVICE LIST DEBUG ===");
        // devices is dereferenced before the try, so a null list throws NullPointerException to
        // the caller instead of returning false.
        Log.d(TAG, "Saving " + devices.size() + " devices to storage");
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < devices.size(); i++) {
                SavedDevice device = devices.get(i);
                JSONObject deviceJson = device.toJson();

                String deviceName = device.name;

                // A device whose toJson gives null is left out of storage, yet the method still
                // returns true.
                if (deviceJson != null) {
                    jsonArray.put(deviceJson);
                    Log.d(TAG, "Added device " + i + " to JSON: " + deviceName);
                } else {
                    Log.w(TAG, "Skipped device " + i + " (toJson returned null): " + deviceName);
                }
            }
            // The string replaces the whole stored array; apply() updates the in-memory
            // preferences at once and writes to disk asynchronously without reporting disk errors,
            // so true means only that the in-memory update was made.
            String jsonString = jsonArray.toString();
            ((SharedPreferences) holder).edit().putString(KEY_DEVICES, jsonString).apply();

            Log.d(TAG, "Successfully saved " + jsonArray.length() + " devices to storage");
            Log.d(TAG, "JSON string length: " + jsonString.length());
            Log.d(TAG, "=== END SAVE DEVICE LIST DEBUG ===");

            return true;

        } catch (Exception e) {
            // Reached when, for example, a device's toJson throws; nothing is written in that
            // case.
            Log.e(TAG, "Error saving device list", e);
            Log.d(TAG, "=== END SAVE DEVICE LIST DEBUG ===");
            return false;
        }
    }

    /**
     * Update the last used timestamp for a specific device
     */
    public void touchDevice(SavedDevice touchedDevice) {
        // touchedDevice must not be null, since its name is read before the try.
        String deviceName = touchedDevice.name;
        Log.d(TAG, "Updating last used for: " + deviceName);
        try {
            List<SavedDevice> devices = getDevices();
            boolean found = false;
            // Only the first equal entry is stamped; the loop breaks after it.
            for (SavedDevice device : devices) {
                if (device.equals(touchedDevice)) {
                    // The timestamp goes on the loaded copy, not on touchedDevice, unlike
                    // saveDevice, which stamps the passed object.
                    device.setLastUsed(System.currentTimeMillis());
                    found = true;
                    break;
                }
            }
            if (found) {
                // The write result is ignored here, so a failed write is not reported.
                saveDeviceList(devices);
                Log.d(TAG, "Updated last used for: " + deviceName);
            } else {
                Log.d(TAG, "Device not found for timestamp update, saving as new: " + deviceName);
                // Falls back to saveDevice, which inserts the device at the front, stamps it and
                // applies the cap.
                saveDevice(touchedDevice);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating last used for: " + deviceName, e);
        }
    }

    /**
     * Returns the first entry in getDevices order whose type and identifier both match, or null
     * when none does.
     */
    public SavedDevice findDevice(DeviceType type, String identifier) {
        Log.d(TAG, "=== FIND DEVICE DEBUG ===");
        Log.d(TAG, "Searching for type: " + type + ", identifier: " + identifier);
        List<SavedDevice> devices = getDevices();
        Log.d(TAG, "Searching in " + devices.size() + " total devices");
        for (int i = 0; i < devices.size(); i++) {
            SavedDevice device = devices.get(i);
            boolean typeMatch = device.type == type;
            // No trimming or case folding happens here, so callers must pass the identifier in its
            // stored form; a stored null identifier never matches, and a null argument matches
            // nothing either.
            boolean idMatch = device.identifier != null && device.identifier
                    .equals(identifier);
            Log.d(TAG, String.format("Device %d: %s - Type match: %s, ID match: %s",
                    i, device.describe(), typeMatch, idMatch));

            if (typeMatch && idMatch) {
                Log.d(TAG, "FOUND device: " + device.describe());
                Log.d(TAG, "=== END FIND DEVICE DEBUG ===");
                return device;
            }
        }
        Log.d(TAG, "Device NOT FOUND");
        Log.d(TAG, "=== END FIND DEVICE DEBUG ===");
        return null;
    }
}
