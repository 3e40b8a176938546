/*
 * Shows the static-setup form with an antenna offset spinner, plus a manager dialog for those
 * offsets that is built in code. The offsets list holds three built-in presets first, then custom
 * entries read as a JSON array from the SharedPreferences file "antenna_offsets" under key
 * "custom_offsets". onCreateView rebuilds that list on each call and passes it to the spinner
 * adapter. showOffsetsDialog draws one row per entry as the list stands when it is called, with
 * delete buttons only for custom entries, followed by an add form. saveOffsets writes the custom
 * entries back, and refreshSpinnerSelection redraws the spinner. The listener objects built here
 * each receive this fragment.
 */
package com.example.rawx;

import app.dialog.DialogClickListener;
import app.dialog.SpinnerTouchListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.connection.StaticSettingsRunnable;
import app.connection.MeasuredLabel;
import app.connection.StaticSettingsListener;
import app.connection.DismissClickListener;
import app.connection.SettingsSaveListener;
import app.connection.DialogActionListener;
import app.connection.DialogButtonListener;
import app.connection.SelectionListener;
import app.connection.OffsetSpinnerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticSettingsDialogFragment extends DialogFragment {

    /**
     * Taken from the host in onAttach unless it was set beforehand; stays null when the host does
     * not implement StaticSettingsListener.
     */
    public StaticSettingsListener listener;
    public Spinner spinner;
    public OffsetSpinnerAdapter adapter;
    public ArrayList<MeasuredLabel> offsets;
    public boolean ignoreNextSelection;
    /**
     * The offsets manager currently shown, if any, kept so that a newly opened one can dismiss it.
     */
    public AlertDialog offsetsDialog;

    public StaticSettingsDialogFragment() {
        offsets = new ArrayList<>();
        ignoreNextSelection = false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rtk_static_setup, container, false);

        // The local names differ from the view ids. SettingsSaveListener receives the duration,
        // interval and elevation fields, then the chkZipFiles and chkExportToLocation boxes, in
        // that order.
        EditText nameInput = view.findViewById(R.id.staticDurationInput);
        EditText durationInput = view.findViewById(R.id.staticIntervalInput);
        EditText heightInput = view.findViewById(R.id.staticElevationInput);
        CheckBox soundCheckbox = view.findViewById(R.id.chkZipFiles);
        CheckBox vibrationCheckbox = view.findViewById(R.id.chkExportToLocation);
        Button startBtn = view.findViewById(R.id.btnConfirmStatic);
        spinner = view.findViewById(R.id.antennaSpinner);
        Button btnRefreshOffsets = view.findViewById(R.id.btnRefreshOffsets);

        // Initialize offsets list with default values first
        offsets.clear(); // Clear existing data to prevent duplicates.
        // Presets always sit at indices 0 to 2, ahead of custom entries, and are flagged true, so
        // saveOffsets skips them and the manager shows them locked.
        offsets.add(new MeasuredLabel("No offset", 0.0, true));
        offsets.add(new MeasuredLabel("MS1/MS2", 63.5, true));
        offsets.add(new MeasuredLabel("MS1mini", 46.9, true));

        // Load SAVED custom offsets from SharedPreferences and add them.
        SharedPreferences prefs = requireContext().getSharedPreferences("antenna_offsets", Context.MODE_PRIVATE);
        // The default "[]" parses to an empty array, which leaves only the presets.
        String saved = prefs.getString("custom_offsets", "[]");
        // A malformed string, or an entry without "name" or "offsetMm", throws JSONException.
        // Entries added before the failure stay, the rest are dropped, and the error is only
        // printed.
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.getString("name");
                double mm = obj.getDouble("offsetMm");
                // Custom offsets are not presets.
                offsets.add(new MeasuredLabel(name, mm, false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // --- ADAPTER SETUP ---
        adapter = new OffsetSpinnerAdapter(this, requireContext(), offsets, 1);
        // Sets the row layout the spinner uses when its list is opened.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // post queues the runnable on the main thread, so it runs after onCreateView returns and
        // after the adapter is set.
        spinner.post(new StaticSettingsRunnable(this, 0));

        // Touch and item selection are handled by separate listener objects, each given this
        // fragment and its own mode number.
        spinner.setOnTouchListener(new SpinnerTouchListener(2, this));
        spinner.setOnItemSelectedListener(new SelectionListener(1, this));

        btnRefreshOffsets.setOnClickListener(new DialogClickListener(7, this));

        startBtn.setOnClickListener(new SettingsSaveListener(this, nameInput, durationInput, heightInput, soundCheckbox, vibrationCheckbox, 1));


        return view;
    }

    /**
     * Scales by screen density and truncates toward zero: 20 dp at density 2.75 gives 55 px, and 7
     * dp at density 1.5 gives 10.5, which becomes 10.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the whole manager view in code from offsets as it stands now. Rows do not update
     * afterwards, so a changed list needs another call, which replaces the open dialog.
     */
    public final void showOffsetsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.CustomDialog);
        
        // Create custom layout
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.round_popup_bg_dropdown);
        layout.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        
        // Title
        TextView titleView = new TextView(requireContext());
        titleView.setText("Manage Antenna Offsets");
        titleView.setTextSize(22);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleView.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(0, 0, 0, dpToPx(20));
        layout.addView(titleView);
        
        // Add existing offsets with delete buttons
        for (int i = 0; i < offsets.size(); i++) {
            MeasuredLabel item = offsets.get(i);
            
            // Create horizontal layout for each offset
            LinearLayout offsetLayout = new LinearLayout(requireContext());
            offsetLayout.setOrientation(LinearLayout.HORIZONTAL);
            offsetLayout.setPadding(0, dpToPx(6), 0, dpToPx(6));
            offsetLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            
            // Offset text
            TextView offsetText = new TextView(requireContext());
            offsetText.setText(item.toString());
            offsetText.setTextColor(Color.WHITE);
            offsetText.setTextSize(16);
            // A width of 0 with weight 1 lets the text take all the space the button leaves, which
            // keeps every row's button at the right edge.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            offsetText.setLayoutParams(textParams);
            offsetLayout.addView(offsetText);
            
            // Delete button (only for custom offsets, not presets)
            if (!item.preset) {
                Button deleteBtn = new Button(requireContext());
                deleteBtn.setText("X");
                deleteBtn.setTextColor(Color.WHITE);
                deleteBtn.setBackgroundResource(R.drawable.delete_button);
                deleteBtn.setMinWidth(dpToPx(48));
                deleteBtn.setMinimumWidth(dpToPx(48));
                deleteBtn.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
                // The listener gets the entry itself rather than its index.
                deleteBtn.setOnClickListener(new DialogActionListener(this, 7, item));
                offsetLayout.addView(deleteBtn);
            } else {
                // For preset items, add a disabled lock button
                Button lockedBtn = new Button(requireContext());
                lockedBtn.setText("🔒");
                lockedBtn.setTextColor(Color.GRAY);
                lockedBtn.setBackgroundResource(R.drawable.back_button_bg);
                lockedBtn.setMinWidth(dpToPx(48));
                lockedBtn.setMinimumWidth(dpToPx(48));
                lockedBtn.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
                // Disabled, so preset rows offer no delete action here; the button only marks the
                // row as locked.
                lockedBtn.setEnabled(false);
                offsetLayout.addView(lockedBtn);
            }
            
            layout.addView(offsetLayout);
        }
        
        // Divider
        View divider = new View(requireContext());
        divider.setBackgroundColor(Color.GRAY);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
        dividerParams.setMargins(0, dpToPx(16), 0, dpToPx(16));
        divider.setLayoutParams(dividerParams);
        layout.addView(divider);
        
        // Add new offset section
        TextView addTitle = new TextView(requireContext());
        addTitle.setText("Add new offset:");
        addTitle.setTextColor(Color.WHITE);
        addTitle.setTextSize(14);
        addTitle.setPadding(0, 0, 0, dpToPx(8));
        layout.addView(addTitle);
        
        // Input fields
        EditText nameInput = new EditText(requireContext());
        nameInput.setHint("Name (e.g. MyAntenna)");
        nameInput.setTextColor(Color.WHITE);
        nameInput.setHintTextColor(Color.GRAY);
        nameInput.setBackgroundResource(R.drawable.edittext_border);
        nameInput.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.setMargins(0, 0, 0, dpToPx(12));
        nameInput.setLayoutParams(inputParams);
        layout.addView(nameInput);
        
        EditText offsetInput = new EditText(requireContext());
        offsetInput.setHint("Offset (mm)");
        // Numeric keyboard that allows a decimal point; no sign flag is set, so it offers no minus
        // sign.
        offsetInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        offsetInput.setTextColor(Color.WHITE);
        offsetInput.setHintTextColor(Color.GRAY);
        offsetInput.setBackgroundResource(R.drawable.edittext_border);
        offsetInput.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        LinearLayout.LayoutParams offsetInputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        offsetInputParams.setMargins(0, 0, 0, dpToPx(12));
        offsetInput.setLayoutParams(offsetInputParams);
        layout.addView(offsetInput);
        
        // Add button
        Button addBtn = new Button(requireContext());
        addBtn.setText("Add Offset");
        addBtn.setTextColor(Color.WHITE);
        addBtn.setBackgroundResource(R.drawable.primary_button);
        addBtn.setTextSize(16);
        LinearLayout.LayoutParams addBtnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addBtnParams.setMargins(0, dpToPx(4), 0, dpToPx(12));
        addBtn.setLayoutParams(addBtnParams);
        layout.addView(addBtn);
        
        // Close button
        Button closeBtn = new Button(requireContext());
        closeBtn.setText("Close");
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setBackgroundResource(R.drawable.secondary_button);
        closeBtn.setTextSize(16);
        LinearLayout.LayoutParams closeBtnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeBtn.setLayoutParams(closeBtnParams);
        layout.addView(closeBtn);
        
        builder.setView(layout);
        
        // Created before show() so the window can be styled and the listeners below can be given
        // the dialog to close.
        AlertDialog dialog = builder.create();
        
        // Make dialog background transparent to show our rounded corners
        if (dialog.getWindow() != null) {
            // A transparent window leaves only the layout's rounded round_popup_bg_dropdown
            // background visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        // Set up add button click listener
        addBtn.setOnClickListener(new DialogButtonListener(this, nameInput, offsetInput, dialog, 2));
        
        // Set up close button click listener
        closeBtn.setOnClickListener(new DismissClickListener(dialog, 3));
        
        // A delete reopens the manager while the old one is still open; only one may stay.
        if (offsetsDialog != null) offsetsDialog.dismiss();
        // Assigned only after the old dialog is dismissed, so offsetsDialog names the one now
        // visible.
        offsetsDialog = dialog;
        dialog.show();
    }

    /**
     * Writes only entries with preset false, as [{"name":…, "offsetMm":…}], the same shape read
     * in onCreateView. The stored string is replaced as a whole. Presets are never stored because
     * onCreateView rebuilds them on each run. apply() writes asynchronously.
     */
    public final void saveOffsets() {
        JSONArray offsetsArray = new JSONArray();
        for (MeasuredLabel item : offsets) {
            if (!item.preset) {
                // JSONObject.put throws for a NaN or infinite offset; only that entry is skipped,
                // and the rest are still saved.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("name", item.label);
                    obj.put("offsetMm", item.millimeters);
                    offsetsArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences prefs = requireContext().getSharedPreferences("antenna_offsets", Context.MODE_PRIVATE);
        prefs.edit().putString("custom_offsets", offsetsArray.toString()).apply();
    }
    
    /**
     * Calls notifyDataSetChanged on the adapter, then writes the selected entry's label, not its
     * toString form, in white into the spinner's current view. If no item is selected or that view
     * is not a TextView, only the notify happens. The cast relies on the adapter holding
     * MeasuredLabel items, as offsets does.
     */
    public final void refreshSpinnerSelection() {
        // Tell the adapter the data has changed.
        adapter.notifyDataSetChanged();

        // Update the text and color of the spinner's main display view.
        View selectedView = spinner.getSelectedView();
        if (selectedView instanceof TextView) {
            MeasuredLabel selectedItem = (MeasuredLabel) spinner.getSelectedItem();
            if (selectedItem != null) {
                ((TextView) selectedView).setText(selectedItem.label);
                ((TextView) selectedView).setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);
        if (listener == null && activity instanceof StaticSettingsListener) {
            listener = (StaticSettingsListener) activity;
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, and onCreate comes before
        // onCreateDialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar before DialogFragment sets the content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Sizing is skipped when the fragment has no dialog window, for example when it is shown
        // embedded.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Set custom dialog size - 75% width, max 380dp
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // For example, 720 px at density 2 gives 540, under the cap of 760; 2560 px at density
            // 2 gives 1920, which is cut to 760.
            int dialogWidth = (int) (screenWidth * 0.75f); // 75% of the screen width
            int maxWidth = (int) (380 * getResources().getDisplayMetrics().density); // Max 380dp

            dialogWidth = Math.min(dialogWidth, maxWidth);

            getDialog().getWindow().setLayout(
                dialogWidth,
                WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }

    public StaticSettingsDialogFragment(int i) {}
}
