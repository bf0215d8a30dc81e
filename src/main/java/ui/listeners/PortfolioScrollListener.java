/*
 * Shows the add button only while the list's first row is at the top.
 */
package ui.listeners;

import android.view.View;
import android.widget.AbsListView;

public final class PortfolioScrollListener implements AbsListView.OnScrollListener {
	public final View fabAdd;

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		fabAdd.setVisibility(firstVisibleItem == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// A scroll state change shows the button; a following onScroll hides it again if row 0 is
		// off screen.
		fabAdd.setVisibility(View.VISIBLE);
	}

	public PortfolioScrollListener(View fabAdd) {
		this.fabAdd = fabAdd;
	}
}
