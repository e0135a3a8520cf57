/*
 * Rewrites each joined record row. When aftermateriel holds a non-zero id, the row takes the
 * converted material and unit, its quantity becomes the source quantity times the coefficient, and
 * the old ids move into beforematerial and beforeunit. Otherwise the row keeps its material and
 * unit, and qty is the source quantity. Positions are resolved once against an output layout that
 * is the input plus any missing target columns, so map copies the input values by position and
 * then overwrites the target slots. toDecimal is also used by the history reducer.
 */
package kd.mmc.mds.mservice.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 物料转换：记录行关联到物料转换（aftermateriel,afterunit,coefficient）时，换成转换后的物料和单位，
 * 数量乘以系数，原物料与原单位记入 beforematerial、beforeunit，并标记 materialchange。
 */
public class MaterialTransformMapFunction extends MapFunction {
    private RowMeta resultRowMeta;
    /**
     * Input width; positions past it are the appended columns, which start as null until map fills
     * them.
     */
    private int fieldCount;
    private int materialIndex;
    private int unitIndex;
    private int qtyIndex;
    private int srcQtyIndex;
    private int afterMaterialIndex;
    private int afterUnitIndex;
    private int coefficientIndex;
    private int beforeMaterialIndex;
    private int beforeUnitIndex;
    private int materialChangeIndex;
    private int unitChangeIndex;

    /**
     * The input holds the record columns plus aftermateriel, afterunit and coefficient. The
     * quantity transformed is billqty when the records carry it, else qty; qty gets the result.
     * Columns qty, beforematerial, beforeunit, materialchange and unitchange are appended when the
     * input lacks them.
     */
    public MaterialTransformMapFunction(RowMeta rowMeta) {
        this.fieldCount = rowMeta.getFieldCount();
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        this.materialIndex = rowMeta.getFieldIndex("material");
        this.unitIndex = rowMeta.getFieldIndex("unit");
        this.afterMaterialIndex = rowMeta.getFieldIndex("aftermateriel");
        this.afterUnitIndex = rowMeta.getFieldIndex("afterunit");
        this.coefficientIndex = rowMeta.getFieldIndex("coefficient");
        this.qtyIndex = indexOrAdd(fields, "qty", DataType.BigDecimalType);
        // With billqty 5, qty 7 and coefficient 2, qty becomes 10; the original 7 is overwritten.
        this.srcQtyIndex = rowMeta.getField("billqty", false) != null ? rowMeta.getFieldIndex("billqty") : qtyIndex;
        this.beforeMaterialIndex = indexOrAdd(fields, "beforematerial", DataType.LongType);
        this.beforeUnitIndex = indexOrAdd(fields, "beforeunit", DataType.LongType);
        this.materialChangeIndex = indexOrAdd(fields, "materialchange", DataType.BooleanType);
        this.unitChangeIndex = indexOrAdd(fields, "unitchange", DataType.BooleanType);
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    private static int indexOrAdd(List<Field> fields, String name, DataType type) {
        for (int i = 0; i < fields.size(); i++) {
            // Names match case-insensitively, so an existing "QTY" column is reused rather than
            // duplicated.
            if (fields.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        fields.add(new Field(name, type));
        return fields.size() - 1;
    }

    @Override
    public RowX map(RowX row) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        for (int i = 0; i < fieldCount; i++) {
            values[i] = row.get(i);
        }
        BigDecimal qty = toDecimal(row.get(srcQtyIndex));
        Object afterMaterial = row.get(afterMaterialIndex);
        // A null or 0 aftermateriel means no conversion. A non-null value is read as a numeric id.
        boolean transform = afterMaterial != null && ((Number) afterMaterial).longValue() != 0L;
        if (transform) {
            // A null coefficient becomes zero through toDecimal, which makes the converted qty 0.
            BigDecimal coefficient = toDecimal(row.get(coefficientIndex));
            values[beforeMaterialIndex] = row.get(materialIndex);
            values[beforeUnitIndex] = row.get(unitIndex);
            values[materialIndex] = afterMaterial;
            values[unitIndex] = row.get(afterUnitIndex);
            values[qtyIndex] = qty.multiply(coefficient);
            values[materialChangeIndex] = Boolean.TRUE;
            // Ids are compared by their string form, so the same id held as a Long and as an
            // Integer still counts as unchanged.
            values[unitChangeIndex] = !String.valueOf(row.get(unitIndex)).equals(String.valueOf(row.get(afterUnitIndex)));
        } else {
            // On this path beforematerial and beforeunit keep the input values, or null when those
            // columns were appended.
            values[qtyIndex] = qty;
            values[materialChangeIndex] = Boolean.FALSE;
            values[unitChangeIndex] = Boolean.FALSE;
        }
        return new RowX(resultRowMeta, values);
    }

    static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Other types are parsed from toString: Integer 3 gives 3 and Double 0.1 gives 0.1.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
