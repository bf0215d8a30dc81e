/*
 * Opens the alert editor for a tapped list row. The adapter's long row id, narrowed to int, is
 * used as the alert id, and the position argument is ignored.
 */
package ui.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.talvenor.invest.ui.AlertActivity;

/*
 * Opens the clicked alert for editing
 */
public final class AlertItemClickListener implements AdapterView.OnItemClickListener {

	public final AlertActivity activity;

	public AlertItemClickListener(final AlertActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parentView, final View listItem, final int position,
			final long id) {
		AlertActivity.editAlert(activity, (int) id);
	}
}
