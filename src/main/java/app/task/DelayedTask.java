package app.task;

import androidx.fragment.app.DialogFragment;

/**
 * Posted one second after a CONNECT tap: kind 8 closes the device list dialog, kind 9 the device
 * management dialog.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final DialogFragment fragment;

    public DelayedTask(int kind, DialogFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The user may have left the app during the pause; a plain dismiss would then throw.
        switch (kind) {
            case 8:
            case 9:
                fragment.dismissAllowingStateLoss();
                break;
        }
    }
}
