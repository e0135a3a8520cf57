// Stands in for the platform: URL helpers.
package kd.bos.form.control;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UrlUtil {

    private UrlUtil() {
    }

    /** The decoded value of a query-string parameter, or null when the URL has none. */
    public static String getParam(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(URLDecoder.decode(key, StandardCharsets.UTF_8))) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
