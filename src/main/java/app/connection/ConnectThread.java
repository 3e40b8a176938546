package app.connection;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens the TCP socket for its TcpService and starts the ReadThread once connected.
 */
public final class ConnectThread extends Thread {
    public final TcpService owner;
    public final TcpEndpoint endpoint;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public ConnectThread(TcpService owner, TcpEndpoint endpoint) {
        this.owner = owner;
        this.endpoint = endpoint;
        setName("TcpConnect");
    }

    @Override
    public void run() {
        Log.d("TcpService", "ConnectThread started for: " + endpoint.address);
        Socket socket = new Socket();
        // Stored before connect() so a cancel can close it while connect() blocks.
        owner.socket = socket;
        try {
            socket.connect(new InetSocketAddress(endpoint.host, endpoint.port), TcpService.CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(TcpService.READ_TIMEOUT_MS);
            owner.inputStream = socket.getInputStream();
        } catch (IOException e) {
            // A stop closes the socket under connect(), which then throws; that is no failure.
            if (!cancelled.get() && !owner.stopping.get() && !owner.disconnecting.get()) {
                Log.e("TcpService", "TCP connection failed: " + e.getMessage());
                owner.callback.notifyError("Cannot connect to " + endpoint.address + ": " + e.getMessage());
                // Clears the failed target and resets the UI, unless a link came up meanwhile.
                owner.handler.post(new ConnectionTask(owner.callback, 2));
            }
            owner.closeStreams();
            return;
        }

        if (cancelled.get() || owner.stopping.get() || owner.disconnecting.get()) {
            Log.d("TcpService", "Connect thread cancelled after successful connect, cleaning up");
            owner.closeStreams();
            return;
        }

        Log.d("TcpService", "TCP socket connected to " + endpoint.address);
        // Set before the reader starts, because its loop exits at once while running is false.
        owner.running.set(true);
        owner.callback.onConnected();
        owner.readThread = new ReadThread(owner);
        owner.readThread.start();
        owner.startDataCheck();
    }
}
