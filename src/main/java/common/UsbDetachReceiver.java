package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.connection.DeviceTarget;

import com.example.rawx.MainActivity;

/**
 * Kind 1: MainActivity's USB detach watch; only the connected device's detach is handled.
 */
public final class UsbDetachReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public UsbDetachReceiver(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 1:
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                DeviceTarget target = MainActivity.getCurrentConnectedDevice(activity);
                if (device != null && target != null && target.hasUsb() && device.equals(target.usbDevice)) {
                    MainActivity.handleUsbPhysicalDisconnection(activity, device);
                }
                break;
        }
    }
}
