package app.connection;

import android.widget.Button;

import com.example.rawx.UnifiedDeviceDialogFragment;

/**
 * Kind 1, posted 1.5 s after a cancelled attempt: the row's GO button comes back, ready to connect
 * its device again.
 */
public final class GoButtonResetTask implements Runnable {
    public final UnifiedDeviceDialogFragment dialog;
    public final Button goButton;
    public final DeviceTarget device;
    public final int kind;

    public GoButtonResetTask(UnifiedDeviceDialogFragment dialog, Button goButton, DeviceTarget device, int kind) {
        this.dialog = dialog;
        this.goButton = goButton;
        this.device = device;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                dialog.styleGoButton(goButton);
                goButton.setEnabled(true);
                goButton.setOnClickListener(new DeviceConnectClickListener(dialog, device, goButton, 0));
                break;
        }
    }
}
