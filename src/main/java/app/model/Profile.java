package app.model;

import java.util.Date;

public final class Profile {
    public String label;
    public String nickname;
    public Date birthday;
    public int year;
    /**
     * Unlike Record.priceFactor, this defaults to 0, not 1.0f.
     */
    public float scale;
    public double ratio;
    public double baseline;

    public final double getBaseline() { return baseline; }
    public final int getYear() { return year; }
    public final String getLabel() { return label; }
    public final String getNickname() { return nickname; }
    public final Date getBirthday() { return birthday; }
    public final float getScale() { return scale; }
    public final double getRatio() { return ratio; }
}
