package com.example.rawx;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * The app's name and what it does. Callers show it with the tag "AboutDialog" and look that tag
 * up first, so repeated taps open it once.
 */
public class AboutDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage("Records the raw data (UBX) of a GNSS receiver connected over Bluetooth, "
                        + "USB or TCP, in Static/Kinematic or Stop&Go sessions.\n\n"
                        + "Each session is saved in Downloads as a .ubx file with a CSV of its points "
                        + "and heights, and can be shared as a zip.")
                .setPositiveButton("Close", null)
                .create();
    }
}
