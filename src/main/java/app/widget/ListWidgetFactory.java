/*
 * Supplies rows for two list widgets chosen by mode: 0 lists events, any other value lists news.
 * onDataSetChanged closes the current cursor and queries the matching data, and getViewAt builds a
 * row from the cursor row at a position with a title, a formatted date and a tap fill-in intent.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.Program;

import app.base.CursorUtils;
import format.NumberFormatter;

import java.util.Date;

public final class ListWidgetFactory extends CursorWidgetFactory
{
	/**
	 * Fixed at construction; every switch in this class tests it the same way, so one factory
	 * never mixes news and event rows.
	 */
	public final int mode;

	public ListWidgetFactory(Context context, int mode)
	{
		this.mode = mode;

		// Both branches only store the context.
		switch (this.mode)
		{
			default:
			{
				this.context = context;

				break;
			}

			case 0:
			{
				this.context = context;

				break;
			}
		}
	}

	public final void onDataSetChanged()
	{
		switch (this.mode)
		{
			default:
			{
				if (this.cursor != null)
				{
					this.cursor.close();
				}

				// Any non-zero mode reads news; the cursor is replaced only after the old one is
				// closed.
				this.cursor = Program.database.queryNews(0);

				break;
			}

			case 0:
			{
				if (this.cursor != null)
				{
					this.cursor.close();
				}

				this.cursor = Program.database.queryEvents(0, false, false, false, false, false, null);

				break;
			}
		}
	}

	public final RemoteViews getViewAt(int position)
	{
		RemoteViews rvItem = null;

		switch (this.mode)
		{
			default:
			{
				// Returns null for an invalid position, a missing cursor or a position the cursor
				// cannot reach.
				if ((position != AdapterView.INVALID_POSITION) && (this.cursor != null) && (this.cursor.moveToPosition(position)))
				{
					rvItem = new RemoteViews(this.context.getPackageName(), R.layout.news_widget_list_item);

					String title = CursorUtils.getString(this.cursor, "title");
					Date date = CursorUtils.getDate(this.cursor, "date");
					String link = CursorUtils.getString(this.cursor, "link");

					rvItem.setTextViewText(R.id.tvTitle, title);
					rvItem.setTextViewText(R.id.tvDate, NumberFormatter.formatDate(this.context, date, 4, true));

					// News rows without a link get no fill-in intent.
					if (link != null)
					{
						Intent launchIntent = new Intent();
						launchIntent.setData(Uri.parse(link));

						rvItem.setOnClickFillInIntent(R.id.widgetItemContainer, launchIntent);
					}
				}

				break;
			}

			case 0:
			{
				if ((position != AdapterView.INVALID_POSITION) && (this.cursor != null) && (this.cursor.moveToPosition(position)))
				{
					rvItem = new RemoteViews(this.context.getPackageName(), R.layout.agenda_widget_list_item);

					String title = CursorUtils.getString(this.cursor, "title");
					String company = CursorUtils.getString(this.cursor, "Name");
					Date date = CursorUtils.getDate(this.cursor, "date");

					// When the event has a linked name the title is prefixed, so name "N" and
					// title "T" give "N - T".
					if (company != null)
					{
						title = company + " - " + title;
					}

					rvItem.setTextViewText(R.id.tvDate, NumberFormatter.formatDate(this.context, date, 1, true));
					rvItem.setTextViewText(R.id.tvTitle, title);

					Intent launchIntent = new Intent();
					launchIntent.putExtra("eventId", CursorUtils.getInt(this.cursor, "_id"));

					rvItem.setOnClickFillInIntent(R.id.widgetItemContainer, launchIntent);
				}

				break;
			}
		}

		return rvItem;
	}
}
