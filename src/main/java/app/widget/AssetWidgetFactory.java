/*
 * Builds the rows of a home-screen asset list widget for one widget instance. onDataSetChanged
 * reloads the shared cursor with asset summaries for the portfolio stored under that widget's
 * setting, and reads the showValue flag and list order from preferences. getViewAt then reads the
 * cursor row at a position and fills a RemoteViews row with name, price, change, value and gain,
 * plus a fill-in intent carrying the asset id.
 */
package app.widget;

import app.util.InvestUtils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.Program;

import app.base.CursorUtils;
import format.NumberFormatter;
import format.UiUtils;

import java.util.Date;

public final class AssetWidgetFactory extends CursorWidgetFactory
{
	/**
	 * Copied from the "showValueWidget" preference on each reload; getViewAt reads it to hide
	 * value and gain.
	 */
	public boolean showValue;
	public final int widgetId;

	public AssetWidgetFactory(Context context, Intent intent)
	{
		this.context = context;

		// Without an appWidgetId extra this is INVALID_APPWIDGET_ID, so the setting key becomes
		// "assetWidgetPort_0".
		this.widgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	public final void onDataSetChanged()
	{
		// The previous cursor is closed before it is replaced, so each reload holds only one open
		// cursor.
		if (this.cursor != null)
		{
			this.cursor.close();
		}

		// The key is stored per widget, e.g. "assetWidgetPort_7". When none is set, "0" is passed
		// to queryAssetSummaries. A non-numeric stored value makes parseInt throw.
		int portfolioId = Integer.parseInt(Program.database.getSetting("assetWidgetPort_" + this.widgetId, "0"));

		this.showValue = Program.prefs.getBoolean("showValueWidget", true);

		String order = Program.prefs.getString("listOrder", "0");

		this.cursor = Program.database.queryAssetSummaries(portfolioId, null, null, order);
	}

	public final RemoteViews getViewAt(int position)
	{
		RemoteViews rvItem = null;

		// Returns null for an invalid position, a missing cursor or a position the cursor cannot
		// reach.
		if ((position != AdapterView.INVALID_POSITION) && (this.cursor != null) && (this.cursor.moveToPosition(position)))
		{
			rvItem = new RemoteViews(this.context.getPackageName(), R.layout.asset_widget_list_item);

			int assetId = CursorUtils.getInt(this.cursor, "_id");
			int assetType = CursorUtils.getInt(this.cursor, "type");

			rvItem.setTextViewText(R.id.tvName, CursorUtils.getString(this.cursor, "Name"));

			rvItem.setImageViewBitmap(R.id.imgCurrentValue, UiUtils.tintBitmap(this.context, R.drawable.ic_calculator_black_24dp, Color.WHITE));

			// Type 3 rows show only the stored "value" column with no decimals, and hide price,
			// change and gain.
			if (assetType == 3)
			{
				rvItem.setViewVisibility(R.id.tvLastPrice, View.GONE);
				rvItem.setViewVisibility(R.id.imgChange, View.GONE);
				rvItem.setViewVisibility(R.id.tvChange, View.GONE);

				double value = CursorUtils.getDouble(this.cursor, "value");

				rvItem.setViewVisibility(R.id.imgCurrentValue, View.VISIBLE);
				rvItem.setViewVisibility(R.id.tvCurrentValue, View.VISIBLE);
				rvItem.setTextViewText(R.id.tvCurrentValue, NumberFormatter.formatNumber(value, 0));

				rvItem.setViewVisibility(R.id.imgGain, View.GONE);
				rvItem.setViewVisibility(R.id.tvGain, View.GONE);
			}
			else
			{
				// A missing date means the price shows "N/A" and the change indicator is hidden.
				Date date = CursorUtils.getDate(this.cursor, "date");

				if (date != null)
				{
					String price;
					double curPrice = CursorUtils.getDouble(this.cursor, "price");
					double prevPrice = CursorUtils.getDouble(this.cursor, "prev_price");

					// -9999 marks a price that is not available
					if (curPrice != -9999.0)
					{
						if (assetType == 4)
						{
							// Type 4 prices are cast to int, which truncates: 12.7 shows as "12".
							price = ((int)curPrice) + "";
						}
						else
						{
							price = NumberFormatter.formatNumber(curPrice, 2);
						}

						// A zero change hides arrow and text; otherwise the sign picks an up arrow
						// in blue or a down arrow in red, and the absolute value is shown with
						// four decimals, so -0.0125 shows 0.0125 in red.
						float change = InvestUtils.priceChange(curPrice, prevPrice);

						if (change != 0)
						{
							rvItem.setImageViewBitmap(R.id.imgChange, UiUtils.tintBitmap(this.context, change > 0 ? R.drawable.ic_trending_up_black_24dp : R.drawable.ic_trending_down_black_24dp, (change < 0 ? Color.RED : Color.parseColor("#0099FF"))));
							rvItem.setViewVisibility(R.id.imgChange, View.VISIBLE);

							rvItem.setTextViewText(R.id.tvChange, NumberFormatter.formatNumber(Math.abs(change), 4));
							rvItem.setTextColor(R.id.tvChange, (change > 0 ? Color.parseColor("#0099FF") : Color.RED));
							rvItem.setViewVisibility(R.id.tvChange, View.VISIBLE);
						}
						else
						{
							rvItem.setViewVisibility(R.id.imgChange, View.GONE);
							rvItem.setViewVisibility(R.id.tvChange, View.GONE);
						}
					}
					else
					{
						price = "N/A";

						rvItem.setViewVisibility(R.id.imgChange, View.GONE);
						rvItem.setViewVisibility(R.id.tvChange, View.GONE);
					}

					rvItem.setTextViewText(R.id.tvLastPrice, price);
				}
				else
				{
					rvItem.setTextViewText(R.id.tvLastPrice, "N/A");

					rvItem.setViewVisibility(R.id.imgChange, View.GONE);
					rvItem.setViewVisibility(R.id.tvChange, View.GONE);
				}

				rvItem.setViewVisibility(R.id.tvLastPrice, View.VISIBLE);

				double quantity = CursorUtils.getDouble(this.cursor, "quantity");
				// The price is read again because the earlier curPrice exists only inside the date
				// branch; it can still be -9999.
				double curPrice = CursorUtils.getDouble(this.cursor, "price");
				double gain = CursorUtils.getDouble(this.cursor, "gain");
				// Value is quantity times price, e.g. 10 × 2.5 = 25, shown with no decimals.
				double value = quantity * curPrice;

				// Value and gain are hidden when quantity, value and gain are all zero, or when
				// "showValueWidget" is off. The value is also hidden when the price is the -9999
				// not-available marker.
				if (((quantity == 0) && (value == 0) && (gain == 0)) || (!this.showValue))
				{
					rvItem.setViewVisibility(R.id.imgCurrentValue, View.GONE);
					rvItem.setViewVisibility(R.id.tvCurrentValue, View.GONE);

					rvItem.setViewVisibility(R.id.imgGain, View.GONE);
					rvItem.setViewVisibility(R.id.tvGain, View.GONE);
				}
				else
				{
					rvItem.setViewVisibility(R.id.imgCurrentValue, (curPrice != -9999.0) ? View.VISIBLE : View.GONE);
					rvItem.setViewVisibility(R.id.tvCurrentValue, (curPrice != -9999.0) ? View.VISIBLE : View.GONE);
					rvItem.setTextViewText(R.id.tvCurrentValue, NumberFormatter.formatNumber(value, 0));
					// Gain is shown without its sign; the plus or minus icon and the green or red
					// colour carry it, so -150 shows 150 in red.
					rvItem.setTextViewText(R.id.tvGain, NumberFormatter.formatNumber(Math.abs(gain), 0));

					if (gain != 0)
					{
						rvItem.setViewVisibility(R.id.imgGain, View.VISIBLE);
						rvItem.setImageViewBitmap(R.id.imgGain, UiUtils.tintBitmap(this.context, gain < 0 ? R.drawable.ic_minus_circle_black_24dp : R.drawable.ic_plus_circle_black_24dp, (gain < 0 ? Color.RED : Color.parseColor("#00CC00"))));

						rvItem.setViewVisibility(R.id.tvGain, View.VISIBLE);
						rvItem.setTextColor(R.id.tvGain, (gain < 0 ? Color.RED : Color.parseColor("#00CC00")));
					}
					else
					{
						rvItem.setViewVisibility(R.id.imgGain, View.GONE);
						rvItem.setViewVisibility(R.id.tvGain, View.GONE);
					}
				}
			}

			// The host merges this fill-in intent with the widget's template intent when the row
			// container is tapped, adding the asset id.
			Intent launchIntent = new Intent();
			launchIntent.putExtra("assetId", assetId);

			rvItem.setOnClickFillInIntent(R.id.widgetItemContainer, launchIntent);
		}

		return rvItem;
	}
}
