// Stands in for the platform: reads stored files by URL.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileService {

    FileService() {
    }

    public InputStream getInputStream(String url) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
