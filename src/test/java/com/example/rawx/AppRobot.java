package com.example.rawx;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.connection.SavedDevice;
import app.device.DeviceManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: starting the app, pumping its main thread, and a loopback receiver. */
public final class AppRobot {
    private AppRobot() {}

    /** The last MainActivity launched, as the system holds it. */
    public static ActivityController<MainActivity> main;

    /** MainActivity as the splash starts it, with Bluetooth on so no enable prompt is in the way. */
    public static MainActivity launchMain() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /** Turns the phone to landscape; the system hands the change to the last MainActivity launched. */
    public static void turnToLandscape() {
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread, with its clock kept in step with real time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void tap(View view) {
        view.performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity activity, String tag) {
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The first view under root that shows the given text, or null. */
    public static <T extends View> T withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One UBX frame with its Fletcher checksum over class, id, length and payload. */
    public static byte[] ubxFrame(int cls, int id, byte[] payload) {
        byte[] frame = new byte[payload.length + 8];
        frame[0] = (byte) 0xB5;
        frame[1] = 0x62;
        frame[2] = (byte) cls;
        frame[3] = (byte) id;
        frame[4] = (byte) payload.length;
        frame[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int a = 0, b = 0;
        for (int i = 2; i < frame.length - 2; i++) {
            a = (a + (frame[i] & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        frame[frame.length - 2] = (byte) a;
        frame[frame.length - 1] = (byte) b;
        return frame;
    }

    public static byte[] rawxFrame() {
        byte[] payload = new byte[32];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7 + 0x80);
        return ubxFrame(0x02, 0x15, payload);
    }

    /** Saves a TCP device in the app's store, as the TCP form does. */
    public static void saveTcpDevice(FragmentActivity activity, int port, String name) {
        new DeviceManager(activity, 18).saveDevice(SavedDevice.createTcp("127.0.0.1", port, name));
    }

    /**
     * A receiver on 127.0.0.1 that sends the given chunk every 50 ms to each client (none if null)
     * while talking is set, and counts down closed when the app ends a link.
     */
    public static final class Receiver implements Closeable {
        private final ServerSocket server;
        public volatile int clients;
        public volatile boolean talking = true;
        public final CountDownLatch closed = new CountDownLatch(1);

        public Receiver(byte[] chunk) throws IOException {
            server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        clients++;
                        daemon(() -> stream(socket, chunk));
                        daemon(() -> awaitClose(socket));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        private static void daemon(Runnable work) {
            Thread thread = new Thread(work);
            thread.setDaemon(true);
            thread.start();
        }

        private void stream(Socket socket, byte[] chunk) {
            try (Socket s = socket; OutputStream out = s.getOutputStream()) {
                for (int i = 0; i < 400 && !server.isClosed(); i++) {
                    if (chunk != null && talking) out.write(chunk);
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // The app closed the link.
            }
        }

        private void awaitClose(Socket socket) {
            try (Socket s = socket; InputStream in = s.getInputStream()) {
                while (in.read() != -1) {
                    // The app sends nothing; only the end of the stream matters.
                }
            } catch (IOException e) {
                // A reset is a close as well.
            }
            closed.countDown();
        }

        public int port() {
            return server.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
