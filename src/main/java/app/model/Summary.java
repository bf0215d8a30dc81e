/*
 * Extends the Timed price snapshot with day and year price ranges, trading volume and a set of
 * valuation ratios for one asset, most with a read-only getter. change and reportDate have no
 * getter and must be read as fields.
 */
package app.model;

import java.util.Date;

/**
 * Also carries date, previousPrice, price and assetId from Timed. Nothing checks that dayLow <= dayHigh or
 * that yearLow <= yearHigh.
 */
public final class Summary extends Timed {
    /**
     * Every number starts at zero, so an unfilled ratio reads as 0, and this class gives no way to
     * tell it apart from a real zero.
     */
    public double yearLow;
    public double yearHigh;
    public double dayLow;
    public double volume;
    public double peRatio;
    public double returnOnEquity;
    public double profitMargin;
    public double dividendYield;
    public double priceToBook;
    public double debtToEquity;
    public double enterpriseToEbitda;
    public double dayHigh;
    public double change;
    public Date reportDate;

    public final double getDayHigh() { return dayHigh; }
    public final double getProfitMargin() { return profitMargin; }
    public final double getDebtToEquity() { return debtToEquity; }
    public final double getEnterpriseToEbitda() { return enterpriseToEbitda; }
    public final double getDayLow() { return dayLow; }
    public final double getYearHigh() { return yearHigh; }
    public final double getYearLow() { return yearLow; }
    public final double getVolume() { return volume; }
    public final double getPeRatio() { return peRatio; }
    public final double getDividendYield() { return dividendYield; }
    public final double getPriceToBook() { return priceToBook; }
    public final double getReturnOnEquity() { return returnOnEquity; }
}
