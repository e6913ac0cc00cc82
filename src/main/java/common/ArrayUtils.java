/*
 * Linear searches over String arrays using equals; a null value matches a null element, and a null
 * array finds nothing.
 */
package common;

public class ArrayUtils {

    /** The first index of value in array, or -1. */
    public static int indexOf(String[] array, String value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (value == null ? array[i] == null : value.equals(array[i])) return i;
            }
        }
        return -1;
    }

    public static boolean contains(String[] array, String value) {
        return indexOf(array, value) >= 0;
    }
}
