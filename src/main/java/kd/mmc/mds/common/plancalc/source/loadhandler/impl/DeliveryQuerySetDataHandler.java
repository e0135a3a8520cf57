/*
 * Turns the delivery records of the source named on a calc-set bill into plan rows of material,
 * unit, date and quantity; mds_rplancal bills name it in sourcename, other bills in forecast. Rows
 * are renamed from the delivery query, cut at the outlook date, then reshaped by the bill's
 * processmode. Mode 0 moves every date into the current year, while modes 1 and 3 total each
 * material and unit and spread that total over a list of period dates. Mode 3 first keeps only the
 * rows inside the history event window. Unit precision is then joined in, dates go through
 * DayTransformMapFunction, and key columns this source lacks are added as 0.
 */
package kd.mmc.mds.common.plancalc.source.loadhandler.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;
import kd.mmc.mds.common.plancalc.source.loadhandler.LoadDataHandler;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.mservice.algox.DayTransformMapFunction;

/**
 * @类描述 需求域取数器
 */
public class DeliveryQuerySetDataHandler implements LoadDataHandler {

    private Date outlookDate;

    /**
     * Primary key of the calc-set bill, loaded from cache together with entityName at the start of
     * loadData.
     */
    private Object id;
    private String entityName;

    public DeliveryQuerySetDataHandler(Object id, String entityName, Date outlookDate) {
        this.id = id;
        this.entityName = entityName;
        this.outlookDate = outlookDate;
    }

    @Override
    public DataSetX loadData(JobSession jobSession) {
        DynamicObject calcSet = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
        Object sourcenameId = 0l;
        if ("mds_rplancal".equals(entityName)) {
            sourcenameId = calcSet.getDynamicObject("sourcename").getPkValue();
        } else {
            sourcenameId = calcSet.getDynamicObject("forecast").getPkValue();
        }

        // Delivery rows carry materiel, unit, deliverydate and qty; the map below renames them to
        // the plan column names as value as key.
        DeliveryQueryManger deliveryQueryManger = DeliveryQueryManger.create(sourcenameId);
        DataSet dataSet = deliveryQueryManger.queryDeliverySet(null);

        Map<String, String> mdsDataRelFn = new HashMap<>(16);
        mdsDataRelFn.put("fmaterialid", "materiel");
        mdsDataRelFn.put("fbaseunitid", "unit");
        mdsDataRelFn.put("fdatenode", "deliverydate");
        mdsDataRelFn.put("ffcqty", "qty");

        String selectFields = mdsDataRelFn.entrySet().stream().map(entry -> entry.getValue() + " as " + entry.getKey()).collect(Collectors.joining(","));
        // Rows without a delivery date are dropped before any date arithmetic.
        dataSet = dataSet.select(selectFields).filter("fdatenode is not null");

        String processMode = calcSet.getString("processmode");
        // A null outlookDate keeps every dated row; otherwise rows after it are removed, and rows
        // on the outlook date itself are kept.
        if (outlookDate != null) {
            dataSet = dataSet.filter(new FilterFunction(){
                @Override
                public boolean test(Row row) {
                    // 如果行中有null值，则会返回为false

                    Date fdatenode = row.getDate("fdatenode");

                    return (fdatenode != null && fdatenode.compareTo(outlookDate) <= 0);
                }
            });
        }
        // Current time: it supplies the year for mode 0 and the default forecast start for mode 1.
        Calendar c = Calendar.getInstance();
        // Mode 0 keeps every row and its month and day, replacing only the year with the one taken
        // from c.
        if ("0".equals(processMode)) {
            // 将日期的年份替换为当年
            dataSet = dataSet.updateField("fdatenode", "Date(" + c.get(Calendar.YEAR) + ",Month(fdatenode),Day(fdatenode))");
        } else if ("1".equals(processMode) || "3".equals(processMode)) {

            List<Date> dateList = new ArrayList<>(16);
            if ("1".equals(processMode)) {
                dateList = getDates(calcSet, c);
                // getDates returns no dates when periods is zero or negative, and that case is
                // rejected here.
                if (dateList.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("预测期数有误，请检查期数设置。", "DeliveryQuerySetDataHandler_3", "mmc-mds-common", new Object[0]));
                }
            } else if ("3".equals(processMode)) {
                // 获取单据上历史事件和预测事件
                DynamicObject hisevent = calcSet.getDynamicObject("hisevent");
                DynamicObject fcevent = calcSet.getDynamicObject("fcevent");
                if (hisevent == null) {
                    throw new KDBizException(ResManager.loadKDString("历史事件未定义。", "DeliveryQuerySetDataHandler_0", "mmc-mds-common", new Object[0]));
                }
                if (fcevent == null) {
                    throw new KDBizException(ResManager.loadKDString("预测事件未定义。", "DeliveryQuerySetDataHandler_1", "mmc-mds-common", new Object[0]));
                }
                // History filtering runs before the totals below, so only deliveries inside the
                // history event feed the spread.
                dataSet = filterHisData(dataSet, hisevent);

                fcevent = BusinessDataServiceHelper.loadSingle(fcevent.getPkValue(), "mds_event");
                Date startdate = fcevent.getDate("startdate");
                Date enddate = fcevent.getDate("enddate");
                // The dates between the forecast event's start and end become the periods over
                // which each total is spread.
                dateList = DateUtil.getBetweenDates(startdate, enddate);

                if (dateList.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("预测日期有误，请检查预测事件未定义。", "DeliveryQuerySetDataHandler_2", "mmc-mds-common", new Object[0]));
                }

            }

            final List<Date> dateList2 = dateList;
            // 均分并处理尾差
            mdsDataRelFn.put("fmaterialid", "materiel");
            mdsDataRelFn.put("fbaseunitid", "unit");
            mdsDataRelFn.put("fdatenode", "deliverydate");
            mdsDataRelFn.put("ffcqty", "qty");
            // Gives one row per material and unit with the summed quantity; the max date only
            // keeps fdatenode in the grouped layout, because each emitted row replaces it with a
            // period date.
            dataSet = dataSet.groupBy(new String[]{"fmaterialid", "fbaseunitid"}).sum("ffcqty").max("fdatenode").finish();
            // The grouped layout is reused as the result meta, so the arrays collected below must
            // follow its column order of material, unit, quantity and date.
            RowMeta rowMeta = dataSet.getRowMeta();
            dataSet = dataSet.reduceGroup(new ReduceGroupFunctionWithCollector() {
                @Override
                public void reduce(Iterator<Row> it, Collector collector) {
                    BigDecimal periods = BigDecimal.valueOf(dateList2.size());

                    while (it.hasNext()) {
                        Row row = it.next();
                        Long fmaterialid = row.getLong("fmaterialid");
                        Long fbaseunitid = row.getLong("fbaseunitid");
                        BigDecimal qty = row.getBigDecimal("ffcqty");
                        // 加载单位的精度设置
                        DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(fbaseunitid, "bd_measureunits");
                        int precision = unit.getInt("precision");
                        String precisionaccount = unit.getString("precisionaccount");
                        // precisionaccount 2 rounds each share down, 3 rounds it up, and any other
                        // value rounds half up, at the unit's precision.
                        RoundingMode roundingMode = RoundingMode.HALF_UP;
                        if ("2".equals(precisionaccount)) {
                            roundingMode = RoundingMode.DOWN;
                        } else if ("3".equals(precisionaccount)) {
                            roundingMode = RoundingMode.UP;
                        }
                        // Per-period share: qty 10 over 4 periods at precision 0 rounding up gives
                        // 3.
                        BigDecimal newQty = qty.divide(periods, precision, roundingMode);
                        BigDecimal balance = qty;

                        // 投放单位需要有尾差处理
                        for (int i = 0; i < dateList2.size(); i++) {
                            // 每期的数量 等于余额可以分配则直接分配，若余额不足余额占用余额
                            if (BigDecimal.ZERO.compareTo(balance) > 0) {
                                // A negative total leaves balance below zero from the start, so
                                // every period gets 0.
                                newQty = BigDecimal.ZERO;
                            } else if (newQty.compareTo(balance) > 0) {
                                // When the share exceeds what is left, it is capped and later
                                // periods get 0: shares of 3 against a total of 10 give 3, 3, 3,
                                // 1.
                                newQty = balance;
                            } else if (i == dateList2.size() - 1) {
                                // 做最后一起保底分配，将剩余的尾差全部处理到最后一期
                                newQty = balance;
                            }

                            // With half-up rounding, 10 over 3 periods at precision 2 gives 3.33
                            // and 3.33, and the last period takes the 3.34 left, so for a
                            // non-negative total the shares add back to it exactly.
                            balance = balance.subtract(newQty);
                            // Each output row pairs a share with the i-th period date in place of
                            // the grouped max date.
                            collector.collect(new Object[]{fmaterialid, fbaseunitid, newQty, dateList2.get(i)});
                        }
                    }

                }

                @Override
                public RowMeta getResultRowMeta() {
                    return rowMeta;
                }
            });


        }

        // The quota path groups and rounds on the unit's precision, which the other sources select.
        DataSet unitDataSet = QueryServiceHelper.queryDataSet("deliveryUnit", "bd_measureunits", "id as unitid,precision as fprecision,precisionaccount as fprecisionaccount", null, null);
        // The left join keeps rows whose unit has no bd_measureunits record, with null precision
        // columns; the select keeps every current column and appends the two unit ones.
        dataSet = dataSet.leftJoin(unitDataSet).on("fbaseunitid", "unitid").select(dataSet.getRowMeta().getFieldNames(), new String[]{"fprecision", "fprecisionaccount"}).finish();
        DataSetInput dataSetInput = new DataSetInput(dataSet);
        DataSetX dataSetX = jobSession.fromInput(dataSetInput);

        // 处理日期标准化
        dataSetX = dataSetX.map(new DayTransformMapFunction(dataSetX.getRowMeta(), "fdatenode"));
        // Columns this source has no value for are filled with 0, so rows carry the id and
        // fprodorg columns that the other loaders here select.
        dataSetX = dataSetX.addFields(new Field[]{
                new Field("id", DataType.LongType),
                new Field("fprodorg", DataType.LongType),
                new Field("fconfigid", DataType.LongType),
                new Field("fplanscope", DataType.LongType),
                new Field("fauxpropertyid", DataType.LongType),
                new Field("fprojectid", DataType.LongType)}, new Object[]{
                0L, 0L, 0L, 0L, 0L, 0L
        });
        return dataSetX;
    }

    /**
     * Keeps rows dated from the history event's start instant up to, but not including, one day
     * after its end date, so the whole end day counts.
     */
    private static DataSet filterHisData(DataSet dataSet, DynamicObject hisevent) {

        hisevent = BusinessDataServiceHelper.loadSingle(hisevent.getPkValue(), "mds_event");
        Date hisstartdate = hisevent.getDate("startdate");
        Date hisenddate = hisevent.getDate("enddate");
        long hisstartTimeMillis = 0;
        // A missing start leaves the lower bound at epoch 0, so every later date passes it.
        if (hisstartdate != null) {
            hisstartTimeMillis = hisstartdate.getTime();
        }
        long hisendTimeMillis = 0;
        if (hisenddate != null) {
            hisendTimeMillis = hisenddate.getTime();
            // Adds 86,400,000 ms, one day, so that the strict < below still admits the entire end
            // day.
            hisendTimeMillis = hisendTimeMillis + 60 * 60 * 24 * 1000;
        }
        // Effectively final copies are needed for use inside the anonymous filter.
        long finalHisstartTimeMillis = hisstartTimeMillis;
        long finalHisendTimeMillis = hisendTimeMillis;
        dataSet = dataSet.filter(new FilterFunction(){
            @Override
            public boolean test(Row row) {
                // 如果行中有null值，则会返回为false

                Date fdatenode = row.getDate("fdatenode");
                if (fdatenode != null) {
                    long timeMillis = fdatenode.getTime();
                    return timeMillis >= finalHisstartTimeMillis && timeMillis < finalHisendTimeMillis;
                }
                return false;
            }
        });
        return dataSet;
    }

    /**
     * 获取周期内的时间
     *
     * @param calcSet 界面数据实体
     * @param c       当前时间的 calendar
     * @return java.util.List<java.util.Date>
     */
    private static List<Date> getDates(DynamicObject calcSet, Calendar c) {
        String cycle = calcSet.getString("cycle");
        int periods = calcSet.getInt("periods");
        Date fcstartdate = calcSet.getDate("fcstartdate");
        if (fcstartdate == null) {
            fcstartdate = c.getTime();
        }

        // The default step is one week. Cycle 0 aligns the start to that week's Monday, and cycle
        // 1 aligns it to the first of its month and steps by month. Any other cycle keeps the
        // start date and steps weekly.
        int calendarField = Calendar.WEEK_OF_YEAR;
        if ("0".equals(cycle)) {
            // 规划周期当前周内第一天
            fcstartdate = DateUtil.getTheWeekStart(fcstartdate, Calendar.MONDAY);
        } else if ("1".equals(cycle)) {
            // 规划周期当前月第一天
            fcstartdate = DateUtil.getMonthOffset(fcstartdate, "Mbeg");
            calendarField = Calendar.MONTH;
        }
        Calendar startc = Calendar.getInstance();
        startc.setTime(fcstartdate);

        // 设置时分秒为0
        startc.set(Calendar.HOUR_OF_DAY, 0);
        startc.set(Calendar.MINUTE, 0);
        startc.set(Calendar.SECOND, 0);
        startc.set(Calendar.MILLISECOND, 0);

        // Collects periods dates from the aligned start: cycle 1 with periods 3 gives the first
        // day of the start month and of the next two months, and periods of 0 or less gives an
        // empty list.
        List<Date> dateList = new ArrayList<>(16);
        for (int i = 0; i < periods; i++) {
            dateList.add(startc.getTime());
            startc.add(calendarField, 1);
        }
        return dateList;
    }
}
