// Stands in for the platform: the entry point that makes DataSet builders and contexts.
package kd.bos.algo;

public class Algo {

    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
