/*
 * Builds and posts the app's notifications on four fixed channels. createNotificationBuilder sets
 * the fields every notification shares, the tap intent, and the per-channel priority and category.
 * showNotification adds a big-text body, showInboxNotification adds a list of lines, and both post
 * under the caller's id. createNotificationChannels registers the four channels and removes any
 * other channel the app has.
 */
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

import androidx.core.app.NotificationCompat;

import com.talvenor.invest.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.AndroidUtils;

public final class NotificationHelper {
	/**
	 * Shared setup. The priority is 1 for ALERTS, -1 for NEWS, 0 for REMINDERS, -2 for SYSTEM and 0
	 * for any other id. The category is set only for ALERTS, REMINDERS and SYSTEM.
	 */
	public static NotificationCompat.Builder createNotificationBuilder(ContextWrapper context, String title, Intent intent, String channelId) {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId);
		
		notification.setTicker("InvestControl");
		notification.setContentTitle(title);
		notification.setAutoCancel(true);
		notification.setSmallIcon(R.drawable.ic_finance_white_24dp);
		// Priority applies before Android 8. From Android 8, the importance of the channel created
		// in createNotificationChannels decides instead.
		notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		if (channelId.equals("com.talvenor.invest.channel.ALERTS")) {
			notification.setPriority(NotificationCompat.PRIORITY_HIGH);
			notification.setCategory(android.app.Notification.CATEGORY_ALARM);
		}
		else if (channelId.equals("com.talvenor.invest.channel.NEWS")) {
			notification.setPriority(NotificationCompat.PRIORITY_LOW);
		}
		else if (channelId.equals("com.talvenor.invest.channel.REMINDERS")) {
			notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			notification.setCategory(android.app.Notification.CATEGORY_REMINDER);
		}
		else if (channelId.equals("com.talvenor.invest.channel.SYSTEM")) {
			notification.setPriority(NotificationCompat.PRIORITY_MIN);
			notification.setCategory(android.app.Notification.CATEGORY_SERVICE);
		}

		// Request code 0 is used by every call, so FLAG_UPDATE_CURRENT puts this intent's extras in
		// place of an earlier one's. FLAG_IMMUTABLE is required for targets from Android 12 on.
		notification.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		
		return notification;
	}
	
	/**
	 * The message is the collapsed text. bigText becomes the expanded text unless
	 * AndroidUtils.isEmpty reports it empty, in which case the message is repeated there.
	 */
	public static void showNotification(ContextWrapper context, String title, String message, String bigText, Intent intent, int id, String channelId) {
		NotificationCompat.Builder builder = createNotificationBuilder(context, title, intent, channelId);
		builder.setContentText(message);
		
		CharSequence text = !AndroidUtils.isEmpty(bigText) ? bigText : message;
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(text);

		builder.setStyle(style);

		// notify replaces any notification already shown under the same id.
		android.app.Notification notification = builder.build();
		
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
	
	public static void showInboxNotification(ContextWrapper context, String title, ArrayList<String> lines, Intent intent, int id, String channelId) {
		NotificationCompat.Builder builder = createNotificationBuilder(context, title, intent, channelId);
		
		// lines needs at least one entry, because get(0) on an empty list throws, and the first
		// entry is the collapsed text. The badge number is the list size, for example 3 for three
		// lines.
		builder.setNumber(lines.size());
		builder.setContentText(lines.get(0));

		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);
		Iterator<String> iterator = lines.iterator();
		
		while(iterator.hasNext()) {
			String nextLine = iterator.next();
			// Null lines are left out of the expanded list but still counted in the number.
			if (nextLine != null) { style.addLine(nextLine); }
		}
		
		builder.setStyle(style);

		// As in showNotification, the same id replaces the earlier notification.
		android.app.Notification notification = builder.build();		
		
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
	
	@SuppressLint("WrongConstant")
	public static void createNotificationChannels(Context context) {
    	// Channels exist only from Android 8 (API 26); earlier versions skip this and rely on the
    	// builder priority.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Importance mirrors the builder priorities: HIGH for alerts, LOW for news, DEFAULT
			// for reminders and NONE for system, which keeps that channel's notifications from
			// showing.
			NotificationChannel channel = new NotificationChannel("com.talvenor.invest.channel.ALERTS", context.getString(R.string.alerts), NotificationManager.IMPORTANCE_HIGH);
			// Creating a channel that already exists keeps the user's settings for it, so this
			// method can run repeatedly.
			notificationManager.createNotificationChannel(channel);
			channel = new NotificationChannel("com.talvenor.invest.channel.NEWS", context.getString(R.string.news), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
			channel = new NotificationChannel("com.talvenor.invest.channel.REMINDERS", context.getString(R.string.Reminders), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
			channel = new NotificationChannel("com.talvenor.invest.channel.SYSTEM", context.getString(R.string.system), NotificationManager.IMPORTANCE_NONE);
			notificationManager.createNotificationChannel(channel);
			
			List<NotificationChannel> channels = notificationManager.getNotificationChannels();
			// With only the four channels present, nothing is scanned. With five, the one whose id
			// is not among the four is deleted.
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
