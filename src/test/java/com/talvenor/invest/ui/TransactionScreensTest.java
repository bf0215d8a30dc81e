/*
 * Robolectric tests of the transaction list (TransactionActivity) and the transaction editor
 * (EditTransactionActivity), checked through the shared Program.database. Each test inserts one
 * asset in setUp, builds data either directly through the database or through the editor's save
 * menu, and then asserts on stored summaries, list row counts, toasts, dialogs and started
 * intents. Saving and removing run on background threads, so each step that saves joins those
 * threads before it reads the database. Dialog and list callbacks are posted to the main looper,
 * so the helpers idle it after each action that opens or answers one.
 */
package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pragmatouch.calculator.CalcActivity;
import com.talvenor.invest.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import app.model.Measurements;
import app.model.Plan;
import app.model.Profile;
import app.model.Record;
import app.util.AndroidUtils;
import format.NumberFormatter;
import ui.listeners.TransactionSaveThread;

@RunWith(RobolectricTestRunner.class)
public class TransactionScreensTest {

    /**
     * Id of the asset inserted in setUp; most helpers attach their transactions to it, and some
     * tests reassign it to make a cash account the subject of save().
     */
    private int assetId;

    @Before
    public void setUp() {
        Record asset = new Record();
        asset.symbol = "TRX";
        asset.name = "Trax Corp";
        // insertAsset fills in asset.id, which is read on the next line.
        Program.database.insertAsset(asset);
        assetId = asset.id;
    }

    /**
     * A negative count gives a date in the future, which the period and sum tests use for
     * scheduled transactions.
     */
    private static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return cal.getTime();
    }

    /**
     * Writes a transaction straight to the database, bypassing the editor and its checks, and
     * returns the id the insert assigned.
     */
    private int addTransaction(int type, int daysAgo, double quantity, double value, String notes) {
        Plan t = new Plan();
        t.assetId = assetId;
        t.type = type;
        t.date = daysAgo(daysAgo);
        t.quantity = quantity;
        t.value = value;
        t.notes = notes;
        Program.database.insertTransaction(t);
        return t.id;
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 500 ms, so delayed posts such as dialog shows
        // and list reloads have finished when it returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the editor for a new transaction as the list's add button does, then saves it. */
    private EditTransactionActivity save(int type, int daysAgo, int account, String quantity, String price, String value) throws Exception {
        // The callers pass 0 as the account where the transaction gets no cash account; the date
        // extra is sent as epoch milliseconds.
        Intent intent = new Intent().putExtra("assetId", assetId).putExtra("type", type)
                .putExtra("date", daysAgo(daysAgo).getTime()).putExtra("account", account);
        EditTransactionActivity activity = Robolectric.buildActivity(EditTransactionActivity.class, intent).setup().get();
        idle();
        activity.quantityEdit.setText(quantity);
        activity.priceEdit.setText(price);
        activity.valueEdit.setText(value);
        // The save result is only in the database once the save threads are joined, so the caller
        // can assert right away.
        shadowOf(activity).clickMenuItem(R.id.menSave);
        joinSaveThreads();
        return activity;
    }

    private static void joinSaveThreads() throws InterruptedException {
        // Every live thread is checked; those of type TransactionSaveThread or declared inside
        // SaveTransactionListener are joined, so any database write the save started has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof TransactionSaveThread || thread.getClass().getEnclosingClass() == SaveTransactionListener.class)
                thread.join();
        }
    }

    private static ActivityController<TransactionActivity> list(Intent intent) {
        ActivityController<TransactionActivity> controller = Robolectric.buildActivity(TransactionActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static int rows(TransactionActivity activity) {
        return activity.listView.getAdapter().getCount();
    }

    /**
     * Clicks the positive button, then idles so the work the click posts has run.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog latestDialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void buySaleAndDividendChangeThePosition() throws Exception {
        // Type 3 is what makes a record usable as the cash account in these tests.
        Record cash = new Record();
        cash.name = "Checking";
        cash.type = 3;
        Program.database.insertAsset(cash);
        // Buying 10 at 20 gives a value of 200; isFinishing shows the editor accepted the save and
        // closed.
        assertTrue(save(0, 10, cash.id, "10", "20", "").isFinishing());
        Measurements summary = Program.database.getSummary(assetId);
        assertEquals(10, summary.quantity, 1e-9);
        assertEquals(200, summary.value, 1e-9);
        // The account pays for the buy, and the price is no quote of it.
        assertEquals(-200, Program.database.getSummary(cash.id).value, 1e-9);
        assertNull(Program.database.getLatestQuote(cash.id));

        // Selling 4 at 25 leaves 6 units worth 150, that is 6 × 25, since the sale price also
        // becomes the latest quote.
        save(1, 5, 0, "4", "25", "");
        summary = Program.database.getSummary(assetId);
        assertEquals(6, summary.quantity, 1e-9);
        assertEquals(150, summary.value, 1e-9);
        assertEquals(25, Program.database.getLatestQuote(assetId).price, 1e-9);

        // A dividend given as value alone changes neither the quantity nor the position's value,
        // only the dividends total.
        save(4, 1, 0, "", "", "30");
        summary = Program.database.getSummary(assetId);
        assertEquals(6, summary.quantity, 1e-9);
        assertEquals(30, summary.dividends, 1e-9);
    }

    @Test
    public void buyWithoutQuantityAndPriceIsRefused() throws Exception {
        // With only the value entered, a buy has one of the three amounts; the editor stays open
        // and nothing is stored.
        EditTransactionActivity activity = save(0, 1, 0, "", "", "500");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.at_least_two_of_fields_must_be_informed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Program.database.queryTransactions(0, assetId, null, false, null, null, null).getCount());
    }

    @Test
    public void removeDeletesTheTransaction() throws Exception {
        int id = addTransaction(0, 3, 5, 50, null);
        Intent intent = new Intent().putExtra("transactionId", id);
        EditTransactionActivity activity = Robolectric.buildActivity(EditTransactionActivity.class, intent).setup().get();
        idle();
        // Remove first asks for confirmation; the deletion happens only after the positive button,
        // and then on a save thread.
        shadowOf(activity).clickMenuItem(R.id.menRemove);
        confirm(latestDialog());
        joinSaveThreads();
        assertNull(Program.database.getTransaction(id));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void tappingARowOfAnArchivedAssetRestoresItAndOpensTheEditor() {
        int id = addTransaction(0, 3, 5, 50, null);
        Record asset = Program.database.getAsset(assetId);
        asset.archived = true;
        Program.database.updateAsset(asset);
        TransactionActivity activity = list(new Intent()).get();
        // The row belongs to an archived asset, so the tap asks to restore it first; confirming
        // unarchives the asset and then starts the editor with that transaction's id.
        shadowOf(activity.listView).performItemClick(0);
        confirm(latestDialog());
        assertFalse(Program.database.getAsset(assetId).archived);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTransactionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("transactionId", 0));
    }

    @Test
    public void periodAndTypeFilterNarrowTheList() {
        // Transactions 60 days back, 270 days back and 10 days ahead: the default period shows
        // only the first, the 12-month period adds the 270-day one, the future period shows only
        // the scheduled one, and the all period shows the three.
        addTransaction(0, 60, 5, 50, null);
        int oldest = addTransaction(4, 270, 0, 7, null);
        int future = addTransaction(4, -10, 0, 8, null);
        TransactionActivity activity = list(new Intent().putExtra("assetId", assetId)).get();
        assertEquals(1, rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menPeriod12Months);
        assertEquals(2, rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menPeriodFuture);
        assertEquals(1, rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menPeriodAll);
        assertEquals(3, rows(activity));

        // Unticking dividends leaves the buy; a second tap on the filter clears it.
        shadowOf(activity).clickMenuItem(R.id.menFilter);
        AlertDialog dialog = latestDialog();
        // Item 3 of the type filter dialog is the one whose unticking hides the dividends, leaving
        // only the buy.
        shadowOf(dialog).clickOnItem(3);
        confirm(dialog);
        assertEquals(1, rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menFilter);
        assertEquals(3, rows(activity));

        // Newest first by default; ascending puts the oldest on top.
        assertEquals(future, activity.listView.getAdapter().getItemId(0));
        shadowOf(activity).clickMenuItem(R.id.menSortAsc);
        assertEquals(oldest, activity.listView.getAdapter().getItemId(0));
    }

    @Test
    public void searchFindsATransactionByItsNotes() {
        addTransaction(0, 2, 5, 50, "bought at the fair");
        addTransaction(0, 1, 5, 50, "regular plan");
        ActivityController<TransactionActivity> controller = list(new Intent());
        TransactionActivity activity = controller.get();
        assertEquals(2, rows(activity));
        // A search intent sent to the running list filters it by notes; back then drops the search
        // and shows both rows again, without closing the activity.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fair"));
        assertEquals(1, rows(activity));
        activity.onBackPressed();
        assertEquals(2, rows(activity));
    }

    @Test
    public void exportedCsvIsImportedBackWithItsCount() throws Exception {
        addTransaction(0, 2, 5, 50, "first, with comma");
        addTransaction(4, 1, 0, 9, null);
        Application app = RuntimeEnvironment.getApplication();
        // Export writes to external storage, so the permission is granted first; without it the
        // menu item asks for it instead (see the permission test).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TransactionActivity activity = list(new Intent().putExtra("assetId", assetId)).get();

        shadowOf(activity).clickMenuItem(R.id.menExport);
        File csv = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/files/ic_transactions.csv");
        // Three lines for two transactions, so the comma inside the first note does not add an
        // extra line.
        assertEquals(3, Files.readAllLines(csv.toPath()).size());

        shadowOf(activity).clickMenuItem(R.id.menImport);
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv");
        Uri uri = Uri.parse("content://documents/ic_transactions.csv");
        // The exported file is served as the content returned by the document picker, so import
        // reads back exactly what export wrote.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(csv));
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(activity.getString(R.string.imported_n_records, 2), ShadowToast.getTextOfLatestToast());
        // The imported buy of 5 adds to the existing buy of 5; the dividend carries no quantity,
        // so the total is 10.
        assertEquals(10, Program.database.getSummary(assetId).quantity, 1e-9);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.talvenor.invest.event.DATA_MODIFIED".equals(i.getAction())));
        // The list reloads after the data-modified broadcast, so the main looper must run before
        // the four rows appear.
        idle();
        assertEquals(4, rows(activity));
    }

    private static void pickDate(int daysAgo) {
        idle();
        // Expects the latest dialog shown to be the date picker; the cast fails if the screen
        // showed anything else.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar cal = Calendar.getInstance();
        cal.setTime(daysAgo(daysAgo));
        dialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void customPeriodFromTwoDatePicksNarrowsTheListAndRefusesAnEndBeforeTheStart() {
        addTransaction(0, 60, 5, 50, null);
        addTransaction(4, 200, 0, 7, null);
        TransactionActivity activity = list(new Intent().putExtra("assetId", assetId)).get();
        shadowOf(activity).clickMenuItem(R.id.menPeriodCustom);
        // The first pick is the start and the second the end: 300 to 100 days back holds only the
        // transaction from 200 days ago, and period 4 is the value the list keeps for this custom
        // range.
        pickDate(300);
        pickDate(100);
        assertEquals(1, rows(activity));
        assertEquals(4, activity.period);

        shadowOf(activity).clickMenuItem(R.id.menPeriodCustom);
        // A start of 10 days back with an end of 300 days back is refused with a toast, and the
        // earlier range and its one row remain.
        pickDate(10);
        pickDate(300);
        assertEquals(activity.getString(R.string.end_date_greater_start_date), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(activity));
    }

    @Test
    public void sumCountsPastValuesWithTheSignSeenFromTheSelectedAssetOrAccount() {
        // Runs AsyncTasks at once on the calling thread, so the sum text is set before the
        // assertions read it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Record cash = new Record();
        cash.name = "Checking";
        cash.type = 3;
        Program.database.insertAsset(cash);
        int buy = addTransaction(0, 2, 5, 50, null);
        Plan t = Program.database.getTransaction(buy);
        // The buy is linked to the cash account through an update, as addTransaction sets no
        // account.
        t.accountId = cash.id;
        Program.database.updateTransaction(t);
        addTransaction(4, 1, 0, 9, null);
        addTransaction(4, -3, 0, 8, null);
        TransactionActivity activity = list(new Intent().putExtra("assetId", assetId)).get();
        TextView sum = activity.findViewById(R.id.tvSum);
        // 59 is the buy's 50 plus yesterday's dividend of 9; the dividend three days ahead is left
        // out of the sum.
        assertEquals(NumberFormatter.formatNumber(59, 0), sum.getText().toString());

        // Seen from the cash account only the buy is listed, and its 50 counts as -50, money
        // leaving the account.
        AndroidUtils.selectItemById(activity.assetSpinner, cash.id);
        idle();
        assertEquals(1, rows(activity));
        assertEquals(NumberFormatter.formatNumber(-50, 0), sum.getText().toString());
    }

    @Test
    public void portfolioEntryListsTheTransactionsOfItsAssets() {
        addTransaction(0, 2, 5, 50, null);
        Record other = new Record();
        other.name = "Other";
        Program.database.insertAsset(other);
        Plan t = new Plan();
        t.assetId = other.id;
        t.date = daysAgo(1);
        t.value = 10;
        Program.database.insertTransaction(t);
        Profile portfolio = new Profile();
        portfolio.name = "Growth";
        Program.database.insertPortfolio(portfolio);
        Program.database.linkAssetToPortfolio(assetId, portfolio.id);
        // With no asset in the intent, the list starts from the portfolio saved in this preference
        // and shows only transactions of its linked assets, so the one for Other is left out.
        Program.prefs.edit().putInt("initialPortfolio", portfolio.id).commit();
        TransactionActivity activity = list(new Intent()).get();
        assertEquals(1, rows(activity));
        assertEquals(assetId, Program.database.getTransaction((int) activity.listView.getAdapter().getItemId(0)).assetId);
    }

    @Test
    public void addButtonAndRowTapOpenTheEditorAndItsResultRefreshesTheList() {
        int id = addTransaction(0, 3, 5, 50, null);
        TransactionActivity activity = list(new Intent().putExtra("assetId", assetId)).get();
        // The add button starts the editor for the listed asset; the test inserts the transaction
        // itself and then returns RESULT_OK to make the list reload.
        activity.fabAdd.performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(assetId, add.getIntExtra("assetId", 0));
        addTransaction(4, 1, 0, 9, null);
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals(2, rows(activity));

        // Newest first, so after the dividend dated yesterday, row 1 is the older buy whose id was
        // kept.
        shadowOf(activity.listView).performItemClick(1);
        assertEquals(id, shadowOf(activity).getNextStartedActivity().getIntExtra("transactionId", 0));
    }

    @Test
    public void importAndExportAskForTheStoragePermissionAndReportWhatTheyCannotDo() throws Exception {
        TransactionActivity activity = list(new Intent().putExtra("assetId", assetId)).get();
        shadowOf(activity).clickMenuItem(R.id.menImport);
        // Without the storage permission, import requests it under request code 170 rather than
        // opening the document picker.
        assertFalse(Intent.ACTION_OPEN_DOCUMENT.equals(shadowOf(activity).getNextStartedActivity().getAction()));
        assertEquals(170, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replaying the granted result with the same code resumes the import and opens the picker.
        activity.onRequestPermissionsResult(170, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());

        Uri uri = Uri.parse("content://documents/empty.csv");
        // An empty stream stands for a file with no rows; the import reports that nothing was
        // imported.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[0]));
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(activity.getString(R.string.no_records_were_imported), ShadowToast.getTextOfLatestToast());

        // The list is empty after the empty import, so export has nothing to write and says so.
        shadowOf(activity).clickMenuItem(R.id.menExport);
        assertEquals(activity.getString(R.string.no_transactions_to_export), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editLoadsTheStoredSplitWithItsRecurrenceAndSourceAndSavesItInPlace() throws Exception {
        Plan t = new Plan();
        t.assetId = assetId;
        // Type 8 is the split; it stores value 1 and quantity 3, which the editor shows in its
        // quantity and price fields as "1" and "3".
        t.type = 8;
        t.date = daysAgo(4);
        t.value = 1;
        t.quantity = 3;
        // Repeat 2 with interval 3 is the recurrence that must survive the edit unchanged.
        t.repeat = 2;
        t.interval = 3;
        t.notes = "split";
        t.source = 1;
        Program.database.insertTransaction(t);
        EditTransactionActivity activity = Robolectric.buildActivity(EditTransactionActivity.class,
                new Intent().putExtra("transactionId", t.id)).setup().get();
        idle();
        assertEquals("1", activity.quantityEdit.getText().toString());
        assertEquals("3", activity.priceEdit.getText().toString());
        assertEquals("3", activity.intervalEdit.getText().toString());
        TextView source = activity.findViewById(R.id.tvSource);
        // Source 1 is shown as the file source label.
        assertEquals(activity.getString(R.string.source) + ": " + activity.getString(R.string.file), source.getText().toString());

        activity.notesEdit.setText("split 1:3");
        shadowOf(activity).clickMenuItem(R.id.menSave);
        joinSaveThreads();
        Plan saved = Program.database.getTransaction(t.id);
        assertEquals(1, saved.value, 1e-9);
        assertEquals(3, saved.quantity, 1e-9);
        assertEquals(2, saved.repeat);
        assertEquals(3, saved.interval);
        assertEquals("split 1:3", saved.notes);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The save updated the stored row: the asset still has one transaction, not two.
        assertEquals(1, Program.database.queryTransactions(0, assetId, null, false, null, null, null).getCount());
    }

    @Test
    public void copyReopensTheEditorAndSavesANewTransactionDatedToday() throws Exception {
        int id = addTransaction(4, 30, 0, 12, "coupon");
        EditTransactionActivity activity = Robolectric.buildActivity(EditTransactionActivity.class,
                new Intent().putExtra("transactionId", id)).setup().get();
        idle();
        shadowOf(activity).clickMenuItem(R.id.menCopy);
        // Copy finishes this editor and starts another with the same data, which gets today's date
        // when saved.
        Intent copy = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        // The copy answers the list that opened this editor.
        assertTrue((copy.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        EditTransactionActivity copyActivity = Robolectric.buildActivity(EditTransactionActivity.class, copy).setup().get();
        idle();
        shadowOf(copyActivity).clickMenuItem(R.id.menSave);
        joinSaveThreads();
        // Only the copy is dated today; the original is 30 days old, so the asset ends with two
        // transactions.
        Cursor today = Program.database.queryTransactions(0, assetId, null, false, daysAgo(0), null, null);
        assertEquals(1, today.getCount());
        today.close();
        assertEquals(2, Program.database.queryTransactions(0, assetId, null, false, null, null, null).getCount());
    }

    @Test
    public void theMissingQuantityIsDerivedWithThePriceFactorAndTheQuoteKeepsItsUnits() throws Exception {
        Record asset = Program.database.getAsset(assetId);
        // A price factor of 100 divides the price when the quantity is derived: 50 / (20 / 100) =
        // 250 units.
        asset.priceFactor = 100;
        Program.database.updateAsset(asset);
        Intent intent = new Intent().putExtra("assetId", assetId).putExtra("type", 0);
        EditTransactionActivity activity = Robolectric.buildActivity(EditTransactionActivity.class, intent).setup().get();
        idle();
        activity.priceEdit.setText("20");
        activity.valueEdit.setText("50");
        // Focus change is called directly so the editor derives the missing field, marked by the
        // calculated hint on the quantity.
        activity.onFocusChange(activity.valueEdit, false);
        assertEquals(activity.getString(R.string.calculated), activity.quantityEdit.getHint().toString());
        shadowOf(activity).clickMenuItem(R.id.menSave);
        joinSaveThreads();
        Measurements summary = Program.database.getSummary(assetId);
        assertEquals(250, summary.quantity, 1e-9);
        // The value keeps the entered 50 and is not scaled by the factor.
        assertEquals(50, summary.value, 1e-9);
    }

    @Test
    public void calculatorResultReplacesTheAmount() {
        EditTransactionActivity activity = Robolectric.buildActivity(EditTransactionActivity.class,
                new Intent().putExtra("assetId", assetId)).setup().get();
        idle();
        activity.valueEdit.setText("12*3");
        // The calculator gets the field's text as its value extra, and the result extra it returns
        // replaces the amount.
        activity.calcButton.performClick();
        Intent calc = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalcActivity.class.getName(), calc.getComponent().getClassName());
        assertEquals("12*3", calc.getStringExtra("value"));
        shadowOf(activity).receiveResult(calc, Activity.RESULT_OK, new Intent().putExtra("result", "36"));
        assertEquals("36", activity.valueEdit.getText().toString());
    }

    @Test
    public void accountChecksRefuseAForeignCurrencyAccountAndATransferBetweenCurrencies() throws Exception {
        Record euro = new Record();
        euro.symbol = "EUR";
        euro.name = "Euro";
        euro.type = 5;
        Program.database.insertAsset(euro);
        Record euroCash = new Record();
        euroCash.name = "Euro cash";
        euroCash.type = 3;
        // This account's currency is the euro asset rather than the local currency, the case the
        // checks refuse.
        euroCash.currencyId = euro.id;
        Program.database.insertAsset(euroCash);
        Record cash = new Record();
        cash.name = "Checking";
        cash.type = 3;
        Program.database.insertAsset(cash);

        // A buy paid from the euro account is refused with the message naming the local currency,
        // read from preferences with USD as the default.
        EditTransactionActivity activity = save(0, 1, euroCash.id, "10", "20", "");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.cash_account_in_local_currency, Program.prefs.getString("localCurrency", "USD")), ShadowToast.getTextOfLatestToast());

        // Making the Checking account the subject turns save(6, …) into a transfer between it and
        // the euro account, which is refused because their currencies differ.
        assetId = cash.id;
        activity = save(6, 1, euroCash.id, "", "", "100");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.cash_accounts_must_have_same_currency), ShadowToast.getTextOfLatestToast());
        // Asset id 0 queries every transaction, so neither refused save stored anything.
        assertEquals(0, Program.database.queryTransactions(0, 0, null, false, null, null, null).getCount());
    }

    @Test
    public void transferMovesCashFromOneAccountToTheOther() throws Exception {
        Record savings = new Record();
        savings.name = "Savings";
        savings.type = 3;
        Program.database.insertAsset(savings);
        Record cash = new Record();
        cash.name = "Checking";
        cash.type = 3;
        Program.database.insertAsset(cash);
        assetId = cash.id;
        // A transfer of 100 made from the Checking account's editor with Savings as the account
        // credits Checking with 100 and debits Savings by 100.
        assertTrue(save(6, 1, savings.id, "", "", "100").isFinishing());
        assertEquals(100, Program.database.getSummary(cash.id).value, 1e-9);
        assertEquals(-100, Program.database.getSummary(savings.id).value, 1e-9);
    }

    @Test
    public void autoFeeAsksAndOpensAFeeForThePercentageOfTheAmount() throws Exception {
        Record cash = new Record();
        cash.name = "Checking";
        cash.type = 3;
        Program.database.insertAsset(cash);
        // With auto fee on and a 1% default fee, saving the buy of 10 × 20 = 200 asks whether to
        // add a fee of 2 paid from the default account.
        Program.prefs.edit().putBoolean("autoFee", true).putString("defaultFee", "1%")
                .putInt("defaultAccount", cash.id).commit();
        EditTransactionActivity activity = save(0, 1, 0, "10", "20", "");
        confirm(latestDialog());
        // The buy is saved whatever the answer; confirming opens a new editor of type 5 prefilled
        // with the fee, which this test does not save.
        joinSaveThreads();
        assertEquals(10, Program.database.getSummary(assetId).quantity, 1e-9);
        assertEquals(-200, Program.database.getSummary(cash.id).value, 1e-9);
        Intent fee = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTransactionActivity.class.getName(), fee.getComponent().getClassName());
        assertEquals(5, fee.getIntExtra("type", 0));
        assertEquals(2, fee.getDoubleExtra("value", 0), 1e-9);
        assertEquals(cash.id, fee.getIntExtra("account", 0));
    }

    @Test
    public void fullSaleOffersToArchiveTheAsset() throws Exception {
        save(0, 5, 0, "10", "20", "");
        // Selling all 10 units leaves nothing held, so the editor offers to archive the asset;
        // confirming archives it and then closes.
        EditTransactionActivity activity = save(1, 1, 0, "10", "25", "");
        confirm(latestDialog());
        joinSaveThreads();
        assertTrue(Program.database.getAsset(assetId).archived);
        assertEquals(activity.getString(R.string.item_has_been_archived), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recurrenceIsSavedAndADynamicValueWithoutOneIsRefused() throws Exception {
        Intent intent = new Intent().putExtra("assetId", assetId).putExtra("type", 4);
        EditTransactionActivity activity = Robolectric.buildActivity(EditTransactionActivity.class, intent).setup().get();
        idle();
        activity.valueEdit.setText("5");
        // A dynamic (percentage) value needs a recurrence; while the frequency is still the first
        // choice the save is refused and the interval stays hidden.
        activity.dynamicValueCheck.setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertEquals(activity.getString(R.string.percentages_only_recurring_transactions), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.tvInterval).getVisibility());
        // The save menu item is looked up as a view to check its label is still Save after the
        // refusal.
        assertEquals(activity.getString(R.string.save), ((TextView) activity.findViewById(R.id.menSave)).getText().toString());

        // Frequency position 2 shows the interval and keeps the dynamic option visible; the saved
        // repeat equals this position.
        activity.frequencySpinner.setSelection(2);
        idle();
        assertEquals(View.VISIBLE, activity.dynamicValueCheck.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvInterval).getVisibility());
        // A cleared interval counts as 1.
        activity.intervalEdit.setText("");
        shadowOf(activity).clickMenuItem(R.id.menSave);
        joinSaveThreads();
        Cursor c = Program.database.queryTransactions(0, assetId, null, false, null, null, null);
        assertTrue(c.moveToFirst());
        // The first column of the query cursor is the transaction id.
        Plan saved = Program.database.getTransaction(c.getInt(0));
        c.close();
        assertEquals(2, saved.repeat);
        assertEquals(1, saved.interval);
        // The dynamic value is stored as a percentage flag on the transaction.
        assertTrue(saved.isPercent);
    }

    @Test
    public void movingATransactionToAnotherAccountRecalculatesBothAccounts() throws Exception {
        Record checking = new Record();
        checking.name = "Checking";
        checking.type = 3;
        Program.database.insertAsset(checking);
        Record savings = new Record();
        savings.name = "Savings";
        savings.type = 3;
        Program.database.insertAsset(savings);
        save(0, 2, checking.id, "10", "20", "");
        Cursor c = Program.database.queryTransactions(0, assetId, null, false, null, null, null);
        assertTrue(c.moveToFirst());
        EditTransactionActivity activity = Robolectric.buildActivity(EditTransactionActivity.class,
                new Intent().putExtra("transactionId", c.getInt(0))).setup().get();
        c.close();
        idle();
        // Changing only the account must recalculate both accounts: Checking returns to 0 and
        // Savings now carries the -200.
        AndroidUtils.selectItemById(activity.accountSpinner, savings.id);
        idle();
        shadowOf(activity).clickMenuItem(R.id.menSave);
        joinSaveThreads();
        assertEquals(0, Program.database.getSummary(checking.id).value, 1e-9);
        assertEquals(-200, Program.database.getSummary(savings.id).value, 1e-9);
    }
}
