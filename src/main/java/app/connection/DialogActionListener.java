/*
 * Handles clicks with one listener whose action is picked by kind; target and payload are cast to
 * whatever that case expects, and a mismatched pairing fails with ClassCastException at click
 * time. Kind 0 and the default build the same YES/NO delete confirmation: kind 0 for an
 * AntennaOffset in a CountdownDialogFragment, the default for a MeasuredLabel in a
 * StaticSettingsDialogFragment. Kinds 1 and 4 lock a connect button and run a DelayedTask a second
 * later. Kinds 2 and 5 remove a saved device and rebuild the list, kind 3 wipes all saved devices,
 * and kind 6 hands its dialog to MainActivity.stopAndGoBack.
 */
package app.connection;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.task.DelayedTask;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.DeviceListDialogFragment;
import com.example.rawx.DeviceManagementDialogFragment;
import com.example.rawx.MainActivity;
import com.example.rawx.StaticSettingsDialogFragment;
import com.example.rawx.R;

public final class DialogActionListener implements View.OnClickListener {
	/**
	 * Selects the branch in onClick(); any value other than 0 to 6 takes the default branch.
	 */
	public final int kind;
	public final Object target;
	public final Object payload;

	/**
	 * Stores the button as payload and does not keep the device argument, so this form suits kinds
	 * whose payload is a Button, such as 1 and 4.
	 */
	public DialogActionListener(DialogFragment fragment, Button button, SavedDevice device, int kind) {
		this.kind = kind;
		this.target = fragment;
		this.payload = button;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		switch (this.kind) {
			case 0:
				CountdownDialogFragment fragment = (CountdownDialogFragment) this.target;
				AntennaOffset offset = (AntennaOffset) this.payload;
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(), R.style.DeleteConfirmDialog);
				LinearLayout linearLayout = new LinearLayout(fragment.requireContext());
				// Vertical column with children centred horizontally, 24 dp padding and at least
				// 280 dp wide.
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setBackgroundResource(R.drawable.delete_confirm_bg);
				linearLayout.setPadding(fragment.dpToPx(24), fragment.dpToPx(24), fragment.dpToPx(24), fragment.dpToPx(24));
				linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				linearLayout.setMinimumWidth(fragment.dpToPx(280));
				TextView titleView = new TextView(fragment.requireContext());
				titleView.setText("Delete \"" + offset.name + "\"?");
				titleView.setTextSize(18.0f);
				titleView.setTextColor(Color.WHITE);
				titleView.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// 8 dp above the title and 24 dp between it and the button row.
				titleParams.setMargins(0, fragment.dpToPx(8), 0, fragment.dpToPx(24));
				titleView.setLayoutParams(titleParams);
				linearLayout.addView(titleView);
				LinearLayout buttonLayout = new LinearLayout(fragment.requireContext());
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonLayoutParams.setMargins(0, 0, 0, fragment.dpToPx(8));
				buttonLayout.setLayoutParams(buttonLayoutParams);
				Button yesButton = new Button(fragment.requireContext());
				yesButton.setText("YES");
				yesButton.setTextColor(Color.WHITE);
				yesButton.setTextSize(16.0f);
				yesButton.setBackgroundResource(R.drawable.button_ok);
				// Width 0 with weight 1 on both buttons splits the row evenly between YES and NO,
				// with a 16 dp spacer between them.
				LinearLayout.LayoutParams yesButtonParams = new LinearLayout.LayoutParams(0, fragment.dpToPx(48), 1.0f);
				yesButton.setLayoutParams(yesButtonParams);
				buttonLayout.addView(yesButton);
				View spacer = new View(fragment.requireContext());
				spacer.setLayoutParams(new LinearLayout.LayoutParams(fragment.dpToPx(16), 0));
				buttonLayout.addView(spacer);
				Button noButton = new Button(fragment.requireContext());
				noButton.setText("NO");
				noButton.setTextColor(Color.WHITE);
				noButton.setTextSize(16.0f);
				noButton.setBackgroundResource(R.drawable.button_no);
				LinearLayout.LayoutParams noButtonParams = new LinearLayout.LayoutParams(0, fragment.dpToPx(48), 1.0f);
				noButton.setLayoutParams(noButtonParams);
				buttonLayout.addView(noButton);
				linearLayout.addView(buttonLayout);
				builder.setView(linearLayout);
				// Created before the buttons get their listeners, because YES and NO both receive
				// this dialog so they can dismiss it.
				AlertDialog confirmDialog = builder.create();
				if (confirmDialog.getWindow() != null) {
					// getWindow() can be null, hence the check. A transparent window background
					// leaves the layout's delete_confirm_bg as the visible background.
					confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				// YES deletes through DeleteClickListener kind 0; NO only dismisses.
				yesButton.setOnClickListener(new DeleteClickListener(fragment, offset, confirmDialog, 0));
				noButton.setOnClickListener(new DismissClickListener(confirmDialog, 0));
				confirmDialog.show();
				return;
			case 1:
				DeviceListDialogFragment deviceListFragment = (DeviceListDialogFragment) this.target;
				Button connectButton = (Button) this.payload;
				// Disabled at once, so a second tap cannot start another connect during the 1 s
				// before DelayedTask kind 8 runs on the main thread.
				connectButton.setEnabled(false);
				connectButton.setText("CONNECTING...");
				connectButton.setBackgroundResource(R.drawable.button_check);
				new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(8, deviceListFragment), 1000L);
				return;
			case 2:
				DeviceListDialogFragment listFragment = (DeviceListDialogFragment) this.target;
				// The payload must be the SavedDevice here. The list is then rebuilt inside
				// R.id.dialog_content; requireView() throws IllegalStateException if the fragment
				// has no view.
				listFragment.deviceStore.removeDevice((SavedDevice) this.payload);
				Toast.makeText(listFragment.requireContext(), "Device removed", Toast.LENGTH_SHORT).show();
				listFragment.populateDeviceList(listFragment.requireView().findViewById(R.id.dialog_content));
				return;
			case 3:
				DeviceManagementDialogFragment mgmtFragment = (DeviceManagementDialogFragment) this.target;
				try {
					Log.d("DeviceManager", "Clearing all saved devices");
					((SharedPreferences) mgmtFragment.deviceStore.holder).edit().clear().apply();
					Log.d("DeviceManager", "Successfully cleared all saved devices");
				} catch (Exception e) {
					Log.e("DeviceManager", "Error clearing devices", e);
				}
				// Shown even when clearing threw, since the exception is only logged; the payload
				// is the LinearLayout that gets repopulated.
				Toast.makeText(mgmtFragment.requireContext(), "All devices cleared", Toast.LENGTH_SHORT).show();
				mgmtFragment.populateDeviceList((LinearLayout) this.payload);
				return;
			case 4:
				DeviceManagementDialogFragment managementFragment = (DeviceManagementDialogFragment) this.target;
				Button connectButton2 = (Button) this.payload;
				connectButton2.setEnabled(false);
				connectButton2.setText("CONNECTING...");
				connectButton2.setBackgroundResource(R.drawable.button_check);
				// Same as kind 1, but for the management dialog, and it runs DelayedTask kind 9.
				new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(9, managementFragment), 1000L);
				return;
			case 5:
				DeviceManagementDialogFragment mgmtFragment2 = (DeviceManagementDialogFragment) this.target;
				mgmtFragment2.deviceStore.removeDevice((SavedDevice) this.payload);
				Toast.makeText(mgmtFragment2.requireContext(), "Device removed", Toast.LENGTH_SHORT).show();
				// Same as kind 2, but it rebuilds R.id.device_manager_content.
				mgmtFragment2.populateDeviceList(mgmtFragment2.requireView().findViewById(R.id.device_manager_content));
				return;
			case 6:
				// Here the target is the MainActivity and the payload an androidx AlertDialog, not
				// the platform AlertDialog used by the other cases.
				androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) this.payload;
				MainActivity.stopAndGoBack((MainActivity) this.target, dialog, view);
				return;
			default:
				// Mirrors kind 0 for a MeasuredLabel; only the title text and the listener kinds
				// differ (DeleteClickListener kind 1, DismissClickListener kind 2).
				StaticSettingsDialogFragment fragment2 = (StaticSettingsDialogFragment) this.target;
				MeasuredLabel label = (MeasuredLabel) this.payload;
				AlertDialog.Builder builder2 = new AlertDialog.Builder(fragment2.requireContext(), R.style.DeleteConfirmDialog);
				LinearLayout linearLayout4 = new LinearLayout(fragment2.requireContext());
				linearLayout4.setOrientation(LinearLayout.VERTICAL);
				linearLayout4.setBackgroundResource(R.drawable.delete_confirm_bg);
				linearLayout4.setPadding(fragment2.dpToPx(24), fragment2.dpToPx(24), fragment2.dpToPx(24), fragment2.dpToPx(24));
				linearLayout4.setGravity(Gravity.CENTER_HORIZONTAL);
				linearLayout4.setMinimumWidth(fragment2.dpToPx(280));
				TextView titleView2 = new TextView(fragment2.requireContext());
				titleView2.setText("Delete \"" + label.label + "\"?");
				titleView2.setTextSize(18.0f);
				titleView2.setTextColor(Color.WHITE);
				titleView2.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams titleParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				titleParams2.setMargins(0, fragment2.dpToPx(8), 0, fragment2.dpToPx(24));
				titleView2.setLayoutParams(titleParams2);
				linearLayout4.addView(titleView2);
				LinearLayout buttonLayout2 = new LinearLayout(fragment2.requireContext());
				buttonLayout2.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout2.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams buttonLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonLayoutParams2.setMargins(0, 0, 0, fragment2.dpToPx(8));
				buttonLayout2.setLayoutParams(buttonLayoutParams2);
				Button yesButton2 = new Button(fragment2.requireContext());
				yesButton2.setText("YES");
				yesButton2.setTextColor(Color.WHITE);
				yesButton2.setTextSize(16.0f);
				yesButton2.setBackgroundResource(R.drawable.button_ok);
				LinearLayout.LayoutParams yesButtonParams2 = new LinearLayout.LayoutParams(0, fragment2.dpToPx(48), 1.0f);
				yesButton2.setLayoutParams(yesButtonParams2);
				buttonLayout2.addView(yesButton2);
				View spacer2 = new View(fragment2.requireContext());
				spacer2.setLayoutParams(new LinearLayout.LayoutParams(fragment2.dpToPx(16), 0));
				buttonLayout2.addView(spacer2);
				Button noButton2 = new Button(fragment2.requireContext());
				noButton2.setText("NO");
				noButton2.setTextColor(Color.WHITE);
				noButton2.setTextSize(16.0f);
				noButton2.setBackgroundResource(R.drawable.button_no);
				LinearLayout.LayoutParams noButtonParams2 = new LinearLayout.LayoutParams(0, fragment2.dpToPx(48), 1.0f);
				noButton2.setLayoutParams(noButtonParams2);
				buttonLayout2.addView(noButton2);
				linearLayout4.addView(buttonLayout2);
				builder2.setView(linearLayout4);
				AlertDialog confirmDialog2 = builder2.create();
				if (confirmDialog2.getWindow() != null) {
					confirmDialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				yesButton2.setOnClickListener(new DeleteClickListener(fragment2, label, confirmDialog2, 1));
				noButton2.setOnClickListener(new DismissClickListener(confirmDialog2, 2));
				confirmDialog2.show();
				return;
		}
	}

	/**
	 * General form: target and payload are stored untyped and cast in onClick() according to kind.
	 */
	public DialogActionListener(Object target, int kind, Object payload) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}
}
