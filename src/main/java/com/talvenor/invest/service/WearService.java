/*
 * Replies to a watch's "/itemlist" message by building a flat list of assets and portfolios from
 * the database and publishing it as a data item. Each portfolio with a non-zero value contributes
 * its asset entries first, followed by one entry of type -1 whose id list points to those assets.
 * Prices, changes and values are preformatted as strings, or left null when they are zero or not
 * shown for that asset type.
 */
package com.talvenor.invest.service;

import app.util.InvestUtils;

import android.database.Cursor;

import format.NumberFormatter;
import com.talvenor.invest.ui.Program;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.Date;

public class WearService extends WearableListenerService
{
	/**
	 * One row sent to the watch; type -1 marks a portfolio, whose items list holds the ids of its
	 * assets.
	 */
	public static final class WearItem
	{
		public int id;
		public String name;
		public String price;
		public String change;
		public String value;
		public int type;
		public ArrayList<Integer> items;
	}
	
	/**
	 * Set from each incoming message; the data item is published only when it is non-null.
	 */
	public String sourceNodeId;
	
	public WearService()
	{
		super();
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();	
	}

	@Override
	public final void onMessageReceived(MessageEvent messageEvent)
	{
		String messagePath = messageEvent.getPath();
		sourceNodeId = messageEvent.getSourceNodeId();
		
		if ("/itemlist".equals(messagePath))
		{
			ArrayList<WearItem> wearItems = new ArrayList<WearItem>();
			Cursor container = Program.database.queryPortfolioSummaries(null, "0");
			while (container.moveToNext())  // for each container
			{
				float pValue = container.getFloat(container.getColumnIndexOrThrow("value"));
				// Portfolios with a zero value are left out entirely, along with their assets.
				if (pValue == 0)
					continue;
				
				String pAmount = NumberFormatter.formatAmount(pValue, 0, null);
				String pName = container.getString(container.getColumnIndexOrThrow("name"));
				int id = container.getInt(container.getColumnIndexOrThrow("_id"));
				
				WearItem pItem = new WearItem();
				pItem.id = id;
				pItem.name = pName;
				pItem.value = pAmount;
				pItem.type = -1;
				
				Cursor items = Program.database.queryAssetSummaries(id, null, null, "0");
				while (items.moveToNext())
				{
					id = items.getInt(items.getColumnIndexOrThrow("_id"));
					int type = items.getInt(items.getColumnIndexOrThrow("type"));
					
					if (pItem.items == null)
						pItem.items = new ArrayList<Integer>();
					// The asset id is recorded in the portfolio's list before the duplicate check,
					// so an asset held in two portfolios is sent once but listed by both.
					pItem.items.add(id);
					
					// skip duplicates (portfolio entries, type -1, have ids of their own)
					boolean duplicate = false;
					for (WearItem w : wearItems)
					{
						// Only asset entries count here. Example: asset 7 was added under
						// portfolio A, so under portfolio B it is skipped, yet B's items list
						// still contains 7.
						if ((w.id == id) && (w.type != -1))
						{
							duplicate = true;
							break;
						}
					}
					if (duplicate)
						continue;
					
					String name = items.getString(items.getColumnIndexOrThrow("Name"));
					// Falls back to the symbol when the asset has no name.
					if (name == null)
						name = items.getString(items.getColumnIndexOrThrow("symbol"));
					float price = items.getFloat(items.getColumnIndexOrThrow("price"));
					// Price is left null when it is zero or the asset type is 3.
					String iprice = (price != 0 && type != 3) ? NumberFormatter.formatAmount(price, 0, null) : null;
					float prevPrice = items.getFloat(items.getColumnIndexOrThrow("prev_price"));
					float change = InvestUtils.priceChange(price, prevPrice);
					String ichange = (change == 0) ? null : NumberFormatter.formatAmount(change, 4, null);
					// A positive change gets a leading "+", for example "+1.2345"; a zero change
					// stays null.
					ichange = (change > 0) ? "+" + ichange : ichange;
					float value = items.getFloat(items.getColumnIndexOrThrow("value"));
					// Value is left null when it is zero or the asset type is 4.
					String ivalue = (value == 0 || type == 4) ? null : NumberFormatter.formatAmount(value, 0, null);
					
					WearItem wItem = new WearItem();
					wItem.id = id;
					wItem.type = type;
					wItem.name = name;
					wItem.price = iprice;
					wItem.change = ichange;
					wItem.value = ivalue;
					wearItems.add(wItem);
				}
				items.close();
				
				// A portfolio is added only after its assets and only if it had at least one,
				// duplicates included.
				if (pItem.items != null)
					wearItems.add(pItem);
			}
			container.close();
			
			if (sourceNodeId != null)
			{	
				PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/itemlist");
				DataMap dataMap = putDataMapReq.getDataMap();
			
				// The timestamp makes each put differ from the last, so the Data Layer treats it
				// as a change even when the list itself is identical.
				dataMap.putLong("time", new Date().getTime());
				ArrayList<DataMap> list = new ArrayList<DataMap>();
				for (WearItem wItem : wearItems)
				{
					DataMap item = new DataMap();
					item.putInt("id", wItem.id);
					item.putString("name", wItem.name);
					item.putString("price", wItem.price);
					item.putString("change", wItem.change);
					item.putString("value", wItem.value);
					item.putInt("type", wItem.type);
					item.putIntegerArrayList("items", wItem.items);
					list.add(item);
				}
				dataMap.putDataMapArrayList("items", list);
				
				PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
				Wearable.getDataClient(this).putDataItem(putDataReq);
			}
		}
	}
}
