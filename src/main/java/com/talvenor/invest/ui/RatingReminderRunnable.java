/*
 * Runs a license check and starts SchemaUpdateTask when InvestDatabase flags a schema change, then
 * decides from the "ratingReminder" preference whether to ask for a rating. A value of 0 means no
 * date is stored yet: today's time is saved and no dialog is shown. A value of -1 means no
 * reminders. Any other value is a time in milliseconds, and the dialog appears once more than 7
 * days have passed since then. The three dialog listeners are given the preferences so they can
 * change that value.
 */
package com.talvenor.invest.ui;

import app.util.InvestUtils;

import android.content.SharedPreferences;

import com.talvenor.invest.R;

import app.ui.DialogUtils;
import app.ui.NeverRemindListener;
import app.ui.RateNowListener;
import app.ui.RemindLaterListener;

import app.db.InvestDatabase;

import format.LicenseUtils;

import java.util.Date;

public final class RatingReminderRunnable implements Runnable {
        
    public final MainActivity activity;

    public RatingReminderRunnable(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        LicenseUtils.checkLicense(activity);
        if (InvestDatabase.schemaChanged) {
            activity.new SchemaUpdateTask().execute();
        }

        SharedPreferences prefs = Program.prefs;        
        // Only the reminder is skipped for a finishing activity; the license and schema steps
        // above have already run.
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        
        long lastReminder = prefs.getLong("ratingReminder", 0);
        
        // Show alert
        Date today = new Date();
        boolean showAlert = false;

        // 0 is the default for a missing key, so the first call only records today and the wait
        // starts from now.
        if (lastReminder == 0) {
            // Remember when reminder is shown for the first time
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("ratingReminder", today.getTime());
            editor.apply();
        } else {
            // For example, a stored date 10 days back gives 10 > 7 and shows the dialog; exactly 7
            // days does not.
            if (lastReminder != -1) {
                showAlert = InvestUtils.daysBetween(new Date(lastReminder), today) > 7;
            }
        }    
            
        if (showAlert) {       
            RateNowListener rateNowListener = new RateNowListener(activity, prefs);
            // The later listener gets the same today instance that this check used.
            RemindLaterListener remindLaterListener = new RemindLaterListener(prefs, today);
            NeverRemindListener neverRemindListener = new NeverRemindListener(prefs);
            
            DialogUtils.showNeutralDialog(activity, activity.getString(R.string.rating_title), activity.getString(R.string.rating_text), 
                    activity.getString(R.string.ok), activity.getString(R.string.later), activity.getString(R.string.never), 
                    rateNowListener, remindLaterListener, neverRemindListener);
        }
        
    }

}
