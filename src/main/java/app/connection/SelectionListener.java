/*
 * Responds to offset spinner selections by re-syncing the owning fragment's spinner, but only
 * while its ignoreNextSelection flag is set; otherwise a selection has no effect here.
 */
package app.connection;

import android.view.View;
import android.widget.AdapterView;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

/**
 * Owner type depends on mode: CountdownDialogFragment for 0, StaticSettingsDialogFragment for 1.
 */
public final class SelectionListener implements AdapterView.OnItemSelectedListener {
    public final Object owner;
    public final int mode;

    public SelectionListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Modes other than 0 and 1 match neither case and do nothing.
        switch (mode) {
            case 0:
                CountdownDialogFragment countdownDialogFragment = (CountdownDialogFragment) owner;
                // DialogDismissListener sets this flag when the offset popup closes; any selection
                // made while it is set calls refreshSpinnerSelection.
                if (countdownDialogFragment.ignoreNextSelection) {
                    countdownDialogFragment.refreshSpinnerSelection();
                }
                break;
            case 1:
                StaticSettingsDialogFragment staticSettingsDialogFragment = (StaticSettingsDialogFragment) owner;
                if (staticSettingsDialogFragment.ignoreNextSelection) {
                    staticSettingsDialogFragment.refreshSpinnerSelection();
                }
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
        // No action in any mode
    }
}
