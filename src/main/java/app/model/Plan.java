package app.model;

import java.util.Date;

/**
 * Plain holder. Nothing checks price against quantity or type against assetId.
 */
public final class Plan {
    public String notes;
    public int id;
    public int assetId;
    public int type;
    public Date date;
    public double quantity;
    public double price;
    public double value;
    public int accountId;
    public int repeat;
    public int interval;
    public boolean isPercent;
    public int source;
}
