/*
 * Declares two hooks that each receive the same list of pool DynamicObjects, one to add extra data
 * and one after save.
 */
package kd.mmc.mds.common.orderpool.custom.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 订单池数据附加信息及保存后操作的扩展接口
 */
public interface IOrderPoolAddInfo {
    void getOrderpoolExtraInfo(List<DynamicObject> poolData);

    void afterOrderpoolSaveExtraOp(List<DynamicObject> poolData);
}
