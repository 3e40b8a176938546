package app.task;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.DeviceListDialogFragment;
import com.example.rawx.DeviceManagementDialogFragment;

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
                ((DeviceListDialogFragment) fragment).dismissAllowingStateLoss();
                break;
            case 9:
                ((DeviceManagementDialogFragment) fragment).dismissAllowingStateLoss();
                break;
        }
    }
}
