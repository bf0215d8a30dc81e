/*
 * Holds a titled text entry with its date, link and source, and renders it for display as the
 * title followed by the date in parentheses.
 */
package app.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Memo {
    public String title;
    public String body;
    public Date date;
    public String url;
    public String source;
    public boolean saved;
    public int id;

    public Memo(String title, String body, Date date, String url, String source) {
        this.title = title;
        this.body = body;
        this.date = date;
        this.url = url;
        this.source = source;
    }

    @Override public final String toString() {
        // hh is a 12-hour clock with no AM/PM marker, so 14:05:09 on 7 March prints as 03/07 -
        // 02:05:09, and a new formatter is built on each call.
        DateFormat f = new SimpleDateFormat("MM/dd - hh:mm:ss");
        return title + "   ( " + f.format(date) + " )";
    }

    /**
     * Leaves date null, so set it before calling toString.
     */
    public Memo() {}
}
