package compat;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;

/**
 * Builds the widgets' click templates. They stay mutable, since each list item fills in its own
 * extras.
 */
public final class PendingIntentHelper {

	public static PendingIntent getPendingIntent(TaskStackBuilder taskStackBuilder) {
		return taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}
}
