// Stands in for the platform: base data control filters and cache.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
        throw new UnsupportedOperationException("stand-in: data layer");
    }

    public static void clearCache(DynamicObject object) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
