package scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvenor.invest.receiver.ServiceReceiver;

import java.util.Calendar;

/**
 * Schedules the quote update: an alarm every "updateInterval" minutes ("0" turns it off) reaches
 * ServiceReceiver, which runs UpdateService when the time lies in the update period that the
 * settings screen sets (updateStartHour:updateStartMinute to updateEndHour:updateEndMinute).
 */
public final class UpdateScheduler {

	public static final String ACTION_UPDATE = "com.talvenor.invest.action.UPDATE";

	public static void schedule(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Intent intent = new Intent(context, ServiceReceiver.class).setAction(ACTION_UPDATE);
		PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(alarm);
		long interval = Long.parseLong(prefs.getString("updateInterval", "0")) * 60000;
		if (interval > 0)
			alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, alarm);
	}

	/**
	 * True when the time of day lies in the update period, 8:00 to 18:00 unless set. A period
	 * that ends before it starts runs over midnight.
	 */
	public static boolean inUpdatePeriod(Context context, Calendar time) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int now = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
		int start = prefs.getInt("updateStartHour", 8) * 60 + prefs.getInt("updateStartMinute", 0);
		int end = prefs.getInt("updateEndHour", 18) * 60 + prefs.getInt("updateEndMinute", 0);
		return start <= end ? now >= start && now <= end : now >= start || now <= end;
	}
}
