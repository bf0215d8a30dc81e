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
		// A zero price, or an account of the transaction, leaves the quotes untouched, but
		// recalculation still runs.
		if (activity.transaction.price != 0.0 && assetId == activity.transaction.assetId) {
			final Timed quote = Program.database.getLatestQuote(assetId);
			if(quote == null || InvestUtils.compareDates(quote.date, activity.transaction.date) > 0) {

				// When a latest quote exists, that object is reused and its fields are
				// overwritten.
				final Timed transactionQuote = (quote == null) ? new Timed() : quote;
				// Transaction prices and quotes both refer to batches of the asset's scale units.
				transactionQuote.assetId = assetId;
				transactionQuote.date = activity.transaction.date;
				transactionQuote.price = activity.transaction.price;
				Program.database.saveQuote(transactionQuote);
			}
		}

		InvestUtils.recalculate(assetId);

		final Intent event = new Intent("com.talvenor.invest.event.DATA_MODIFIED");
		activity.sendBroadcast(event);
	}
}
