package app.model;

import java.util.Date;

/**
 * Mutable data holder with public fields. Only scale has a non-zero default (1.0f); the other
 * numbers start at zero, the strings and created at null, the booleans at false.
 */
public final class Record {
    public String name;
    public String code;
    public String summary;
    public String notes;
    public String title;
    public String tag;
    public String hint;
    public String url;
    public String author;
    public String host;
    public String label;
    public double amount;
    public float scale = 1.0f;
    public float ratio;
    public int weight;
    public int size;
    public int level;
    public int rank;
    public int limit;
    public int width;
    public int height;
    public int depth;
    public int score;
    public int order;
    public int start;
    public boolean enabled;
    public boolean visible;
    public boolean pinned;
    public Date created;

    public final int getHeight() { return height; }
    public final int getWidth() { return width; }
    public final int getSize() { return size; }
    public final Date getCreated() { return created; }
    public final double getAmount() { return amount; }
    public final int getStart() { return start; }
    public final String getName() { return name; }
    public final String getSummary() { return summary; }
    public final float getScale() { return scale; }
    public final String getTitle() { return title; }
    public final int getLevel() { return level; }
    public final int getWeight() { return weight; }
    public final int getLimit() { return limit; }
    public final boolean isEnabled() { return enabled; }
    /**
     * Returns name as is, so this yields null until name is set.
     */
    @Override public final String toString() { return name; }
}
