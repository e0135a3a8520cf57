/*
 * Declares one hook that supplies a QFilter; the default implementation returns null.
 */
package kd.mmc.mds.common.orderpool.custom.ext;

import kd.bos.orm.query.QFilter;

/**
 * 订单池销售订单列表的附加过滤条件扩展接口
 */
public interface IOrderPoolAddFilter {
    QFilter getOrderListFilter();


}
