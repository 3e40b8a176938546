package app.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.sniffer.BluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The TCP link to one endpoint: ConnectThread opens the socket and ReadThread feeds the manager.
 * ConnectionManager makes a fresh service for every connect, so a stopped service stays stopped.
 */
public final class TcpService {
    public static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * A blocked read returns every second, so ReadThread can see a stop request.
     */
    public static final int READ_TIMEOUT_MS = 1000;
    /**
     * Shorter than the device dialog's 8 s format check, so a silent server gets the TCP message.
     */
    public static final long NO_DATA_TIMEOUT_MS = 5000;

    public final TcpConnectionCallback callback;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicBoolean stopping = new AtomicBoolean(false);
    public final AtomicBoolean disconnecting = new AtomicBoolean(false);
    /**
     * Only this service's own checks are posted here, so cancelPendingTasks can drop them all.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public volatile Socket socket;
    public volatile InputStream inputStream;
    public volatile long lastReceiveTime;
    public volatile boolean ubxSeen;
    public volatile boolean nmeaSeen;
    public volatile ConnectThread connectThread;
    public volatile ReadThread readThread;

    public TcpService(TcpConnectionCallback callback) {
        this.callback = callback;
    }

    public static void onBytesReceived(TcpService service, byte[] data) {
        // Once UBX is seen the data check's answer is settled, so later chunks are not scanned.
        if (service.ubxSeen) {
            return;
        }
        SniffStats stats = BluetoothHelper.analyze(data);
        if (stats.ubxHeaders > 0) {
            service.ubxSeen = true;
        } else if (stats.nmeaStarts > 0) {
            service.nmeaSeen = true;
        }
    }

    public final void connect(TcpEndpoint endpoint) {
        Log.d("TcpService", "TcpService.connect() called for: " + endpoint.address);
        // A disconnect during the 300 ms before this runs has already stopped the service.
        if (stopping.get() || disconnecting.get()) {
            Log.d("TcpService", "Service already stopped, not connecting");
            return;
        }
        lastReceiveTime = 0;
        connectThread = new ConnectThread(this, endpoint);
        connectThread.start();
    }

    public final void startDataCheck() {
        handler.postDelayed(this::checkData, NO_DATA_TIMEOUT_MS);
    }

    public final void checkData() {
        if (!running.get() || stopping.get()) {
            return;
        }
        if (lastReceiveTime == 0) {
            Log.w("TcpService", "No data received within " + NO_DATA_TIMEOUT_MS + " ms");
            handler.post(new ConnectionTask(callback, 3));
        } else if (nmeaSeen && !ubxSeen) {
            handler.post(new NmeaTimeoutTask());
        }
    }

    public final void cancelPendingTasks() {
        handler.removeCallbacksAndMessages(null);
    }

    public final void closeStreams() {
        // The field is left set: the reader may be between its loop check and its read, and a
        // closed stream makes that read throw, which it handles.
        InputStream in = inputStream;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.e("TcpService", "Error closing input stream: " + e.getMessage());
            }
        }
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e("TcpService", "Error closing socket: " + e.getMessage());
            }
        }
    }

    /**
     * Runs after ConnectionManager.disconnect() has stopped both threads.
     */
    public final void finishDisconnect() {
        running.set(false);
        stopping.set(true);
        closeStreams();
        Log.d("TcpService", "TCP disconnected");
    }

    /**
     * Stops the link without waiting for the threads, since the read thread itself calls this
     * when the stream ends. The thread references stay, as disconnect() may be joining them while
     * the reader runs this.
     */
    public final void cleanup() {
        Log.d("TcpService", "TcpService.cleanup() called");
        boolean wasRunning = running.getAndSet(false);
        stopping.set(true);
        cancelPendingTasks();
        ConnectThread ct = connectThread;
        if (ct != null) {
            ct.cancelled.set(true);
            ct.interrupt();
        }
        ReadThread rt = readThread;
        // Closing the socket is what wakes a read or connect blocked in it.
        closeStreams();
        if (rt != null && rt != Thread.currentThread()) {
            rt.interrupt();
        }
        // Every other caller is the manager tearing down itself; only a stream that ended on its
        // own has to be reported to it.
        if (wasRunning && rt == Thread.currentThread() && !disconnecting.get()) {
            handler.post(new ConnectionTask(callback, 0));
        }
    }
}
