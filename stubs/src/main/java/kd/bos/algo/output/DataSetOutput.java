// Stands in for the platform: where an AlgoX session writes a result.
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;

public class DataSetOutput {

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final String id = "output-" + NEXT_ID.incrementAndGet();

    /** The result keeps the columns of the DataSetX written to it; rowMeta is not read. */
    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
