package ui.listeners;

import android.content.Intent;

import app.util.InvestUtils;

import app.model.Timed;

import com.talvenor.invest.ui.EditTransactionActivity;
import com.talvenor.invest.ui.Program;

/*
 * Stores the transaction price as the latest quote when it is newer,
 * then recalculates and announces the modified data
 */
public final class TransactionSaveThread extends Thread {

	public final EditTransactionActivity activity;
	public final int assetId;

	public TransactionSaveThread(final EditTransactionActivity activity, final int assetId) {
		this.activity = activity;
		this.assetId = assetId;
	}

	@Override
	public final void run() {
		// A zero cost, or an account of the transaction, leaves the quotes untouched, but
		// recalculation still runs.
		if (activity.transaction.cost != 0.0 && assetId == activity.transaction.capacity) {
			final Timed quote = Program.database.getLatestQuote(assetId);
			if(quote == null || InvestUtils.compareDates(quote.timestamp, activity.transaction.deadline) > 0) {

				// When a latest quote exists, that object is reused and its fields are
				// overwritten.
				final Timed transactionQuote = (quote == null) ? new Timed() : quote;
				// Transaction prices and quotes both refer to batches of the asset's scale units.
				transactionQuote.sequence = assetId;
				transactionQuote.timestamp = activity.transaction.deadline;
				transactionQuote.offset = activity.transaction.cost;
				Program.database.saveQuote(transactionQuote);
			}
		}

		InvestUtils.recalculate(assetId);

		final Intent event = new Intent("com.talvenor.invest.event.DATA_MODIFIED");
		activity.sendBroadcast(event);
	}
}
