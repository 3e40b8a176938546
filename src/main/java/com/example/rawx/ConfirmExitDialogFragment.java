/*
 * Asks the user to confirm leaving the app. It reuses a two-button message layout whose texts are
 * replaced here, and hands both buttons to ConfirmExitClickListener: 0 for exit, 1 for cancel. The
 * dialog uses the CustomDialog style, no title bar and a transparent window, so only the layout's
 * own drawing is visible.
 */
package com.example.rawx;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.connection.ConfirmExitClickListener;

public class ConfirmExitDialogFragment extends DialogFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because it must be in place before onCreateDialog builds
        // the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // size_window is a shared layout, so its message and both button labels are overwritten
        // below.
        View view = inflater.inflate(R.layout.size_window, container, false);
        ((TextView) view.findViewById(R.id.message_text)).setText("Exit the app?");
        Button exitButton = view.findViewById(R.id.ok_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        exitButton.setText("EXIT");
        cancelButton.setText("CANCEL");
        exitButton.setOnClickListener(new ConfirmExitClickListener(this, 0));
        cancelButton.setOnClickListener(new ConfirmExitClickListener(this, 1));
        return view;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it is done here and not in onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The layout draws its own rounded background.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
