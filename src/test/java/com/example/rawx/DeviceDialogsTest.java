/*
 * Robolectric tests that show each device dialog fragment on a running MainActivity and drive it
 * by tapping buttons found through their visible labels. After each tap they check the
 * saved-device store, the latest toast and whether the dialog has closed. Helpers build an
 * activity with three saved devices of different types, show a fragment and wait for it, and find
 * a row's button by climbing from the device name until the action label is in reach. The store is
 * read back each time through a new DeviceManager built with the activity and 18, so checks do not
 * depend on what the dialog holds. The last two tests cover the Bluetooth enable prompt at
 * start-up and the runtime permission request.
 */
package com.example.rawx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.connection.DeviceType;
import app.connection.SavedDevice;
import app.device.DeviceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device dialogs that nothing opens yet, shown as a caller would, and the start-up prompts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDialogsTest {

    /**
     * Bluetooth is switched on before setup, since the prompt test below shows that starting with
     * it off raises an enable prompt. The three devices are saved after setup, so only dialogs
     * created later will list them.
     */
    private static ActivityController<MainActivity> mainWithThreeDevices() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DeviceManager store = new DeviceManager(controller.get(), 18);
        store.saveDevice(SavedDevice.createBluetooth("00:11:22:33:44:55", "ZED"));
        // This USB device is later looked up by the id 1546:01A9, the two numbers in hex joined by
        // a colon.
        store.saveDevice(SavedDevice.createUsb(0x1546, 0x01A9, "Stick"));
        store.saveDevice(SavedDevice.createTcp("127.0.0.1", 5001, "Rover"));
        return controller;
    }

    /**
     * Generic so the caller gets the concrete fragment type back. show only schedules the fragment
     * transaction, so the main looper is idled before the dialog is expected to be showing.
     */
    private static <T extends DialogFragment> T show(MainActivity activity, T dialog) {
        dialog.show(activity.getSupportFragmentManager(), "Shown");
        AppRobot.idle();
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /** The button labelled action in the row of the device called name. */
    private static Button button(View content, String name, String action) {
        // Climbs from the label holding the name through its parents until one of them also holds
        // the action label, so the button returned is the nearest one sharing an ancestor with
        // that name. A missing name fails here with the name in the message, before the climb
        // starts.
        View row = AppRobot.withText(content, name);
        assertNotNull(name + " listed", row);
        while (AppRobot.withText(row, action) == null) row = (View) row.getParent();
        return AppRobot.withText(row, action);
    }

    /**
     * The looper is idled first so that a pending dismiss can run. Both checks are needed: the
     * dialog must be torn down, and the fragment must be removed from its manager.
     */
    private static boolean gone(DialogFragment dialog) {
        AppRobot.idle();
        return dialog.getDialog() == null && !dialog.isAdded();
    }

    /**
     * A new DeviceManager reads the store, so a null result means the device of that type and id
     * is no longer saved, whatever the open dialog still shows.
     */
    private static SavedDevice find(MainActivity activity, DeviceType type, String id) {
        return new DeviceManager(activity, 18).findDevice(type, id);
    }

    @Test
    public void deviceListDialogConnectsDeletesAndCloses() {
        MainActivity activity = mainWithThreeDevices().get();
        DeviceListDialogFragment list = show(activity, new DeviceListDialogFragment());
        View content = list.requireView().findViewById(R.id.dialog_content);
        for (String name : new String[] {"ZED", "Stick", "Rover"}) assertNotNull(AppRobot.withText(content, name));

        // Deleting must remove the device from the store, drop its row from the list that is
        // already open and raise a toast.
        AppRobot.tap(button(content, "Rover", "DELETE"));
        assertNull(find(activity, DeviceType.TCP, "127.0.0.1:5001"));
        assertNull("row gone", AppRobot.withText(content, "Rover"));
        assertEquals("Device removed", ShadowToast.getTextOfLatestToast());

        // The connect button changes its own label and becomes disabled at once. The dialog closes
        // about a second later. Idling 900 ms and then 200 ms brackets that delay: still open at
        // 900 ms, gone by 1100 ms.
        Button connect = button(content, "ZED", "CONNECT");
        AppRobot.tap(connect);
        assertEquals("CONNECTING...", connect.getText().toString());
        assertFalse(connect.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue("open for a second", list.getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue("closed after a second", gone(list));

        // A second instance checks that the close button dismisses on its own, apart from the
        // connect path.
        DeviceListDialogFragment again = show(activity, new DeviceListDialogFragment());
        AppRobot.tap(again.requireView().findViewById(R.id.close_button));
        assertTrue(gone(again));
    }

    @Test
    public void deviceManagementDialogGroupsConnectsDeletesClearsAndCloses() {
        ActivityController<MainActivity> controller = mainWithThreeDevices();
        MainActivity activity = controller.get();
        DeviceManagementDialogFragment manager = show(activity, new DeviceManagementDialogFragment());
        LinearLayout content = manager.requireView().findViewById(R.id.device_manager_content);
        // Each label is walked up to its direct child of content, and that child's index must
        // strictly rise along this array. So each heading comes before its device, the groups run
        // Bluetooth, USB, TCP, and a heading and its device sit in separate children.
        String[] order = {"Bluetooth", "ZED", "USB", "Stick", "Network (TCP/IP)", "Rover"};
        int last = -1;
        for (String text : order) {
            View view = AppRobot.withText(content, text);
            assertNotNull(text, view);
            while (view.getParent() != content) view = (View) view.getParent();
            int index = content.indexOfChild(view);
            assertTrue(text + " in its group", index > last);
            last = index;
        }

        // Deleting the only USB device also removes the USB heading, so a group with no devices is
        // not shown.
        AppRobot.tap(button(content, "Stick", "DELETE"));
        assertNull(find(activity, DeviceType.USB, "1546:01A9"));
        assertNull("USB group gone", AppRobot.withText(content, "USB"));

        AppRobot.tap(AppRobot.withText(manager.requireView(), "CLEAR ALL DEVICES"));
        assertTrue(new DeviceManager(activity, 18).getDevices().isEmpty());
        assertEquals("All devices cleared", ShadowToast.getTextOfLatestToast());
        assertNull(AppRobot.withText(content, "ZED"));

        AppRobot.tap(AppRobot.withText(manager.requireView(), "CLOSE"));
        assertTrue(gone(manager));

        // The device is saved straight to the store while no dialog is open, so the new instance
        // must read it when it is built.
        new DeviceManager(activity, 18).saveDevice(SavedDevice.createTcp("127.0.0.1", 5001, "Rover"));
        DeviceManagementDialogFragment again = show(activity, new DeviceManagementDialogFragment());
        Button connect = button(again.requireView(), "Rover", "CONNECT");
        AppRobot.tap(connect);
        assertEquals("CONNECTING...", connect.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(again.getDialog().isShowing());
        // The user leaves the app before the second is up.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The one-second close falls due after the instance state was saved. The test passes only
        // if the fragment is still removed then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(gone(again));
    }

    @Test
    public void deviceMenuDialogClosesOnEachButton() {
        // Each of the four buttons is tried on a new menu instance, since each tap must close the
        // menu it was made on.
        MainActivity activity = AppRobot.launchMain();
        for (int id : new int[] {R.id.manage_devices_button, R.id.scan_devices_button, R.id.add_tcp_button,
                R.id.clear_all_button}) {
            DeviceMenuDialogFragment menu = show(activity, new DeviceMenuDialogFragment());
            AppRobot.tap(menu.requireView().findViewById(id));
            assertTrue(gone(menu));
        }
    }

    /**
     * Searches every dialog recorded as shown rather than only the latest, since a toast or
     * another dialog may have come after the prompt. Returns null when none is showing with that
     * title text.
     */
    private static AlertDialog enablePrompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && AppRobot.withText(dialog.getWindow().getDecorView(), "Enable Bluetooth?") != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void bluetoothOffPromptAsksToEnableAndOpensThePicker() {
        // Bluetooth is off before the activity is built, so the prompt is expected as part of
        // start-up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRobot.idle();

        AlertDialog prompt = enablePrompt();
        assertNotNull("prompt at start", prompt);
        // Declining gives a toast and leaves no prompt showing.
        AppRobot.tap(prompt.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Bluetooth required", ShadowToast.getTextOfLatestToast());
        assertNull(enablePrompt());

        // With Bluetooth still off, Select Device raises the prompt again instead of opening the
        // picker.
        AppRobot.tap(activity.findViewById(R.id.btnConnect));
        assertNull("no picker while off", AppRobot.fragment(activity, "UnifiedDevices"));
        AppRobot.tap(enablePrompt().getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // Two results are delivered for the same request. A cancel leaves the picker closed, and
        // only RESULT_OK opens it.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull("refused: no picker", AppRobot.fragment(activity, "UnifiedDevices"));
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertNotNull("enabled: picker", AppRobot.fragment(activity, "UnifiedDevices"));
    }

    @Test
    public void checkPermissionsRequestsOnlyTheMissingOnes() {
        // BLUETOOTH_CONNECT is granted and the other two are denied, so the request made at launch
        // must list exactly the two denied permissions, in this order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(AppRobot.launchMain()).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each launch builds a new activity, so its shadow holds only its own request, and a null
        // result means nothing was asked.
        assertNull("all granted: no request", shadowOf(AppRobot.launchMain()).getLastRequestedPermission());
    }
}
