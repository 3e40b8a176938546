package com.example.rawx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.connection.DeviceType;
import app.connection.SavedDevice;
import app.device.DeviceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device picker as the Select Device button opens it, and the TCP form it opens. */
@RunWith(RobolectricTestRunner.class)
public class DevicePickerTest {

    /**
     * Fails the calling test when the tap adds no fragment under the UnifiedDevices tag, as
     * happens while Bluetooth is off.
     */
    private static UnifiedDeviceDialogFragment openPicker(MainActivity activity) {
        AppRobot.tap(activity.findViewById(R.id.btnConnect));
        UnifiedDeviceDialogFragment picker = AppRobot.fragment(activity, "UnifiedDevices");
        assertNotNull("picker opened", picker);
        return picker;
    }

    private static LinearLayout rows(UnifiedDeviceDialogFragment picker) {
        return picker.requireView().findViewById(R.id.savedDevicesList);
    }

    /** The row whose label starts with the given device name. */
    private static LinearLayout row(UnifiedDeviceDialogFragment picker, String name) {
        LinearLayout list = rows(picker);
        // Returns null when no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            // Matching the name plus a newline keeps Base from matching a longer name such as
            // Base2, and relies on the label putting the name on its first line.
            if (((TextView) row.getChildAt(0)).getText().toString().startsWith(name + "\n")) return row;
        }
        return null;
    }

    private static Button goOf(LinearLayout row) {
        // The GO button is the second child of every row, whatever the device type.
        return (Button) row.getChildAt(1);
    }

    private static TcpDeviceDialogFragment fillTcpForm(MainActivity activity, UnifiedDeviceDialogFragment picker,
                                                       String host, String port, String name) {
        // Opens a new form from the picker on each call, fills all three fields and presses save.
        // The form is returned whether or not saving closed it, so callers check that themselves.
        AppRobot.tap(picker.requireView().findViewById(R.id.btnAddTcpDevice));
        TcpDeviceDialogFragment form = AppRobot.fragment(activity, "TcpDialog");
        assertNotNull("TCP form opened", form);
        View view = form.requireView();
        ((EditText) view.findViewById(R.id.tcpHostInput)).setText(host);
        ((EditText) view.findViewById(R.id.tcpPortInput)).setText(port);
        ((EditText) view.findViewById(R.id.tcpNameInput)).setText(name);
        AppRobot.tap(view.findViewById(R.id.btnSaveTcpDevice));
        return form;
    }

    private static SavedDevice stored(MainActivity activity, int port) {
        return new DeviceManager(activity, 18).findDevice(DeviceType.TCP, "127.0.0.1:" + port);
    }

    @Test
    public void listsPairedBluetoothAndSavedTcpDevices() {
        // The paired device is set up before launch so that the picker lists it. The count of 3
        // below is this one paired device plus the two saved TCP devices.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("ZED-F9P");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        MainActivity activity = AppRobot.launchMain();
        AppRobot.saveTcpDevice(activity, 5001, "Base");
        AppRobot.saveTcpDevice(activity, 5002, "Rover");

        UnifiedDeviceDialogFragment picker = openPicker(activity);

        assertEquals(3, rows(picker).getChildCount());
        for (String name : new String[] {"ZED-F9P", "Base", "Rover"}) {
            LinearLayout row = row(picker, name);
            assertNotNull(name + " listed", row);
            assertEquals("GO", goOf(row).getText().toString());
        }
    }

    @Test
    public void addsTcpDeviceAndRenamesItOnDuplicate() {
        MainActivity activity = AppRobot.launchMain();
        UnifiedDeviceDialogFragment picker = openPicker(activity);

        // A valid save closes the form, raises a toast naming the device, and adds its row to the
        // picker that is still open.
        TcpDeviceDialogFragment form = fillTcpForm(activity, picker, "127.0.0.1", "5003", "Rover");
        assertNull("form closed after save", form.getDialog());
        assertEquals("TCP device added: Rover", ShadowToast.getTextOfLatestToast());
        assertNotNull("new row listed", row(picker, "Rover"));

        // The same host and port under a new name does not add a second device. A choice dialog
        // appears, and its neutral UPDATE NAME button renames the stored device, leaves one TCP
        // entry, swaps the row and closes the form.
        fillTcpForm(activity, picker, "127.0.0.1", "5003", "Base");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        assertEquals("UPDATE NAME", choice.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        AppRobot.tap(choice.getButton(DialogInterface.BUTTON_NEUTRAL));

        assertEquals("Base", stored(activity, 5003).name);
        assertEquals(1, new DeviceManager(activity, 18).getDevicesOfType(DeviceType.TCP).size());
        assertNotNull("renamed row listed", row(picker, "Base"));
        assertNull(row(picker, "Rover"));
        assertNull("form closed after rename", AppRobot.fragment(activity, "TcpDialog"));
    }

    @Test
    public void tcpFormRefusesBadInputAndDefaultsTheName() {
        MainActivity activity = AppRobot.launchMain();
        UnifiedDeviceDialogFragment picker = openPicker(activity);
        // Each case gives the host, the port and the toast expected. 70000 is above the 65535
        // limit, the empty host is missing, and the third host contains a space.
        String[][] refused = {
                {"127.0.0.1", "70000", "Port must be between 1 and 65535"},
                {"", "5004", "Host and Port are required"},
                {"my host", "5004", "Host cannot contain spaces"},
        };
        for (String[] input : refused) {
            TcpDeviceDialogFragment form = fillTcpForm(activity, picker, input[0], input[1], "X");
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            // A refusal leaves the form open, so it is dismissed before the next case opens a new
            // one.
            assertTrue("form stays open", form.getDialog().isShowing());
            form.dismiss();
        }
        // None of the refused inputs may reach the store.
        assertTrue(new DeviceManager(activity, 18).getDevices().isEmpty());

        // An empty name falls back to host:port as the device name.
        fillTcpForm(activity, picker, "127.0.0.1", "5004", "");
        assertEquals("127.0.0.1:5004", stored(activity, 5004).name);
    }

    @Test
    public void goOnUbxDeviceEndsInOkAndRefreshesTheSavedDevice() throws Exception {
        // The receiver is built from the frame that AppRobot.rawxFrame returns and listens on a
        // local port. Try-with-resources closes it even when an assertion fails.
        try (AppRobot.Receiver receiver = new AppRobot.Receiver(AppRobot.rawxFrame())) {
            MainActivity activity = AppRobot.launchMain();
            List<SavedDevice> old = new ArrayList<>();
            // lastUsed starts at 1000, so a refresh during the connection shows up as a value at
            // or after start.
            old.add(new SavedDevice(DeviceType.TCP, "127.0.0.1:" + receiver.port(), "Rover", "", 1000L, false));
            new DeviceManager(activity, 18).saveDeviceList(old);
            long start = System.currentTimeMillis();

            UnifiedDeviceDialogFragment picker = openPicker(activity);
            Button go = goOf(row(picker, "Rover"));
            AppRobot.tap(go);
            // The label becomes 20 at once as the countdown starts. OK is polled for up to 10000
            // ms because the connection goes through a real socket.
            assertEquals("20", go.getText().toString());
            AppRobot.waitFor("OK on the button", () -> "OK".contentEquals(go.getText()), 10000);

            SavedDevice saved = stored(activity, receiver.port());
            assertTrue("last used refreshed", saved.lastUsed >= start);
            assertEquals("Rover", saved.name);
            // Tapping the button while it shows OK closes the picker.
            AppRobot.tap(go);
            assertNull("OK closes the picker", picker.getDialog());
            AppRobot.tap(activity.findViewById(R.id.btnConnect)); // Disconnect.
        }
    }

    @Test
    public void tapDuringCountdownCancelsAndGoComesBack() throws Exception {
        MainActivity activity = AppRobot.launchMain();
        int port;
        // Port 0 asks the system for any free port. The port is read before the try block closes
        // the socket.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        // Nothing listens there any more, so the attempt can only end by the tap or in an error.
        AppRobot.saveTcpDevice(activity, port, "Rover");
        UnifiedDeviceDialogFragment picker = openPicker(activity);
        Button go = goOf(row(picker, "Rover"));

        // The first click starts the countdown. A second click during it cancels: the button reads
        // STOP and is disabled, connecting is cleared and a toast is raised.
        go.performClick();
        assertEquals("20", go.getText().toString());
        go.performClick();
        assertEquals("STOP", go.getText().toString());
        assertFalse(go.isEnabled());
        assertFalse(picker.connecting);
        assertEquals("Connection cancelled", ShadowToast.getTextOfLatestToast());

        // Idling 1400 ms and then 200 ms brackets the delay before GO comes back: still STOP at
        // 1400 ms, GO and enabled again by 1600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals("STOP", go.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("GO", go.getText().toString());
        assertTrue(go.isEnabled());
        go.performClick();
        assertTrue("GO starts a new attempt", picker.connecting);
        // The final click cancels the new attempt, so the test leaves no attempt running.
        go.performClick();
    }

    @Test
    public void longPressDeleteRemovesTcpDevice() {
        MainActivity activity = AppRobot.launchMain();
        AppRobot.saveTcpDevice(activity, 5005, "Base");
        AppRobot.saveTcpDevice(activity, 5006, "Rover");
        UnifiedDeviceDialogFragment picker = openPicker(activity);

        // performLongClick returns true only when a long-click listener handled it, and here that
        // listener opens the delete confirmation.
        assertTrue(row(picker, "Rover").performLongClick());
        AppRobot.idle();
        // The confirmation is found through the tvDeviceInfo view inside it, and its root view is
        // searched for the DELETE label.
        View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.tvDeviceInfo).getRootView();
        AppRobot.tap(AppRobot.withText(confirm, "DELETE"));

        assertEquals("TCP device removed", ShadowToast.getTextOfLatestToast());
        assertNull(stored(activity, 5006));
        assertNotNull(stored(activity, 5005));
        assertNull(row(picker, "Rover"));
        // Only Base is left, in the store and as the single row, and the confirmation has closed.
        assertEquals(1, rows(picker).getChildCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickerOpenOverRotationClosesAndSelectDeviceOpensALinkedOne() {
        // Bluetooth is on before setup so that Select Device opens the picker instead of the
        // enable prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppRobot.saveTcpDevice(controller.get(), 5007, "Rover");
        openPicker(controller.get());

        // recreate destroys and rebuilds the activity, and the fragment manager restores fragments
        // from saved state. The restored picker must not remain.
        controller.recreate();
        assertNull("restored picker closed", AppRobot.fragment(controller.get(), "UnifiedDevices"));

        // A picker opened on the rebuilt activity must still work: GO starts the countdown, and
        // the second click cancels it.
        UnifiedDeviceDialogFragment picker = openPicker(controller.get());
        Button go = goOf(row(picker, "Rover"));
        go.performClick();
        assertEquals("20", go.getText().toString());
        go.performClick();
    }
}
