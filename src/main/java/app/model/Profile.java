/*
 * Holds a named profile with a target date, rate and value plus a deposit total, as public fields
 * with read-only getters; nothing checks one target against another.
 */
package app.model;

import java.util.Date;

public final class Profile {
    public String name;
    public String notes;
    public Date targetDate;
    public int id;
    /**
     * Unlike Record.priceFactor, this defaults to 0, not 1.0f.
     */
    public float targetRate;
    public double targetValue;
    public double deposits;

    public final double getDeposits() { return deposits; }
    public final int getId() { return id; }
    public final String getName() { return name; }
    public final String getNotes() { return notes; }
    public final Date getTargetDate() { return targetDate; }
    public final float getTargetRate() { return targetRate; }
    public final double getTargetValue() { return targetValue; }
}
