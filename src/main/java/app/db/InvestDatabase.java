/*
 * Stores and reads portfolios, assets, quotes, summaries, transactions, alerts, events, news,
 * settings and monthly history in SQLite, mapping each table row to and from a model object.
 * SchemaHelper creates the tables and migrates older files one step at a time, and the constructor
 * passes it with the context to CursorUtils, whose db handle the instance methods use. Writers
 * turn a model object into ContentValues with a static values builder and then insert or update by
 * id, while readers copy a cursor row into a new object and close the cursor. Several savers
 * update first and insert only when no row matched, which keeps one row per key in tables that
 * have no unique constraint. Filtered lists come back as open cursors built from SQL text, with
 * buildAssetFilter shared by the asset and portfolio summaries, and the repeat generators rewrite
 * the source row before inserting its next occurrence.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.Program;

import app.base.CursorUtils;
import app.model.Alert;
import app.model.Flags;
import app.model.Measurements;
import app.model.Memo;
import app.model.Notice;
import app.model.Plan;
import app.model.Profile;
import app.model.Range;
import app.model.Record;
import app.model.Summary;
import app.model.Timed;
import app.util.AndroidUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class InvestDatabase extends CursorUtils {

    /**
     * Raised by onUpgrade when the version-59 or version-67 step succeeds and never cleared in
     * this class, so once set it stays true for the rest of the process.
     */
    public static boolean schemaChanged;

    /**
     * Day-only pattern used for every date-only column written here (portfolio target,
     * transaction, event and expiration dates), for the date literals in queryTransactions and for
     * the repeat duplicate check; strings in this form sort as text in date order, which the range
     * filters rely on. News and quote dates use CursorUtils.dateFormat instead.
     */
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Returns a condition on asset rows with no leading WHERE or AND, so callers prefix it only
     * when it is non-empty. Its unqualified columns are type and archived from Asset and value and
     * gain from Summary, so the query must join both. Example: non-default flags with only first
     * and third set give "type IN (0,2) AND IFNULL(archived, 0) = 0".
     */
    public static String buildAssetFilter(Flags flags) {
        StringBuilder sb = new StringBuilder();

        // A null or default Flags adds none of the type, value or gain clauses; only the archived
        // clause below can still apply.
        if (flags != null && !flags.isDefault()) {

            // Comma-separated list of type codes: each flag writes a comma only when the list
            // already holds a code, so the list never starts with a comma or holds an empty entry.
            StringBuilder sbTypes = new StringBuilder();

            // first through ninth map in order to codes 0 through 8.
            if (flags.first)
                sbTypes.append(0);

            if (flags.second) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(1);
            }

            if (flags.third) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(2);
            }

            if (flags.fourth) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(3);
            }

            if (flags.fifth) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(4);
            }

            if (flags.sixth) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(5);
            }

            if (flags.seventh) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(6);
            }

            if (flags.eighth) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(7);
            }

            if (flags.ninth) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(8);
            }
            
            if (flags.tenth) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                // tenth maps to code 99 rather than 9; no flag here selects code 9.
                sbTypes.append(99);
            }
            
            // With no type flag set the list stays empty and no type clause is written, so every
            // type passes rather than none.
            if (sbTypes.length() > 0) {
                sb.append("type IN (").append(sbTypes).append(")");
            }

            // Each remaining clause is joined with AND only when something precedes it, because sb
            // is still empty if no type flag was set.
            if (flags.twelfth) {
                if (sb.length() > 0)
                    sb.append(" AND ");
                // Keeps assets whose summary value exceeds 0.1; a NULL value from a missing
                // Summary row fails the comparison, so such assets drop out.
                sb.append("value").append(" > 0.1");
            }

            if (flags.thirteenth) {
                if (sb.length() > 0)
                    sb.append(" AND ");
                sb.append("gain").append(" > 0");
            }

            // thirteenth and fourteenth together ask for gain > 0 AND gain < 0, which no row
            // satisfies.
            if (flags.fourteenth) {
                if (sb.length() > 0)
                    sb.append(" AND ");
                sb.append("gain").append(" < 0");
            }
        }

        // The archived clause is added unless eleventh is set, including for null and default
        // flags, and IFNULL makes a NULL archived column count as not archived. A null flags
        // argument therefore returns just "IFNULL(archived, 0) = 0", and the result is empty only
        // when eleventh is set and nothing else added a clause.
        if (flags == null || !flags.eleventh) {
            if (sb.length() > 0)
                sb.append(" AND ");
            sb.append("IFNULL(archived, 0) = 0");
        }

        return sb.toString();
    }
    
    /**
     * Opens invest.db at schema version 73 through SQLiteOpenHelper, which calls onCreate for a
     * new file and onUpgrade when the stored version is lower; a new onUpgrade step runs on
     * existing files only after this number is raised past its threshold.
     */
    public static final class SchemaHelper extends SQLiteOpenHelper {

        public SchemaHelper(Context context) {
            super(context, "invest.db", null, 73);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // onCreate builds the current schema in one pass, so each column added by an onUpgrade
            // step must also appear here with the same declaration, or new and upgraded files
            // differ. Portfolio comes first because later tables reference it.
            db.execSQL("CREATE TABLE Portfolio (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "target_value REAL, "
                    + "target_date TEXT, "
                    + "deposits REAL, "
                    + "target_rate REAL, "
                    + "notes TEXT"
                    + ")");
            // Asset holds the columns that assetValues writes and readAsset reads; the display
            // name column is spelled Name and the queries below use that spelling. The REFERENCES
            // clauses here and in later tables act only on connections where SQLite foreign key
            // enforcement is switched on.
            db.execSQL("CREATE TABLE Asset (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "symbol TEXT, "
                    + "Name TEXT, "
                    + "type INTEGER NOT NULL, "
                    + "institution TEXT, "
                    + "infoURL TEXT, "
                    + "currency_id INTEGER, "
                    + "update_mode INTEGER, "
                    + "price_url TEXT, "
                    + "price_expr TEXT, "
                    + "daily_update BOOLEAN, " 
                    + "risk INTEGER, "
                    + "expiration TEXT, "
                    + "redemption INTEGER, "
                    + "face_value REAL, "
                    + "rate REAL, "
                    + "composition TEXT, "
                    + "sector INTEGER, "
                    + "notes TEXT, "
                    + "base_asset_id INTEGER, "
                    + "subtype INTEGER, "
                    + "price_factor REAL, "
                    + "liquid_exp BOOLEAN, "
                    + "tag_1 TEXT, "
                    + "tag_2 TEXT, "
                    + "tags TEXT, "
                    + "weight INTEGER, "
                    + "base_port_id INTEGER REFERENCES Portfolio(_id) ON DELETE SET NULL, "
                    + "archived BOOLEAN"
                    + ")");
            // Quote stores price, previous price and thirteen numbered figures whose meaning
            // saveQuote and getLatestQuoteFull fix between them; saveQuote updates every row of
            // the asset before inserting, so it adds a row only for an asset that has none.
            db.execSQL("CREATE TABLE Quote (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "asset_id INTEGER NOT NULL REFERENCES Asset(_id) ON DELETE CASCADE, "
                    + "date TEXT NOT NULL, price REAL NOT NULL, "
                    + "prev_price REAL, "
                    + "full_update TEXT, "
                    + "data_1 REAL, "
                    + "data_2 REAL, "
                    + "data_3 REAL, "
                    + "data_4 REAL, "
                    + "data_5 REAL, "
                    + "data_6 REAL, "
                    + "data_7 REAL, "
                    + "data_8 REAL, "
                    + "data_9 REAL, "
                    + "data_10 REAL, "
                    + "data_11 REAL, "
                    + "data_12 REAL, "
                    + "data_13 REAL"
                    + ")");
            // Transactions rows carry an optional repeat and interval that
            // generateTransactionsFromRepeats turns into new rows; account_id is declared TEXT but
            // is written from an int, read with getInt, and compared with 0 and with asset ids in
            // the queries.
            db.execSQL("CREATE TABLE Transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "asset_id INTEGER NOT NULL REFERENCES Asset(_id) ON DELETE CASCADE, "
                    + "type INTEGER NOT NULL, date TEXT NOT NULL, quantity REAL NOT NULL, "
                    + "price REAL, value REAL NOT NULL, "
                    + "is_percent BOOLEAN, account_id TEXT, "
                    + "repeat INTEGER, interval INTEGER, " 
                    + "source INTEGER, "
                    + "notes TEXT"
                    + ")");
            // Summary uses asset_id as its primary key, so each asset has at most one row of
            // totals; getSummary, sumTotals and both summary queries read it, and changeValue is
            // the column summed as the daily change.
            db.execSQL("CREATE TABLE Summary (asset_id INTEGER PRIMARY KEY NOT NULL REFERENCES Asset(_id) ON DELETE CASCADE, "
                    + "quantity REAL, value REAL, gain REAL, "
                    + "real_gain REAL, buys REAL, sales REAL, "
                    + "dividends REAL, fees REAL, "
                    + "adjusts REAL, first_trade TEXT, "  
                    + "last_trade TEXT, avg_price REAL, "
                    + "return_rate REAL, "
                    + "changeValue REAL"
                    + ")");
            // Alert, Events and AssetNews reference Asset and Portfolio, so these helpers run
            // after those tables exist.
            createAlertsTable(db);
            createEventsTable(db);
            createNewsTable(db);
            // Settings has no key or unique constraint; putSetting keeps one row per param by
            // updating before it inserts.
            db.execSQL("CREATE TABLE Settings (param TEXT, value TEXT)");
            // PortHistory and AssetHistory hold one row per owner and period, where period is the
            // year followed by a two-digit month as the savers build it, so text order equals time
            // order. Neither table has a unique constraint; savePortHistory and saveAssetHistory
            // keep one row per pair.
            db.execSQL("CREATE TABLE PortHistory ("
                    + "portId INTEGER REFERENCES Portfolio(_id) ON DELETE CASCADE, "
                    + "period TEXT NOT NULL, "
                    + "return_rate REAL, "
                    + "value REAL NOT NULL"
                    + ")");
            db.execSQL("CREATE TABLE AssetHistory ("
                    + "assetId INTEGER REFERENCES Asset(_id) ON DELETE CASCADE, "
                    + "period TEXT NOT NULL, "
                    + "price REAL"
                    + ")");   
            // AssetPort links assets to portfolios many to many; an asset may be in several
            // portfolios or none, and the summary queries put an asset with no link in the "(No
            // portfolio)" group.
            db.execSQL("CREATE TABLE AssetPort ("
                    + "asset_id INTEGER NOT NULL REFERENCES Asset(_id) ON DELETE CASCADE, "
                    + "portfolio_id INTEGER NOT NULL REFERENCES Portfolio(_id) ON DELETE CASCADE"
                    + ")");
        }

        /**
         * Each block runs when the stored version is below its threshold, so a file several
         * versions behind runs every later block in order; a file at version 70 runs only the
         * steps for 72 and 73. Most blocks swallow exceptions, so a failing step, such as adding a
         * column that already exists, does not stop the later ones, but inside one try block the
         * first failing statement skips the rest of that block.
         */
        @SuppressWarnings("unused")
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("InvestControl", "Upgrading database from version " + oldVersion + " to " + newVersion);
            
            // Removes the "pwd2" entry from Program's shared preferences unless it is exactly four
            // characters and AndroidUtils.toIntOrZero gives a non-zero number for it; commit
            // writes the change synchronously before the upgrade goes on.
            if (oldVersion < 37) {
                String oldpw = Program.prefs.getString("pwd2", null);
                if (oldpw != null && (oldpw.length() != 4 || AndroidUtils.toIntOrZero(oldpw) == 0)) {
                    SharedPreferences.Editor ed = Program.prefs.edit();
                    ed.remove("pwd2");                   
                    ed.commit();
                }
            }
            
            // Renumbers stored transaction types 9 to 6 and 10 to 7, the codes that the version-46
            // step and queryMonthlyDeposits work with.
            if (oldVersion < 38) {
                try {
                    db.execSQL("UPDATE Transactions SET type = 6 WHERE type = 9");
                    db.execSQL("UPDATE Transactions SET type = 7 WHERE type = 10");
                } catch (Exception e) { }
            }
            
            if (oldVersion < 39) {
                boolean schemaChanged = InvestDatabase.schemaChanged;
            }
            
            // ALTER TABLE ADD COLUMN fails when the column is already present; the empty catch
            // lets the upgrade continue in that case.
            if (oldVersion < 41) {
                try {
                    db.execSQL("ALTER TABLE Asset ADD COLUMN weight INTEGER"); 
                } catch (Exception e) { }
            }

            if (oldVersion < 42) {
                try {
                    db.execSQL("ALTER TABLE Asset ADD COLUMN base_port_id INTEGER REFERENCES Portfolio(_id) ON DELETE SET NULL"); 
                } catch (Exception e) { }
            }
            
            // For transactions whose asset has type 8, rewrites type 6 rows as type 0 and type 7
            // rows as type 1 with quantity 1 and price copied from value, so a type 6 row of value
            // 500 becomes a type 0 row of quantity 1 at price 500. Both updates share one try
            // block, so if the first throws the second is skipped.
            if (oldVersion < 46) {
                try {
                    db.execSQL("UPDATE Transactions" 
                            + " SET type = 0, "
                            + "quantity = 1, " 
                            + "price = value" 
                            + " WHERE (SELECT Type FROM Asset WHERE _id = asset_id) = 8"
                            + " AND type = 6");

                    db.execSQL("UPDATE Transactions" 
                            + " SET type = 1, "
                            + "quantity = 1, " 
                            + "price = value" 
                            + " WHERE (SELECT Type FROM Asset WHERE _id = asset_id) = 8"
                            + " AND type = 7");
                    
                } catch (Exception e) { }
            }
            
            // The twelve column additions share one try block, so a failure on any of them leaves
            // the later columns unadded; data_13 follows in its own step.
            if (oldVersion < 47) {
                try {
                    db.execSQL("ALTER TABLE Quote ADD COLUMN full_update TEXT"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_1 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_2 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_3 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_4 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_5 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_6 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_7 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_8 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_9 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_10 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_11 REAL"); 
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_12 REAL"); 
                } catch (Exception e) { }
            }
            
            if (oldVersion < 48) {
                try {
                    db.execSQL("ALTER TABLE Quote ADD COLUMN data_13 REAL"); 
                } catch (Exception e) { }
            }
            
            // After adding price_url, copies infoURL into it for assets with update_mode 2, so the
            // new column starts with a value for those assets instead of NULL.
            if (oldVersion < 49) {
                try {
                    db.execSQL("ALTER TABLE Asset ADD COLUMN price_url TEXT"); 
                    db.execSQL("UPDATE Asset SET price_url = infoURL WHERE update_mode = 2"); 
                } catch (Exception e) { }
            }
            
            if (oldVersion < 50) {
                try {
                    db.execSQL("ALTER TABLE Asset ADD COLUMN redemption INTEGER"); 
                } catch (Exception e) { }
            }
            
            // schemaChanged here is the static field, set only when both ALTER statements succeed.
            if (oldVersion < 59) {
                try {
                    db.execSQL("ALTER TABLE PortHistory ADD COLUMN return_rate REAL"); 
                    db.execSQL("ALTER TABLE Summary ADD COLUMN return_rate REAL"); 
                    schemaChanged = true;
                } catch (Exception e) { }
            }
            
            // Dropping and re-creating AssetHistory discards every stored monthly price; the drop
            // has its own try block so the create still runs when the table does not exist.
            if (oldVersion < 67) {
                try {
                    db.execSQL("DROP TABLE AssetHistory"); 
                } catch (Exception e) { }
                try {
                    db.execSQL("CREATE TABLE AssetHistory ("
                            + "assetId INTEGER REFERENCES Asset(_id) ON DELETE CASCADE, "
                            + "period TEXT NOT NULL, "
                            + "price REAL"
                            + ")");   
                    schemaChanged = true;
                } catch (Exception e) { 
                    Object o = e.getMessage();
                }
            }
            
            // Deletes stored events titled Expiration or Vencimento that belong to an asset;
            // queryEvents builds expiration rows from Asset.expiration at query time.
            if (oldVersion < 68) {
                try {
                    db.execSQL("DELETE FROM Events WHERE title IN ('Expiration','Vencimento') AND asset_id <> 0");
                } catch (Exception e) { } 
            }
            
            // Sets full_update to NULL on every quote, so each stored report date stays empty
            // until saveQuote next writes a Summary for that asset.
            if (oldVersion < 70) {
                try {
                    db.execSQL("UPDATE Quote SET full_update = NULL");
                } catch (Exception e) { 
                    e.printStackTrace();
                } 
            }
            
            // Adds the source column that transactionValues writes and readTransaction reads.
            if (oldVersion < 72) {
                try {
                    db.execSQL("ALTER TABLE Transactions ADD COLUMN source INTEGER"); 
                } catch (Exception e) { }
            }
            
            // Adds News.source, read by getNews and queryNews and written by newsValues.
            if (oldVersion < 73) {
                try {
                    db.execSQL("ALTER TABLE News ADD COLUMN source TEXT"); 
                } catch (Exception e) { }
            }
        }
    }
    
    /**
     * Hands CursorUtils the context and a SchemaHelper for invest.db; the db and context fields
     * used by the methods below are inherited from it.
     */
    public InvestDatabase(Context context) {
        super(context, new SchemaHelper(context));
    }
    
    /**
     * Alert rows can point at an asset, a portfolio or neither; alertValues writes NULL for ids of
     * zero or less, and both references cascade, so deleting the asset or portfolio deletes its
     * alerts.
     */
    private static void createAlertsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Alert (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "asset_id INTEGER REFERENCES Asset(_id) ON DELETE CASCADE, "
                + "portfolio_id INTEGER REFERENCES Portfolio(_id) ON DELETE CASCADE, "
                + "param INTEGER NOT NULL, "
                + "condition INTEGER NOT NULL, "
                + "value value, "
                + "action INTEGER, "
                + "adjust TEXT, "
                + "enabled BOOLEAN, "
                + "notes TEXT"
                + ")"); 
    }
    
    /**
     * Events may have no asset; queryEvents keeps such rows through a LEFT JOIN, and the repeat
     * generator matches them with IFNULL(asset_id, 0).
     */
    private static void createEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "asset_id INTEGER REFERENCES Asset(_id) ON DELETE CASCADE, "
                + "date TEXT NOT NULL, "
                + "title TEXT NOT NULL, "
                + "remind BOOLEAN, "
                + "repeat INTEGER, "
                + "interval INTEGER, "
                + "todo BOOLEAN, "
                + "done BOOLEAN, "
                + "notes TEXT" 
                + ")");             
    }
    
    /**
     * News rows reach assets only through AssetNews, so one item can belong to several assets; the
     * body text lives in the column named condition, which getNews and newsValues map to body.
     */
    private static void createNewsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title TEXT, "
                + "condition TEXT, "
                + "link TEXT, "
                + "date TEXT NOT NULL, "
                + "source TEXT, "
                + "saved BOOLEAN"
                + ")");
        // Created after News because each link references both News and Asset.
        db.execSQL("CREATE TABLE AssetNews("
                + "asset_id INTEGER NOT NULL REFERENCES Asset(_id) ON DELETE CASCADE, "
                + "news_id INTEGER NOT NULL REFERENCES News(_id) ON DELETE CASCADE"
                + ")");
    }

    /**
     * Returns null when no portfolio has this id, otherwise a new Profile filled from the row; the
     * cursor is closed on both paths before returning.
     */
    public final Profile getPortfolio(int id) {
        Profile portfolio = null;
        Cursor c = db.query("Portfolio", new String[] {
                "_id",
                "name",
                "target_value",
                "target_date",
                "deposits",
                "target_rate",
                "notes"
        },
                "_id = " + id,
                null, null, null, null, null);
        if (c.moveToFirst()) {
            portfolio = new Profile();
            portfolio.id = c.getInt(c.getColumnIndexOrThrow("_id"));
            portfolio.name = c.getString(c.getColumnIndexOrThrow("name"));
            portfolio.targetValue = c.getDouble(c.getColumnIndexOrThrow("target_value"));
            // The target date is stored as text and turned back into a Date by
            // CursorUtils.getDate.
            portfolio.targetDate = getDate(c, "target_date");
            portfolio.deposits = c.getDouble(c.getColumnIndexOrThrow("deposits"));
            portfolio.targetRate = c.getFloat(c.getColumnIndexOrThrow("target_rate"));
            portfolio.notes = c.getString(c.getColumnIndexOrThrow("notes"));
        }
        c.close();
        return portfolio;
    }

    /**
     * Rewrites every column portfolioValues produces for the row with portfolio.id; an id that
     * matches no row changes nothing and raises no error.
     */
    public final void updatePortfolio(Profile portfolio) {
        db.update("Portfolio", portfolioValues(portfolio),
                "_id = " + portfolio.id, null);
    }

    /**
     * Stores the new row id on the object; SQLiteDatabase.insert returns -1 when the insert fails,
     * so the id becomes -1 then.
     */
    public final void insertPortfolio(Profile portfolio) {
        ContentValues values = portfolioValues(portfolio);
        long newId = db.insert("Portfolio", null, values);
        portfolio.id = (int) newId;
    }

    /**
     * Leaves _id out so insert takes the autoincrement key and update keeps the existing one; a
     * null target date is written as NULL rather than formatted.
     */
    public static ContentValues portfolioValues(Profile portfolio) {
        ContentValues values = new ContentValues();
        values.put("name", portfolio.name);
        values.put("target_value", portfolio.targetValue);
        values.put("target_date", portfolio.targetDate != null ? dayFormat.format(portfolio.targetDate) : null);
        values.put("deposits", portfolio.deposits);
        values.put("target_rate", portfolio.targetRate);
        values.put("notes", portfolio.notes);
        return values;
    }
    
    /**
     * Upsert keyed on asset and period: update first and insert only when no row matched, because
     * AssetHistory has no unique key. The month is padded to two digits, so month 3 gives the year
     * followed by 03, and a second call for the same asset and month replaces that month's price.
     */
    public final void saveAssetHistory(int assetId, int month, int year, double price) {
        
        String period = year + String.format("%02d", month);

        ContentValues values = new ContentValues();
        values.put("assetId", assetId);
        values.put("period", period);
        values.put("price", price);

        // The period holds only digits, so quoting it in the condition matches the text stored by
        // the values above.
        String whereClause = String.format("assetId = %d AND period = '%s'", assetId, period);
        int rowsAffected = db.update("AssetHistory", values, whereClause, null);
        if (rowsAffected == 0) {
            db.insert("AssetHistory", null, values);
        }        
    }
    
    /**
     * Same upsert as saveAssetHistory, keyed on portfolio and period and storing value and return
     * rate; a second call in the same month overwrites both.
     */
    public final void savePortHistory(int portfolioId, int month, int year, double value, float returnRate) {
        
        String period = year + String.format("%02d", month);

        ContentValues values = new ContentValues();
        values.put("portId", portfolioId);
        values.put("period", period);
        values.put("value", value);
        values.put("return_rate", returnRate);

        String whereClause = String.format("portId = %d AND period = '%s'", portfolioId, period);
        int rowsAffected = db.update("PortHistory", values, whereClause, null);
        if (rowsAffected == 0) {
            db.insert("PortHistory", null, values);
        }        
    }
    
    /**
     * Stores this month's value of each portfolio, and its assets' return weighted by value, in
     * PortHistory. Archived assets and indices (type 4) are left out.
     */
    public final void updatePortfolioValues() {
        // Calendar.MONTH counts from 0, so one is added before it becomes the period's month.
        Calendar cal = Calendar.getInstance();
        // Each portfolio's return is the value-weighted mean of its assets' return_rate: assets
        // worth 1000 at 10 and 3000 at 2 give (1000*10 + 3000*2) / 4000 = 4. Only assets with both
        // a portfolio link and a Summary row count, and an asset linked twice to one portfolio
        // counts twice.
        Cursor c = db.rawQuery("SELECT ap.portfolio_id, SUM(s.value), SUM(s.value * s.return_rate) / SUM(s.value)"
                + " FROM AssetPort ap JOIN Asset a ON a._id = ap.asset_id JOIN Summary s ON s.asset_id = a._id"
                + " WHERE IFNULL(a.archived, 0) = 0 AND a.type <> 4 GROUP BY ap.portfolio_id", null);
        // Every portfolio row is stored under the current month, so repeated calls within a month
        // keep only the latest figures.
        while (c.moveToNext())
            savePortHistory(c.getInt(0), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), c.getDouble(1), c.getFloat(2));
        c.close();
    }

    /**
     * Stores the value of all assets together, as sumTotals gives it, in the setting "totalValue".
     */
    public final void updateTotalValue() {
        // Portfolio 0 selects all assets and null flags keep only unarchived ones; the total is
        // stored as text, so getSetting hands it back as a string.
        putSetting("totalValue", Double.toString(sumTotals(0, null, null).value));
    }

    /**
     * Sums type 4 transaction values per month, using strftime to give year and month as one
     * string, up to today and optionally for one portfolio's assets. The inner query keeps the
     * latest qtMonths months newest first and the outer one restores ascending order: with 20
     * months of data and qtMonths 12, the last 12 come back oldest first. Months with no such
     * transaction produce no row.
     */
    public final Cursor queryMonthlyDividends(int portfolioId, int qtMonths) {
        String sql = "SELECT * FROM (SELECT strftime('%Y%m', date) as period, "
                + "SUM(t.value) AS total_dividends "
                + "FROM Transactions t, Asset a "
                + "WHERE t.asset_id = a._id"
                + " {0} "
                + "AND t.type = 4 "
                + "AND date(date) <= date('now') "
                + " GROUP BY period ORDER BY period DESC LIMIT {1}) ORDER BY period ASC";
        // The clause holding a ? is inserted only when portfolioId is above zero, and the argument
        // array is passed in exactly that case, so the count of bound values always matches.
        sql = sql.replace("{0}", portfolioId > 0 ? "AND a._id IN (SELECT asset_id FROM AssetPort WHERE portfolio_id = ?)" : "");
        // qtMonths goes straight into LIMIT; SQLite treats a negative limit as no limit.
        sql = sql.replace("{1}", Integer.toString(qtMonths));
        return db.rawQuery(sql, portfolioId > 0 ? new String[] { Integer.toString(portfolioId) } : null);
    }
    
    /**
     * Net deposits per month: type 6 values count positive and type 7 values negative, so 500 of
     * type 6 and 200 of type 7 in one month give 300. Only rows with account_id 0 and dates up to
     * today count, and the month window and ordering work as in queryMonthlyDividends.
     */
    public final Cursor queryMonthlyDeposits(int portfolioId, int qtMonths) {
        String sql = "SELECT * FROM (SELECT strftime('%Y%m', date) as period, "
                + "SUM(t.value * (CASE WHEN t.type = 7"
                + " THEN -1 ELSE 1 END)) "
                + "AS total_deposits "
                + "FROM Transactions t " 
                + " INNER JOIN Asset a ON t.asset_id = a._id "
                + "WHERE 1=1 {0} AND (t.type = 6"
                + " OR t.type = 7) "
                + "AND (t.account_id = 0) "
                + "AND date(date) <= date('now') "
                + " GROUP BY period ORDER BY period DESC LIMIT {1}) ORDER BY period ASC";
        sql = sql.replace("{0}", portfolioId > 0 ? "AND a._id IN (SELECT asset_id FROM AssetPort WHERE portfolio_id = ?)" : "");
        sql = sql.replace("{1}", Integer.toString(qtMonths));
        return db.rawQuery(sql, portfolioId > 0 ? new String[] { Integer.toString(portfolioId) } : null);
    }
    
    /**
     * Reads stored PortHistory rows rather than computing them, the latest qtMonths periods in
     * ascending order; there is no date cutoff, and months without a stored row are simply absent.
     */
    public final Cursor queryPortHistory(int portfolioId, int qtMonths) {
        String sql = "SELECT * FROM (SELECT "
                + "period, value, return_rate" 
                + " FROM PortHistory WHERE portId = {0} "
                + " ORDER BY period DESC LIMIT {1}) ORDER BY period ASC";
        sql = sql.replace("{0}", Integer.toString(portfolioId));
        sql = sql.replace("{1}", Integer.toString(qtMonths));
        return db.rawQuery(sql, null);
    }

    /**
     * Unarchived assets with the listed columns, ordered by sortColumn passed as raw ORDER BY
     * text, where null leaves the order undefined; withoutCashPosition drops assets of type 4. The
     * list lacks fields readAsset needs, such as risk, so this cursor cannot be passed to it.
     */
    public final Cursor queryAssets(String sortColumn, boolean withoutCashPosition) {
        return db.query("Asset", new String[] {
                "_id",
                "symbol",
                "Name",
                "type",
                "currency_id",
                "infoURL",
                "institution",
                "notes",
                "update_mode",
                "price_url",
                "price_expr",
                "daily_update",
                "expiration",
                "redemption",
                "rate",
                "face_value",
                "composition",
                "sector"
        },
                "IFNULL(archived, 0) = 0 ".concat(withoutCashPosition ? "AND type NOT IN (4)" : ""),
                null, null, null, sortColumn);
    }

    public final Cursor queryAssetsByName(boolean withoutCashPosition) {
        return queryAssets("Name", withoutCashPosition);
    }

    /**
     * Aliases period as _id so the cursor carries the _id column that Android's CursorAdapter
     * requires; an asset's periods are unique when written through saveAssetHistory. The inner
     * LIMIT keeps the latest qtMonths rows and the outer ORDER BY returns them oldest first.
     */
    public final Cursor queryAssetHistory(int assetId, int qtMonths) {
        String sql = "SELECT * FROM (SELECT " 
                + "period AS _id, " 
                + "assetId, "
                + "period, " 
                + "price" 
                + " FROM AssetHistory WHERE assetId = {0}"
                + " ORDER BY period DESC LIMIT {1}"
                + ") ORDER BY period ASC";
        sql = sql.replace("{0}", Integer.toString(assetId));
        sql = sql.replace("{1}", Integer.toString(qtMonths));
        return db.rawQuery(sql, null);
    }      

    /**
     * Returns one row per month holding a type 0, 1 or 4 transaction of the asset dated up to
     * today. Each column is a correlated subquery over the same asset and month, so the three
     * types are summed separately, and price_buys and price_sales are plain averages of price that
     * ignore quantity: buys at 10 and 20 average 15 whatever their sizes. A column with no
     * matching rows comes back NULL.
     */
    public final Cursor queryAssetHistoryMonthly(int assetId, int qtMonths) {
        String sql = "SELECT * FROM (SELECT strftime('%Y%m', date) as period, " 
                + " (SELECT SUM(value) FROM Transactions "
                + "WHERE asset_id = t.asset_id "
                + "AND strftime('%Y%m',date) = strftime('%Y%m',t.date) "
                + "AND type = 0) AS buys, " 
                + " (SELECT SUM(value) FROM Transactions "
                + "WHERE asset_id = t.asset_id "
                + "AND strftime('%Y%m',date) = strftime('%Y%m',t.date) "
                + "AND type = 1) AS sales, "
                + " (SELECT SUM(value) FROM Transactions "
                + "WHERE asset_id = t.asset_id "
                + "AND strftime('%Y%m',date) = strftime('%Y%m',t.date) "
                + "AND type = 4) AS divs, "
                + " (SELECT AVG(price) FROM Transactions "
                + "WHERE asset_id = t.asset_id "
                + "AND strftime('%Y%m',date) = strftime('%Y%m',t.date) "
                + "AND type = 0) AS price_buys, "  
                + " (SELECT AVG(price) FROM Transactions "
                + "WHERE asset_id = t.asset_id "
                + "AND strftime('%Y%m',date) = strftime('%Y%m',t.date) "
                + "AND type = 1) AS price_sales "                
                + " FROM Transactions t "
                + "WHERE asset_id = {0} "
                + "AND type IN (0,1,4) "
                + "AND date(date) <= date('now') "
                + " GROUP BY period "
                + "ORDER BY period DESC LIMIT {1}) ORDER BY period ASC";
        // assetId and qtMonths are ints, so the replacements put only digits into the SQL.
        sql = sql.replace("{0}", Integer.toString(assetId));
        sql = sql.replace("{1}", Integer.toString(qtMonths));
        return db.rawQuery(sql, null);
    }      
    
    public final void deleteAlert(int id) {
        db.delete("Alert", "_id = " + id, null);
    }

    /**
     * The new row id is written back to alert.id, or -1 if the insert fails.
     */
    public final void insertAlert(Alert alert) {
        ContentValues values = alertValues(alert);
        alert.id = (int) db.insert("Alert", null, values);
    }

    public final void updateAlert(Alert alert) {
        ContentValues values = alertValues(alert);
        db.update("Alert", values, "_id = " + alert.id, null);
    }

    /**
     * Ids of zero or less are stored as NULL, so an alert tied to neither asset nor portfolio
     * satisfies both foreign keys; enabled is written as 1 or 0 because queryAlerts filters on
     * enabled = 1.
     */
    public static ContentValues alertValues(Alert alert) {
        ContentValues values = new ContentValues();
        values.put("asset_id", alert.assetId > 0 ? alert.assetId : null);
        values.put("portfolio_id", alert.portfolioId > 0 ? alert.portfolioId : null);
        values.put("param", alert.param);
        values.put("condition", alert.condition);
        values.put("value", alert.value);
        values.put("action", alert.action);
        values.put("adjust", alert.adjust);
        values.put("enabled", alert.enabled ? 1 : 0);
        values.put("notes", alert.notes);
        return values;
    }

    /**
     * No table in the schema references transaction ids, so deleting one removes no other rows.
     */
    public final void deleteTransaction(int id) {
        db.delete("Transactions", "_id = " + id, null);
    }

    /**
     * Stores the new id on the passed Plan, or -1 on failure; generateTransactionsFromRepeats
     * relies on this when it reuses one Plan for both the original and the copy.
     */
    public final void insertTransaction(Plan transaction) {
        ContentValues values = transactionValues(transaction);
        long newId = db.insert("Transactions", null, values);
        transaction.id = (int) newId;
    }

    /**
     * The selected columns are exactly those readTransaction looks up, since getColumnIndexOrThrow
     * throws IllegalArgumentException for any absent column; returns null when no row has this id.
     */
    public final Plan getTransaction(int id) {
        Plan transaction = null;
        Cursor c = db.query("Transactions", new String[] {
                "_id",
                "asset_id",
                "date",
                "type",
                "quantity",
                "price",
                "value",
                "is_percent",
                "notes",
                "account_id",
                "repeat",
                "interval",
                "source"
        }, 
                "_id = " + id, null, null, null, null);
        if (c.moveToFirst())
            transaction = readTransaction(c);
        c.close();
        return transaction;
    }
    
    public final void updateTransaction(Plan transaction) {
        ContentValues values = transactionValues(transaction);
        db.update("Transactions", values, "_id = " + transaction.id, null);
    }

    /**
     * Reads the row the caller has positioned the cursor on, by column name; getTransaction,
     * queryTransactions and the repeat generator all supply these columns.
     */
    public static Plan readTransaction(Cursor c) {
        Plan transaction = new Plan();
        transaction.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        transaction.assetId = c.getInt(c.getColumnIndexOrThrow("asset_id"));
        transaction.date = getDate(c, "date");
        transaction.type = c.getInt(c.getColumnIndexOrThrow("type"));
        transaction.quantity = c.getDouble(c.getColumnIndexOrThrow("quantity"));
        transaction.price = c.getDouble(c.getColumnIndexOrThrow("price"));
        transaction.value = c.getDouble(c.getColumnIndexOrThrow("value"));
        transaction.isPercent = getBoolean(c, "is_percent");
        // account_id is declared TEXT but read as an int here.
        transaction.accountId = c.getInt(c.getColumnIndexOrThrow("account_id"));
        transaction.repeat = c.getInt(c.getColumnIndexOrThrow("repeat"));
        transaction.interval = c.getInt(c.getColumnIndexOrThrow("interval"));
        transaction.notes = c.getString(c.getColumnIndexOrThrow("notes"));
        transaction.source = c.getInt(c.getColumnIndexOrThrow("source"));
        return transaction;
    }

    /**
     * Omits _id, so the same values serve insert and update; transaction.date must be non-null
     * because it is always formatted with dayFormat, which keeps only the day.
     */
    public static ContentValues transactionValues(Plan transaction) {
        ContentValues values = new ContentValues();
        values.put("asset_id", transaction.assetId);
        values.put("type", transaction.type);
        values.put("date", dayFormat.format(transaction.date));
        values.put("quantity", transaction.quantity);
        values.put("price", transaction.price);
        values.put("value", transaction.value);
        values.put("is_percent", transaction.isPercent);
        values.put("account_id", transaction.accountId);
        values.put("repeat", transaction.repeat);
        values.put("interval", transaction.interval);
        values.put("notes", transaction.notes);
        values.put("source", transaction.source);
        return values;
    }

    /**
     * Lists transactions with their asset's name, type, price factor and currency. An assetId
     * above zero wins over portfolioId and matches rows whose asset_id or account_id is that
     * asset; otherwise a portfolioId above zero matches rows whose asset or account is linked to
     * that portfolio, and with neither every transaction is listed.
     */
    public final Cursor queryTransactions(int portfolioId, int assetId, String keywords, boolean descending,
            Date fromDate, Date toDate, Flags filter) {
        StringBuilder sbQuery = new StringBuilder("SELECT t._id, t.asset_id, t.date, t.type, t.quantity, t.price, t.value, t.is_percent, t.notes, t.account_id, t.repeat, t.interval, t.source, a.Name, a.type AS asset_type, a.price_factor, a.currency_id FROM Transactions t, Asset a WHERE t.asset_id = a._id");

        if (assetId > 0) {
            sbQuery.append(" AND (t.asset_id = ").append(assetId)
                    .append(" OR t.account_id = ").append(assetId).append(")");
        } else if (portfolioId > 0) {
            sbQuery.append(" AND (t.asset_id IN (SELECT asset_id FROM AssetPort WHERE portfolio_id = ").append(portfolioId)
                    .append(") OR t.account_id IN (SELECT asset_id FROM AssetPort WHERE portfolio_id = ").append(portfolioId)
                    .append("))");
        }

        // The keywords pass through CursorUtils.escape before going inside quotes, and %% in the
        // format yields a literal %, so "abc" becomes LIKE '%abc%' on both the notes and the asset
        // name.
        if (keywords != null) {
            String escaped = escape(keywords);
            sbQuery.append(String.format(" AND (t.NOTES LIKE '%%%s%%' OR a.NAME LIKE '%%%s%%')", escaped, escaped));
        }

        // Dates compare as yyyy-MM-dd text, which sorts like the dates themselves; both bounds are
        // inclusive, so equal from and to dates select that one day.
        if (fromDate != null) {
            sbQuery.append(" AND date").append(" >= '" + dayFormat.format(fromDate) + "' ");
        }

        if (toDate != null) {
            sbQuery.append(" AND date").append(" <= '" + dayFormat.format(toDate) + "' ");
        }

        StringBuilder sbTypeFilter = new StringBuilder();
        // third adds 2 and 3, and sixth adds 6 and 7. A non-default filter that selects no
        // flag adds no type clause, so all types pass.
        if (filter != null && !filter.isDefault()) {

            // This mapping differs from buildAssetFilter: with only first and sixth set the clause
            // is "t.type IN (0,6,7)".
            StringBuilder sbTypes = new StringBuilder();

            if (filter.first)
                sbTypes.append(0);

            if (filter.second) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(1);
            }

            if (filter.third) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(2).append(",").append(3);
            }

            if (filter.fourth) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(4);
            }

            if (filter.fifth) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(5);
            }

            if (filter.sixth) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(6).append(",").append(7);
            }

            if (filter.seventh) {
                if (sbTypes.length() > 0)
                    sbTypes.append(",");
                sbTypes.append(8);
            }

            if (sbTypes.length() > 0) {
                sbTypeFilter.append("t.type IN (").append(sbTypes).append(")");
            }
        }

        String typeFilter = sbTypeFilter.toString();
        // The type clause is appended only when some flag added a code.
        if (typeFilter.length() > 0)
            sbQuery.append(" AND ".concat(typeFilter));

        // Rows with equal dates come back in no defined order.
        sbQuery.append(" ORDER BY t.date");
        if (descending)
            sbQuery.append(" DESC");

        return db.rawQuery(sbQuery.toString(), null);
    }

    /**
     * Returns null for an unknown id; the body comes from the condition column and the URL from
     * link.
     */
    public final Memo getNews(int id) {
        Memo newsItem = null;
        Cursor c = db.query("News", new String[] { "_id", "title", "condition", "date", "source", "link", "saved" },
                "_id = " + id, null, null, null, null);
        if (c.moveToFirst()) {
            newsItem = new Memo();
            newsItem.id = c.getInt(c.getColumnIndexOrThrow("_id"));
            newsItem.title = c.getString(c.getColumnIndexOrThrow("title"));
            newsItem.body = c.getString(c.getColumnIndexOrThrow("condition"));
            newsItem.date = getDate(c, "date");
            newsItem.url = c.getString(c.getColumnIndexOrThrow("link"));
            newsItem.source = c.getString(c.getColumnIndexOrThrow("source"));
            newsItem.saved = getBoolean(c, "saved");
        }
        c.close();
        return newsItem;
    }

    /**
     * With an asset id above zero, returns only news linked to that asset through AssetNews;
     * otherwise returns every news row. Both branches give the same seven columns with the newest
     * date first.
     */
    public final Cursor queryNews(int assetId) {
        Cursor c = null;
        if (assetId > 0) {
            String sql = String.format("SELECT " 
                    + "n._id" 
                    + ", n.date" 
                    + ", n.title" 
                    + ", n.condition"
                    + ", n.link"
                    + ", n.source"
                    + ", n.saved "
                    + "FROM News n, Asset a, AssetNews an "
                    + "WHERE n._id = an.news_id "
                    + "AND a._id = an.asset_id "
                    + "AND a._id = %d "
                    + "ORDER BY n.date DESC", assetId);
            c = db.rawQuery(sql, null);
        } else
            c = db.query("News", new String[] { "_id", "title", "condition", "date", "source", "link", "saved" },
                null, null, null, null, "date DESC");
        return c;
    }

    /**
     * Returns defValue both when no row has this param and when the stored value is NULL; if
     * several rows share the param, the first one the query yields wins.
     */
    public final String getSetting(String id, String defValue) {
        Cursor c = db.query("Settings", new String[] { "value" }, "param = '" + id + "'", null, null, null, null, null);
        String value = defValue;
        if (c.moveToFirst()) {
            String strValue = c.getString(c.getColumnIndexOrThrow("value"));
            value = strValue != null ? strValue : defValue; 
        }
        c.close();
        return value;
    }
    
    /**
     * Updates every row with this param and inserts only when none existed, so through this method
     * a param never gains a second row.
     */
    public final void putSetting(String id, String value) {
        ContentValues values = new ContentValues();
        values.put("param", id);
        values.put("value", value);
        if (db.update("Settings", values, "param = '" + id + "'", null) == 0)
            db.insert("Settings", null, values);
    }

    /**
     * The news date goes through CursorUtils.dateFormat rather than dayFormat, so it keeps
     * whatever precision that format has; newsItem.date must not be null.
     */
    public static ContentValues newsValues(Memo newsItem) {
        ContentValues values = new ContentValues();
        values.put("title", newsItem.title);
        values.put("condition", newsItem.body);
        values.put("date", CursorUtils.dateFormat.format(newsItem.date));
        values.put("source", newsItem.source);
        values.put("link", newsItem.url);
        values.put("saved", newsItem.saved ? 1 : 0);
        return values;
    }
    
    /**
     * A non-positive assetId is stored as NULL, which the repeat duplicate check reads back as 0
     * through IFNULL; the flags are written as 1 or 0 because queryEvents tests done = 0 and
     * remind = 1.
     */
    public static ContentValues eventValues(Notice event) {
        ContentValues values = new ContentValues();
        values.put("asset_id", event.assetId > 0 ? event.assetId : null);
        values.put("date", dayFormat.format(event.date));
        values.put("title", event.title);
        values.put("remind", event.remind ? 1 : 0);
        values.put("repeat", event.repeat);
        values.put("interval", event.interval);
        values.put("todo", event.todo ? 1 : 0);
        values.put("done", event.done ? 1 : 0);
        values.put("notes", event.notes);
        return values;
    }
    
    /**
     * Omits _id like the other value builders; a baseAssetId or basePortId of 0 is stored as NULL
     * so the row does not reference a missing asset or portfolio. readAsset reads the same columns
     * back.
     */
    public static ContentValues assetValues(Record asset) {
        ContentValues values = new ContentValues();
        values.put("symbol", asset.symbol);
        values.put("Name", asset.name);
        values.put("type", asset.type);
        values.put("currency_id", asset.currencyId);
        values.put("institution", asset.institution);
        values.put("infoURL", asset.infoUrl);
        values.put("update_mode", asset.updateMode);
        values.put("price_url", asset.priceUrl);
        values.put("price_expr", asset.priceExpr);
        values.put("daily_update", asset.dailyUpdate ? 1 : 0);
        values.put("risk", asset.risk);
        values.put("sector", asset.sector);
        values.put("expiration", asset.expiration != null ? dayFormat.format(asset.expiration) : null);
        values.put("redemption", asset.redemption);
        values.put("face_value", asset.faceValue);
        values.put("rate", asset.rate);
        values.put("composition", asset.composition);
        values.put("notes", asset.notes);
        values.put("base_asset_id", asset.baseAssetId != 0 ? asset.baseAssetId : null);
        values.put("subtype", asset.subtype);
        values.put("price_factor", asset.priceFactor);
        values.put("liquid_exp", asset.liquidOnExpiration ? 1 : 0);
        values.put("tag_1", asset.tag1);
        values.put("tag_2", asset.tag2);
        values.put("tags", asset.tags);
        values.put("archived", asset.archived);
        values.put("weight", asset.weight);
        values.put("base_port_id", asset.basePortId != 0 ? asset.basePortId : null);
        return values;
    }

    /**
     * asset.id receives the new row id, or -1 when the insert fails.
     */
    public final void insertAsset(Record asset) {
        ContentValues values = assetValues(asset);
        asset.id = (int) db.insert("Asset", null, values);
    }

    /**
     * Rewrites every assetValues column for asset.id, archived flag included.
     */
    public final void updateAsset(Record asset) {
        db.update("Asset", assetValues(asset), "_id = " + asset.id, null);
    }
    
    /**
     * Returns null when no asset has this id; archived assets are returned too, since queryAsset
     * does not filter on archived.
     */
    public final Record getAsset(int id) {
        Record asset = null;
        Cursor c = queryAsset(id);
        if (c.moveToFirst())
            asset = readAsset(c);
        c.close();
        return asset;
    }

    /**
     * Unarchived assets of one type sorted by name; like queryAssets it lacks columns such as risk
     * and subtype, so readAsset cannot read its rows.
     */
    public final Cursor queryAssetsByType(int type) {
        return db.query("Asset", new String[] {
                "_id",
                "symbol",
                "Name",
                "type",
                "currency_id",
                "infoURL",
                "institution",
                "notes",
                "update_mode",
                "price_url",
                "daily_update",
                "expiration",
                "redemption",
                "rate",
                "face_value",
                "composition",
                "sector"
        },
                "IFNULL(archived, 0) = 0 AND type = " + type, null, null, null, "Name");
    }

    /**
     * Selects every column readAsset looks up, for one asset whether archived or not; any field
     * added to readAsset must also be added here.
     */
    public final Cursor queryAsset(int assetId) {
        return db.query("Asset", new String[] {
                "_id",
                "symbol",
                "Name",
                "type",
                "currency_id",
                "infoURL",
                "notes",
                "institution",
                "update_mode",
                "price_url",
                "price_expr",
                "daily_update",
                "risk",
                "sector",
                "expiration",
                "redemption",
                "rate",
                "face_value",
                "composition",
                "base_asset_id",
                "subtype",
                "price_factor",
                "liquid_exp",
                "tag_1",
                "tag_2",
                "tags",
                "archived",
                "weight",
                "base_port_id"
        }, "_id = " + assetId, null, null, null, null, null);
    }

    /**
     * Only id and name, sorted by name.
     */
    public final Cursor queryPortfolioList() {
        return db.query("Portfolio", new String[] {
                "_id",
                "name"
        }, null, null, null, null, "name");
    }

    /**
     * Needs a cursor positioned on a row with all the columns queryAsset selects.
     */
    private static Record readAsset(Cursor c) {
        Record asset = new Record();
        asset.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        asset.symbol = c.getString(c.getColumnIndexOrThrow("symbol"));
        asset.name = c.getString(c.getColumnIndexOrThrow("Name"));
        asset.type = c.getInt(c.getColumnIndexOrThrow("type"));
        asset.currencyId = c.getInt(c.getColumnIndexOrThrow("currency_id"));
        asset.infoUrl = c.getString(c.getColumnIndexOrThrow("infoURL"));
        asset.institution = c.getString(c.getColumnIndexOrThrow("institution"));
        asset.notes = c.getString(c.getColumnIndexOrThrow("notes"));
        asset.updateMode = c.getInt(c.getColumnIndexOrThrow("update_mode"));
        asset.priceUrl = c.getString(c.getColumnIndexOrThrow("price_url"));
        asset.priceExpr = c.getString(c.getColumnIndexOrThrow("price_expr"));
        asset.dailyUpdate = getBoolean(c, "daily_update");
        asset.risk = c.getInt(c.getColumnIndexOrThrow("risk"));
        asset.sector = c.getInt(c.getColumnIndexOrThrow("sector"));
        asset.expiration = getDate(c, "expiration");
        asset.redemption = c.getInt(c.getColumnIndexOrThrow("redemption"));
        asset.faceValue = c.getDouble(c.getColumnIndexOrThrow("face_value"));
        asset.rate = c.getFloat(c.getColumnIndexOrThrow("rate"));
        asset.composition = c.getString(c.getColumnIndexOrThrow("composition"));
        asset.baseAssetId = c.getInt(c.getColumnIndexOrThrow("base_asset_id"));
        asset.subtype = c.getInt(c.getColumnIndexOrThrow("subtype"));
        asset.priceFactor = c.getFloat(c.getColumnIndexOrThrow("price_factor"));
        asset.liquidOnExpiration = getBoolean(c, "liquid_exp");
        asset.tag1 = c.getString(c.getColumnIndexOrThrow("tag_1"));
        asset.tag2 = c.getString(c.getColumnIndexOrThrow("tag_2"));
        asset.tags = c.getString(c.getColumnIndexOrThrow("tags"));
        asset.archived = getBoolean(c, "archived");
        asset.weight = c.getInt(c.getColumnIndexOrThrow("weight"));
        asset.basePortId = c.getInt(c.getColumnIndexOrThrow("base_port_id"));
        return asset;
    }
    
    /**
     * Returns null for an unknown id; the column list covers every field read below.
     */
    public final Alert getAlert(int id) {
        Alert alert = null;
        Cursor c = db.query("Alert", new String[] {
                "_id",
                "asset_id",
                "portfolio_id",
                "param",
                "condition",
                "value",
                "action",
                "adjust",
                "enabled",
                "notes"
        },
                "_id = " + id, null, null, null, null);
        if (c.moveToFirst()) {
            alert = new Alert();
            alert.id = c.getInt(c.getColumnIndexOrThrow("_id"));
            alert.assetId = c.getInt(c.getColumnIndexOrThrow("asset_id"));
            alert.portfolioId = c.getInt(c.getColumnIndexOrThrow("portfolio_id"));
            alert.param = c.getInt(c.getColumnIndexOrThrow("param"));
            alert.condition = c.getInt(c.getColumnIndexOrThrow("condition"));
            alert.value = c.getDouble(c.getColumnIndexOrThrow("value"));
            alert.action = c.getInt(c.getColumnIndexOrThrow("action"));
            alert.adjust = c.getString(c.getColumnIndexOrThrow("adjust"));
            alert.enabled = getBoolean(c, "enabled");
            alert.notes = c.getString(c.getColumnIndexOrThrow("notes"));
        }
        c.close();
        return alert;
    }

    /**
     * Returns null for an unknown id; readEvent does the column mapping it shares with queryEvents
     * and the repeat generator.
     */
    public final Notice getEvent(int eventId) {
        Cursor c = db.query("Events", new String[] {
                "_id",
                "asset_id",
                "date",
                "title",
                "remind",
                "repeat",
                "interval",
                "todo",
                "done",
                "notes"
        },
                "_id = " + eventId, null, null, null, null);
        Notice eventItem = c.moveToFirst() ? readEvent(c) : null;
        c.close();
        return eventItem;
    }
    
    /**
     * Writes every eventValues column for eventItem.id; the repeat generator uses it to clear the
     * repeat on the original row.
     */
    public final void updateEvent(Notice eventItem) {
        ContentValues values = eventValues(eventItem);
        db.update("Events", values, "_id = " + eventItem.id, null);
    }
    
    /**
     * LEFT JOINs keep alerts whose asset or portfolio id is NULL, with NULL in that name column.
     * The first condition opens the WHERE and the second joins with AND: assetId 5 with
     * enabledOnly gives " WHERE a.asset_id = 5 AND a.enabled = 1".
     */
    public final Cursor queryAlerts(int assetId, boolean enabledOnly) {
        StringBuilder sbWhere = new StringBuilder();
        if (assetId > 0)
            sbWhere.append(" WHERE a.asset_id = ").append(assetId);
        if (enabledOnly)
            sbWhere.append(sbWhere.length() > 0 ? " AND " : " WHERE ")
                    .append("a.enabled = 1");
        String sOrder = " ORDER BY p.name, at.Name, a.enabled DESC"; // sort by portfolio, asset, status (enabled/disabled)
        String sql = "SELECT a._id, a.asset_id, a.portfolio_id, a.param, a.condition, a.value, a.action, a.adjust, a.enabled, a.notes, " 
                + "at.Name, p.name"
                + " FROM Alert a"
                + " LEFT JOIN Asset at ON a.asset_id = at._id"
                + " LEFT JOIN Portfolio p ON a.portfolio_id = p._id"
                + sbWhere.toString() + sOrder;
        return db.rawQuery(sql, null);
    }

    /**
     * Returns stored events plus one row per unarchived asset whose expiration is today or later,
     * in a single UNION ALL. Each filter clause starts with AND, so the same text follows the
     * WHERE of both halves, and setting past and future together leaves only rows dated today.
     * Rows with Precedence 0, those dated today or later or still open to-dos, sort before the
     * rest, then by date.
     */
    public final Cursor queryEvents(int assetId, boolean past, boolean future, boolean notDone, boolean remindedOnly, boolean withRepeatOnly, String keywords) {
        
        StringBuilder sbWhere = new StringBuilder();
        
        if (assetId > 0) {
            sbWhere.append(" AND asset_id = ").append(assetId);
        }
        
        if (future) {
            sbWhere.append(" AND Date(date) >= Date('now')");
        }
        
        if (past) {
            sbWhere.append(" AND Date(date) <= Date('now')");
        }
        
        if (notDone)
            sbWhere.append(" AND done = 0");
        
        if (remindedOnly)
            sbWhere.append(" AND remind = 1");
        
        if (withRepeatOnly)
            sbWhere.append(" AND repeat != 0");

        if (keywords != null) {
            String escapedKeywords = escape(keywords);
            sbWhere.append(" AND (title LIKE '%")
                    .append(escapedKeywords).append("%' OR ")
                    .append("e.notes LIKE '%").append(escapedKeywords).append("%')");
        }

        // Stored events join their asset only for the name and to drop events of archived assets;
        // an event with no asset has NULL archived and stays listed. The expiration rows carry _id
        // 0, the asset's id as asset_id, its expiration as date, remind 1 and repeat 0.
        String sql = "SELECT e._id AS _id, asset_id, date, title, remind, repeat, interval, todo, done, e.notes AS notes, Name, CASE WHEN Date(date) >= Date('now') OR (todo = 1 AND done = 0) THEN 0 ELSE 1 END AS Precedence "
                + "FROM Events e "
                + "LEFT JOIN Asset a ON e.asset_id = a._id "
                + "WHERE IFNULL(archived, 0) = 0 "
                + "{0} "
                + "UNION ALL SELECT 0 AS _id, _id AS asset_id, expiration AS date, "
                + "'{1}' AS title, "
                + "1 AS remind, 0 AS repeat, NULL AS interval, 0 AS todo, 0 AS done, NULL AS notes, Name, "
                + "CASE WHEN Date(expiration) >= Date('now') THEN 0 ELSE 1 END AS Precedence "
                + "FROM Asset e "
                + "WHERE archived = 0 AND expiration IS NOT NULL AND Date(expiration) >= Date('now') "
                + "{0} "
                + "ORDER BY Precedence, date";
        
        // String.replace changes every occurrence, so both {0} placeholders get the filter; {1}
        // becomes the localized expiration title from the resources.
        sql = sql.replace("{0}", sbWhere.toString()).replace("{1}", context.getString(R.string.expiration));
        
        return db.rawQuery(sql, null);
    }

    /**
     * Returns null when no asset has this id.
     */
    public final String getAssetSymbol(int assetId) {
        Cursor c = db.rawQuery("SELECT symbol FROM Asset WHERE _id = " + assetId, null);
        String s = null;
        if (c.moveToFirst()) {
            s = c.getString(0);
        }
        c.close();
        return s;
    }

    /**
     * Case-insensitive match on either name or symbol, with both passed as bound arguments;
     * returns -1 when AndroidUtils.isEmpty accepts the symbol or nothing matches, and the first
     * row found, in no defined order, when several assets match.
     */
    public final int findAssetId(String symbol) {
        int id = -1;
        if (!AndroidUtils.isEmpty(symbol)) {
            String upper = symbol.toUpperCase();
            Cursor c = db.query("Asset", new String[] { "_id" },
                    "UPPER(Name) = ? OR UPPER(symbol) = ?",
                    new String[] { upper, upper }, null, null, null);
            if (c.moveToFirst())
                id = c.getInt(0);
            c.close();
        }
        return id;
    }

    /**
     * Reads the newest quote row for the asset into a Summary, or null when there is none; the
     * data_ columns are read with the same meaning saveQuote gives them.
     */
    public final Summary getLatestQuoteFull(int assetId) {
        Cursor c = db.query("Quote", new String[] {
                "_id",
                "asset_id",
                "date",
                "price",
                "prev_price",
                "full_update",
                "data_1",
                "data_2",
                "data_3",
                "data_4",
                "data_5", 
                "data_6", 
                "data_7", 
                "data_8", 
                "data_9", 
                "data_10", 
                "data_11", 
                "data_12", 
                "data_13"
        },
                "asset_id = " + assetId, null, null, null, "date DESC");

        Summary quote = null;
        if (c.moveToFirst()) {
            quote = new Summary();
            c.getInt(c.getColumnIndexOrThrow("_id"));
            quote.assetId = c.getInt(c.getColumnIndexOrThrow("asset_id"));
            quote.date = getDate(c, "date");
            quote.price = c.getDouble(c.getColumnIndexOrThrow("price"));
            quote.previousPrice = c.getDouble(c.getColumnIndexOrThrow("prev_price"));
            quote.yearHigh = c.getDouble(c.getColumnIndexOrThrow("data_1"));
            quote.yearLow = c.getDouble(c.getColumnIndexOrThrow("data_2"));
            quote.dayHigh = c.getDouble(c.getColumnIndexOrThrow("data_3"));
            quote.dayLow = c.getDouble(c.getColumnIndexOrThrow("data_4"));
            quote.volume = c.getDouble(c.getColumnIndexOrThrow("data_5"));
            quote.peRatio = c.getDouble(c.getColumnIndexOrThrow("data_6"));
            quote.dividendYield = c.getDouble(c.getColumnIndexOrThrow("data_7"));
            quote.priceToBook = c.getDouble(c.getColumnIndexOrThrow("data_8"));
            quote.returnOnEquity = c.getDouble(c.getColumnIndexOrThrow("data_9"));
            quote.profitMargin = c.getDouble(c.getColumnIndexOrThrow("data_10"));
            quote.debtToEquity = c.getDouble(c.getColumnIndexOrThrow("data_11"));
            quote.enterpriseToEbitda = c.getDouble(c.getColumnIndexOrThrow("data_12"));
            quote.change = c.getDouble(c.getColumnIndexOrThrow("data_13"));
            quote.reportDate = getDate(c, "full_update");
        }
        c.close();
        return quote;
    }

    /**
     * Lighter read of the newest quote filling only date, price and previous price; the repeat
     * generator uses its price to revalue quantities.
     */
    public final Timed getLatestQuote(int assetId) {
        Cursor c = db.query("Quote", new String[] {
                "_id",
                "asset_id",
                "date",
                "price",
                "prev_price"
        },
                "asset_id = " + assetId, null, null, null, "date DESC");

        Timed quote = null;
        if (c.moveToFirst()) {
            quote = new Timed();
            c.getInt(c.getColumnIndexOrThrow("_id"));
            quote.assetId = c.getInt(c.getColumnIndexOrThrow("asset_id"));
            quote.date = getDate(c, "date");
            quote.price = c.getDouble(c.getColumnIndexOrThrow("price"));
            quote.previousPrice = c.getDouble(c.getColumnIndexOrThrow("prev_price"));
        }
        c.close();
        return quote;
    }

    /**
     * Returns null when the asset has no Summary row.
     */
    public final Measurements getSummary(int assetId) {
        Cursor c = db.query("Summary", new String[] {
                "asset_id",
                "quantity",
                "value",
                "gain",
                "real_gain",
                "buys",
                "sales",
                "dividends",
                "fees",
                "adjusts",
                "first_trade",
                "last_trade",
                "avg_price",
                "changeValue",
                "return_rate"
        },
                "asset_id = " + assetId, null, null, null, null);

        Measurements summary = null;
        if (c.moveToFirst()) {
            summary = new Measurements();
            summary.assetId = c.getInt(c.getColumnIndexOrThrow("asset_id"));
            summary.value = c.getDouble(c.getColumnIndexOrThrow("value"));
            summary.gain = c.getDouble(c.getColumnIndexOrThrow("gain"));
            summary.realGain = c.getDouble(c.getColumnIndexOrThrow("real_gain"));
            summary.quantity = c.getDouble(c.getColumnIndexOrThrow("quantity"));
            summary.bought = c.getDouble(c.getColumnIndexOrThrow("buys"));
            summary.sold = c.getDouble(c.getColumnIndexOrThrow("sales"));
            summary.dividends = c.getDouble(c.getColumnIndexOrThrow("dividends"));
            summary.fees = c.getDouble(c.getColumnIndexOrThrow("fees"));
            summary.firstTransaction = getDate(c, "first_trade");
            summary.lastTransaction = getDate(c, "last_trade");
            summary.averagePrice = c.getDouble(c.getColumnIndexOrThrow("avg_price"));
            c.getDouble(c.getColumnIndexOrThrow("changeValue"));
            summary.returnRate = c.getFloat(c.getColumnIndexOrThrow("return_rate"));
        }
        c.close();
        return summary;
    }

    /**
     * Reads from any cursor carrying these column names; the expiration rows from queryEvents give
     * _id 0 and repeat 0.
     */
    public static Notice readEvent(Cursor c) {
        Notice eventItem = new Notice();
        eventItem.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        eventItem.assetId = c.getInt(c.getColumnIndexOrThrow("asset_id"));
        eventItem.date = getDate(c, "date");
        eventItem.title = c.getString(c.getColumnIndexOrThrow("title"));
        eventItem.remind = getBoolean(c, "remind");
        eventItem.repeat = c.getInt(c.getColumnIndexOrThrow("repeat"));
        eventItem.interval = c.getInt(c.getColumnIndexOrThrow("interval"));
        eventItem.todo = getBoolean(c, "todo");
        eventItem.done = getBoolean(c, "done");
        eventItem.notes = c.getString(c.getColumnIndexOrThrow("notes"));
        return eventItem;
    }

    /**
     * For each repeating event whose date is not in the future, moves the repeat settings
     * to a new event at the next date, unless an event with that date, asset and title exists.
     */
    public final void generateEventsFromRepeats() {
        
        // One Calendar is reset to each event's date with setTime before the interval is added.
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        Date eventDate;
        Date futureDate;

        // Passing only withRepeatOnly selects stored events with a non-zero repeat; queryEvents
        // already leaves out events of archived assets.
        Cursor cursor = queryEvents(0, false, false, false, false, true, null);
        
        while (cursor.moveToNext()) {

            eventDate = getDate(cursor, "date");

            // Events dated after this moment are not yet due and keep their repeat.
            if (eventDate.after(now))
                continue;

            int repeat = cursor.getInt(cursor.getColumnIndexOrThrow("repeat"));
            int interval = cursor.getInt(cursor.getColumnIndexOrThrow("interval"));

            // A repeat code or interval of zero or less leaves the event alone. Codes 1 to 4 step
            // by days, weeks, months or years; any other positive code matches no case, so the
            // computed date stays the event's own date. Calendar.add clamps month ends, so a
            // monthly step from the 31st lands on the last day of a shorter month.
            if (repeat > 0 && interval > 0) {

                cal.setTime(eventDate);

                switch (repeat) {
                case 1:
                    cal.add(Calendar.DATE, interval);
                    break;
                case 2:
                    cal.add(Calendar.WEEK_OF_YEAR, interval);
                    break;
                case 3:
                    cal.add(Calendar.MONTH, interval);
                    break;
                case 4:
                    cal.add(Calendar.YEAR, interval);
                    break;
                }

                futureDate = cal.getTime();
                
                int assetId = cursor.getInt(cursor.getColumnIndexOrThrow("asset_id"));
                // The title is escaped because it goes inside a quoted literal; the check compares
                // only the first ten characters of the stored date, the day part, so a stored time
                // does not prevent a match.
                String title = escape(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                
                String checkSQL = String.format("SELECT 1 FROM Events WHERE "
                    + "SUBSTR(date, 1, 10) = '%s' "
                    + "AND IFNULL(asset_id, 0) = %d "
                    + "AND title = '%s'", dayFormat.format(futureDate), assetId, title);
                
                Cursor checkCursor = db.rawQuery(checkSQL, null);
                
                // Only when no event already has that day, asset and title does the move happen;
                // otherwise the original keeps its repeat and is checked again on the next call.
                if (checkCursor.getCount() == 0) {
                    // generates a new notice
                    Notice event = readEvent(cursor);
                    // The original keeps its date but loses repeat and interval, so it is not
                    // picked up again, while the new row carries the repeat forward with done
                    // cleared. If the new date is still not in the future, a later call advances
                    // it one more step.
                    int originalRepeat = event.repeat;
                    event.repeat = 0;
                    event.interval = 0;
                    // updateEvent runs while event.id still holds the original's id; the insert
                    // below then replaces that id with the new row's.
                    updateEvent(event);
                    event.date = futureDate;
                    event.repeat = originalRepeat;
                    event.interval = interval;
                    event.done = false;
                    ContentValues values = eventValues(event);
                    event.id = (int) db.insert("Events", null, values);
                }
                
                checkCursor.close();
            }
        }
        
        cursor.close();
    }

    /**
     * Turns each due repeating transaction into a new row one interval later. Unlike the event
     * generator, it compares the next date, not the row's own date, with today, and it does not
     * look for an existing row at that date. A monthly repeat with interval 1 on a row two months
     * old has its next date a month ago, so it is processed now; a row whose next date is tomorrow
     * is skipped.
     */
    public final void generateTransactionsFromRepeats() {
        
        Calendar cal = Calendar.getInstance();
        Date today = new Date();
        Date transactionDate;

        // Selects the columns readTransaction looks up, for every row with a non-zero repeat.
        Cursor cursor = db.rawQuery("SELECT _id, asset_id, date, type, " 
                + "quantity, price, value, is_percent" 
                + ", notes, source, account_id, repeat, interval" 
                + " FROM Transactions WHERE repeat != 0", null);

        while (cursor.moveToNext()) {

            transactionDate = getDate(cursor, "date");

            int repeat = cursor.getInt(cursor.getColumnIndexOrThrow("repeat"));
            int interval = cursor.getInt(cursor.getColumnIndexOrThrow("interval"));

            // Same step rules as the event generator: codes 1 to 4 add days, weeks, months or
            // years, and any other positive code leaves the next date equal to the row's date,
            // which is then never after today.
            if (repeat > 0 && interval > 0) {

                cal.setTime(transactionDate);

                switch (repeat) {
                case 1:
                    cal.add(Calendar.DATE, interval);
                    break;
                case 2:
                    cal.add(Calendar.WEEK_OF_YEAR, interval);
                    break;
                case 3:
                    cal.add(Calendar.MONTH, interval);
                    break;
                case 4:
                    cal.add(Calendar.YEAR, interval);
                    break;
                }

                Date nextTransactionDate = cal.getTime();
                
                if (nextTransactionDate.after(today)) {
                    continue;
                }
                
                int assetId = cursor.getInt(cursor.getColumnIndexOrThrow("asset_id"));
                
                // Rows of archived assets are left untouched, repeat included, so they are
                // processed again once the asset is unarchived; the lookup goes through
                // Program.database rather than this instance.
                if (Program.database.getAsset(assetId).archived) {
                    continue;
                }
                
                int transactionType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                
                // One Plan object serves first as the updated original and then as the inserted
                // copy, so the fields changed between the two writes decide what each row gets.
                Plan newTransaction = readTransaction(cursor);
                boolean isDividendPercent = newTransaction.isPercent;
                double updatedValue = newTransaction.value;
                
                // For types 0 and 1 the value becomes quantity times the latest price: 10 units at
                // 12.5 give 125. For types 4 and 5 the original's value becomes that percent of the
                // asset's summary value, 1.5 with a value of 2000 gives 30, and the new row keeps the
                // percent. Without a quote or summary, and for other types, the stored value is kept.
                if (isDividendPercent) {
                    
                    // when the value is a percentage, recompute it from the latest quote or the asset summary
                    switch (transactionType) {
                    case 0:
                    case 1:
                        Timed quote = Program.database.getLatestQuote(assetId);
                        if (quote != null) {
                            updatedValue = newTransaction.quantity * quote.price;
                        }
                        break;
                    case 4:
                    case 5:
                        Measurements summary = Program.database.getSummary(assetId);
                        if (summary != null) {
                            newTransaction.value = summary.value * updatedValue / 100.0;
                        }
                        break;
                    }
                    
                }
                
                // removes the repeat settings of original transaction
                newTransaction.repeat = 0;
                newTransaction.interval = 0;
                newTransaction.isPercent = false;
                // The original is saved with repeat, interval and the percent flag cleared and its
                // value unchanged but for types 4 and 5. The same object is then changed and inserted
                // as the new row, and insertTransaction overwrites its id with the new row's id.
                updateTransaction(newTransaction);
                
                // generates a new transaction
                newTransaction.date = nextTransactionDate;
                // The copy gets the original repeat, interval and percent flag back, so it becomes
                // the row the generator picks up next; asset, type, quantity, price, notes and
                // account carry over unchanged.
                newTransaction.repeat = repeat;
                newTransaction.interval = interval;
                newTransaction.value = updatedValue;
                newTransaction.isPercent = isDividendPercent;
                // Every row this method creates has source 3.
                newTransaction.source = 3;                
                insertTransaction(newTransaction);
            }
        }
        
        cursor.close();
    }

    /**
     * Returns one row per portfolio plus a row with _id -1 named "(No portfolio)" for assets
     * linked to none, each with its asset count and summed value, gain and change; the outer WHERE
     * drops any group whose count is 0. The two branches differ only in how the buildAssetFilter
     * condition is applied.
     */
    public final Cursor queryPortfolioSummaries(Flags typeFlags, String orderBy) {
        String whereAssetFilter = buildAssetFilter(typeFlags);
        StringBuilder sb = new StringBuilder();
        String sqlFilter = "";
        // With a condition, the unlinked group gets it after its existing WHERE and the portfolio
        // part gets it as a WHERE after the joins. Null flags still produce the archived
        // condition, so the other branch runs only when eleventh is set and no other clause
        // applies.
        if (whereAssetFilter.length() > 0) {
            sqlFilter = " WHERE ".concat(whereAssetFilter);
            sb.append("SELECT * FROM (");
            sb.append("SELECT -1 AS _id, '(No portfolio)' AS name, COUNT(a._id) AS quantity, SUM(s.value) AS value, SUM(s.gain) AS gain, SUM(s.changeValue) AS changeValue ");
            sb.append("FROM Asset a "); 
            sb.append("LEFT JOIN Summary s ON a._id = s.asset_id ");
            sb.append("WHERE (SELECT COUNT(1) FROM AssetPort WHERE asset_id = a._id) = 0{0} ");
            sb.append("UNION ");
            sb.append("SELECT p._id, p.name, COUNT(a._id) AS quantity, SUM(s.value) AS value, SUM(s.gain) AS gain, SUM(s.changeValue) AS changeValue ");
            sb.append("FROM Portfolio p ");
            sb.append("LEFT JOIN AssetPort ap ON ap.portfolio_id = p._id ");
            sb.append("LEFT JOIN Asset a ON ap.asset_id = a._id ");
            sb.append("LEFT JOIN Summary s ON a._id = s.asset_id {1} ");
            sb.append("GROUP BY p._id ORDER BY {2}");
            sb.append(") WHERE quantity > 0");
            // The replacement is done once, which is enough because {0} appears once in the text.
            sb.replace(sb.indexOf("{0}"), sb.indexOf("{0}") + "{0}".length(), " AND ".concat(whereAssetFilter));
        } else {
            sb.append("SELECT * FROM (");
            sb.append("SELECT -1 AS _id, '(No portfolio)' AS name, COUNT(a._id) AS quantity, SUM(s.value) AS value, SUM(s.gain) AS gain, SUM(s.changeValue) AS changeValue ");
            sb.append("FROM Asset a ");
            sb.append("LEFT JOIN Summary s ON a._id = s.asset_id ");
            sb.append("WHERE (SELECT COUNT(1) FROM AssetPort WHERE asset_id = a._id) = 0{0} ");
            sb.append("UNION ");
            sb.append("SELECT p._id, p.name, COUNT(a._id) AS quantity, SUM(s.value) AS value, SUM(s.gain) AS gain, SUM(s.changeValue) AS changeValue ");
            sb.append("FROM Portfolio p ");
            sb.append("LEFT JOIN AssetPort ap ON ap.portfolio_id = p._id ");
            sb.append("LEFT JOIN Asset a ON ap.asset_id = a._id ");
            sb.append("LEFT JOIN Summary s ON a._id = s.asset_id {1} ");
            sb.append("GROUP BY p._id ORDER BY {2}");
            sb.append(") WHERE quantity > 0");
            // Without a condition, {0} and {1} are erased and every asset counts, archived or not.
            sb.replace(sb.indexOf("{0}"), sb.indexOf("{0}") + "{0}".length(), "");
        }
        sb.replace(sb.indexOf("{1}"), sb.indexOf("{1}") + "{1}".length(), sqlFilter);
        // orderBy "0" sorts by name; any other value, null included, sorts by value descending and
        // then name, across both parts of the UNION.
        sb.replace(sb.indexOf("{2}"), sb.indexOf("{2}") + "{2}".length(), "0".equals(orderBy) ? "name" : "value DESC, name");
        return db.rawQuery(sb.toString(), null);
    } 

    /**
     * Lists assets with their quote and Summary figures, one row per quote of the asset, which is
     * one row as long as saveQuote keeps a single quote per asset; assets without a quote or
     * summary still appear with NULL in those columns.
     */
    public final Cursor queryAssetSummaries(int portfolioId, Flags typeFlags, String keywords, String orderBy) {

        StringBuilder sbQuery = new StringBuilder("SELECT a._id,"
                + " a.symbol, a.Name, a.type"
                + ", a.infoURL, a.risk, a.sector, a.institution, a.tag_1, a.tag_2, a.tags"
                + ", a.composition, a.expiration, a.redemption"
                + ", a.liquid_exp, a.currency_id, a.weight, a.base_port_id, a.archived"
                + ", q.date, q.price, q.prev_price, s.quantity"
                + ", s.value, s.buys, s.gain"
                + ", s.real_gain, s.changeValue, s.return_rate"
                + " FROM Asset a"
                + " LEFT JOIN Quote q ON a._id = q.asset_id"
                + " LEFT JOIN Summary s ON s.asset_id = a._id");

        // -1 selects assets linked to no portfolio, 0 and -2 select all, and any other id selects
        // its members; there the LEFT JOIN acts as an inner join because the WHERE requires
        // ap.portfolio_id to equal the id.
        if (-1 == portfolioId) { // no portfolio
            sbQuery.append(" WHERE (SELECT COUNT(1) FROM AssetPort WHERE asset_id = a._id) = 0");
        } else if (0 == portfolioId || -2 == portfolioId) { // all portfolios
            sbQuery.append(" WHERE 1 = 1");
        } else {
            sbQuery.append(" LEFT JOIN AssetPort ap ON ap.asset_id = a._id WHERE ap.portfolio_id = ")
                    .append(portfolioId);
        }

        // The condition's type and archived resolve to Asset and value and gain to Summary, each
        // present in only one table of this join.
        String whereAssetFilter = buildAssetFilter(typeFlags);
        if (whereAssetFilter.length() > 0)
            sbQuery.append(" AND ".concat(whereAssetFilter));

        // Keywords are escaped and matched anywhere in symbol or Name.
        if (keywords != null) {
            String escaped = escape(keywords);
            sbQuery.append(" AND (symbol LIKE '%" + escaped + "%' OR Name LIKE '%" + escaped + "%')");
        }
        
        // "1" sorts by value descending, "2" by expiration with assets lacking one placed after
        // the rest through the IFNULL key, and anything else, null included, by name ignoring
        // case.
        sbQuery.append("1".equals(orderBy) ? " ORDER BY s.value DESC, a.Name COLLATE NOCASE" 
                : "2".equals(orderBy) ? " ORDER BY IFNULL(a.expiration, '20990101'), a.Name COLLATE NOCASE" 
                : " ORDER BY a.Name COLLATE NOCASE");

        return db.rawQuery(sbQuery.toString(), null);
    }

    /**
     * Inserts a link without looking for an existing one; call isAssetInPortfolio first to keep
     * one link per pair, since a duplicate makes the asset count twice in the portfolio sums of
     * queryPortfolioSummaries and updatePortfolioValues.
     */
    public final void linkAssetToPortfolio(int assetId, int portfolioId) {
        ContentValues values = new ContentValues();
        values.put("asset_id", assetId);
        values.put("portfolio_id", portfolioId);
        db.insert("AssetPort", null, values);
    }
    
    /**
     * True when at least one link row exists for the pair.
     */
    public final boolean isAssetInPortfolio(int assetId, int portfolioId) {
        String sql = "SELECT COUNT(1)  FROM AssetPort" 
                + " WHERE asset_id = " + assetId
                + " AND portfolio_id = " + portfolioId;
        Cursor cursor = db.rawQuery(sql, null);
        boolean exists = false;
        if (cursor.moveToFirst()) {
            exists = cursor.getInt(0) > 0;
        }
        cursor.close();
        return exists;
    }
    
    /**
     * Sums value, gain and daily change of the assets listed by queryAssetSummaries,
     * leaving out assets of type 4.
     */
    public static Range sumTotals(int portfolioId, Flags typeFlags, String keywords) {

        // Runs through Program.database rather than an instance, with a null orderBy that sorts by
        // name; portfolio 0 with null flags therefore totals all unarchived assets.
        Cursor summaryCursor = Program.database.queryAssetSummaries(portfolioId, typeFlags, keywords, null);
        double value = 0;
        double gain = 0;
        double dailyChange = 0;

        while (summaryCursor.moveToNext()) {

            if (summaryCursor.getInt(summaryCursor.getColumnIndexOrThrow("type")) == 4)
                continue;

            value += summaryCursor.getDouble(summaryCursor.getColumnIndexOrThrow("value"));
            gain += summaryCursor.getDouble(summaryCursor.getColumnIndexOrThrow("gain"));
            dailyChange += summaryCursor.getDouble(summaryCursor.getColumnIndexOrThrow("changeValue"));
        }
        
        summaryCursor.close();

        // Range carries the three sums as value, gain and change.
        Range result = new Range();
        result.value = value;
        result.gain = gain;
        result.change = dailyChange;
        return result;
    }

    /**
     * Keeps one quote per asset: updates every row of the asset and inserts only when none exists.
     * A plain Timed writes only the price fields, so an update over a row that earlier held
     * Summary figures leaves those data_ columns and full_update as they were.
     */
    public final void saveQuote(Timed quote) {

        ContentValues values = new ContentValues();
        values.put("asset_id", quote.assetId);
        // Quote dates use CursorUtils.dateFormat, unlike the day-only columns.
        values.put("date", CursorUtils.dateFormat.format(quote.date));
        values.put("price", quote.price);
        values.put("prev_price", quote.previousPrice);
        
        // This data_ column mapping must match getLatestQuoteFull, from data_1 as high
        // through data_13 as change.
        if (quote instanceof Summary) {
            Summary assetQuote = (Summary) quote;
            values.put("data_1", assetQuote.yearHigh);
            values.put("data_2", assetQuote.yearLow);
            values.put("data_3", assetQuote.dayHigh);
            values.put("data_4", assetQuote.dayLow);
            values.put("data_5", assetQuote.volume);
            values.put("data_6", assetQuote.peRatio);
            values.put("data_7", assetQuote.dividendYield);
            values.put("data_8", assetQuote.priceToBook);
            values.put("data_9", assetQuote.returnOnEquity);
            values.put("data_10", assetQuote.profitMargin);
            values.put("data_11", assetQuote.debtToEquity);
            values.put("data_12", assetQuote.enterpriseToEbitda);
            values.put("data_13", assetQuote.change);
            Date date = assetQuote.reportDate;
            values.put("full_update", date != null ? CursorUtils.dateFormat.format(date) : null);
        }

        // if there is an existing quote update it...
        int rowsAffected = db.update("Quote", values, "asset_id = " + quote.assetId, null);
        if (rowsAffected == 0) {
            // ...otherwise insert a new one
            db.insert("Quote", null, values);
        }
    }
}
