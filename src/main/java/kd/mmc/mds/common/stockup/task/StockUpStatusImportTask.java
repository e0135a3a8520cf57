/*
 * Imports an Excel sheet of stock-up status edits. execute wraps doExecute, which reads the
 * attachment at params import_url into a list of non-blank rows, maps field keys to columns from
 * the key row, checks the layout and then updates each data row. The first three kept rows are
 * headers, and data starts at index 3. doImport tags each failed row with its message under key
 * -1, and buildErrExcel writes those rows under the headers into a temporary xlsx whose URL goes
 * back through result and feedbackCustomdata. keyRelIndex, result, total and successSize are
 * instance state filled during one run.
 */
package kd.mmc.mds.common.stockup.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.export.ExportHelper;
import kd.mmc.mds.common.stockup.util.StockUpRecorder;

import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 备货状态确认导入
 */
public class StockUpStatusImportTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(StockUpStatusImportTask.class);

    /**
     * Shared distributed cache that holds only the access record for the error file, keyed by
     * TempFileCheckId plus the temp file id.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory
            .getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * Header keys that identify a row; both must have a column in the key row or validation fails.
     */
    private static final List<String> ID_FIELDS = new ArrayList<>(16);
    /**
     * Header keys whose cells hold base data numbers; each non-empty value is looked up and
     * written to the record field given by getRecordName.
     */
    private static final List<String> EDIT_FIELDS = new ArrayList<>(16);

    static {
        ID_FIELDS.add("planid");
        ID_FIELDS.add("projectid");
        EDIT_FIELDS.add("cabinconfignumber");
        EDIT_FIELDS.add("polarisstatusnumber");
    }

    /**
     * Maps a field key such as planid to its column index; doExecute sets it before validation and
     * doImport read it.
     */
    private Map<String, Integer> keyRelIndex = new HashMap<>(16);

    /**
     * Payload sent through feedbackCustomdata: success, import_msg, failed_url or failed.
     */
    private Map<String, Object> result = new HashMap<>(16);

    /**
     * Counts filled by doImport for the summary message; total is the number of data rows, or 1
     * when there are none.
     */
    private int total = 0;
    private int successSize = 0;

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // Any exception from reading, validating or importing is logged with its stack trace and
        // reported as a generic failure instead of being rethrown.
        try {
            doExecute(context, params);
        } catch (Exception e) {
            result.put("failed", ResManager.loadKDString("操作失败，详情请联系管理员查看日志。", "ProbabilityTask_0", "mmc-mds-common"));
            feedbackCustomdata(result);
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(msg);
        }
    }

    private void doExecute(RequestContext context, Map<String, Object> params) throws Exception {
        feedbackProgress(0, ResManager.loadKDString("解析完成，请稍候。", "StockUpStatusImportTask_0", "mmc-mds-common"), null);

        String url = String.valueOf(params.get("import_url"));
        FileService service = FileServiceFactory.getAttachmentFileService();
        final List<Map<Integer, String>> sheet = new LinkedList<>();
        final Map<Integer, String> keyRow = new HashMap<>(16);

        // Rows whose cells are all empty are dropped, so sheet indexes count only kept rows, and
        // the headers are expected to be the first three of them.
        try (InputStream stream = service.getInputStream(url);) {
            new ExcelReader().read(stream, new SheetHandler() {

                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    //只截取有效行
                    if (row.getData().values().stream().anyMatch(StringUtils::isNotEmpty)) {
                        sheet.add(row.getData());
                        // The row numbered 1 carries the field keys that getKeyRelIndex turns into
                        // column positions.
                        if (row.getRowNum() == 1) {
                            keyRow.putAll(row.getData());
                        }
                    }
                }
            });
        }
        // Has to run before validation, which looks up the required keys in keyRelIndex.
        this.keyRelIndex = getKeyRelIndex(keyRow);
        StringBuilder validationMsg = new StringBuilder();
        if (validation(sheet, validationMsg)) {
            List<Map<Integer, String>> errRows = doImport(sheet);
            // Any failed row makes the outcome partial, with both counts in import_msg; for
            // example, 10 data rows with 2 failures report 8 and 2.
            if (errRows.size() > 0) {
                String tempUrl = buildErrExcel(errRows, sheet);
                result.put("success", false);
                result.put("failed_url", tempUrl);
                String showMsg = ResManager.loadKDString("导入成功%1$d行，失败%2$d行，点击确认导出Excel错误数据。",
                        "StockUpStatusImportTask_11", "mmc-mds-common");
                result.put("import_msg", String.format(showMsg, successSize, total - successSize));
                feedbackCustomdata(result);
                return;
            }
            result.put("success", true);
            result.put("import_msg", ResManager.loadKDString("导入成功。", "StockUpStatusImportTask_8", "mmc-mds-common"));
            feedbackCustomdata(result);
        } else {
            result.put("success", false);
            result.put("import_msg", validationMsg.toString());
            feedbackCustomdata(result);
        }
    }

    private String buildErrExcel(List<Map<Integer, String>> err, List<Map<Integer, String>> data) {
        // Sized from the key row plus one, because every column is shifted right by one to free
        // column 0 for the error text; for example, 5 keys give widths for columns 0 to 5.
        final int[] widthArr = new int[data.get(1).size() + 1];
        Workbook workbook = new SXSSFWorkbook();
        DataFormat dataFormat = workbook.createDataFormat();
        CellStyle textStyle = workbook.createCellStyle();
        textStyle.setDataFormat(dataFormat.getFormat("@"));
        CellStyle style4Title = workbook.createCellStyle();
        style4Title.setDataFormat(dataFormat.getFormat("@"));
        style4Title.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style4Title.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle style4Err = workbook.createCellStyle();
        style4Err.setDataFormat(dataFormat.getFormat("@"));
        Font font = workbook.createFont();
        font.setColor(Font.COLOR_RED);
        style4Err.setFont(font);

        Sheet sheet = workbook.createSheet();
        int rowIndex = 0;
        int index = 0;
        // Copies the three header rows; row 0 stays unstyled and rows 1 and 2 get the grey title
        // fill.
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            Row row = sheet.createRow(rowIndex);
            Map<Integer, String> rowData = data.get(rowIndex);
            for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
                index = entry.getKey() + 1;
                String v = entry.getValue();
                Cell cell = row.createCell(index);
                if (rowIndex > 0) {
                    cell.setCellStyle(style4Title);
                }
                cell.setCellValue(entry.getValue());
                int defColWidth = widthArr[index];
                widthArr[index] = ExportHelper.calcColumnWidth(v, defColWidth);
            }

        }
        // 错误信息存放在键 -1 中，对应第 0 列
        for (Map<Integer, String> rowData : err) {
            // rowIndex carries on from 3, so the error rows follow the headers in order.
            Row row = sheet.createRow(rowIndex);
            for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
                index = entry.getKey() + 1;
                String v = entry.getValue();
                Cell cell = row.createCell(index);
                cell.setCellValue(entry.getValue());
                int defColWidth = widthArr[index];
                widthArr[index] = ExportHelper.calcColumnWidth(v, defColWidth);
                // Only the error text in column 0 is red; data cells use the text format "@", so
                // Excel keeps ids as text rather than numbers.
                if (index == 0) {
                    cell.setCellStyle(style4Err);
                } else {
                    cell.setCellStyle(textStyle);
                }
            }
            rowIndex++;
        }

        for (int col = 0; col < widthArr.length; col++) {
            sheet.setColumnWidth(col, widthArr[col]);
        }
        // Merges row 0 from column 1 up to the cell count of the first header row.
        CellRangeAddress cellRangeAddress = new CellRangeAddress(0, 0, 1, data.get(0).size());
        sheet.addMergedRegion(cellRangeAddress);

        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String tempUrl = "";
        try {
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            // The file and its access record both expire after 7200 seconds.
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeout = 7200; // 两小时过期
            // The ten-digit month, day, hour, minute and second suffix keeps the names of
            // successive exports apart.
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
            StringBuilder fileName = new StringBuilder();
            fileName.append(ResManager.loadKDString("导入失败_备货状态确认_", "StockUpStatusImportTask_9", "mmc-mds-common"));
            fileName.append(sdf.format(new Date()));
            fileName.append(".xlsx");
            tempUrl = cache.saveAsUrl(fileName.toString(), inStream, timeout);

            // The id parameter of the temp URL keys a JSON record of entity, app and permission
            // item, stored for the same lifetime as the file.
            String tempFileId = UrlUtil.getParam(tempUrl, "id");
            Map<String, Object> refEntitiyMap = new HashMap<>(2);
            refEntitiyMap.put("entityNum", "mds_stockupstatus_rpt");
            refEntitiyMap.put("appId", "mds");
            refEntitiyMap.put("permissionItemId", "4730fc9f000003ae");

            redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
        } catch (IOException e) {
            // Write failures surface as a business exception, and the finally block still closes
            // both streams and the workbook.
            throw new KDBizException(e.getMessage());
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            try {
                workbook.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return tempUrl;
    }

    private boolean validation(final List<Map<Integer, String>> sheet, StringBuilder msg) {
        String errMsg = null;
        // Three or fewer kept rows means only headers and nothing to import.
        if (sheet.size() <= 3) {
            errMsg = ResManager.loadKDString("未识别到内容，请使用导出文件用于导入。", "StockUpStatusImportTask_1", "mmc-mds-common");
            msg.append(errMsg);
            return false;
        }

        for (String idField : ID_FIELDS) {
            if (!keyRelIndex.containsKey(idField)) {
                errMsg = ResManager.loadKDString("标识字段缺失，请使用导出文件用于导入。", "StockUpStatusImportTask_2", "mmc-mds-common");
                msg.append(errMsg);
                return false;
            }
        }

        // found restarts at zero for each field, so every edit field needs its own column, not
        // just one of them.
        for (String editField : EDIT_FIELDS) {
            int found = 0;
            if (keyRelIndex.containsKey(editField)) {
                found++;
            }
            if (found == 0) {
                errMsg = ResManager.loadKDString("不存在需要修改的字段。", "StockUpStatusImportTask_3", "mmc-mds-common");
                msg.append(errMsg);
                return false;
            }
        }
        return true;
    }

    private List<Map<Integer, String>> doImport(final List<Map<Integer, String>> sheet) {
        List<Map<Integer, String>> errSheet = new LinkedList<>();
        // Falls back to 1 so that the progress division below never divides by zero.
        total = sheet.size() > 3 ? sheet.size() - 3 : 1;
        int curIndex = 0;
        successSize = 0;
        for (int i = 3; i < sheet.size(); i++) {
            curIndex++;
            String showMsg = ResManager.loadKDString("正在导入第%1$d行，总共%2$d行...", "StockUpStatusImportTask_10", "mmc-mds-common");
            // The percentage is truncated to an integer; for example, row 50 of 200 reports 25.
            this.feedbackProgress((curIndex * 100) / total, String.format(showMsg, curIndex, total), null);
            List<String> errMsg = new LinkedList<>();
            Map<Integer, String> row = sheet.get(i);
            // A missing cell defaults to "0", which parses, so only non-numeric text reaches the
            // catch.
            String planidStr = MapUtils.getString(row, keyRelIndex.get("planid"), "0");
            String projectidStr = MapUtils.getString(row, keyRelIndex.get("projectid"), "0");
            long planid = 0;
            long projectid = 0;
            try {
                planid = Long.parseLong(planidStr);
                projectid = Long.parseLong(projectidStr);
            } catch (NumberFormatException e) {
                String msg = ResManager.loadKDString("来源单据ID'%1$s',项目ID'%2$s'不存在，请使用导出文件用于导入。",
                        "StockUpStatusImportTask_13", "mmc-mds-common");
                errMsg.add(String.format(msg, planidStr, projectidStr));
            }

            // Edit fields are tried only when both ids parsed.
            if (errMsg.size() == 0) {
                for (String editField : EDIT_FIELDS) {
                    String v = row.get(keyRelIndex.get(editField));
                    // An empty cell leaves that field untouched and adds no error.
                    if (StringUtils.isEmpty(v)) {
                        continue;
                    } else {
                        long id = getBasedataId(editField, v);
                        //编码在数据库中不存在或不可用
                        if (id == 0) {
                            String fieldName = getFieldName(editField);
                            String msg = ResManager.loadKDString(
                                    "'%1$s'编码'%2$s'导入不成功。可能的原因是：1、编码不正确；2、不符合基础资料字段查询条件；",
                                    "StockUpStatusImportTask_7", "mmc-mds-common");
                            errMsg.add(String.format(msg, fieldName, v));
                        } else {
                            // Fields are updated one at a time, so a field already written for
                            // this row is not undone here when a later one fails, and the row is
                            // still reported as failed.
                            if (!StockUpRecorder.updateRecord(planid, projectid, getRecordName(editField), id)) {
                                String msg = ResManager.loadKDString("来源单据ID'%1$d',项目ID'%2$d'不存在，请使用导出文件用于导入。",
                                        "StockUpStatusImportTask_12", "mmc-mds-common");
                                errMsg.add(String.format(msg, planid, projectid));
                            }
                        }
                    }
                }
            }
            if (errMsg.size() > 0) {
                // Puts the joined messages into the row map itself under key -1, which
                // buildErrExcel then writes to column 0.
                row.put(-1, String.join(",", errMsg));
                errSheet.add(row);
            } else {
                successSize++;
            }
        }

        return errSheet;
    }

    /**
     * Maps an edit field key to the record field name passed to StockUpRecorder; any other key
     * falls back to cabinconfig.
     */
    private String getRecordName(String editField) {
        String recordName = "cabinconfig";
        if ("cabinconfignumber".equalsIgnoreCase(editField)) {
            recordName = "cabinconfig";
        } else if ("polarisstatusnumber".equalsIgnoreCase(editField)) {
            recordName = "polarisstatus";
        }
        return recordName;
    }

    /**
     * Gives the display label used in error messages; an unknown key gets the material code label.
     */
    private String getFieldName(String editField) {
        String fieldName = ResManager.loadKDString("物料编码", "StockUpStatusImportTask_4", "mmc-mds-common");
        if ("cabinconfignumber".equalsIgnoreCase(editField)) {
            fieldName = ResManager.loadKDString("客舱改装状态编码", "StockUpStatusImportTask_5", "mmc-mds-common");
        } else if ("polarisstatusnumber".equalsIgnoreCase(editField)) {
            fieldName = ResManager.loadKDString("客舱构型编码", "StockUpStatusImportTask_6", "mmc-mds-common");
        }
        return fieldName;
    }

    /**
     * Returns the id of the base data whose number equals v in the entity chosen by the field key,
     * or 0 when nothing matches the filter; an unknown key searches bd_material.
     */
    private long getBasedataId(String editField, String v) {
        long id = 0;
        String entityName = "bd_material";
        if ("cabinconfignumber".equalsIgnoreCase(editField)) {
            entityName = "mpdm_cabinconfig";
        } else if ("polarisstatusnumber".equalsIgnoreCase(editField)) {
            entityName = "mds_polarisstatus";
        }
        // 只获取已审核且可用的资料
        QFilter filter = new QFilter("number", "=", v);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(entityName, "id",
                new QFilter[] { filter });
        if (basedata != null) {
            id = basedata.getLong("id");
        }
        return id;
    }

    /**
     * Inverts the key row into key-to-column form and keeps only ID_FIELDS and EDIT_FIELDS; if a
     * key appears in two columns, the one iterated last wins.
     */
    private Map<String, Integer> getKeyRelIndex(final Map<Integer, String> keyRow) {
        Map<String, Integer> keyRelIndex = new HashMap<>(16);
        for (Map.Entry<Integer, String> entry : keyRow.entrySet()) {
            if (ID_FIELDS.contains(entry.getValue())) {
                keyRelIndex.put(entry.getValue(), entry.getKey());
            } else {
                if (EDIT_FIELDS.contains(entry.getValue())) {
                    keyRelIndex.put(entry.getValue(), entry.getKey());
                }
            }
        }
        return keyRelIndex;
    }
}
