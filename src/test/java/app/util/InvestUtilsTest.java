/*
 * Drives InvestUtils end to end on Robolectric. The helpers store assets, transactions and quotes
 * through Program.database; each test then calls a recalculation, scheduled update, alert, import,
 * export or fetch method and checks the summaries, rows and notifications that result. Fetching
 * tests start a LocalQuoteServer over files in a temporary folder and point the quoteProviderUrl
 * and rssFeeds preferences at it. Program.prefs and Program.database are statics set afresh before
 * each test, and a started server is stopped after it.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import app.db.InvestDatabase;
import app.model.Alert;
import app.model.Measurements;
import app.model.Notice;
import app.model.Plan;
import app.model.Profile;
import app.model.Record;
import app.model.Summary;
import app.model.Timed;
import server.LocalQuoteServer;

@RunWith(RobolectricTestRunner.class)
public class InvestUtilsTest {

    /**
     * Holds the quote CSV and any other files the server answers with; JUnit deletes the folder
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private LocalQuoteServer server;

    /**
     * InvestUtils reads Program.database and Program.prefs, so both are replaced before every test
     * and each test starts from an empty database.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Program.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Program.database = new InvestDatabase(context);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /**
     * level becomes the asset's type. The name is the symbol plus " Corp", which is why the news
     * test's headline names the ABC asset.
     */
    private static int asset(String symbol, int level, int updateMode) {
        Record asset = new Record();
        asset.symbol = symbol;
        asset.name = symbol + " Corp";
        asset.type = level;
        asset.updateMode = updateMode;
        Program.database.insertAsset(asset);
        return asset.id;
    }

    /**
     * Every amount is given explicitly, and value is not derived from quantity and price, so a row
     * can have quantity 0 with value 1000.
     */
    private static Plan trade(int assetId, int type, Date date, double quantity, double price, double value, int account) {
        Plan t = new Plan();
        t.assetId = assetId;
        t.type = type;
        t.date = date;
        t.quantity = quantity;
        t.price = price;
        t.value = value;
        t.accountId = account;
        Program.database.insertTransaction(t);
        return t;
    }

    /**
     * Saves a quote dated now with its current and previous price.
     */
    private static void quote(int assetId, double price, double prev) {
        Timed q = new Timed();
        q.assetId = assetId;
        q.date = new Date();
        q.price = price;
        q.previousPrice = prev;
        Program.database.saveQuote(q);
    }

    /**
     * Steps the calendar back by whole days from the current moment, so the result keeps today's
     * time of day.
     */
    private static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);
        return cal.getTime();
    }

    /**
     * Writes the CSV as quotes.csv, serves it with the temporary folder as the root, and stores
     * the server's url as quoteProviderUrl. commit() writes at once, so the preference is in place
     * before any fetch.
     */
    private void startServer(String quotes) throws Exception {
        File data = folder.newFile("quotes.csv");
        Files.write(data.toPath(), quotes.getBytes(StandardCharsets.UTF_8));
        server = new LocalQuoteServer(0, data, folder.getRoot());
        Program.prefs.edit().putString("quoteProviderUrl", server.url()).commit();
    }

    /**
     * Counts the notifications posted so far, using Robolectric's shadow of the
     * NotificationManager.
     */
    private int notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void recalculatesPositionAndAccountIntoSummaryAndPortfolio() {
        int cash = asset("CASH", 3, 0);
        int stock = asset("ABC", 0, 0);
        // The cash account starts at 1000. The buys of 100 and 200, the sale of 150 and the type-4
        // amount of 20 all name it, giving 1000 − 100 − 200 + 150 + 20 = 870 below, while the
        // type-5 amount of 5 and the future buy use account 0 and leave it alone.
        trade(cash, 6, daysAgo(30), 0, 0, 1000, 0);
        trade(stock, 0, daysAgo(20), 10, 10, 100, cash);
        trade(stock, 0, daysAgo(10), 10, 20, 200, cash);
        trade(stock, 1, daysAgo(5), 5, 30, 150, cash);
        trade(stock, 4, daysAgo(4), 0, 0, 20, cash);
        trade(stock, 5, daysAgo(3), 0, 0, 5, 0);
        trade(stock, 0, new Date(System.currentTimeMillis() + 5 * 86400000L), 100, 1, 100, 0);
        quote(stock, 25, 24);
        Profile portfolio = new Profile();
        portfolio.name = "Main";
        Program.database.insertPortfolio(portfolio);
        Program.database.linkAssetToPortfolio(stock, portfolio.id);

        // reloadData is the only call made here; the checks read the Summary rows, portfolio
        // history and price history it leaves behind.
        InvestUtils.reloadData();

        Measurements m = Program.database.getSummary(stock);
        assertEquals(15, m.quantity, 1e-9);     // quantity; the future buy is left out
        assertEquals(375, m.value, 1e-9);        // value 15 x 25
        // Buys of 10 at 10 and 10 at 20 cost 300 for 20 units, or 15 each, and the sale of 5
        // leaves that average unchanged.
        assertEquals(15, m.averagePrice, 1e-9);     // average price
        assertEquals(300, m.bought, 1e-9);         // buys
        assertEquals(150, m.sold, 1e-9);       // sales
        assertEquals(240, m.gain, 1e-9);     // gain 375 + 150 + 20 - 300 - 5
        assertEquals(90, m.realGain, 1e-9);      // realised 150 - 5 x 15 + 20 - 5
        // 0.8 is the gain over the amount bought: 240 / 300.
        assertEquals(0.8f, m.returnRate, 1e-6);
        assertEquals(870, Program.database.getSummary(cash).value, 1e-9);
        Cursor history = Program.database.queryPortHistory(portfolio.id, 12);
        assertTrue(history.moveToFirst());
        // The portfolio's history row holds 375, the value of the stock, its only linked asset.
        assertEquals(375, history.getDouble(history.getColumnIndexOrThrow("value")), 1e-9);
        history.close();
        Cursor prices = Program.database.queryAssetHistory(stock, 12);
        assertTrue(prices.moveToFirst());
        // The latest quote of 25 is also written to the stock's price history.
        assertEquals(25, prices.getDouble(prices.getColumnIndexOrThrow("price")), 1e-9);
        prices.close();
    }

    @Test
    public void splitAndLoanAreValued() {
        int stock = asset("SPL", 0, 0);
        // The type-8 row with quantity 2 is expected to double the 10 units to 20 and halve the
        // average price from 20 to 10, keeping the cost of 200.
        trade(stock, 0, daysAgo(10), 10, 20, 200, 0);
        trade(stock, 8, daysAgo(5), 2, 0, 1, 0);
        int loan = asset("LOAN", 8, 0);
        // For the asset named LOAN the expected value is −(1000 − 300 + 10) = −710.
        trade(loan, 0, daysAgo(10), 0, 0, 1000, 0);
        trade(loan, 1, daysAgo(5), 0, 0, 300, 0);
        trade(loan, 4, daysAgo(2), 0, 0, 10, 0);
        InvestUtils.recalculate(stock);
        InvestUtils.recalculate(loan);
        Measurements m = Program.database.getSummary(stock);
        assertEquals(20, m.quantity, 1e-9);
        assertEquals(10, m.averagePrice, 1e-9);
        assertEquals(-710, Program.database.getSummary(loan).value, 1e-9);
    }

    @Test
    public void priceFactorAndCurrencyScaleTheValue() {
        int dollar = asset("USD", 5, 0);
        quote(dollar, 5, 5);
        int option = asset("OPT", 6, 0);
        Record asset = Program.database.getAsset(option);
        // The option's value is expected to be scaled both by priceFactor 100 and by a currency
        // whose quote is 5.
        asset.priceFactor = 100;
        asset.currencyId = dollar;
        Program.database.updateAsset(asset);
        trade(option, 0, daysAgo(3), 10, 2.5, 25, 0);
        InvestUtils.recalculate(option);
        assertEquals(125, Program.database.getSummary(option).value, 1e-9);   // 10 x 2.5 in dollars at 5
        quote(option, 300, 250);
        InvestUtils.recalculate(option);
        // With a quote of 300 the value is 10 × 300 ÷ 100 × 5 = 150, so a quote is divided by
        // priceFactor, while the earlier trade price of 2.5 was used as it stood.
        assertEquals(150, Program.database.getSummary(option).value, 1e-9);
    }

    @Test
    public void repeatingTransactionsAndEventsAreGeneratedAfterTheUpdate() {
        int stock = asset("REP", 0, 0);
        Plan monthly = trade(stock, 0, daysAgo(40), 1, 10, 10, 0);
        // The repeat fields are set after the insert, so updateTransaction has to store them.
        monthly.repeat = 3;
        monthly.interval = 1;
        Program.database.updateTransaction(monthly);
        Notice event = new Notice();
        event.title = "Review";
        event.date = daysAgo(8);
        event.repeat = 2;
        event.interval = 1;
        Program.database.db.insert("Events", null, InvestDatabase.eventValues(event));

        // afterWidgetUpdate is expected to add one occurrence of the buy, making quantity 2, and
        // one copy of the event, making two rows titled Review.
        InvestUtils.afterWidgetUpdate();

        assertEquals(2, Program.database.getSummary(stock).quantity, 1e-9);
        Cursor c = Program.database.db.rawQuery("SELECT COUNT(*) FROM Events WHERE title = 'Review'", null);
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
    }

    @Test
    public void repeatingPercentDividendKeepsItsPercent() {
        int stock = asset("DIV", 0, 0);
        // 100 units at 20 are worth 2000, the base for the 1.5 percent dividend: 2000 × 1.5 / 100
        // = 30.
        trade(stock, 0, daysAgo(100), 100, 20, 2000, 0);
        quote(stock, 20, 20);
        Plan dividend = trade(stock, 4, daysAgo(70), 0, 0, 1.5, 0);
        dividend.repeat = 3;
        dividend.interval = 1;
        dividend.isPercent = true;
        Program.database.updateTransaction(dividend);
        InvestUtils.recalculate(stock);

        // afterWidgetUpdate runs twice, and the rows below are still expected to number three.
        InvestUtils.afterWidgetUpdate();
        InvestUtils.afterWidgetUpdate();

        // Two paid months of 1.5% of 2000, and the latest row still holds the percent.
        Cursor c = Program.database.db.rawQuery("SELECT value, is_percent FROM Transactions WHERE type = 4 ORDER BY date", null);
        assertEquals(3, c.getCount());
        // Rows come in date order: the two paid rows with value 30 and is_percent 0, then the row
        // still holding 1.5 with is_percent 1.
        for (double value : new double[] { 30, 30, 1.5 }) {
            c.moveToNext();
            assertEquals(value, c.getDouble(0), 1e-9);
            assertEquals(value == 1.5 ? 1 : 0, c.getInt(1));
        }
        c.close();
    }

    @Test
    public void calculations() {
        Calendar cal = Calendar.getInstance();
        cal.set(2024, Calendar.MARCH, 30, 23, 0);
        Date a = cal.getTime();
        cal.set(2024, Calendar.APRIL, 2, 1, 0);
        Date b = cal.getTime();
        // The two times are just over two days apart, yet 3 is expected, so daysBetween counts
        // calendar dates crossed; swapping the arguments negates the result.
        assertEquals(3, InvestUtils.daysBetween(a, b));
        assertEquals(-3, InvestUtils.daysBetween(b, a));
        // compareDates is positive when its first date is the earlier one.
        assertTrue(InvestUtils.compareDates(a, b) > 0);
        // priceChange gives the percent change, (12.5 − 10) / 10 × 100 = 25, and 0 rather than
        // dividing by a previous price of zero.
        assertEquals(25f, InvestUtils.priceChange(12.5, 10), 1e-4);
        assertEquals(0f, InvestUtils.priceChange(12.5, 0), 0);
        // At 12% a year taken as 1% a month for 12 months: 1000 × 1.01^12 + 100 × (1.01^12 − 1) /
        // 0.01 ≈ 1126.83 + 1268.25 = 2395.08. monthsToTarget inverts this, with the outflows
        // passed as negatives.
        assertEquals(2395.08, InvestUtils.projectValue(1000, 100, 0.12f, 1), 0.01);
        assertEquals(12, InvestUtils.monthsToTarget(0.01, -100, -1000, 2395.08), 0.001);
        // With no rate it is plain addition: 1000 + 50 × 12 = 1600.
        assertEquals(1600, InvestUtils.projectValue(1000, 50, 0f, 1), 1e-9);
        // 430 days is one year plus 65 days, shown as 1 year 2 months.
        assertEquals("1 year 2 months", InvestUtils.formatDuration(context, a, new Date(a.getTime() + 430L * 86400000L)));

        Measurements m = new Measurements();
        m.firstTransaction = daysAgo(730);
        m.value = 121;
        m.returnRate = 0.21f;
        // Over 730 days, a 21% return annualizes to 1.21^(365 / 730) − 1 = 0.1, and computeYield
        // reports that as 10 percent.
        assertEquals(0.1f, InvestUtils.annualizedReturn(m, false), 1e-4);
        assertEquals(10f, InvestUtils.computeYield(m, false), 1e-2);
        m.firstTransaction = daysAgo(146);
        // Over 146 days, under a year, false returns the rate unchanged, while true compounds it
        // to a year: 1.21^(365 / 146) − 1 = 1.21^2.5 − 1.
        assertEquals(0.21f, InvestUtils.annualizedReturn(m, false), 1e-6);
        assertEquals(Math.pow(1.21, 2.5) - 1, InvestUtils.annualizedReturn(m, true), 1e-3);

        m.quantity = 10;
        m.bought = 300;
        m.sold = 100;
        m.dividends = 20;
        m.fees = 10;
        // (bought 300 − sold 100 − dividends 20 + fees 10) / quantity 10 = 19 per unit.
        assertEquals(19, InvestUtils.breakEvenPrice(m, 1f), 1e-9);
        // Dividends of 20 over 10 units at price 20, worth 200, give 0.1.
        assertEquals(0.1f, InvestUtils.dividendYield(m, 20), 1e-6);

        Record bond = new Record();
        bond.faceValue = 1000;
        bond.rate = 10;
        bond.expiration = new Date(System.currentTimeMillis() + 730L * 86400000L);
        // A 10% coupon on a face value of 1000 pays 100 a year, and 100 / 800 = 12.5 percent.
        assertEquals(12.5f, InvestUtils.currentYield(bond, 800), 1e-4);
        // At par the yield to maturity equals the coupon rate; bought at 900 with two years left,
        // the discount of 100 lifts it above 15.
        assertEquals(10f, InvestUtils.yieldToMaturity(bond, 1000), 0.01);
        assertTrue(InvestUtils.yieldToMaturity(bond, 900) > 15);

        Record option = new Record();
        option.faceValue = 10;
        option.subtype = 1;
        // Price 12 against faceValue 10 gives the itm string for subtype 1 and the otm string for
        // subtype 2.
        assertEquals(context.getString(R.string.itm), InvestUtils.optionStatus(option, 12));
        option.subtype = 2;
        assertEquals(context.getString(R.string.otm), InvestUtils.optionStatus(option, 12));
    }

    @Test
    public void exportedTransactionsImportBack() throws Exception {
        int stock = asset("CSV", 0, 0);
        int cash = asset("ACC", 3, 0);
        trade(stock, 0, daysAgo(3), 10, 5, 50, cash);
        // The note holds a comma and double quotes, so the export has to quote and escape it for
        // the import to return it whole.
        Program.database.db.execSQL("UPDATE Transactions SET notes = ?", new Object[] { "first, \"quoted\"" });
        trade(stock, 4, daysAgo(1), 0, 0, 7.5, 0);
        File file = folder.newFile("t.csv");

        InvestUtils.exportTransactions(file.getPath(), 0, stock, null, null);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith(InvestUtils.CSV_HEADER + "\n"));
        assertTrue(text.contains(InvestDatabase.dayFormat.format(daysAgo(3))));
        // All transactions are deleted, so the rows read back come only from the import.
        Program.database.db.delete("Transactions", null, null);

        assertEquals(2, InvestUtils.importTransactions(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        Cursor c = Program.database.db.rawQuery("SELECT notes, account_id, source, value FROM Transactions ORDER BY date", null);
        assertTrue(c.moveToFirst());
        assertEquals("first, \"quoted\"", c.getString(0));
        assertEquals(cash, c.getInt(1));
        // Imported rows are expected to keep their account id and to carry source 1.
        assertEquals(1, c.getInt(2));
        c.moveToNext();
        assertEquals(7.5, c.getDouble(3), 0);
        c.close();

        // A symbol instead of the id, and an unknown asset that is skipped.
        String named = InvestUtils.CSV_HEADER + "\ncsv,0,2024-01-05,1,2,2,0,0,0,0,0,\nNOPE,0,2024-01-05,1,2,2,0,0,0,0,0,\n";
        // The symbol csv matched the asset CSV, so symbols match ignoring case; the NOPE line has
        // no asset and is not counted.
        assertEquals(1, InvestUtils.importTransactions(new ByteArrayInputStream(named.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Inserts an enabled alert; adjust is the text applied by action 3, which below turns the
     * value 20 into 18 for -10%.
     */
    private static Alert alert(int assetId, int param, int condition, double value, int action, String adjust) {
        Alert alert = new Alert();
        alert.assetId = assetId;
        alert.param = param;
        alert.condition = condition;
        alert.value = value;
        alert.action = action;
        alert.adjust = adjust;
        alert.enabled = true;
        Program.database.insertAlert(alert);
        return alert;
    }

    @Test
    public void alertsFireAndApplyTheirAction() throws Exception {
        int stock = asset("ALR", 0, 0);
        trade(stock, 0, daysAgo(3), 10, 20, 200, 0);
        // The stock holds 10 units worth 200, quoted at 20 against a previous 25.
        quote(stock, 20, 25);
        InvestUtils.recalculate(stock);
        Alert remove = alert(stock, 0, 3, 21, 0, null);
        Alert disable = alert(stock, 1, 6, 200, 1, null);
        Alert invert = alert(stock, 3, 3, 0, 2, null);
        Alert adjust = alert(stock, 0, 5, 20, 3, "-10%");
        Alert quiet = alert(stock, 0, 4, 20, 0, null);
        Alert total = alert(0, 1, 1, 200, 1, null);

        InvestUtils.checkAlerts(context);

        // Five notifications come from six alerts. quiet, whose action 0 deleted remove, is still
        // present and enabled, so it is the one that did not fire.
        assertEquals(5, notifications());
        assertNull(Program.database.getAlert(remove.id));
        assertFalse(Program.database.getAlert(disable.id).enabled);
        assertEquals(6, Program.database.getAlert(invert.id).condition);
        assertEquals(18, Program.database.getAlert(adjust.id).value, 1e-9);
        assertTrue(Program.database.getAlert(quiet.id).enabled);
        assertFalse(Program.database.getAlert(total.id).enabled);

        // The reminders inbox (id 2) leaves the alert of row 2 in place.
        assertEquals(2, disable.id);
        dueReminder();
        InvestUtils.checkNotifications(context);
        // The due reminder adds one notification to the five.
        assertEquals(6, notifications());
    }

    private static void dueReminder() throws Exception {
        Notice event = new Notice();
        event.title = "Pay the tax";
        // Due today as the database counts days (SQLite's date('now') is UTC), whatever the machine's zone.
        event.date = InvestDatabase.dayFormat.parse(DatabaseUtils.stringForQuery(Program.database.db, "SELECT date('now')", null));
        event.remind = true;
        // remind is set, which checkNotifications needs in order to post it.
        Program.database.db.insert("Events", null, InvestDatabase.eventValues(event));
    }

    @Test
    public void dueRemindersAreNotifiedOnceADay() throws Exception {
        dueReminder();

        InvestUtils.checkNotifications(context);
        InvestUtils.checkNotifications(context);

        // Two checks on the same day still post only once.
        assertEquals(1, notifications());
    }

    @Test
    public void expiredAssetIsLiquidated() {
        int bond = asset("BND", 2, 0);
        Record asset = Program.database.getAsset(bond);
        asset.expiration = daysAgo(2);
        asset.liquidOnExpiration = true;
        Program.database.updateAsset(asset);
        trade(bond, 0, daysAgo(100), 10, 100, 1000, 0);
        quote(bond, 105, 104);
        // Recalculated first, so the summary holds 10 units priced at the quote of 105.
        InvestUtils.recalculate(bond);

        Cursor assets = Program.database.queryAssets("Name", false);
        InvestUtils.checkAssets(context, assets);
        assets.close();

        Measurements m = Program.database.getSummary(bond);
        assertEquals(0, m.quantity, 1e-9);
        // Liquidation sells all 10 units at the latest quote, 10 × 105 = 1050, leaves quantity 0
        // and posts one notification.
        assertEquals(1050, m.sold, 1e-9);
        assertEquals(1, notifications());
    }

    @Test
    public void ratesAndQuotesComeFromTheProvider() throws Exception {
        startServer("symbol,regularMarketPrice,regularMarketPreviousClose,fiftyTwoWeekHigh,fiftyTwoWeekLow,trailingPE\n"
                + "USDBRL=X,5.1,5.0,,,\n"
                + "ABC,12.5,12,15,9,11.5\n");
        // getExtraData lets yearHigh and peRatio be stored along with the price.
        Program.prefs.edit().putBoolean("getExtraData", true).commit();
        // USD has updateMode 0, ABC and GONE 1, and PAGE 2. PAGE stays out of the log, and GONE,
        // which has no CSV row, is logged as not found.
        int usd = asset("USD", 5, 0);
        int abc = asset("ABC", 0, 1);
        asset("GONE", 0, 1);
        asset("PAGE", 0, 2);
        StringBuilder log = new StringBuilder();

        Cursor assets = Program.database.queryAssets("Name", false);
        // The USD asset gets the USDBRL=X row, its symbol paired with the base currency BRL.
        new InvestUtils(null).updateRates(assets, "BRL", log);
        assets.close();

        assertEquals(5.1, Program.database.getLatestQuote(usd).price, 1e-9);
        Summary full = Program.database.getLatestQuoteFull(abc);
        assertEquals(12.5, full.price, 1e-9);
        assertEquals(12, full.previousPrice, 1e-9);
        assertEquals(15, full.yearHigh, 1e-9);
        assertEquals(11.5, full.peRatio, 1e-9);
        assertTrue(log.toString().contains("ABC: OK"));
        assertTrue(log.toString().contains("GONE: not found"));
        assertFalse(log.toString().contains("PAGE"));

        // A quote fetched for the summary page is stored by logQuote.
        Files.write(new File(folder.getRoot(), "quotes.csv").toPath(),
                "symbol,regularMarketPrice\nABC,13\n".getBytes(StandardCharsets.UTF_8));
        // quotes.csv was rewritten, so the server now answers 13. fetchQuote returns that price
        // without storing it, and logQuote is what saves it.
        Timed fetched = new InvestUtils(null).fetchQuote(Program.database.getAsset(abc), "BRL");
        assertEquals(13, fetched.price, 1e-9);
        assertEquals(12.5, Program.database.getLatestQuote(abc).price, 1e-9);
        InvestUtils.logQuote(abc);
        assertEquals(13, Program.database.getLatestQuote(abc).price, 1e-9);

        Files.write(folder.newFile("chart.png").toPath(), new byte[1500]);
        // contentLength returns the byte size of the served file, 1500.
        assertEquals(1500, InvestUtils.contentLength(server.url() + "/chart.png"));
    }

    @Test
    public void failingFetch() throws Exception {
        startServer("symbol,regularMarketPrice\n");
        // The provider url now points at a missing path, so every quote request fails.
        Program.prefs.edit().putString("quoteProviderUrl", server.url() + "/missing").commit();
        int abc = asset("ABC", 0, 1);
        Cursor assets = Program.database.queryAssets("Name", false);
        try {
            // updateRates raises IOException, while below fetchQuote returns null and
            // updateAssetData stores no quote yet leaves a summary.
            new InvestUtils(null).updateRates(assets, "BRL", new StringBuilder());
            fail();
        } catch (java.io.IOException expected) {
        }
        assets.close();
        assertNull(new InvestUtils(null).fetchQuote(Program.database.getAsset(abc), "BRL"));
        InvestUtils.updateAssetData(abc);
        assertNull(Program.database.getLatestQuote(abc));
        assertNotNull(Program.database.getSummary(abc));
        // A file that does not exist gives a content length of 0.
        assertEquals(0, InvestUtils.contentLength(server.url() + "/none.png"));
    }

    @Test
    public void newsFeedsAreStoredAndLinkedToAssets() throws Exception {
        startServer("symbol\n");
        Files.write(folder.newFile("rss.xml").toPath(), ("<?xml version=\"1.0\"?><rss><channel><title>Markets</title>"
                + "<item><title>ABC Corp beats estimates</title><link>http://n/1</link><description>Up</description>"
                + "<pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate></item>"
                + "<item><title>Rates steady</title><link>http://n/2</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
        Files.write(folder.newFile("atom.xml").toPath(), ("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Wire</title>"
                + "<entry><title>Oil up</title><link href=\"http://n/3\"/><summary>XYZ gains</summary>"
                + "<updated>2024-01-03T08:00:00Z</updated></entry></feed>").getBytes(StandardCharsets.UTF_8));
        // rssFeeds holds the two feed urls separated by a comma.
        Program.prefs.edit().putString("rssFeeds", server.url() + "/rss.xml," + server.url() + "/atom.xml").commit();
        int abc = asset("ABC", 0, 0);
        int xyz = asset("XYZ", 0, 0);

        InvestUtils.updateNews(context, Program.database.queryAssetsByName(false));
        // updateNews runs twice over the same feeds, and three stored items show repeats are not
        // added again.
        InvestUtils.updateNews(context, Program.database.queryAssetsByName(false));

        Cursor all = Program.database.queryNews(0);
        assertEquals(3, all.getCount());
        all.close();
        Cursor linked = Program.database.queryNews(abc);
        assertTrue(linked.moveToFirst());
        assertEquals("ABC Corp beats estimates", linked.getString(linked.getColumnIndexOrThrow("title")));
        assertEquals("Markets", linked.getString(linked.getColumnIndexOrThrow("source")));
        // ABC is linked only to the item whose title names it, with the channel title as its
        // source.
        assertEquals(1, linked.getCount());
        linked.close();
        Cursor other = Program.database.queryNews(xyz);
        // XYZ appears only in the Atom entry's summary, so summary text is searched as well.
        assertEquals(1, other.getCount());
        other.close();

        Program.prefs.edit().putString("rssFeeds", server.url() + "/gone.xml").commit();
        try {
            // A feed that cannot be fetched makes updateNews throw IOException.
            InvestUtils.updateNews(context, Program.database.queryAssetsByName(false));
            fail();
        } catch (java.io.IOException expected) {
        }
    }
}
