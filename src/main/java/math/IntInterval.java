package math;

/** A closed range of ints: from start to end, both included. */
public final class IntInterval {
    private final int start;
    private final int end;

    public IntInterval(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
