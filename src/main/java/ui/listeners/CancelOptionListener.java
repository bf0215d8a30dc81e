/*
 * Cancels the dialog when the button is pressed, which also fires any cancel listener registered
 * on the dialog.
 */
package ui.listeners;

import android.content.DialogInterface;

/*
 * Cancels the dialog
 */
public final class CancelOptionListener implements DialogInterface.OnClickListener {

	public CancelOptionListener() {
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		dlg.cancel();
	}
}
