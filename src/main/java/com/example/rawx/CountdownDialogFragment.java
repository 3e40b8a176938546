/*
 * Builds the Stop&Go settings dialog from a layout. onCreateView fills the fields from the
 * fragment arguments, builds the offset list from three presets followed by the stored custom
 * entries, and wires the spinner and buttons to helper listeners that each receive this fragment.
 * The offset manager, opened from its button, is a separate AlertDialog rebuilt from the offsets
 * list on every open; its add and delete listeners change that list, saveOffsets writes the custom
 * part back to preferences, and refreshSpinnerSelection redraws the spinner. onStart then sizes
 * the window and clears its background.
 */
package com.example.rawx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import androidx.fragment.app.DialogFragment;

import app.connection.AntennaOffset;
import app.connection.CountdownListener;
import app.connection.DialogActionListener;
import app.connection.DialogButtonListener;
import app.connection.DialogSetupTask;
import app.connection.DismissClickListener;
import app.connection.OffsetSpinnerAdapter;
import app.connection.SelectionListener;
import app.connection.SettingsSaveListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stop&Go settings: start point, countdown, instrument height, feedback and antenna offset. The
 * custom offsets share the "custom_offsets" entry of the "antenna_offsets" preferences with the
 * static settings, so an offset added in either dialog is listed in both.
 */
public class CountdownDialogFragment extends DialogFragment {

    /**
     * Filled by onAttach from the host activity only when nothing assigned it before attach, so a
     * listener set directly on the fragment takes precedence.
     */
    public CountdownListener countdownListener;
    public Spinner offsetSpinner;
    public OffsetSpinnerAdapter adapter;
    /**
     * Presets first, then custom entries in stored order. The adapter is handed this same list, so
     * changes made to it show in the spinner after notifyDataSetChanged.
     */
    public ArrayList<AntennaOffset> offsets = new ArrayList<>();
    public boolean ignoreNextSelection;
    public boolean spinnerReady;
    /**
     * The manager dialog last shown, kept so the next showOffsetsDialog call can dismiss it before
     * showing its replacement.
     */
    public AlertDialog offsetsDialog;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (countdownListener == null && context instanceof CountdownListener) {
            countdownListener = (CountdownListener) context;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_countdown_setup, container, false);

        EditText pointInput = view.findViewById(R.id.countdownPointInput);
        EditText secondsInput = view.findViewById(R.id.countdownSecondsInput);
        EditText heightInput = view.findViewById(R.id.countdownHeightInput);
        CheckBox soundCheckbox = view.findViewById(R.id.chkCountdownSound);
        CheckBox vibrationCheckbox = view.findViewById(R.id.chkCountdownVibration);
        Button confirmBtn = view.findViewById(R.id.btnConfirmCountdown);
        Button offsetsBtn = view.findViewById(R.id.btnCountdownOffsets);
        offsetSpinner = view.findViewById(R.id.countdownOffsetSpinner);

        // Zero means "not set yet" (MainActivity resets both after a session), so the field is
        // left empty for the user to fill.
        Bundle args = getArguments();
        if (args != null) {
            // A missing key leaves the start point empty.
            pointInput.setText(args.getString("startP", ""));
            int seconds = args.getInt("sec", 0);
            if (seconds > 0) {
                secondsInput.setText(String.valueOf(seconds));
            }
            // Only a positive height is shown. String.valueOf switches to E notation for small
            // values, so 0.0005 would show as 5.0E-4 and 1.5 as "1.5".
            double height = args.getDouble("height", 0.0d);
            if (height > 0.0d) {
                heightInput.setText(String.valueOf(height));
            }
            // Both checkboxes stay unchecked when their keys are absent.
            soundCheckbox.setChecked(args.getBoolean("snd", false));
            vibrationCheckbox.setChecked(args.getBoolean("vib", false));
        }

        // Same presets, in the same order, as the static settings; the flag true marks a preset.
        offsets.clear();
        // Offsets are in millimetres, matching the "offsetMm" key used in storage, so MS1/MS2 is
        // 63.5 mm.
        offsets.add(new AntennaOffset("No offset", 0.0, true));
        offsets.add(new AntennaOffset("MS1/MS2", 63.5, true));
        offsets.add(new AntennaOffset("MS1mini", 46.9, true));

        SharedPreferences prefs = requireContext().getSharedPreferences("antenna_offsets", Context.MODE_PRIVATE);
        // When nothing has been saved yet, the default "[]" yields no custom entries.
        String saved = prefs.getString("custom_offsets", "[]");
        // An unreadable array, or an entry without name or offsetMm, throws out of the loop:
        // entries read before it stay in the list, the rest are dropped, and the user sees no
        // error.
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                offsets.add(new AntennaOffset(obj.getString("name"), obj.getDouble("offsetMm"), false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter gets this fragment and the shared offsets list itself rather than a copy of
        // its entries.
        adapter = new OffsetSpinnerAdapter(this, requireContext(), offsets, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        offsetSpinner.setAdapter(adapter);

        // Posting defers the setup task to a later turn of the UI thread, after this view has been
        // returned and attached.
        offsetSpinner.post(new DialogSetupTask(this, 0));

        // The first touch shows the entry's real name in place of the placeholder; returning
        // false lets the spinner still open its list.
        offsetSpinner.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.post(new DialogSetupTask(this, 1));
            }
            return false;
        });
        offsetSpinner.setOnItemSelectedListener(new SelectionListener(0, this));

        // The manager is rebuilt from offsets on every open, so it lists entries added or deleted
        // since it was last shown.
        offsetsBtn.setOnClickListener(v -> showOffsetsDialog());

        // The listener receives the input views themselves rather than their current text, along
        // with both checkboxes.
        confirmBtn.setOnClickListener(new SettingsSaveListener(this, pointInput, secondsInput, heightInput, soundCheckbox, vibrationCheckbox, 0));

        return view;
    }

    /**
     * Truncates toward zero: 12 dp at density 2.625 is 31.5, which gives 31 px.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The offset manager, built in code like the static settings' one: a row per offset (presets
     * locked), then fields to add one.
     */
    public final void showOffsetsDialog() {
        // The manager is a platform AlertDialog, separate from this fragment's own dialog, and
        // uses the same CustomDialog style.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.CustomDialog);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.round_popup_bg_dropdown);
        layout.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));

        TextView titleView = new TextView(requireContext());
        titleView.setText("Manage Antenna Offsets");
        titleView.setTextSize(22);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleView.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(0, 0, 0, dpToPx(20));
        layout.addView(titleView);

        // Only custom entries get a working delete button, and it is given the entry itself.
        // Presets get a disabled lock button, so the three presets can never be removed from here.
        for (AntennaOffset item : offsets) {
            LinearLayout offsetLayout = new LinearLayout(requireContext());
            offsetLayout.setOrientation(LinearLayout.HORIZONTAL);
            offsetLayout.setPadding(0, dpToPx(6), 0, dpToPx(6));
            offsetLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);

            TextView offsetText = new TextView(requireContext());
            offsetText.setText(item.toString());
            offsetText.setTextColor(Color.WHITE);
            offsetText.setTextSize(16);
            // A width of 0 with weight 1 lets the text take all the row width the button leaves
            // free.
            offsetText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            offsetLayout.addView(offsetText);

            Button rowBtn = new Button(requireContext());
            // Both minimums are set so the button cannot shrink below 48 dp, whether measured as
            // text or as a view.
            rowBtn.setMinWidth(dpToPx(48));
            rowBtn.setMinimumWidth(dpToPx(48));
            rowBtn.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
            if (!item.preset) {
                rowBtn.setText("X");
                rowBtn.setTextColor(Color.WHITE);
                rowBtn.setBackgroundResource(R.drawable.delete_button);
                rowBtn.setOnClickListener(new DialogActionListener(this, 0, item));
            } else {
                rowBtn.setText("🔒");
                rowBtn.setTextColor(Color.GRAY);
                rowBtn.setBackgroundResource(R.drawable.back_button_bg);
                rowBtn.setEnabled(false);
            }
            offsetLayout.addView(rowBtn);

            layout.addView(offsetLayout);
        }

        View divider = new View(requireContext());
        divider.setBackgroundColor(Color.GRAY);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
        dividerParams.setMargins(0, dpToPx(16), 0, dpToPx(16));
        divider.setLayoutParams(dividerParams);
        layout.addView(divider);

        TextView addTitle = new TextView(requireContext());
        addTitle.setText("Add new offset:");
        addTitle.setTextColor(Color.WHITE);
        addTitle.setTextSize(14);
        addTitle.setPadding(0, 0, 0, dpToPx(8));
        layout.addView(addTitle);

        EditText nameInput = newInput("Name (e.g. MyAntenna)");
        layout.addView(nameInput);

        EditText offsetInput = newInput("Offset (mm)");
        // With the decimal flag but no signed flag, the keyboard offers no minus sign, so only
        // offsets of zero or more can be typed.
        offsetInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(offsetInput);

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

        Button closeBtn = new Button(requireContext());
        closeBtn.setText("Close");
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setBackgroundResource(R.drawable.secondary_button);
        closeBtn.setTextSize(16);
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(closeBtn);

        builder.setView(layout);
        AlertDialog dialog = builder.create();
        // The window background is made transparent so the layout's rounded background is the only
        // one drawn.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The add and close listeners are attached after create because both are handed the dialog
        // they must close.
        addBtn.setOnClickListener(new DialogButtonListener(this, nameInput, offsetInput, dialog, 0));
        closeBtn.setOnClickListener(new DismissClickListener(dialog, 1));
        // A delete reopens the manager while the old one is still open; only one may stay.
        if (offsetsDialog != null) offsetsDialog.dismiss();
        // Stored before show so the next call dismisses this dialog.
        offsetsDialog = dialog;
        dialog.show();
    }

    /**
     * Builds one full-width field of the manager with a bottom margin of 12 dp.
     */
    private EditText newInput(String hint) {
        EditText input = new EditText(requireContext());
        input.setHint(hint);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        input.setBackgroundResource(R.drawable.edittext_border);
        input.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dpToPx(12));
        input.setLayoutParams(params);
        return input;
    }

    /**
     * Stores only the custom offsets, in the shape onCreateView reads back.
     */
    public final void saveOffsets() {
        // Presets are skipped because onCreateView always recreates them; storing them would list
        // each one twice after the next reload.
        JSONArray offsetsArray = new JSONArray();
        for (AntennaOffset item : offsets) {
            if (!item.preset) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("name", item.name);
                    obj.put("offsetMm", item.offset);
                    offsetsArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences prefs = requireContext().getSharedPreferences("antenna_offsets", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk later, so the static
        // settings dialog reading the same entry sees the change straight away.
        prefs.edit().putString("custom_offsets", offsetsArray.toString()).apply();
    }

    /**
     * Redraws the spinner after the list changes, then writes the selected entry's plain name in
     * white into the closed spinner's view.
     */
    public final void refreshSpinnerSelection() {
        adapter.notifyDataSetChanged();
        // The selected view is null until the spinner has laid out a row; the instanceof test also
        // skips that case.
        View selectedView = offsetSpinner.getSelectedView();
        if (selectedView instanceof TextView) {
            AntennaOffset selectedItem = (AntennaOffset) offsetSpinner.getSelectedItem();
            if (selectedItem != null) {
                ((TextView) selectedView).setText(selectedItem.name);
                ((TextView) selectedView).setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested here, before the content is set, as it must be.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 75% of the screen width, at most 380dp, as the static settings.
            int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.75f);
            // For example, a 1080 px screen at density 3 gives 810 px against a cap of 1140, so
            // 810; a 1600 px screen at density 2 gives 1200 against 760, so 760.
            int maxWidth = (int) (380 * getResources().getDisplayMetrics().density);
            // The height follows the content, so the dialog grows with the layout's rows.
            getDialog().getWindow().setLayout(Math.min(dialogWidth, maxWidth), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
