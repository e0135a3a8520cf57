/*
 * Builds a small xlsx with a merged title row, a field-key row, a caption row and four data rows.
 * It then runs StockUpStatusImportTask on the file and checks the updated mds_stockuprecord rows
 * and the workbook of failed rows named by failed_url.
 */
package kd.mmc.mds.common.stockup.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataFiles;
import kd.mmc.mds.Jobs;

/**
 * The import sets the records' cabin configuration and status by number, and offers its failed rows
 * as a temporary-file workbook.
 */
class StockUpStatusImportTaskTest {

    @Test
    void updatesTheRecordsAndReturnsTheFailedRowsInTheErrorWorkbook() throws Exception {
        DataFiles.load("src/test/resources/datafetch.json");
        DataFiles.load("src/test/resources/stockup.json");
        Path xlsx = Files.createTempFile("stockup-import", ".xlsx");
        // The first three rows are title, field keys and captions. The data rows are two good 9331
        // rows (the second has a blank cabin number), a short row with the non-numeric plan id
        // "x9", and a row with cabin number "CAB-OFF".
        String[][] rows = {{"title", "", "", ""}, {"planid", "projectid", "cabinconfignumber", "polarisstatusnumber"},
            {"plan", "project", "cabin", "polaris"}, {"9331", "9351", "CAB-1", "POL-1"}, {"9331", "9352", "", "POL-1"},
            {"x9", "1"}, {"9332", "9351", "CAB-OFF"}};
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            // Merges A1:D1 so the title row is a merged region, as in the template.
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 3));
            wb.write(out);
        }
        TaskInfo info = Jobs.run(StockUpStatusImportTask.class, Map.of("import_url", xlsx.toString()));

        // Any failed row makes success false, even though other rows were applied.
        assertEquals(false, info.getCustomData().get("success"));
        // Both 9331 records end with cabin 9411 and status 9421, so the row with a blank cabin
        // number does not leave the cabin empty.
        assertEquals(List.of("9331|9351|9411|9421", "9331|9352|9411|9421"), QueryServiceHelper.query("mds_stockuprecord",
                "planid,projectid,cabinconfig,polarisstatus", new QFilter[]{new QFilter("planid", "=", 9331L)}, "projectid").stream()
                .map(o -> o.getLong("planid") + "|" + o.getLong("projectid") + "|" + o.getLong("cabinconfig") + "|"
                        + o.getLong("polarisstatus")).collect(Collectors.toList()));
        List<Map<Integer, String>> back = new ArrayList<>();
        // The failed-rows workbook is read back from the attachment file service by the URL the
        // task put in its custom data.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream((String) info.getCustomData().get("failed_url"))) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    back.add(row.getData());
                }
            });
        }
        // Five rows: the three heading rows plus the two failed ones. Each failed row starts with
        // an error message naming the bad value, followed by the original cells, so "x9" moves to
        // column 1.
        assertEquals(5, back.size());
        assertTrue(back.get(3).get(0).contains("'x9'"));
        assertEquals("x9", back.get(3).get(1));
        assertTrue(back.get(4).get(0).contains("'CAB-OFF'"));
    }
}
