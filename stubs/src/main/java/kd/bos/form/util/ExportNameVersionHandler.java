// Stands in for the platform: name-version helpers for export.
package kd.bos.form.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ExportNameVersionHandler {

    private ExportNameVersionHandler() {
    }

    /** The head object that owns the row (the row itself when it is a head). */
    public static DynamicObject getMainData(DynamicObject row) {
        Object o = row;
        while (o != null) {
            if (o instanceof DynamicObject && ((DynamicObject) o).getDataEntityType() instanceof MainEntityType) {
                return (DynamicObject) o;
            }
            o = o instanceof DynamicObject ? ((DynamicObject) o).getParent()
                    : o instanceof DynamicObjectCollection ? ((DynamicObjectCollection) o).getParent() : null;
        }
        return null;
    }

    /**
     * The date at which the data's names are shown: its business date (bizdate), else its creation
     * time (createtime); null (the current names) when it has neither.
     */
    public static Date getNameVersionDate(DynamicObject mainData) {
        if (mainData == null) {
            return null;
        }
        DynamicObjectType type = mainData.getDataEntityType();
        for (String field : new String[] {"bizdate", "createtime"}) {
            if (type != null && type.getProperty(field) != null) {
                return mainData.getDate(field);
            }
        }
        return null;
    }
}
