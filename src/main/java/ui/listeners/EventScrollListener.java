/*
 * Shows the activity's add button only while the list sits at its top row, and brings the button
 * back whenever the scroll state changes.
 */
package ui.listeners;

import android.view.View;
import android.widget.AbsListView;

import com.talvenor.invest.ui.EventActivity;

/*
 * Scroll-position handling for events
 */
public final class EventScrollListener implements AbsListView.OnScrollListener {

	public final EventActivity activity;

	public EventScrollListener(final EventActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount) {

		// With row 0 first on screen the button shows; after scrolling so that row 3 is first, it
		// hides.
		activity.addButton.setVisibility(firstVisibleItem == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
		// Any state change shows the button again until the next onScroll call hides it.
		activity.addButton.setVisibility(View.VISIBLE);
	}
}
