/*
 * Default filter hook whose getOrderListFilter returns null rather than a QFilter.
 */
package kd.mmc.mds.common.orderpool.custom.ext;

import kd.bos.orm.query.QFilter;

public class OrderPoolAddFilterImpl implements IOrderPoolAddFilter {
    @Override
    public QFilter getOrderListFilter() {
        return null;
    }

}
