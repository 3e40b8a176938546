/*
 * Robolectric tests that join each link type the way a user does and then break it. The TCP links
 * go to a loopback Receiver, Bluetooth uses the shadow RFCOMM socket fed through a pipe, and USB
 * uses the UsbReceiver shadow installed for the whole class. A typical test opens the picker with
 * Select Device and taps a row's GO, then waits for Select Device to read Disconnect. It then
 * records a short session, whose saved .ubx file must contain FRAME. The failure tests check the
 * toast text and that the buttons read GO and Select Device again. The activity field is kept so
 * the @After step can release the links, and advance jumps the main looper clock past the app's
 * timed checks.
 */
package com.example.rawx;

import static com.example.rawx.AppRobot.tap;
import static com.example.rawx.AppRobot.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.connection.BluetoothService;
import app.connection.DeviceTarget;
import app.connection.TcpService;

import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Each link as the app joins it: Select Device, the picker's GO, the data check, recording. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectionTest.UsbReceiver.class)
public class ConnectionTest {
    /**
     * The one UBX frame that every fake link sends, searched for later in the saved files.
     */
    private static final byte[] FRAME = AppRobot.rawxFrame();
    /**
     * Set by each test once it launches the app, so the cleanup can reach its connection manager.
     */
    private MainActivity activity;

    @After
    public void releaseLinks() {
        // Releases the links each launched app opened; a test that failed before launch leaves
        // this null, so nothing is released.
        if (activity != null) MainActivity.getConnectionManager(activity).release();
    }

    @Test
    public void tcpReceiverIsRecordedAndDisconnectClosesTheLink() throws Exception {
        try (AppRobot.Receiver peer = new AppRobot.Receiver(FRAME)) {
            activity = AppRobot.launchMain();
            AppRobot.saveTcpDevice(activity, peer.port(), "Rover");
            // Picks Stop and Go in the mode dialog shown at start, which recordAndSave needs for
            // its countdown.
            chooseStopAndGo();
            Button go = tapGo(openPicker(), DeviceTarget::hasTcp);
            waitFor("TCP link-up", () -> selectShows("Disconnect"), 5000);
            // The row's GO text turns to OK once the data check accepts the UBX bytes.
            waitFor("the data check to accept UBX", () -> "OK".contentEquals(go.getText()), 5000);
            assertTrue(contains(recordAndSave(), FRAME));

            // The threads are captured before the disconnect tap, so afterwards the test can check
            // they have ended.
            TcpService tcp = MainActivity.getConnectionManager(activity).tcpService;
            Thread connector = tcp.connectThread;
            Thread reader = tcp.readThread;
            tap(select());
            // The Receiver counts this latch down when its read sees end of stream or a reset from
            // the app's side.
            assertTrue("server sees the link closed", peer.closed.await(3, TimeUnit.SECONDS));
            assertFalse(connector.isAlive());
            assertFalse(reader.isAlive());
            assertTrue(selectShows("Select Device"));
        }
    }

    @Test
    public void tcpFailuresShowTheirMessageAndResetTheButtons() throws Exception {
        // Binds a free local port and frees it again, so no server listens there and the connect
        // is refused.
        int deadPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            deadPort = s.getLocalPort();
        }
        // The silent receiver accepts but sends nothing because its chunk is null; the other one
        // sends only an NMEA sentence.
        try (AppRobot.Receiver silent = new AppRobot.Receiver(null);
             AppRobot.Receiver nmea = new AppRobot.Receiver(
                     "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n".getBytes())) {
            activity = AppRobot.launchMain();
            AppRobot.saveTcpDevice(activity, deadPort, "Dead");
            AppRobot.saveTcpDevice(activity, silent.port(), "Silent");
            AppRobot.saveTcpDevice(activity, nmea.port(), "Nmea");
            UnifiedDeviceDialogFragment picker = openPicker();

            Button go = tapGo(picker, port(deadPort));
            waitFor("the refused connect", () -> latestToastStarts("Cannot connect to 127.0.0.1:" + deadPort), 5000);
            assertEquals("GO", go.getText().toString());
            assertTrue(selectShows("Select Device"));

            go = tapGo(picker, port(silent.port()));
            waitFor("TCP link-up", () -> selectShows("Disconnect"), 5000);
            // Jumps past the app's no-data limit, plus the 100 ms margin in advance, with no real
            // waiting.
            advance(TcpService.NO_DATA_TIMEOUT_MS);
            assertTrue(latestToastStarts("No data received from TCP device. Check if device is sending data."));
            assertEquals("GO", go.getText().toString());
            assertTrue(selectShows("Select Device"));

            go = tapGo(picker, port(nmea.port()));
            // The picker flags bytes as received before it judges them, so the clock is moved only
            // after the NMEA bytes have arrived.
            waitFor("NMEA bytes", () -> picker.dataReceived, 5000);
            // Moving the clock 8 s, plus the margin, brings the NMEA-only verdict asserted below.
            advance(8000);
            assertTrue(latestToastStarts("NMEA-only data from TCP device. Enable UBX output."));
            assertEquals("GO", go.getText().toString());
            assertTrue(selectShows("Select Device"));
        }
    }

    @Test
    public void bluetoothDeviceIsRecordedAndAReadErrorDisconnectsWithAMessage() throws Exception {
        // The feeder pipes bytes into the input stream the app reads from the shadow socket.
        PipedOutputStream feeder = shadowOf(pairedReceiver()).getInputStreamFeeder();
        AtomicBoolean feeding = new AtomicBoolean(true);
        Thread feed = new Thread(() -> {
            try {
                while (feeding.get()) {
                    feeder.write(FRAME);
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // The app closed the socket.
            }
        });
        // A daemon thread, so a test that fails does not leave it running and holding the JVM
        // open.
        feed.setDaemon(true);
        feed.start();

        activity = AppRobot.launchMain();
        chooseStopAndGo();
        tapGo(openPicker(), DeviceTarget::hasBluetooth);
        waitFor("Bluetooth link-up", () -> selectShows("Disconnect"), 5000);
        assertTrue(contains(recordAndSave(), FRAME));

        // A piped stream whose writer thread has ended fails the next read ("Write end dead" or
        // "Pipe broken"): the stock socket's broken link.
        feeding.set(false);
        // Select Device comes back once the failed read has ended the link.
        waitFor("the read error", () -> selectShows("Select Device"), 5000);
        assertTrue(latestToastStarts("Bluetooth read error: "));
    }

    @Test
    @Config(shadows = StalledSocket.class)
    public void pickerTimeoutEndsTheStalledAttemptSoAnotherDeviceConnects() throws Exception {
        pairedReceiver();
        // The latch stays at 1, so StalledSocket.connect keeps waiting until the socket is closed.
        StalledSocket.answer = new CountDownLatch(1);
        try (AppRobot.Receiver peer = new AppRobot.Receiver(FRAME)) {
            activity = AppRobot.launchMain();
            AppRobot.saveTcpDevice(activity, peer.port(), "Rover");
            UnifiedDeviceDialogFragment picker = openPicker();
            Button bt = tapGo(picker, DeviceTarget::hasBluetooth);
            // 20 s plus the margin reaches the picker's connection timeout named in the toast.
            advance(20_000);
            assertTrue(latestToastStarts("Connection timeout after 20 seconds"));

            // A TCP row must still connect once the stalled Bluetooth attempt has been timed out.
            Button go = tapGo(picker, DeviceTarget::hasTcp);
            waitFor("TCP link-up", () -> selectShows("Disconnect"), 5000);
            waitFor("the data check to accept UBX", () -> "OK".contentEquals(go.getText()), 5000);
            // Releasing the latch now lets any connect still waiting carry on; the TCP link must
            // stay the current connection and the Bluetooth row must read GO.
            StalledSocket.answer.countDown();
            AppRobot.idle();
            assertTrue(MainActivity.getConnectionManager(activity).connection.hasTcp());
            assertEquals("GO", bt.getText().toString());
        }
    }

    @Test
    public void usbDeviceIsRecordedAndUnplugStopsTheRecordingUnsaved() throws Exception {
        activity = AppRobot.launchMain();
        // The CDC data class on the data interface lets a serial driver match this device.
        UsbDevice device = usbDevice("/dev/bus/usb/001/002", "GNSS USB", UsbConstants.USB_CLASS_CDC_DATA);
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        chooseStopAndGo();
        tapGo(openPicker(), DeviceTarget::hasUsb);
        waitFor("USB link-up", () -> selectShows("Disconnect"), 5000);
        assertTrue(contains(recordAndSave(), FRAME));

        // A second recording is started and then the device is unplugged with the detach
        // broadcast.
        tap(activity.findViewById(R.id.btnPnt));
        assertTrue(MainActivity.isRecording(activity));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        AppRobot.idle();
        assertFalse(MainActivity.isRecording(activity));
        assertTrue(ShadowToast.showedToast("Recording stopped (not saved)"));
        assertTrue(ShadowToast.showedToast("USB device disconnected: GNSS USB"));
        assertTrue(selectShows("Select Device"));
        // The session cut short by the unplug adds no file, so the count stays at one.
        assertEquals("only the first session was saved", 1, ubxFiles().size());
    }

    @Test
    public void usbWithoutDriverOrPermissionIsRefused() throws Exception {
        activity = AppRobot.launchMain();
        UsbManager usb = activity.getSystemService(UsbManager.class);
        // A vendor-specific class, so no serial driver matches and the probe fails.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", "Plain USB",
                UsbConstants.USB_CLASS_VENDOR_SPEC), true);
        // The false flag adds the device without permission, so the connect is refused at the
        // permission check.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", "Locked USB",
                UsbConstants.USB_CLASS_CDC_DATA), false);
        UnifiedDeviceDialogFragment picker = openPicker();

        Button go = tapGo(picker, usbNamed("Plain USB"));
        waitFor("the driver probe", () -> latestToastStarts("No USB serial driver available"), 5000);
        assertEquals("GO", go.getText().toString());

        go = tapGo(picker, usbNamed("Locked USB"));
        waitFor("the permission check", () -> latestToastStarts("USB permission denied"), 5000);
        assertEquals("GO", go.getText().toString());
        assertTrue(selectShows("Select Device"));
    }

    /** A paired receiver, "GNSS BT"; returns the RFCOMM socket that the app will open. */
    private static BluetoothSocket pairedReceiver() throws IOException {
        // The Bluetooth permissions are granted so the app may list bonded devices and open the
        // socket.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Any valid address will do; the device is bonded below as the only paired one.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("GNSS BT");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The shadow hands every RFCOMM request the same socket.
        return device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
    }

    private Button select() {
        // The connect button, whose text the tests read as the link state.
        return activity.findViewById(R.id.btnConnect);
    }

    private boolean selectShows(String text) {
        return text.contentEquals(select().getText());
    }

    private void chooseStopAndGo() {
        RecordingModeDialogFragment modes = AppRobot.fragment(activity, "ModeDialog");
        // The second mode button, the one for Stop and Go.
        tap(modes.getDialog().findViewById(R.id.recordingModeBtn2));
    }

    private UnifiedDeviceDialogFragment openPicker() {
        tap(select());
        return AppRobot.fragment(activity, "UnifiedDevices");
    }

    private static Button tapGo(UnifiedDeviceDialogFragment picker, Predicate<DeviceTarget> which) {
        // buttonDeviceMap maps each row's GO button to its target; the first row that matches is
        // used, and an AssertionError is thrown if none does.
        Button go = picker.buttonDeviceMap.entrySet().stream().filter(e -> which.test(e.getValue()))
                .findFirst().orElseThrow(() -> new AssertionError("no such row in the picker")).getKey();
        tap(go);
        return go;
    }

    private static Predicate<DeviceTarget> port(int port) {
        // Matches the TCP row whose endpoint port equals the one given.
        return t -> t.hasTcp() && t.tcpEndpoint.port == port;
    }

    private static Predicate<DeviceTarget> usbNamed(String name) {
        // Matches the USB row by the product name set in usbDevice.
        return t -> t.hasUsb() && name.equals(t.usbDevice.getProductName());
    }

    /** Moves the main looper's clock past the app's delayed checks at once. */
    private static void advance(long ms) {
        // The extra 100 ms makes tasks scheduled exactly at the given delay run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 100));
    }

    private static boolean latestToastStarts(String text) {
        String latest = ShadowToast.getTextOfLatestToast();
        // The text is null before any toast has been shown, and that counts as no match.
        return latest != null && latest.startsWith(text);
    }

    /** Start, a one-second Stop countdown (its settings asked on the first Stop), then Save Session. */
    private byte[] recordAndSave() throws IOException {
        // Start and then Stop; on the first Stop the countdown settings open.
        tap(activity.findViewById(R.id.btnPnt));
        tap(activity.findViewById(R.id.btnStop));
        // The root view of the confirm button is used so the other inputs of the same dialog can
        // be found.
        View settings = ((CountdownDialogFragment) AppRobot.fragment(activity, "CountdownDialog")).getDialog()
                .findViewById(R.id.btnConfirmCountdown).getRootView();
        ((EditText) settings.findViewById(R.id.countdownPointInput)).setText("P1");
        ((EditText) settings.findViewById(R.id.countdownSecondsInput)).setText("1");
        ((EditText) settings.findViewById(R.id.countdownHeightInput)).setText("1.5");
        tap(settings.findViewById(R.id.btnConfirmCountdown));
        Button save = activity.findViewById(R.id.btnSv);
        // Save is enabled once the 1 s countdown ends; waitFor moves the clock along in step with
        // real time while the link keeps sending.
        waitFor("Save Session", save::isEnabled, 5000);
        tap(save);
        List<File> files = ubxFiles();
        // Exactly one .ubx file across all session folders, so the first one read is this
        // session's.
        assertEquals(1, files.size());
        return Files.readAllBytes(files.get(0).toPath());
    }

    private static List<File> ubxFiles() {
        List<File> found = new ArrayList<>();
        // Each entry in Downloads is treated as a session folder; listFiles gives null when the
        // folder is missing, so an empty array stands in.
        File[] sessions = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        for (File dir : sessions == null ? new File[0] : sessions) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".ubx"));
            if (files != null) Collections.addAll(found, files);
        }
        return found;
    }

    private static boolean contains(byte[] data, byte[] part) {
        // A plain search for part at each start offset. For example, with 10 bytes of data and a
        // 4-byte part, i runs from 0 to 6, and the labelled continue moves to the next i at the
        // first mismatch.
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** A CDC/ACM device (bulk IN 0x81, bulk OUT 0x02 on its data interface) of the given class. */
    private static UsbDevice usbDevice(String path, String product, int dataClass) {
        // A single interface whose class is the given one, with the bulk IN and OUT endpoints set
        // below.
        UsbInterface data = new UsbInterface(1, 0, "data", dataClass, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[] {data});
        // The stub gives "1" as the serial to any caller.
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        };
        // Builds the device with the given path and product name and the single configuration
        // above.
        return new UsbDevice.Builder(path, 0x1546, 0x01A9, 0, 0, 0, "u-blox", product, "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(serial);
    }

    /**
     * Robolectric's bulkTransfer only records outgoing bytes; reads from the bulk IN endpoint here
     * get one UBX frame every 50 ms, as a receiver sends them.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbReceiver extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Outgoing transfers keep Robolectric's recording behaviour.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            try {
                // Paces reads at one frame per 50 ms; an interrupt returns -1, as a failed
                // transfer does.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return -1;
            }
            // Copies the whole frame, 32 payload bytes plus 8 of framing, which is 40 bytes, so
            // the caller's buffer must hold at least that many.
            System.arraycopy(FRAME, 0, buffer, 0, FRAME.length);
            return FRAME.length;
        }
    }

    /**
     * Robolectric's blockConnect gives up on an interrupt; this connect, as a phone's, waits for
     * the receiver's answer (the test's latch) and ends early only when the socket is closed.
     */
    @Implements(BluetoothSocket.class)
    public static class StalledSocket extends ShadowBluetoothSocket {
        /**
         * Static, so the test can set it before the app creates the socket; volatile, because
         * connect reads it on another thread.
         */
        static volatile CountDownLatch answer;
        private volatile boolean closed;

        @Implementation
        @Override
        protected void connect() throws IOException {
            // Waits in 50 ms slices, so a close from another thread is seen within about 50 ms
            // even though interrupts are ignored.
            while (!closed && answer.getCount() > 0) {
                try {
                    answer.await(50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // A blocked connect does not wake for an interrupt.
                }
            }
            // An attempt ended by close fails here rather than connecting late.
            if (closed) throw new IOException("socket closed");
            super.connect();
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            // The flag is set before the shadow's own close, so the waiting loop in connect stops.
            closed = true;
            super.close();
        }
    }
}
