/*
 * Describes one asset: name, institution and symbol text, pricing settings such as priceExpr,
 * priceUrl and priceFactor, numeric classification codes, links by id to a base portfolio and a
 * base asset, and expiration handling. Callers set the public fields directly. The getters read
 * back only some of them, and fields such as tags, composition, rate and risk have no getter.
 */
package app.model;

import java.util.Date;

/**
 * Mutable data holder with public fields. Only priceFactor has a non-zero default (1.0f); the other
 * numbers start at zero, the strings and expiration at null, the booleans at false.
 */
public final class Record {
    public String name;
    public String institution;
    public String notes;
    public String infoUrl;
    public String symbol;
    public String priceExpr;
    public String tags;
    public String tag1;
    public String priceUrl;
    public String composition;
    public String tag2;
    public double faceValue;
    public float priceFactor = 1.0f;
    public float rate;
    public int updateMode;
    public int currencyId;
    public int type;
    public int risk;
    public int weight;
    public int basePortId;
    public int baseAssetId;
    public int subtype;
    public int sector;
    public int redemption;
    public int id;
    public boolean archived;
    public boolean liquidOnExpiration;
    public boolean dailyUpdate;
    public Date expiration;

    public final int getBaseAssetId() { return baseAssetId; }
    public final int getBasePortId() { return basePortId; }
    public final int getCurrencyId() { return currencyId; }
    public final Date getExpiration() { return expiration; }
    public final double getFaceValue() { return faceValue; }
    public final int getId() { return id; }
    public final String getName() { return name; }
    public final String getNotes() { return notes; }
    public final float getPriceFactor() { return priceFactor; }
    public final String getSymbol() { return symbol; }
    public final int getType() { return type; }
    public final int getUpdateMode() { return updateMode; }
    public final int getWeight() { return weight; }
    public final boolean isArchived() { return archived; }
    /**
     * Returns name unchanged, so any code that calls toString gets null until name is set.
     */
    @Override public final String toString() { return name; }
}
