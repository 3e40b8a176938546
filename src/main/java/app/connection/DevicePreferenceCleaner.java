/*
 * Wipes, inspects and prunes the app's device-related SharedPreferences through the activity's
 * context. Bulk methods clear a fixed set of named files, or just tcp_devices or unified_devices.
 * The logging methods dump the tcp_devices entries, or up to five entries of every preference file
 * found on disk. The two remove methods delete individual keys whose key or value text contains a
 * given address, either across every file in shared_prefs or in tcp_devices only. Every method
 * catches and logs its own exceptions, so callers see failures only in the log or as a false
 * return.
 */
package app.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.action.ConnectAction;

import com.example.rawx.MainActivity;

import java.util.Map;

public final class DevicePreferenceCleaner {
    /**
     * Used as the Context for every preference lookup and for posting to the UI thread; every
     * method dereferences it, so it must be non-null.
     */
    public final MainActivity activity;

    public DevicePreferenceCleaner(MainActivity activity) {
        this.activity = activity;
    }

    public void clearAllPreferences() {
        Log.d("DeviceCleanup", "Clearing all device-related preferences...");
        
        // File names cleared by clearAllPreferences; any name absent from this array is left
        // untouched.
        String[] prefNamesToClear = {
            "tcp_devices",
            "unified_devices",
            "device_list",
            "saved_devices",
            "bluetooth_devices",
            "usb_devices"
        };
        try {
            for (String prefName : prefNamesToClear) {
                // The per-file try lets a failing file be logged while the remaining names are
                // still processed.
                try {
                    SharedPreferences prefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    Map<String, ?> allEntries = prefs.getAll();
                    // Empty files are skipped, so only files that have entries are edited and
                    // logged.
                    if (!allEntries.isEmpty()) {
                        Log.d("DeviceCleanup", "Clearing " + prefName + " (" + allEntries.size() + " entries)");
                        // apply() updates memory at once and writes to disk asynchronously, so the
                        // file on disk can change after this returns.
                        prefs.edit().clear().apply();
                    }
                } catch (Exception e) {
                    Log.e("DeviceCleanup", "Error clearing " + prefName, e);
                }
            }
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error in clearAllDeviceRelatedPreferences", e);
        }
    }

    /**
     * Logs the entry count of tcp_devices and then every key and value, without modifying
     * anything.
     */
    public void logLegacyDevices() {
        try {
            SharedPreferences legacyPrefs = activity.getSharedPreferences("tcp_devices", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = legacyPrefs.getAll();
            
            Log.d("DeviceCleanup", "Legacy TCP system: " + allEntries.size() + " entries");
            
            if (!allEntries.isEmpty()) {
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    Log.d("DeviceCleanup", "  Legacy TCP: " + entry.getKey() + " = " + entry.getValue());
                }
            }
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error checking legacy TCP devices", e);
        }
    }

    /**
     * Clears tcp_devices as clearAllPreferences does, with extra logging for the found and empty
     * cases.
     */
    public void clearLegacyDevices() {
        Log.d("DeviceCleanup", "Clearing legacy TCP devices...");
        
        try {
            SharedPreferences legacyPrefs = activity.getSharedPreferences("tcp_devices", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = legacyPrefs.getAll();
            
            if (!allEntries.isEmpty()) {
                Log.d("DeviceCleanup", "Found " + allEntries.size() + " legacy TCP entries, clearing...");
                legacyPrefs.edit().clear().apply();
                Log.d("DeviceCleanup", "Cleared legacy TCP devices");
            } else {
                Log.d("DeviceCleanup", "No legacy TCP devices found");
            }
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error clearing legacy TCP devices", e);
        }
    }

    /**
     * Clears unified_devices unconditionally, even when empty; the lines tagged DeviceManager only
     * log and create no manager.
     */
    public void clearUnifiedDevices() {
        Log.d("DeviceCleanup", "Clearing unified devices...");
        
        try {
            SharedPreferences prefs = activity.getSharedPreferences("unified_devices", Context.MODE_PRIVATE);
            Log.d("DeviceManager", "DeviceManager initialized");
            
            try {
                Log.d("DeviceManager", "Clearing all saved devices");
                prefs.edit().clear().apply();
                Log.d("DeviceManager", "Successfully cleared all saved devices");
            } catch (Exception e) {
                Log.e("DeviceManager", "Error clearing devices", e);
            }
            Log.d("DeviceCleanup", "Cleared unified device manager");
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error clearing unified devices", e);
        }
    }

    public void logAllPreferences() {
        Context context = this.activity;
        try {
            // Preference XML files live in the shared_prefs folder beside the files directory,
            // under the app data directory.
            java.io.File prefsDir = new java.io.File(context.getFilesDir().getParent(), "shared_prefs");
            if (!prefsDir.exists()) {
                Log.d("DeviceCleanup", "No shared_prefs directory found");
                return;
            }

            java.io.File[] prefFiles = prefsDir.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read.
            if (prefFiles == null) {
                Log.d("DeviceCleanup", "No preference files found");
                return;
            }

            Log.d("DeviceCleanup", "Found " + prefFiles.length + " preference files:");
            
            for (java.io.File prefFile : prefFiles) {
                // Stripping the .xml suffix yields the name getSharedPreferences expects, e.g.
                // device_list.xml becomes device_list.
                String prefName = prefFile.getName().replace(".xml", "");
                try {
                    SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    Map<String, ?> allEntries = prefs.getAll();
                    
                    Log.d("DeviceCleanup", "  " + prefName + " (" + allEntries.size() + " entries):");
                    int count = 0;
                    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                        // At most five entries are printed per file; e.g. eight entries print five
                        // lines and then ... and 3 more entries.
                        if (count >= 5) {
                            Log.d("DeviceCleanup", "    ... and " + (allEntries.size() - 5) + " more entries");
                            break;
                        }
                        String key = entry.getKey();
                        String value = entry.getValue().toString();
                        // Truncate long values
                        if (value.length() > 100) {
                            value = value.substring(0, 100) + "...";
                        }
                        Log.d("DeviceCleanup", "    " + key + " = " + value);
                        count++;
                    }
                } catch (Exception e) {
                    Log.e("DeviceCleanup", "Error reading " + prefName, e);
                }
            }
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error listing shared preferences", e);
        }
    }

    public void showMessageOnUiThread(String message) {
        // Posts the message to the UI thread. When called from another thread, this returns before
        // the message is shown.
        ConnectAction action = new ConnectAction(this, 10, message);
        this.activity.runOnUiThread(action);
    }

    /**
     * Scans every preference file and returns true if a key was removed in any file; false also
     * covers a missing directory or an outer failure.
     */
    public boolean removePreferenceByName(String deviceAddress) {
        Context context = this.activity;
        Log.d("DeviceCleanup", "Searching all preferences for: " + deviceAddress);
        try {
            java.io.File prefsDir = new java.io.File(context.getFilesDir().getParent(), "shared_prefs");
            if (!prefsDir.exists()) {
                return false;
            }
            java.io.File[] prefFiles = prefsDir.listFiles();
            if (prefFiles == null) {
                return false;
            }
            boolean found = false;
            for (java.io.File prefFile : prefFiles) {
                String prefName = prefFile.getName().replace(".xml", "");

                try {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    Map<String, ?> allEntries = sharedPreferences.getAll();
                    // One editor per file batches all removals, so each file is written at most
                    // once.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    boolean modified = false;
                    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue().toString();
                        if (key.contains(deviceAddress) || value.contains(deviceAddress)) {
                            Log.d("DeviceCleanup", "Found reference in " + prefName + ": " + key + " = " + value);
                            editor.remove(key);
                            modified = true;
                            found = true;
                        }
                    }
                    if (modified) {
                        editor.apply();
                        Log.d("DeviceCleanup", "Modified preferences: " + prefName);
                    }
                } catch (Exception e) {
                    Log.e("DeviceCleanup", "Error checking preferences: " + prefName, e);
                }
            }
            return found;
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error in removeFromAllPreferences", e);
            return false;
        }
    }

    /**
     * Same substring rule as removePreferenceByName, limited to the tcp_devices file.
     */
    public boolean removeLegacyDeviceByName(String deviceAddress) {

        // Returns true only when at least one matching key was removed, and apply runs only in
        // that case.
        Log.d("DeviceCleanup", "Checking legacy TCP system for: " + deviceAddress);
        
        try {
            SharedPreferences legacyPrefs = activity.getSharedPreferences("tcp_devices", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = legacyPrefs.getAll();
            SharedPreferences.Editor editor = legacyPrefs.edit();
            
            boolean found = false;
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();
                
                if (key.contains(deviceAddress) || value.contains(deviceAddress)) {
                    Log.d("DeviceCleanup", "Found legacy TCP reference: " + key + " = " + value);
                    editor.remove(key);
                    found = true;
                }
            }
            if (found) {
                editor.apply();
                Log.d("DeviceCleanup", "Removed legacy TCP references for: " + deviceAddress);
            }
            
            return found;
            
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error checking legacy TCP system", e);
            return false;
        }
    }
}
