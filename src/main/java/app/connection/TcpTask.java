package app.connection;

/**
 * @class TcpTask
 * @brief Handle connection events (disconnected/connected) on the main thread and forward them to the UI.
 * <p>
 * Details:
 * - Type 0 disconnects through the manager.
 * - Other types mark the manager as connected and post a UI update to the Activity.
 */
public final class TcpTask implements Runnable {
    public final int type;
    public final TcpConnectionCallback connection;

/**
 * @brief Constructor for TcpTask class
 * 
 * @param connection The TcpConnectionCallback instance
 * @param type The type of task (0 for DISCONNECTED, other for CONNECTED)
 * 
 */
    public TcpTask(TcpConnectionCallback connection, int type) {
        this.connection = connection;
        this.type = type;
    }

    /**
     * @brief Runnable to handle connection state changes
     */
    @Override
    public void run() {
        // Type 0 disconnects; every other type is treated as connected.
        if (type == 0) {
            connection.manager.handleDisconnection();
        } else {
            // Once connected is true, a later ConnectionTask type 2 no longer disconnects.
            connection.manager.connected = true;
            connection.manager.connecting = false;
            // runOnUiThread runs the task at once when already on the UI thread.
            connection.manager.listener.activity.runOnUiThread(new ConnectionSuccessRunnable(connection.manager.listener, 1));
        }
    }
}
