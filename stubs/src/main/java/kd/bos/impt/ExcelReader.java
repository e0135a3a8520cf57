// Stands in for the platform: reads an Excel workbook row by row.
package kd.bos.impt;

import java.io.InputStream;

public class ExcelReader {

    /** Reads the first sheet and passes each row to the handler. */
    public void read(InputStream in, SheetHandler handler) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
