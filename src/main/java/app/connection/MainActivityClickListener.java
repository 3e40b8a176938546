/*
 * Routes view clicks to MainActivity static handlers by action: 0 about dialog, 1 connection
 * toggle, 2 start, 3 stop tap, and any other value stops and saves the session. Each handler
 * receives the activity and the clicked view.
 */
package app.connection;

import android.view.View;

import com.example.rawx.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (action) {
            case 0:
                MainActivity.showAboutDialog(this.activity, view);
                break;
            case 1:
                MainActivity.toggleConnection(this.activity, view);
                break;
            case 2:
                MainActivity.handleStartButton(this.activity, view);
                break;
            case 3:
                MainActivity.handleStopTap(this.activity, view);
                break;
            default:
                MainActivity.stopAndSaveSession(this.activity, view);
                break;
        }
    }
}
