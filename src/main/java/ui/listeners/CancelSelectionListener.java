/*
 * Cancels the dialog on a button press; cancelling also runs any cancel listener set on the
 * dialog.
 */
package ui.listeners;

import android.content.DialogInterface;

/*
 * Cancels the dialog
 */
public final class CancelSelectionListener implements DialogInterface.OnClickListener {

	public CancelSelectionListener() {
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		dlg.cancel();
	}
}
