package app.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.action.ConnectAction;

/**
 * @class BluetoothService
 * @brief Manage the Bluetooth SPP RFCOMM connection (link, reader, and callbacks).
 * <p>
 * Details:
 * - Received bytes are handed to ConnectionManager through the callback.
 * - Coordinates with ConnectionManager for state transitions and cleanup.
 * <p>
 * Notes:
 * - Callback work is posted to the main thread handler of the manager.
 */
public final class BluetoothService {

    /**
     * The well-known Serial Port Profile UUID; the remote device must advertise it for either
     * socket type to connect.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final TcpConnectionCallback listener;

    public final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Marks an intentional teardown; while set, read errors go unreported and no disconnect task
     * is posted.
     */
    public final AtomicBoolean disconnecting = new AtomicBoolean(false);

    /**
     * Volatile because the connect thread writes these and other threads read and close them.
     */
    public volatile BluetoothSocket socket;
    public volatile InputStream inputStream;
    public volatile OutputStream outputStream;

    public volatile BluetoothService.ConnectThread connectThread;
    public volatile ReadThread readThread;

    public BluetoothService(TcpConnectionCallback listener) {
        this.listener = listener;
    }

    /**
     * getName can throw SecurityException without the connect permission and can return null; both
     * cases fall back to the hardware address.
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceName(BluetoothDevice device){
        try {
            String name = device.getName();
            return name != null ? name : device.getAddress();
        } catch (SecurityException e){
            return device.getAddress();
        }
    }

    /**
     * Close streams and socket safely; notify the callback once of disconnection.
     *
     * Side effects:
     * - Marks {@link #connected} false and clears stream/socket references.
     * - Posts a disconnect task to the main thread if previously connected and not disconnecting on purpose.
     */
    public final void closeConnectionSafely(){
        Log.d("BluetoothService", "closeConnectionSafely() called");

        // getAndSet lets only the first call after a connection see true, so at most one
        // disconnect task is posted per connection.
        boolean wasConnected = connected.getAndSet(false);

        // Each resource is closed in its own try, so one failing close still lets the rest close;
        // references are cleared either way.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e("BluetoothService", "Error closing input stream: " + e.getMessage());
            }
            inputStream = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e("BluetoothService", "Error closing output stream: " + e.getMessage());
            }
            outputStream = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("BluetoothService", "Error closing socket: " + e.getMessage());
            }
            socket = null;
        }

        Log.d("BluetoothService", "Bluetooth resources cleaned up, wasConnected=" + wasConnected);

        // Notify via post if was connected
        if (listener != null && wasConnected && !disconnecting.get()) {
            Log.d("BluetoothService", "Calling onDisconnected()");
            // TcpTask type 0 runs handleDisconnection on the main thread.
            listener.manager.handler.post(new TcpTask(listener, 0));
        }
    }

    /**
     * @brief Disconnect Bluetooth SPP connection and clean up resources.
     * 
     * This method terminates the Bluetooth SPP connection and cleans up all associated resources,
     * including threads and streams. Repeated calls are ignored once a disconnect has started.
     * <p>
     * Side effects:
     * - Stops connection threads and closes resources to avoid leaks.
     * - Updates connection state and cleans references.
     * - Calls {@link #closeConnectionSafely()} at the end.
     */
    public final void disconnect(){
        Log.d("BluetoothService", "disconnect() called");

        // If already disconnecting, ignore.
        if (disconnecting.getAndSet(true)) {
            Log.d("BluetoothService", "Disconnect already in progress");
            return;
        }

        // Cancel connecting
        if (connectThread != null) {
            Log.d("BluetoothService", "Cancelling connect thread");
            // cancel closes the socket, which makes a blocking connect() throw and end the
            // attempt.
            connectThread.cancel();
            try {
                // Waits at most 3 s; the thread may still be alive afterwards, and the reference
                // is dropped regardless.
                connectThread.join(3000);
            } catch (InterruptedException e) {
                Log.d("BluetoothService", "Interrupted waiting for connect thread");
                connectThread.interrupt();
            }
            connectThread = null;
        }

        // Stop the read thread
        if (readThread != null) {
            Log.d("BluetoothService", "Stopping read thread");
            readThread.interrupt();
            // The reader checks the interrupt flag only between reads, so the socket is closed to
            // end a blocking read; the wait is capped at 3 s.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("BluetoothService", "Error closing socket: " + e.getMessage());
                }
            }
            try {
                readThread.join(3000);
            } catch (InterruptedException e) {
                Log.d("BluetoothService", "Interrupted waiting for read thread");
            }
            readThread = null;
        }

        // Runs with disconnecting already set, so this teardown posts no disconnect task.
        closeConnectionSafely();
    }

    /**
     * @class ConnectThread
     * @brief Open the Bluetooth RFCOMM socket and start the reader when connected.
     * <p>
     * Details:
     * - Attempts to create a secure socket on the SPP UUID; falls back if the secure connect fails.
     * - On success, captures streams and starts {@link ReadThread}; on failure, cleans up safely.
     */
    public final class ConnectThread extends Thread {
        public final BluetoothDevice device;
        public final AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * @brief Constructor for ConnectThread class
         * @param d Bluetooth device to connect to (target link partner)
         */
        public ConnectThread(BluetoothDevice device){
            this.device = device;
            setName("BtConnect");
        }

        /**
         * @brief Cancel the connection attempt
         */
        public void cancel(){
            Log.d("BluetoothService", "ConnectThread.cancel() called");
            // Set before the socket is closed so the failing connect() knows the error came from a
            // cancel and stays quiet.
            cancelled.set(true);
            interrupt();
            if (socket != null){
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("BluetoothService", "Error closing socket during cancel: " + e.getMessage());
                }
            }
        }

        /**
         * @brief Main body: create/connect socket and start the reader thread when successful
         */
        @Override
        public void run(){
            Log.d("BluetoothService", "ConnectThread started for device: " + getDeviceName(device));

            try {
                // Stored in the field before connect() so cancel() can close it while connect()
                // blocks.
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                Log.d("BluetoothService", "RFCOMM socket created, attempting connect...");

                socket.connect();

                Log.d("BluetoothService", "Socket connected successfully!");

            } catch (IOException e) {
                // A cancel closed the socket: the attempt ends here, with no insecure retry.
                if (cancelled.get()) {
                    closeConnectionSafely();
                    return;
                }
                // Retries with an insecure RFCOMM socket on the same UUID, after closing the
                // failed secure one.
                Log.w("BluetoothService", "Secure connect failed, trying insecure: " + e.getMessage());
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                        Log.e("BluetoothService", "Error closing socket: " + closeException.getMessage());
                    }
                }

                try {
                    socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    Log.d("BluetoothService", "Socket connected via insecure fallback");
                } catch (IOException fallbackException) {
                    if (!cancelled.get()) {
                        Log.e("BluetoothService", "Bluetooth connection failed: " + fallbackException.getMessage());
                        if (listener != null) {
                            listener.notifyError("Cannot connect: " + fallbackException.getMessage());
                        }
                    }
                    // connected is still false here, so this cleanup posts no disconnect task.
                    closeConnectionSafely();
                    return;
                }
            }

            // If an end was requested during the attempt, clean up
            if (cancelled.get() || disconnecting.get()) {
                Log.d("BluetoothService", "Connect thread cancelled after successful connect, cleaning up");
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.e("BluetoothService", "Error closing socket: " + e.getMessage());
                    }
                }
                return;
            }

            try {
                inputStream  = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("BluetoothService", "Cannot get streams: " + e.getMessage());
                if (listener != null) {
                    listener.notifyError("Stream error: " + e.getMessage());
                }
                closeConnectionSafely();
                return;
            }

            // Must be set before the reader starts, because its loop exits at once while connected
            // is false.
            connected.set(true);

            // Notify via post so ConnectionManager updates UI properly
            if (listener != null) {
                // onConnected posts the result to the main thread rather than running it here.
                listener.onConnected();
            }

            // This is the inner Bluetooth reader, not the TCP ReadThread class.
            readThread = new ReadThread();
            readThread.start();

            Log.d("BluetoothService", "ConnectThread finished successfully");
        }
    }

    /**
     * @class ReadThread
     * @brief Pull bytes from the Bluetooth stream and deliver them to the connection manager.
     * <p>
     * Details:
     * - Continuously reads from the input stream while connected and not disconnecting.
     * - Delegates processing to {@link ConnectionManager#onDataReceived(byte[])} via the callback.
     * <p>
     * Notes:
     * - Does not perform UI work; errors are posted to the main thread. Unexpected disconnects trigger cleanup.
     */
    public final class ReadThread extends Thread {
        public final byte[] buffer = new byte[1024];

        /**
         * @brief Constructor for ReadThread class
         */
        public ReadThread(){
            setName("BtRead");
        }

        @Override
        public void run(){
            Log.d("BluetoothService", "ReadThread started");

            // Conditions are checked between reads only.
            while (connected.get() && !Thread.currentThread().isInterrupted() && !disconnecting.get()){
                try {
                    int read = inputStream.read(buffer);

                    if (read > 0){
                        byte[] chunk = new byte[read];
                        System.arraycopy(buffer, 0, chunk, 0, read);

                        // Chunks go to the manager directly on this thread; only errors are posted
                        // to the main thread.
                        if (listener != null && !disconnecting.get()) {
                            listener.manager.onDataReceived(chunk);
                        }
                    } else if (read == -1){
                        Log.d("BluetoothService", "Bluetooth stream reached end (remote disconnection)");
                        break;
                    }
                } catch (IOException e){
                    if (!disconnecting.get() && connected.get()) {
                        String msg = e.getMessage();
                        // A "socket closed" message, in any letter case, is logged at debug level
                        // rather than as an error; it is still reported.
                        if (msg != null && msg.toLowerCase().contains("socket closed")) {
                            Log.d("BluetoothService", "Bluetooth socket closed: " + msg);
                        } else {
                            Log.e("BluetoothService", "Bluetooth read error: " + msg, e);
                        }
                        if (listener != null) {
                            listener.manager.handler.post(new ConnectAction(listener, 7, e));
                        }
                    } else {
                        Log.d("BluetoothService", "Bluetooth read interrupted during disconnect");
                    }
                    break;
                }
            }

            Log.d("BluetoothService", "ReadThread finished");

            // If not disconnecting intentionally, ensure resources are closed
            if (!disconnecting.get() && connected.get()) {
                Log.d("BluetoothService", "Unexpected Bluetooth disconnection, cleaning up");
                closeConnectionSafely();
            }
        }
    }
}
