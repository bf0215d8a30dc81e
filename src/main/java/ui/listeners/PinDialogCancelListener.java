/*
 * Cancels the dialog when pressed, which also invokes any cancel listener attached to the dialog.
 */
package ui.listeners;

import android.content.DialogInterface;

/*
 * Cancels the dialog
 */
public final class PinDialogCancelListener implements DialogInterface.OnClickListener {

	public PinDialogCancelListener() {
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		dlg.cancel();
	}
}
