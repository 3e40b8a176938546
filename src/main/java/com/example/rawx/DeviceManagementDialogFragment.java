/*
 * Builds the full device-manager dialog. It lists the saved devices grouped into Bluetooth, USB
 * and TCP sections, and adds buttons to scan, add a TCP/IP device, clear all devices and close.
 * onCreate creates the DeviceManager, onCreateView inflates the management layout, fills its
 * content area through populateDeviceList and wires the four buttons, and onStart sizes the
 * window. populateDeviceList calls addSectionHeader once per non-empty group and addDeviceEntry
 * once per device, all appending to the same container in order. Clicks go to
 * DeviceManagementClickListener or DialogActionListener objects built with this fragment and an
 * integer code; those classes decide what happens.
 */
package com.example.rawx;

import app.connection.DeviceManagementClickListener;
import app.connection.DeviceType;
import app.connection.SavedDevice;
import app.connection.DialogActionListener;
import app.device.DeviceManager;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog fragment for complete device management (scan, connect, delete, etc.)
 */
public class DeviceManagementDialogFragment extends DialogFragment {

    /**
     * Public and null until onCreate runs; populateDeviceList reads it from onCreateView, so the
     * creation order matters.
     */
    public DeviceManager deviceStore;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before onCreateDialog builds the dialog, so it belongs in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SharedDialogTheme);
        // Created in onCreate because requireContext() throws before the fragment is attached.
        deviceStore = new DeviceManager(requireContext(), 18);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_dialog_management, container, false);

        TextView title = view.findViewById(R.id.device_manager_title);
        LinearLayout contentLayout = view.findViewById(R.id.device_manager_content);
        Button scanButton = view.findViewById(R.id.scan_devices_button);
        Button addTcpButton = view.findViewById(R.id.add_tcp_button);
        Button clearAllButton = view.findViewById(R.id.clear_all_button);
        Button closeButton = view.findViewById(R.id.manager_close_button);

        title.setText("Device Manager");

        // Runs before the buttons are wired, using the deviceStore that onCreate set.
        populateDeviceList(contentLayout);

        // The labels are already uppercase, so they display in capitals even though
        // styleButtonNoCaps turns all-caps off.
        styleButtonNoCaps(scanButton, "SCAN DEVICES");
        styleButtonNoCaps(addTcpButton, "ADD TCP/IP DEVICE");
        
        // Styled inline like styleButtonNoCaps, but with the red background drawable.
        clearAllButton.setTextAppearance(requireContext(), R.style.ButtonBase);
        clearAllButton.setBackgroundResource(R.drawable.terminal_button_red);
        clearAllButton.setText("CLEAR ALL DEVICES");
        clearAllButton.setTextColor(getResources().getColor(R.color.monitor_green));
        clearAllButton.setEnabled(true);
        clearAllButton.setAllCaps(false);
        clearAllButton.setElevation(0);
        clearAllButton.setStateListAnimator(null);
        
        styleButtonNoCaps(closeButton, "CLOSE");

        // The scan, add-TCP and close buttons share one listener class and differ only by codes 0,
        // 1 and 2.
        scanButton.setOnClickListener(new DeviceManagementClickListener(this, 0));
        addTcpButton.setOnClickListener(new DeviceManagementClickListener(this, 1));
        // Clear-all uses DialogActionListener with code 3, and it receives the content container
        // rather than a device.
        clearAllButton.setOnClickListener(new DialogActionListener(this, 3, contentLayout));
        closeButton.setOnClickListener(new DeviceManagementClickListener(this, 2));

        return view;
    }

    public final void populateDeviceList(LinearLayout container) {
        // Clearing first lets this method be called again to rebuild the whole list instead of
        // appending to it.
        container.removeAllViews();

        ArrayList<SavedDevice> allDevices = deviceStore.getDevices();

        // When the store is empty, only the message is shown and none of the grouping below runs.
        if (allDevices.isEmpty()) {
            // Show welcome message for empty device list
            TextView welcomeText = new TextView(requireContext());
            welcomeText.setText("No saved devices.\n\nUse 'Scan Devices' to find Bluetooth and USB devices\nor 'Add TCP/IP' for network devices.");
            welcomeText.setTextColor(getResources().getColor(R.color.monitor_green));
            welcomeText.setTextSize(16);
            welcomeText.setPadding(16, 32, 16, 32);
            welcomeText.setGravity(Gravity.CENTER);
            welcomeText.setLineSpacing(4, 1);
            container.addView(welcomeText);
            return;
        }

        // Group devices by type
        ArrayList<SavedDevice> bluetoothDevices = deviceStore.getDevicesOfType(DeviceType.BLUETOOTH);
        ArrayList<SavedDevice> usbDevices = deviceStore.getDevicesOfType(DeviceType.USB);
        ArrayList<SavedDevice> tcpDevices = deviceStore.getDevicesOfType(DeviceType.TCP);

        // Add Bluetooth section
        if (!bluetoothDevices.isEmpty()) {
            addSectionHeader(container, "Bluetooth");
            for (SavedDevice device : bluetoothDevices) {
                addDeviceEntry(container, device);
            }
            // A 24 px spacer is added only when a later section will follow. For example, with
            // Bluetooth and TCP devices but no USB devices, one spacer goes after Bluetooth and
            // the USB block is skipped.
            if (!usbDevices.isEmpty() || !tcpDevices.isEmpty()) {
                View spacer = new View(requireContext());
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 24);
                spacer.setLayoutParams(spacerParams);
                container.addView(spacer);
            }
        }

        // Add USB section
        if (!usbDevices.isEmpty()) {
            addSectionHeader(container, "USB");
            for (SavedDevice device : usbDevices) {
                addDeviceEntry(container, device);
            }
            // USB only needs to check TCP, because TCP is the only section that can come after it.
            if (!tcpDevices.isEmpty()) {
                View spacer = new View(requireContext());
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 24);
                spacer.setLayoutParams(spacerParams);
                container.addView(spacer);
            }
        }

        // Add TCP section
        if (!tcpDevices.isEmpty()) {
            // The last section adds no trailing spacer; each entry still ends with its own
            // separator from addDeviceEntry.
            addSectionHeader(container, "Network (TCP/IP)");
            for (SavedDevice device : tcpDevices) {
                addDeviceEntry(container, device);
            }
        }
    }

    /**
     * Appends a bold full-width heading; the 8 px bottom margin separates it from the first entry
     * below.
     */
    public final void addSectionHeader(LinearLayout container, String title) {
        TextView header = new TextView(requireContext());
        header.setText(title);
        header.setTextColor(getResources().getColor(R.color.monitor_green));
        header.setTextSize(18);
        header.setTypeface(null, Typeface.BOLD);
        header.setPadding(8, 8, 8, 12);
        
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        headerParams.setMargins(0, 0, 0, 8);
        header.setLayoutParams(headerParams);
        container.addView(header);
    }

    /**
     * Appends a card with the device's name and details above a row with CONNECT and DELETE
     * buttons, then a 2 px separator. The separator is added after every entry, including the last
     * one in a section.
     */
    public final void addDeviceEntry(LinearLayout container, SavedDevice device) {
        LinearLayout deviceLayout = new LinearLayout(requireContext());
        deviceLayout.setOrientation(LinearLayout.VERTICAL);
        deviceLayout.setPadding(8, 8, 8, 8);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        deviceLayout.setLayoutParams(layoutParams);

        // Device info
        LinearLayout infoLayout = new LinearLayout(requireContext());
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        infoLayout.setPadding(8, 8, 8, 8);

        // Device name
        TextView nameText = new TextView(requireContext());
        nameText.setText(device.name);
        nameText.setTextColor(getResources().getColor(R.color.monitor_green));
        nameText.setTextSize(16);
        nameText.setTypeface(null, Typeface.BOLD);

        // Device type and details
        TextView detailsText = new TextView(requireContext());
        String typeIcon;
        // The icon depends on the enum constant's declaration position; any position past 2 falls
        // back to the question-mark icon.
        switch (device.type.ordinal()) {
            case 0: typeIcon = "📶"; break;
            case 1: typeIcon = "🔌"; break;
            case 2: typeIcon = "🌐"; break;
            default: typeIcon = "❓"; break;
        }
        
        SimpleDateFormat sdf = new SimpleDateFormat(
                "MMM dd, HH:mm", Locale.getDefault()
        );
        // lastUsed is read as epoch milliseconds. The output has an abbreviated month, a two-digit
        // day and 24-hour time with no year, in the default locale and time zone.
        String lastUsed = sdf.format(new Date(device.lastUsed));
        
        // Details and last-used time share one TextView on two lines, unlike the separate views
        // used for the name.
        detailsText.setText(typeIcon + " " + device.details + "\nLast used: " + lastUsed);
        detailsText.setTextColor(0xFFCCCCCC);
        detailsText.setTextSize(12);
        detailsText.setLineSpacing(2, 1);

        infoLayout.addView(nameText);
        infoLayout.addView(detailsText);

        // Action buttons
        LinearLayout buttonLayout = new LinearLayout(requireContext());
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.setMargins(0, 8, 0, 0);
        buttonLayout.setLayoutParams(buttonParams);

        Button connectButton = new Button(requireContext());
        connectButton.setText("CONNECT");
        connectButton.setTextSize(16);
        connectButton.setAllCaps(true);
        connectButton.setTypeface(null, Typeface.BOLD);
        connectButton.setTextColor(getResources().getColor(R.color.monitor_green));
        connectButton.setBackgroundResource(R.drawable.terminal_button);
        // 48 dp converted to pixels; at density 3 this is a minimum height of 144 px.
        connectButton.setMinHeight((int)(48 * getResources().getDisplayMetrics().density));
        connectButton.setElevation(0);
        connectButton.setStateListAnimator(null);
        // Each button has width 0 and weight 1, so the two buttons split the row equally; the 4 px
        // inner margins leave an 8 px gap between them.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        btnParams.setMargins(0, 0, 4, 0);
        connectButton.setLayoutParams(btnParams);
        // The listener gets the fragment, the connect button, the device and code 4; the action is
        // decided inside DialogActionListener.
        connectButton.setOnClickListener(new DialogActionListener(this, connectButton, device, 4));

        Button deleteButton = new Button(requireContext());
        deleteButton.setText("DELETE");
        deleteButton.setTextSize(16);
        deleteButton.setAllCaps(true);
        deleteButton.setTypeface(null, Typeface.BOLD);
        deleteButton.setTextColor(getResources().getColor(R.color.monitor_green));
        deleteButton.setBackgroundResource(R.drawable.terminal_button_red);
        deleteButton.setMinHeight((int)(48 * getResources().getDisplayMetrics().density));
        deleteButton.setElevation(0);
        deleteButton.setStateListAnimator(null);
        LinearLayout.LayoutParams delBtnParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        delBtnParams.setMargins(4, 0, 0, 0);
        deleteButton.setLayoutParams(delBtnParams);
        // The delete listener gets no button reference, only code 5 and the device.
        deleteButton.setOnClickListener(new DialogActionListener(this, 5, device));

        buttonLayout.addView(connectButton);
        buttonLayout.addView(deleteButton);

        deviceLayout.addView(infoLayout);
        deviceLayout.addView(buttonLayout);

        container.addView(deviceLayout);

        // Add separator
        View separator = new View(requireContext());
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 2);
        sepParams.setMargins(16, 12, 16, 12);
        separator.setLayoutParams(sepParams);
        separator.setBackgroundColor(0xFF444444);
        container.addView(separator);
    }

    /**
     * Same as the flat terminal styling elsewhere, but all-caps is off and no bold typeface is
     * set, so the text is shown as passed.
     */
    public final void styleButtonNoCaps(Button button, String text) {
        button.setTextAppearance(requireContext(), R.style.ButtonBase);
        button.setBackgroundResource(R.drawable.terminal_button);
        button.setText(text);
        button.setTextColor(getResources().getColor(R.color.monitor_green));
        button.setEnabled(true);
        button.setAllCaps(false);
        button.setElevation(0);
        button.setStateListAnimator(null);
    }

    @Override
    public final void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Style the dialog window
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            
            // Width is in pixels, and 450 dp is converted with density. For example, at 1440 px
            // and density 3.5, 85% gives 1224 px and the cap gives 1575 px, so 1224 is used.
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            float density = getResources().getDisplayMetrics().density;
            int dialogWidth = (int)(displayWidth * 0.85f); // Use 85% of screen width
            int maxWidth = (int)(450 * density); // Max 450dp
            dialogWidth = Math.min(dialogWidth, maxWidth);
            // Done in onStart because the dialog's window only exists once the dialog has been
            // created and shown; the height follows the content.
            dialog.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the dialog's content is set, which the
        // fragment does after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
