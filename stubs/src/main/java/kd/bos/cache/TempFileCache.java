// Stands in for the platform: temporary files served by URL.
package kd.bos.cache;

import java.io.InputStream;

public class TempFileCache {

    TempFileCache() {
    }

    /** Stores the stream's bytes as a temporary file and returns its URL, whose "id" parameter names it. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
