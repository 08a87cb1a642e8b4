/*
 * Checks the range helpers through their public results. It covers the min, max and coerce
 * functions with equal and reversed bounds, the ranges from untilInt and downToInt near the int
 * limits, and the iterators once exhausted. Each range is drained into a list so whole sequences
 * can be compared with assertEquals.
 */
package app.ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class RangeFunctionsTest {

    /**
     * Unboxes each Integer as it iterates; an iteration that never ends would hang the test here.
     */
    private static List<Integer> list(Iterable<Integer> range) {
        List<Integer> values = new ArrayList<>();
        for (int value : range) {
            values.add(value);
        }
        return values;
    }

    @Test
    public void readmeExampleRuns() {
        assertEquals(7, RangeFunctions.maxInt(3, 7));
        assertEquals(3, RangeFunctions.minInt(3, 7));
        assertEquals(10L, RangeFunctions.coerceInLong(15L, 0L, 10L));
        assertEquals(Arrays.asList(5, 4, 3, 2, 1), list(RangeFunctions.downToInt(5, 1)));
        assertEquals(Arrays.asList(0, 1, 2), list(RangeFunctions.untilInt(0, 3)));
        assertThrows(IllegalArgumentException.class, () -> RangeFunctions.coerceInInt(1, 10, 0));
    }

    @Test
    public void coerceKeepsBothBoundsInclusive() {
        assertEquals(0, RangeFunctions.coerceInInt(-3, 0, 10));
        assertEquals(10, RangeFunctions.coerceInInt(10, 0, 10));
        assertEquals(4, RangeFunctions.coerceInInt(9, 4, 4));
        assertEquals(Long.MIN_VALUE, RangeFunctions.maxLong(Long.MIN_VALUE, Long.MIN_VALUE));
        assertThrows(IllegalArgumentException.class, () -> RangeFunctions.coerceInLong(0L, 1L, 0L));
    }

    @Test
    public void untilMinValueIsEmptyAndNeverWraps() {
        // An exclusive end of Integer.MIN_VALUE has no value below it, so the range must be empty
        // rather than wrap round to Integer.MAX_VALUE.
        assertFalse(RangeFunctions.untilInt(5, Integer.MIN_VALUE).iterator().hasNext());
        assertEquals(Arrays.asList(Integer.MAX_VALUE - 1), list(RangeFunctions.untilInt(Integer.MAX_VALUE - 1, Integer.MAX_VALUE)));
        assertEquals(Arrays.asList(2), list(RangeFunctions.downToInt(2, 2)));
        assertFalse(RangeFunctions.downToInt(1, 2).iterator().hasNext());
    }

    @Test
    public void iteratorsThrowPastTheirEnd() {
        // From 1 to 2 by 1 yields 1 and 2, and a third nextInt then throws.
        IntRangeIterator ints = new IntRangeIterator(1, 2, 1);
        ints.nextInt();
        ints.nextInt();
        assertThrows(NoSuchElementException.class, ints::nextInt);
        // A step of -2 from 3 lands exactly on 1, so hasNext turns false there.
        LongRangeIterator longs = new LongRangeIterator(3L, 1L, -2L);
        assertEquals(3L, longs.nextLong());
        assertEquals(1L, longs.nextLong());
        assertFalse(longs.hasNext());
        assertThrows(NoSuchElementException.class, longs::nextLong);
    }
}
