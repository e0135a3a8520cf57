// Stands in for the platform: receives the rows of a sheet as they are read.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    public abstract void handleRow(ParsedRow row);

    /** One row: its number in the sheet and its cell texts by column index. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
