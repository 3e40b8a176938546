/*
 * Click handler for the device management dialog, in which the mode decides whether the click
 * closes the fragment.
 */
package app.connection;

import android.view.View;

import com.example.rawx.DeviceManagementDialogFragment;

/**
 * Modes 0 and every value above 1 call dismiss() on the fragment. Mode 1 does nothing else.
 */
public final class DeviceManagementClickListener implements View.OnClickListener {
    public final DeviceManagementDialogFragment fragment;
    /**
     * Fixed at construction, so one instance acts the same way on every click.
     */
    public final int mode;

    public DeviceManagementClickListener(DeviceManagementDialogFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.fragment.dismiss();
                break;
            case 1:
                break;
            default:
                this.fragment.dismiss();
                break;
        }
    }
}
