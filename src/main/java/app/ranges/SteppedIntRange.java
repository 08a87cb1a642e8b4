package app.ranges;

/**
 * The ints from first towards last in steps of step. last is always reached exactly from first,
 * because IntRangeIterator stops only on equality with its end.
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

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return last;
    }

    public int getStep() {
        return step;
    }

    @Override
    public IntRangeIterator iterator() {
        return new IntRangeIterator(first, last, step);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Moves end back to the last element that start reaches in whole steps, so fromBounds(0,
         * 10, 3) ends at 9. An empty range keeps end as it is.
         */
        public static SteppedIntRange fromBounds(int start, int end, int step) {
            if (step == 0) {
                throw new IllegalArgumentException("Step must be non-zero.");
            }
            long span = step > 0 ? (long) end - start : (long) start - end;
            long stepSize = Math.abs((long) step);
            int last = span <= 0 ? end : (int) (step > 0 ? end - span % stepSize : end + span % stepSize);
            return new SteppedIntRange(start, last, step);
        }
    }
}
