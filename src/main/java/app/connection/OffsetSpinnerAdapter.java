/*
 * Renders the offset spinner for either settings fragment. Mode 0 shows AntennaOffset items of the
 * countdown fragment, and any other mode shows MeasuredLabel items of the static-settings
 * fragment. The closed spinner shows a grey Offset Antenna placeholder for a zero entry unless the
 * fragment's ignoreNextSelection flag is set. The dropdown rows always show plain names.
 */
package app.connection;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

import java.util.ArrayList;

public final class OffsetSpinnerAdapter extends ArrayAdapter {
    public final DialogFragment fragment;
    public final int mode;

    public OffsetSpinnerAdapter(DialogFragment fragment, Context context, ArrayList list, int mode) {
        // simple_spinner_item is a single TextView, which the TextView casts below rely on.
        super(context, android.R.layout.simple_spinner_item, list);
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0:
                // Reuses the superclass view, so convertView recycling and the default item text
                // come from ArrayAdapter before being overwritten.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // Only the left padding changes, to 2 dp via the fragment's conversion.
                textView.setPadding(((CountdownDialogFragment) fragment).dpToPx(2), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
                AntennaOffset antennaOffset = (AntennaOffset) getItem(position);
                CountdownDialogFragment countdownDialogFragment = (CountdownDialogFragment) fragment;
                // E.g. a 0.0 offset with the flag unset shows the grey placeholder; 3.5, a null
                // item or a set flag show white text, which is blank for null.
                if (countdownDialogFragment.ignoreNextSelection || antennaOffset == null || antennaOffset.offset != 0.0d) {
                    textView.setText(antennaOffset != null ? antennaOffset.name : "");
                    textView.setTextColor(Color.WHITE);
                } else {
                    textView.setText("Offset Antenna");
                    textView.setTextColor(Color.GRAY);
                }
                return textView;
            default:
                TextView textView2 = (TextView) super.getView(position, convertView, parent);
                textView2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // Mirrors mode 0, using the MeasuredLabel label and millimeters fields.
                textView2.setPadding(((StaticSettingsDialogFragment) fragment).dpToPx(2), textView2.getPaddingTop(), textView2.getPaddingRight(), textView2.getPaddingBottom());
                MeasuredLabel measuredLabel = (MeasuredLabel) getItem(position);
                StaticSettingsDialogFragment staticSettingsDialogFragment = (StaticSettingsDialogFragment) fragment;
                if (staticSettingsDialogFragment.ignoreNextSelection || measuredLabel == null || measuredLabel.millimeters != 0.0d) {
                    textView2.setText(measuredLabel != null ? measuredLabel.label : "");
                    textView2.setTextColor(Color.WHITE);
                } else {
                    textView2.setText("Offset Antenna");
                    textView2.setTextColor(Color.GRAY);
                }
                return textView2;
        }
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0:
                TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundColor(Color.parseColor("#444444"));
                // Padding is 24 raw pixels on every side, not scaled by density.
                textView.setPadding(24, 24, 24, 24);
                AntennaOffset antennaOffset = (AntennaOffset) getItem(position);
                // Rows show only the name, not the millimetre suffix that AntennaOffset.toString
                // adds.
                textView.setText(antennaOffset != null ? antennaOffset.name : "");
                return textView;
            default:
                TextView textView2 = (TextView) super.getDropDownView(position, convertView, parent);
                textView2.setTextColor(Color.WHITE);
                textView2.setBackgroundColor(Color.parseColor("#444444"));
                textView2.setPadding(24, 24, 24, 24);
                MeasuredLabel measuredLabel = (MeasuredLabel) getItem(position);
                textView2.setText(measuredLabel != null ? measuredLabel.label : "");
                return textView2;
        }
    }
}
