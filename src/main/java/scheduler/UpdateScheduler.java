package scheduler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

/**
 * Queues a quote update on UpdateService when an update interval is set.
 */
public final class UpdateScheduler {

	public static void schedule(Context context) {
		String interval = PreferenceManager.getDefaultSharedPreferences(context).getString("updateInterval", "0");
		if (!"0".equals(interval)) {
			JobIntentService.enqueueWork(context, new ComponentName(context, "com.talvenor.invest.service.UpdateService"), 1000, new Intent());
		}
	}
}
