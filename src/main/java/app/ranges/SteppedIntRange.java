/*
 * Holds three ints and turns them into an IntRangeIterator on demand. Instances come from
 * ClosedIntRange or Companion.fromBounds, because the constructor is package-private.
 */
package app.ranges;

/**
 * The ints from first towards last in steps of step. IntRangeIterator stops only on equality
 * with its end, so last must lie whole steps from first; the steps used here, 1 and -1, always do.
 */
public class SteppedIntRange implements Iterable<Integer> {
    private final int first;
    private final int last;
    private final int step;

    SteppedIntRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public IntRangeIterator iterator() {
        // Each call makes a new iterator from the stored values, so one range can be looped over
        // any number of times.
        return new IntRangeIterator(first, last, step);
    }

    public static final class Companion {
        private Companion() {
        }

        /** The range from start to end; a step of 1 or -1 reaches any end. */
        public static SteppedIntRange fromBounds(int start, int end, int step) {
            return new SteppedIntRange(start, end, step);
        }
    }
}
