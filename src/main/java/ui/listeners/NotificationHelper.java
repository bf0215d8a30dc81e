package ui.listeners;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import com.talvenor.invest.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.AndroidUtils;

public final class NotificationHelper {
	/**
	 * Shared setup. Field i is 1 for ALERTS, -1 for NEWS, 0 for REMINDERS, -2 for SYSTEM and 0 for
	 * any other id. Field m is set only for ALERTS, REMINDERS and SYSTEM.
	 */
	public static w.l.c createNotificationBuilder(ContextWrapper context, String title, Intent intent, String channelId) {
		w.l.c notification = new w.l.c(context, channelId);
		final android.app.Notification notificationNotification = notification.q;
		
		notification.q.tickerText = w.l.c.b("InvestControl");
		notification.e = w.l.c.b(title);
		// FLAG_AUTO_CANCEL removes the notification when it is tapped.
		notificationNotification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
		notificationNotification.icon = R.drawable.ic_finance_white_24dp;
		notification.i = 0;
		if (channelId.equals("com.talvenor.invest.channel.ALERTS")) {
			notification.i = 1;
			notification.m = android.app.Notification.CATEGORY_ALARM;
		}
		else if (channelId.equals("com.talvenor.invest.channel.NEWS")) {
			notification.i = -1;
		}
		else if (channelId.equals("com.talvenor.invest.channel.REMINDERS")) {
			notification.i = 0;
			notification.m = android.app.Notification.CATEGORY_REMINDER;
		}
		else if (channelId.equals("com.talvenor.invest.channel.SYSTEM")) {
			notification.i = -2;
			notification.m = android.app.Notification.CATEGORY_SERVICE;
		}

		// Request code 0 is used by every call. FLAG_IMMUTABLE is required for targets from
		// Android 12 on.
		notification.g = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		
		return notification;
	}
	
	public static void showNotification(ContextWrapper context, String title, String message, String bigText, Intent intent, int id, String channelId) {
		w.l.c builder = createNotificationBuilder(context, title, intent, channelId);
		builder.f = w.l.c.b(message);
		
		// An empty bigText falls back to message for the expanded text.
		CharSequence text = !AndroidUtils.isEmpty(bigText) ? bigText : message;
		w.l.b_2 style = new w.l.b_2();
		style.b = w.l.c.b(text);

		if (builder.k != style) {
			builder.k = style;
			style.d(builder);
		}

		android.app.Notification notification = builder.a();
		
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
	
	public static void showInboxNotification(ContextWrapper context, String title, ArrayList<String> lines, Intent intent, int id, String channelId) {
		w.l.c builder = createNotificationBuilder(context, title, intent, channelId);
		
		// lines.get(0) throws IndexOutOfBoundsException on an empty list. The first line is the
		// collapsed text.
		builder.h = lines.size();
		builder.f = w.l.c.b(lines.get(0));

		w.l.d_2 style = new w.l.d_2(builder);
		Iterator<String> iterator = lines.iterator();
		
		while(iterator.hasNext()) {
			String nextLine = iterator.next();
			// Null lines are left out of the expanded list but still counted in h.
			if (nextLine != null) { style.b.add(w.l.c.b(nextLine)); }
		}
		
		if (builder.k != style) {
			builder.k = style;
			style.d(builder);
		}

		android.app.Notification notification = builder.a();		
		
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
	
	@SuppressLint("WrongConstant")
	public static void createNotificationChannels(Context context) {
    	// Channels exist only from API 26. Below that, this does nothing.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Creating a channel whose id already exists keeps the user's importance setting. Only
			// the name is updated.
			NotificationChannel channel = new NotificationChannel("com.talvenor.invest.channel.ALERTS", context.getString(R.string.alerts), NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
			channel = new NotificationChannel("com.talvenor.invest.channel.NEWS", context.getString(R.string.news), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
			channel = new NotificationChannel("com.talvenor.invest.channel.REMINDERS", context.getString(R.string.Reminders), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
			// With IMPORTANCE_NONE, SYSTEM notifications stay hidden unless the user raises the
			// channel's importance.
			channel = new NotificationChannel("com.talvenor.invest.channel.SYSTEM", context.getString(R.string.system), NotificationManager.IMPORTANCE_NONE);
			notificationManager.createNotificationChannel(channel);
			
			List<NotificationChannel> channels = notificationManager.getNotificationChannels();
			// More than four channels means extra ones exist. Every id outside the four above is
			// deleted.
			if (channels.size() > 4) {
				Iterator<NotificationChannel> iterator = channels.iterator();
				while (iterator.hasNext()) {
					NotificationChannel nextChannel = iterator.next();
					final String id = nextChannel.getId();

					if (!(id.equals("com.talvenor.invest.channel.ALERTS") || id.equals("com.talvenor.invest.channel.NEWS") || id.equals("com.talvenor.invest.channel.REMINDERS") || id.equals("com.talvenor.invest.channel.SYSTEM"))) {
						notificationManager.deleteNotificationChannel(id);
					}
				}
			}
		}
	}
}
