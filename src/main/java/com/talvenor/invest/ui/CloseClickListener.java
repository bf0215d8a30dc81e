/*
 * Finishes the BrowserActivity it was given when clicked; showUrlDialog passes it as the dialog's
 * second listener.
 */
package com.talvenor.invest.ui;

import android.view.View;

public final class CloseClickListener implements View.OnClickListener {

	private final BrowserActivity activity;

	public CloseClickListener(BrowserActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}

}
