/*
 * Builds and shows native alert dialogs: yes/no messages, a message with a "do not show again"
 * checkbox backed by default shared preferences, and a text input. The message variants chain
 * downward: showDialogRes resolves string resources for showMessageDialog, which calls
 * showNeutralDialog without a neutral listener. Buttons are wired to listener classes of this
 * package that forward the tap to the caller's listener. The three methods that build a dialog
 * themselves return without showing it when the activity is null or finishing.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talvenor.invest.R;
import format.ClickHandler;

/**
 * Helper class with utilities to help with displaying native Android dialogs.
 */
public final class DialogUtils {

    /**
     * Displays a simple popup dialog.
     */
    @SuppressWarnings("SameParameterValue")
    public static void showDialogRes(
        Activity activity,
        int titleResId,
        int textResId,
        int okResId,
        @SuppressWarnings("SameParameterValue") int cancelResId,
        View.OnClickListener okListener,
        View.OnClickListener cancelListener
    ) {
        // A title id of 0 gives an empty title; the other ids are resolved unconditionally. A null
        // neutral label means no neutral button.
        showMessageDialog(
            activity,
            titleResId == 0 ? "" : activity.getString(titleResId),
            activity.getString(textResId),
            activity.getString(okResId),
            activity.getString(cancelResId),
            null,
            okListener,
            cancelListener
        );
    }

    /**
     * Displays a simple message dialog.
     */
    @SuppressWarnings("SameParameterValue")
    public static void showMessageDialog(
        Activity activity,
        String title,
        String message,
        String ok,
        String cancel,
        @SuppressWarnings("SameParameterValue") String neutral,
        View.OnClickListener okListener,
        View.OnClickListener cancelListener
    ) {
        // With no neutral listener, a neutral button shown from here only dismisses the dialog.
        showNeutralDialog(activity, title, message, ok, cancel, neutral, okListener, cancelListener, null);
    }

    /**
     * Displays a simple popup dialog with a button clearing reminders.
     */
    @SuppressWarnings("SameParameterValue")
    public static void showNeutralDialog(
        Activity activity,
        String title,
        String message,
        String ok,
        String cancel,
        String neutral,
        View.OnClickListener okListener,
        View.OnClickListener cancelListener,
        NeverRemindListener neutralListener
    ) {
        // Showing a dialog for a finishing activity can fail, so the call is silently dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams") final View messageView = inflater.inflate(R.layout.text_dialog, null);

        final CheckBox checkBox = messageView.findViewById(R.id.checkBox);
        final TextView textView = messageView.findViewById(R.id.textView);
        // The message is parsed as HTML, so tags are rendered and literal < or & must be escaped.
        textView.setText(Html.fromHtml(message));

        // Null labels fall back to fixed English texts, not string resources.
        if (ok == null) {
            ok = "Yes";
        }

        if (cancel == null) {
            cancel = "No";
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
            .setView(messageView)
            .setPositiveButton(ok, new PositiveChoiceListener(okListener, activity))
            .setNegativeButton(cancel, new NegativeChoiceListener(cancelListener, activity));

        if (neutral != null) {
            builder.setNeutralButton(neutral, new NeutralChoiceListener(neutralListener, activity));
        }

        builder.show();
    }

    /**
     * Display a native Android dialog with a message and a checkbox (e.g. "do not show again.")
     */
    @SuppressWarnings("SameParameterValue")
    public static void showCheckboxDialog(
        Activity activity,
        String title,
        String message,
        String prefKey,
        boolean defaultPref,
        boolean onlyIfNotSet,
        ClickHandler listener
    ) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final LayoutInflater inflater = activity.getLayoutInflater();

        @SuppressLint("InflateParams") final View messageView = inflater.inflate(R.layout.text_dialog, null);

        final CheckBox checkBox = messageView.findViewById(R.id.checkBox);

        // With a null prefKey the checkbox keeps its layout settings and its state is never saved.
        if (prefKey != null) {
            // Example: once the user ticked the box and pressed OK, true is stored under prefKey,
            // so a later call with onlyIfNotSet returns here without showing anything.
            if (onlyIfNotSet) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                boolean isHidden = prefs.getBoolean(prefKey, false);
                if (isHidden) {
                    return;
                }
            }

            checkBox.setText(activity.getString(R.string.do_not_show_again));
            // defaultPref only sets the initial tick.
            checkBox.setChecked(defaultPref);
            checkBox.setVisibility(View.VISIBLE);
        }

        final TextView textView = messageView.findViewById(R.id.textView);
        textView.setText(Html.fromHtml(message));

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
            .setView(messageView)
            .setPositiveButton("OK", new SaveCheckboxDialogListener(listener, prefKey, activity, checkBox))
            .show();
    }

    /**
     * Display a native Android dialog with a custom input field, a title and a message.
     */
    @SuppressWarnings("SameParameterValue")
    public static void showInputDialog(
        Activity activity,
        String title,
        String message,
        String value,
        EditText editText,
        int inputType,
        View.OnClickListener listener,
        View.OnClickListener closeListener
    ) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // alertDialog with input
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        // An inputType of 0 keeps the EditText's current input type, and a null value keeps its
        // text.
        if (inputType != 0) {
            editText.setInputType(inputType);
        }

        if (value != null) {
            editText.setText(value);
        }

        dialog.setTitle(title);
        dialog.setMessage(message);
        // Spacing around the EditText is in pixels: 10 left, 0 top, 10 right, 10 bottom.
        dialog.setView(editText, 10, 0, 10, 10);
        // setButton and setButton2 are the legacy positive and negative slots; OK hands the
        // EditText itself to the listener so it can read the entered text.
        dialog.setButton(activity.getString(R.string.ok), new TextInputConfirmListener(listener, editText));
        // Cancel cancels the dialog and calls closeListener with a null view.
        dialog.setButton2(activity.getString(R.string.cancel), new CancelClickListener(closeListener));
        dialog.show();
    }
}
