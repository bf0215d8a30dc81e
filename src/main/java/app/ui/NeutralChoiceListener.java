/*
 * Handles the neutral button of an alert dialog: it dismisses the dialog and forwards the tap to
 * an optional NeverRemindListener.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Listener invoked after a neutral choice for an alert dialog.
 */
public final class NeutralChoiceListener implements DialogInterface.OnClickListener {

    /**
     * Stores whether this dialog should be shown.
     */
    public final String prefKey;

    /**
     * Invoked on dialog closed.
     */
    public final View.OnClickListener listener;

    /**
     * Activity.
     */
    public final Activity activity;

    /**
     * Ctor.
     *
     */
    public NeutralChoiceListener(NeverRemindListener listener, Activity activity) {
        // The constructor accepts only a NeverRemindListener, which, when tapped, stores -1 under
        // the ratingReminder preference.
        this.prefKey = null;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();

        if (listener != null) {
            // The listener receives a null view; NeverRemindListener ignores its argument.
            listener.onClick(null);
        }

        // With a key, the neutral choice is stored as an int through a synchronous commit.
        if (prefKey != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(prefKey, 3);
            editor.commit();
        }
    }
}
