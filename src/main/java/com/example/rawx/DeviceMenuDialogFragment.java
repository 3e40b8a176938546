/*
 * Shows a small menu dialog with four buttons: manage devices, scan, add a TCP/IP device and clear
 * all. Each button gets a DeviceMenuClickListener with this fragment and index 0 to 3, which
 * decides the action. The window is given a transparent background in onStart and no title in
 * onCreateDialog.
 */
package com.example.rawx;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.connection.DeviceMenuClickListener;

/**
 * Dialog fragment for the device menu - connection focused
 */
public class DeviceMenuDialogFragment extends DialogFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must come before onCreateDialog builds the dialog, so it is called here.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SharedDialogTheme);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_dialog_menu, container, false);

        Button manageDevicesButton = view.findViewById(R.id.manage_devices_button);
        Button scanDevicesButton = view.findViewById(R.id.scan_devices_button);
        Button addTcpButton = view.findViewById(R.id.add_tcp_button);
        Button clearAllDevicesButton = view.findViewById(R.id.clear_all_button);

        // The codes 0 to 3 follow the order in which the buttons are looked up; the listener class
        // interprets them.
        manageDevicesButton.setOnClickListener(new DeviceMenuClickListener(this, 0));
        scanDevicesButton.setOnClickListener(new DeviceMenuClickListener(this, 1));
        addTcpButton.setOnClickListener(new DeviceMenuClickListener(this, 2));
        clearAllDevicesButton.setOnClickListener(new DeviceMenuClickListener(this, 3));

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // No width is set here, unlike the other device dialogs, so the window keeps the
            // theme's default size.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before the fragment sets the dialog's content, as Android requires for window
        // features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
