// Stands in for the sister module: reads data of a snapshot scheme.
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.H2DataSet;
import kd.bos.orm.query.QFilter;

/** A snapshot taken now holds the entity's rows as they stand, so a visit reads them live. */
public class MMCSnapDataVisitor {

    public DataSet localFastDataVisit(Long snapshotSchemeId, Long hisEntryId, String entityName,
            String selectFields, QFilter[] filters, String orderBys) {
        return H2DataSet.fromEntity(entityName, selectFields, filters, orderBys, 0);
    }
}
