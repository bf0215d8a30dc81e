/*
 * Inclusive int range with step 1 built on IntProgression, comparing that class's first and last
 * fields. Every empty range equals every other empty range and hashes to -1. Non-empty ranges are
 * equal only when both bounds match.
 */
package ranges;

public final class EmptyIntRange extends IntProgression {

    static {
        new EmptyIntRange(1, 0);
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (other instanceof EmptyIntRange) {
            // Two empty ranges are equal whatever their bounds; for example, 5..2 equals 1..0.
            if (!this.isEmpty() || !((EmptyIntRange)other).isEmpty()) {
                int thisFirst = this.first;
                EmptyIntRange range = (EmptyIntRange)other;
                if (thisFirst != range.first || this.last != range.last) {
                    result = false;
                    return result;
                }
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash;
        if (this.isEmpty()) {
            hash = -1;
        } else {
            // For example, 2..5 hashes to 2*31+5 = 67.
            hash = this.first * 31 + this.last;
        }

        return hash;
    }

    public boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public String toString() {
        return this.first + ".." + this.last;
    }

    public EmptyIntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }
}
