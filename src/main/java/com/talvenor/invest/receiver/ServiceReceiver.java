package com.talvenor.invest.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import scheduler.UpdateScheduler;

/**
 * Reschedules the quote updates after a change of the update interval and after a reboot.
 */
public final class ServiceReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		UpdateScheduler.schedule(context);
	}
}
