/*
 * Click handler for an AlertDialog: action 0 passes the dialog and the clicked view to
 * MainActivity.dismissDialog, and any other action just dismisses the dialog.
 */
package app.connection;

import android.view.View;

import com.example.rawx.MainActivity;

import androidx.appcompat.app.AlertDialog;

public final class DialogClickListener implements View.OnClickListener {
 public final int action;
 public final AlertDialog dialog;

 public DialogClickListener(AlertDialog dialog, int action) {
  this.action = action;
  this.dialog = dialog;
 }

 @Override
public final void onClick(View view) {
  switch (action) {
    case 0:
       MainActivity.dismissDialog(dialog, view);
      break;
    default:
      this.dialog.dismiss();
      break;
   }
 }
}
