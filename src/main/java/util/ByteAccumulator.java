package util;

import java.util.Arrays;

/** A byte buffer that grows as bytes are appended. */
public class ByteAccumulator {
    private byte[] data;
    private int length;

    public ByteAccumulator(int capacity) {
        data = new byte[capacity];
    }

    public void clear() {
        length = 0;
    }

    public void append(byte[] bytes, int offset, int count) {
        if (length + count > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + count));
        }
        System.arraycopy(bytes, offset, data, length, count);
        length += count;
    }

    /** A copy of the bytes appended since the last clear. */
    public byte[] getData() {
        return Arrays.copyOf(data, length);
    }
}
