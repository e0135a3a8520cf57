// Stands in for the sister module: reads data of a snapshot scheme.
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class MMCSnapDataVisitor {

    public DataSet localFastDataVisit(Long snapshotSchemeId, Long hisEntryId, String entityName,
            String selectFields, QFilter[] filters, String orderBys) {
        throw new UnsupportedOperationException("stand-in: DataSet");
    }
}
