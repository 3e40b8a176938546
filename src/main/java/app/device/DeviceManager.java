package app.device;

import accessibility.NodeInfo;
import accessibility.NodeProviderV19;
import accessibility.NodeProviderV26;
import accessibility.ViewCommand;

import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.emoji2.text.i_2;
import androidx.emoji2.text.o_2;
import androidx.emoji2.text.w_2;
import androidx.fragment.app.V_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.connection.DeviceRemovalPredicate;
import app.connection.DeviceStats;
import app.connection.DeviceTarget;
import app.connection.DeviceType;
import app.connection.SavedDevice;
import app.connection.TcpEndpoint;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import content.ContentInfoHelper;

import coordinator.ChildLayoutParams;

import emoji.LoaderCallback;
import emoji.TextViewHelper;

import events.ProgressListener;

import inputcontent.InputContentBase;
import inputcontent.InputContentV25;

import menu.CascadingPopup;
import menu.HostActivity;
import menu.HoverRunnable;
import menu.MenuCallback;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.PopupInfo;
import menu.SubMenuModel;

import os.CancelListener;

import profile.InstallCallback;

import sheet.EdgeToEdgeHandler;
import sheet.SheetDialog;

import sorting.DeviceComparator;

import textinput.EditTextHelper;

import ui.UiUpdateTask;

import view.ContentBuilder;
import view.ContentInfoWrapper;
import view.ContentSource;
import view.InsetsImpl;
import view.InsetsListener;
import view.InsetsSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.ActionPresenter;
import widget.MenuHostCallback;
import widget.MenuHoverListener;
import widget.MenuItemClickListener;
import widget.ToolbarItemClickListener;
import widget.ToolbarMenuClickListener;

/**
 * One class serves many unrelated roles, picked by kind; each constructor stores a different
 * object in holder, and each method casts holder to the type its role expects. Calling a method
 * meant for another kind throws ClassCastException, so every caller must match the constructor it
 * used.
 */
public class DeviceManager implements ContentBuilder, ContentSource, ProgressListener, i_2, o_2, CancelListener,
        MenuHoverListener, HostActivity, MenuCallback, MenuHostCallback, ViewCommand, InsetsListener,
        InstallCallback {

    private static final String TAG = "DeviceManager";
    private static final String PREFS_NAME = "unified_devices";
    private static final String KEY_DEVICES = "device_list";
    private static final int MAX_DEVICES = 25;

    public final int kind;
    public Object holder;

    public DeviceManager(int kind, Object holder) {
        this.kind = kind;
        this.holder = holder;
    }

    /**
     * Kind 18 stores the SharedPreferences that every storage method casts holder to. Every other
     * kind stores the application context.
     */
    public DeviceManager(Context context, int kind) {
        this.kind = kind;
        switch (kind){
            case 18:
                holder = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                Log.d("DeviceManager", "DeviceManager initialized");
                break;
            default:
                holder = context.getApplicationContext();
                break;
        }

    }

    public DeviceManager(TextView textView) {
        this.kind = 8;
        holder = new TextViewHelper(textView);
    }

    public DeviceManager(EditText editText) {
        kind = 7;
        holder = new EditTextHelper(editText);
    }

    /**
     * Only kind 4 sets holder; any other kind leaves it null.
     */
    public DeviceManager(int kind) {
        this.kind = kind;
        switch (kind){
            case 4:
                // API 26 and above gets the V26 node provider; older versions get the V19 one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    holder = new NodeProviderV26(this);
                } else {

                    holder = new NodeProviderV19(this);
                }
                break;
            default:
                break;
        }

    }

    public DeviceManager(Uri uri,ClipDescription description,Uri linkUri) {
        this.kind = 5;
        // API 25 (N_MR1) and above gets InputContentV25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            holder = new InputContentV25(uri, description, linkUri);
        } else {

            holder = new InputContentBase(uri, description, linkUri);
        }
    }

    /**
     * Kind 3; a null ContentInfo throws NullPointerException here rather than later in the
     * getters.
     */
    public DeviceManager(ContentInfo contentInfo) {
        this.kind = 3;
        holder = Objects.requireNonNull(contentInfo);
    }

    /**
     * Kind 2 holds a ContentInfo.Builder that setExtras, setLinkUri, setFlags and build use.
     */
    public DeviceManager(ClipData clip, int source) {
        this.kind = 2;
        holder = ContentInfoHelper.createBuilder(clip, source);
    }

    /**
     * The getters below need a kind 3 instance.
     */
    @Override
    public ContentInfo getWrapped() {
        return (ContentInfo) holder;
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo)holder).getClip();
    }

    @Override
    public int getFlags() {
        return ((ContentInfo)holder).getFlags();
    }

    @Override
    public int getSource() {
        return ((ContentInfo)holder).getSource();
    }

    /**
     * Only kind 3 has its own text; other kinds use Object's.
     */
    @Override
    public String toString() {
        switch (kind){
            case 3:
                return "ContentInfoCompat{" + (ContentInfo) holder + "}";
            default:
                return super.toString();

        }

    }

    /**
     * Auto-save a device from a DeviceTarget wrapper
     * Converts the wrapper to a SavedDevice and saves it
     */
    public void autoSaveFromWrapper(DeviceTarget t) {
        // Only one transport is used, checked in the order Bluetooth, USB, TCP. A wrapper with
        // none of them saves nothing. A SecurityException while reading Bluetooth details returns
        // without saving. Any other exception is logged and never reaches the caller.
        if (t == null) {
            Log.w(TAG, "Cannot auto-save null wrapper");
            return;
        }
        BluetoothDevice bd=t.bluetoothDevice;
        UsbDevice usb=t.usbDevice;
        Log.d(TAG, "=== AUTO-SAVE FROM WRAPPER DEBUG ===");
        try {
            SavedDevice savedDevice = null;

            if (t.hasBluetooth()) {
                // Create Bluetooth SavedDevice
                try {
                    String mac = bd.getAddress();
                    String name = bd.getName();
                    Log.d(TAG, "Creating Bluetooth device from wrapper - MAC: " + mac + ", Name: " + name);
                    savedDevice = SavedDevice.createBluetooth(mac, name);
                } catch (SecurityException e) {
                    Log.w(TAG, "Cannot access Bluetooth device info", e);
                    return;
                }
            } else if (t.hasUsb()) {
                // Create USB SavedDevice
                int vendorId = usb.getVendorId();
                int productId = usb.getProductId();
                String name = usb.getProductName();
                Log.d(TAG, String.format("Creating USB device from wrapper - VID: %04X, PID: %04X, Name: %s",
                        vendorId, productId, name));
                savedDevice = SavedDevice.createUsb(vendorId, productId, name);
            } else if (t.hasTcp()) {
                // Create TCP SavedDevice
                TcpEndpoint endpoint = t.tcpEndpoint;
                String host = endpoint.host;
                int port = endpoint.port;
                String name = endpoint.name;
                Log.d(TAG, "Creating TCP device from wrapper - Host: " + host + ", Port: " + port + ", Name: " + name);
                // TCP identifiers are normalised to lower-case trimmed host plus port, e.g. "
                // Box.Local " and 9100 give "box.local:9100". findDevice compares exactly, so
                // stored TCP identifiers must use the same form.
                String identifier = host.toLowerCase().trim() + ":" + port;

                // Check if TCP device already exists
                SavedDevice existingDevice = findDevice(DeviceType.TCP, identifier);
                if (existingDevice != null) {
                    // A known TCP endpoint only gets its timestamp refreshed; a changed name from
                    // the wrapper is not stored.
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
            Log.e(TAG, "Error auto-saving device from wrapper", e);
            Log.d(TAG, "=== END AUTO-SAVE FROM WRAPPER DEBUG ===");
        }
    }

    /**
     * savedDevice must not be null, because displayName is read before the try. Returns false on
     * any exception or when the write fails.
     */
    public boolean saveDevice(SavedDevice savedDevice) {
        String deviceName = savedDevice.displayName;

        Log.d(TAG, "=== SAVE DEVICE DEBUG ===");
        Log.d(TAG, "Saving device: " + savedDevice.describe());

        try {
            List<SavedDevice> devices = loadDevices();
            Log.d(TAG, "Current device count before save: " + devices.size());

            // Remove any existing instance of this device
            int removedCount = 0;
            // Walks backwards so that remove(i) only shifts entries that have already been
            // checked. Every equal entry is dropped, not just the first.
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
            // The new or refreshed device goes first, so it survives the trim below.
            devices.add(0, savedDevice);
            Log.d(TAG, "Added device at position 0");

            // Trim to maximum size
            if (devices.size() > MAX_DEVICES) {
                int originalSize = devices.size();
                // subList is a view of the full list. It is only read afterwards by
                // saveDeviceList, which writes the first 25 entries. For example, 25 stored plus 1
                // new gives 26, and the entry at index 25 is lost.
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
     * Matching uses DeviceRemovalPredicate, while the loop below logs equals() results, so the two
     * can disagree. Storage is only rewritten when something was removed.
     */
    public boolean removeDevice(SavedDevice deviceToRemove) {
        if (deviceToRemove == null) {
            Log.w(TAG, "Cannot remove null device");
            return false;
        }

        String deviceName = deviceToRemove.displayName;
        Log.d(TAG, "=== REMOVE DEVICE DEBUG ===");
        Log.d(TAG, "Removing device: " + deviceToRemove.describe());
        try {
            List<SavedDevice> devices = loadDevices();
            Log.d(TAG, "Current device count: " + devices.size());

            // Debug: show what we're trying to match against
            for (int i = 0; i < devices.size(); i++) {
                SavedDevice existing = devices.get(i);
                boolean matches = existing.equals(deviceToRemove);
                Log.d(TAG, String.format("Device %d: %s - Matches: %s", i, existing.describe(), matches));
            }

            boolean removed = devices.removeIf(new DeviceRemovalPredicate(deviceToRemove));
            Log.d(TAG, "Remove operation result: " + removed);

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

    public DeviceStats getStats() {
        List<SavedDevice> devices = loadDevices();
        int totalDevices = devices.size();
        int bluetoothCount = 0;
        int usbCount = 0;
        int tcpCount = 0;

        // Counted by the position of the type in its enum
        for (SavedDevice device : devices) {
            // device.type must be non-null. Reordering the DeviceType constants would move devices
            // between these counters, and any type past ordinal 2 counts only toward the total.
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
        ArrayList<SavedDevice> allDevices = loadDevices();
        ArrayList<SavedDevice> filteredDevices = new ArrayList<>();

        for (SavedDevice device : allDevices) {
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
    public ArrayList<SavedDevice> loadDevices() {
        // Needs holder to be the SharedPreferences from kind 18. A missing key reads as "[]" and
        // gives an empty list. If parsing throws midway, the entries read so far are returned
        // unsorted, because the sort comes after the loop.
        ArrayList<SavedDevice> devices = new ArrayList<>();

        try {
            String json = ((SharedPreferences) holder).getString(KEY_DEVICES, "[]");
            Log.d(TAG, "Loading devices from JSON, length: " + json.length());

            JSONArray jsonArray = new JSONArray(json);
            Log.d(TAG, "JSON array size: " + jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                SavedDevice device = SavedDevice.fromJson2(obj);

                if (device != null) {
                    devices.add(device);
                    Log.d(TAG, "Loaded device " + i + ": " + device.describe());
                } else {
                    Log.w(TAG, "Skipped invalid device at index " + i);
                }
            }

            // The returned order comes only from DeviceComparator(1), not from the order in
            // storage. The list is a fresh ArrayList that callers may change.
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
        // Replaces the whole stored list under KEY_DEVICES; an empty list stores "[]".
        Log.d(TAG, "=== SAVE DEVICE LIST DEBUG ===");
        Log.d(TAG, "Saving " + devices.size() + " devices to storage");
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < devices.size(); i++) {
                SavedDevice device = devices.get(i);
                JSONObject deviceJson = device.toJson2();

                String deviceName = device.displayName;

                // A device whose toJson2 gives null is left out of storage, yet the method still
                // returns true.
                if (deviceJson != null) {
                    jsonArray.put(deviceJson);
                    Log.d(TAG, "Added device " + i + " to JSON: " + deviceName);
                } else {
                    Log.w(TAG, "Skipped device " + i + " (toJson returned null): " + deviceName);
                }
            }
            // apply() writes to disk in the background, so returning true means the preferences
            // were updated in memory, not that the write reached disk.
            String jsonString = jsonArray.toString();
            ((SharedPreferences) holder).edit().putString(KEY_DEVICES, jsonString).apply();

            Log.d(TAG, "Successfully saved " + jsonArray.length() + " devices to storage");
            Log.d(TAG, "JSON string length: " + jsonString.length());
            Log.d(TAG, "=== END SAVE DEVICE LIST DEBUG ===");

            return true;

        } catch (Exception e) {
            Log.e(TAG, "Error saving device list", e);
            Log.d(TAG, "=== END SAVE DEVICE LIST DEBUG ===");
            return false;
        }
    }

    /**
     * Update the last used timestamp for a specific device
     */
    public void touchDevice(SavedDevice touchedDevice) {
        // Only the first equal entry is stamped, and the list order is left to the next load's
        // sort. A device that is not found is added through saveDevice, which also trims to 25.
        // The result of saving is ignored.
        String deviceName = touchedDevice.displayName;
        Log.d(TAG, "Updating last used for: " + deviceName);
        try {
            List<SavedDevice> devices = loadDevices();
            boolean found = false;
            for (SavedDevice device : devices) {
                if (device.equals(touchedDevice)) {
                    device.setLastUsed(System.currentTimeMillis());
                    found = true;
                    break;
                }
            }
            if (found) {
                saveDeviceList(devices);
                Log.d(TAG, "Updated last used for: " + deviceName);
            } else {
                Log.d(TAG, "Device not found for timestamp update, saving as new: " + deviceName);
                saveDevice(touchedDevice);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating last used for: " + deviceName, e);
        }
    }

    /**
     * Returns the first match in load order, or null. The identifier comparison is exact and
     * case-sensitive, and a stored null identifier never matches.
     */
    public SavedDevice findDevice(DeviceType type, String identifier) {
        Log.d(TAG, "=== FIND DEVICE DEBUG ===");
        Log.d(TAG, "Searching for type: " + type + ", identifier: " + identifier);
        List<SavedDevice> devices = loadDevices();
        Log.d(TAG, "Searching in " + devices.size() + " total devices");
        for (int i = 0; i < devices.size(); i++) {
            SavedDevice device = devices.get(i);
            boolean typeMatch = device.type == type;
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

    public NodeInfo createNodeInfo(int virtualViewId){
        return null;
    }

    public NodeInfo findFocus(int focus){
        return null;
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    @Override
    public void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) {
        // Closing a submenu also closes its root menu before the callback is told.
        if (menu instanceof SubMenuModel) ((SubMenuModel) menu).parentMenu.getRootMenu().close(false);
        HostActivity callback=((ActionPresenter)holder).callback;
        if(callback!=null)callback.onCloseMenu(menu,allMenusAreClosing);
    }

    @Override
    public boolean onOpenSubMenu(MenuModel subMenu) {
        ActionPresenter presenter=(ActionPresenter)this.holder;
        // The presenter's own menu is never reported as an opened submenu.
        if (subMenu == presenter.menu) return false;
        HostActivity callback=presenter.callback;
        return callback != null ? callback.onOpenSubMenu(subMenu) : false;
    }

    @Override
    public void onItemHoverEnter(MenuModel menu, MenuItemModel item) {
        CascadingPopup popup = (CascadingPopup) holder;
        Handler handler = popup.hoverHandler;
        // A null token clears every pending hover runnable, so only the newest hover can fire.
        handler.removeCallbacksAndMessages(null);
        ArrayList showingMenus = popup.showingMenus;
        int count = showingMenus.size();
        int index = 0;
        while (true) {
            if (index >= count) {
                index = -1;
                break;
            }
            if (menu == ((PopupInfo) showingMenus.get(index)).menu) break;
            index++;
        }
        // If the hovered menu is not among the showing popups, nothing is scheduled.
        if (index == -1) return;
        index++;
        // The popup shown after the hovered menu, or null when the hovered menu is the last one.
        PopupInfo nextInfo = (index < showingMenus.size()) ? (PopupInfo) showingMenus.get(index) : null;
        HoverRunnable runnable =
                new HoverRunnable(this, nextInfo, item, menu);
        // Runs 200 ms after the hover, unless another hover cancels it first
        long uptime = SystemClock.uptimeMillis() + 200L;
        // Posting with menu as the token lets onItemHoverExit cancel just this menu's runnable.
        popup.hoverHandler.postAtTime(runnable, menu, uptime);
    }

    @Override
    public void onItemHoverExit(MenuModel menu, MenuItemModel item) {
        ((CascadingPopup) holder).hoverHandler.removeCallbacksAndMessages(menu);
    }

    @Override
    public void onMenuModeChange(MenuModel menu) {
        MenuCallback callback = ((ActionMenuView) holder).v;
        if (callback != null) {
            callback.onMenuModeChange(menu);
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuModel menu, MenuItem menuItem) {
        MenuItemClickListener listener = ((ActionMenuView) holder).A;
        boolean handled = false;
        if (listener != null)
        {
            Toolbar toolbar = ((ToolbarMenuClickListener) listener).toolbar;
            boolean consumed;
            // When toolbar.G.a() is true the item counts as handled, and the window callback is
            // never asked.
            if (toolbar.G.a()) {
                consumed = true;
            } else {
                ToolbarItemClickListener itemListener = toolbar.I;
                // The window callback receives feature id 0. Without an item listener the click is
                // not handled.
                consumed = itemListener != null
                        ? ((UiUpdateTask) itemListener).actionBar.windowCallback.wrapped.onMenuItemSelected(0, menuItem)
                        : false;
            }
            if (consumed) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets) {
        // Kind 25 expects a SheetDialog in holder; every other kind expects a CoordinatorLayout.
        switch (kind) {
            case 25: {
                SheetDialog dialog = (SheetDialog) this.holder;
                // Dropping the old handler before registering a new one, with the contains check
                // below, keeps one handler per dialog however often insets are dispatched.
                EdgeToEdgeHandler previous = dialog.edgeToEdgeCallback;
                if (previous != null) {
                    dialog.behavior.W.remove(previous);
                }
                (dialog.edgeToEdgeCallback = new EdgeToEdgeHandler(dialog.bottomSheet, insets)).setWindow(dialog.getWindow());
                BottomSheetBehavior behavior = dialog.behavior;
                EdgeToEdgeHandler current = dialog.edgeToEdgeCallback;
                ArrayList callbacks = behavior.W;
                if (!callbacks.contains(current)) callbacks.add(current);
                return insets;
            }
            default: {
                CoordinatorLayout layout = (CoordinatorLayout) this.holder;
                // Work is done only when the insets differ from the stored ones; Objects.equals
                // also covers a null stored value. Unchanged insets cause no layout pass.
                if (!Objects.equals(layout.n, insets)) {
                    layout.n = insets;
                    boolean drawBackground = insets.getTopInset() > 0;
                    layout.o = drawBackground;
                    // Drawing stays on when there is a top inset to draw behind or a background to
                    // draw.
                    layout.setWillNotDraw(!drawBackground && layout.getBackground() == null);
                    InsetsImpl impl = insets.impl;
                    if (!impl.isConsumed()) {
                        int count = layout.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View child = layout.getChildAt(i);
                            if (child.getFitsSystemWindows()
                                    && ((ChildLayoutParams) child.getLayoutParams()).behavior != null
                                    && impl.isConsumed()) {
                                break;
                            }
                        }
                    }
                    layout.requestLayout();
                }
                return insets;
            }
        }
    }

    @Override
    public boolean perform(View view){
        SwipeDismissBehavior behavior=(SwipeDismissBehavior)this.holder;
        if (behavior.v(view)) {
            boolean rtl = view.getLayoutDirection() == 1;
            int direction = behavior.d;
            // A layout direction of 1 means right-to-left. Direction 0 in RTL, or 1 in LTR, moves
            // the view left by its width; every other case moves it right. For example, a 300 px
            // view in LTR with direction 0 moves +300. The alpha of 0 then hides it.
            view.offsetLeftAndRight(direction == 0 && rtl || direction == 1 && !rtl
                    ? -view.getWidth() : view.getWidth());
            view.setAlpha(0f);
            return true;
        }
        return false;
    }

    @Override
    public void onCancel() {
        ((V_2) holder).a();
    }

    @Override
    public void onProfileCompressed(){
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onProgressChanged(int position, float offset){

    }

    @Override
    public void onPositionSelected(int position){

    }

    @Override
    public void onStateChanged(int state){

    }

    @Override
    public Object i() {
        return this;
    }

    @Override
    public void onResultReceived(int code, Serializable data) {
        String resultCode;
        switch (code) {
            case 1:
                resultCode = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultCode = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultCode = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultCode = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultCode = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultCode = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultCode = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultCode = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultCode = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultCode = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                resultCode = "";
                break;
        }

        // Codes 6, 7 and 8 are logged as errors, so for them data must be a Throwable or null, or
        // the cast throws. The result code is always passed on to the receiver.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", resultCode);
        } else {
            Log.e("ProfileInstaller", resultCode, (Throwable) data);
        }
        ((ProfileInstallReceiver) holder).setResultCode(code);
    }

    @Override
    public void setExtras(Bundle extras) {
        ContentInfoHelper.setExtras((ContentInfo.Builder) holder, extras);
    }

    @Override
    public void setLinkUri(Uri uri) {
        ContentInfoHelper.setLinkUri((ContentInfo.Builder) holder, uri);
    }

    @Override
    public void setFlags(int flags) {
        ContentInfoHelper.setFlags((ContentInfo.Builder) holder, flags);
    }

    /**
     * holder must be the ContentInfo.Builder from kind 2. The built ContentInfo is wrapped in a
     * new kind 3 instance.
     */
    @Override
    public ContentInfoWrapper build() {
        return new ContentInfoWrapper(new DeviceManager(
                ((ContentInfo.Builder)holder).build()
        ));
    }

    @Override
    public void j(LoaderCallback loaderCallback) {
        androidx.emoji2.text.a_2 threadFactory = new androidx.emoji2.text.a_2("EmojiCompatInitializer");
        // At most one thread, which ends after 15 s idle because core threads may time out. The
        // unbounded deque queues extra tasks instead of rejecting them.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                0,
                1,
                15L,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        executor.execute(new androidx.emoji2.text.k_2(this, loaderCallback, executor, 0));
    }

    @Override
    public boolean d(CharSequence t, int i, int i1, w_2 rasterizer) {
        // holder must be a String for this kind. subSequence needs 0 <= i <= i1 <= t.length(), or
        // it throws before any comparison. A match returns false; anything else returns true.
        boolean matchesExclusion = TextUtils.equals(
                t.subSequence(i, i1), (String)holder);
        if (matchesExclusion) {
            // Keeps the two low bits of rasterizer.c and sets the 4 bit. For example, c = 1
            // becomes (1 & 3) | 4 = 5, and c = 6 becomes (6 & 3) | 4 = 6.
            rasterizer.c = 3 & rasterizer.c | 4;
            return false;
        }
        return true;
    }
}
