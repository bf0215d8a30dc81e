/*
 * Checks that IntProgression steps from its start in either direction and stops before passing its
 * end, even right at Integer.MAX_VALUE. It also checks that a zero step is refused, and how
 * EmptyIntRange compares and prints.
 */
package ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;

public class IntProgressionTest {

    private static List<Integer> values(IntProgression progression) {
        List<Integer> values = new ArrayList<>();
        // The progression is iterated as plain Objects, so each value is cast back to Integer to
        // compare with the expected lists.
        for (Object value : progression) {
            values.add((Integer) value);
        }
        return values;
    }

    @Test
    public void iteratesOnTheStepGrid() {
        // The values run 0, 3, 6, 9; the next, 12, would pass 10, so the end need not lie on the
        // step grid.
        assertEquals(Arrays.asList(0, 3, 6, 9), values(new IntProgression(0, 10, 3)));
        assertEquals(Arrays.asList(10, 7, 4, 1), values(new IntProgression(10, 0, -3)));
        assertEquals(Arrays.asList(-7, -4, -1), values(new IntProgression(-7, 0, 3)));
        assertEquals(Arrays.asList(), values(new IntProgression(5, 3, 1)));
        // Stepping by 1 from MAX_VALUE - 1 reaches MAX_VALUE, and hasNext must then be false
        // rather than wrapping round to MIN_VALUE.
        Iterator<?> max = new IntProgression(Integer.MAX_VALUE - 1, Integer.MAX_VALUE, 1).iterator();
        max.next();
        assertEquals(Integer.MAX_VALUE, max.next());
        assertFalse(max.hasNext());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsZeroStep() {
        new IntProgression(0, 10, 0);
    }

    @Test
    public void emptyRangesAreEqual() {
        // 5..3 and 1..0 both have first above last and count as equal with equal hashes, while
        // 1..2 and 1..3 differ by their last bound.
        assertEquals(new EmptyIntRange(5, 3), new EmptyIntRange(1, 0));
        assertEquals(new EmptyIntRange(5, 3).hashCode(), new EmptyIntRange(1, 0).hashCode());
        assertNotEquals(new EmptyIntRange(1, 2), new EmptyIntRange(1, 3));
        assertEquals("1..3", new EmptyIntRange(1, 3).toString());
    }
}
