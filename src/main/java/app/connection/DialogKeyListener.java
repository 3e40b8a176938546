/*
 * Intercepts key events for two dialogs, chosen by action. Action 0, the recording-mode dialog,
 * turns Back into a confirm-exit prompt. Any other action, the device dialog, blocks Back while a
 * connection or check is running and after NMEA-only data was seen.
 */
package app.connection;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.example.rawx.ConfirmExitDialogFragment;
import com.example.rawx.RecordingModeDialogFragment;
import com.example.rawx.UnifiedDeviceDialogFragment;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
 public final int action;
 public final DialogFragment fragment;

 public DialogKeyListener(DialogFragment fragment, int action) {
  this.action = action;
  this.fragment = fragment;
 }

  @Override public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
   switch (action) {
   case 0:
       RecordingModeDialogFragment recordingFragment=(RecordingModeDialogFragment)fragment;
       // Returning false leaves every non-Back key to default handling.
       if (keyCode != KeyEvent.KEYCODE_BACK) {
           return false;
       } else if (event.getAction() == KeyEvent.ACTION_UP) {
           FragmentManager exitManager = recordingFragment.getParentFragmentManager();
           // The tag lookup stops repeated Back presses from stacking a second confirm dialog.
           if (exitManager.findFragmentByTag("ConfirmExit") == null) {
               ConfirmExitDialogFragment exitDialog = new ConfirmExitDialogFragment();
               exitDialog.show(exitManager, "ConfirmExit");
           }

           return true;
       } else {
           return false;
       }

   default:
       UnifiedDeviceDialogFragment deviceFragment=(UnifiedDeviceDialogFragment)fragment;
       if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
           // Either flag means a connection or format check is in progress, so Back is consumed
           // with a wait message.
           if (deviceFragment.connectStarted || deviceFragment.connecting) {
               Toast.makeText(deviceFragment.requireContext(), "Please wait for connection check to complete", Toast.LENGTH_SHORT).show();
               return true;
           }

           // When autoSaveDisabled is false, Back falls through to default handling; when it is
           // true, Back is consumed and the NMEA-only message is shown.
           if (!deviceFragment.autoSaveDisabled) return false;
           Toast.makeText(deviceFragment.requireContext(), "Device sent NMEA-only data. Please select a different device or configure this device to send UBX data.", Toast.LENGTH_LONG).show();
           return true;
       }
   return false;

  }
 }
}
