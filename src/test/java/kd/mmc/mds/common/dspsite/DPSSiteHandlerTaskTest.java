/*
 * Runs supply-site allocation schemes end to end and checks the allocation result rows, the
 * execution record and its tree log. dispatch() loads a scheme and hands it to
 * PlanExecCommonUtil.runImediatly with an execution record id, then waits on Activity.awaitQuiet
 * before anything is read. runInProcess dispatches scheme 10201 once and caches its flattened rows
 * and log counts, which later tests compare. Other tests dispatch further schemes, add records
 * with DataFiles.loadJson, or call DPSSiteCalcTaskEventHandler directly. allocation() collapses
 * each result header and its entries into one string so a run compares as a list, and locks()
 * confirms a run has freed the scheme's data lock.
 */
package kd.mmc.mds.common.dspsite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Activity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.PlanExecCommonUtil;

/**
 * DPS site allocation on dpssite.json: scheme 10201 (M1 full chain, M2 quota chain), 10202 a data
 * source without qty, 10203 no open order. Rows read "bill/line material @site type+qty...".
 */
class DPSSiteHandlerTaskTest {

    private static final List<String> EXPECTED = List.of(
            "SO-1/1 10101 @10001 A10 C5",
            "SO-1/1 10101 @10002 A6 B8",
            "SO-1/1 10101 @10002 D1",
            "SO-1/2 10102 @10005 E8",
            "SO-2/1 10101 @10003 F25",
            "SO-2/2 10102 @10004 E5",
            "SO-3/1 10102 @10003 F4");

    /**
     * Snapshots of the first run of 10201, kept so that later dispatches of the same scheme and
     * execution, which add log nodes, do not change what the first test checks.
     */
    private static List<String> inProcess;
    private static List<Object> materialResults;
    private static int closingNodes;

    @BeforeAll
    static void runInProcess() throws InterruptedException {
        DataFiles.load("src/test/resources/dpssite.json");
        dispatch(10201L, 10301L);
        inProcess = allocation(10201L);
        // LIKE with a trailing % picks the per-material nodes by name prefix; only their result
        // column is kept.
        materialResults = log(10301L, "物料%").stream().map(r -> r.get("fentrytreeresult")).toList();
        closingNodes = log(10301L, "供应组织分配计算任务正常结束%").size();
    }

    private static void dispatch(long scheme, long exec) throws InterruptedException {
        PlanExecCommonUtil.runImediatly(BusinessDataServiceHelper.loadSingle(scheme, "mds_siteschemedef"), exec);
        // Without this wait, the result and log tables could be read before the dispatched work
        // has written them.
        Activity.awaitQuiet();
    }

    private static List<String> allocation(long scheme) {
        Map<Object, String> rows = new LinkedHashMap<>();
        // The join returns one row per entry, ordered so that a header's entries are adjacent and
        // in fseq order.
        for (Map<String, Object> r : StandInDb.query("select r.fid, r.fnumber, r.forderseq, r.fmaterial, r.forgsite,"
                + " e.fsupplytype, e.fmatchqty from t_mds_dpsallocresult r join t_mds_dpsallocresultentry e on e.fid = r.fid"
                + " where r.fsiteschemedef = ? order by r.fnumber, r.forderseq, r.forgsite, r.fmateqty desc, e.fseq", scheme)) {
            // The first entry of a header builds the prefix from bill, line, material and site;
            // later entries fetch the string built so far and append to it. The LinkedHashMap
            // keeps first-seen order.
            String head = rows.getOrDefault(r.get("fid"), r.get("fnumber") + "/" + r.get("forderseq") + " " + r.get("fmaterial")
                    + " @" + r.get("forgsite"));
            // stripTrailingZeros followed by toPlainString turns 10.00 into 10 instead of 1E+1, so
            // quantities print as in EXPECTED.
            rows.put(r.get("fid"), head + " " + r.get("fsupplytype") + ((BigDecimal) r.get("fmatchqty")).stripTrailingZeros().toPlainString());
        }
        return new ArrayList<>(rows.values());
    }

    private static DynamicObject exec(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mds_dpsplanexec");
    }

    private static List<Map<String, Object>> log(long exec, String name) {
        return StandInDb.query("select fentrytreeresult, fentrytreedetailmsg from t_mds_dpstreelogeentry where fid = ?"
                + " and fentrytreename like ? order by fentryid", exec, name);
    }

    private static long locks() {
        // Counts the data locks held on any site scheme; 0 means the run released its lock.
        return ((Number) StandInDb.query("select count(*) n from t_bos_datalock where fentitykey = 'mds_siteschemedef'").get(0).get("n")).longValue();
    }

    @Test
    void theDispatchedRunAllocatesEveryOpenLineAndEndsTheExecRecord() {
        assertEquals(EXPECTED, inProcess);
        DynamicObject exec = exec(10301L);
        // Execution 10301 ends with enable C, both dates set and a process count of 5, with two
        // material nodes holding the same result text and one closing node.
        assertEquals("C", exec.getString("enable"));
        assertNotNull(exec.getDate("startdate"));
        assertNotNull(exec.getDate("enddate"));
        assertEquals(5, exec.getInt("processcount"));
        assertEquals(List.of("成功", "成功"), materialResults);
        assertEquals(1, closingNodes);
        assertEquals(0L, locks());
        // the set-off row of SO-1 line 1 (12 on 2027-01-09) is matched against the 15 placed at 10001
        assertEquals(1, StandInDb.query("select 1 from t_mds_dpsfnresult where fdpsscheme = 10201 and fnumber = 'SO-1'"
                + " and forgsite = 10001 and fmatchqty = 12 and ffnqty = 12 and fmateqty = 15 and ffntime is not null").size());
    }

    @Test
    void stockOfTheListedWarehousesIsTakenFromTheFirstOrgAndTheRestIsCarriedFromTheOther() {
        // 10001 keeps its listed warehouse only (10, not 50), 10002 its allowed stock type (6, not 40);
        // the 1 left after WIP is a cargo row of the last org; the stock row keeps its 64-bit balance id
        assertEquals(List.of(1900000000000010861L, 1L, 10862L, 1L, 0L), StandInDb.query("select e.fmatchseq from"
                + " t_mds_dpsallocresult r join t_mds_dpsallocresultentry e on e.fid = r.fid where r.fsiteschemedef = 10201"
                + " and r.fmaterial = 10101 and r.fnumber = 'SO-1' order by r.forgsite, r.fmateqty desc, e.fseq")
                .stream().map(r -> ((Number) r.get("fmatchseq")).longValue()).toList());
    }

    @Test
    void theQuotaOfTheMaterialWinsWithinItsDatesThenTheOfferingsThenTheDummySite() {
        // January: material quota 40/60 wins over the offering's 70/30; March: only the offering's; 2028: none
        assertEquals(List.of("SO-1/2 10102 @10005 E8", "SO-2/2 10102 @10004 E5", "SO-3/1 10102 @10003 F4"),
                inProcess.stream().filter(r -> r.contains(" 10102 ")).toList());
        // Entries of supply type E ordered by bill number; the first, SO-1 at site 10005, must
        // carry in fbillflag the id of the quota entry for that site, as text.
        List<Map<String, Object>> flags = StandInDb.query("select e.fbillflag from t_mds_dpsallocresult r join"
                + " t_mds_dpsallocresultentry e on e.fid = r.fid where r.fsiteschemedef = 10201 and e.fsupplytype = 'E'"
                + " order by r.fnumber");
        assertEquals(StandInDb.query("select fentryid from t_mds_quotadataentry where fid = 10931 and fallocateorg = 10005")
                .get(0).get("fentryid").toString(), flags.get(0).get("fbillflag"));
    }

    @Test
    void theDistributedRunGivesTheSameRowsAndAnEmptyOneEndsWell() throws InterruptedException {
        // Loads extra records on top of the shared data; the finally block deletes the
        // dpssiteworklocalmodel config entry so later tests do not run under it.
        DataFiles.load("src/test/resources/dpssite-batch.json");
        try {
            dispatch(10201L, 10301L);
            assertEquals(EXPECTED, allocation(10201L));
            assertEquals("C", exec(10301L).getString("enable"));
            // one closing node per run of 10301: the in-process one and this one
            assertEquals(2, log(10301L, "供应组织分配计算任务正常结束%").size());
            // Scheme 10203 imports no open order, so this run has nothing to allocate but must
            // still end with enable C and no lock left.
            dispatch(10203L, 10303L);
            assertEquals("C", exec(10303L).getString("enable"));
            assertEquals(0L, locks());
        } finally {
            StandInDb.update("delete from t_mds_sysconfigentry where fkey = 'dpssiteworklocalmodel'");
        }
    }

    @Test
    void aDataSourceWithoutQtyFailsTheRunAndLeavesTheSchemeFreeForTheNextDispatch() throws InterruptedException {
        // Dispatched twice: the second run can start only if the first failure freed the scheme's
        // lock, which the two error nodes prove.
        dispatch(10202L, 10302L);
        dispatch(10202L, 10302L);
        assertEquals("D", exec(10302L).getString("enable"));
        List<Map<String, Object>> errors = log(10302L, "供应组织分配计算任务异常结束%");
        assertEquals(2, errors.size());
        // The second error's detail must contain the checked keyword; the whole list is printed as
        // the failure message.
        assertTrue(errors.get(1).get("fentrytreedetailmsg").toString().contains("数量"), errors.toString());
        assertEquals(0L, locks());
        assertTrue(allocation(10202L).isEmpty());
    }
    @Test
    void aRunRefusedByTheSchemesLockLeavesItsExecRecordAsItWas() throws InterruptedException {
        // Execution 10305 starts with status and enable both set to A.
        DataFiles.loadJson("{\"mds_dpsplanexec\": [{\"id\": 10305, \"number\": \"DPSS-HELD\", \"status\": \"A\", \"enable\": \"A\"}]}");
        // Holding the modify lock on 10203 makes the dispatch be refused; the lock is released in
        // the finally block even if dispatch throws.
        assertTrue(CalcuColumns.createLock("mds_siteschemedef", "modify", "10203"));
        try {
            dispatch(10203L, 10305L);
        } finally {
            CalcuColumns.releaseLock("mds_siteschemedef", "modify", "10203");
        }
        // Status and enable are read and compared together; both must still be A.
        assertEquals("A A", exec(10305L).getString("status") + " " + exec(10305L).getString("enable"));
    }

    @Test
    void aSnapshotSiteWithoutWarehousesTakesNoStockUnderOnlyListedWarehouses() throws InterruptedException {
        // as SB-1 but no warehouse entries: setup "2" (only listed warehouses) then lists none
        DataFiles.loadJson("{\"mds_sitebasedata\": [{\"id\": 10706, \"number\": \"SB-6\", \"stocksetup\": \"2\","
                + " \"billstatuscheckbox\": true, \"transactproduct\": [10821], \"dpsversion\": [10901],"
                + " \"entryentity\": [{\"supplytype\": \"A\", \"isselected\": true}, {\"supplytype\": \"B\", \"isselected\": true}],"
                + " \"stockstypeentity\": [{\"stocktype\": 10811, \"ismrp\": true}], \"stockstatusentity\": [{\"stocktype1\": 10815, \"ismrp1\": true}]}],"
                + " \"mds_siteschemedef\": [{\"id\": 10204, \"number\": \"DPSS-SNAP\", \"dataversion\": 1, \"salorderst\": 10401,"
                + " \"sitebasedata\": 10706, \"isquota\": true, \"dummysite\": 10003}],"
                + " \"mds_dpsplanexec\": [{\"id\": 10304, \"number\": \"DPSS-SNAP\", \"status\": \"A\", \"enable\": \"A\"}]}");
        dispatch(10204L, 10304L);
        assertEquals(List.of("SO-1/1 10101 @10002 D22", "SO-1/1 10101 @10002 B8"),
                allocation(10204L).stream().filter(r -> r.startsWith("SO-1/1")).toList());
    }
    /**
     * Calls the per-slice handler directly with the execution id, start time, scheme and material
     * ids; the slice must report OK and write no material log nodes.
     */
    @Test
    void aMaterialWithoutSiteRecordsIsSkippedAndTheSliceGoesOn() {
        // scheme 10203 imports no open order, so neither material has a site record under it
        DPSSiteTaskResult result = new DPSSiteCalcTaskEventHandler().handle(10303L, System.currentTimeMillis(),
                BusinessDataServiceHelper.loadSingle(10203L, "mds_siteschemedef"), List.of(10101L, 10102L));
        assertTrue(result.isOK(), result.getMsg());
        assertEquals(List.of(), log(10303L, "物料%"));
    }
}
