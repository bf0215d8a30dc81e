package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.pragmatouch.calculator.CalcActivity;
import com.talvenor.invest.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import app.model.Plan;
import app.model.Profile;
import app.model.Record;
import app.model.Timed;
import app.util.InvestUtils;
import server.LocalQuoteServer;

@RunWith(RobolectricTestRunner.class)
public class AssetScreensTest {

    @Before
    public void noPrompts() {
        Program.prefs.edit().putBoolean("askNewAssetTrans", false).commit();
    }

    private static int addAsset(String symbol, String name, int level) {
        Record asset = new Record();
        asset.title = symbol;
        asset.name = name;
        asset.level = level;
        Program.database.insertAsset(asset);
        return asset.start;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static EditAssetActivity editAsset(Intent intent, String symbol, String name) {
        EditAssetActivity activity = open(EditAssetActivity.class, intent);
        activity.symbolInput.setText(symbol);
        activity.nameInput.setTag("typed");
        activity.nameInput.setText(name);
        activity.nameInput.setTag(null);
        return activity;
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void addedAssetIsInTheDatabase() {
        EditAssetActivity activity = editAsset(new Intent(), "zqx", "Zeta Quartz");
        shadowOf(activity).clickMenuItem(R.id.menSave);
        int id = Program.database.findAssetId("ZQX");
        assertTrue(id > 0);
        assertEquals("Zeta Quartz", Program.database.getAsset(id).name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void duplicateSymbolAsksBeforeSaving() {
        int first = addAsset("DUPE", "Duplicate One", 0);
        EditAssetActivity activity = editAsset(new Intent(), "DUPE", "Duplicate Two");
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertFalse(activity.isFinishing());
        assertEquals(first, Program.database.findAssetId("Duplicate One"));
        assertEquals(-1, Program.database.findAssetId("Duplicate Two"));

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Program.database.findAssetId("Duplicate Two") > first);
    }

    @Test
    public void editedAssetIsStoredAndRemovedAssetIsGone() {
        int id = addAsset("EDT", "Before", 0);
        Intent intent = new Intent().putExtra("assetId", id);
        EditAssetActivity activity = editAsset(intent, "EDT", "After");
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertEquals("After", Program.database.getAsset(id).name);

        activity = open(EditAssetActivity.class, intent);
        shadowOf(activity).clickMenuItem(R.id.menRemove);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Program.database.getAsset(id));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailsPagerShowsTheAssetReport() throws Exception {
        int id = addAsset("RPT", "Report Asset", 0);
        AssetDetailsActivity activity = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
        for (int i = 0; i < 50 && !new File(activity.getCacheDir(), "a" + id + ".html").exists(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        String html = new String(Files.readAllBytes(new File(activity.getCacheDir(), "a" + id + ".html").toPath()), "UTF-8");
        assertTrue(html.contains("Report Asset"));
        assertFalse(html.contains("<%CONTENT%>"));
        assertEquals(id, activity.asset.start);
    }

    @Test
    public void scheduledLinkListsTheFutureTransactions() {
        int id = addAsset("SCH", "Scheduled", 0);
        Calendar future = Calendar.getInstance();
        future.add(Calendar.MONTH, 2);
        Plan planned = new Plan();
        planned.capacity = id;
        planned.quota = 4;
        planned.deadline = future.getTime();
        planned.margin = 9;
        Program.database.insertTransaction(planned);
        AssetDetailsActivity details = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
        ui.listeners.AssetSummaryFragment page = (ui.listeners.AssetSummaryFragment)
                details.pagerAdapter.instantiateItem(details.viewPager, details.viewPager.getCurrentItem());
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "app://scheduled");
        TransactionActivity list = open(TransactionActivity.class, shadowOf(details).getNextStartedActivity());
        assertEquals(1, list.listView.getAdapter().getCount());
    }

    @Test
    public void portfolioDialogChangesMembership() {
        int id = addAsset("PFM", "Member", 0);
        Profile kept = new Profile();
        kept.label = "Kept";
        Program.database.insertPortfolio(kept);
        Program.database.linkAssetToPortfolio(id, kept.year);
        AssetDetailsActivity activity = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
        activity.findViewById(R.id.btnPortfolios).performClick();
        AlertDialog dialog = latestDialog();
        int index = -1;
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if ("Kept".equals(dialog.getListView().getItemAtPosition(i)))
                index = i;
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Program.database.isAssetInPortfolio(id, kept.year));
    }

    @Test
    public void adjustDialogRecordsTheMarketValueAsPrice() {
        int id = addAsset("ADJ", "Adjusted", 0);
        Plan buy = new Plan();
        buy.capacity = id;
        buy.deadline = new Date();
        buy.budget = 25;
        buy.cost = 10;
        buy.margin = 250;
        Program.database.insertTransaction(buy);
        InvestUtils.recalculate(id);
        AssetDetailsActivity activity = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
        activity.findViewById(R.id.btnAdjust).performClick();
        AlertDialog dialog = activity.alertDialog;
        ((EditText) dialog.findViewById(R.id.edValue)).setText("500");
        RadioGroup methods = dialog.findViewById(R.id.rgMethod);
        methods.check(methods.getChildAt(0).getId());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, Program.database.getLatestQuote(id).offset, 0.0001);
    }

    @Test
    public void manualPriceIsStoredAndFutureDateRefused() {
        int id = addAsset("QTE", "Quoted", 0);
        EditQuoteActivity activity = open(EditQuoteActivity.class, new Intent().putExtra("assetId", id));
        activity.priceEditor.setText("12.5");
        activity.prevPriceEditor.setText("12");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        activity.date = tomorrow.getTime();
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertNull(Program.database.getLatestQuote(id));
        assertFalse(activity.isFinishing());

        activity.date = new Date();
        shadowOf(activity).clickMenuItem(R.id.menSave);
        Timed stored = Program.database.getLatestQuote(id);
        assertEquals(12.5, stored.offset, 0.0001);
        assertEquals(12, stored.span, 0.0001);
    }

    @Test
    public void expressionExtractsThePriceFromALocalPage() throws Exception {
        File folder = Files.createTempDirectory("pages").toFile();
        Files.write(new File(folder, "quote").toPath(), "<html><body><p>Last <b>42.75</b> USD</p></body></html>".getBytes("UTF-8"));
        LocalQuoteServer server = new LocalQuoteServer(0, null, folder);
        try {
            String url = server.url() + "/quote";
            Intent intent = new Intent().putExtra("url", url).putExtra("expression", "<b>{price}</b>");
            EditExpressionActivity activity = open(EditExpressionActivity.class, intent);
            for (int i = 0; i < 50 && activity.pageSource == null; i++)
                Thread.sleep(100);
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals(activity.getString(R.string.valid_value_found), activity.testResultLabel.getText().toString());

            shadowOf(activity).clickMenuItem(R.id.menSave);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(url, shadowOf(activity).getResultIntent().getStringExtra("url"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void expressionWithoutPriceTokenIsRefused() {
        EditExpressionActivity activity = open(EditExpressionActivity.class, new Intent());
        activity.expressionEditor.setText("<b>42.75</b>");
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void calculatorReturnsItsResult() {
        CalcActivity activity = open(CalcActivity.class, new Intent().putExtra("value", "2+3*(4-1)"));
        android.widget.LinearLayout keys = (android.widget.LinearLayout) ((android.widget.LinearLayout) activity.display.getParent()).getChildAt(5);
        keys.getChildAt(3).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("11", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
