package app.connection;

import com.example.rawx.UnifiedDeviceDialogFragment;

/**
 * Type 1 accepts the checked connection on the device dialog: saves the device, then turns GO into
 * OK as DialogRunnable type 1 does.
 */
public final class FragmentUpdateTask implements Runnable {
    public final int type;
    public final UnifiedDeviceDialogFragment dialog;

    public FragmentUpdateTask(UnifiedDeviceDialogFragment dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (type) {
            case 1:
                // Chunks that arrive before the first accept runs post more accepts; the first
                // one clears connecting, so the device is saved once.
                if (!dialog.connecting) {
                    return;
                }
                if (!dialog.autoSaveDisabled) {
                    dialog.deviceManager.autoSaveFromWrapper(dialog.pendingDevice);
                }
                new DialogRunnable(dialog, 1).run();
                break;
        }
    }
}
