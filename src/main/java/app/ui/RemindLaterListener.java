package app.ui;

import android.content.SharedPreferences;
import android.view.View;

import java.util.Date;

/**
 * Listener invoked to request a rating reminder at a later date.
 */
public final class RemindLaterListener implements View.OnClickListener {

    /**
     * Preferences.
     */
    public final SharedPreferences preferences;

    /**
     * Time stored as the next rating reminder.
     */
    public final Date date;

    /**
     * Ctor.
     *
     */
    public RemindLaterListener(SharedPreferences preferences, Date date) {
        this.preferences = preferences;
        // The Date is kept by reference, so changing it later changes the time written on click.
        this.date = date;
    }

    /**
     * Invoked on reminder button tapped.
     */
    @Override
    public final void onClick(View v) {
        final SharedPreferences.Editor editor = preferences.edit();
        // Stored as epoch milliseconds under the key where -1 means the reminder request is
        // cleared.
        editor.putLong("ratingReminder", date.getTime());
        editor.apply();
    }
}
