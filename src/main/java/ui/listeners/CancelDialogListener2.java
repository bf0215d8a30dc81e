package ui.listeners;

import android.content.DialogInterface;

/*
 * Cancels the dialog
 */
public final class CancelDialogListener2 implements DialogInterface.OnClickListener {

	public CancelDialogListener2() {
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		// cancel() also invokes the dialog's cancel listener, unlike dismiss().
		dlg.cancel();
	}
}
