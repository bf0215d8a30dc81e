/*
 * Builds the news home-screen widget, whose list is backed by NewsWidgetRemoteViewsService and
 * whose item clicks go through an ACTION_VIEW template. An update broadcast reloads the list data
 * of every news widget before the base class handles it. As in the other providers, onReceive
 * calls super last, so onUpdate still runs for update broadcasts that carry widget ids.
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
import com.talvenor.invest.service.NewsWidgetRemoteViewsService;

import compat.PendingIntentHelper;

public class NewsWidgetProvider extends AppWidgetProvider {

    public static final int requestCode = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.news_widget);
            
            Intent svcIntent = new Intent(context, NewsWidgetRemoteViewsService.class);
            // The service intent carries no per-widget data, so every instance shares one list
            // factory and shows the same items.
            widget.setRemoteAdapter(R.id.widgetListView, svcIntent);

            // The template holds only the action; each item's fill-in intent is merged into it
            // when tapped, so what gets viewed comes from the list item.
            Intent clickIntent = new Intent(Intent.ACTION_VIEW);
            TaskStackBuilder taskStackBuilder =
                    TaskStackBuilder.create(context)
                                    .addNextIntentWithParentStack(clickIntent);
            PendingIntent pendingActivity = PendingIntentHelper.getPendingIntent(taskStackBuilder);
            widget.setPendingIntentTemplate(R.id.widgetListView, pendingActivity);

            // Each id passed in gets its own copy of the same views.
            widgetManager.updateAppWidget(appWidgetId, widget);   
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A bare update broadcast carries no widget ids, so super.onReceive does not call onUpdate
        // and only the data reload happens.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);

            ComponentName thisWidget = new ComponentName(context, NewsWidgetProvider.class);
            int[] ids = manager.getAppWidgetIds(thisWidget);

            manager.notifyAppWidgetViewDataChanged(ids, R.id.widgetListView);
        }

        super.onReceive(context, intent);
    }
}
