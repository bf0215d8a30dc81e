/*
 * Runs when the user confirms editing a transaction whose asset is archived. It clears the
 * record's archived flag and saves it with Program.database.updateAsset, then
 * TransactionActivity.editTransaction opens the transaction id captured at construction.
 */
package ui.listeners;

import android.view.View;

import app.model.Record;

import com.talvenor.invest.ui.TransactionActivity;
import com.talvenor.invest.ui.Program;

/*
 * Un-archives the asset and opens the transaction for editing
 */
public final class ArchivedEditConfirmListener implements View.OnClickListener {

	public final TransactionActivity activity;
	public final Record item;
	public final int transactionId;

	public ArchivedEditConfirmListener(final TransactionActivity activity, final Record item, final int transactionId) {
		this.activity = activity;
		this.item = item;
		this.transactionId = transactionId;
	}

	@Override
	public final void onClick(View view) {
		item.archived = false;
		Program.database.updateAsset(item);
		TransactionActivity.editTransaction(activity, transactionId);
	}
}
