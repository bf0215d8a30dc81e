/*
 * Drives the asset screens under Robolectric: editing and removing assets, the details pager and
 * its report, quote entry and the price-expression editor. The tests seed rows straight into the
 * shared Program.database and Program.prefs, open an activity with open or editAsset, and act on
 * its menu, buttons, dialogs or web view client. They then check the stored rows, the toast, or
 * the next started intent. The main looper is idled after each action so posted dialogs and writes
 * land before asserting. Tests that fetch pages serve them over loopback from a temporary folder
 * and wait by polling, because the downloads run off the main thread.
 */
package com.talvenor.invest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.talvenor.invest.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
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
        // Saving a new asset would otherwise be followed by the prompt offering a transaction,
        // which would hide the dialogs these tests look for.
        // newAssetJoinsItsPortfolioAndOffersATransaction turns the prompt back on for itself.
        Program.prefs.edit().putBoolean("askNewAssetTrans", false).commit();
    }

    /**
     * The level argument is stored as the asset's type. The id is read after insertAsset, so the
     * insert is what fills it in on the Record.
     */
    private static int addAsset(String symbol, String name, int level) {
        Record asset = new Record();
        asset.symbol = symbol;
        asset.name = name;
        asset.type = level;
        Program.database.insertAsset(asset);
        return asset.id;
    }

    /** Stores a buy of the asset dated today and recalculates its position. */
    private static void buy(int assetId, double quantity, double price) {
        Plan buy = new Plan();
        buy.assetId = assetId;
        buy.date = new Date();
        buy.quantity = quantity;
        buy.price = price;
        // The stored value is quantity times price: buying 25 at 10 stores 250, and buying 10 at
        // 50 stores 500.
        buy.value = quantity * price;
        Program.database.insertTransaction(buy);
        // Without recalculating, the stored buy would not show up as a position. The adjust,
        // provider and rebuilt-report tests need that position.
        InvestUtils.recalculate(assetId);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume. Idling then runs whatever
        // those steps posted to the main thread, such as initial loads.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static EditAssetActivity editAsset(Intent intent, String symbol, String name) {
        EditAssetActivity activity = open(EditAssetActivity.class, intent);
        activity.symbolInput.setText(symbol);
        // The name is set while nameInput carries the tag "typed". The tag is cleared right after,
        // so only this one text change is made with it.
        activity.nameInput.setTag("typed");
        activity.nameInput.setText(name);
        activity.nameInput.setTag(null);
        return activity;
    }

    private static AlertDialog latestDialog() {
        // Dialogs are often shown from posted work, so the looper is drained before asking
        // Robolectric for the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void addedAssetIsInTheDatabase() {
        // The symbol is typed in lower case here but found as ZQX below, so saving stores it
        // upper-cased.
        EditAssetActivity activity = editAsset(new Intent(), "zqx", "Zeta Quartz");
        shadowOf(activity).clickMenuItem(R.id.menSave);
        int id = Program.database.findAssetId("ZQX");
        // findAssetId answers -1 when nothing matches, as the duplicate test shows, so a positive
        // id means the row was written.
        assertTrue(id > 0);
        assertEquals("Zeta Quartz", Program.database.getAsset(id).name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void duplicateSymbolAsksBeforeSaving() {
        int first = addAsset("DUPE", "Duplicate One", 0);
        EditAssetActivity activity = editAsset(new Intent(), "DUPE", "Duplicate Two");
        shadowOf(activity).clickMenuItem(R.id.menSave);
        // Saving stops at a confirmation dialog while the symbol is already taken. Until it is
        // answered, the activity stays open and only the first asset exists.
        assertFalse(activity.isFinishing());
        assertEquals(first, Program.database.findAssetId("Duplicate One"));
        assertEquals(-1, Program.database.findAssetId("Duplicate Two"));

        // Confirming stores the second asset anyway. Its id is larger than the first one's, so
        // both rows now share the symbol.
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

        // The same intent reopens the screen on the stored asset. Remove asks first, then deletes
        // the row and starts MainActivity.
        activity = open(EditAssetActivity.class, intent);
        shadowOf(activity).clickMenuItem(R.id.menRemove);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Program.database.getAsset(id));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "ar")
    public void assetIsRemovedWhereTheLocaleWritesArabicDigits() {
        int id = addAsset("ARB", "Arabic digits", 0);
        EditAssetActivity activity = open(EditAssetActivity.class, new Intent().putExtra("assetId", id));
        shadowOf(activity).clickMenuItem(R.id.menRemove);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Program.database.getAsset(id));
    }

    @Test
    public void detailsPagerShowsTheAssetReport() throws Exception {
        int id = addAsset("RPT", "Report Asset", 0);
        AssetDetailsActivity activity = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
        // The report is written to the cache as a<id>.html by background work. This polls for at
        // most 50 rounds of 100 ms, about 5 s, idling the looper between checks so results posted
        // back can run.
        for (int i = 0; i < 50 && !new File(activity.getCacheDir(), "a" + id + ".html").exists(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        String html = new String(Files.readAllBytes(new File(activity.getCacheDir(), "a" + id + ".html").toPath()), "UTF-8");
        assertTrue(html.contains("Report Asset"));
        // The template's content placeholder must have been replaced, not left in the written
        // page.
        assertFalse(html.contains("<%CONTENT%>"));
        assertEquals(id, activity.asset.id);
    }

    @Test
    public void scheduledLinkListsTheFutureTransactions() {
        int id = addAsset("SCH", "Scheduled", 0);
        Calendar future = Calendar.getInstance();
        future.add(Calendar.MONTH, 2);
        Plan planned = new Plan();
        planned.assetId = id;
        // A type 4 row dated two months ahead is the one future transaction that the scheduled
        // list is expected to hold.
        planned.type = 4;
        planned.date = future.getTime();
        planned.value = 9;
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
        kept.name = "Kept";
        Program.database.insertPortfolio(kept);
        Program.database.linkAssetToPortfolio(id, kept.id);
        AssetDetailsActivity activity = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
        // The portfolio dialog lists portfolios by name with the asset's current ones checked.
        // Clicking Kept unchecks it, and OK applies the change.
        activity.findViewById(R.id.btnPortfolios).performClick();
        AlertDialog dialog = latestDialog();
        // The item is found by its text because the dialog's order of portfolios is not fixed by
        // this test.
        int index = -1;
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if ("Kept".equals(dialog.getListView().getItemAtPosition(i)))
                index = i;
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Program.database.isAssetInPortfolio(id, kept.id));
    }

    @Test
    public void adjustDialogRecordsTheMarketValueAsPrice() {
        int id = addAsset("ADJ", "Adjusted", 0);
        // 25 units at 10 give the position that the adjustment is measured against.
        buy(id, 25, 10);
        AssetDetailsActivity activity = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
        activity.findViewById(R.id.btnAdjust).performClick();
        AlertDialog dialog = activity.alertDialog;
        dialog.findViewById(R.id.btnCalc).performClick();
        Intent calc = shadowOf(activity).getNextStartedActivity();
        // The calculator's result of 500 is fed back as if the user computed it. With the first
        // method chosen, the stored price is 500 / 25 = 20.
        shadowOf(activity).receiveResult(calc, Activity.RESULT_OK, new Intent().putExtra("result", "500"));
        RadioGroup methods = dialog.findViewById(R.id.rgMethod);
        methods.check(methods.getChildAt(0).getId());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, Program.database.getLatestQuote(id).price, 0.0001);
    }

    @Test
    public void manualPriceIsStoredAndFutureDateRefused() {
        int id = addAsset("QTE", "Quoted", 0);
        EditQuoteActivity activity = open(EditQuoteActivity.class, new Intent().putExtra("assetId", id));
        activity.priceEditor.setText("12.5");
        activity.prevPriceEditor.setText("12");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The date is set to tomorrow, which is refused: no quote is stored and the screen stays
        // open.
        activity.date = tomorrow.getTime();
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertNull(Program.database.getLatestQuote(id));
        assertFalse(activity.isFinishing());

        // Once the date is today, both the price and the previous price are stored as typed.
        activity.date = new Date();
        shadowOf(activity).clickMenuItem(R.id.menSave);
        Timed stored = Program.database.getLatestQuote(id);
        assertEquals(12.5, stored.price, 0.0001);
        assertEquals(12, stored.previousPrice, 0.0001);
    }

    /** Waits until a download thread has posted its result to the main thread. */
    private static void awaitPost() throws InterruptedException {
        // Stops as soon as the main looper has queued work, or after 50 rounds of 100 ms. The
        // caller then idles to run what the download posted.
        for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(100);
    }

    @Test
    public void expressionExtractsThePriceFromALocalPage() throws Exception {
        File folder = Files.createTempDirectory("pages").toFile();
        // The served page holds 42.75 inside a b tag, which is exactly what the expression below
        // captures.
        Files.write(new File(folder, "quote").toPath(), "<html><body><p>Last <b>42.75</b> USD</p></body></html>".getBytes("UTF-8"));
        LocalQuoteServer server = new LocalQuoteServer(0, null, folder);
        try {
            String url = server.url() + "/quote";
            Intent intent = new Intent().putExtra("url", url).putExtra("expression", "<b>{price}</b>");
            EditExpressionActivity activity = open(EditExpressionActivity.class, intent);
            awaitPost();
            // Idling another 600 ms of looper time runs posts that were delayed, such as the test
            // result label update.
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals(activity.getString(R.string.valid_value_found), activity.testResultLabel.getText().toString());

            shadowOf(activity).clickMenuItem(R.id.menSave);
            // Saving hands the URL back as the result, which is how EditAssetActivity receives it
            // in pageCaptureNeedsTheExpressionEditorsResult.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(url, shadowOf(activity).getResultIntent().getStringExtra("url"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pageArrivingAfterTheExpressionEditorClosedIsDropped() throws Exception {
        // A bare ServerSocket lets the test decide when the reply is sent, which a ready-made
        // server would not.
        try (ServerSocket server = new ServerSocket(0)) {
            Intent intent = new Intent().putExtra("url", "http://127.0.0.1:" + server.getLocalPort() + "/quote");
            ActivityController<EditExpressionActivity> controller = Robolectric.buildActivity(EditExpressionActivity.class, intent).setup();
            // The page is answered only once the screen is up, and arrives as it closes.
            try (Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                // The request headers end at the first empty line. They are read through before
                // answering so the reply follows a complete request.
                while (!request.readLine().isEmpty()) { }
                client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<b>42.75</b>".getBytes("UTF-8"));
            }
            awaitPost();
            // Destroying the screen after the page has been posted but before it is handled means
            // the page has to be ignored, so pageSource stays null.
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(controller.get().pageSource);
        }
    }

    @Test
    public void expressionWithoutPriceTokenIsRefused() {
        EditExpressionActivity activity = open(EditExpressionActivity.class, new Intent());
        // The expression has no {price} token, so saving is refused and the editor stays open.
        activity.expressionEditor.setText("<b>42.75</b>");
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertFalse(activity.isFinishing());
    }

    private static String started(Activity activity) {
        // This takes the intent off Robolectric's queue, so each call sees the next launch.
        // Component intents give their short class name; intents with no component, such as
        // browser views, give their data URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getData().toString();
    }

    @Test
    public void detailsButtonsLinksAndMenuOpenTheirScreens() {
        int id = addAsset("BTN", "Buttons", 0);
        Record asset = Program.database.getAsset(id);
        asset.infoUrl = "http://127.0.0.1/info";
        Program.database.updateAsset(asset);
        AssetDetailsActivity activity = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
        // The four buttons and the screens they start are paired by index, and each launch must
        // carry the asset id.
        int[] buttons = { R.id.btnUpdatePrice, R.id.btnNewTrans, R.id.btnNewEvent, R.id.btnNewAlert };
        String[] screens = { ".ui.EditQuoteActivity", ".ui.EditTransactionActivity", ".ui.EditEventActivity", ".ui.EditAlertActivity" };
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // peek leaves the intent queued so started can still consume it. Otherwise the next
            // button's check would see this launch.
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            assertEquals(id, intent.getIntExtra("assetId", 0));
            assertEquals(screens[i], started(activity));
        }
        ui.listeners.AssetSummaryFragment page = (ui.listeners.AssetSummaryFragment)
                activity.pagerAdapter.instantiateItem(activity.viewPager, 0);
        String[] links = { "app://alerts", "app://events", "app://news", "http://127.0.0.1/x" };
        String[] targets = { ".ui.AlertActivity", ".ui.EventActivity", ".ui.NewsActivity", "http://127.0.0.1/x" };
        for (int i = 0; i < links.length; i++) {
            shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, links[i]);
            assertEquals(targets[i], started(activity));
        }
        // The info page item is shown because the asset was given an infoUrl above.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menInfoPage).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menInfoPage);
        assertEquals("http://127.0.0.1/info", started(activity));
        shadowOf(activity).clickMenuItem(R.id.menHelp);
        // Help opens a page anchored at the asset report section.
        assertTrue(started(activity).endsWith("#assetreport"));
        shadowOf(activity).clickMenuItem(R.id.menEdit);
        assertEquals(".ui.EditAssetActivity", started(activity));

        // An expired trial keeps new events and alerts behind the purchase dialog.
        Program.isUpdating = true;
        activity.findViewById(R.id.btnNewAlert).performClick();
        activity.findViewById(R.id.btnNewEvent).performClick();
        // Neither button started anything, which also confirms the earlier checks consumed every
        // queued launch.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Program.isUpdating = false;
    }

    @Test
    public void copiedAssetJoinsTheOriginalsPortfolios() {
        int id = addAsset("CPY", "Original", 0);
        Profile portfolio = new Profile();
        portfolio.name = "Held";
        Program.database.insertPortfolio(portfolio);
        Program.database.linkAssetToPortfolio(id, portfolio.id);
        AssetDetailsActivity details = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
        // Copy closes the details screen and starts the editor on a prefilled copy.
        shadowOf(details).clickMenuItem(R.id.menCopy);
        assertTrue(details.isFinishing());
        EditAssetActivity activity = open(EditAssetActivity.class, shadowOf(details).getNextStartedActivity());
        // The copy screen offers no Remove, which would delete the original.
        assertFalse(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menRemove).isVisible());
        // The copy is saved under the name formed from copy_of_s and the original's name, which is
        // how it is looked up afterwards.
        shadowOf(activity).clickMenuItem(R.id.menSave);
        // The copy keeps the original's symbol, so saving it asks first.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int copy = Program.database.findAssetId(activity.getString(R.string.copy_of_s, "Original"));
        // The copy gets a new, larger id and is linked to the original's portfolio as well.
        assertTrue(copy > id);
        assertTrue(Program.database.isAssetInPortfolio(copy, portfolio.id));
    }

    @Test
    public void symbolSearchAsksTheQuoteProviderAndFillsThePick() throws Exception {
        File folder = Files.createTempDirectory("search").toFile();
        new File(folder, "v1/finance").mkdirs();
        // The search reply holds an EQUITY and an INDEX entry, and only one suggestion is
        // expected, so the index is left out. The extra spaces in the short name must be collapsed
        // when it is picked.
        Files.write(new File(folder, "v1/finance/search").toPath(), ("{\"quotes\":[{\"quoteType\":\"EQUITY\",\"symbol\":\"ACM.SA\","
                + "\"shortname\":\"Acme   Mining\"},{\"quoteType\":\"INDEX\",\"symbol\":\"^AIX\",\"shortname\":\"Acme Index\"}]}").getBytes("UTF-8"));
        LocalQuoteServer server = new LocalQuoteServer(0, null, folder);
        try {
            Program.prefs.edit().putString("quoteProviderUrl", server.url()).commit();
            // Running AsyncTasks inline makes the search finish within the idle below rather than
            // on another thread.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            EditAssetActivity activity = open(EditAssetActivity.class, new Intent());
            activity.nameInput.setText("Acme");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, activity.suggestionAdapter.getCount());
            // A throwaway ListView carries the adapter so the item click listener can be called as
            // if the first suggestion was tapped.
            ListView list = new ListView(activity);
            list.setAdapter(activity.suggestionAdapter);
            activity.nameInput.getOnItemClickListener().onItemClick(list, null, 0, 0);
            assertEquals("ACM.SA", activity.symbolInput.getText().toString());
            assertEquals("Acme Mining", activity.nameInput.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fundCompositionOverOneHundredIsRefused() {
        // Type 1 shows the composition button that this test fills in.
        EditAssetActivity activity = editAsset(new Intent().putExtra("type", 1), "CMP", "Composed");
        // Stocks, bonds and cash: 100 in all is taken, then 110 is refused and leaves it as it was.
        for (String[] shares : new String[][] { { "60", "30", "10" }, { "60", "20", "30" } }) {
            activity.compositionButton.performClick();
            AlertDialog dialog = latestDialog();
            ((EditText) dialog.findViewById(R.id.edStocks)).setText(shares[0]);
            ((EditText) dialog.findViewById(R.id.edBonds)).setText(shares[1]);
            ((EditText) dialog.findViewById(R.id.edCash)).setText(shares[2]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.composition_cannot_exceed_100), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menSave);
        // Only the first composition, 60/30/10, survives. It is stored as five comma-separated
        // fields, with stocks first, bonds second and cash fifth, and the two middle fields are 0
        // because they were never set.
        assertEquals("60,30,0,0,10", Program.database.getAsset(Program.database.findAssetId("CMP")).composition);
    }

    @Test
    public void typeChangeConvertsOrDropsTheTransactions() {
        int id = addAsset("TCH", "Changing", 0);
        Plan buy = new Plan();
        buy.assetId = id;
        buy.date = new Date();
        buy.quantity = 2;
        buy.price = 10;
        buy.value = 20;
        Program.database.insertTransaction(buy);
        // The spinner position is passed as the type and then checked as the stored type, so the
        // two line up here.
        for (int type : new int[] { 3, 4 }) {
            EditAssetActivity activity = open(EditAssetActivity.class, new Intent().putExtra("assetId", id));
            activity.typeSpinner.setSelection(type);
            shadowOf(activity).clickMenuItem(R.id.menSave);
            // Changing the type of an asset that has transactions asks before saving, so the
            // screen stays open until confirmed.
            assertFalse(activity.isFinishing());
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(type, Program.database.getAsset(id).type);
            // Moving to type 3 keeps the buy but turns it into a type 6 row. Moving on to type 4
            // deletes it, as the last assertion checks.
            if (type == 3)
                assertEquals(6, Program.database.getTransaction(buy.id).type);
        }
        assertNull(Program.database.getTransaction(buy.id));
    }

    @Test
    public void archivingDropsAlertsEventsAndFutureTransactionsButNotWithAPosition() {
        int id = addAsset("ARC", "Archived", 0);
        app.model.Alert alert = new app.model.Alert();
        alert.assetId = id;
        Program.database.insertAlert(alert);
        ContentValues event = new ContentValues();
        event.put("asset_id", id);
        // The event is written straight into the Events table with a date far ahead, so it counts
        // as a future row.
        event.put("date", "2099-01-01");
        event.put("title", "Meeting");
        Program.database.db.insert("Events", null, event);
        Calendar future = Calendar.getInstance();
        future.add(Calendar.MONTH, 2);
        Plan planned = new Plan();
        planned.assetId = id;
        planned.type = 4;
        planned.date = future.getTime();
        planned.value = 5;
        Program.database.insertTransaction(planned);
        EditAssetActivity activity = open(EditAssetActivity.class, new Intent().putExtra("assetId", id));
        // Archiving an asset with no position saves it and clears its alert, event and future
        // transaction rows.
        activity.archivedCheck.setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertTrue(Program.database.getAsset(id).archived);
        // Each table is counted through a raw query on asset_id, so any row left for this asset
        // fails the test.
        for (String table : new String[] { "Alert", "Events", "Transactions" })
            assertEquals(0, Program.database.db.rawQuery("SELECT _id FROM " + table + " WHERE asset_id = ?", new String[] { "" + id }).getCount());

        int held = addAsset("HLD", "Held", 0);
        // One unit bought gives this asset a position. Archiving it is then refused with a toast
        // and the flag stays off.
        buy(held, 1, 10);
        activity = open(EditAssetActivity.class, new Intent().putExtra("assetId", held));
        activity.archivedCheck.setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertEquals(activity.getString(R.string.cannot_archive), ShadowToast.getTextOfLatestToast());
        assertFalse(Program.database.getAsset(held).archived);
    }

    @Test
    public void newAssetJoinsItsPortfolioAndOffersATransaction() {
        // This test turns back on the prompt that noPrompts disables, so saving ends at that
        // prompt.
        Program.prefs.edit().putBoolean("askNewAssetTrans", true).commit();
        Profile portfolio = new Profile();
        portfolio.name = "Bonds";
        Program.database.insertPortfolio(portfolio);
        Intent intent = new Intent().putExtra("type", 2).putExtra("portfolioId", portfolio.id);
        EditAssetActivity activity = editAsset(intent, "BND", "Bond");
        // The face value of 1000 is passed on as the price of the offered transaction.
        activity.faceValueInput.setText("1000");
        shadowOf(activity).clickMenuItem(R.id.menSave);
        // Accepting the prompt starts EditTransactionActivity for the new asset. The result intent
        // also carries the new id back to the caller.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int id = Program.database.findAssetId("BND");
        assertTrue(Program.database.isAssetInPortfolio(id, portfolio.id));
        Intent transaction = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTransactionActivity.class.getName(), transaction.getComponent().getClassName());
        assertEquals(id, transaction.getIntExtra("assetId", 0));
        assertEquals(1000, transaction.getDoubleExtra("price", 0), 0);
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra("assetId", 0));
    }

    @Test
    public void pageCaptureNeedsTheExpressionEditorsResult() {
        EditAssetActivity activity = editAsset(new Intent().putExtra("type", 1), "PGC", "Captured");
        // Update mode 2 needs a price URL and expression, so the first save is refused.
        app.util.AndroidUtils.selectItemById(activity.updateModeSpinner, 2);
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertFalse(activity.isFinishing());
        activity.editPriceExprButton.performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals("PGC", editor.getStringExtra("symbol"));
        // The expression editor's result fills in both the URL and the expression. The second save
        // stores them with the mode.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putExtra("url", "http://127.0.0.1/fund").putExtra("expression", "<b>{price}</b>"));
        shadowOf(activity).clickMenuItem(R.id.menSave);
        Record stored = Program.database.getAsset(Program.database.findAssetId("PGC"));
        assertEquals(2, stored.updateMode);
        assertEquals("http://127.0.0.1/fund", stored.priceUrl);
        assertEquals("<b>{price}</b>", stored.priceExpr);
    }

    @Test
    public void newCurrencyIsCreatedAndChosen() {
        EditAssetActivity activity = editAsset(new Intent(), "CUR", "In euros");
        // Position 1 of the currency spinner does not pick a currency; it starts a nested asset
        // editor with type 5 to make one.
        activity.currencySpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent nested = shadowOf(activity).getNextStartedActivity();
        assertEquals(5, nested.getIntExtra("type", 0));
        EditAssetActivity currency = editAsset(nested, "EUR", "Euro");
        shadowOf(currency).clickMenuItem(R.id.menSave);
        // The nested editor's result intent is handed back to the first editor, which then selects
        // the new currency by id.
        shadowOf(activity).receiveResult(nested, Activity.RESULT_OK, shadowOf(currency).getResultIntent());
        shadowOf(activity).clickMenuItem(R.id.menSave);
        assertEquals(Program.database.findAssetId("EUR"), Program.database.getAsset(Program.database.findAssetId("CUR")).currencyId);
    }

    @Test
    public void providerAssetReportIsBuiltWithOrWithoutAFetchedPrice() throws Exception {
        File folder = Files.createTempDirectory("quotes").toFile();
        File quotes = new File(folder, "quotes.csv");
        // The CSV serves a price of 55.5 and a previous close of 50 for ACM only. NONE gets no
        // quote.
        Files.write(quotes.toPath(), "symbol,regularMarketPrice,regularMarketPreviousClose\nACM,55.5,50\n".getBytes("UTF-8"));
        LocalQuoteServer server = new LocalQuoteServer(0, quotes, folder);
        try {
            Program.prefs.edit().putString("quoteProviderUrl", server.url()).putString("chartUrl", server.url() + "/chart?s=%s").commit();
            for (String symbol : new String[] { "ACM", "NONE" }) {
                Record asset = new Record();
                asset.symbol = symbol;
                asset.name = "Provider " + symbol;
                // Update mode 1 makes the details screen ask the provider for a quote while
                // building the report.
                asset.updateMode = 1;
                Program.database.insertAsset(asset);
                buy(asset.id, 10, 50);
                AssetDetailsActivity activity = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", asset.id));
                File report = new File(activity.getCacheDir(), "a" + asset.id + ".html");
                // The provider round trip can take longer, so this waits for up to 100 rounds of
                // 100 ms.
                for (int i = 0; i < 100 && !report.exists(); i++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                }
                assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").contains("Provider " + symbol));
                ui.listeners.AssetSummaryFragment page = (ui.listeners.AssetSummaryFragment)
                        activity.pagerAdapter.instantiateItem(activity.viewPager, activity.viewPager.getCurrentItem());
                // The page's value is 10 at the fetched price, or at the bought price without one.
                assertEquals(symbol.equals("ACM") ? 555 : 500, page.position.value, 1e-9);
                if (symbol.equals("ACM"))
                    assertEquals(55.5, Program.database.getLatestQuote(asset.id).price, 1e-9);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void targetAllocationIsReportedWithoutAQuoteOrAPosition() {
        Profile portfolio = new Profile();
        portfolio.name = "Targets";
        Program.database.insertPortfolio(portfolio);
        // Running AsyncTasks inline lets the report be built during open without polling for the
        // file.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A cash account with a deposit has a position but never a quote; a stock not yet bought has neither.
        for (int level : new int[] { 3, 0 }) {
            int id = addAsset("TGT" + level, "Target " + level, level);
            Record asset = Program.database.getAsset(id);
            // A weight and a base portfolio give each asset a target allocation, which the report
            // must show even without a quote or a position.
            asset.weight = 2;
            asset.basePortId = portfolio.id;
            Program.database.updateAsset(asset);
            Program.database.linkAssetToPortfolio(id, portfolio.id);
            if (level == 3) {
                Plan deposit = new Plan();
                deposit.assetId = id;
                deposit.type = 6;
                deposit.date = new Date();
                deposit.value = 1000;
                Program.database.insertTransaction(deposit);
                InvestUtils.recalculate(id);
            }
            AssetDetailsActivity activity = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
            ui.listeners.AssetSummaryFragment page = (ui.listeners.AssetSummaryFragment)
                    activity.pagerAdapter.instantiateItem(activity.viewPager, activity.viewPager.getCurrentItem());
            // Only the asset with the deposit has a position; the unbought one has none. Both
            // still get a report file.
            assertEquals(level == 3, page.position != null);
            assertTrue(new File(activity.getCacheDir(), "a" + id + ".html").exists());
        }
    }

    @Test
    public void reportPageBuiltAgainDoesNotRepeatItsChartData() {
        int id = addAsset("RBT", "Rebuilt", 0);
        buy(id, 2, 10);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AssetDetailsActivity activity = open(AssetDetailsActivity.class, new Intent().putExtra("assetId", id));
        ui.listeners.AssetSummaryFragment page = (ui.listeners.AssetSummaryFragment)
                activity.pagerAdapter.instantiateItem(activity.viewPager, activity.viewPager.getCurrentItem());
        // The chart history from the single buy is counted once here. Rebuilding the view must
        // leave the same count rather than add the months again.
        int months = page.buyHistory.size();
        assertTrue(months > 0);
        // Detaching and attaching the page makes its view again on the same fragment, which builds the report again.
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(months, page.buyHistory.size());
    }
}
