package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import format.ClickHandler;

/**
 * Listener invoked to save the "don't show again" checkbox state.
 */
public final class SaveCheckboxDialogListener implements DialogInterface.OnClickListener {

    /**
     * Invoked on dialog closed.
     */
    public final View.OnClickListener listener;

    /**
     * Activity.
     */
    public final Activity activity;

    /**
     * "Don't show again" checkbox in this dialog.
     */
    public final CheckBox checkBox;

    /**
     * Stores whether this dialog should be shown.
     */
    public final String prefKey;

    /**
     * Ctor.
     *
     */
    public SaveCheckboxDialogListener(
        ClickHandler listener,
        String prefKey,
        Activity activity,
        CheckBox checkBox
    ) {
        this.listener = listener;
        this.prefKey = prefKey;
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Dismissing first means the dialog closes even if the callback or the write throws.
        dialogInterface.dismiss();

        if (listener != null) {
            // The callback receives null as its view.
            listener.onClick(null);
        }

        // Without a key the checkbox state is never saved.
        if (prefKey != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            final SharedPreferences.Editor editor = prefs.edit();
            // true means do not show again; showCheckboxDialog with onlyIfNotSet then shows
            // nothing for this key.
            editor.putBoolean(prefKey, checkBox.isChecked());
            // commit() writes synchronously, so the value is stored before onClick returns.
            editor.commit();
        }
    }
}
