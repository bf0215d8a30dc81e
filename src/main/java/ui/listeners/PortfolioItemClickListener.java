/*
 * Opens the portfolio editor for a tapped list row, passing the row id as portfolioId and asking
 * for a result under request code 5.
 */
package ui.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.talvenor.invest.ui.EditPortActivity;
import com.talvenor.invest.ui.PortfolioActivity;

public final class PortfolioItemClickListener implements AdapterView.OnItemClickListener {
	public final PortfolioActivity activity;

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, EditPortActivity.class);
		// The long row id is cast to int, so the extra is stored as an int.
		intent.putExtra("portfolioId", (int) id);
		activity.startActivityForResult(intent, 5);
	}

	public PortfolioItemClickListener(PortfolioActivity activity) {
		this.activity = activity;
	}
}
