package app.dialog;

import android.view.View;

import com.example.rawx.DeviceListDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;
import com.example.rawx.TcpDeviceDialogFragment;

/**
 * Kind 6 closes the device list dialog, 7 opens the antenna offsets manager of the static
 * settings, 8 closes the TCP device dialog.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 6:
                ((DeviceListDialogFragment) target).dismiss();
                break;
            case 7:
                ((StaticSettingsDialogFragment) target).showOffsetsDialog();
                break;
            case 8:
                ((TcpDeviceDialogFragment) target).dismiss();
                break;
        }
    }
}
