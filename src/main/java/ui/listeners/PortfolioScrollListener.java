package ui.listeners;

import android.view.View;
import android.widget.AbsListView;

import com.talvenor.invest.ui.PortfolioActivity;

public final class PortfolioScrollListener implements AbsListView.OnScrollListener {
	public final PortfolioActivity activity;

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The add button is shown only while the first row is the top visible item.
		activity.fabAdd.setVisibility(firstVisibleItem == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state change, such as start or stop, shows the button again.
		activity.fabAdd.setVisibility(View.VISIBLE);
	}

	public PortfolioScrollListener(PortfolioActivity activity) {
		this.activity = activity;
	}
}
