// Stands in for the sister module: entity-type helpers for planning forms.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MrpEntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType) {
        throw new UnsupportedOperationException("stand-in: forms");
    }
}
