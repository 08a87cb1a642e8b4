package app.ranges;

/**
 * Common base of the range helpers. It holds no members of its own.
 */
abstract class RangesBase {
}
