/*
 * Walks an arithmetic progression of ints from start by step and returns end itself as the last
 * value. The notDone flag is cleared when end is handed out, and hasNext reports that flag.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    private final int end;
    private boolean notDone;
    private int next;
    private final int step;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        // An empty progression such as start 5, end 3, step 1 starts with notDone false and next
        // parked at end, so the first nextInt sees value == end with notDone false and throws.
        this.notDone = step > 0 ? start <= end : start >= end;
        this.next = !this.notDone ? end : start;
    }

    @Override
    public boolean hasNext() {
        return this.notDone;
    }

    @Override
    public int nextInt() {
        int value = this.next;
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
}
