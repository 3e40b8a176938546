package app.connection;

import android.os.CountDownTimer;

import com.example.rawx.UnifiedDeviceDialogFragment;

/**
 * @class CheckCountdownTimer
 * @brief Countdown helper that blinks the GO button text while waiting for results.
 * <p>
 * Details:
 * - Alternates the button caption between "CHECK" and the remaining seconds every 500 ms for 8 seconds.
 * - Ends with "CHECK" on the button.
 * <p>
 * Notes:
 * - Only updates the button while {@code connectStarted} is set.
 */
public final class CheckCountdownTimer extends CountDownTimer {
    public final UnifiedDeviceDialogFragment dialog;
    public boolean blinkOn = true; // true shows "CHECK" on the next tick
    /**
     * Starts above the first tick's second, so the first tick shows "CHECK".
     */
    public long lastSecond = 8;    // track last displayed

/**
 * @brief Constructor for CheckCountdownTimer class
 * 
 * @param dialog The UnifiedDeviceDialogFragment instance
 * 
 */
    public CheckCountdownTimer(UnifiedDeviceDialogFragment dialog) {
        // Ticks at about 7999, 7499, 6999 and 6499 ms show "CHECK", "7", "CHECK", "6".
        super(8000, 500); // Total 8 seconds, tick every 500ms for blinking
        this.dialog = dialog;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Ticks keep running while connectStarted is false; only the text stays unchanged.
        if (dialog.connectButton != null && dialog.connectStarted) {
            long sec = millisUntilFinished / 1000;
            
            // Restart the blink when the second changes
            if (sec != lastSecond) {
                lastSecond = sec;
                blinkOn = true;
            }
            
            // Blink: alternate between "CHECK" and countdown
            if (blinkOn) {
                dialog.connectButton.setText("CHECK");
            } else {
                dialog.connectButton.setText(String.valueOf(sec));
            }
            blinkOn = !blinkOn; // toggle for next tick
        }
    }

    @Override
    public void onFinish() {
        if (dialog.connectButton != null && dialog.connectStarted) {
            dialog.connectButton.setText("CHECK");
        }
    }
}
