/*
 * Dialog button handler that forwards to MainActivity by action: 0 shows the Bluetooth-required
 * toast, and any other value requests enabling Bluetooth; both receive the dialog and the index of
 * the pressed button.
 */
package app.connection;

import android.content.DialogInterface;

import com.example.rawx.MainActivity;

public final class MainActivityDialogClickListener
  implements DialogInterface.OnClickListener {
 public final int action;
 public final MainActivity activity;

 public MainActivityDialogClickListener(MainActivity activity, int action) {
  this.action = action;
  this.activity = activity;
 }

 @Override
public final void onClick(DialogInterface dialog, int which) {
  switch (action) {
    case 0:
      MainActivity.showBluetoothRequiredToast(activity,dialog,which);
      break;
    default:
      MainActivity.requestBluetoothEnable(activity,dialog,which);
      break;
   }
 }
}
