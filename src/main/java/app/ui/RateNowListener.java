/*
 * Handles a rate tap: it calls AndroidUtils.openPlayStore for this app's package, then stores -1
 * under ratingReminder, the same value NeverRemindListener writes.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import app.util.AndroidUtils;
import com.talvenor.invest.ui.MainActivity;

/**
 * Listener invoked to rate the app.
 */
public final class RateNowListener implements View.OnClickListener {

    /**
     * Activity.
     */
    public final Activity activity;

    /**
     * Package name of this app.
     */
    public final String packageName;

    /**
     * Preferences.
     */
    public final SharedPreferences preferences;

    /**
     * Ctor.
     *
     */
    public RateNowListener(MainActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        // The package name is read once at construction and reused on every tap.
        this.packageName = activity.getPackageName();
        this.preferences = preferences;
    }

    /**
     * Invoked on rate button tapped.
     */
    @Override
    public final void onClick(View v) {
        AndroidUtils.openPlayStore(activity, packageName);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("ratingReminder", -1);
        // apply writes asynchronously, unlike the commit calls in the dialog choice listeners.
        editor.apply();
    }
}
