// Stands in for the platform: the platform's date format.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class KDDateFormatUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private KDDateFormatUtils() {
    }

    /** A new (not thread-safe) date format for the platform's date pattern. */
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat(DATE_PATTERN);
    }
}
