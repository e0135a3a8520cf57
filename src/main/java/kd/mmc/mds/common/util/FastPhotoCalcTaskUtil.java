/*
 * Copies forecast plan snapshot versions from the source head, entry and date-entry tables of the
 * scm database into parallel _KZ tables. Each copied head gets a new number made of today's date
 * and a three-digit sequence. calcFastPhoto reads the source heads of the requested version
 * numbers, stops after 999 and groups them into batches of up to 500. insertFastPhotoInfo then
 * works under a global distributed lock and one transaction: it can remove the newest earlier copy
 * of each version, writes new entry ids into the T_MDS_FCDATATSENTRY_KZ_REF mapping table, copies
 * the rows through that mapping and renumbers them. The mapping table is shared state: it is
 * emptied at the start of each run and must be filled before the entry copies, which join on it.
 * Other helpers check whether source data exists, list version numbers whose plan data is missing
 * or has no qty date columns, and add one log entry per version to a summary bill, linked to its
 * new snapshot.
 */
package kd.mmc.mds.common.util;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 快照版本重新精简计算公用方法
 */
public class FastPhotoCalcTaskUtil {


    private static Log log = LogFactory.getLog(FastPhotoCalcTaskUtil.class);
    /**
     * Route to the scm database, used for most queries here; other calls build the same route with
     * DBRoute.of("scm").
     */
    private static DBRoute pur = new DBRoute("scm");
    /**
     * Shared by all threads; updateRuleInfo formats with it only inside a synchronized block.
     */
    private static DateFormat df = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    //需要转换的快照表字段
    private static String fcdatatSql = "fid, fbillno, fbillstatus, fcreatorid, fmodifierid, fenablestatus, fcreatetime, fmodifytime, fauditorid, fauditdate, forgid, ffcvrnnum, finvaldate ";
    //需要转换的日期分录字段
    private static String fcentrydatetSql = "fid,fseq, ffieldkey ,fdeliverycolumn,ftargetdate ";

    /**
     * Key "1" and key "2" each pick their own plan entity, and "0" or any other key picks the
     * forecast one. Each set of version numbers is snapshotted by queryFastPhoto, and the numbers
     * of all new snapshot heads are merged into one set.
     */
    public static Set<Long> calcFastPhoto(Map<String, Set<String>> fpMap, String coverflag) {
        Set<Long> vidandpid = new HashSet<>(1000);
        for (Map.Entry<String, Set<String>> sentry : fpMap.entrySet()) {
            String key = sentry.getKey();
            switch (key) {
                case "0":
                    vidandpid.addAll(queryFastPhoto("mds_forecastplandata", sentry.getValue(), coverflag));
                    break;
                case "1":
                    vidandpid.addAll(queryFastPhoto("mds_mdsplandata", sentry.getValue(), coverflag));
                    break;
                case "2":
                    vidandpid.addAll(queryFastPhoto("mds_dpsplandata", sentry.getValue(), coverflag));
                    break;
                default:
                    vidandpid.addAll(queryFastPhoto("mds_forecastplandata", sentry.getValue(), coverflag));
            }
        }
        return vidandpid;
    }

    //判断快照数据是否存在
    public static Boolean exitFastPhotoData(Map<String, Set<String>> fpMap, String type) {

        // Starts TRUE, so an empty map reports that data exists; otherwise the loop stops at the
        // first version set that has source heads, and FALSE comes back only when none has any.
        Boolean flag = Boolean.TRUE;
        for (Map.Entry<String, Set<String>> sentry : fpMap.entrySet()) {
            flag = getFlagFastPhoto(sentry.getValue());
            if(flag){
                break;
            }
        }

        return flag;
    }

    public static Boolean getFlagFastPhoto(Set<String> idlist) {

        Boolean flag = Boolean.TRUE;
        String sql = getfcHeadSql(idlist);
        // Only emptiness is checked; the selected columns are never read.
        try (DataSet queryMainData = DB.queryDataSet("queryExitFCData", pur, sql)) {
            if (queryMainData.isEmpty()) {
                flag = Boolean.FALSE;
            }
            return flag;
        }
    }

    public static Set<Long> queryFastPhoto(String entityName, Set<String> fpSet, String coverflag) {
        String sql = getfcHeadSql(fpSet);
        List<String> fpIdList = new ArrayList<String>();
        int batchSize = 500;
        Map<String, List<String>> addHeadMap = new HashMap<>();
        int rr = 0;

        try (DataSet queryMainData = DB.queryDataSet("queryFCData1", pur, sql)) {
            for (Row row : queryMainData) {
                rr++;
                // Batches are keyed by the row counter. With 1200 source heads, batch "500" holds
                // rows 1–499, batch "1000" holds rows 500–999, and reading stops at row 999.
                if ((rr % batchSize) == 0) {
                    addHeadMap.put(rr + "", fpIdList);
                    fpIdList = new ArrayList<>();
                    fpIdList.add(row.get("fid").toString());
                } else {
                    fpIdList.add(row.get("fid").toString());
                    if (rr >= 999) {
                        log.info("sycnFastPhoto---------快照版本数据超过999，只计算前999个版本数据。");
                        break;
                    }
                }
            }
            // Keeps the last partial batch. With fewer than 500 rows this is the only batch, keyed
            // by the row count plus one so it never shares a key with a full batch.
            if (fpIdList.size() > 0) {
                addHeadMap.put((rr + 1) + "", fpIdList);
            }
        }
        // Returns the new head numbers generated for every batch.
        Set<Long> vidandpid = insertFastPhotoInfo(addHeadMap, coverflag);
        return vidandpid;
    }


    public static Set<Long> insertFastPhotoInfo(Map<String, List<String>> addHeadMap, String coverflag) {
        Set<Long> vidandpid = new HashSet<Long>(1000);
        if (!addHeadMap.isEmpty()) {
            //先删除关系表
            try (TXHandle h = TX.requiresNew("deleteFastPhotoREF")) {
                String deleteRef = "delete from T_MDS_FCDATATSENTRY_KZ_REF where 1=1 ";
                DB.execute(pur, deleteRef);
            }

            /*
             * 全局锁：保证当前线程通过getMaxRuleIndex取最大值并写入期间，
             * 不会有其他线程同时计算最大值，避免生成重复的编号。
             */

            DLock lock = DLock.create("mds-fastphoto-global-mutex-lock");
            // Released in the finally block below, so an exception in any batch still frees the
            // lock.
            lock.lock();
            // All batches share this one transaction, so nothing is committed until every batch
            // has been copied and renumbered.
            try (TXHandle h1 = TX.requiresNew("insetFastPhotoInfo")) {
                for (Map.Entry<String, List<String>> eMap : addHeadMap.entrySet()) {
                    List<String> idList = eMap.getValue();

                    // Read per batch inside the same transaction, so a later batch sees the
                    // numbers the earlier one just wrote and continues the sequence after them.
                    Long res = getMaxRuleIndex();

                    // With coverflag "1" the newest existing snapshot of each affected version is
                    // deleted before copying, so the new copy takes its place instead of adding to
                    // it.
                    if ("1".equals(coverflag) && idList.size() > 0) {
                        deleteTableInfo(idList);
                    }
                    if (idList.size() > 0) {
                        //插入关系表
                        insertRefData(idList, "T_MDS_FCDATATSENTRY");
                        //插入关系表
                        insertRefData(idList, "T_MDS_DATEENTRY");

                        // Must run after both insertRefData calls, because the entry and
                        // date-entry copies join the mapping table to get their new fentryid
                        // values.
                        insertTableInfo(idList);
                        // Heads are copied with frule 0 and their original fid; this step gives
                        // them the new number and moves the copied entries to it.
                        Set<Long> vidpiditem = updateRuleInfo(idList, res);
                        vidandpid.addAll(vidpiditem);
                    }
                }
            } finally {
                lock.unlock();
            }
        }
        return vidandpid;
    }

    /*
     * 查询快照rule的最大值，作为编号的起始值；没有数据时返回0。
     * 调用方需持有全局锁，否则多个线程可能取到相同的最大值。
     */
    private static Long getMaxRuleIndex() {
        // max() over an empty table yields SQL NULL, which JDBC getLong reads as 0.
        Long res = DB.query(DBRoute.of("scm"), "select max(frule) from t_mds_fcdatats_KZ", new Object[0], (ResultSet rs) -> {
            if (rs.next()) {
                return rs.getLong(1);
            }

            return 0L;
        });
        return res;
    }

    /**
     * Keeps the highest copied fid per version and deletes that head with its entries and date
     * entries. Copied fids are date-plus-sequence numbers, so the highest is the newest snapshot:
     * version 7 with copies 105 and 101 loses only 105.
     */
    private static void deleteTableInfo(List<String> idList) {
        //获取同版本已存在快照中fid最大的记录，并删除
        Map<String, String> idMap =new HashMap<>();
        // The subquery turns the source head fids into version numbers, and the outer query finds
        // every copy already made of those versions.
        String qursql = "select fid,ffcvrnnum from t_mds_fcdatats_KZ where ffcvrnnum in (select distinct ffcvrnnum  from t_mds_fcdatats where fid in  (" + String.join(",", idList) + ")) ";
        try (DataSet queryMainData = DB.queryDataSet("queryFCkz", pur, qursql)) {
            for (Row row : queryMainData) {

                String fcvrnnum = row.get("ffcvrnnum").toString();
                Long fid = row.getLong("fid");
                // Holds the larger fid per version, parsed back from the stored string and
                // compared as numbers.
                if (idMap.containsKey(fcvrnnum)) {
                    String fidnum = idMap.get(fcvrnnum);
                    Long parseLong = Long.valueOf(fidnum);
                    if (fid > parseLong) {
                        idMap.put(fcvrnnum, fid.toString());
                    }
                } else {
                    idMap.put(fcvrnnum, fid.toString());
                }
            }
        }
        // No earlier copy of any version was found, so nothing is deleted.
        if (idMap.isEmpty() || idMap.size() <= 0) {
            return;
        }
        List<String> resultList = new ArrayList<String>(idMap.size());
        for (Map.Entry<String, String> enmap : idMap.entrySet()) {
            resultList.add(enmap.getValue());
        }
        String deletesql = "delete from T_MDS_FCDATATS_KZ where fid in (" + String.join(",", resultList) + ") ";
        String deletesql2 = "delete from T_MDS_FCDATATSENTRY_KZ where fid in (" + String.join(",", resultList) + ") ";
        String deletesql3 = "delete from T_MDS_DATEENTRY_KZ where fid in (" + String.join(",", resultList) + ") ";
        // Heads, entries and date entries are deleted by the same fid list, so no copied rows
        // remain for the removed snapshots.
        DB.execute(pur, deletesql);
        DB.execute(pur, deletesql2);
        DB.execute(pur, deletesql3);

    }

    /**
     * Heads go first, then entries and date entries; the two entry copies need the mapping rows
     * written by insertRefData.
     */
    private static void insertTableInfo(List<String> idList) {

        DB.execute(DBRoute.of("scm"), getInsertHeadSql(idList), new Object[0]);
        DB.execute(DBRoute.of("scm"), getfcEntrySql(idList), new Object[0]);
        DB.execute(DBRoute.of("scm"), getfcEntryDateSql(idList), new Object[0]);
    }

    /**
     * Returns the fentryid of every row in tableName that belongs to the given heads, as strings,
     * in the order the query returns them.
     */
    private static List<String> getinsertRef(List<String> idList,String tableName) {
        List<String> entryidList = new ArrayList<>();

        StringBuilder sb = new StringBuilder("select fentryid from ");
        sb.append(tableName);
        sb.append(" where fid in(");
        sb.append( String.join(",", idList));
        sb.append( " )");

        try (DataSet queryMainData = DB.queryDataSet("queryEntry1", pur, sb.toString())) {
            for (Row row : queryMainData) {
                entryidList.add(row.getString("fentryid"));
            }
            return entryidList;
        }

    }
    private static void insertRefData(List<String> idList,String tableName) {
        // Original entry ids of the given heads; item i of this list is paired with the i-th new
        // id generated below.
        List<String> fcdataRef = getinsertRef(idList,tableName);
        //目前的总数据
        StringBuilder buildCountSql = new StringBuilder("select count(1) from ");
        buildCountSql.append(tableName);
        buildCountSql.append(" where fid in (");
        buildCountSql.append(String.join(",", idList));
        buildCountSql.append(")");

        // Counted with the same fid filter as the query above, and this count bounds the loop.
        Long count = DB.query(DBRoute.of("scm"), buildCountSql.toString(), new Object[0], (ResultSet rs) -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });
        //批量获取id
        int batchSize = 2000;
        IDService idService = IDService.get();
        // Ids come from IDService in blocks of 2000, one block for each batch of 2000 pairs.
        long[] genLongIds = idService.genLongIds(batchSize);
        List<Object[]> identry = new ArrayList<Object[]>();
        int inbatch = 0;
        for(int i =0;i<count;i++){
            Object[] pid  = new Object[2];
            //取当前批次中的id，每批用完后重新获取
            pid[0] = genLongIds[i - inbatch * batchSize];
            pid[1] = Long.valueOf(fcdataRef.get(i));
            identry.add(pid);
            // After pair 2000 (i = 1999) a new block is fetched and inbatch becomes 1, so i = 2000
            // reads index 2000 - 1 * 2000 = 0 of that block. The full batch is written and a new
            // list started.
            if (((i + 1) % batchSize) == 0) {
                genLongIds = idService.genLongIds(batchSize);
                inbatch = (i + 1) / batchSize;
                insertRefData(identry);
                identry =  new ArrayList<Object[]>();
            }
        }
        // Writes the last partial batch, for example the final 500 pairs when count is 4500.
        if (identry.size() > 0) {
            insertRefData(identry);
        }
    }

    // 更新rule，id
    private static Set<Long> updateRuleInfo(List<String> idList, Long res) {
        //更新规则和id

        List<Object[]> updateRule = new ArrayList<Object[]>(idList.size());
        List<Object[]> updateId = new ArrayList<Object[]>(idList.size());
        Set<Long> vidandpid = new HashSet<>(100);
        Calendar cal = Calendar.getInstance();
        String format = "";
        // SimpleDateFormat keeps mutable state, so calls on the shared instance are serialized.
        synchronized (df) {
            format = df.format(cal.getTime());
        }
        DecimalFormat g1 = new DecimalFormat("000");
        int startindex = 0;
        // If the current maximum rule contains today's date, the digits after its first eight
        // characters are the last sequence used today; otherwise numbering restarts. A maximum of
        // 0 never contains the date, so the day's first snapshot gets sequence 001.
        if (res.toString().indexOf(format) >= 0) {
            String ss = res.toString();
            String origindex = ss.substring(8, ss.length());
            startindex = Integer.parseInt(origindex);
        }
        for (int i = 0; i < idList.size(); i++) {
            // If today's maximum ends in 007 and idList has three fids, the new numbers end in
            // 008, 009 and 010. The "000" pattern pads to three digits but does not cut, so
            // sequence 1000 adds a fourth digit.
            int sindex = i + startindex + 1;
            String startZeroStr = format + g1.format(sindex);
            Long startZero = Long.valueOf(startZeroStr);
            // Each new number is both the frule and the new fid of the copied head.
            Long[] param = new Long[]{startZero, startZero, Long.valueOf(idList.get(i))};
            Long[] paramid = new Long[]{startZero, Long.valueOf(idList.get(i))};
            updateId.add(paramid);
            updateRule.add(param);
            vidandpid.add(startZero);
        }

        if (updateRule.size() > 0) {
            //更新rule
            String updatesql = "update t_mds_fcdatats_KZ set frule=?,fid=? where fid = ? and frule=0 ";
            DB.executeBatch(pur, updatesql, updateRule);
        }
        if (updateId.size() > 0) {
            // Entries and date entries still carry the original head fid after the copy; these
            // updates move them to the new number so they stay joined to their head.
            String updateid1 = "update T_MDS_FCDATATSENTRY_KZ set fid=? where fid = ? ";
            DB.executeBatch(pur, updateid1, updateId);
            //更新日期分录
            String updateid2 = "update T_MDS_DATEENTRY_KZ set fid=? where fid = ? ";
            DB.executeBatch(pur, updateid2, updateId);
        }
        return vidandpid;

    }


    /**
     * Selects the listed head columns of every source head whose version number is in the set.
     */
    private static String getfcHeadSql(Set<String> fpSet) {
        String join = String.join(",", fpSet);
        StringBuilder sb = new StringBuilder("select ");
        sb.append(fcdatatSql);
        sb.append(" from T_MDS_FCDATATS ");
        sb.append(" where ffcvrnnum in (");
        sb.append(join);
        sb.append(")");
        return sb.toString();
    }

    //快照版本转换入库逻辑
    private static String getInsertHeadSql(List<String> fpSet) {
        // Copies the listed source heads column for column into the _KZ head table, adding frule 0
        // to mark them as not yet renumbered.
        String join = String.join(",", fpSet);
        StringBuilder sb = new StringBuilder("insert into  T_MDS_FCDATATS_KZ( ");
        sb.append(fcdatatSql);
        sb.append(",frule");
        sb.append(") select ");
        sb.append(fcdatatSql);
        sb.append(",0 ");

        sb.append(" from T_MDS_FCDATATS ");
        sb.append(" where fid in (");
        sb.append(join);
        sb.append(")");
        return sb.toString();
    }

    private static String getfcEntrySql(List<String> fpIdList) {

        // Built once and used for both the insert column list and the select list, so the
        // unordered HashSet cannot put the columns out of line.
        String fcentrySql = buildFcEntrySql();
        String join = String.join(",", fpIdList);
        StringBuilder sb = new StringBuilder("insert into  T_MDS_FCDATATSENTRY_KZ( ");
        sb.append(fcentrySql);
        sb.append(",fentryid");
        sb.append(")select ");
        sb.append(fcentrySql);
        // Joining each source entry to the mapping table by its original fentryid supplies the new
        // fkzid as the copy's fentryid; an entry with no mapping row is not copied.
        sb.append(" ,fkzid from T_MDS_FCDATATSENTRY inner join T_MDS_FCDATATSENTRY_KZ_REF on fentryid= forigid ");
        sb.append(" where fid in (");
        sb.append(join);
        sb.append(")");
        return sb.toString();

    }

    //根据各计划实体分录字段动态构建快照分录字段
    private static String buildFcEntrySql() {

        // Union of the entry field aliases of four plan entities; aliases they share collapse into
        // one.
        Set<String> fields = new HashSet<>(256);

        fields.addAll(loadFieldAlias("mds_forecastplandata"));
        fields.addAll(loadFieldAlias("mds_mdsplandata"));
        fields.addAll(loadFieldAlias("mds_dpsplandata"));
        fields.addAll(loadFieldAlias("mds_mdsplandatamulti"));

        if (fields.size() > 0) {
            // fentryid is removed because getfcEntrySql takes it from the mapping table instead.
            fields = fields.stream().filter(
                    o -> !"fentryid".equalsIgnoreCase(o)
            ).collect(Collectors.toSet());
            // 分录元数据不含表头关联字段fid，补上以保持快照分录与表头的关联
            fields.add("fid");
            String fcentrySql = String.join(",", fields);
            return fcentrySql;
        } else {
            // 元数据中未取到字段时使用默认字段
            return "fqty1,fqty2,fqty3,fqty4,fqty5,fqty6,fqty7,fqty8,fqty9,fqty10,fqty11,fqty12,fqty13,fqty14,fqty15,fqty16,fqty17,fqty18,fqty19,"
                    + "fqty20,fqty21,fqty22,fqty23,fqty24,fqty25,fqty26,fqty27,fqty28,fqty29,fqty30,fqty31,fqty32,fqty33,fqty34,fqty35,fqty36,fqty37,"
                    + "fqty38,fqty39,fqty40,fqty41,fqty42,fqty43,fqty44,fqty45,fqty46,fqty47,fqty48,fqty49,fqty50,fqty51,fqty52,fqty53,fqty54,fqty55,"
                    + "fqty56,fqty57,fqty58,fqty59,fqty60,fqty61,fqty62,fqty63,fqty64,fqty65,fqty66,fqty67,fqty68,fqty69,fqty70,fqty71,fqty72,fqty73,"
                    + "fqty74,fqty75,fqty76,fqty77,fqty78,fqty79,fqty80,fqty81,fqty82,fqty83,fqty84,fqty85,fqty86,fqty87,fqty88,fqty89,fqty90,fqty91,"
                    + "fqty92,fqty93,fqty94,fqty95,fqty96,fqty97,fqty98,fqty99,fqty100,fqty101,fqty102,fqty103,fqty104,fqty105,fqty106,fqty107,fqty108,fqty109,"
                    + "fqty110,fqty111,fqty112,fqty113,fqty114,fqty115,fqty116,fqty117,fqty118,fqty119,fqty120,fqty121,fqty122,fqty123,fqty124,fqty125,"
                    + "fqty126,fqty127,fqty128,fqty129,fqty130,fqty131,fqty132,fqty133,fqty134,fqty135,fqty136,fqty137,fqty138,fqty139,fqty140,fqty141,"
                    + "fqty142,fqty143,fqty144,fqty145,fqty146,fqty147,fqty148,fqty149,fqty150,fid,fseq,fmaterialid,fbaseunitid,fprodorg,fplangp,fremark,"
                    + "freceive1,freceive2,freceive3,freceive4,freceive5,freceive6,freceive7,freceive8,freceive9,freceive10,fofferingedit,flevel1edit,"
                    + "fmdsuser,feditdate,feditcreatedate,fentrymodifier,fedituser,fspdt";
        }
    }

    private static Set<String> loadFieldAlias(String entityNumber) {
        Set<String> fields = new HashSet<>(256);

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainEntityType.findProperty("entryentity");

        // A property by that name that is not an EntryProp leaves the set empty; if all four
        // entities give nothing, buildFcEntrySql falls back to its default list.
        if (property instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) property;
            DataEntityPropertyCollection entryProperties = entryProp._collectionItemPropertyType.getProperties();

            for (IDataEntityProperty pro : entryProperties) {
                // Multi-basedata properties are skipped, as is any property with no alias.
                if (pro instanceof MulBasedataProp) {
                    continue;
                }
                String alias = pro.getAlias();
                if(StringUtils.isNotEmpty(alias)){
                    fields.add(alias);
                }
            }
        }

        return fields;
    }

    private static void insertRefData(List<Object[]> identry) {
        // Each pair is {new id, original entry id}, in the same order as the (fkzid, forigid)
        // columns.
        String insertSeqSql = "insert into T_MDS_FCDATATSENTRY_KZ_REF (fkzid,forigid)values(?,?)";
        DB.executeBatch(DBRoute.of("scm"), insertSeqSql, identry);
    }


    /**
     * Copies date entries in the same way as getfcEntrySql, but with a fixed column list; their
     * original ids are in the mapping table because insertRefData also runs on T_MDS_DATEENTRY.
     */
    private static String getfcEntryDateSql(List<String> fpIdList) {
        String join = String.join(",", fpIdList);
        StringBuilder sb = new StringBuilder("insert into  T_MDS_DATEENTRY_KZ( ");
        sb.append(fcentrydatetSql);
        sb.append(",fentryid");

        sb.append(")select ");
        sb.append(fcentrydatetSql);
        sb.append(" ,fkzid from T_MDS_DATEENTRY inner join T_MDS_FCDATATSENTRY_KZ_REF on fentryid= forigid ");
        sb.append(" where fid in (");
        sb.append(join);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns the numbers of versions in setIds that have no usable plan data. A loaded bill with
     * no entries, no date columns, or no date column whose fieldkey contains qty marks its version
     * invalid, even when another bill of the same version is valid.
     */
    public static Set<String> validVrds(Set<Long> setIds) {
        QFilter qFilter = new QFilter("fcvrnnum.id", "in", setIds);
        String selectProperties = "id, fcvrnnum.id, fcvrnnum.number, entryentity, dateentity.fieldkey";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mds_plandata",
                selectProperties, new QFilter[]{qFilter});

        // 存在数据的更新版本集合
        Set<Long> fcvrId = new HashSet<>(16);
        // 无效的版本编号集合
        Set<String> vrdNumbers = new HashSet<>(16);

        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Recorded before the checks, so a version with any bill, valid or not, stays out
                // of the lookup for versions without plan data.
                fcvrId.add(dynamicObject.getLong("fcvrnnum.id"));
                // 获取更新版本编号
                String number = dynamicObject.getString("fcvrnnum.number");
                // 分录
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                // 分录没有数据，以及字段值不带有 qty 标识，都是无效
                if (entryentity == null || entryentity.isEmpty()) {
                    // 分录没有数据，无效
                    vrdNumbers.add(number);
                    continue;
                }


                // 判断日期纵栏中有没有qty相关的标识
                DynamicObjectCollection dateentity = dynamicObject.getDynamicObjectCollection("dateentity");
                // 日期纵栏没有数据，无效
                if (dateentity == null || dateentity.isEmpty()) {
                    vrdNumbers.add(number);
                } else {
                    // 有数据，但是需要判定是否存在 qty 标识
                    boolean fieldkey = dateentity
                            .stream()
                            .noneMatch(t -> t.getString("fieldkey").contains("qty"));
                    if (fieldkey) {
                        vrdNumbers.add(number);
                    }
                }
            }
        }
        // 剩下的就是没有包含在明细中
        Set<Long> emptyDataId = setIds.stream().filter(f -> !fcvrId.contains(f)).collect(Collectors.toSet());
        if (emptyDataId == null || emptyDataId.isEmpty()) {
            return vrdNumbers;
        }

        // 找到没有明细的的数据 再次查询汇总
        DynamicObjectCollection dynamicVrds = QueryServiceHelper.query("mds_vrds", "id, number", new QFilter[]{new QFilter("id", "in", emptyDataId)});
        if (dynamicVrds == null || dynamicVrds.isEmpty()) {
            return vrdNumbers;
        }
        Set<String> numbers = dynamicVrds.stream()
                .map(m -> m.getString("number"))
                .collect(Collectors.toSet());
        vrdNumbers.addAll(numbers);
        return vrdNumbers;
    }

    /**
     * 生成快照汇总表分录信息
     */
    public static DynamicObject createPhotoLogEntry(DynamicObject bill, Set<Long> ids,Set<Long> vidandpid){
        Map<Long,Long> mpids = new HashMap<Long,Long>(1000);
        // Maps each version id to one of its new snapshot heads; when several snapshots in
        // vidandpid share a version, the row read last wins.
        if(!vidandpid.isEmpty()){
            Set<String> arids = new HashSet<>(1000);
            for(Long itemid:vidandpid){
                arids.add(String.valueOf(itemid));
            }
            StringBuilder sb = new StringBuilder("select ffcvrnnum,fid  from t_mds_fcdatats_kz ");
            sb.append(" where fid in (");
            sb.append( String.join(",", arids));
            sb.append( ")");
            mpids = DB.query(DBRoute.of("scm"), sb.toString(), new Object[0], (ResultSet rs) -> {
                Map<Long, Long> ret = new HashMap<Long, Long>(10000);
                while (rs.next()) {
                    ret.put(rs.getLong(1), rs.getLong(2));
                }

                return ret;
            });
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
        DynamicObjectType sType = entrys.getDynamicObjectType();
        for (Long id : ids) {
            DynamicObject entry = new DynamicObject(sType);
            // Numbered from the current entry count, so new rows follow any entries already on the
            // bill.
            entry.set("seq", entrys.size() + 1);
            Long photoid = mpids.get(id);
            // A version with no snapshot in vidandpid still gets an entry, only without bkentryid.
            if(photoid!=null){
                entry.set("bkentryid",photoid);
            }
            entry.set("verid", id);
            entrys.add(entry);
        }
        // The bill passed in is changed in place and returned.
        return bill;
    }
}
