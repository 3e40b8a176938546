/*
 * Checks the saved-device store through fresh DeviceManager instances, so each assertion reads
 * back what an earlier instance wrote. The tests cover how duplicates are recognised by type plus
 * a normalised host:port identifier, a cap of 25 entries that drops the least recently used,
 * most-recent-first ordering and touching, the auto-save rule for connection targets, and per-type
 * counts.
 */
package com.example.rawx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import app.connection.DeviceStats;
import app.connection.DeviceTarget;
import app.connection.DeviceType;
import app.connection.SavedDevice;
import app.connection.TcpEndpoint;
import app.device.DeviceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved-device store (DeviceManager kind 18) that the picker and the device dialogs share. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new manager over the same kind 18 store, so a test passes only if saves
     * are persisted and reloaded, not just held by one object.
     */
    private DeviceManager store() {
        return new DeviceManager(context, 18);
    }

    private static SavedDevice tcp(int port, String name, long lastUsed) {
        return new SavedDevice(DeviceType.TCP, "127.0.0.1:" + port, name, "", lastUsed, false);
    }

    @Test
    public void duplicatesAreReplacedWhateverTheHostsCase() {
        store().saveDevice(SavedDevice.createTcp("Box.Local", 5000, "Old"));
        store().saveDevice(SavedDevice.createTcp("127.0.0.1", 5001, "Other"));
        // A padded, lower-case host with the same port is expected to be trimmed and lowercased to
        // box.local:5000 and to replace the "Old" entry, not add a third.
        store().saveDevice(SavedDevice.createTcp(" box.local ", 5000, "New"));

        List<SavedDevice> devices = store().getDevices();
        assertEquals(2, devices.size());
        // The replacement is also the most recently saved entry, so it sorts first.
        assertEquals("New", devices.get(0).name);
        assertEquals("box.local:5000", devices.get(0).identifier);

        // Same identifier under another type is another device.
        store().saveDevice(new SavedDevice(DeviceType.USB, "box.local:5000", "Usb", "", 0, false));
        // Type is part of the key: USB with the same identifier adds a third entry.
        assertEquals(3, store().getDevices().size());
        // Removal matches by type and identifier; the null name does not stop the TCP entry from
        // being found and removed, and the USB twin stays.
        assertTrue(store().removeDevice(SavedDevice.createTcp("box.local", 5000, null)));
        assertNull(store().findDevice(DeviceType.TCP, "box.local:5000"));
        assertNotNull(store().findDevice(DeviceType.USB, "box.local:5000"));
    }

    @Test
    public void keepsTheTwentyFiveMostRecentlyUsed() {
        List<SavedDevice> full = new ArrayList<>();
        // D1..D25 get lastUsed 1001..1025, so D1 is the least recently used and D25 the most.
        for (int i = 1; i <= 25; i++) full.add(tcp(6000 + i, "D" + i, 1000L + i));
        store().saveDeviceList(full);

        // A lastUsed of 0 is passed in, yet the entry is expected first, so saving marks the
        // device as just used; with 26 entries the oldest, D1 on port 6001, must go.
        store().saveDevice(tcp(7000, "Newest", 0));

        List<SavedDevice> devices = store().getDevices();
        assertEquals(25, devices.size());
        assertEquals("Newest", devices.get(0).name);
        assertEquals("D25", devices.get(1).name);
        assertNull("least recently used dropped", store().findDevice(DeviceType.TCP, "127.0.0.1:6001"));
        assertNotNull(store().findDevice(DeviceType.TCP, "127.0.0.1:6002"));
    }

    @Test
    public void ordersMostRecentlyUsedFirstAndTouchMovesUp() {
        List<SavedDevice> stored = new ArrayList<>();
        stored.add(tcp(5001, "Old", 1000L));
        stored.add(tcp(5002, "Newer", 3000L));
        stored.add(tcp(5003, "Middle", 2000L));
        // Stored out of order by lastUsed (1000, 3000, 2000) to show that getDevices sorts rather
        // than keeping insertion order.
        store().saveDeviceList(stored);

        assertNames(store().getDevices(), "Newer", "Middle", "Old");

        // Touching by type and identifier bumps Old's lastUsed past the newest stored value, 3000,
        // which moves it to the top.
        store().touchDevice(tcp(5001, "Old", 0));
        assertNames(store().getDevices(), "Old", "Newer", "Middle");
        assertTrue(store().getDevices().get(0).lastUsed > 3000L);
    }

    @Test
    public void autoSaveAddsNewDevicesAndOnlyTouchesKnownTcpOnes() {
        store().saveDeviceList(List.of(tcp(5001, "Rover", 1000L), tcp(5002, "Base", 2000L)));

        // A known TCP endpoint is only touched: its stored name "Rover" wins over the endpoint's
        // "Renamed", and its lastUsed passes Base's 2000.
        store().autoSaveFromWrapper(new DeviceTarget(new TcpEndpoint("127.0.0.1", 5001, "Renamed")));
        SavedDevice rover = store().findDevice(DeviceType.TCP, "127.0.0.1:5001");
        assertEquals("Rover", rover.name);
        assertTrue(rover.lastUsed > 2000L);
        assertEquals(2, store().getDevices().size());

        // Unknown targets, TCP or Bluetooth, are added as new entries, the TCP one under the
        // endpoint's name, giving 4 in all.
        store().autoSaveFromWrapper(new DeviceTarget(new TcpEndpoint("127.0.0.1", 5003, "Fresh")));
        store().autoSaveFromWrapper(new DeviceTarget(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC")));
        assertEquals("Fresh", store().findDevice(DeviceType.TCP, "127.0.0.1:5003").name);
        assertNotNull(store().findDevice(DeviceType.BLUETOOTH, "00:11:22:AA:BB:CC"));
        assertEquals(4, store().getDevices().size());
    }

    @Test
    public void statsCountEachType() {
        store().saveDevice(SavedDevice.createBluetooth("00:11:22:33:44:55", "ZED"));
        store().saveDevice(SavedDevice.createUsb(0x1546, 0x01A9, "u-blox"));
        store().saveDevice(SavedDevice.createTcp("127.0.0.1", 5001, "Rover"));
        store().saveDevice(SavedDevice.createTcp("127.0.0.1", 5002, "Base"));

        // Totals across every saved type: 1 Bluetooth + 1 USB + 2 TCP = 4.
        DeviceStats stats = store().getStatistics();
        assertEquals(4, stats.total);
        assertEquals(1, stats.bluetooth);
        assertEquals(1, stats.usb);
        assertEquals(2, stats.tcp);
    }

    /**
     * Compares the count as well as the names in order, so an extra or missing device also fails.
     */
    private static void assertNames(List<SavedDevice> devices, String... names) {
        assertEquals(names.length, devices.size());
        for (int i = 0; i < names.length; i++) assertEquals(names[i], devices.get(i).name);
    }
}
