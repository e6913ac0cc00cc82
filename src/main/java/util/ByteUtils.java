package util;

public class ByteUtils {

    /** The bytes as unsigned decimal numbers joined by separator, e.g. "1,2,255". */
    public static String join(byte[] data, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; data != null && i < data.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(data[i] & 0xff);
        }
        return sb.toString();
    }
}
