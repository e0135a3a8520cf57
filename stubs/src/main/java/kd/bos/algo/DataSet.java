// Stands in for the platform: a set of rows and the operations over it.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    Iterator<Row> iterator();

    boolean hasNext();

    Row next();

    boolean isEmpty();

    @Override
    void close();

    DataSet copy();

    int count(String field, boolean distinct);

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    DataSet addNullField(String field);

    DataSet removeFields(String... fields);

    DataSet updateField(String field, String expression);

    DataSet filter(String expression);

    DataSet filter(String expression, Map<String, Object> params);

    DataSet filter(FilterFunction function);

    DataSet where(String expression);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet map(MapFunction function);

    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);

    DataSet executeSql(String sql);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);
}
