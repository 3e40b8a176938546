/*
 * Two spinner tasks for the static-settings dialog, chosen by action. Action 0 reads the Spinner's
 * private mPopup field by reflection and, when it holds a ListPopupWindow, attaches
 * DialogDismissListener action 1; any reflection failure is caught and printed. Any other action
 * sets ignoreNextSelection to true before calling refreshSpinnerSelection, and does nothing if the
 * flag is already set.
 */
package app.connection;

import android.widget.ListPopupWindow;
import android.widget.Spinner;

import com.example.rawx.StaticSettingsDialogFragment;

import java.lang.reflect.Field;

public final class StaticSettingsRunnable implements Runnable {
 public final int action;
 public final StaticSettingsDialogFragment fragment;

 public StaticSettingsRunnable(StaticSettingsDialogFragment fragment, int action) {
  this.action = action;
  this.fragment = fragment;
 }

 @Override public final void run() {
  switch (action) {
    case 0:
        try {
          Field popupField = Spinner.class.getDeclaredField("mPopup");
          popupField.setAccessible(true);
          Object popupObj = popupField.get(fragment.spinner);
          if (popupObj instanceof ListPopupWindow) {
            ((ListPopupWindow) popupObj).setOnDismissListener(new DialogDismissListener(fragment, 1));
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        break;
    default:
      if (!fragment.ignoreNextSelection) {
        fragment.ignoreNextSelection = true;
        fragment.refreshSpinnerSelection();
      }
      break;
   }
 }
}
