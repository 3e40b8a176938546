package app.connection;

import java.io.IOException;

/**
 * @class UsbErrorTask
 * @brief Report a USB error on the main thread.
 * <p>
 * Details:
 * - Type 0 (read error): reports the error and disconnects.
 * - Other types (connection failed): clears the connecting flag and reports the error.
 */
public final class UsbErrorTask implements Runnable {
    public final ConnectionManager manager;
    public final IOException error;
    public final int type;

/**
 * @brief Constructor for UsbErrorTask class
 * 
 * @param manager The ConnectionManager instance
 * @param error The error exception
 * @param type The type of error (0 for READ_ERROR, other for CONNECTION_FAILED)
 * 
 */
    public UsbErrorTask(ConnectionManager manager, IOException error, int type) {
        this.manager = manager;
        this.error = error;
        this.type = type;
    }

    /**
     * @brief Runnable to handle USB errors
     */
    @Override
    public void run() {
        // Type 0 reports and then calls handleDisconnection; other types clear connecting and only
        // report.
        if (type == 0) {
            // A null exception message shows as "USB read error: null".
            String message = "USB read error: " + error.getMessage();
            manager.listener.showMessageOnUiThread(message);
            manager.handleDisconnection();
        } else {
            manager.connecting = false;
            manager.listener.showMessageOnUiThread("USB connection failed: " + error.getMessage());
        }
    }
}
