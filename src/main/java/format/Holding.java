/*
 * Holds one named amount with a color string and an id, plus two integer lists that their getters
 * create on first use, so callers of those getters never receive null. All fields are public, so
 * other code can also read or replace them directly without going through the getters.
 */
package format;

import java.util.ArrayList;
import java.util.List;

public final class Holding {
    public int id;
    public ArrayList indices;
    public String name;
    public ArrayList positions;
    public double amount;

    public final String getColor() {
        return this.color;
    }

    public String color;


    public final int getId() {
        return this.id;
    }

    /**
     * Creates an empty list on the first call and returns that same list afterwards, so elements
     * added through the result are kept in this holding.
     */
    public final List<Integer> getIndices() {
        if (this.indices == null) {
            this.indices = new ArrayList();
        }

        return this.indices;
    }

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

    /**
     * indices and positions stay null after either constructor until their getters first run.
     */
    public Holding(int id, String name, double amount, String color) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.color = color;
    }

    /**
     * Leaves id at 0.
     */
    public Holding(String name, double amount, String color) {
        this.name = name;
        this.amount = amount;
        this.color = color;
    }
}
