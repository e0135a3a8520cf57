/*
 * Writes a DataSet into a bill. Construct the saver with the bill number, then call `init` to load
 * the property-to-column map, the table name and the entity metadata before saving.
 * `saveByDynamicObject` turns each row into a new bill object and saves in batches of 10000
 * through the save service. `save` builds one parameterised INSERT and executes it in batches of
 * 100000 on the "scm" route. Both methods write only columns present in the map, and both run
 * inside a transaction handle that is marked for rollback before any throwable is rethrown.
 */
package kd.mmc.mds.common.algorithm.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.algorithm.reader.BillReader;
import kd.mmc.mds.common.algorithm.util.ResourceFieldUtil;

public class DataSetSaver {

    /**
     * 单据实体属性与数据库表字段映射关系
     */
    private Map<String, String> keyRelFieldName;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 单据标识
     */
    private String billNumber;

    /**
     * 单据实体元数据
     */
    private MainEntityType dataEntityType;

    private static final Log logger = LogFactory.getLog(DataSetSaver.class);

    public DataSetSaver(String billNumber) {
        this.billNumber = billNumber;
    }

    /**
     * Must run before either save method, since both read `keyRelFieldName` and `dataEntityType`.
     */
    public void init() {
        this.keyRelFieldName = BillReader.getKeyRelFieldName(billNumber);
        this.tableName = BillReader.getTableName(billNumber);
        this.dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
    }

    public Map<String, String> getKeyRelFieldName() {
        return keyRelFieldName;
    }

    public void setKeyRelFieldName(Map<String, String> keyRelFieldName) {
        this.keyRelFieldName = keyRelFieldName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public void saveByDynamicObject(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        Set<Field> allField = new HashSet<>(Arrays.asList(fields));

        // Keeps only DataSet columns that appear in the bill's property map. Other columns are
        // ignored.
        Set<String> insertField =
            allField.stream().map(Field::getName).filter(o -> keyRelFieldName.containsKey(o)).collect(Collectors.toSet());

        // Every batch runs under this one handle, so a failure in a later batch marks the whole
        // handle for rollback.
        try (TXHandle h = TX.required()) {
            try {
                List<DynamicObject> values = new LinkedList<>();
                for (Row row : dataSet) {
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(billNumber);
                    for (String field : insertField) {
                        IDataEntityProperty findProperty = dataEntityType.findProperty(field);
                        // Multi-basedata properties take a comma-separated string and need their
                        // collection filled in, not a direct set.
                        if (findProperty instanceof MulBasedataProp) {
                            setMulBasedataVal(field, row, temp);
                        } else {
                            temp.set(field, row.get(field));
                        }
                    }
                    values.add(temp);
                    // Flushes every 10000 objects. For example, 25000 rows save as 10000, 10000,
                    // and then 5000 after the loop.
                    if (values.size() >= 10000) {
                        executeBatch(values);
                        values.clear();
                    }
                }
                if (values.size() > 0) {
                    executeBatch(values);
                }
            } catch (Throwable e1) {
                h.markRollback();
                throw e1;
            }
        }
    }

    /**
     * A null or empty value leaves the collection empty. Otherwise each comma-separated part
     * becomes one new entry whose `fbasedataid` is that part as a string, so "101,102" adds two
     * entries.
     */
    private void setMulBasedataVal(String field, Row row, DynamicObject obj) {
        String mulVal = row.getString(field);
        DynamicObjectCollection mulBasedata = obj.getDynamicObjectCollection(field);
        if (StringUtils.isNotEmpty(mulVal)) {
            String[] valArr = mulVal.split(",");
            for (String val : valArr) {
                DynamicObject addNew = mulBasedata.addNew();
                addNew.set("fbasedataid", val);
            }
        }
    }

    private void executeBatch(List<DynamicObject> values) {
        SaveServiceHelper.save(values.toArray(new DynamicObject[] {}));
    }

    /**
     * Properties whose mapped column name is blank are logged and left out of both the column list
     * and the placeholders.
     */
    public void save(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        Set<Field> allField = new HashSet<>(Arrays.asList(fields));

        Set<String> insertField =
            allField.stream().map(Field::getName).filter(o -> keyRelFieldName.containsKey(o)).collect(Collectors.toSet());

        StringBuilder sqlsb = new StringBuilder();
        sqlsb.append("insert into ");
        sqlsb.append(tableName);
        sqlsb.append("(");
        List<String> list = new LinkedList<>();
        List<String> list2 = new LinkedList<>();
        // `insertField` is iterated again, unchanged, for each row below, so the value positions
        // follow this same order.
        for (String field : insertField) {
            String filedName = keyRelFieldName.get(field);
            if (StringUtils.isNotBlank(filedName)) {
                list.add(filedName);
                list2.add("?");
            } else {
                logger.info(String.format("skip filed '%s'", field));
            }
        }
        sqlsb.append(String.join(",", list)).append(")values ( ").append(String.join(",", list2)).append(")");

        String sql = sqlsb.toString();

        try (TXHandle h = TX.required()) {
            try {
                List<Object[]> sqlParams = new LinkedList<>();
                int size = 0;
                Object temp;
                for (Row row : dataSet) {
                    size++;
                    Object[] val = new Object[list.size()];
                    int i = 0;
                    for (String field : insertField) {
                        // Applies the same blank-column skip as the header, which keeps `i`
                        // aligned with the column list.
                        if (!StringUtils.isNotBlank(keyRelFieldName.get(field))) {
                            continue;
                        }
                        temp = row.get(field);
                        // A null value is replaced by the property's metadata default.
                        if (temp == null) {
                            temp = getDefaultValue(field);
                        }
                        val[i] = temp;
                        i++;
                    }
                    sqlParams.add(val);
                    // `size` counts rows since the last flush. Every 100000 rows the batch is
                    // executed, the list is cleared and the count restarts.
                    if (size >= 100000) {
                        dbExecuteBatch(sql, sqlParams);
                        sqlParams.clear();
                        size = 0;
                    }
                }
                if (sqlParams.size() > 0) {
                    dbExecuteBatch(sql, sqlParams);
                }
            } catch (Throwable e1) {
                h.markRollback();
                throw e1;
            }
        }
    }

    /**
     * Falls back to "" when no metadata is loaded or the property is not a `DynamicProperty`.
     */
    private Object getDefaultValue(String field) {
        if (this.dataEntityType == null) {
            return "";
        }
        IDataEntityProperty findProperty = dataEntityType.findProperty(field);
        if (findProperty instanceof DynamicProperty) {
            return ResourceFieldUtil.getMetaDataFieldDefaultValue((DynamicProperty)findProperty);
        }

        return "";
    }

    private void dbExecuteBatch(String updateSeqSql, List<Object[]> updateList) {
        DB.executeBatch(DBRoute.of("scm"), updateSeqSql, updateList);
    }

}
