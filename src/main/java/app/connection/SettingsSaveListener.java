/*
 * Validates and submits one of two settings forms: kind 0 serves CountdownDialogFragment, any
 * other kind StaticSettingsDialogFragment. Both paths read the name, duration and height fields
 * and, when a field is empty or a number is not positive, show a toast and keep the dialog open.
 * Otherwise they add the selected spinner item's millimetre offset to the height, pass the values
 * to the dialog's listener if one is set, and dismiss the dialog.
 */
package app.connection;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

public final class SettingsSaveListener implements View.OnClickListener {
	public final DialogFragment fragment;
	public final int kind;
	public final EditText nameField;
	public final EditText durationField;
	public final EditText heightField;
	public final CheckBox soundCheck;
	public final CheckBox vibrationCheck;

	public SettingsSaveListener(DialogFragment fragment, EditText nameField, EditText durationField, EditText heightField, CheckBox soundCheck, CheckBox vibrationCheck, int kind) {
		this.kind = kind;
		this.fragment = fragment;
		this.nameField = nameField;
		this.durationField = durationField;
		this.heightField = heightField;
		this.soundCheck = soundCheck;
		this.vibrationCheck = vibrationCheck;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		switch (this.kind) {
			case 0:
				CountdownDialogFragment dialog = (CountdownDialogFragment) this.fragment;
				String name = this.nameField.getText().toString().trim();
				String durationStr = this.durationField.getText().toString().trim();
				String heightStr = this.heightField.getText().toString().trim();
				// Inputs are trimmed first, so a field holding only whitespace counts as empty.
				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(durationStr) || TextUtils.isEmpty(heightStr)) {
					Toast.makeText(dialog.requireContext(), "Fill all fields: Start point, Countdown, Instrument height", Toast.LENGTH_SHORT).show();
					return;
				}
				int duration;
				double height;
				try {
					// parseInt rejects decimals such as "12.5". Throwing for zero or negative
					// values sends them to the same toast as unparsable text, and the dialog stays
					// open.
					duration = Integer.parseInt(durationStr);
					height = Double.parseDouble(heightStr);
					if (duration <= 0 || height <= 0.0d) {
						throw new NumberFormatException();
					}
				} catch (NumberFormatException e) {
					Toast.makeText(dialog.requireContext(), "Enter valid positive numbers (countdown > 0 s, height > 0 m)", Toast.LENGTH_SHORT).show();
					return;
				}
				AntennaOffset selectedOffset = (AntennaOffset) dialog.offsetSpinner.getSelectedItem();
				if (selectedOffset != null) {
					// The offset is in millimetres and the height in metres: a height of 1.5 with
					// an offset of 120 gives 1.62.
					height += selectedOffset.offset / 1000.0d;
				}
				boolean soundOn = this.soundCheck.isChecked();
				boolean vibrationOn = this.vibrationCheck.isChecked();
				if (dialog.countdownListener != null) {
					// Arguments go duration first, then name, while the static-settings listener
					// takes the name first. With no listener set, the values are dropped but the
					// dialog is still dismissed.
					dialog.countdownListener.onCountdownSet(duration, name, soundOn, vibrationOn, height);
				}
				dialog.dismiss();
				return;
			default:
				// Same validation and offset maths as kind 0, using the static-settings dialog's
				// own spinner and listener.
				StaticSettingsDialogFragment dialog2 = (StaticSettingsDialogFragment) this.fragment;
				String name2 = this.nameField.getText().toString().trim();
				String durationStr2 = this.durationField.getText().toString().trim();
				String heightStr2 = this.heightField.getText().toString().trim();
				if (TextUtils.isEmpty(name2) || TextUtils.isEmpty(durationStr2) || TextUtils.isEmpty(heightStr2)) {
					Toast.makeText(dialog2.requireContext(), "Completa tutti i campi (Name point/track, Duration, Instrument height)", Toast.LENGTH_SHORT).show();
					return;
				}
				int duration2;
				double height2;
				try {
					duration2 = Integer.parseInt(durationStr2);
					height2 = Double.parseDouble(heightStr2);
					if (duration2 <= 0 || height2 <= 0.0d) {
						throw new NumberFormatException();
					}
				} catch (NumberFormatException e2) {
					Toast.makeText(dialog2.requireContext(), "Inserisci numeri positivi (altezza > 0 m)", Toast.LENGTH_SHORT).show();
					return;
				}
				MeasuredLabel label = (MeasuredLabel) dialog2.spinner.getSelectedItem();
				if (label != null) {
					// Same millimetre-to-metre addition, taken from the label's millimeters field.
					height2 += label.millimeters / 1000.0d;
				}
				boolean soundOn2 = this.soundCheck.isChecked();
				boolean vibrationOn2 = this.vibrationCheck.isChecked();
				if (dialog2.listener != null) {
					dialog2.listener.onStaticSettingsSet(name2, duration2, soundOn2, vibrationOn2, height2);
				}
				dialog2.dismiss();
				return;
		}
	}
}
