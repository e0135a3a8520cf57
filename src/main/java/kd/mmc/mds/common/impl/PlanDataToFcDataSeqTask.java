/*
 * Renumbers Fseq on the detail entry rows of forecast data linked to the version with the given
 * number, as a task run through Callable. The rows are numbered 1, 2, 3 in the order the query
 * returns them, since the query has no ORDER BY. Updates are sent in batches of 1000, any
 * remainder is sent after the DataSet is closed, and the result is always an empty string.
 */
package kd.mmc.mds.common.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PlanDataToFcDataSeqTask implements Callable<String> {
    public static final DBRoute pur = new DBRoute("pur");
    private String version = null;
    private RequestContext recon = null;

    public PlanDataToFcDataSeqTask(String _version, RequestContext _recon) {
        this.version = _version;
        this.recon = _recon;

    }

    @Override
    public String call() throws Exception {
        DBRoute pur = new DBRoute("pur");
        // Installs the captured request context on the executing thread before any database call.
        RequestContext.set(recon);
        List<Object[]> updateSeqList = new ArrayList<>();

        // Version number leads to version fid, which leads to forecast header fid, which leads to
        // detail entry ids.
        String queryMainSql = "select fentryid from T_MDS_FCDATADTLENT where fid in (select fid from t_mds_fcdata where ffcvrnnum in (select fid from t_mds_vrds where fnumber = ? ))";
        DataSet queryMainData = DB.queryDataSet("queryFcData", pur, queryMainSql, new Object[]{version});
        String updateSeqSql = "update T_MDS_FCDATADTLENT set Fseq = ? where fentryid = ? ";
        int seq = 1;
        Iterator<Row> iteratorMain = queryMainData.iterator();

        try {
            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();
                updateSeqList.add(new Object[]{seq, row.getLong("fentryid")});
                // For example, 2500 rows flush at seq 1000 and 2000, and the last 500 are written
                // after the loop.
                if (seq % 1000 == 0) {
                    execSql(updateSeqSql, updateSeqList);
                    updateSeqList.clear();
                }
                seq++;
            }
        } finally {
            // Closes the DataSet even if a batch throws.
            queryMainData.close();
        }
        if (updateSeqList.size() > 0) {
            DB.executeBatch(pur, updateSeqSql, updateSeqList);
        }

        return "";
    }

    private void execSql(String updateSeqSql, List<Object[]> updateSeqList) {
        DB.executeBatch(pur, updateSeqSql, updateSeqList);
    }
}
