package app.connection;

import android.view.View;
import android.widget.AdapterView;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

import k.F0_2;
import k.t0;

/**
 * Owner type depends on mode: CountdownDialogFragment for 0, StaticSettingsDialogFragment for 1,
 * F0_2 otherwise.
 */
public final class SelectionListener implements AdapterView.OnItemSelectedListener {
    public final Object owner;
    public final int mode;

    public SelectionListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        switch (mode) {
            case 0:
                CountdownDialogFragment countdownDialogFragment = (CountdownDialogFragment) owner;
                // While the flag is set, every selection event leads to refreshSpinnerSelection;
                // unflagged selections do nothing here.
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
            default:
                // -1 is AdapterView.INVALID_POSITION. Only a real position unhides the list
                // selection.
                if (i != -1) {
                    t0 dropDownList = ((F0_2) owner).c;
                    // The field c may be null, so it is checked before use.
                    if (dropDownList != null) {
                        dropDownList.setListSelectionHidden(false);
                    }
                }
                break;
        }
    }

    private void handleSelectionChange(AdapterView<?> adapterView) {
    }

    private void handleEmptySelection(AdapterView<?> adapterView) {
    }

    private void handleSelectionCleared(AdapterView<?> adapterView) {
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
        // No action in any mode
    }
}
