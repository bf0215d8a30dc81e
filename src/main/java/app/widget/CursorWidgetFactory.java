/*
 * Shared base for cursor-backed widget list factories: subclasses load cursor in onDataSetChanged
 * and build rows, while this class derives count and ids from it and closes it on destroy.
 */
package app.widget;

import android.content.Context;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

public abstract class CursorWidgetFactory implements RemoteViewsService.RemoteViewsFactory
{
	public Context context;
	public Cursor cursor;

	public final void onCreate()
	{
	}

	public final void onDestroy()
	{
		if (this.cursor != null)
		{
			this.cursor.close();
		}
	}

	public final int getCount()
	{
		return (this.cursor == null ? 0 : this.cursor.getCount());
	}

	public final int getViewTypeCount()
	{
		return 1;
	}

	public final long getItemId(int position)
	{
		// Falls back to the position as id when the cursor cannot move there.
		return (this.cursor.moveToPosition(position) ? this.cursor.getLong(0) : position);
	}

	public final boolean hasStableIds()
	{
		return true;
	}

	public final RemoteViews getLoadingView()
	{
		return null;
	}
}
