/*
 * Runs when the user confirms editing an alert whose asset is archived. It clears the record's
 * archived flag and saves the record through Program.database.updateAsset, and only after that
 * opens the editor for the alert id captured at construction.
 */
package ui.listeners;

import android.view.View;

import app.model.Record;

import com.talvenor.invest.ui.AlertActivity;
import com.talvenor.invest.ui.Program;

/*
 * Un-archives the asset and opens the alert for editing
 */
public final class AlertConfirmCallback implements View.OnClickListener {

	public final AlertActivity activity;
	public final Record item;
	public final int alertId;

	public AlertConfirmCallback(final AlertActivity activity, final Record item, final int alertId) {
		this.activity = activity;
		this.item = item;
		this.alertId = alertId;
	}

	@Override
	public final void onClick(View view) {
		item.archived = false;
		Program.database.updateAsset(item);
		AlertActivity.editAlert(activity, alertId);
	}
}
