/*
 * Package-private static helpers for the range functions: max and min of two values, clamping a
 * value into a closed range, and building descending or half-open int ranges.
 */
package app.ranges;

abstract class RangeCoercions extends RangesBase {
    public static int maxInt(int first, int second) {
        return first < second ? second : first;
    }

    public static long maxLong(long first, long second) {
        return first < second ? second : first;
    }

    public static int minInt(int first, int second) {
        return first > second ? second : first;
    }

    public static long minLong(long first, long second) {
        return first > second ? second : first;
    }

    /**
     * Clamps value into minimumValue..maximumValue. For example, 15 in 0..10 gives 10 and -3 gives
     * 0. An inverted range such as 10..0 throws before any comparison.
     */
    public static int coerceInInt(int value, int minimumValue, int maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        } else if (value < minimumValue) {
            return minimumValue;
        } else {
            return value > maximumValue ? maximumValue : value;
        }
    }

    public static long coerceInLong(long value, long minimumValue, long maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        } else if (value < minimumValue) {
            return minimumValue;
        } else {
            return value > maximumValue ? maximumValue : value;
        }
    }

    public static SteppedIntRange downToInt(int first, int second) {
        // Builds a descending range with step -1 that counts from first down to second.
        return SteppedIntRange.Companion.fromBounds(first, second, -1);
    }

    // An exclusive upper bound of Integer.MIN_VALUE leaves nothing in the range.
    public static ClosedIntRange untilInt(int first, int second) {
        // For example, untilInt(0, 5) gives 0..4. The guard keeps second - 1 from wrapping
        // Integer.MIN_VALUE around to Integer.MAX_VALUE.
        return second <= Integer.MIN_VALUE ? ClosedIntRange.Companion.empty() : new ClosedIntRange(first, second - 1);
    }
}
