/*
 * Holds fourteen boolean switches, with the first ten defaulting to true and the last four to
 * false, and converts them to and from a fourteen-element array in field order. isDefault reports
 * whether every switch still has its default value.
 */
package app.model;

public final class Flags {
    public boolean first = true;
    public boolean second = true;
    public boolean third = true;
    public boolean fourth = true;
    public boolean fifth = true;
    public boolean sixth = true;
    public boolean seventh = true;
    public boolean eighth = true;
    public boolean ninth = true;
    public boolean tenth = true;
    public boolean eleventh;
    public boolean twelfth;
    public boolean thirteenth;
    public boolean fourteenth;

    public Flags() {}

    /**
     * The fields already hold their defaults, so any entries missing from arr leave those defaults
     * in place.
     */
    public Flags(boolean[] arr) {
        setFromArray(arr);
    }

    public final boolean[] toArray() {
        return new boolean[] { first, second, third, fourth, fifth,
                sixth, seventh, eighth, ninth, tenth, eleventh,
                twelfth, thirteenth, fourteenth };
    }

    public final boolean isDefault() {
        return first && second && third && fourth && fifth && sixth
                && seventh && eighth && ninth && tenth
                && !eleventh && !twelfth && !thirteenth && !fourteenth;
    }

    /**
     * Entries are copied in field order until the first failure. An array of length 3 sets only
     * first, second and third, a null array changes nothing, and entries after index 13 are
     * ignored.
     */
    public final void setFromArray(boolean[] arr) {
        try {
            this.first = arr[0]; this.second = arr[1]; this.third = arr[2];
            this.fourth = arr[3]; this.fifth = arr[4]; this.sixth = arr[5];
            this.seventh = arr[6]; this.eighth = arr[7]; this.ninth = arr[8];
            this.tenth = arr[9]; this.eleventh = arr[10]; this.twelfth = arr[11];
            this.thirteenth = arr[12]; this.fourteenth = arr[13];
        } catch (Exception ignored) {}
    }
}
