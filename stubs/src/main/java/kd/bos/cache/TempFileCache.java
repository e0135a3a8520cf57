// Stands in for the platform: temporary files served by URL.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;

/** Files live in one folder under the temp folder, named by their id; the URL's "id" names the file. */
public class TempFileCache {

    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();
    private static Path folder;

    TempFileCache() {
    }

    /** Stores the stream's bytes as a temporary file and returns its URL, whose "id" parameter names it. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = ID.genStringId();
        try {
            Files.copy(in, folder().resolve(id), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        EXPIRES.put(id, timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE);
        return "/tempfile/download?id=" + id + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    /** The stored file of an id, or null when there is none or it has expired. */
    public static File file(String id) {
        Long expires = EXPIRES.get(id);
        if (expires == null || System.currentTimeMillis() >= expires) {
            return null;
        }
        return folder().resolve(id).toFile();
    }

    private static synchronized Path folder() {
        if (folder == null) {
            try {
                folder = Files.createTempDirectory("standin-tempfiles");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return folder;
    }
}
