// Stands in for the platform: a scope whose DataSets are released when it closes.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class AlgoContext implements AutoCloseable {

    private final List<DataSet> dataSets = new ArrayList<>();

    public void register(DataSet dataSet) {
        dataSets.add(dataSet);
    }

    @Override
    public void close() {
        for (DataSet dataSet : dataSets) {
            dataSet.close();
        }
        dataSets.clear();
    }
}
