/*
 * Cancels the clicked dialog, so it is treated as cancelled rather than just dismissed.
 */
package ui.listeners;

import android.content.DialogInterface;

public final class CancelDialogOnClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
