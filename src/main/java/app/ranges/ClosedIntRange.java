/*
 * A SteppedIntRange with its step fixed at 1, plus a Companion whose empty() builds a range whose
 * first exceeds its last.
 */
package app.ranges;

/**
 * The ints from first to last inclusive, in steps of 1. first greater than last is empty.
 */
public class ClosedIntRange extends SteppedIntRange {
    public ClosedIntRange(int first, int last) {
        super(first, last, 1);
    }

    public static final class Companion {
        private Companion() {
        }

        public static ClosedIntRange empty() {
            return new ClosedIntRange(1, 0);
        }
    }
}
