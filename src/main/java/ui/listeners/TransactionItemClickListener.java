/*
 * Opens the tapped transaction row in the transaction editor.
 */
package ui.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.talvenor.invest.ui.TransactionActivity;

/*
 * Process clicks on list items in the transaction screen
 */
public final class TransactionItemClickListener implements AdapterView.OnItemClickListener {

	public final TransactionActivity activity;

	public TransactionItemClickListener(final TransactionActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parentView, final View selectedItem, final int position,
			final long rowId) {
		// Every click is passed on, with the row id narrowed to int serving as the transaction id;
		// no id value is filtered out.
		TransactionActivity.editTransaction(activity, (int) rowId);
	}
}
