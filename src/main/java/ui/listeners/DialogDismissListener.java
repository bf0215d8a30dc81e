/*
 * Dismisses the dialog given at construction when its view is clicked; unlike cancelling,
 * dismissal does not call a cancel listener.
 */
package ui.listeners;

import android.app.Dialog;
import android.view.View;

/*
 * Event handler for closing a dialog
 */
public final class DialogDismissListener implements View.OnClickListener {

	public final Dialog dialog;

	public DialogDismissListener(final Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}
}
