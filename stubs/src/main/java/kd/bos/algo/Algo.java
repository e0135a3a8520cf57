// Stands in for the platform: the entry point that makes DataSet builders and contexts.
package kd.bos.algo;

public class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
