/*
 * Matches one material's DPS allocation results against the setoff report rows of a setoff scheme
 * and saves each pairing as an mds_dpsfnresult record. handlerRequest queries both sources only
 * when the setoff scheme id is positive. createDPSFNResult groups the rows by "bill number#entry
 * sequence" into lists held in two JSONObjects. createDPSFNDetails then sorts each group and
 * allocates quantities greedily, overwriting MATEQTY and SETOFFQTY in those shared lists with what
 * remains. createDPSFNDetail builds one record per match, leftover or unpaired row, and every
 * record is saved in a single call at the end.
 */
package kd.mmc.mds.common.dspsite.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.dspsite.AbstractDPSSiteCalcHandler;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.util.SliceUtil;

public class DPSSiteFNReleResultGatherHandler extends AbstractDPSSiteCalcHandler {

    private Log logger = LogFactory.getLog(DPSSiteFNReleResultGatherHandler.class);

    @Override
    protected void handlerRequest(DPSSiteMaterialBO bo) {
        Long fnid = bo.getFnschemeid();
        Long schemeid = bo.getSiteschemeid();
        Long materialid = bo.getMaterialid();
        logger.info("进入冲减关联DPS运算：冲减方案ID" + fnid + ";DPS方案ID:" + schemeid);
        bo.getLogger().createStepLog(false,
                ResManager.loadKDString("正在整理冲减和日生产计划对比结果数据。", "DPSSiteFNReleResultGatherHandler_0", "mmc-mds-common", new Object[0]), "", "");
        // With a setoff scheme id of zero or below, nothing is queried or saved, and only the two
        // step logs are written.
        if (fnid.compareTo(0L) > 0) {
            QFilter filter = new QFilter("setid.id", "=", fnid);
            filter.and("srcmaterialid.id", "=", materialid);
            // Setoff rows are restricted to this setoff scheme and to the material as source
            // material, so every grouped row belongs to the current material.
            DynamicObjectCollection fnColls = QueryServiceHelper.query("mds_fnreport", "sno,rowno,unitid.id,setoffqty,kqdate,salremainqty,isqtysetoff", new QFilter[]{filter});
            filter = new QFilter("siteschemedef.id", "=", schemeid);
            filter.and(new QFilter("material.id", "=", materialid));
            // DPS rows come from the allocation results of this site scheme for the same material,
            // and they are matched by bill number and sequence against the setoff rows.
            DynamicObjectCollection dpsColls = QueryServiceHelper.query("mds_dpsallocresult", "number,orderseq,baseunit.id,mateqty,orgsite.id", new QFilter[]{filter});
            createDPSFNResult(bo, dpsColls, fnColls);
        }
        bo.getLogger().createStepLog(false,
                ResManager.loadKDString("结束整理冲减和日生产计划对比结果数据。", "DPSSiteFNReleResultGatherHandler_1", "mmc-mds-common", new Object[0]), "", "");

    }

    /**
     * 按单号#分录序号分组整理dps和冲减数据，再生成最终的数据
     * @param bo
     * @param dpsColls
     * @param fnColls
     */
    private void createDPSFNResult(DPSSiteMaterialBO bo, DynamicObjectCollection dpsColls, DynamicObjectCollection fnColls) {
            // Each value is a List of row objects, so several DPS rows sharing a bill number and
            // sequence stay in query order under one key.
            JSONObject dpsobjAll = new JSONObject();//所有的dps，key=单号#分录序号
            // This set collects keys from both sources, so a key present in only one map still
            // gets its DPS-only or setoff-only records.
            Set<String>snoAllSet = new HashSet<>();
            if(dpsColls != null){
                for(DynamicObject dpsobj:dpsColls){
                    BigDecimal mateqty = dpsobj.getBigDecimal("mateqty");
                    Long orgsiteid = dpsobj.getLong("orgsite.id");
                    String billno = dpsobj.getString("number");
                    String orderseq = dpsobj.getString("orderseq");
                    Long baseunitid = dpsobj.getLong("baseunit.id");
                    String key = billno + "#" +orderseq;
                    snoAllSet.add(key);

                    List<JSONObject>value = (List<JSONObject>)dpsobjAll.get(key);
                    JSONObject tmpObj = new JSONObject();
                    tmpObj.put("BILLNO",billno);
                    tmpObj.put("SEQ",orderseq);
                    tmpObj.put("MATEQTY",mateqty);
                    // OLDMATEQTY keeps the queried demand, because MATEQTY is overwritten with the
                    // remaining demand during matching, while the saved record reports the
                    // original.
                    tmpObj.put("OLDMATEQTY",mateqty);
                    tmpObj.put("ORGSITE",orgsiteid);
                    tmpObj.put("BASEUNIT",baseunitid);
                    if(value!=null && value.size()>0){
                        value.add(tmpObj);
                        dpsobjAll.put(key,value);
                    }else{
                        List<JSONObject>array = new ArrayList<>();
                        array.add(tmpObj);
                        dpsobjAll.put(key,array);
                    }
                }
            }

            JSONObject fnobjAll = new JSONObject();//所有的fnobj，key=单号#分录序号
            if(fnColls!=null) {
                for(DynamicObject fnobj:fnColls){
                    BigDecimal setoffqty = fnobj.getBigDecimal("setoffqty");//冲减数量
                    BigDecimal salremainqty = fnobj.getBigDecimal("salremainqty");//剩余销售数量
                    Date kddateD = fnobj.getDate("kqdate");
                    // The available date is held as epoch milliseconds, because createDPSFNDetail
                    // treats 0 as "no setoff date".
                    Long kddate = kddateD.getTime();//可用日期
                    String billno = fnobj.getString("sno");
                    String orderseq = fnobj.getString("rowno");//分录序号
                    Long baseunit = fnobj.getLong("unitid.id");//基本单位id
                    Object isqtysetoff = fnobj.get("isqtysetoff");//是否冲减
                    String key = billno + "#" +orderseq;
                    // A setoff row is dropped only when both its bill number and its sequence are
                    // empty. DPS rows get no such check.
                    if(StringUtils.isEmpty(billno) && StringUtils.isEmpty(orderseq))
                        continue;
                    snoAllSet.add(key);
                    List<JSONObject>value = (List<JSONObject>)fnobjAll.get(key);
                    JSONObject tmpObj = new JSONObject();
                    tmpObj.put("BILLNO",billno);
                    tmpObj.put("SEQ",orderseq);
                    tmpObj.put("SETOFFQTY",setoffqty);
                    // As with OLDMATEQTY, this keeps the original setoff quantity for the saved
                    // fnqty, while SETOFFQTY shrinks as it is consumed.
                    tmpObj.put("OLDSETOFFQTY",setoffqty);
                    tmpObj.put("KQDATE",kddate);
                    tmpObj.put("BASEUNIT",baseunit);
                    tmpObj.put("SALREMAINQTY",salremainqty);
                    tmpObj.put("ISQTYSETOFF",isqtysetoff);
                    if(value!=null && value.size()>0){
                        value.add(tmpObj);
                        fnobjAll.put(key,value);
                    }else{
                        List<JSONObject>array = new ArrayList<>();
                        array.add(tmpObj);
                        fnobjAll.put(key,array);
                    }
                }
            }
            createDPSFNDetails(bo,snoAllSet,dpsobjAll,fnobjAll);
    }

    /**
     * 计算结果保存
     * 排序方案：dps按照需求数量排序；日生产计划（冲减）按照可用日期、冲减数量排序
     *          冲减与DPS方案都存在的情况下：
     *               1、有多少冲减算多少DPS；
     *          冲减与DPS方案只存在其一的情况下：
     *               2、有多少DPS写多少行，冲减空着，保存一份；
     *               3、有多少冲减写多少行，DPS空着，保存一份；
     *          单号#分录序号相同的情况下，可能 dps小于日生产计划（冲减），dps大于日生产计划（冲减），dps等于日生产计划（冲减），三者选其一
     *             例如：
     *                 3.1、dps=10，冲减=20，匹配结果为10，剩余冲减：20-10=10；（小于日生产计划（冲减））
     *                 3.2 dps=20，冲减=10，匹配结果为10，剩余dps:20-10=10；（大于日生产计划（冲减））
     *                 3.3 dps=10，冲减=10，匹配结果为10，剩余为0；
     *      dps有剩余数量时，单独写一行不带冲减的结果；
     *      冲减有剩余数量时，继续与剩余的dps匹配；
     * @param bo
     * @param snoAllSet
     * @param dpsobjAll
     * @param fnobjAll
     */
    private void createDPSFNDetails(DPSSiteMaterialBO bo, Set<String>snoAllSet, JSONObject dpsobjAll, JSONObject fnobjAll) {
        // One ORM creates all new records, and they collect in results until the single save
        // below.
        ORM orm = ORM.create();
        List<DynamicObject> results = new ArrayList<>();
        for(String key:snoAllSet){
            List<JSONObject>dpsList = (List<JSONObject>)dpsobjAll.get(key);
            List<JSONObject>fnList = (List<JSONObject>)fnobjAll.get(key);
            // The sort orders decide consumption: DPS rows are taken in MATEQTY order, and setoff
            // rows in available date, then setoff quantity order.
            if(dpsList!=null && dpsList.size()>0)
                SliceUtil.sortBigDecimal(dpsList,"MATEQTY");
            if(fnList!=null && fnList.size()>0)
                SliceUtil.sortComposeColl(fnList,"KQDATE","SETOFFQTY");
            // With only setoff rows, each one is saved at its full setoff quantity. The setoff
            // object serves as both sources, so number, sequence and unit come from it, and the
            // plant is 0.
            if(dpsList==null &&fnList!=null){//没有dps，需要全部保存冲减纯数据
                for(JSONObject fnObj:fnList){
                    BigDecimal fnqty = fnObj.getBigDecimal("SETOFFQTY");
                    Long kqdate = fnObj.getLong("KQDATE");//冲减日期
                    results.add(createDPSFNDetail(bo,orm,fnObj, fnObj, fnqty, 0L,kqdate));
                }
            }else if(dpsList!=null && fnList==null){//没有冲减，需要全部保存dps纯数据
                for (JSONObject dpsObj : dpsList) {
                    BigDecimal meteqty = dpsObj.getBigDecimal("MATEQTY");
                    Long orgsiteid = dpsObj.getLong("ORGSITE");
                    results.add(createDPSFNDetail(bo,orm,dpsObj, null, meteqty, orgsiteid,0L));
                }
            }else {//dps和冲减都有的情况
                if (dpsList != null && dpsList.size() > 0) {
                    for (JSONObject dpsobj : dpsList) {
                        BigDecimal mateqty = dpsobj.getBigDecimal("MATEQTY");//需求数量
                        Long siteorgid = dpsobj.getLong("ORGSITE");//对应工厂
                        for (JSONObject fnobj : fnList) {
                            BigDecimal fnqty = fnobj.getBigDecimal("SETOFFQTY");//日生产计划（冲减）
                            BigDecimal salremainqty = fnobj.getBigDecimal("SALREMAINQTY");
                            BigDecimal oldsetoffqty = fnobj.getBigDecimal("OLDSETOFFQTY");
                            // The switch to the remaining sales quantity also rewrites
                            // OLDSETOFFQTY, so later DPS rows see a non-zero original and reuse
                            // the already-substituted SETOFFQTY. The issalremainqty flag is then
                            // saved on every record built from this row.
                            if(oldsetoffqty.compareTo(BigDecimal.ZERO)==0){//冲减数量为0时，改用剩余销售数量匹配，并标记为剩余销售数量
                                fnqty = salremainqty;
                                fnobj.put("OLDSETOFFQTY",salremainqty);
                                fnobj.put("SETOFFQTY",salremainqty);
                                fnobj.put("issalremainqty",true);//是否剩余销售数量
                            }
                            // Setoff rows already fully consumed by an earlier DPS row have
                            // SETOFFQTY 0 and are skipped here.
                            if (fnqty.compareTo(BigDecimal.ZERO) == 0)//日生产计划（冲减）数量为0也不做
                                continue;
                            if (mateqty.compareTo(BigDecimal.ZERO) <= 0) {//mateqty=0，跳出冲减循环
                                break;
                            }
                            Long kqdate = fnobj.getLong("KQDATE");//冲减日期
                            // Example: a demand of 20 against a setoff of 10 records 10, leaves 10
                            // of demand and zeroes the setoff. A demand of 10 against a setoff of
                            // 20 records 10, leaves 10 of setoff and zeroes the demand.
                            if (mateqty.compareTo(fnqty) >= 0) {//如果dps数量大于等于冲减数量
                                results.add(createDPSFNDetail(bo,orm,dpsobj, fnobj, fnqty, siteorgid,kqdate));
                                mateqty = mateqty.subtract(fnqty);
                                fnobj.put("SETOFFQTY", BigDecimal.ZERO);//剩余冲减数量为0
                            } else {//冲减大于dps
                                results.add(createDPSFNDetail(bo,orm,dpsobj, fnobj, mateqty, siteorgid,kqdate));
                                fnqty = fnqty.subtract(mateqty);
                                fnobj.put("SETOFFQTY", fnqty);//剩余数量=fnqty-mateqty;
                                mateqty = BigDecimal.ZERO;
                            }
                        }
                        // Writing back the remaining demand lets the second pass below see it. Any
                        // positive remainder also gets its own record, with no setoff and no date.
                        dpsobj.put("MATEQTY", mateqty);//需求剩余数量
                        if (mateqty.compareTo(BigDecimal.ZERO) > 0){//如果mateqty还有剩余数量
                            results.add(createDPSFNDetail(bo,orm,dpsobj, null, mateqty, siteorgid,0L));
                        }
                    }
                }
                //剩下的数据继续进行match
                if(fnList!=null && fnList.size()>0){
                    for(JSONObject fnobj:fnList){
                        BigDecimal fnqty = fnobj.getBigDecimal("SETOFFQTY");
                        if(fnqty.compareTo(BigDecimal.ZERO)<=0)
                            continue;
                        Long kqdate = fnobj.getLong("KQDATE");//冲减日期
                        for(JSONObject dpsobj:dpsList){
                            BigDecimal mateqty = dpsobj.getBigDecimal("MATEQTY");//需求剩余数量
                            Long siteorgid = dpsobj.getLong("ORGSITE");//对应工厂
                            if (mateqty.compareTo(BigDecimal.ZERO) <= 0)//dps剩余数量为0，该数据不参与计算了
                                continue;
                            if (mateqty.compareTo(fnqty) >= 0) {//如果dps数量大于等于冲减数量
                                results.add(createDPSFNDetail(bo,orm,dpsobj, fnobj, fnqty, siteorgid,kqdate));
                                mateqty = mateqty.subtract(fnqty);
                                fnqty = BigDecimal.ZERO;
                            } else {//冲减大于dps
                                results.add(createDPSFNDetail(bo,orm,dpsobj, fnobj, mateqty, siteorgid,kqdate));
                                fnqty = fnqty.subtract(mateqty);
                                mateqty = BigDecimal.ZERO;
                            }
                            dpsobj.put("MATEQTY", mateqty);//需求剩余数量
                        }
                        // The remaining setoff is stored only after all DPS rows have been tried
                        // for this setoff row.
                        fnobj.put("SETOFFQTY",fnqty);
                    }
                }
            }
        }
        // All groups are saved together, so a failure in any earlier step leaves nothing saved for
        // this material.
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
    }

    /**
     * Builds one unsaved result record. dpsobj supplies the number, sequence, unit and OLDMATEQTY,
     * and qty is the matched amount. A null fnObj means there is no setoff side.
     */
    private DynamicObject createDPSFNDetail(DPSSiteMaterialBO bo, ORM orm, JSONObject dpsobj, JSONObject fnObj, BigDecimal qty, Long siteorgid,Long kqdate) {
        DynamicObject dpsbill = orm.newDynamicObject("mds_dpsfnresult");
        dpsbill.set("number", dpsobj.getString("BILLNO"));//源单号
        String seqStr = dpsobj.getString("SEQ");
        // An empty sequence is stored as 0. A non-numeric one makes Integer.valueOf throw
        // NumberFormatException.
        if(StringUtils.isEmpty(seqStr))
            seqStr = "0";
        dpsbill.set("orderseq", Integer.valueOf(seqStr));//源单序号
        dpsbill.set("materiel", bo.getMaterialid());//品号
        dpsbill.set("baseunit", dpsobj.getLong("BASEUNIT"));//基本单位
        dpsbill.set("matchqty", qty);//匹配数量
        dpsbill.set("orgsite", siteorgid);//需求工厂
        // A date of 0 is the marker used by callers for DPS-only rows and leftover demand, so the
        // setoff time stays empty.
        if (kqdate.longValue() == 0L) {
            dpsbill.set("fntime", null);//无日生产计划（冲减）日期
        } else {
            dpsbill.set("fntime", kqdate);//日生产计划（冲减）日期
        }
        if (fnObj == null) {
            dpsbill.set("fnqty", 0);
        } else {
            // fnqty is the setoff row's original (or substituted) quantity, not its remaining
            // quantity, so several records from one setoff row repeat the same value.
            dpsbill.set("fnqty", fnObj.getDoubleValue("OLDSETOFFQTY"));//日生产计划（冲减）数量
            dpsbill.set("isqtysetoff", fnObj.get("ISQTYSETOFF"));//是否冲减数量
            Object issalremainqty = fnObj.get("issalremainqty");
            // Only rows switched to the remaining sales quantity carry the flag, so every other
            // setoff row is saved with false.
            if(issalremainqty==null)
                dpsbill.set("issalremainqty",false);
            else
            dpsbill.set("issalremainqty", fnObj.get("issalremainqty"));//是否剩余销售
        }
        // The DPS side reports its original demand, so the matchqty values of records from one DPS
        // row add up to this figure when the setoff covers it.
        dpsbill.set("mateqty", dpsobj.get("OLDMATEQTY"));//需求数量 dps
        dpsbill.set("dpsscheme", bo.getSiteschemeid());//DPS方案
        dpsbill.set("fndefineid", bo.getFnschemeid());//冲减方案
        dpsbill.set("status","A");
        dpsbill.set("enable",1);

        return dpsbill;
    }
}
