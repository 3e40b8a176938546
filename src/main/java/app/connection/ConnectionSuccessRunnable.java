/*
 * Runs on behalf of a connection holder: action 0 forwards a disconnect to the activity, and any
 * other action applies a successful connection. On success it stops the Bluetooth countdown, marks
 * the UI connected and starts USB monitoring for USB targets. If the open device dialog was still
 * connecting, it moves that dialog into a data-format check phase with an 8-second timeout task
 * and a check countdown. The dialog's connecting, connectionSucceeded, connectStarted,
 * timeoutRunnable and timeoutTimer fields are shared state that other tasks also read.
 */
package app.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.action.ConnectAction;

import com.example.rawx.MainActivity;
import com.example.rawx.UnifiedDeviceDialogFragment;
import com.example.rawx.R;

public final class ConnectionSuccessRunnable implements Runnable {
 public final int action;
 public final DevicePreferenceCleaner holder;

 public ConnectionSuccessRunnable(DevicePreferenceCleaner holder, int action) {
  this.action = action;
  this.holder = holder;
 }

 @Override public final void run() {
  switch (action) {
       case 0:
           MainActivity.handleDisconnectEvent(holder.activity);
         break;
           default:
               MainActivity activity = holder.activity;
               MainActivity.stopBtCountdown(activity);
               MainActivity.refreshConnectionUi(activity, true);
               MainActivity.setButtonRed(activity, MainActivity.getSelectDeviceButton(activity), "Disconnect");
               // USB monitoring starts only when a current device exists and it has a USB side.
               if (MainActivity.getCurrentConnectedDevice(activity) != null &&
                       MainActivity.getCurrentConnectedDevice(activity).hasUsb()) {
                   MainActivity.beginUsbMonitoring(activity, MainActivity.getCurrentConnectedDevice(activity));
               }
               if (MainActivity.getCurrentDeviceDialog(activity) != null) {
                   UnifiedDeviceDialogFragment dialog = MainActivity.getCurrentDeviceDialog(activity);
                   if (dialog.connecting) {
                       // Connection succeeded, now start format checking
                       Log.d("UnifiedDeviceDialog", "Connection successful - starting data format check");
                       dialog.connectionSucceeded = true;

                       if (dialog.pendingDevice != null) {
                           // Priority is Bluetooth, then USB, then TCP; a target with none of the
                           // three still reports "TCP".
                           String transportName = dialog.pendingDevice.hasBluetooth() ? "Bluetooth"
                                   : dialog.pendingDevice.hasUsb() ? "USB" : "TCP";

                           dialog.connectStarted = true;

                           if (dialog.connectButton != null) {
                               dialog.connectButton.setText("CHECK");
                               dialog.connectButton.setBackgroundResource(R.drawable.button_check);
                               dialog.connectButton.setEnabled(false);
                               // The button is disabled and detached from its listener for the
                               // whole check.
                               dialog.connectButton.setOnClickListener(null);
                           }

                           // Called before timeoutRunnable is overwritten with the new timeout
                           // task.
                           dialog.cancelPendingTasks();
                           dialog.timeoutRunnable = new ConnectAction(dialog, 13, transportName);
                           // The ConnectAction with action 13 runs after 8000 ms unless it is
                           // removed from the handler first.
                           dialog.mainHandler.postDelayed(dialog.timeoutRunnable, 8000);

                           if (dialog.connectButton != null) {
                               // The check countdown starts only when there is a button to show it
                               // on.
                               dialog.timeoutTimer = new CheckCountdownTimer(dialog).start();
                           }
                       } else {
                           // Without a pending device, the dialog update is posted to the main
                           // looper as FragmentUpdateTask action 1.
                           new Handler(Looper.getMainLooper()).post(new FragmentUpdateTask(dialog, 1));
                       }
                   }
               }
               break;
  }
 }
}
