// Stands in for the platform: base data control filters and cache.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, Collections.singletonList(orgId), true);
    }

    /**
     * The stand-in's base data control: a record belongs to its creating org (createorg), and one
     * with no creating org is shared. An entity without createorg is visible to every org.
     */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
        if (Meta.type(entityName).findProperty("createorg") == null) {
            return new QFilter("1", "=", 1);
        }
        QFilter filter = new QFilter("createorg", "in", orgIds);
        return includeShared ? filter.or(new QFilter("createorg", "=", 0L)) : filter;
    }

    /** Drops the object from the base data cache: region "bos_basedata", type its entity, key its pk. */
    public static void clearCache(DynamicObject object) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_basedata")
                .remove(object.getDataEntityType().getName(), String.valueOf(object.getPkValue()));
    }
}
