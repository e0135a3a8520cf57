/*
 * Runs the usage-probability jobs and helper calls against the JSON data and checks their effects
 * by querying the tables directly. Each task test starts a task through Jobs.run. It then reads
 * back rows of the log, sample, history-record, result or history-use tables, or a log's calstatus
 * letter, as space-joined strings. The data files are loaded once for the whole class, so rows
 * written by one test stay visible to the next. Several tests run tasks on log 5401.
 */
package kd.mmc.mds.common.probability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.FilterGrid;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataFiles;
import kd.bos.standin.StandInDb;
import kd.mmc.mds.Jobs;
import kd.mmc.mds.common.algorithm.Algorithm;
import kd.mmc.mds.common.datafetch.DataFetchUtil;
import kd.mmc.mds.common.probability.model.ProbabilityCalDef;
import kd.mmc.mds.common.probability.task.HisUseTask;
import kd.mmc.mds.common.probability.task.ProbabilityAnalysisTask;
import kd.mmc.mds.common.probability.task.ProbabilityExportTask;
import kd.mmc.mds.common.probability.task.ProbabilityFetchRecordTask;
import kd.mmc.mds.common.probability.task.ProbabilityFetchSampleTask;
import kd.mmc.mds.common.probability.util.ProbabilityDefBuilder;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * Usage probability on probability.json: scheme 5201, logs 5401 (plain), 5402 (business type 531),
 * 5403 (sample fetch set of a wrong entity), 5404 (fetch sets with no source in use);
 * probability-fetched.json holds the samples, records and results of log 5401 as the tasks leave
 * them. History-use sets 5101 (audited), 5102 (not), 5103 (fetch set of a wrong entity).
 */
class ProbabilityJobsTest {

    @BeforeAll
    static void data() {
        // Nothing reloads these files between tests. The second file adds the samples, records and
        // results of log 5401 on top of the first.
        DataFiles.load("src/test/resources/probability.json");
        DataFiles.load("src/test/resources/probability-fetched.json");
    }

    /**
     * These are the parameters every log task here gets: the log id, org 100 and clearProbability
     * set to true. Map.of makes the map immutable and rejects null values.
     */
    private static Map<String, Object> logParams(long logId) {
        return Map.of("probabilitylog.id", logId, "curorg.id", 100L, "clearProbability", true);
    }

    /**
     * Turns each result row into its cell values joined by single spaces, in the row map's own
     * order, so a whole row compares as one string. BigDecimal cells lose trailing zeros and are
     * written without an exponent, so 0.50 reads as 0.5 and 4.000 as 4. Every other value goes
     * through String.valueOf, so SQL null shows as "null".
     */
    private static List<String> rows(String sql, Object... params) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : StandInDb.query(sql, params)) {
            List<String> cells = new ArrayList<>();
            for (Object v : r.values()) {
                cells.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            out.add(String.join(" ", cells));
        }
        return out;
    }

    private static String calStatus(String table, Object id) {
        // The table name is concatenated into the SQL. get(0) needs at least one row with that
        // fid.
        return String.valueOf(StandInDb.query("select fcalstatus from " + table + " where fid = ?", id).get(0).get("fcalstatus"));
    }

    @Test
    void logIsCreatedFromTheSchemeAndTheFormFiltersThenUpdated() {
        DynamicObjectCollection customers = BusinessDataServiceHelper.newDynamicObject("mds_probabilitylog").getDynamicObjectCollection("customer");
        customers.addNew().set("fbasedataid", 501L);
        Map<String, Object> param = new HashMap<>();
        param.put("curorg", 100L);
        param.put("customer_filter", customers);
        param.put("backupproject_filter", 534L);
        param.put("analysisdim_filter", "A,C");
        param.put("countdim_filter", "1");
        param.put("filterStr", "[{\"field\":\"useprobability\",\"op\":\">=\",\"value\":0.5}]");
        param.put("filterEntityNumber", "mds_probabilityresult");
        // The returned id is the fid shared by the log row and its customer, sample and result
        // child rows.
        Long logId = ProbabilityUtil.CreateProbabilityLog(5201L, param);

        // The form supplies A,C, 1 and 534. The values 5113, 5112 and 5301 were not in param, so
        // they can only come from scheme 5201. The new log is given status C and enable 1.
        assertEquals(List.of("5201 1 5113 5112 5301 A,C 1 534 C 1"), rows("select fprobabilitycaldef, fmaterialchange, fsampledata,"
                + " fhistorydata, falgorithmdef, fanalysisdim, fcountdim, fbackupproject, fstatus, fenable from t_mds_probabilitylog where fid = ?", logId));
        assertEquals(List.of("501"), rows("select fbasedataid from t_mds_problog_customer where fid = ?", logId));
        // The sample child row records a selection count of 2 on the customer dimension.
        assertEquals(List.of("2 customer"), rows("select fspdataselectnum, fspselectdimensionval from t_mds_problogsample where fid = ?", logId));
        // The filterStr JSON condition is stored in its text form.
        assertEquals(List.of("useprobability >= 0.5"), rows("select frpselectfilter from t_mds_problogresult where fid = ?", logId));

        // Updating with a null customer filter clears the log's customer rows. The analysis
        // dimension changes from A,C to B.
        param.put("analysisdim_filter", "B");
        param.put("customer_filter", null);
        assertEquals(logId, ProbabilityUtil.updateProbabilityLog(5201L, logId, param));
        assertEquals(List.of("B"), rows("select fanalysisdim from t_mds_probabilitylog where fid = ?", logId));
        assertEquals(List.of(), rows("select fbasedataid from t_mds_problog_customer where fid = ?", logId));
        // An unknown scheme id yields null rather than a log.
        assertEquals(null, ProbabilityUtil.CreateProbabilityLog(9999L, param));

        // The status letter and the message are written together, the message into ferrmsg_tag.
        ProbabilityUtil.updateProbabilityLogCalStatus(logId, "E", "boom");
        assertEquals(List.of("E boom"), rows("select fcalstatus, ferrmsg_tag from t_mds_probabilitylog where fid = ?", logId));
    }

    @Test
    void samplesFollowTheDimensionFiltersAndTheSampleRule() throws Exception {
        TaskInfo info = Jobs.run(ProbabilityFetchSampleTask.class, logParams(5401L));
        // The task reports its outcome through the progress description.
        assertEquals("样本数据已成功生成。", info.getProgressDesc());
        // The rule keeps C checks (P-1, P-3) and takes the first two customers by entry time.
        assertEquals(List.of("A P-1 true", "A P-2 false", "A P-3 true", "C P-1 true", "C P-2 false", "C P-3 true"),
                rows("select fanalysisdim, fbillno, fuse = '1' from t_mds_sample where flogid = 5401 order by fanalysisdim, fbillno"));
        // A successful sample fetch leaves the log in status B.
        assertEquals("B", calStatus("t_mds_probabilitylog", 5401L));

        // Log 5403's sample fetch set points at a wrong entity. The task reports an entity error
        // and writes no sample rows.
        info = Jobs.run(ProbabilityFetchSampleTask.class, logParams(5403L));
        assertEquals("样本数据实体有误。", info.getProgressDesc());
        assertEquals(List.of(), rows("select fid from t_mds_sample where flogid = 5403"));
    }

    @Test
    void recordsOfTheUsedProjectsAreTransformedAndCompletedFromTheMroOrder() throws Exception {
        TaskInfo info = Jobs.run(ProbabilityFetchRecordTask.class, logParams(5401L));
        assertEquals("样本历史使用数据生成成功。", info.getProgressDesc());
        assertEquals(List.of("REQ-1 701 801 4 0 false 0 0 0 RP-1", "REQ-2 702 801 6 703 true 0 0 0 RP-1",
                "REQ-3 701 801 2 0 false 531 561 551 RP-1", "REQ-5 702 801 5 0 false 0 0 0 RP-3"),
                rows("select fbillno, fmaterial, funit, fqty, fbeforematerial, fmaterialchange = '1', fbiztype, fcard, fatachapterno,"
                        + " fplanno from t_mds_samplehisrecord where flogid = 5401 and fanalysisdim = 'A' order by fbillno"));
        // Fetching records moves the log on to status D.
        assertEquals("D", calStatus("t_mds_probabilitylog", 5401L));

        // The log's business-type filter keeps the one record whose MRO order is of type 531.
        Jobs.run(ProbabilityFetchSampleTask.class, logParams(5402L));
        Jobs.run(ProbabilityFetchRecordTask.class, logParams(5402L));
        assertEquals(List.of("A REQ-3", "C REQ-3"),
                rows("select fanalysisdim, fbillno from t_mds_samplehisrecord where flogid = 5402 order by fanalysisdim"));
    }

    @Test
    void aFetchSetWithNoSourceInUseFailsTheLogEForSamplesAndFForRecords() throws Exception {
        // Log 5404's fetch set has no source in use, and the sample task fails.
        TaskInfo info = Jobs.run(ProbabilityFetchSampleTask.class, logParams(5404L));
        // The user sees a generic failure text under "failed". The exception's class name,
        // NullPointerException, lands in the log's ferrmsg_tag and status becomes E.
        assertEquals("操作失败，详情请联系管理员查看日志。", info.getCustomData().get("failed"));
        assertEquals(List.of("E true"), rows("select fcalstatus, ferrmsg_tag like '%NullPointerException%' from t_mds_probabilitylog where fid = 5404"));
        // The record task on the same log leaves status F rather than E.
        Jobs.run(ProbabilityFetchRecordTask.class, logParams(5404L));
        assertEquals("F", calStatus("t_mds_probabilitylog", 5404L));
    }

    @Test
    void recordsWithoutTransformKeepTheBillMaterialAndQuantity() {
        // With the transform flag false and project set {541}, rows from fetch set 5112 keep their
        // bill material and quantity.
        DataSet records = ProbabilityUtil.calcRecordData(DataFetchUtil.fetchDataBySetId(5112L), false, Set.of(541L));
        List<String> out = new ArrayList<>();
        for (Row row : records) {
            out.add(row.getString("billno") + " " + row.getLong("material") + " " + row.getBigDecimal("qty").stripTrailingZeros().toPlainString());
        }
        // The DataSet's row order isn't relied on. sort(null) orders the strings naturally.
        out.sort(null);
        assertEquals(List.of("REQ-1 701 4", "REQ-2 703 3", "REQ-3 701 2"), out);
    }

    @Test
    void analysisRunsTheDefinitionWithItsCustomHandlers() throws Exception {
        // The expected values fit these rules. For material 701, REQ-1 has qty 4 and REQ-3 has qty
        // 2, giving avg 3, max 4 and min 2. For 702, the quantities are 6 and 5, giving avg 5.5.
        // Suggested qty is avg × probability: 3 × 0.5 = 1.5 and 5.5 × 1 = 5.5. Suggested amount is
        // qty × last amount: 1.5 × 12.5 = 18.75 and 5.5 × 3 = 16.5. The subquery picks the largest
        // positive ATA id per result and yields null when there is none.
        Jobs.run(ProbabilityAnalysisTask.class, logParams(5401L));
        // 701 is used on one of the two plans (RP-1, RP-3), 702 on both; use months count the last 12 months.
        assertEquals(List.of("A 701 3 4 2 1 2 0.5 1 true 45 12.5 1.5 18.75 551", "A 702 5.5 6 5 2 2 1 1 false 50 3 5.5 16.5 null",
                "C 701 3 4 2 1 2 0.5 1 true 45 12.5 1.5 18.75 551", "C 702 5.5 6 5 2 2 1 1 false 50 3 5.5 16.5 null"),
                rows("select r.fanalysisdim, r.fmaterial, r.favgqty, r.fmaxqty, r.fminqty, r.fuseaccount, r.faccount, r.fuseprobability,"
                        + " r.fusemonthcount, r.flifecontrol = '1', r.favgdelivery, r.flastamount, r.fsuggestqty, r.fsuggestamount,"
                        + " (select max(a.fbasedataid) from t_mds_probabilityresult_ata a where a.fid = r.fid and a.fbasedataid > 0)"
                        + " from t_mds_probabilityresult r where r.flogid = 5401 order by r.fanalysisdim, r.fmaterial"));

        // err collects validation messages across both calls. Only the second call is expected to
        // add one.
        StringBuilder err = new StringBuilder();
        assertTrue(new Algorithm(5301L, new String[] {"backupproject"}).validation(err));
        // ACCountHandler names its column "account": a definition naming it otherwise fails.
        assertFalse(new Algorithm(5302L, new String[] {"backupproject"}).validation(err));
        assertTrue(err.toString().contains("PLANES"), err.toString());
    }

    @Test
    void analysisWhoseAlgorithmFailsReportsTheFailure() throws Exception {
        ProbabilityDefBuilder builder = new ProbabilityDefBuilder();
        builder.setSchemeId(5401L);
        // The built definition is passed straight to the task under "ProbabilityCalDef" instead of
        // a log id.
        ProbabilityCalDef def = builder.build();
        // Definition 5302 names the ACCountHandler column "planes", so the algorithm throws.
        def.setAlgorithmDefId(5302L);
        TaskInfo info = Jobs.run(ProbabilityAnalysisTask.class, Map.of("ProbabilityCalDef", def, "curorg.id", 100L));
        // A failed calculation sets both the progress description and the "failed" custom-data
        // entry.
        assertEquals("计算失败，详情请查看日志。", info.getProgressDesc());
        assertEquals("操作失败，详情请联系管理员查看日志。", info.getCustomData().get("failed"));
    }

    @Test
    void exportWritesSamplesRecordsAndResultsIntoThreeSheets() throws Exception {
        // Log 5403 has no samples, so the first sheet holds a single row: the title row.
        TaskInfo info = Jobs.run(ProbabilityExportTask.class, Map.of("probabilitylog.id", 5403L));
        String url = (String) info.getCustomData().get("exportUrl");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); Workbook wb = new XSSFWorkbook(in)) {
            assertEquals(3, wb.getNumberOfSheets());
            assertEquals(1, wb.getSheetAt(0).getPhysicalNumberOfRows());
        }
        info = Jobs.run(ProbabilityExportTask.class, Map.of("probabilitylog.id", 5401L));
        url = (String) info.getCustomData().get("exportUrl");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); Workbook wb = new XSSFWorkbook(in)) {
            Sheet results = wb.getSheetAt(2);
            assertTrue(wb.getSheetAt(0).getPhysicalNumberOfRows() > 1);
            assertTrue(wb.getSheetAt(1).getPhysicalNumberOfRows() > 1);
            List<String> materials = new ArrayList<>();
            int material = -1;
            int ata = -1;
            // Finds the material and chapter columns by their title text in row 0. An index stays
            // -1 if its title is absent.
            for (int c = 0; c < results.getRow(0).getLastCellNum(); c++) {
                String title = results.getRow(0).getCell(c).getStringCellValue();
                material = "物料编码".equals(title) ? c : material;
                ata = "章节号".equals(title) ? c : ata;
            }
            // Starts at row 1, past the titles, and pairs each material code with its chapter
            // number.
            for (int r = 1; r <= results.getLastRowNum(); r++) {
                materials.add(results.getRow(r).getCell(material).getStringCellValue() + " " + results.getRow(r).getCell(ata).getStringCellValue());
            }
            assertTrue(materials.contains("M-A ATA-32"), materials.toString());
        }
    }

    @Test
    void historyUseSumsTheDetailAndRefusesASecondRun() throws Exception {
        TaskInfo info = Jobs.run(HisUseTask.class, Map.of("setid", 5101L, "curorg.id", 100L));
        // The task hands back the id of the history-use log it created.
        Object logId = info.getCustomData().get("logId");
        // The finished log has status C, count 2 and the latest flag.
        assertEquals(List.of("C 2 true"), rows("select fcalstatus, fcount, flatest = '1' from t_mds_hisusecalclog where fid = ?", logId));
        // There is one row per customer, check type and material. The long-cycle value shows only
        // for material type 601, and the ATA id is null when the result has none.
        assertEquals(List.of("501 521 701 6 true true 30 551", "501 522 701 1 true true 30 null", "501 521 702 6 false false null null",
                "502 521 702 5 false false null null"),
                rows("select r.fcustomer, r.fchecktype, r.fmaterial, r.fqty, r.fisgeneral = '1', r.fislongcyclemater = '1',"
                        + " case when r.fmaterialtype = 601 then r.flongcycle end,"
                        + " (select max(a.fbasedataid) from t_mds_hisuseresult_ata a where a.fid = r.fid)"
                        + " from t_mds_hisuseresult r where r.flogid = ? order by r.fmaterial, r.fcustomer, r.fchecktype", logId));
        // The detail keeps the material change of REQ-2 from 703 to 702 with qty 6, the same
        // change the probability records show.
        assertEquals(List.of("702 703 6 true"), rows("select fmaterial, fbeforematerial, fqty, fmaterialchange = '1' from t_mds_hisusedetail"
                + " where flogid = ? and fbillno = 'REQ-2'", logId));

        // A set that is not audited gives a refused log.
        info = Jobs.run(HisUseTask.class, Map.of("setid", 5102L, "curorg.id", 100L));
        // A set that is not audited is refused with a busy message and does not run.
        assertEquals("方案非审核且可用。", info.getCustomData().get("busy"));
        // While a run of the set is going on, another is refused.
        StandInDb.update("update t_mds_hisusecalclog set fcalstatus = 'B' where fid = ?", logId);
        info = Jobs.run(HisUseTask.class, Map.of("setid", 5101L, "curorg.id", 100L));
        assertEquals("方案正在运算，请等待运算结束。", info.getCustomData().get("busy"));
        // The statuses of every listed log id are set in one call.
        ProbabilityUtil.updateHisUseCalcLogCalStatus(List.of(logId), "C");
        assertEquals("C", calStatus("t_mds_hisusecalclog", logId));
    }

    @Test
    void historyUseOfAWrongEntityEndsItsLogSoTheSetCanRunAgain() throws Exception {
        // A run on a wrong-entity set reports the entity error.
        TaskInfo info = Jobs.run(HisUseTask.class, Map.of("setid", 5103L, "curorg.id", 100L));
        assertEquals("历史使用数据实体有误。", info.getProgressDesc());
        // The second run is not refused as busy because the first log already ended in E. The
        // query then finds two logs, both in status E.
        info = Jobs.run(HisUseTask.class, Map.of("setid", 5103L, "curorg.id", 100L));
        assertEquals("历史使用数据实体有误。", info.getProgressDesc());
        assertEquals(List.of("E", "E"), rows("select l.fcalstatus from t_mds_hisusecalclog l where l.fhisuseset = 5103"));
    }

    @Test
    void filterHelpersBuildTheFilterAndTheGridColumns() {
        // The JSON condition list becomes a QFilter for the given entity, here the single
        // condition checktype = 521.
        assertEquals("checktype = 521", ProbabilityUtil.getQFilter("[{\"field\":\"checktype\",\"op\":\"=\",\"value\":521}]", "mds_sample").toString());
        FilterGrid grid = new FilterGrid();
        // The grid is bound to the entity, gets filter columns typed from its fields, and starts
        // with no filter rows.
        ProbabilityUtil.initFilterGridByNumber("mds_sample", grid);
        assertEquals("mds_sample", grid.getEntityNumber());
        assertTrue(grid.getFilterColumns().stream().anyMatch(c -> "customer".equals(c.get("fieldName")) && "basedata".equals(c.get("type"))));
        assertTrue(grid.getValue().getFilterRow().isEmpty());
    }
}
