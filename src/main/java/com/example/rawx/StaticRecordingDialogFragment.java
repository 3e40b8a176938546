package com.example.rawx;

import G.j_2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import f.d_2;

import app.connection.DialogButtonListener;

public class StaticRecordingDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(D());
        // The parent is null because the view goes to the dialog builder rather than into a
        // container.
        View view = inflater.inflate(R.layout.rtk_static_setup, null);

        EditText durationInput = view.findViewById(R.id.staticDurationInput);
        EditText intervalInput = view.findViewById(R.id.staticIntervalInput);
        EditText cutoffInput = view.findViewById(R.id.staticElevationInput);
        Button startBtn = view.findViewById(R.id.btnConfirmStatic);

        // The listener holds the input views themselves, so it reads their text when the button is
        // clicked, not when the dialog is built.
        startBtn.setOnClickListener(new DialogButtonListener(this, durationInput, intervalInput, cutoffInput, 1));

        j_2 builder = new j_2(D());
        ((d_2) builder.b).q = view;

        return builder.a();
    }
}
