/*
 * Runs one deferred connection or UI step, chosen by kind, with target and arg cast to the types
 * that kind expects. The manager posts these to the main-thread handler or submits them to its
 * single-thread executor, so the step runs on that thread. Kind 4 opens a USB serial port and, on
 * success, marks the manager connected and queues the read loop. The TCP-callback kinds report
 * errors to the listener. The dialog kinds share a session zip or end the data format check.
 */
package app.action;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.connection.ConnectionManager;
import app.connection.DevicePreferenceCleaner;
import app.connection.DeviceTarget;
import app.connection.TcpConnectionCallback;
import app.connection.TcpEndpoint;
import app.connection.UsbErrorTask;
import app.connection.UsbTask;

import com.example.rawx.MainActivity;
import com.example.rawx.ShareSessionDialogFragment;
import com.example.rawx.UnifiedDeviceDialogFragment;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.IOException;

/**
 * The kind picks what target and arg are:
 * 3 ConnectionManager + DeviceTarget, 4 ConnectionManager + UsbDevice, 5 ConnectionManager +
 * TcpEndpoint, 6 ConnectionManager + byte[], 7 TcpConnectionCallback + IOException,
 * 8 TcpConnectionCallback + String, 10 DevicePreferenceCleaner + String,
 * 11 ShareSessionDialogFragment + File, 12 ShareSessionDialogFragment + Exception,
 * 13 UnifiedDeviceDialogFragment + the transport name.
 */
public final class ConnectAction implements Runnable {
    /**
     * Set in openUsb together with 8 data bits, one stop bit and no parity.
     */
    public static final int USB_BAUD_RATE = 115200;

    /**
     * Its runtime type must match what run() casts it to for this kind, or run() throws
     * ClassCastException.
     */
    public final Object target;
    public final int kind;
    public final Object arg;

    public ConnectAction(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        // A kind with no case, such as 9, does nothing.
        switch (kind) {
            case 3:
                ((ConnectionManager) target).connectInternal((DeviceTarget) arg);
                break;
            case 4:
                openUsb((ConnectionManager) target, (UsbDevice) arg);
                break;
            case 5:
                ((ConnectionManager) target).tcpService.connect((TcpEndpoint) arg);
                break;
            case 6:
                ((ConnectionManager) target).onDataReceived((byte[]) arg);
                break;
            case 7: {
                ConnectionManager manager = ((TcpConnectionCallback) target).manager;
                // The message is shown first; handleDisconnection then clears the manager's state
                // and notifies the listener on the UI thread.
                manager.listener.showMessageOnUiThread("Bluetooth read error: " + ((IOException) arg).getMessage());
                manager.handleDisconnection();
                break;
            }
            case 8: {
                ConnectionManager manager = ((TcpConnectionCallback) target).manager;
                // Only connecting is cleared here; connection and connected keep their values.
                manager.connecting = false;
                manager.listener.showMessageOnUiThread((String) arg);
                break;
            }
            case 10:
                showTransportMessage(((DevicePreferenceCleaner) target).activity, (String) arg);
                break;
            case 11:
                shareZip((ShareSessionDialogFragment) target, (File) arg);
                break;
            case 12: {
                ShareSessionDialogFragment fragment = (ShareSessionDialogFragment) target;
                Toast.makeText(fragment.requireActivity(), "Error creating zip file: " + ((Exception) arg).getMessage(),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 13:
                finishFormatCheck((UnifiedDeviceDialogFragment) target, (String) arg);
                break;
        }
    }

    /**
     * Runs on the manager's single-thread executor, so it queues behind any USB close.
     */
    private static void openUsb(ConnectionManager manager, UsbDevice device) {
        // probeDevice returns null when no driver matches; UsbTask kind 1 is then posted to the
        // main thread and nothing is opened.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            Log.w("ConnectionManager", "No USB serial driver for " + device.getDeviceName());
            manager.handler.post(new UsbTask(manager, 1));
            return;
        }
        // Permission is checked only after a driver is found, so a device with no driver gets the
        // kind 1 report, not the kind 2 one.
        if (!manager.usbManager.hasPermission(device)) {
            Log.w("ConnectionManager", "No USB permission for " + device.getDeviceName());
            manager.handler.post(new UsbTask(manager, 2));
            return;
        }
        // The driver and connection are stored before open() so the close task, UsbTask kind 0,
        // can find them on the failure path.
        manager.usbDriver = driver;
        manager.usbConnection = manager.usbManager.openDevice(device);
        // Only the driver's first port is used.
        manager.usbSerialPort = driver.getPorts().get(0);
        try {
            manager.usbSerialPort.open(manager.usbConnection);
            manager.usbSerialPort.setParameters(USB_BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            Log.e("ConnectionManager", "USB open failed", e);
            // The close runs inline on this executor thread rather than being queued; the error is
            // then posted to the main thread.
            new UsbTask(manager, 0).run();
            manager.handler.post(new UsbErrorTask(manager, e, 1));
            return;
        }
        Log.d("ConnectionManager", "USB serial port open");
        // The read loop runs only while both flags are set, so they are set before it is queued.
        manager.usbActive = true;
        manager.connected = true;
        manager.connecting = false;
        // The Future is kept so disconnect() and handleDisconnection() can cancel(true) the read
        // loop.
        manager.usbTask = manager.executor.submit(new UsbTask(manager, 4));
        new UsbTask(manager, 3).run();
    }

    private static void showTransportMessage(MainActivity activity, String message) {
        UnifiedDeviceDialogFragment dialog = MainActivity.getCurrentDeviceDialog(activity);
        // The error goes into the dialog only while it is mid-connect; otherwise it is shown as a
        // long toast.
        if (dialog != null && dialog.connecting) {
            dialog.showConnectionError(message);
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        // The UI is refreshed in both branches with the manager's current connected flag.
        MainActivity.refreshConnectionUi(activity, MainActivity.getConnectionManager(activity).connected);
    }

    private static void shareZip(ShareSessionDialogFragment fragment, File zipFile) {
        FragmentActivity activity = fragment.requireActivity();
        // FileProvider turns the zip into a content URI, and the read-grant flag lets the app
        // picked in the chooser open it.
        Uri uri = FileProvider.getUriForFile(activity, "com.example.rawx.fileprovider", zipFile);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/zip");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "Share session"));
        // Dismissed after the chooser is started.
        fragment.dismiss();
    }

    /**
     * Runs 8 s after the link came up. An accepted, cancelled or closed check has already cleared
     * connecting or set one of the other flags, so only an unanswered check gets here.
     */
    private static void finishFormatCheck(UnifiedDeviceDialogFragment dialog, String transport) {
        if (!dialog.connecting || dialog.stopAnimation || dialog.dialogDismissed) {
            return;
        }
        String message;
        // With transport "USB" and no data this gives "No data received from USB device"; data
        // that arrived but was never accepted gives the NMEA-only message.
        if (!dialog.dataReceived) {
            message = "No data received from " + transport + " device";
        } else {
            // Keeps an NMEA-only device out of the saved list until the next attempt.
            dialog.autoSaveDisabled = true;
            message = "NMEA-only data from " + transport + " device. Enable UBX output.";
        }
        Log.w("UnifiedDeviceDialog", "Data format check failed: " + message);
        MainActivity activity = (MainActivity) dialog.requireActivity();
        // The error is shown before the link is dropped and the disconnect event is handled.
        dialog.showConnectionError(message);
        MainActivity.getConnectionManager(activity).disconnect();
        MainActivity.handleDisconnectEvent(activity);
    }
}
