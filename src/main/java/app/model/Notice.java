package app.model;

import java.util.Date;

/**
 * No defaults are set, so every field starts at zero, null or false.
 */
public final class Notice {
    public String message;
    public String channel;
    public Date dueDate;
    public int priority;
    public int interval;
    public int retries;
    public int attempts;
    public boolean urgent;
    public boolean dismissed;
    public boolean muted;
}
