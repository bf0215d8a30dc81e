package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.Program;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.base.CursorUtils;
import app.db.InvestDatabase;
import app.model.Alert;
import app.model.Measurements;
import app.model.Memo;
import app.model.Plan;
import app.model.Range;
import app.model.Record;
import app.model.Summary;
import app.model.Timed;
import ui.listeners.NotificationHelper;

/**
 * The app's business logic: asset recalculation into the Summary table, the finance calculations
 * the screens show, CSV export and import of transactions, the checks after each update, and the
 * quote provider and news feeds.
 */
public final class InvestUtils {

    /**
     * Base URL of the quote provider, the host of the symbol search. The "quoteProviderUrl"
     * preference points the quotes at another base URL.
     */
    public static final String QUOTE_PROVIDER = "https://query1.finance.yahoo.com";

    /**
     * Columns of the CSV file, named as in the Transactions table.
     */
    public static final String CSV_HEADER = "asset_id,type,date,quantity,price,value,is_percent,account_id,repeat,interval,source,notes";

    /**
     * Quotes fetched by fetchQuote and not yet stored, by asset id. logQuote stores them.
     */
    private static final Map<Integer, Timed> fetchedQuotes = new HashMap<Integer, Timed>();

    public InvestUtils(Object listener) {
    }

    // ---------------------------------------------------------------- dates and calculations

    /**
     * Whole calendar days from a to b: negative when b is earlier, 0 on the same day.
     */
    public static int daysBetween(Date a, Date b) {
        return (int) Math.round((dayStart(b) - dayStart(a)) / 86400000.0);
    }

    private static long dayStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Greater than 0 when b is after a.
     */
    public static int compareDates(Date a, Date b) {
        return b.compareTo(a);
    }

    /**
     * The change from prev to price in percent, as its callers show it, 0 when prev is 0.
     */
    public static float priceChange(double price, double prev) {
        return prev == 0 ? 0f : (float) ((price / prev - 1) * 100);
    }

    /**
     * The total return (weight) annualised over the holding period, which ends at the last trade
     * once the position is closed. Under one year the plain return is kept unless annualizeRecent.
     */
    public static float annualizedReturn(Measurements m, boolean annualizeRecent) {
        if (m.firstTransaction == null)
            return m.returnRate;
        Date end = m.lastTransaction != null && !(m.value > .1D) ? m.lastTransaction : new Date();
        double years = daysBetween(m.firstTransaction, end) / 365.0;
        if (years <= 0 || (years < 1 && !annualizeRecent))
            return m.returnRate;
        return (float) (Math.pow(1 + m.returnRate, 1 / years) - 1);
    }

    /**
     * annualizedReturn in percent.
     */
    public static float computeYield(Measurements m, boolean annualizeRecent) {
        return 100f * annualizedReturn(m, annualizeRecent);
    }

    public static double breakEvenPrice(Measurements m, float priceFactor) {
        if (m.quantity == 0)
            return 0;
        return (m.bought - m.sold - m.dividends + m.fees) / m.quantity * priceFactor;
    }

    /**
     * Dividends per year of holding (at least one year) over the position at the given price.
     */
    public static float dividendYield(Measurements m, double price) {
        if (m.quantity == 0 || price == 0 || m.firstTransaction == null)
            return 0f;
        double years = Math.max(1, daysBetween(m.firstTransaction, new Date()) / 365.0);
        return (float) (m.dividends / years / (m.quantity * price));
    }

    /**
     * The yearly coupon (face value times the rate in percent) over the price, in percent.
     */
    public static float currentYield(Record bond, double price) {
        if (price <= 0)
            return 0f;
        return (float) (bond.faceValue * bond.rate / price);
    }

    /**
     * The yearly rate, in percent, that discounts the coupons and the face value paid at the
     * expiration to the price. 0 without a face value, a price or a future expiration.
     */
    public static float yieldToMaturity(Record bond, double price) {
        if (bond.faceValue <= 0 || price <= 0 || bond.expiration == null)
            return 0f;
        double years = daysBetween(new Date(), bond.expiration) / 365.0;
        if (years <= 0)
            return 0f;
        double coupon = bond.faceValue * bond.rate / 100;
        double low = -0.99, high = 10;
        for (int i = 0; i < 200; i++) {
            double rate = (low + high) / 2;
            double value = bond.faceValue / Math.pow(1 + rate, years)
                    + (rate == 0 ? coupon * years : coupon * (1 - Math.pow(1 + rate, -years)) / rate);
            if (value > price)
                low = rate;
            else
                high = rate;
        }
        return (float) ((low + high) / 2 * 100);
    }

    /**
     * In, out of or at the money, for a call (subtype 1) or a put (subtype 2) with the strike in
     * amount.
     */
    public static String optionStatus(Record option, double underlyingPrice) {
        double diff = underlyingPrice - option.faceValue;
        if (option.subtype - 1 == 1)
            diff = -diff;
        if (diff == 0)
            return "ATM";
        return Program.database.context.getString(diff > 0 ? R.string.itm : R.string.otm);
    }

    /**
     * Future value of pv and a monthly deposit after the given years, compounded monthly.
     */
    public static double projectValue(double pv, double deposit, float annualRate, int years) {
        int months = years * 12;
        double rate = annualRate / 12.0;
        if (rate == 0)
            return pv + deposit * months;
        double growth = Math.pow(1 + rate, months);
        return pv * growth + deposit * (growth - 1) / rate;
    }

    /**
     * The number of periods (NPER) for a payment pmt and a present value pv, both negative as
     * paid, to reach fv at the given rate per period.
     */
    public static double monthsToTarget(double rate, double pmt, double pv, double fv) {
        if (rate == 0)
            return pmt == 0 ? 0 : -(fv + pv) / pmt;
        return Math.log((pmt - fv * rate) / (pmt + pv * rate)) / Math.log(1 + rate);
    }

    /**
     * The time from one date to the other in years and months, such as "2 years 3 months".
     */
    public static String formatDuration(Context context, Date from, Date to) {
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        if (end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))
            months--;
        months = Math.max(0, months);
        StringBuilder sb = new StringBuilder();
        if (months >= 12)
            sb.append(months / 12).append(' ').append(context.getString(months < 24 ? R.string.year : R.string.years));
        if (months % 12 != 0 || months < 12)
            sb.append(sb.length() > 0 ? " " : "").append(months % 12).append(' ')
                    .append(context.getString(months % 12 == 1 ? R.string.month : R.string.months));
        return sb.toString();
    }

    // ---------------------------------------------------------------- recalculation

    /**
     * Rebuilds the asset's Summary row from its transactions up to today, those that name it as
     * their account included, and its latest quote, and stores the quote's month in AssetHistory.
     * Cash accounts (type 3) and loans (type 8) are valued by their balance, a loan as a debt.
     */
    public static void recalculate(int assetId) {
        InvestDatabase database = Program.database;
        Record asset = database.getAsset(assetId);
        if (asset == null)
            return;
        boolean balanced = asset.type == 3 || asset.type == 8;
        String id = Integer.toString(assetId);
        Cursor c = database.db.rawQuery("SELECT * FROM Transactions WHERE (asset_id = ? OR account_id = ?) AND date <= ? ORDER BY date, _id",
                new String[] { id, id, InvestDatabase.dayFormat.format(new Date()) });
        double quantity = 0, balance = 0, buys = 0, sales = 0, dividends = 0, fees = 0, adjusts = 0, averagePrice = 0;
        // cost is what the units held were bought for; soldGain what the sales brought over it.
        double cost = 0, soldGain = 0;
        Date first = null, last = null;
        while (c.moveToNext()) {
            Plan t = InvestDatabase.readTransaction(c);
            double value = t.value;
            if (t.assetId != assetId) {
                // This asset is the transaction's account: types 0, 5 and 6 take money from it.
                if (t.type != 8)
                    balance += t.type == 0 || t.type == 5 || t.type == 6 ? -value : value;
                continue;
            }
            if (first == null)
                first = t.date;
            last = t.date;
            switch (t.type) {
            case 0:
                buys += value;
                if (!balanced && quantity + t.quantity != 0)
                    averagePrice = (averagePrice * quantity + t.price * t.quantity) / (quantity + t.quantity);
                quantity += t.quantity;
                cost += value;
                balance += value;
                break;
            case 1:
                sales += value;
                double part = quantity != 0 ? cost * t.quantity / quantity : 0;
                soldGain += value - part;
                cost -= part;
                quantity -= t.quantity;
                balance -= value;
                break;
            case 2:
                adjusts += value;
                quantity += t.quantity;
                balance += value;
                break;
            case 3:
                adjusts -= value;
                quantity -= t.quantity;
                balance -= value;
                break;
            case 4:
                dividends += value;
                balance += value;
                break;
            case 5:
                fees += value;
                // A loan's fees add to the debt like its interest.
                balance += asset.type == 8 ? value : -value;
                break;
            case 6:
                balance += value;
                break;
            case 7:
                balance -= value;
                break;
            case 8:
                // A split from value into quantity units.
                if (t.value != 0 && t.quantity != 0) {
                    quantity = quantity * t.quantity / t.value;
                    averagePrice = averagePrice * t.value / t.quantity;
                }
                break;
            }
        }
        c.close();

        double rate = 1;
        if (asset.currencyId != 0) {
            Timed currencyQuote = database.getLatestQuote(asset.currencyId);
            if (currencyQuote != null && currencyQuote.price != 0)
                rate = currencyQuote.price;
        }
        float scale = asset.priceFactor != 0 ? asset.priceFactor : 1f;
        Timed quote = database.getLatestQuote(assetId);
        double value, gain, change = 0;
        if (balanced) {
            value = (asset.type == 8 ? -balance : balance) * rate;
            gain = asset.type == 8 ? -(dividends + fees) : dividends - fees;
            quantity = balance;
        } else {
            // A quote is per price factor units, the average price per unit.
            double price = quote != null ? quote.price : averagePrice * scale;
            value = quantity * price / scale * rate;
            if (quote != null && quote.previousPrice != 0)
                change = quantity * (quote.price - quote.previousPrice) / scale * rate;
            gain = value + sales + dividends - buys - fees;
        }
        double invested = balanced ? value - gain : buys;
        double realGain = balanced ? gain : soldGain + dividends - fees;

        ContentValues values = new ContentValues();
        values.put("asset_id", assetId);
        values.put("quantity", quantity);
        values.put("value", value);
        values.put("gain", gain);
        values.put("real_gain", realGain);
        values.put("buys", buys);
        values.put("sales", sales);
        values.put("dividends", dividends);
        values.put("fees", fees);
        values.put("adjusts", adjusts);
        values.put("first_trade", first != null ? InvestDatabase.dayFormat.format(first) : null);
        values.put("last_trade", last != null ? InvestDatabase.dayFormat.format(last) : null);
        values.put("avg_price", averagePrice);
        values.put("return_rate", invested != 0 ? gain / invested : 0);
        values.put("changeValue", change);
        database.db.insertWithOnConflict("Summary", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        if (quote != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(quote.date);
            database.saveAssetHistory(assetId, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), quote.price);
        }
    }

    private static void recalculateAll() {
        Cursor c = Program.database.db.rawQuery("SELECT _id FROM Asset", null);
        while (c.moveToNext())
            recalculate(c.getInt(0));
        c.close();
    }

    /**
     * Recalculates every asset, then the portfolio and total values.
     */
    public static void reloadData() {
        recalculateAll();
        Program.database.updatePortfolioValues();
        Program.database.updateTotalValue();
    }

    /**
     * Stores the quote that fetchQuote got for the asset, then recalculates it.
     */
    public static void logQuote(int assetId) {
        Timed quote;
        synchronized (fetchedQuotes) {
            quote = fetchedQuotes.remove(assetId);
        }
        if (quote != null)
            Program.database.saveQuote(quote);
        recalculate(assetId);
    }

    /**
     * After an asset is saved: its quote from the provider when it is quoted there, then its
     * recalculation.
     */
    public static void updateAssetData(int assetId) {
        Record asset = Program.database.getAsset(assetId);
        if (asset != null && (asset.updateMode == 1 || asset.type == 5))
            new InvestUtils(null).fetchQuote(asset, Program.prefs.getString("localCurrency", "USD"));
        logQuote(assetId);
    }

    /**
     * Starts a background update: nothing is held back, the prices are stored as they come.
     */
    public static void beginUpdate() {
    }

    /**
     * Ends a background update: the fetched and captured prices go into every asset's summary.
     */
    public static void endUpdate() {
        recalculateAll();
    }

    /**
     * Generates the due occurrences of repeating transactions and events, then recalculates.
     */
    public static void afterWidgetUpdate() {
        Program.database.generateTransactionsFromRepeats();
        Program.database.generateEventsFromRepeats();
        recalculateAll();
    }

    // ---------------------------------------------------------------- CSV

    /**
     * Writes the transactions that the transaction screen lists for the portfolio or asset and
     * dates (yyyy-MM-dd), under a header row of the Transactions table's column names.
     */
    public static void exportTransactions(String path, int portfolioId, int assetId, Date from, Date to) throws IOException {
        Cursor c = Program.database.queryTransactions(portfolioId, assetId, null, false, from, to, null);
        Writer writer = new FileWriter(path);
        try {
            writer.write(CSV_HEADER + "\n");
            while (c.moveToNext()) {
                Plan t = InvestDatabase.readTransaction(c);
                writer.write(t.assetId + "," + t.type + "," + InvestDatabase.dayFormat.format(t.date) + ","
                        + t.quantity + "," + t.price + "," + t.value + "," + (t.isPercent ? 1 : 0) + ","
                        + t.accountId + "," + t.repeat + "," + t.interval + "," + t.source + ","
                        + (t.notes != null ? "\"" + t.notes.replace("\"", "\"\"") + "\"" : "") + "\n");
            }
        } finally {
            writer.close();
            c.close();
        }
    }

    /**
     * Reads a file in the export's layout, columns found by the header's names. An asset is named
     * by its id, symbol or name. The records are stored with source 1 (file); returns their count.
     */
    public static int importTransactions(InputStream stream) throws IOException, java.text.ParseException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        List<String> header = splitCsv(reader.readLine());
        Set<Integer> touched = new HashSet<Integer>();
        int count = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty())
                continue;
            List<String> fields = splitCsv(line);
            Map<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < header.size() && i < fields.size(); i++)
                row.put(header.get(i).trim(), fields.get(i));
            int assetId = findAsset(row.get("asset_id"));
            if (assetId <= 0)
                continue;
            Plan t = new Plan();
            t.assetId = assetId;
            t.type = (int) number(row.get("type"));
            t.date = InvestDatabase.dayFormat.parse(row.get("date"));
            t.quantity = number(row.get("quantity"));
            t.price = number(row.get("price"));
            t.value = number(row.get("value"));
            t.isPercent = number(row.get("is_percent")) != 0;
            t.accountId = Math.max(0, findAsset(row.get("account_id")));
            t.repeat = (int) number(row.get("repeat"));
            t.interval = (int) number(row.get("interval"));
            t.notes = row.get("notes");
            t.source = 1;
            Program.database.insertTransaction(t);
            touched.add(assetId);
            if (t.accountId != 0)
                touched.add(t.accountId);
            count++;
        }
        reader.close();
        // Each asset and account that a row named is recalculated once, after all rows are in.
        for (int id : touched)
            recalculate(id);
        return count;
    }

    private static double number(String text) {
        return text == null || text.trim().isEmpty() ? 0 : Double.parseDouble(text.trim());
    }

    private static int findAsset(String text) {
        if (text == null || text.trim().isEmpty())
            return 0;
        try {
            int id = Integer.parseInt(text.trim());
            if (id == 0 || Program.database.getAsset(id) != null)
                return id;
        } catch (NumberFormatException ignored) {
        }
        return Program.database.findAssetId(text.trim());
    }

    /**
     * Splits one CSV line; fields in double quotes may hold commas and doubled quotes.
     */
    private static List<String> splitCsv(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; line != null && i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted && ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                sb.append('"');
                i++;
            } else if (ch == '"') {
                quoted = !quoted;
            } else if (ch == ',' && !quoted) {
                fields.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        fields.add(sb.toString());
        return fields;
    }

    // ---------------------------------------------------------------- checks

    /**
     * Evaluates each enabled alert against its asset, its portfolio or the total. A triggered
     * alert is notified and its action applied: 0 remove, 1 disable, 2 invert the condition, 3
     * adjust the value by adjust ("10%" or an amount).
     */
    public static void checkAlerts(Context context) {
        InvestDatabase database = Program.database;
        Cursor c = database.queryAlerts(0, true);
        while (c.moveToNext()) {
            Alert alert = database.getAlert(c.getInt(c.getColumnIndexOrThrow("_id")));
            String name;
            Double current = null;
            if (alert.assetId > 0) {
                name = CursorUtils.getString(c, "Name");
                Cursor a = database.db.rawQuery("SELECT q.price, s.value, s.gain, s.changeValue, s.return_rate * 100 FROM Asset a"
                        + " LEFT JOIN Quote q ON q.asset_id = a._id LEFT JOIN Summary s ON s.asset_id = a._id WHERE a._id = ?",
                        new String[] { Integer.toString(alert.assetId) });
                if (a.moveToFirst() && alert.param >= 0 && alert.param <= 4 && !a.isNull(alert.param))
                    current = a.getDouble(alert.param);
                a.close();
            } else {
                name = alert.portfolioId > 0 ? c.getString(c.getColumnCount() - 1) : context.getString(R.string.total_portfolio);
                Range totals = InvestDatabase.sumTotals(alert.portfolioId, null, null);
                current = alert.param == 1 ? totals.value : alert.param == 2 ? totals.gain : alert.param == 3 ? totals.change : null;
            }
            if (current == null || !conditionMet(current, alert.condition, alert.value))
                continue;

            String message = context.getString(Alert.paramRes(alert.param)) + " " + Alert.conditionText(alert.condition) + " "
                    + String.format(Locale.getDefault(), "%.2f", alert.value) + " (" + String.format(Locale.getDefault(), "%.2f", current) + ")";
            Intent intent = new Intent().setClassName(context, "com.talvenor.invest.ui.AlertActivity");
            // Negative ids keep alerts apart from the reminders (2) and expirations (3) inboxes.
            NotificationHelper.showNotification(new ContextWrapper(context), name, message, alert.notes, intent,
                    -alert.id, "com.talvenor.invest.channel.ALERTS");

            switch (alert.action) {
            case 0:
                database.deleteAlert(alert.id);
                continue;
            case 1:
                alert.enabled = false;
                break;
            case 2:
                // The opposite condition: = and <>, < and >=, > and <=.
                if (alert.condition >= 1 && alert.condition <= 6)
                    alert.condition = new int[] { 0, 2, 1, 6, 5, 4, 3 }[alert.condition];
                break;
            case 3:
                String adjust = alert.adjust != null ? alert.adjust.trim() : "";
                if (adjust.endsWith("%"))
                    alert.value += alert.value * number(adjust.replace("%", "")) / 100;
                else
                    alert.value += number(adjust);
                break;
            }
            database.updateAlert(alert);
        }
        c.close();
    }

    /**
     * Condition codes: 1 =, 2 <>, 3 <, 4 >, 5 <=, 6 >=.
     */
    private static boolean conditionMet(double current, int condition, double value) {
        switch (condition) {
        case 1: return current == value;
        case 2: return current != value;
        case 3: return current < value;
        case 4: return current > value;
        case 5: return current <= value;
        case 6: return current >= value;
        }
        return false;
    }

    /**
     * Notifies, once a day, the reminders due today: events to remind that are not done and the
     * expirations of assets.
     */
    public static void checkNotifications(Context context) {
        InvestDatabase database = Program.database;
        String today = InvestDatabase.dayFormat.format(new Date());
        if (today.equals(database.getSetting("lastReminder", null)))
            return;
        Cursor c = database.queryEvents(0, true, true, true, true, false, null);
        ArrayList<String> lines = new ArrayList<String>();
        while (c.moveToNext()) {
            String asset = CursorUtils.getString(c, "Name");
            lines.add(CursorUtils.getString(c, "title") + (asset != null ? " - " + asset : ""));
        }
        c.close();
        if (lines.isEmpty())
            return;
        Intent intent = new Intent().setClassName(context, "com.talvenor.invest.ui.EventActivity");
        NotificationHelper.showInboxNotification(new ContextWrapper(context), context.getString(R.string.Reminders), lines,
                intent, 2, "com.talvenor.invest.channel.REMINDERS");
        database.putSetting("lastReminder", today);
    }

    /**
     * Liquidates the expired assets that ask for it (liquid_exp): their whole position is sold
     * at its value on the expiration date, and a notification lists them.
     */
    public static void checkAssets(Context context, Cursor assets) {
        InvestDatabase database = Program.database;
        ArrayList<String> lines = new ArrayList<String>();
        Date today = new Date();
        if (assets.moveToFirst()) {
            do {
                Date expiration = CursorUtils.getDate(assets, "expiration");
                if (expiration == null || daysBetween(expiration, today) <= 0)
                    continue;
                int assetId = CursorUtils.getInt(assets, "_id");
                Record asset = database.getAsset(assetId);
                Measurements position = database.getSummary(assetId);
                if (!asset.liquidOnExpiration || position == null || position.quantity <= 0)
                    continue;
                Plan sale = new Plan();
                sale.assetId = assetId;
                sale.type = 1;
                sale.date = expiration;
                sale.quantity = position.quantity;
                Timed quote = database.getLatestQuote(assetId);
                sale.price = quote != null ? quote.price : 0;
                sale.value = position.value;
                sale.source = 3;
                database.insertTransaction(sale);
                recalculate(assetId);
                lines.add(asset.name);
            } while (assets.moveToNext());
        }
        if (!lines.isEmpty()) {
            Intent intent = new Intent().setClassName(context, "com.talvenor.invest.ui.TransactionActivity");
            NotificationHelper.showInboxNotification(new ContextWrapper(context), context.getString(R.string.expiration), lines,
                    intent, 3, "com.talvenor.invest.channel.SYSTEM");
        }
    }

    // ---------------------------------------------------------------- network

    private static String quoteProvider() {
        return Program.prefs.getString("quoteProviderUrl", QUOTE_PROVIDER);
    }

    /**
     * The provider's symbol for an asset: a currency (type 5) is quoted against the local
     * currency, as "USDEUR=X". Null when there is nothing to ask.
     */
    private static String providerSymbol(int type, String symbol, String localCurrency) {
        if (symbol == null || symbol.trim().isEmpty())
            return null;
        if (type == 5)
            return symbol.equalsIgnoreCase(localCurrency) ? null : symbol.trim().toUpperCase() + localCurrency.toUpperCase() + "=X";
        return symbol.trim();
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + address);
            return AndroidUtils.readStream(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Asks the provider for the symbols' quotes and returns them by symbol.
     */
    private static Map<String, JSONObject> fetchQuotes(List<String> symbols) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String symbol : symbols)
            list.append(list.length() > 0 ? "," : "").append(symbol);
        JSONObject response = new JSONObject(fetch(quoteProvider() + "/v7/finance/quote?symbols="
                + URLEncoder.encode(list.toString(), "UTF-8")));
        JSONArray result = response.getJSONObject("quoteResponse").getJSONArray("result");
        Map<String, JSONObject> quotes = new HashMap<String, JSONObject>();
        for (int i = 0; i < result.length(); i++)
            quotes.put(result.getJSONObject(i).getString("symbol").toUpperCase(), result.getJSONObject(i));
        return quotes;
    }

    /**
     * A provider's quote as a Summary; the figures that it lacks are -9999. With the
     * "getExtraData" preference the fundamentals are read too.
     */
    private static Summary readQuote(int assetId, JSONObject q) throws Exception {
        Summary quote = new Summary();
        quote.assetId = assetId;
        quote.price = q.getDouble("regularMarketPrice");
        quote.previousPrice = q.optDouble("regularMarketPreviousClose", 0);
        quote.date = q.has("regularMarketTime") ? new Date(q.getLong("regularMarketTime") * 1000) : new Date();
        quote.dayHigh = q.optDouble("regularMarketDayHigh", 0);
        quote.dayLow = q.optDouble("regularMarketDayLow", 0);
        quote.yearHigh = q.optDouble("fiftyTwoWeekHigh", 0);
        quote.yearLow = q.optDouble("fiftyTwoWeekLow", 0);
        quote.volume = q.optDouble("regularMarketVolume", 0);
        quote.change = q.optDouble("regularMarketChange", quote.price - quote.previousPrice);
        boolean extra = Program.prefs.getBoolean("getExtraData", false);
        quote.peRatio = extra ? q.optDouble("trailingPE", -9999) : -9999;
        quote.dividendYield = extra ? q.optDouble("trailingAnnualDividendYield", -9999) : -9999;
        quote.priceToBook = extra ? q.optDouble("priceToBook", -9999) : -9999;
        quote.returnOnEquity = extra ? q.optDouble("returnOnEquity", -9999) : -9999;
        quote.profitMargin = extra ? q.optDouble("profitMargins", -9999) : -9999;
        quote.debtToEquity = extra ? q.optDouble("debtToEquity", -9999) : -9999;
        quote.enterpriseToEbitda = extra ? q.optDouble("enterpriseToEbitda", -9999) : -9999;
        quote.reportDate = new Date();
        return quote;
    }

    /**
     * The asset's quote from the provider, or null when it cannot be had. It is kept for
     * logQuote, not stored.
     */
    public Timed fetchQuote(Record asset, String localCurrency) {
        String symbol = providerSymbol(asset.type, asset.symbol, localCurrency);
        if (symbol == null)
            return null;
        try {
            List<String> symbols = new ArrayList<String>();
            symbols.add(symbol);
            JSONObject q = fetchQuotes(symbols).get(symbol.toUpperCase());
            if (q == null)
                return null;
            Summary quote = readQuote(asset.id, q);
            synchronized (fetchedQuotes) {
                fetchedQuotes.put(asset.id, quote);
            }
            return quote;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the provider's quotes of the currency assets against the local currency and of the
     * assets quoted by the provider (update mode 1), logging a line per asset. Throws when the
     * provider cannot be reached.
     */
    public void updateRates(Cursor assets, String localCurrency, StringBuilder log) throws Exception {
        Map<String, Integer> ids = new HashMap<String, Integer>();
        if (assets.moveToFirst()) {
            do {
                int type = CursorUtils.getInt(assets, "type");
                if (type != 5 && CursorUtils.getInt(assets, "update_mode") != 1)
                    continue;
                String symbol = providerSymbol(type, CursorUtils.getString(assets, "symbol"), localCurrency);
                if (symbol != null)
                    ids.put(symbol.toUpperCase(), CursorUtils.getInt(assets, "_id"));
            } while (assets.moveToNext());
        }
        if (ids.isEmpty())
            return;
        Map<String, JSONObject> quotes = fetchQuotes(new ArrayList<String>(ids.keySet()));
        for (Map.Entry<String, Integer> entry : ids.entrySet()) {
            JSONObject q = quotes.get(entry.getKey());
            if (q != null && q.has("regularMarketPrice")) {
                Program.database.saveQuote(readQuote(entry.getValue(), q));
                log.append(entry.getKey()).append(": OK\n");
            } else {
                log.append(entry.getKey()).append(": not found\n");
            }
        }
    }

    /**
     * The Content-Length that the server gives for the URL, 0 when it cannot be had.
     */
    public static int contentLength(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int length = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getContentLength() : 0;
            connection.disconnect();
            return Math.max(0, length);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the RSS and Atom feeds of the "rssFeeds" preference (a comma list) into News, and
     * links each new item to the assets whose symbol or name it mentions. Items already stored
     * (same link) are skipped. Throws the first feed's failure after reading the others.
     */
    public static void updateNews(Context context, Cursor assets) throws Exception {
        Exception failure = null;
        for (String feed : Program.prefs.getString("rssFeeds", "").split(",")) {
            if (feed.trim().isEmpty())
                continue;
            try {
                for (Memo item : readFeed(fetch(feed.trim())))
                    saveNews(item, assets);
            } catch (Exception e) {
                if (failure == null)
                    failure = e;
            }
        }
        assets.close();
        if (failure != null)
            throw failure;
    }

    private static List<Memo> readFeed(String text) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new java.io.StringReader(text));
        List<Memo> items = new ArrayList<Memo>();
        String source = null;
        Memo item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(tag) || "entry".equals(tag)) {
                    item = new Memo(null, "", new Date(), null, source);
                } else if ("link".equals(tag) && item != null && parser.getAttributeValue(null, "href") != null) {
                    item.url = parser.getAttributeValue(null, "href");
                } else if ("title".equals(tag) && item == null && source == null) {
                    source = parser.nextText().trim();
                } else if (item != null && java.util.Arrays.asList("title", "link", "description", "summary", "content", "pubDate", "updated", "published").contains(tag)) {
                    String value = parser.nextText().trim();
                    if ("title".equals(tag))
                        item.title = value;
                    else if ("link".equals(tag))
                        item.url = value;
                    else if ("description".equals(tag) || "summary".equals(tag) || "content".equals(tag))
                        item.body = value;
                    else if ("pubDate".equals(tag) || "updated".equals(tag) || "published".equals(tag))
                        item.date = parseDate(value, item.date);
                }
            } else if (event == XmlPullParser.END_TAG && ("item".equals(tag) || "entry".equals(tag)) && item != null) {
                if (item.title != null && item.url != null)
                    items.add(item);
                item = null;
            }
        }
        return items;
    }

    private static Date parseDate(String text, Date fallback) {
        for (String pattern : new String[] { "EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" }) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    private static void saveNews(Memo item, Cursor assets) {
        SQLiteDatabase db = Program.database.db;
        Cursor c = db.rawQuery("SELECT 1 FROM News WHERE link = ?", new String[] { item.url });
        boolean exists = c.moveToFirst();
        c.close();
        if (exists)
            return;
        item.id = (int) db.insert("News", null, InvestDatabase.newsValues(item));
        String text = (item.title + " " + (item.body != null ? item.body : "")).toUpperCase();
        if (assets.moveToFirst()) {
            do {
                String symbol = CursorUtils.getString(assets, "symbol");
                String name = CursorUtils.getString(assets, "Name");
                if ((symbol != null && symbol.length() > 2 && text.contains(symbol.toUpperCase()))
                        || (name != null && name.length() > 2 && text.contains(name.toUpperCase()))) {
                    ContentValues values = new ContentValues();
                    values.put("asset_id", CursorUtils.getInt(assets, "_id"));
                    values.put("news_id", item.id);
                    db.insert("AssetNews", null, values);
                }
            } while (assets.moveToNext());
        }
    }
}
