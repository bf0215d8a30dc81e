package format;

import java.util.ArrayList;
import java.util.List;

public final class Holding {
    public int code;
    public ArrayList indices;
    public String name;
    public ArrayList positions;
    public double amount;

    public final String getNote() {
        return this.note;
    }

    public String note;


    public final int getCode() {
        return this.code;
    }

    /**
     * Created on first access, so this never returns null. The caller gets the live list, and
     * changing it changes the holding.
     */
    public final List<Integer> getIndices() {
        if (this.indices == null) {
            this.indices = new ArrayList();
        }

        return this.indices;
    }

    /**
     * Follows the same lazy rule as getIndices.
     */
    public final List<Integer> getPositions() {
        if (this.positions == null) {
            this.positions = new ArrayList();
        }

        return this.positions;
    }

    public final String getName() {
        return this.name;
    }

    public final double getAmount() {
        return this.amount;
    }

    public final void setAmount(double amount) {
        this.amount = amount;
    }

    public Holding(int code, String name, double amount, String note) {
        this.code = code;
        this.name = name;
        this.amount = amount;
        this.note = note;
    }

    /**
     * Leaves code at 0.
     */
    public Holding(String name, double amount, String note) {
        this.name = name;
        this.amount = amount;
        this.note = note;
    }
}
