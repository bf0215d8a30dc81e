/*
 * Cancels the dialog on click; any OnCancelListener set on it then runs.
 */
package ui.listeners;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
