// Stands in for the platform: an AlgoX session that runs its pending work at commit.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;

public interface JobSession {

    DataSetX fromInput(DataSetInput... inputs);

    void commit(long timeout, TimeUnit unit);

    DataSet readDataSet(String outputId);
}
