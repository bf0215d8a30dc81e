/*
 * Puts the address of the picked feed into the activity's URL field, then closes the dialog and
 * presses btnAdd.
 */
package ui.listeners;

import android.content.DialogInterface;
import android.widget.TextView;

import com.talvenor.invest.ui.NewsSourcesActivity;

public final class NewsSourceSelectListener implements DialogInterface.OnClickListener {
	public final NewsSourcesActivity activity;
	
	@Override
	public final void onClick(DialogInterface dialog, int index) {
		TextView urlField = activity.edUrl;
		// An entry with a | keeps only the text after the first one, so "Name|addr" gives "addr".
		// Other entries are used whole.
		if (activity.feeds[index].contains("|")) {
			urlField.setText(activity.feeds[index].substring(activity.feeds[index].indexOf("|") + 1));
		}
		else {
			urlField.setText(activity.feeds[index]);
		}

		dialog.dismiss();
		activity.btnAdd.performClick();
	}

	public NewsSourceSelectListener(NewsSourcesActivity activity) {
		this.activity = activity;
	}
}
