/*
 * Builds the static-setup form as a plain AlertDialog from the rtk_static_setup layout. The
 * confirm button's click goes to a DialogButtonListener holding this fragment, the three input
 * fields and the mode value 1.
 */
package com.example.rawx;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.connection.DialogButtonListener;

public class StaticRecordingDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // Inflated with no parent because AlertDialog attaches the view itself through setView.
        View view = inflater.inflate(R.layout.rtk_static_setup, null);

        // The local names differ from the view ids; the listener gets the duration, interval and
        // elevation fields, in that order.
        EditText nameInput = view.findViewById(R.id.staticDurationInput);
        EditText durationInput = view.findViewById(R.id.staticIntervalInput);
        EditText heightInput = view.findViewById(R.id.staticElevationInput);
        Button startBtn = view.findViewById(R.id.btnConfirmStatic);

        startBtn.setOnClickListener(new DialogButtonListener(this, nameInput, durationInput, heightInput, 1));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(view);

        return builder.create();
    }
}
