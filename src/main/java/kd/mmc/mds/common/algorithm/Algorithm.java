/*
 * Loads an algorithm definition and turns the source bill's rows into one grouped result dataset,
 * built up one field configuration at a time. `process` calls `init`, queries the source rows and
 * collapses them to distinct combinations of the common-group and maximum-dimension fields, which
 * form the "head". Each source configuration aggregates the raw rows through a field handler and
 * left-joins the result onto head. Each destination configuration then works on head itself,
 * either the same way or as a plain computed column. `finishField` tracks which columns head
 * currently carries, and `init` resets it at the start of each run.
 */
package kd.mmc.mds.common.algorithm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.algorithm.db.AlgorithmDBHelper;
import kd.mmc.mds.common.algorithm.db.DataSetSaver;
import kd.mmc.mds.common.algorithm.handle.AbstractFieldHandler;
import kd.mmc.mds.common.algorithm.handle.impl.StandardGroupFieldHandler;
import kd.mmc.mds.common.algorithm.model.AlgorithmDef;
import kd.mmc.mds.common.algorithm.model.FieldConfig;
import kd.mmc.mds.common.algorithm.reader.AlgorithmDefReader;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;

/**
 * 算法解析类，按配置的内容对来源单据数据进行分组计算
 */
public class Algorithm {

    /**
     * 算法定义Id
     */
    private Long algorithmDefId;

    /**
     * 算法定义单据对象
     */
    private AlgorithmDef algorithmDef;

    /**
     * 来源单据标识
     */
    private String srcBillNumber;

    /**
     * 来源单据最大粒度
     */
    private String[] maxDimension;

    /**
     * 源字段配置集合
     */
    private List<FieldConfig> srcFieldConfList;

    /**
     * 目标字段配置集合
     */
    private List<FieldConfig> destFieldConfList;

    /**
     * 计算过程总的粒度
     */
    private Set<String> finishField;

    /**
     * 表的公共分组配置
     */
    private String[] commonGroup;

    /**
     * Set by `init`, so it stays null until `init` or `process` has run.
     */
    private String destBillNumber;

    public String getDestBillNumber() {
		return destBillNumber;
	}

	/**
	 * The `commonGroup` columns become part of the grouping dimensions and, for handlers that
	 * request it, part of every join key.
	 */
	public Algorithm(Long algorithmDefId, String[] commonGroup) {
        this.algorithmDefId = algorithmDefId;
        this.commonGroup = commonGroup;
    }

    /**
     * Rebuilds all derived state from the definition and empties `finishField`. `maxDimension` is
     * the duplicate-free union of `commonGroup` and the source maximum dimension, and its order
     * comes from a HashSet.
     */
    public void init() {
        algorithmDef = AlgorithmDefReader.read(algorithmDefId);
        finishField = new HashSet<>(16);
        srcBillNumber = algorithmDef.getSrcDef().getBillNumber();
        Set<String> maxDimensionSet = new HashSet<>(16);
        maxDimensionSet.addAll(Arrays.asList(commonGroup));
        maxDimensionSet.addAll(algorithmDef.getSrcDef().getMaxDimension());
        maxDimension = maxDimensionSet.toArray(new String[] {});
        srcFieldConfList = algorithmDef.getSrcDef().getFieldConfList();
        destFieldConfList = algorithmDef.getDestDef().getFieldConfList();
        destBillNumber = algorithmDef.getDestDef().getBillNumber();
    }

    /**
     * 处理过程，全量处理
     * 
     * @throws Exception
     */
    public DataSet process() throws Exception {
        // Passes empty filters, no ordering and a top of -1 straight through to the source query.
        return process(new QFilter[] {}, null, -1);
    }

    /**
     * 处理过程
     * 
     * @throws Exception
     */
    public DataSet process(QFilter[] qFilters, String orderBys, int top) throws Exception {
        // `init` must come first, because `srcBillNumber`, `maxDimension` and the configuration
        // lists read below all come from it.
        init();
        // 构建查询字段集合
        String selectField = AlgorithmDBHelper.buildSelectField(algorithmDef);
				DataSet mainDataSet = QueryServiceHelper.queryDataSet(Algorithm.class.getName(), srcBillNumber,
						selectField, qFilters, orderBys, top);
				// A common-group column the query did not return is added as a null column, so
				// grouping and joins on it still resolve. For example, if "org" is missing, every
				// row groups under a null org.
				for (String field : commonGroup) {
					if (!MdsAlgoUtils.existField(mainDataSet.getRowMeta(), field)) {
						mainDataSet = mainDataSet.addNullField(field);
					}
				}
        // 计算公共字段对应的单据明细粒度
        DataSet head = mainDataSet.copy().groupBy(maxDimension).finish();
        // 同步已经完成的字段维度
        finishField.addAll(Arrays.asList(maxDimension));
        // Each source configuration aggregates from its own copy of the raw rows, not from head.
        for (FieldConfig config : srcFieldConfList) {
            head = calcGroup(head, mainDataSet.copy(), config);
        }
        // Destination configurations read head, so a later one can use columns produced by earlier
        // ones, and list order matters.
        for (FieldConfig config : destFieldConfList) {
            String[] dimension = config.getDimension();
            if (dimension != null && dimension.length > 0) {
                head = calcGroup(head, head.copy(), config);
            } else if (config.isCustomFieldHandler()) {
                head = calcGroup(head, head.copy(), config);
            } else {
                head = calc(head, config);
            }
        }
        return head;
    }

    /**
     * Adds a single computed column by selecting every finished field plus " calculate as fieldId
     * ". For example, "qty*price" with fieldId "amount" yields " qty*price as amount ". If
     * "amount" already exists, the old column is dropped and the new expression replaces it.
     */
    private DataSet calc(DataSet head, FieldConfig config) {
        String fieldId = config.getFieldId();
        String calculate = config.getCalculate();
        String exprStr = buildExprStr(new String[] {fieldId}, new String[] {calculate});
        Set<String> curFiled = new HashSet<>();
        curFiled.addAll(finishField);
        if (finishField.contains(fieldId)) {
            curFiled.remove(fieldId);
        }
        curFiled.add(exprStr);
        finishField.add(fieldId);
        return head.select(curFiled.toArray(new String[] {}));
    }

    /**
     * The handler turns the input into a child dataset. That dataset is left-joined onto head on
     * the common group (when the handler asks for it) and then on the handler's join fields. Head
     * rows with no match keep null calc fields. Old head columns that share a calc field's name
     * are excluded, so the child's values take their place.
     */
    private DataSet calcGroup(DataSet head, DataSet mainDataSet, FieldConfig config) throws Exception {
        // 获取字段处理器
        AbstractFieldHandler handler = getFieldHandler(config);
        DataSet childDataSet = handler.process(mainDataSet);
        String[] joinField = handler.getJoinField();
        String[] calcField = handler.getCalcField();
        boolean joinCommon = handler.isJoinCommon();

        JoinDataSet join = head.leftJoin(childDataSet);
        if (joinCommon) {
            for (String field : commonGroup) {
                join = join.on(field, field);
            }
        }
        for (String field : joinField) {
            join = join.on(field, field);
        }
        Set<String> calc = new HashSet<>(16);
        calc.addAll(Arrays.asList(calcField));
        // 新增了新字段，head的底板克隆后，需要移除掉与新增字段相同的旧字段
        Set<String> curFinishField = finishField.stream().filter(o -> !calc.contains(o)).collect(Collectors.toSet());
        // Records the new columns only after `curFinishField` is built, so they are not taken from
        // the left side of the join.
        finishField.addAll(Arrays.asList(calcField));
        return join.select(curFinishField.toArray(new String[] {}), calcField).finish();
    }

    /**
     * 最终处理结果保存操作，将结果集保存到DB
     * 
     * @param dataSet 计算结果集
     */
    public void toDB(DataSet dataSet) {
        DataSetSaver saver = new DataSetSaver(destBillNumber);
        saver.init();
        saver.saveByDynamicObject(dataSet);
    }

    /**
     * For a custom handler, the `calculate` text is a class name that is instantiated with its
     * no-arg constructor. A class that is not an `AbstractFieldHandler` raises `KDBizException`,
     * and loading errors propagate. Both kinds of handler receive the same common group,
     * dimension, field and expression.
     */
    private AbstractFieldHandler getFieldHandler(FieldConfig config) throws Exception {
        String[] dimension = config.getDimension();
        String[] expr = new String[] {config.getCalculate()};
        String[] fieldId = new String[] {config.getFieldId()};

        AbstractFieldHandler handler;

        if (config.isCustomFieldHandler()) {
            String pluginName = config.getCalculate();
            Class<?> clazz = Class.forName(pluginName);
            Object task = clazz.newInstance();
            if (!(task instanceof AbstractFieldHandler)) {
                throw new KDBizException(ResManager.loadKDString("插件类型错误。", "Algorithm_0", "mmc-mds-common", new Object[0]));
            }
            handler = (AbstractFieldHandler)task;
        } else {
            handler = new StandardGroupFieldHandler();
        }
        handler.setCommonGroup(commonGroup);
        handler.setDimension(dimension);
        handler.setFieldId(fieldId);
        handler.setExpr(expr);
        return handler;
    }

    /**
     * Pairs expressions with field ids up to the shorter array's length and joins the pairs with
     * commas.
     */
    private String buildExprStr(String[] fieldId, String[] expr) {
        int length = Math.min(fieldId.length, expr.length);
        String[] exprArr = new String[length];
        for (int i = 0; i < length; i++) {
            StringBuilder sb = new StringBuilder(" ");
            sb.append(expr[i]);
            sb.append(" as ");
            sb.append(fieldId[i]);
            sb.append(" ");
            exprArr[i] = sb.toString();
        }
        return String.join(",", exprArr);
    }

    /**
     * Runs a complete `process` limited to one row and closes the result. Any exception has its
     * stack trace appended to `errMsg` and makes the method return false.
     */
    public boolean validation(StringBuilder errMsg) {
        boolean flag = true;
        init();

        try {
            process(new QFilter[] {}, null, 1).close();
        } catch (Exception e) {
            errMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
            flag = false;
        }

        return flag;
    }

}
