package com.talvenor.invest.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvenor.invest.service.UpdateService;

import java.util.Calendar;

import scheduler.UpdateScheduler;

/**
 * Rebuilds the update schedule when the update interval changes or the device starts, and runs
 * the scheduled update when its alarm comes within the update period.
 */
public class ServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (UpdateScheduler.ACTION_UPDATE.equals(intent.getAction())) {
			if (UpdateScheduler.inUpdatePeriod(context, Calendar.getInstance()))
				UpdateService.enqueueUpdate(context, intent);
		} else {
			UpdateScheduler.schedule(context);
		}
	}
}
