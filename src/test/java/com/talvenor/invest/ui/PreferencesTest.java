/*
 * Robolectric tests for PreferencesActivity and for how its stored settings take effect elsewhere.
 * The PIN is kept encrypted under "pwd2", and the tests decrypt it to check it, then start
 * MainActivity to see the lock react. Other tests cover the update time window and interval
 * rescheduling an alarm, list choices for the initial portfolio and default account, entries that
 * start other screens, and number format settings read by NumberFormatter. Helpers open the
 * activity, tap a preference through its parent PreferenceScreen and return the dialog it opened,
 * and fill the three PIN fields.
 */
package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.invest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.model.Profile;
import app.model.Record;
import app.util.Cipher;
import app.util.PayloadHolder;
import config.CipherDefaults;
import format.NumberFormatter;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private static PreferencesActivity open(Intent intent) {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // Idles so anything posted during start, such as a dialog requested by the "pref" extra,
        // is showing on return.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Clicks the preference in its screen's list, as a tap does, and returns the dialog it opens. */
    private static AlertDialog click(PreferencesActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        ((PreferenceScreen) preference.getParent()).onItemClick(null, null, preference.getOrder(), 0);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * current fills the current PIN field, and pin fills both the new and confirm fields, so only
     * a wrong current PIN or a bad length can fail.
     */
    private static void enterPin(PreferencesActivity activity, String current, String pin) {
        AlertDialog dialog = click(activity, "pwd2");
        ((EditText) dialog.findViewById(R.id.edPassword)).setText(current);
        ((EditText) dialog.findViewById(R.id.edNew)).setText(pin);
        ((EditText) dialog.findViewById(R.id.edConfirm)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String storedPin() throws Exception {
        // Builds the key from the same class name and salt, then decrypts the stored "pwd2" value
        // to the plain PIN.
        PayloadHolder holder = new PayloadHolder(Program.class.getName(), CipherDefaults.KEY_SALT);
        return Cipher.decrypt(new Cipher.CipherInput(Program.prefs.getString("pwd2", null)), holder.payload);
    }

    private static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void pinSetHereUnlocksTheAppAndAWrongCurrentPinIsRefused() throws Exception {
        PreferencesActivity activity = open(new Intent());
        // With no PIN stored yet, an empty current PIN is accepted.
        enterPin(activity, "", "4321");
        assertEquals("4321", storedPin());

        // A wrong current PIN is refused, and the stored PIN stays 4321.
        enterPin(activity, "1111", "5555");
        assertEquals(activity.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("4321", storedPin());
        // A three-digit PIN is refused as incomplete.
        enterPin(activity, "4321", "123");
        assertEquals(activity.getString(R.string.incomplete_pin), ShadowToast.getTextOfLatestToast());
        // The new and confirm fields differ by one digit here, so the change is refused.
        AlertDialog dialog = click(activity, "pwd2");
        ((EditText) dialog.findViewById(R.id.edPassword)).setText("4321");
        ((EditText) dialog.findViewById(R.id.edNew)).setText("9876");
        ((EditText) dialog.findViewById(R.id.edConfirm)).setText("9875");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.pin_not_confirmed), ShadowToast.getTextOfLatestToast());
        // After the mismatch the dialog stays open for correction.
        assertTrue(dialog.isShowing());
        assertEquals("4321", storedPin());

        MainActivity app = startApp();
        // A stored PIN makes the app start locked.
        assertFalse(app.unlocked);
        EditText pin = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pinEntry);
        pin.setText("4321");
        // Advancing the looper 600 ms lets the check of the typed PIN run.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(app.unlocked);
    }

    @Test
    public void removingThePinOpensTheAppWithoutTheLock() throws Exception {
        PreferencesActivity activity = open(new Intent());
        enterPin(activity, "", "2468");
        // An empty new PIN removes the stored value instead of storing an empty one.
        enterPin(activity, "2468", "");
        assertNull(Program.prefs.getString("pwd2", null));
        assertEquals(activity.getString(R.string.pin_removed), ShadowToast.getTextOfLatestToast());

        MainActivity app = startApp();
        assertTrue(app.unlocked);
        assertEquals(View.VISIBLE, app.findViewById(R.id.pnlMain).getVisibility());
    }

    @Test
    public void pinThatDoesNotDecryptIsNotReplacedWithoutIt() {
        // "damaged" does not decrypt, so no current PIN, including an empty one, can match it.
        Program.prefs.edit().putString("pwd2", "damaged").commit();
        PreferencesActivity activity = open(new Intent());
        enterPin(activity, "", "5555");
        assertEquals(activity.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("damaged", Program.prefs.getString("pwd2", null));
    }

    @Test
    public void updatePeriodAndIntervalAreStoredAndRescheduled() {
        // The "pref" extra opens the update period picker straight away: first a start time
        // dialog, then an end time dialog.
        open(new Intent().putExtra("pref", "updatePeriod"));
        TimePickerDialog start = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        start.updateTime(9, 30);
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TimePickerDialog end = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        end.updateTime(17, 15);
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(9, Program.prefs.getInt("updateStartHour", 0));
        assertEquals(30, Program.prefs.getInt("updateStartMinute", 0));
        assertEquals(17, Program.prefs.getInt("updateEndHour", 0));
        assertEquals(15, Program.prefs.getInt("updateEndMinute", 0));

        // Writing the interval directly fires the preference listener. 60 minutes becomes 60 ×
        // 60000 = 3,600,000 ms between alarms.
        Program.prefs.edit().putString("updateInterval", "60").commit();
        ShadowLooper.idleMainLooper();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals(60 * 60000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void initialPortfolioAndDefaultAccountAreStored() {
        Profile portfolio = new Profile();
        portfolio.name = "Retirement";
        Program.database.insertPortfolio(portfolio);
        Record account = new Record();
        account.symbol = "CASH";
        account.name = "Cash account";
        // Type 3 is the type queried below for the default account list.
        account.type = 3;
        Program.database.insertAsset(account);

        PreferencesActivity activity = open(new Intent());
        // Three fixed entries precede the portfolios, so the dialog index is 3 plus the
        // portfolio's row position.
        int index = 3 + position(Program.database.queryPortfolioList(), portfolio.id);
        shadowOf(click(activity, "initialPortfolio")).clickOnItem(index);
        assertEquals(portfolio.id, Program.prefs.getInt("initialPortfolio", 0));

        PreferenceScreen transactions = (PreferenceScreen) activity.findPreference("prefTrans");
        // prefTrans is a nested screen shown in its own dialog; its toolbar is kept so it can be
        // closed at the end.
        click(activity, "prefTrans");
        Toolbar toolbar = transactions.getDialog().findViewById(R.id.toolbar);
        // One fixed entry precedes the accounts, so the index is 1 plus the account's row
        // position.
        index = 1 + position(Program.database.queryAssetsByType(3), account.id);
        shadowOf(click(activity, "defaultAccount")).clickOnItem(index);
        assertEquals(account.id, Program.prefs.getInt("defaultAccount", 0));

        // Clicking the toolbar's image button, its navigation button, dismisses the nested
        // screen's dialog.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertFalse(transactions.getDialog().isShowing());
    }

    /**
     * Scans forward from the cursor's current position for the row with this _id, then returns its
     * zero-based position and closes the cursor. A missing id fails the test with AssertionError.
     */
    private static int position(Cursor cursor, int id) {
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_id")) == id) {
                int position = cursor.getPosition();
                cursor.close();
                return position;
            }
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void feedsUpdateLogAndNotificationEntriesOpenTheirScreens() throws Exception {
        PreferencesActivity activity = open(new Intent());
        click(activity, "rssFeeds");
        assertEquals(NewsSourcesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        java.io.File log = new java.io.File(activity.getFilesDir(), "UpdateLog.txt");
        // The log file must exist in the files directory before the entry is tapped.
        java.nio.file.Files.write(log.toPath(), "2 assets updated".getBytes("UTF-8"));
        click(activity, "updateLog");
        Intent show = shadowOf(activity).getNextStartedActivity();
        ShowHtmlActivity viewer = Robolectric.buildActivity(ShowHtmlActivity.class, show).setup().get();
        // The started ShowHtmlActivity loads the log file's own file URI.
        assertEquals(android.net.Uri.fromFile(log).toString(), shadowOf(viewer.mWebView).getLastLoadedUrl());

        click(activity, "notifications");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The notifications entry opens the system notification settings for this app's package.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void changedNumberFormatShowsInNumberFormatterOutput() {
        open(new Intent());
        Program.prefs.edit().putString("numberFormat", "2").commit();
        // The format set here writes 1234.5 with a decimal comma, shortened to "1,2K".
        assertEquals("1,2K", NumberFormatter.formatNumber(1234.5, 0));
        Program.prefs.edit().putBoolean("shortenNumbers", false).commit();
        // With shortening off, the full number uses dot grouping and two decimals: "1.234,50".
        assertEquals("1.234,50", NumberFormatter.formatNumber(1234.5, 0));
        Program.prefs.edit().putBoolean("hideDecimals", true).commit();
        // Hiding decimals drops the ",50".
        assertEquals("1.234", NumberFormatter.formatNumber(1234.5, 0));
    }
}
