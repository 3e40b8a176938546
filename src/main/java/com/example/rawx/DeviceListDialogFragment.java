/*
 * Shows the saved devices from a DeviceManager as a list of rows. Each row has the name, type,
 * details and last-used time on the left and CONNECT and DELETE buttons on the right. onCreate
 * builds the store, onCreateView inflates the shared dialog layout and calls populateDeviceList to
 * fill its content area, and onStart sizes the window once it exists. Clicks go to
 * DialogActionListener or DialogClickListener objects built with this fragment and an integer
 * code, so what a click does is decided in those classes. populateDeviceList empties its container
 * first, so calling it again rebuilds the list.
 */
package com.example.rawx;

import app.connection.SavedDevice;
import app.connection.DialogActionListener;
import app.device.DeviceManager;

import app.dialog.DialogClickListener;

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
 * Dialog fragment for selecting from saved devices
 */
public class DeviceListDialogFragment extends DialogFragment {

    /**
     * Public and null until onCreate assigns it, so onCreateView and populateDeviceList rely on
     * onCreate having run first.
     */
    public DeviceManager deviceStore;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect if it is called before onCreateDialog builds the dialog,
        // which is why it is in onCreate and not in a later callback.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SharedDialogTheme);
        // Created here rather than in the field initializer because requireContext() throws until
        // the fragment is attached.
        deviceStore = new DeviceManager(requireContext(), 18);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_dialog, container, false);

        TextView title = view.findViewById(R.id.dialog_title);
        LinearLayout contentLayout = view.findViewById(R.id.dialog_content);
        Button closeButton = view.findViewById(R.id.close_button);

        title.setText("Select Device");

        // Filled before the view is returned, reading the deviceStore that onCreate set up.
        populateDeviceList(contentLayout);

        styleButton(closeButton, "CLOSE");
        // The close button's behavior is decided inside DialogClickListener, which receives code 6
        // and this fragment.
        closeButton.setOnClickListener(new DialogClickListener(6, this));

        return view;
    }

    public final void populateDeviceList(LinearLayout container) {
        // Clearing first means the method replaces the rows instead of appending, so a second call
        // after the store changes does not duplicate entries.
        container.removeAllViews();

        ArrayList<SavedDevice> devices = deviceStore.getDevices();

        // An empty store produces one centered message and returns early, so no rows, buttons or
        // separators are built.
        if (devices.isEmpty()) {
            // Show empty message
            TextView emptyText = new TextView(requireContext());
            emptyText.setText("No saved devices.\n\nUse 'Scan Devices' to find new devices\nor 'Add TCP/IP Device' for network devices.");
            emptyText.setTextColor(getResources().getColor(R.color.monitor_green));
            emptyText.setTextSize(16);
            emptyText.setPadding(16, 32, 16, 32);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setLineSpacing(4, 1);
            container.addView(emptyText);
            return;
        }

        // Add each device as a simple list item
        for (int i = 0; i < devices.size(); i++) {
            SavedDevice device = devices.get(i);
            // Worked out for each row so that no separator follows the final device; three devices
            // give two separators.
            boolean isLast = (i == devices.size() - 1);

            LinearLayout deviceLayout = new LinearLayout(requireContext());
            deviceLayout.setOrientation(LinearLayout.HORIZONTAL);
            deviceLayout.setPadding(8, 8, 8, 8);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            deviceLayout.setLayoutParams(layoutParams);

            // Device Info Section (70% width)
            LinearLayout infoLayout = new LinearLayout(requireContext());
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            // A width of 0 is what lets the weight alone set the size; with a real width the
            // content's own width would be added before the leftover space is shared out.
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f
            );
            infoLayout.setLayoutParams(infoParams);
            infoLayout.setPadding(8, 8, 8, 8);

            // Device name
            TextView nameText = new TextView(requireContext());
            nameText.setText(device.name);
            nameText.setTextColor(getResources().getColor(R.color.monitor_green));
            nameText.setTextSize(16);
            nameText.setTypeface(null, Typeface.BOLD);

            // Device info
            TextView typeText = new TextView(requireContext());
            String typeIcon;
            // The icon depends on the enum constant's declaration position, not its name, so
            // reordering the type enum changes the icon each type shows; any position past 2 gets
            // the question-mark icon.
            switch (device.type.ordinal()) {
                case 0:
                    typeIcon = "📶";
                    break;
                case 1:
                    typeIcon = "🔌";
                    break;
                case 2:
                    typeIcon = "🌐";
                    break;
                default:
                    typeIcon = "❓";
                    break;
            }
            typeText.setText(typeIcon + " " + device.type.label);
            typeText.setTextColor(0xFFCCCCCC);
            typeText.setTextSize(12);

            // Device details
            TextView addressText = new TextView(requireContext());
            addressText.setText(device.details);
            addressText.setTextColor(0xFFCCCCCC);
            addressText.setTextSize(11);

            // Last used
            TextView lastUsedText = new TextView(requireContext());
            // A new formatter is made for each row. It prints an abbreviated month, a two-digit
            // day and a 24-hour time with no year, using the default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "MMM dd, HH:mm", Locale.getDefault()
            );
            // lastUsed is passed to Date, which reads it as milliseconds since the epoch, so a
            // value of 0 shows the epoch start converted to local time.
            lastUsedText.setText("Last used: " + sdf.format(new Date(device.lastUsed)));
            lastUsedText.setTextColor(0xFF999999);
            lastUsedText.setTextSize(10);

            infoLayout.addView(nameText);
            infoLayout.addView(typeText);
            infoLayout.addView(addressText);
            infoLayout.addView(lastUsedText);

            // Action Buttons Section (30% width)
            LinearLayout buttonLayout = new LinearLayout(requireContext());
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f
            );
            buttonLayout.setLayoutParams(buttonParams);
            buttonLayout.setPadding(8, 0, 0, 0);

            Button connectButton = new Button(requireContext());
            styleButton(connectButton, "CONNECT");
            connectButton.setTextSize(12);
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            btnParams.setMargins(0, 0, 0, 4);
            connectButton.setLayoutParams(btnParams);
            // This listener gets the fragment, the connect button itself, the device and code 1;
            // what the click does is decided inside DialogActionListener.
            connectButton.setOnClickListener(new DialogActionListener(this, connectButton, device, 1));

            Button deleteButton = new Button(requireContext());
            // Set up inline with the same steps as styleButton, except that it uses the red
            // background drawable.
            deleteButton.setTextAppearance(requireContext(), R.style.ButtonBase);
            deleteButton.setBackgroundResource(R.drawable.terminal_button_red);
            deleteButton.setText("DELETE");
            deleteButton.setTextColor(getResources().getColor(R.color.monitor_green));
            deleteButton.setEnabled(true);
            deleteButton.setAllCaps(true);
            deleteButton.setTypeface(null, Typeface.BOLD);
            deleteButton.setElevation(0);
            deleteButton.setStateListAnimator(null);
            deleteButton.setTextSize(12);
            deleteButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            // Uses a different DialogActionListener constructor from the connect button: there is
            // no button reference, only code 2 and the device.
            deleteButton.setOnClickListener(new DialogActionListener(this, 2, device));

            buttonLayout.addView(connectButton);
            buttonLayout.addView(deleteButton);

            // Add info and button layouts
            deviceLayout.addView(infoLayout);
            deviceLayout.addView(buttonLayout);

            container.addView(deviceLayout);

            // Add separator
            if (!isLast) {
                View separator = new View(requireContext());
                LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1
                );
                sepParams.setMargins(16, 8, 16, 8);
                separator.setLayoutParams(sepParams);
                separator.setBackgroundColor(0xFF333333);
                container.addView(separator);
            }
        }
    }

    /**
     * Used for the close and connect buttons. Setting elevation to zero and removing the
     * state-list animator keeps the button flat, with no shadow or lift when pressed.
     */
    public final void styleButton(Button button, String text) {
        button.setTextAppearance(requireContext(), R.style.ButtonBase);
        button.setBackgroundResource(R.drawable.terminal_button);
        button.setText(text);
        button.setTextColor(getResources().getColor(R.color.monitor_green));
        button.setEnabled(true);
        button.setAllCaps(true);
        button.setTypeface(null, Typeface.BOLD);
        button.setElevation(0);
        button.setStateListAnimator(null);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // getDialog() may be null, so the window is styled only when both it and its window exist.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Style the dialog window
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));

            // Width is in raw pixels and density converts dp to pixels, so the 450 cap below
            // becomes density-dependent in pixels.
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            float density = getResources().getDisplayMetrics().density;
            int dialogWidth = (int)(displayWidth * 0.85f); // Use 85% of screen width
            int maxWidth = (int)(450 * density); // Max 450dp
            // On a screen 1080 px wide at density 2.75, 85% is 918 px and the cap is 1237 px, so
            // 918 is used; on a screen 2560 px wide at density 2, the 900 px cap applies.
            dialogWidth = Math.min(dialogWidth, maxWidth);
            // Height stays WRAP_CONTENT so the window grows with the list. Sizing is done in
            // onStart because that is when the dialog and its window exist.
            dialog.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, and the
        // fragment sets the content after onCreateDialog returns, so this cannot be moved to
        // onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
