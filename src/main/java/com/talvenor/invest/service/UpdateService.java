/*
 * Runs a background price refresh as queued work. It reads assets from the database, fetches rates
 * and quotes, refreshes the asset widget, recomputes portfolio and total values, checks alerts,
 * notifications and assets, and finally refreshes the news widget. processUpdate brackets the
 * fetch with UPDATE_STARTED and UPDATE_COMPLETED broadcasts limited to this app's package, and
 * appends a timestamped log. One asset cursor is handed to every stage and is closed once, at the
 * end of onHandleWork.
 */
package com.talvenor.invest.service;

import app.util.InvestUtils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import format.LicenseUtils;
import quote.QuoteFetcher;
import com.talvenor.invest.ui.MainActivity;
import com.talvenor.invest.ui.Program;
import com.talvenor.invest.ui.widget.AssetWidgetProvider;
import com.talvenor.invest.ui.widget.NewsWidgetProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import androidx.core.app.JobIntentService;

public class UpdateService extends JobIntentService
{

	public UpdateService()
	{
		super();
	}

	public static void enqueueUpdate(Context context, Intent intent)
	{
		ComponentName component = new ComponentName(context, UpdateService.class);
		
		// JobIntentService needs a fixed job id per service, so every enqueue must keep using
		// 1000.
		enqueueWork(context, component, 1000, intent);
	}
	
	@Override
	public final void onHandleWork(Intent work)
	{
		Cursor items = Program.database.queryAssets("price_url,Name", false);
		try
		{
			// beginUpdate is paired with the endUpdate call inside processUpdate, which runs
			// before the asset widget is asked to redraw.
			InvestUtils.beginUpdate();
			processUpdate(items);
			AssetWidgetProvider.requestUpdate(this.getApplicationContext());
			InvestUtils.afterWidgetUpdate();
			
			// Portfolio and total values are recomputed only after the rate and quote stages have
			// run.
			Program.database.updatePortfolioValues();
			Program.database.updateTotalValue();
			
			InvestUtils.checkAlerts(this);
			InvestUtils.checkNotifications(this);
			InvestUtils.checkAssets(this, items);

			Context context = this.getApplicationContext();
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.setComponent(new ComponentName(context, NewsWidgetProvider.class));
			context.sendBroadcast(intent);
		}
		catch (Exception e)
		{
			// A failure is only logged: the remaining steps of the try block are skipped, but
			// finally still closes the cursor.
			Log.e("InvestControl", "Error during update: " + e.getMessage()); 
			
		}
		finally
		{
			if (items != null)
				items.close();
		}
	}

	public final void processUpdate(Cursor items)
	{
		Exception exception = null;
		
		Intent updateStarted = new Intent("com.talvenor.invest.event.UPDATE_STARTED");
		updateStarted.setPackage(getPackageName());
		sendBroadcast(updateStarted);
		
		StringBuilder logText = new StringBuilder();
		ArrayList<String> errors = new ArrayList<String>();
		String localCurrency = Program.prefs.getString("localCurrency", "USD");
		
		DateFormat dfDate = new SimpleDateFormat(); 
		logText.append(dfDate.format(System.currentTimeMillis())).append(": update started\n\n");

		try
		{
			InvestUtils iu = new InvestUtils(null);
			iu.updateRates(items, localCurrency, logText);
		}
		catch (Exception e)
		{
			// The first exception is kept; the quote stage below still runs when the rate stage
			// has failed.
			exception = e;
			e.printStackTrace();
		}
		
		try
		{
			QuoteFetcher qf = new QuoteFetcher();
			qf.appendReport(items, localCurrency, logText);
		}
		catch (Exception e)
		{
			// A quote failure is recorded only if the rate stage succeeded, so the reported
			// message is the earliest failure.
			if (exception == null)
				exception = e;
		}
		
		LicenseUtils.appendUpdateLog(this, logText.toString());
		InvestUtils.endUpdate();
		
		Intent updateCompleted = new Intent("com.talvenor.invest.event.UPDATE_COMPLETED");
		updateCompleted.setPackage(getPackageName());
		// lastUpdate is stored, and result 0 sent, only when neither stage threw; otherwise result
		// is 1 with the message attached when there is one.
		if (exception == null)
		{
			Program.database.putSetting("lastUpdate", Long.toString(System.currentTimeMillis()));
			updateCompleted.putExtra("result", 0);
			if (errors.size() > 0)
				updateCompleted.putExtra("errors", errors.toArray());
		}
		else
		{
			Log.e("InvestControl", "UpdateService processing failed: " + exception.getMessage());
			updateCompleted.putExtra("result", 1);
			if (exception.getMessage() != null)
				updateCompleted.putExtra("exception", exception.getMessage());
		}
		sendBroadcast(updateCompleted);
	}
}
