/*
 * Price snapshot of an asset at a date; final getters expose date, price and previous price, but
 * not assetId.
 */
package app.model;

import java.util.Date;

public class Timed {
    public Date date;
    public double previousPrice;
    public double price;
    public int assetId;

    public final Date getDate() { return date; }
    public final double getPreviousPrice() { return previousPrice; }
    public final double getPrice() { return price; }
}
