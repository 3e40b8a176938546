/*
 * One countdown class drives three activity countdowns and one dialog countdown, choosing its
 * behavior from the mode number. Modes 0 and 1 relabel the start or stop button on each tick and,
 * on finish, clear the activity's timer before finishing the static session or completing the stop
 * countdown. Mode 2 repeats the connection-timeout sequence without a toast. Any other mode
 * relabels the dialog's connect button and does nothing on finish. The target must be a
 * MainActivity for modes 0 to 2 and a UnifiedDeviceDialogFragment otherwise, or the casts throw
 * ClassCastException.
 */
package app.connection;

import android.os.CountDownTimer;

import com.example.rawx.MainActivity;
import com.example.rawx.UnifiedDeviceDialogFragment;

public final class ConnectionCountdownTimer extends CountDownTimer {
 public final int mode;
 public final Object target;

 /**
  * Always stores an activity as the target, so only modes 0 to 2 fit this constructor.
  */
 public ConnectionCountdownTimer(MainActivity activity, long millis, int mode) {
  super(millis, 1000L);
  this.mode = mode;
  this.target = activity;
 }

  /**
   * Fixed 20-second countdown with one-second ticks; the target's type must match the mode.
   */
  public ConnectionCountdownTimer(int mode, Object target) {
      super(20000, 1000);
      this.mode = mode;
      this.target = target;
  }

  @Override
public final void onFinish() {
   switch (mode) {
   case 0:
     MainActivity activity1 = (MainActivity) target;
     MainActivity.clearCountDownTimer(activity1);
     MainActivity.finishStaticSession(activity1);
     break;
    case 1:
      MainActivity activity2 = (MainActivity) target;
      MainActivity.clearCountDownTimer(activity2);
      MainActivity.completeStopCountdown(activity2);
      break;
    case 2:
           // Same order as ConnectTimeoutTimer.onFinish: disconnect only when not connected, then
           // recheck the flag to pick the button state.
           if (!MainActivity.getConnectionManager((MainActivity) target).connected) {
               MainActivity.getConnectionManager((MainActivity) target).disconnect();
               MainActivity.refreshConnectionUi((MainActivity) target, false);
           }
           if (MainActivity.getConnectionManager((MainActivity) target).connected) {
               MainActivity.setButtonRed((MainActivity) target, MainActivity.getSelectDeviceButton((MainActivity) target),
                       "Disconnect");
           } else {
               MainActivity.setSelectDeviceGreen((MainActivity) target,
                       MainActivity.getSelectDeviceButton((MainActivity) target));
           }
           break;
   }
  }

  @Override
public final void onTick(long millisUntilFinished) {
   switch (mode) {
      case 0:
      MainActivity activity1= (MainActivity) target;
        MainActivity.setButtonRed(
                                activity1,
                                MainActivity.getStartButton(activity1),
                                "Static rec (" + millisUntilFinished / 1000L + "s)");
        break;
      case 1:
          MainActivity activity2= (MainActivity) target;
          MainActivity.setButtonRed(
                  activity2,
         MainActivity.getStopButton(activity2),
         "Stop (" + millisUntilFinished / 1000L + "s)");
        break;
       case 2:
                long secondsRemaining = millisUntilFinished / 1000L;
                MainActivity.getSelectDeviceButton((MainActivity) target).setText("Connecting (" + secondsRemaining + "s)");
                break;
            // Only this branch casts the target to the dialog, and onFinish has no matching case,
            // so the dialog countdown ends without any action.
            default:
                UnifiedDeviceDialogFragment fragment = (UnifiedDeviceDialogFragment) this.target;
                // The number is written only while an attempt runs, has not succeeded and is not
                // suppressed, so a late tick cannot overwrite a label set after success.
                if (fragment.connectButton != null && fragment.connecting && !fragment.connectionSucceeded && !fragment.countdownSuppressed) {
                    fragment.connectButton.setText(String.valueOf(millisUntilFinished / 1000L));
                }
                break;
   }
  }

}
