/*
 * Opens the event behind a tapped list row in the editor, using the row id as the event id.
 */
package ui.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.EventActivity;

/*
 * List item click event handler
 */
public final class EventItemClickListener implements AdapterView.OnItemClickListener {

	public final EventActivity activity;

	public EventItemClickListener(final EventActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parentView, final View listItem, final int position,
			final long id) {

		// A row id of 0 is not editable and only shows a message; any other id is narrowed to int
		// and opened.
		if (id == 0) {
			Toast.makeText(activity, R.string.cannot_edit_event, Toast.LENGTH_LONG).show();
		} else {
			EventActivity.editEvent(activity, (int) id);
		}
	}
}
