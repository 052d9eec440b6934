/*
 * Immutable pair of longs, start and end, set once in the constructor. Nothing checks that start
 * is not after end.
 */
package uaf.message;

public class LongPair {
    private long start;
    private long end;

    public LongPair(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
