// Stands in for the platform: exception helpers.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /** The throwable's full stack trace, causes included, as text. */
    public static String getExceptionStackTraceMessage(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            t.printStackTrace(pw);
        }
        return sw.toString();
    }
}
