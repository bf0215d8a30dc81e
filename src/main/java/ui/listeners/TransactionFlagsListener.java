package ui.listeners;

import android.content.DialogInterface;

import app.model.Flags;

import com.talvenor.invest.ui.TransactionActivity;

/*
 * Applies the checkbox choices to the transaction filter
 * and refreshes the list
 */
public final class TransactionFlagsListener implements DialogInterface.OnClickListener {

	public final TransactionActivity activity;
	public final boolean[] flags;

	public TransactionFlagsListener(final TransactionActivity activity, final boolean[] flags) {

		this.activity = activity;
		this.flags = flags;
	}

	@Override
	public final void onClick(final DialogInterface dlg, final int which) {
		final Flags filter = activity.filter;
		// Set the flags; a shorter array leaves the remaining ones unchanged
		try {
			// Flags are assigned in order, so a four-element array sets the first four before the
			// exception; entries past the seventh are ignored.
			filter.first = flags[0];
			filter.second = flags[1];
			filter.third = flags[2];
			filter.fourth = flags[3];
			filter.fifth = flags[4];
			filter.sixth = flags[5];
			filter.seventh = flags[6];
		} catch (Exception e) {
		}
		// Refreshes even when the array was short.
		activity.refresh(true);
	}
}
