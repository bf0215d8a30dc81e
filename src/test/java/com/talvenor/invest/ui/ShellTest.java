/*
 * Robolectric tests for MainActivity as the app's shell. They check that startup shows the sample
 * portfolio's positions, that the drawer and add button start their screens, and that the PIN lock
 * dialog behaves. They also check the update-completed broadcast and the purchase flow through
 * BillingActivity. start() builds the activity, idles the looper and drains every activity the
 * start launched, so each test sees only the intents it causes itself.
 */
package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talvenor.android.license.BillingActivity;
import com.talvenor.invest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.Cipher;
import app.util.PayloadHolder;
import config.CipherDefaults;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Empties the queue of plain starts so later getNextStartedActivity calls return only what
        // the test triggered.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        // The start's own licence check (mode 0) is not the answer the purchase test waits for.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        return activity;
    }

    @Test
    public void startShowsThePositionsOfTheSamplePortfolio() {
        MainActivity activity = start();
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getCount() > 0);
        assertTrue(activity.unlocked);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlMain).getVisibility());
        // Back finishes the activity without starting another screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void drawerItemOpensItsScreen() {
        MainActivity activity = start();
        activity.navigationView.getMenu().performIdentifierAction(R.id.menTransactions, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void addButtonOpensANewAssetInTheShownPortfolio() {
        // With initial portfolio 1, the shown portfolio is 1, and the add button passes it on.
        Program.prefs.edit().putInt("initialPortfolio", 1).commit();
        MainActivity activity = start();
        activity.findViewById(R.id.fabAdd).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditAssetActivity.class.getName(), started.getComponent().getClassName());
        // No assetId extra means the editor starts a new asset.
        assertFalse(started.hasExtra("assetId"));
        assertEquals(1, started.getIntExtra("portfolioId", 0));
    }

    @Test
    public void pinLockRefusesWrongPinAndOpensOnTheRightOne() throws Exception {
        PayloadHolder holder = new PayloadHolder(Program.class.getName(), CipherDefaults.KEY_SALT);
        // Stores "1234" encrypted with the same key the app uses, so start() ends with the lock
        // dialog shown.
        Program.prefs.edit().putString("pwd2", Cipher.encrypt("1234", holder.payload).toString()).commit();
        MainActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText pin = dialog.findViewById(R.id.pinEntry);
        // While locked, the main panel stays invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pnlMain).getVisibility());

        pin.setText("9999");
        // Advancing 600 ms lets the typed PIN be checked; 9999 is refused with a toast.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertFalse(activity.unlocked);
        assertEquals(activity.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());

        pin.setText("1234");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertTrue(activity.unlocked);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlMain).getVisibility());
        // The right PIN unlocks, shows the panel and dismisses the lock dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pinThatDoesNotDecryptKeepsTheLock() {
        // A stored value that does not decrypt keeps the app locked whatever is typed.
        Program.prefs.edit().putString("pwd2", "damaged").commit();
        MainActivity activity = start();
        EditText pin = ShadowAlertDialog.getLatestDialog().findViewById(R.id.pinEntry);
        pin.setText("0000");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertFalse(activity.unlocked);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pnlMain).getVisibility());
    }

    @Test
    public void updateCompletedReachesMainActivity() {
        MainActivity activity = start();
        Intent completed = new Intent("com.talvenor.invest.event.UPDATE_COMPLETED")
                .setPackage(activity.getPackageName()).putExtra("result", 1);
        activity.sendBroadcast(completed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.an_error_occurred_during_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseDialogAnswerLeavesTheAppUnlicensed() {
        MainActivity activity = start();
        activity.navigationView.getMenu().performIdentifierAction(R.id.menBuy, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The purchase dialog's checkbox is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.checkBox).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent purchase = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The purchase starts BillingActivity for a result with mode 1, unlike the mode 0 check
        // made during start.
        assertEquals(1, purchase.getIntExtra("mode", 0));

        // BillingActivity is built from that intent, and its result code and intent are delivered
        // back to MainActivity as a returning activity would deliver them.
        ActivityController<BillingActivity> billing = Robolectric.buildActivity(BillingActivity.class, purchase).setup();
        int answer = shadowOf(billing.get()).getResultCode();
        shadowOf(activity).receiveResult(purchase, answer, shadowOf(billing.get()).getResultIntent());

        // After that answer the app stays unlicensed: the flag is false, the buy item is still
        // visible, and an "ID" setting exists in the database.
        assertFalse(Program.isFirstLaunch);
        assertFalse(Program.prefs.getBoolean("lflag", false));
        assertTrue(activity.navigationView.getMenu().findItem(R.id.menBuy).isVisible());
        assertNotNull(Program.database.getSetting("ID", null));
    }
}
