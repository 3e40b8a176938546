/*
 * Counts down 20 seconds in one-second ticks, showing the seconds left on the select-device
 * button, then on expiry disconnects and resets the UI if the connection manager still reports not
 * connected.
 */
package app.connection;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.example.rawx.MainActivity;

public final class ConnectTimeoutTimer extends CountDownTimer {
   public final MainActivity activity;
  public final String deviceName;

  public ConnectTimeoutTimer(MainActivity activity, String deviceName) {
   super(20000L, 1000L);
   this.activity = activity;
   this.deviceName = deviceName;
   }

 @Override
public final void onFinish() {
   if (!MainActivity.getConnectionManager(this.activity).connected) {
    MainActivity.getConnectionManager(this.activity).disconnect();
    Toast.makeText(this.activity, "Connection to " + this.deviceName + " failed or timed out", Toast.LENGTH_LONG).show();
    MainActivity.refreshConnectionUi(this.activity, false);
    }
   // Re-read after the disconnect above, so the button reads Disconnect only if a connection
   // completed in time.
   if (MainActivity.getConnectionManager(this.activity).connected) {
       MainActivity.setButtonRed(this.activity, MainActivity.getSelectDeviceButton(this.activity),
         "Disconnect");
   } else {
       MainActivity.setSelectDeviceGreen(this.activity,
        MainActivity.getSelectDeviceButton(this.activity));
    }
  }

  @Override
public final void onTick(long millisUntilFinished) {
   // Integer division truncates, e.g. 14999 ms shows "14s".
   long secondsRemaining = millisUntilFinished / 1000L;
   MainActivity.getSelectDeviceButton(this.activity).setText(
    "Connecting to " + this.deviceName + " (" + secondsRemaining + "s)");
 }
}
