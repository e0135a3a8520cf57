package kd.mmc.mds.common.export.model;

/**
 * One exported column: the DataSet field, its header text, its type ("1" text and so on) and format.
 */
public class ExportField {
    private final String fieldName;
    private final String fieldShowName;
    private final String fieldType;
    private final String fieldFormat;

    public ExportField(String fieldName, String fieldShowName, String fieldType, String fieldFormat) {
        this.fieldName = fieldName;
        this.fieldShowName = fieldShowName;
        this.fieldType = fieldType;
        this.fieldFormat = fieldFormat;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldShowName() {
        return fieldShowName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFieldFormat() {
        return fieldFormat;
    }
}
