// Stands in for the platform: name-version helpers for export.
package kd.bos.form.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ExportNameVersionHandler {

    private ExportNameVersionHandler() {
    }

    public static DynamicObject getMainData(DynamicObject row) {
        throw new UnsupportedOperationException("stand-in: forms");
    }

    public static Date getNameVersionDate(DynamicObject mainData) {
        throw new UnsupportedOperationException("stand-in: forms");
    }
}
