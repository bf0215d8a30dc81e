/*
 * Application class that sets up process-wide static state before any activity runs: the default
 * shared preferences and the database, which other screens reach as Program.prefs and
 * Program.database. On startup it fills in a local currency if none is stored, then applies number
 * formatting, language, update scheduling and notification channels from the saved settings.
 */
package com.talvenor.invest.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import java.util.Currency;
import java.util.Locale;

import app.db.InvestDatabase;

import format.NumberFormatter;
import format.UiUtils;

import scheduler.UpdateScheduler;

import app.util.AndroidUtils;

import ui.listeners.NotificationHelper;

public class Program extends Application {


    /**
     * Starts true from the static initializer; isUpdating and isFirstLaunch start false.
     */
    public static boolean isRunning;
    public static boolean isUpdating;
    public static boolean isFirstLaunch;
    public static InvestDatabase database;
    public static SharedPreferences prefs;
    
    static {
    	isRunning = true;
    }
    
	@Override
    public final void onCreate() {
		
        super.onCreate();

        // Must come first: every later step and every screen reads Program.prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        database = new InvestDatabase(getApplicationContext());
        
        String localCurrency = Program.prefs.getString("localCurrency", null);
        if (AndroidUtils.isEmpty(localCurrency)) {

            String currencyCode;

            // Currency.getInstance throws for a locale whose country has no ISO currency, e.g. a
            // language-only locale such as "en", and the code then falls back to USD.
            try {
                currencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            } catch (Exception e) {
                currencyCode = "USD";
            }

            SharedPreferences.Editor edit = Program.prefs.edit();
            edit.putString("localCurrency", currencyCode);
            edit.apply();

        }

        int format = Integer.parseInt(Program.prefs.getString("numberFormat", "0"));
        boolean shorten = Program.prefs.getBoolean("shortenNumbers", true);
        boolean hideDecimals = Program.prefs.getBoolean("hideDecimals", false);

        NumberFormatter.configure(this, format, shorten, hideDecimals);
        UiUtils.setLanguage(this, Program.prefs.getString("language", "auto"));
        UpdateScheduler.schedule(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Installs an empty VM policy, so no VM-level StrictMode checks are enabled.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }

        NotificationHelper.createNotificationChannels(this);

    }
	
	@Override
	public final void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// The language is reapplied after each configuration change.
		UiUtils.setLanguage(this, Program.prefs.getString("language", "auto"));
	}

}
