package app.connection;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

import app.action.ConnectAction;

/**
 * @class UsbTask
 * @brief Execute a USB-related task for the {@link ConnectionManager}.
 * <p>
 * Details:
 * - Closes the USB port and connection, reports USB failures, updates the UI, or runs the read loop.
 * - The read loop posts every received chunk to the main thread handler.
 * <p>
 * Notes:
 * - The read loop exits on I/O errors or when connected is cleared during disconnect.
 */
public final class UsbTask implements Runnable {
    public final int type;
    public final ConnectionManager manager;

/**
 * @brief Constructor for UsbTask class
 * 
 * @param manager The ConnectionManager instance
 * @param type The type of task (0 for CLEANUP, 1 for NO_DRIVER, 2 for PERMISSION_DENIED, 3 for UI_UPDATE, other for READ_LOOP)
 * 
 */
    public UsbTask(ConnectionManager manager, int type) {
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void run() {
        // The port closes before the connection it uses. The connection closes and the references
        // are nulled even when the port's close fails, for example after an unplug.
        if (type == 0) {
            try {
                UsbSerialPort port = manager.usbSerialPort;
                if (port != null) {
                    port.close();
                }
            } catch (IOException e) {
                Log.e("ConnectionManager", "Error closing USB connection", e);
            } finally {
                manager.usbSerialPort = null;
                UsbDeviceConnection connection = manager.usbConnection;
                if (connection != null) {
                    connection.close();
                    manager.usbConnection = null;
                }
                manager.usbDriver = null;
            }
        } else if (type == 1) {
            manager.connecting = false;
            manager.listener.showMessageOnUiThread("No USB serial driver available");
        } else if (type == 2) {
            manager.connecting = false;
            manager.listener.showMessageOnUiThread("USB permission denied");
        } else if (type == 3) {
            // The UI update is forwarded to the activity's UI thread.
            manager.listener.activity.runOnUiThread(new ConnectionSuccessRunnable(manager.listener, 1));
        } else {
            byte[] buffer = new byte[1024];
            // Exits when usbActive or connected is cleared or the port is nulled; the flags are
            // checked between reads.
            while (manager.usbActive && manager.usbSerialPort != null && manager.connected) {
                try {
                    // Waits up to 1000 ms; a 0 result just loops, so the flags are rechecked about
                    // once a second when no data arrives.
                    int read = manager.usbSerialPort.read(buffer, 1000);
                    if (read > 0) {
                        // Copied because buffer is reused by the next read while the chunk waits
                        // on the main thread.
                        byte[] data = new byte[read];
                        System.arraycopy(buffer, 0, data, 0, read);
                        manager.handler.post(new ConnectAction(manager, 6, data));
                    }
                } catch (IOException e) {
                    // Errors after shutdown began end the loop without a report.
                    if (manager.usbActive && manager.connected) {
                        Log.e("ConnectionManager", "USB read error", e);
                        manager.handler.post(new UsbErrorTask(manager, e, 0));
                    }
                    break;
                }
            }
        }
    }
}
