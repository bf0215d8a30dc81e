/*
 * Runs the recalculation for one asset off the calling thread, then broadcasts a data-modified
 * intent through the activity.
 */
package ui.listeners;

import android.content.Intent;

import app.util.InvestUtils;

import com.talvenor.invest.ui.EditQuoteActivity;

/*
 * Recalculates in its own thread and announces the modified data
 */
public final class QuoteUpdateThread extends Thread {

	public final int assetId;
	public final EditQuoteActivity activity;

	public QuoteUpdateThread(final EditQuoteActivity activity, final int assetId) {

		this.activity = activity;
		this.assetId = assetId;
	}

	@Override
	public final void run() {

		InvestUtils.recalculate(assetId);

		// Sent only after recalculation finishes, so receivers see the updated figures.
		final Intent event = new Intent("com.talvenor.invest.event.DATA_MODIFIED");
		activity.sendBroadcast(event);
	}
}
