// Stands in for the sister module: loads the data set of a configured data source.
package kd.mpscmm.msplan.mservice.service.datafetch;

import kd.bos.algo.DataSet;

public class DataFetcher {

    public DataSet getDataSet(Long modelId) {
        throw new UnsupportedOperationException("stand-in: DataSet");
    }
}
