package app.model;

import java.util.Date;

/**
 * Plain holder. Nothing checks cost against budget or quota against capacity.
 */
public final class Plan {
    public String owner;
    public int slot;
    public int capacity;
    public int quota;
    public Date deadline;
    public double budget;
    public double cost;
    public double margin;
    public int rank;
    public int stage;
    public int cycle;
    public boolean approved;
    public int attempts;
}
