/*
 * Builds the agenda home-screen widget. Its list is backed by AgendaWidgetRemoteViewsService, its
 * add button opens EditEventActivity, and item clicks go through a template that opens
 * EditEventActivity with its parent stack. An update broadcast reloads the list data of every
 * agenda widget before the base class handles it.
 */
package com.talvenor.invest.ui.widget;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.talvenor.invest.R;
import com.talvenor.invest.service.AgendaWidgetRemoteViewsService;
import com.talvenor.invest.ui.EditEventActivity;

import compat.PendingIntentHelper;

public class AgendaWidgetProvider extends AppWidgetProvider {

    /**
     * Every instance uses this one request code, and the intents differ only in extras. So all add
     * buttons share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its widget id extra with
     * that of the last widget updated.
     */
    public static final int requestCode = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.agenda_widget);

            Intent svcIntent = new Intent(context, AgendaWidgetRemoteViewsService.class);
            // The service intent carries no per-widget data, so every instance gets the same list
            // factory.
            widget.setRemoteAdapter(R.id.widgetListView, svcIntent);

            Intent clickIntent = new Intent(context, EditEventActivity.class);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingTemplate = PendingIntent.getActivity(context, requestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            widget.setOnClickPendingIntent(R.id.btnAdd, pendingTemplate);

            Intent itemIntent = new Intent(context, EditEventActivity.class);
            TaskStackBuilder taskStackBuilder =
                    TaskStackBuilder.create(context)
                                    .addNextIntentWithParentStack(itemIntent);
            PendingIntent pendingActivity = PendingIntentHelper.getPendingIntent(taskStackBuilder);
            // Each list item's fill-in intent is merged into this template when the item is
            // tapped.
            widget.setPendingIntentTemplate(R.id.widgetListView, pendingActivity);

            widgetManager.updateAppWidget(appWidgetId, widget);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive calls onUpdate only if the broadcast carries widget ids. A bare update
        // broadcast therefore just reloads list data here.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);

            ComponentName thisWidget = new ComponentName(context, AgendaWidgetProvider.class);
            int[] ids = manager.getAppWidgetIds(thisWidget);

            manager.notifyAppWidgetViewDataChanged(ids, R.id.widgetListView);
        }

        super.onReceive(context, intent);
    }
}
