/*
 * Mutable holder for a start and an end value, plus a length field that is set separately and
 * never computed from them.
 */
package app.training;

public class TimeRange {
    private long start;
    private long end;
    private long length;

    protected TimeRange() {
    }

    /**
     * The two-argument constructor leaves length at 0 until setLength is called.
     */
    public TimeRange(long start, long end) {
        this.setStart(start);
        this.setEnd(end);
    }

    protected long getLength() {
        return this.length;
    }

    public long getStart() {
        return this.start;
    }

    public long getEnd() {
        return this.end;
    }

    protected void setLength(long value) {
        this.length = value;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

}
