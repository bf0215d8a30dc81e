/*
 * Cancels the dialog whose button was pressed, which also fires its cancel listener.
 */
package ui.listeners;

import android.content.DialogInterface;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
