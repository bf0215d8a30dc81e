/*
 * Stores the account picked in a single-choice dialog as the default account in the shared
 * preferences.
 */
package ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.talvenor.invest.ui.Program;

import java.util.ArrayList;
import java.util.List;

/*
 * Listener for selection the default account
 */
public final class DefaultAccountListener implements DialogInterface.OnClickListener {

	public final List accountIds;
	
	public DefaultAccountListener(final ArrayList accountIds) {
		this.accountIds = accountIds;
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		// which indexes the list, so the list order must match the dialog's items, and each
		// element must be an Integer.
		final int accountId = (Integer)accountIds.get(which);
		dlg.dismiss();

		final SharedPreferences.Editor editor = Program.prefs.edit();
		editor.putInt("defaultAccount", accountId);
		editor.apply();
	}
}
