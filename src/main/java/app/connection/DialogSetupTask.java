/*
 * Runs a deferred setup step on a CountdownDialogFragment. Kind 0 attaches a dismiss listener to
 * the offset spinner's dropdown popup; any other kind marks the spinner ready and refreshes its
 * selection once.
 */
package app.connection;

import android.widget.ListPopupWindow;
import android.widget.Spinner;

import com.example.rawx.CountdownDialogFragment;

import java.lang.reflect.Field;

public final class DialogSetupTask implements Runnable {
	public final int kind;
	public final CountdownDialogFragment fragment;

	public DialogSetupTask(CountdownDialogFragment fragment, int kind) {
		this.kind = kind;
		this.fragment = fragment;
	}

	@Override // java.lang.Runnable
	public final void run() {
		switch (this.kind) {
			case 0:
				// The spinner's popup is private, so its dismiss listener is attached via reflection
				try {
					Field popupField = Spinner.class.getDeclaredField("mPopup");
					popupField.setAccessible(true);
					Object popup = popupField.get(this.fragment.offsetSpinner);
					// When the spinner's popup is not a ListPopupWindow, no listener is attached;
					// reflection failures are only printed.
					if (popup instanceof ListPopupWindow) {
						((ListPopupWindow) popup).setOnDismissListener(new DialogDismissListener(this.fragment, 0));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			default:
				// spinnerReady makes the refresh happen only on the first run.
				if (!this.fragment.spinnerReady) {
					this.fragment.spinnerReady = true;
					this.fragment.refreshSpinnerSelection();
				}
				return;
		}
	}
}
