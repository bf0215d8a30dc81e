package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.talvenor.invest.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import app.model.Measurements;
import app.model.Plan;
import app.model.Record;
import ui.listeners.TransactionSaveThread;

@RunWith(RobolectricTestRunner.class)
public class TransactionScreensTest {

    private int assetId;

    @Before
    public void setUp() {
        Record asset = new Record();
        asset.title = "TRX";
        asset.name = "Trax Corp";
        Program.database.insertAsset(asset);
        assetId = asset.start;
    }

    private static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return cal.getTime();
    }

    private int addTransaction(int type, int daysAgo, double quantity, double value, String notes) {
        Plan t = new Plan();
        t.capacity = assetId;
        t.quota = type;
        t.deadline = daysAgo(daysAgo);
        t.budget = quantity;
        t.margin = value;
        t.owner = notes;
        Program.database.insertTransaction(t);
        return t.slot;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the editor for a new transaction as the list's add button does, then saves it. */
    private EditTransactionActivity save(int type, int daysAgo, int account, String quantity, String price, String value) throws Exception {
        Intent intent = new Intent().putExtra("assetId", assetId).putExtra("type", type)
                .putExtra("date", daysAgo(daysAgo).getTime()).putExtra("account", account);
        EditTransactionActivity activity = Robolectric.buildActivity(EditTransactionActivity.class, intent).setup().get();
        idle();
        activity.quantityEdit.setText(quantity);
        activity.priceEdit.setText(price);
        activity.valueEdit.setText(value);
        shadowOf(activity).clickMenuItem(R.id.menSave);
        joinSaveThreads();
        return activity;
    }

    private static void joinSaveThreads() throws InterruptedException {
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
        Record cash = new Record();
        cash.name = "Checking";
        cash.level = 3;
        Program.database.insertAsset(cash);
        assertTrue(save(0, 10, cash.start, "10", "20", "").isFinishing());
        Measurements summary = Program.database.getSummary(assetId);
        assertEquals(10, summary.variance, 1e-9);
        assertEquals(200, summary.mean, 1e-9);
        // The account pays for the buy, and the price is no quote of it.
        assertEquals(-200, Program.database.getSummary(cash.start).mean, 1e-9);
        assertNull(Program.database.getLatestQuote(cash.start));

        save(1, 5, 0, "4", "25", "");
        summary = Program.database.getSummary(assetId);
        assertEquals(6, summary.variance, 1e-9);
        assertEquals(150, summary.mean, 1e-9);
        assertEquals(25, Program.database.getLatestQuote(assetId).offset, 1e-9);

        save(4, 1, 0, "", "", "30");
        summary = Program.database.getSummary(assetId);
        assertEquals(6, summary.variance, 1e-9);
        assertEquals(30, summary.average, 1e-9);
    }

    @Test
    public void buyWithoutQuantityAndPriceIsRefused() throws Exception {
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
        shadowOf(activity).clickMenuItem(R.id.menRemove);
        confirm(latestDialog());
        joinSaveThreads();
        assertNull(Program.database.getTransaction(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingARowOfAnArchivedAssetRestoresItAndOpensTheEditor() {
        int id = addTransaction(0, 3, 5, 50, null);
        Record asset = Program.database.getAsset(assetId);
        asset.enabled = true;
        Program.database.updateAsset(asset);
        TransactionActivity activity = list(new Intent()).get();
        shadowOf(activity.listView).performItemClick(0);
        confirm(latestDialog());
        assertFalse(Program.database.getAsset(assetId).enabled);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTransactionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("transactionId", 0));
    }

    @Test
    public void periodAndTypeFilterNarrowTheList() {
        addTransaction(0, 60, 5, 50, null);
        addTransaction(4, 270, 0, 7, null);
        addTransaction(4, -10, 0, 8, null);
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
        shadowOf(dialog).clickOnItem(3);
        confirm(dialog);
        assertEquals(1, rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menFilter);
        assertEquals(3, rows(activity));
    }

    @Test
    public void searchFindsATransactionByItsNotes() {
        addTransaction(0, 2, 5, 50, "bought at the fair");
        addTransaction(0, 1, 5, 50, "regular plan");
        ActivityController<TransactionActivity> controller = list(new Intent());
        TransactionActivity activity = controller.get();
        assertEquals(2, rows(activity));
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
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TransactionActivity activity = list(new Intent().putExtra("assetId", assetId)).get();

        shadowOf(activity).clickMenuItem(R.id.menExport);
        File csv = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/files/ic_transactions.csv");
        assertEquals(3, Files.readAllLines(csv.toPath()).size());

        shadowOf(activity).clickMenuItem(R.id.menImport);
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv");
        Uri uri = Uri.parse("content://documents/ic_transactions.csv");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(csv));
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(activity.getString(R.string.imported_n_records, 2), ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(4, rows(activity));
    }
}
