/*
 * Plain holder for a dated note tied to an asset, with repeat settings and status flags.
 */
package app.model;

import java.util.Date;

public final class Notice {
    public String title;
    public String notes;
    public Date date;
    public int id;
    public int assetId;
    public int repeat;
    public int interval;
    public boolean todo;
    public boolean remind;
    public boolean done;
}
