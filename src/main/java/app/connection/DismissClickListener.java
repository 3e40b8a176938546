/*
 * Dismisses the dialog it was given when clicked; every kind, including unlisted values, does
 * exactly the same, so kind has no effect on behaviour.
 */
package app.connection;

import android.app.AlertDialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
	public final AlertDialog dialog;
	public final int kind;

	public DismissClickListener(AlertDialog dialog, int kind) {
		this.kind = kind;
		this.dialog = dialog;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View v) {
		switch (this.kind) {
			case 0:
				this.dialog.dismiss();
				return;
			case 1:
				this.dialog.dismiss();
				return;
			case 2:
				this.dialog.dismiss();
				return;
			default:
				this.dialog.dismiss();
				return;
		}
	}
}
