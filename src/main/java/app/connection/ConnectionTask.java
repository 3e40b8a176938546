package app.connection;

import android.util.Log;

/**
 * @class ConnectionTask
 * @brief Apply TCP connection results on the main thread.
 * <p>
 * Details:
 * - Marks the manager as connected and posts a UI update, or disconnects on failure or missing data.
 */
public final class ConnectionTask implements Runnable {
    public final int type;
    public final TcpConnectionCallback connection;

/**
 * @brief Constructor for ConnectionTask class
 * 
 * @param connection The TcpConnectionCallback instance
 * @param type The type of task (0 for STOP_AND_DISCONNECT, 1 for CONNECTED, 2 for DISCONNECT_IF_NOT_PENDING, other for NO_DATA_ERROR)
 * 
 */
    public ConnectionTask(TcpConnectionCallback connection, int type) {
        this.connection = connection;
        this.type = type;
    }

    /**
     * @brief Runnable to handle connection task operations
     */
    @Override
    public void run() {
        if (type == 0) {
            // Clears connecting itself before disconnecting.
            connection.manager.connecting = false;
            connection.manager.handleDisconnection();
        } else if (type == 1) {
            connection.manager.connected = true;
            connection.manager.connecting = false;
            Log.d("ConnectionManager", "TCP connection established");
            connection.manager.listener.activity.runOnUiThread(new ConnectionSuccessRunnable(connection.manager.listener, 1));
        } else if (type == 2) {
            // Type 2 disconnects only while no connection has been marked; once type 1 or TcpTask
            // sets connected, it does nothing.
            if (!connection.manager.connected) {
                connection.manager.handleDisconnection();
            }
        } else {
            // The user sees the message before the disconnection runs.
            connection.manager.listener.showMessageOnUiThread("No data received from TCP device. Check if device is sending data.");
            connection.manager.handleDisconnection();
        }
    }
}
