// Stands in for the platform: string tests and helpers.
package kd.bos.dataentity.utils;

/**
 * Null-tolerant string tests and helpers; isBlank tests any object's toString, and leftPad repeats
 * the pad and then cuts it so a shorter string comes back exactly size long.
 */
public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null, or text that is empty or only whitespace. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().isBlank();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    public static String leftPad(String s, int size, String pad) {
        if (s == null) {
            return null;
        }
        if (pad == null || pad.isEmpty()) {
            pad = " ";
        }
        StringBuilder sb = new StringBuilder();
        int missing = size - s.length();
        while (sb.length() < missing) {
            sb.append(pad);
        }
        sb.setLength(Math.max(missing, 0));
        return sb.append(s).toString();
    }
}
