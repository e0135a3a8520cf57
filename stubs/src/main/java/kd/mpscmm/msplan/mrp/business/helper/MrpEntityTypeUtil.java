// Stands in for the sister module: entity-type helpers for planning forms.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Filter columns: one per field of the entity and of its entries (as "entry.field"), each a map of
 * fieldName, caption, type (text, number, date, boolean, combo, basedata, mulbasedata) and, for
 * references, refEntity.
 */
public class MrpEntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        if (dataEntityType instanceof EntityType) {
            addColumns(columns, (EntityType) dataEntityType, "");
        }
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, EntityType type, String prefix) {
        for (IDataEntityProperty p : type.getFields().values()) {
            if (type instanceof EntryType && "seq".equals(p.getName())) {
                continue;
            }
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", prefix + p.getName());
            column.put("caption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
            column.put("type", typeOf(p));
            if (p instanceof BasedataProp) {
                column.put("refEntity", ((BasedataProp) p).getBaseEntityId());
            }
            columns.add(column);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                addColumns(columns, (EntityType) ((EntryProp) p).getItemType(), prefix + p.getName() + ".");
            }
        }
    }

    private static String typeOf(IDataEntityProperty p) {
        if (p instanceof MulBasedataProp) {
            return "mulbasedata";
        }
        if (p instanceof BasedataProp) {
            return "basedata";
        }
        if (p instanceof ComboProp) {
            return "combo";
        }
        if (p instanceof BooleanProp) {
            return "boolean";
        }
        if (p instanceof DateTimeProp) {
            return "date";
        }
        if (p instanceof DecimalProp || p instanceof IntegerProp || p instanceof BigIntProp) {
            return "number";
        }
        return "text";
    }
}
