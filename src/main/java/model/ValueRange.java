package model;

/** A range of addresses or values: start and size, the end excluded. */
public class ValueRange {
    public static final ValueRange DEFAULT = new ValueRange(0, 0);

    public final int start;
    public final int size;

    public ValueRange(int start, int size) {
        this.start = start;
        this.size = size;
    }

    public boolean contains(int value) {
        return value >= start && value < start + size;
    }
}
