/*
 * Handles a click by returning the asset to the active state and then opening the given event in
 * the editor.
 */
package ui.listeners;

import android.view.View;

import app.model.Record;

import com.talvenor.invest.ui.EventActivity;
import com.talvenor.invest.ui.Program;

/*
 * Un-archives the asset and opens the event for editing
 */
public final class EventDeleteClickListener implements View.OnClickListener {

	public final EventActivity activity;
	public final Record item;
	public final int eventId;

	public EventDeleteClickListener(final EventActivity activity, final Record item, final int eventId) {
		this.activity = activity;
		this.item = item;
		this.eventId = eventId;
	}

	@Override
	public final void onClick(View view) {

		item.archived = false;
		// The cleared archive flag is saved before the editor opens, so the change is stored even
		// if editing is abandoned.
		Program.database.updateAsset(item);
		EventActivity.editEvent(activity, eventId);
	}
}
