/*
 * Writes a dataset to a spreadsheet sheet. Row 0 holds grey-filled headers from the export field
 * list, and each dataset row then becomes one sheet row with one cell per field, typed by the
 * field's type code. Column widths are kept in an array, start from the header widths, grow with
 * each written value through calcColumnWidth, and are applied to the sheet after the last row.
 */
package kd.mmc.mds.common.export;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mds.common.algorithm.util.MdsAlgoUtils;
import kd.mmc.mds.common.export.model.ExportField;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportHelper {

    public static void writerSheet(Workbook wb, Sheet sheet, DataSet dataSet, List<ExportField> exportFields) {
        DataFormat dataFormat = wb.createDataFormat();
        // Caches one cell style per distinct number format, so quantity cells with the same format
        // share a style instead of each getting a new one.
        Map<String, CellStyle> dataFormatMap = new HashMap<>();
        int[] widthArr = new int[exportFields.size()];
        Row nameRow = sheet.createRow(0);
        int nameCellIndex = 0;
        CellStyle style = wb.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        for (ExportField field : exportFields) {
            String v = field.getFieldShowName();
            int defColWidth = sheet.getColumnWidth(nameCellIndex);
            // The header width starts from the sheet's current column width and widens to fit the
            // caption.
            widthArr[nameCellIndex] = calcColumnWidth(v, defColWidth);
            Cell c = nameRow.createCell(nameCellIndex);
            c.setCellStyle(style);
            c.setCellValue(v);
            nameCellIndex++;
        }
        CellStyle textStyle = wb.createCellStyle();
        textStyle.setDataFormat(dataFormat.getFormat("@"));
        int rowIndex = 1;
        for (kd.bos.algo.Row row : dataSet) {
            Row cells = sheet.createRow(rowIndex);
            int cellIndex = 0;
            for (ExportField field : exportFields) {
                String type = field.getFieldType();
                String fieldName = field.getFieldName();
                String fieldFormat = field.getFieldFormat();
                Cell c = cells.createCell(cellIndex);
                String valueStr = "";
                // Type code "1" is plain text, "2" is a date written as text with the field's
                // pattern, "3" is a number and "4" is a boolean. Any other code leaves the cell
                // empty and valueStr empty, so the column width does not change.
                if ("1".equals(type)) {
                    valueStr = row.getString(fieldName);
                    c.setCellValue(valueStr);
                    c.setCellStyle(textStyle);
                } else if ("2".equals(type)) {
                    SimpleDateFormat sdf = new SimpleDateFormat(fieldFormat);
                    Date date = row.getDate(fieldName);
                    String dateStr = "";
                    if (date != null) {
                        dateStr = sdf.format(date);
                    }
                    valueStr = dateStr;
                    c.setCellValue(dateStr);
                    c.setCellStyle(textStyle);
                } else if ("3".equals(type)) {
                    //设置数量格式
                    String format = "#,##0.00";
                    // fieldFormat has two meanings. If it names a dataset column, that column
                    // holds a per-row decimal precision; otherwise it is the number format itself.
                    // An empty fieldFormat keeps two decimals.
                    if (StringUtils.isNotEmpty(fieldFormat)) {
                        if (MdsAlgoUtils.existField(dataSet.getRowMeta(), fieldFormat)) {
                            Integer precision = row.getInteger(fieldFormat);
                            // The ".00" part is replaced with the row's precision: 3 gives ".000"
                            // and "#,##0.000", and 0 drops the decimals to give "#,##0".
                            if (precision != null) {
                                //根据精度配置数量格式
                                format = format.replaceAll("\\.00", (precision > 0 ? String.format(".%0" + precision + "d", 0) : ""));
                            }
                        } else {
                            format = fieldFormat;
                        }
                    }
                    CellStyle qtyStyle = dataFormatMap.get(format);
                    if (qtyStyle == null) {
                        qtyStyle = wb.createCellStyle();
                        short s = dataFormat.getFormat(format);
                        qtyStyle.setDataFormat(s);
                        dataFormatMap.put(format, qtyStyle);
                    }
                    // A null quantity is written as 0 and leaves valueStr empty, so it does not
                    // widen the column.
                    double v = 0.00d;
                    BigDecimal qty = row.getBigDecimal(fieldName);
                    if (qty != null) {
                        v = qty.doubleValue();
                        long lv = qty.longValue();
                        String str = String.valueOf(lv);
                        // A number's width is measured from its integer part followed by the
                        // format text; for example, 1234.5 with "#,##0.00" measures
                        // "1234#,##0.00".
                        valueStr = str + format;
                    }
                    c.setCellValue(v);
                    c.setCellStyle(qtyStyle);
                } else if ("4".equals(type)) {
                    c.setCellValue(row.getBoolean(fieldName));
                    c.setCellStyle(textStyle);
                }
                int defColWidth = widthArr[cellIndex];
                widthArr[cellIndex] = calcColumnWidth(valueStr, defColWidth);
                cellIndex++;
            }
            rowIndex++;
        }
        for (int i = 0; i < widthArr.length; i++)
            sheet.setColumnWidth(i, widthArr[i]);
    }

    /**
     * Width is in 1/256 of a character, the unit that sheet column widths use. GBK counts each
     * Chinese character as two bytes, so such captions get about double the width; for example,
     * "Qty" gives 256*(3+12)=3840. The result is at least defColWidth and at most 51200, and an
     * empty caption returns defColWidth.
     */
    public static int calcColumnWidth(String caption, int defColWidth) {
        if (StringUtils.isEmpty(caption))
            return defColWidth;
        int colWidth = 0;
        try {
            colWidth = 256 * (caption.getBytes("GBK").length + 12);
        } catch (UnsupportedEncodingException e) {
            // If GBK is not available, the UTF-8 byte length with 8 units of padding is used
            // instead.
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }
        colWidth = Math.max(defColWidth, colWidth);
        return Math.min(colWidth, 51200);
    }
}
