package app.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the open database and reads cursor columns by name. A NULL column reads as 0, false or
 * null.
 */
public class CursorUtils {

    /**
     * Date-time text of quotes and news. It starts with yyyy-MM-dd, so SQLite's date() and
     * strftime() read it and it sorts as text.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public final Context context;
    public final SQLiteDatabase db;

    public CursorUtils(Context context, SQLiteOpenHelper helper) {
        this.context = context;
        this.db = helper.getWritableDatabase();
        // The schema's ON DELETE CASCADE and SET NULL act only with foreign keys on.
        db.execSQL("PRAGMA foreign_keys = ON");
    }

    /**
     * Reads date-time text, or day text (yyyy-MM-dd) as that day's start.
     */
    public static Date getDate(Cursor c, String column) {
        String text = getString(c, column);
        if (text == null)
            return null;
        try {
            return text.length() > 10 ? dateFormat.parse(text) : new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean getBoolean(Cursor c, String column) {
        return getInt(c, column) != 0;
    }

    public static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    public static double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    public static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * Doubles single quotes, for text placed inside '...' in SQL.
     */
    public static String escape(String text) {
        return text.replace("'", "''");
    }
}
