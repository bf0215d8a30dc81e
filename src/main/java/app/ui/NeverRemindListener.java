package app.ui;

import android.content.SharedPreferences;
import android.view.View;

/**
 * Listener invoked to clear any request for a rating reminder.
 */
public final class NeverRemindListener implements View.OnClickListener {

    /**
     * Preferences.
     */
    public final SharedPreferences preferences;

    /**
     * Ctor.
     *
     */
    public NeverRemindListener(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Invoked on button tapped.
     */
    @Override
    public final void onClick(View v) {
        final SharedPreferences.Editor editor = preferences.edit();
        // -1 is the cleared value for ratingReminder; RateNowListener writes the same value after
        // rating.
        editor.putLong("ratingReminder", -1);
        editor.apply();
    }
}
