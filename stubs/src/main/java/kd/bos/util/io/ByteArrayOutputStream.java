// Stands in for the platform: its in-memory output stream.
package kd.bos.util.io;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

    public ByteArrayOutputStream() {
        super();
    }
}
