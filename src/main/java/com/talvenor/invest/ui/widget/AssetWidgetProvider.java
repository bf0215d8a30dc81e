/*
 * Drives the asset list widget, where each instance shows one portfolio. The choice is made in
 * AssetWidgetConfigActivity and kept as setting "assetWidgetPort_<widgetId>"; a missing setting
 * means 0, all assets. updateWidget builds the views: the title, a per-instance list backed by
 * AssetWidgetRemoteViewsService, an add button opening EditTransactionActivity, and an item
 * template opening AssetDetailsActivity. onDeleted drops the setting. requestUpdate sends an
 * update broadcast, which onReceive turns into a list data reload for every instance.
 */
package com.talvenor.invest.ui.widget;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.talvenor.invest.R;
import com.talvenor.invest.service.AssetWidgetRemoteViewsService;
import com.talvenor.invest.ui.AssetDetailsActivity;
import com.talvenor.invest.ui.EditTransactionActivity;
import com.talvenor.invest.ui.Program;

import app.db.InvestDatabase;

import compat.PendingIntentHelper;

public class AssetWidgetProvider extends AppWidgetProvider {
        
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes one setting row for each deleted widget; e.g. widget 12 matches param
        // 'assetWidgetPort_12'.
        for (int appWidgetId: appWidgetIds) {
            InvestDatabase db = Program.database;
            String param = "assetWidgetPort_" + appWidgetId;
            db.db.delete("Settings", "param = '" + param + "'", null);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @SuppressWarnings("deprecation")
    public static void updateWidget(Context context, AppWidgetManager widgetManager, int appWidgetId, int portfolioId) {
        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.asset_widget);

        // Portfolio name
        String name;
        // 0 means all assets and uses a string resource; any other id looks up the portfolio name.
        if (portfolioId != 0) {
            InvestDatabase db = Program.database;
            name = db.getPortfolio(portfolioId).name;
        } else {
            name = context.getString(R.string.all_assets);
        }
        widget.setTextViewText(R.id.tvTitle, name);
        
        Intent svcIntent = new Intent(context, AssetWidgetRemoteViewsService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data makes each widget's intent distinct, so each gets its own factory.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        widget.setRemoteAdapter(R.id.widgetListView, svcIntent);

        Intent clickIntent = new Intent(context, EditTransactionActivity.class);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code, so each instance gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT keeps its id extra current.
        PendingIntent pendingTemplate = PendingIntent.getActivity(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        widget.setOnClickPendingIntent(R.id.btnAdd, pendingTemplate);

        Intent itemIntent = new Intent(context, AssetDetailsActivity.class);
        TaskStackBuilder taskStackBuilder =
                TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(itemIntent);
        PendingIntent pendingActivity = PendingIntentHelper.getPendingIntent(taskStackBuilder);
        widget.setPendingIntentTemplate(R.id.widgetListView, pendingActivity);

        // Update the widget
        widgetManager.updateAppWidget(appWidgetId, widget);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            InvestDatabase db = Program.database;
            // Defaults to "0", so a widget with no stored setting shows all assets.
            String sPort = db.getSetting("assetWidgetPort_" + appWidgetId, "0");
            int portfolioId = Integer.parseInt(sPort);
            
            updateWidget(context, widgetManager, appWidgetId, portfolioId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast from requestUpdate carries no widget ids, so super.onReceive does not call
        // onUpdate; only the list data is reloaded.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);

            ComponentName thisWidget = new ComponentName(context, AssetWidgetProvider.class);
            int[] ids = manager.getAppWidgetIds(thisWidget);

            manager.notifyAppWidgetViewDataChanged(ids, R.id.widgetListView);
        }

        super.onReceive(context, intent);
    }

    /**
     * The explicit component makes the broadcast reach only this provider.
     */
    public static void requestUpdate(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, AssetWidgetProvider.class));
        context.sendBroadcast(intent);
    }
}
