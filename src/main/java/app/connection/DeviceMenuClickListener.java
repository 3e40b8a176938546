package app.connection;

import android.view.View;

import com.example.rawx.DeviceMenuDialogFragment;

/**
 * Every action value ends in the same dismiss() call on the dialog, so the action picks a
 * branch but not a different effect.
 */
public final class DeviceMenuClickListener implements View.OnClickListener {
    public final int action;
    public final DeviceMenuDialogFragment dialog;

    public DeviceMenuClickListener(DeviceMenuDialogFragment fragment, int action) {
        this.action = action;
        this.dialog = fragment;
    }

    @Override public final void onClick(View view) {
        switch (action) {
            case 1:
                this.dialog.dismiss();
                break;
            case 2:
                this.dialog.dismiss();
                break;
            default:
                this.dialog.dismiss();
                break;
        }
    }
}
