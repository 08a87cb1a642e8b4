/*
 * Public entry points that pass each call unchanged to the package-private RangeCoercions statics.
 * The signatures match, so these hide the inherited statics rather than override them.
 */
package app.ranges;

public abstract class RangeFunctions extends RangeCoercions {
    public static int maxInt(int first, int second) {
        // The RangeCoercions qualifier is required: an unqualified maxInt here would resolve to
        // this same method and recurse forever.
        return RangeCoercions.maxInt(first, second);
    }

    public static long maxLong(long first, long second) {
        return RangeCoercions.maxLong(first, second);
    }

    public static int minInt(int first, int second) {
        return RangeCoercions.minInt(first, second);
    }

    public static long minLong(long first, long second) {
        return RangeCoercions.minLong(first, second);
    }

    public static int coerceInInt(int value, int minimumValue, int maximumValue) {
        return RangeCoercions.coerceInInt(value, minimumValue, maximumValue);
    }

    public static long coerceInLong(long value, long minimumValue, long maximumValue) {
        return RangeCoercions.coerceInLong(value, minimumValue, maximumValue);
    }

    public static SteppedIntRange downToInt(int first, int second) {
        return RangeCoercions.downToInt(first, second);
    }

    public static ClosedIntRange untilInt(int first, int second) {
        return RangeCoercions.untilInt(first, second);
    }
}
