/*
 * Long twin of the int iterator: it steps from start by step, returns end as the last value, and
 * clears notDone when end is handed out.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.LongIterator;

public final class LongRangeIterator extends LongIterator {
    private final long end;
    private boolean notDone;
    private long next;
    private final long step;

    public LongRangeIterator(long start, long end, long step) {
        this.step = step;
        this.end = end;
        // Going the wrong way from start yields nothing. For example, start 0, end 10, step -2
        // starts with notDone false and next at 10, so the first nextLong throws
        // NoSuchElementException.
        this.notDone = step > 0 ? start <= end : start >= end;
        this.next = !this.notDone ? end : start;
    }

    @Override
    public long nextLong() {
        long value = this.next;
        if (value == this.end) {
            if (this.notDone) {
                this.notDone = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next = this.step + value;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return this.notDone;
    }
}
