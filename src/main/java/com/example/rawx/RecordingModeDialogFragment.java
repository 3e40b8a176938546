package com.example.rawx;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.connection.DialogKeyListener;
import app.connection.RecordingModeClickListener;
import app.connection.RecordingModeListener;

import androidx.core.content.ContextCompat;

/**
 * DialogFragment for recording mode selection and initialization
 */
public class RecordingModeDialogFragment extends DialogFragment {

    /**
     * This can be assigned before attachment. onAttach fills it from the activity only when it is still
     * null, so an earlier assignment wins.
     */
    public RecordingModeListener hostListener;



    public RecordingModeDialogFragment() {
        // Required empty constructor
    }

    public RecordingModeDialogFragment(int i) {}



    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);
        // If the activity does not implement RecordingModeListener and nothing was set beforehand,
        // hostListener stays null.
        if (hostListener == null && activity instanceof RecordingModeListener) {
            hostListener = (RecordingModeListener) activity;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_recording_modes, container, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Make dialog fill the entire screen
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Set background to solid black
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Style the mode buttons
        Button btn1 = view.findViewById(R.id.recordingModeBtn1);  // Static/Kinematic
        Button btn2 = view.findViewById(R.id.recordingModeBtn2);  // Stop&Go
        Button btn3 = view.findViewById(R.id.recordingModeBtn3);

        styleButton(btn1, "Static/Kinematic");
        styleButton(btn2, "Stop&Go");
        // The third button is optional. When present, it is hidden but still gets listener code 0.
        if (btn3 != null) {
            // Third button stays hidden
            btn3.setVisibility(View.GONE);
            btn3.setOnClickListener(new RecordingModeClickListener(this, 0));
        }

        // Set up button click listeners
        btn1.setOnClickListener(new RecordingModeClickListener(this, 1));
        btn2.setOnClickListener(new RecordingModeClickListener(this, 2));
        
        // The buttons card also gets a click listener when present
        View buttonsCard = view.findViewById(R.id.recordingButtonsCard);
        if (buttonsCard != null) {
            buttonsCard.setOnClickListener(new RecordingModeClickListener(this, 3));
        }

    }

    /**
     * Apply terminal button styling to buttons
     */
    public final void styleButton(Button button, String text) {
        // A missing button is skipped silently.
        if (button != null) {
            button.setTextAppearance(requireContext(), R.style.ButtonBase);
            button.setBackgroundResource(R.drawable.terminal_button);
            button.setText(text);
            button.setEnabled(true);
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.monitor_green));
            button.setElevation(0);  // Remove elevation
            button.setStateListAnimator(null);  // Remove any shadow/animation

        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Key events on the dialog go to DialogKeyListener with code 0.
        dialog.setOnKeyListener(new DialogKeyListener(this, 0));

        return dialog;
    }

}
