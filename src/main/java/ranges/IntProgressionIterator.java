/*
 * Iterates an int progression from start toward last by step, yielding last itself as the final
 * value. Emptiness is decided once in the constructor. After that, nextInt keeps advancing next
 * until it equals last, then clears hasNext. last must be reachable from start in whole steps;
 * otherwise next never equals last and the iteration never ends.
 */
package ranges;

import collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    public final int step;
    public final int last;
    public boolean hasNext;
    public int next;

    public IntProgressionIterator(int start, int last, int step) {
        this.step = step;
        this.last = last;
        boolean fallback = false;
        // An empty progression parks next at last, so nextInt goes straight to the throwing
        // branch.
        int firstValue = last;
        boolean inRange;
        if (step > 0) {
            if (start <= last) {
                inRange = true;
            } else {
                inRange = false;
            }
        } else {
            inRange = fallback;
            if (start >= last) {
                inRange = true;
            }
        }

        this.hasNext = inRange;
        if (this.hasNext) {
            firstValue = start;
        }
        this.next = firstValue;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    /**
     * For example, start 1, last 7 and step 3 yields 1, 4 and 7. The next call throws
     * NoSuchElementException, because next stays at 7 with hasNext now false.
     */
    @Override
    public final int nextInt() {
        int value = this.next;
        if (value == this.last) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }

            this.hasNext = false;
        } else {
            this.next = this.next + this.step;
        }
        return value;
    }
}
