// Stands in for the platform: a lazily computed set of rows in an AlgoX session.
package kd.bos.algox;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public interface DataSetX {

    RowMeta getRowMeta();

    DataSetX addFields(Field[] fields, Object[] values);

    DataSetX select(String[] fields);

    DataSetX filter(String expression);

    DataSetX filter(String expression, Map<String, Object> params);

    DataSetX orderBy(String[] fields);

    DataSetX union(DataSetX other);

    DataSetX map(MapFunction function);

    DataSetX flatMap(FlatMapFunction function);

    /** The whole set is one group. */
    DataSetX reduceGroup(ReduceGroupFunction function);

    Grouper groupBy(String[] fields);

    JoinDataSetX join(DataSetX other);

    JoinDataSetX leftJoin(DataSetX other);

    CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction function);

    void output(DataSetOutput output);
}
