/*
 * Exercises InvestDatabase against Robolectric's SQLite. Each test stores assets, transactions,
 * quotes, portfolios, alerts, events, news or settings through the helpers and InvestDatabase
 * methods, then reads them back or counts rows with raw SQL. Several checks write or delete
 * straight through the db.db handle instead of an InvestDatabase method, so they test what the
 * schema itself does, such as cascades and keeping one row per key.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import app.base.CursorUtils;
import app.model.Alert;
import app.model.Flags;
import app.model.Memo;
import app.model.Notice;
import app.model.Plan;
import app.model.Profile;
import app.model.Record;
import app.model.Summary;

import com.talvenor.invest.ui.Program;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvestDatabaseTest {

    private InvestDatabase db;

    /**
     * Program.prefs and Program.database are statics read by other code, so both are set before
     * every test and share this fresh database.
     */
    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        Program.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        db = Program.database = new InvestDatabase(context);
    }

    /**
     * Inserts the record and returns it. insertAsset is expected to fill r.id, which later calls
     * use.
     */
    private Record asset(String name, String symbol, int type) {
        Record r = new Record();
        r.name = name;
        r.symbol = symbol;
        r.type = type;
        db.insertAsset(r);
        return r;
    }

    /**
     * Every row gets quantity 10 at price value / 10, so a value of 1000 gives a price of 100, and
     * all rows share one fixed day.
     */
    private Plan transaction(int assetId, int type, double value, int accountId) {
        Plan p = new Plan();
        p.assetId = assetId;
        p.type = type;
        p.date = new Date(119, 5, 2);
        p.quantity = 10;
        p.price = value / 10;
        p.value = value;
        p.accountId = accountId;
        db.insertTransaction(p);
        return p;
    }

    /**
     * Returns the int in the first column of the first row, as for a COUNT(*) query, and closes
     * the cursor first.
     */
    private int count(String sql) {
        Cursor c = db.db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void assetRoundTripsAndIsFoundBySymbol() {
        Record r = new Record();
        r.name = "Bond";
        r.symbol = "NAME";
        r.type = 2;
        r.infoUrl = "http://info";
        r.notes = "my notes";
        r.updateMode = 2;
        r.weight = 8;
        r.expiration = new Date(135, 0, 12);
        db.insertAsset(r);

        // Each optional field set above, including the expiration date, has to survive the round
        // trip through getAsset.
        Record read = db.getAsset(r.id);
        assertEquals("http://info", read.infoUrl);
        assertEquals("my notes", read.notes);
        assertEquals(2, read.updateMode);
        assertEquals(8, read.weight);
        assertEquals(new Date(135, 0, 12), read.expiration);
        // A symbol that is also a column name is compared as text.
        assertEquals(r.id, db.findAssetId("name"));
        // The lookup matched "name" against the stored symbol NAME, so case is ignored. A symbol
        // that no asset has, here TYPE, gives -1.
        assertEquals(-1, db.findAssetId("TYPE"));
    }

    @Test
    public void transactionsAreFilteredByAssetAndType() {
        // The asset named Cash serves as the account of both transactions, while both belong to
        // the stock.
        Record cash = asset("Cash", null, 3);
        Record stock = asset("Stock", "STK", 0);
        Plan buy = transaction(stock.id, 0, 1000, cash.id);
        transaction(stock.id, 4, 50, cash.id);

        Plan read = db.getTransaction(buy.id);
        assertEquals(1000, read.value, 0);
        assertEquals(cash.id, read.accountId);

        // Turning off the fourth flag drops the type-4 row, leaving only the stock's 1000 row.
        Flags onlyBuys = new Flags();
        onlyBuys.fourth = false;
        Cursor c = db.queryTransactions(0, stock.id, null, false, null, null, onlyBuys);
        assertEquals(1, c.getCount());
        c.close();
        // The account's list also holds the stock's transactions that name it.
        c = db.queryTransactions(0, cash.id, null, false, null, null, null);
        assertEquals(2, c.getCount());
        c.close();

        // After deleteTransaction, getTransaction returns null rather than throwing.
        db.deleteTransaction(buy.id);
        assertNull(db.getTransaction(buy.id));
    }

    @Test
    public void savingAQuoteKeepsOneRowPerAsset() {
        Record stock = asset("Stock", "STK", 0);
        Summary q = new Summary();
        q.assetId = stock.id;
        q.date = new Date(120, 2, 18, 10, 0);
        q.price = 28.29;
        q.previousPrice = 20;
        q.yearHigh = 40;
        db.saveQuote(q);
        q.price = 30;
        db.saveQuote(q);

        // The asset's quote was saved twice, yet only one row exists and it holds the later price
        // of 30, so the second save replaces the first.
        assertEquals(1, count("SELECT COUNT(*) FROM Quote"));
        assertEquals(30, db.getLatestQuote(stock.id).price, 0);
        // getLatestQuoteFull also returns the extra fields such as yearHigh, and the stored date
        // keeps its hour and minute.
        Summary full = db.getLatestQuoteFull(stock.id);
        assertEquals(40, full.yearHigh, 0);
        assertEquals(q.date, full.date);
    }

    @Test
    public void portfolioHoldsItsAssets() {
        Profile p = new Profile();
        p.name = "Retirement";
        p.targetValue = 1000000;
        p.targetDate = new Date(121, 11, 31);
        db.insertPortfolio(p);
        Record stock = asset("Stock", "STK", 0);
        asset("Other", "OTH", 0);
        db.linkAssetToPortfolio(stock.id, p.id);

        assertEquals("Retirement", db.getPortfolio(p.id).name);
        assertTrue(db.isAssetInPortfolio(stock.id, p.id));
        // Of the two assets, only the linked stock is listed for the portfolio's id.
        Cursor c = db.queryAssetSummaries(p.id, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        // The id -1 also yields one row out of two, so neither call lists both assets.
        c = db.queryAssetSummaries(-1, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void deletingAnAssetOrPortfolioCascades() {
        Profile p = new Profile();
        p.name = "P";
        db.insertPortfolio(p);
        Record cash = asset("Cash", null, 3);
        Record stock = asset("Stock", "STK", 0);
        stock.basePortId = p.id;
        db.updateAsset(stock);
        db.linkAssetToPortfolio(stock.id, p.id);
        transaction(stock.id, 0, 100, cash.id);

        // The portfolio row is removed straight through db.db, so the schema must drop its
        // AssetPort link and reset the asset's basePortId to 0.
        db.db.delete("Portfolio", "_id = ?", new String[] { String.valueOf(p.id) });
        assertEquals(0, count("SELECT COUNT(*) FROM AssetPort"));
        assertEquals(0, db.getAsset(stock.id).basePortId);

        // Deleting the asset row in the same way must also remove its transaction.
        db.db.delete("Asset", "_id = ?", new String[] { String.valueOf(stock.id) });
        assertEquals(0, count("SELECT COUNT(*) FROM Transactions"));
    }

    @Test
    public void monthlyDividendsCountAnAssetOnceForAllPortfolios() {
        Profile p1 = new Profile();
        db.insertPortfolio(p1);
        Profile p2 = new Profile();
        db.insertPortfolio(p2);
        Record stock = asset("Stock", "STK", 0);
        db.linkAssetToPortfolio(stock.id, p1.id);
        db.linkAssetToPortfolio(stock.id, p2.id);
        // One type-4 row of 50 with account 0, while the asset belongs to two portfolios.
        transaction(stock.id, 4, 50, 0);

        // With portfolio 0 the total is 50, not 100, so the asset is not counted once per
        // portfolio link.
        Cursor c = db.queryMonthlyDividends(0, 12);
        assertTrue(c.moveToFirst());
        assertEquals(50, CursorUtils.getDouble(c, "total_dividends"), 0);
        c.close();
        // Limited to p1, the single dividend gives one row.
        c = db.queryMonthlyDividends(p1.id, 12);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void alertsAreListedWhenEnabled() {
        Record stock = asset("Stock", "STK", 0);
        Alert a = new Alert();
        a.assetId = stock.id;
        a.condition = 3;
        a.value = 25;
        a.action = 2;
        a.enabled = true;
        db.insertAlert(a);
        Alert off = new Alert();
        off.assetId = stock.id;
        db.insertAlert(off);

        assertEquals(2, db.getAlert(a.id).action);
        // The second alert kept its defaults and is expected to be disabled, so asking for enabled
        // alerts returns only the first.
        Cursor c = db.queryAlerts(stock.id, true);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void eventsWithoutAnAssetAreListed() {
        Record bond = asset("Bond", null, 2);
        bond.expiration = new Date(System.currentTimeMillis() + 86400000L * 30);
        db.updateAsset(bond);
        Notice e = new Notice();
        e.title = "Meeting";
        e.date = new Date(System.currentTimeMillis() + 86400000L);
        e.remind = true;
        // eventValues builds the column values, and the row id returned by the insert serves as
        // the event id below.
        long id = db.db.insert("Events", null, InvestDatabase.eventValues(e));

        Notice read = db.getEvent((int) id);
        assertEquals("Meeting", read.title);
        assertTrue(read.remind);
        // No asset was set on the event, so assetId reads back as 0.
        assertEquals(0, read.assetId);
        // The stored event and the bond's expiration row.
        Cursor c = db.queryEvents(0, false, true, false, false, false, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void newsIsSavedAndListedByAsset() {
        Record stock = asset("Stock", "STK", 0);
        // The news row is inserted through newsValues, then linked to the stock by a hand-written
        // AssetNews row, which is the link queryNews(stock.id) has to find.
        Memo m = new Memo("Title", "<p>body</p>", new Date(120, 2, 18, 9, 30), "http://link", "feed");
        long id = db.db.insert("News", null, InvestDatabase.newsValues(m));
        db.db.execSQL("INSERT INTO AssetNews (asset_id, news_id) VALUES (?, ?)", new Object[] { stock.id, id });

        Memo read = db.getNews((int) id);
        assertEquals("http://link", read.url);
        assertEquals(m.date, read.date);
        // saved was never set, so it reads back false.
        assertFalse(read.saved);
        Cursor c = db.queryNews(stock.id);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void settingsKeepOneValuePerName() {
        // getSetting returns the given default while the name has no row.
        assertEquals("0", db.getSetting("lastUpdate", "0"));
        db.putSetting("lastUpdate", "1");
        db.putSetting("lastUpdate", "2");
        assertEquals("2", db.getSetting("lastUpdate", "0"));
        // Two writes to one name leave a single Settings row that holds the later value.
        assertEquals(1, count("SELECT COUNT(*) FROM Settings"));
    }

    @Test
    public void portfolioAndTotalValuesAreStored() {
        Profile p = new Profile();
        db.insertPortfolio(p);
        Record stock = asset("Stock", "STK", 0);
        db.linkAssetToPortfolio(stock.id, p.id);
        // The Summary row is written by hand, so the history checked below has to carry its value
        // of 500 and return_rate of 0.1.
        db.db.execSQL("INSERT INTO Summary (asset_id, value, gain, return_rate) VALUES (?, 500, 50, 0.1)",
                new Object[] { stock.id });

        // updatePortfolioValues has to add the history row read below for the one linked asset,
        // and updateTotalValue stores the total as text under totalValue.
        db.updatePortfolioValues();
        db.updateTotalValue();
        Cursor c = db.queryPortHistory(p.id, 12);
        assertTrue(c.moveToFirst());
        assertEquals(500, CursorUtils.getDouble(c, "value"), 0);
        assertEquals(0.1, CursorUtils.getDouble(c, "return_rate"), 1e-6);
        c.close();
        assertEquals(500, Double.parseDouble(db.getSetting("totalValue", null)), 0);
    }

    @Test
    public void sampleDataLoads() {
        // Loads the bundled sample set. It checks one portfolio and nine asset links, that no
        // quote's date text sorts after '2100', one asset with the given composition string, at
        // least one summary, and that the rssFeeds preference is set.
        SeedData.loadSamplePortfolios(RuntimeEnvironment.getApplication());
        assertEquals(1, count("SELECT COUNT(*) FROM Portfolio"));
        assertEquals(9, count("SELECT COUNT(*) FROM AssetPort"));
        assertEquals(0, count("SELECT COUNT(*) FROM Quote WHERE date > '2100'"));
        assertEquals(1, count("SELECT COUNT(*) FROM Asset WHERE composition = '20,30,50,0'"));
        assertTrue(count("SELECT COUNT(*) FROM Summary") > 0);
        assertTrue(Program.prefs.contains("rssFeeds"));
    }
}
