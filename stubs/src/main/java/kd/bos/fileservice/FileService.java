// Stands in for the platform: reads stored files by URL.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.cache.TempFileCache;
import kd.bos.form.control.UrlUtil;

/** Reads a temporary-file URL of TempFileCache, a file: URL or a local path. */
public class FileService {

    FileService() {
    }

    public InputStream getInputStream(String url) {
        String id = url.contains("/tempfile/") ? UrlUtil.getParam(url, "id") : null;
        File file = id != null ? TempFileCache.file(id)
                : new File(url.startsWith("file:") ? url.substring("file:".length()) : url);
        try {
            if (file == null) {
                throw new FileNotFoundException("no temporary file " + url);
            }
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }
}
