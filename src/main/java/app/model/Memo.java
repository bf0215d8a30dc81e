package app.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Memo {
    public String title;
    public String body;
    public Date stamp;
    public String author;
    public String tagline;
    public boolean archived;
    public int revision;

    public Memo(String title, String body, Date stamp, String author, String tagline) {
        this.title = title;
        this.body = body;
        this.stamp = stamp;
        this.author = author;
        this.tagline = tagline;
    }

    @Override public final String toString() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. hh is 12-hour
        // with no AM/PM marker, and the year is left out. Example: "Report   ( 03/07 - 02:15:09
        // )".
        DateFormat f = new SimpleDateFormat("MM/dd - hh:mm:ss");
        return title + "   ( " + f.format(stamp) + " )";
    }

    /**
     * Leaves stamp null, so set it before calling toString.
     */
    public Memo() {}
}
