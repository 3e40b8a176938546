package app.connection;

import android.util.Log;

import app.action.ConnectAction;

/**
 * @class TcpConnectionCallback
 * @brief Connection hooks from the Bluetooth and TCP services to {@link ConnectionManager}.
 * <p>
 * Callbacks:
 * - onConnected(): connection established.
 * - notifyError(String): transport-level failure.
 * <p>
 * Threading:
 * - Work is posted to the manager's main thread handler.
 */
public final class TcpConnectionCallback {
    public final ConnectionManager manager;
    /**
     * 0 selects the Bluetooth path; any other value selects the TCP path.
     */
    public final int type;

/**
 * @brief Constructor for TcpConnectionCallback class
 * 
 * @param manager The ConnectionManager instance
 * @param type The transport (0 for Bluetooth, other for TCP)
 * 
 */
    public TcpConnectionCallback(ConnectionManager manager, int type) {
        this.manager = manager;
        this.type = type;
    }

    /**
     * @brief Notify connection success to the UI thread.
     */
    public final void onConnected() {
        // Both paths set connected, clear connecting and request a UI update on the main thread;
        // only the task class differs.
        if (type == 0) {
            manager.handler.post(new TcpTask(this, 1));
        } else {
            Log.d("ConnectionManager", "TCP connected successfully");
            manager.handler.post(new ConnectionTask(this, 1));
        }
    }
    
    /**
     * @brief Notify connection error to the UI thread.
     * @param error Human-readable error message to display.
     */
    public void notifyError(String error) {
        Log.e("ConnectionManager", "TCP error: " + error);
        // Posted because callers run on connect and read threads; this method itself does no UI
        // work.
        manager.handler.post(new ConnectAction(this, 8, error));
    }
}
