package app.dialog;

import android.view.MotionEvent;
import android.view.View;

import app.connection.StaticSettingsRunnable;

import com.example.rawx.StaticSettingsDialogFragment;

/**
 * Kind 2: the static settings' offset spinner. The first touch switches the closed spinner from
 * the "Offset Antenna" placeholder to the entry's name. Returning false leaves the touch to the
 * spinner, which still opens its list.
 */
public final class SpinnerTouchListener implements View.OnTouchListener {
    public final int kind;
    public final StaticSettingsDialogFragment fragment;

    public SpinnerTouchListener(int kind, StaticSettingsDialogFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (kind) {
            case 2:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.post(new StaticSettingsRunnable(fragment, 1));
                }
                return false;
            default:
                return false;
        }
    }
}
