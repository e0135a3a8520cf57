// Stands in for the platform: reads an Excel workbook row by row.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Rows are numbered from 0 as in the sheet; each cell gives its displayed text by column index. */
public class ExcelReader {

    /** Reads the first sheet and passes each row to the handler. */
    public void read(InputStream in, SheetHandler handler) {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    data.put(cell.getColumnIndex(), formatter.formatCellValue(cell, evaluator));
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
