// Stands in for the platform: an in-memory input stream.
package kd.bos.algo.olap.util;

public class ByteArrayInputStream extends java.io.ByteArrayInputStream {

    public ByteArrayInputStream(byte[] buf) {
        super(buf);
    }
}
