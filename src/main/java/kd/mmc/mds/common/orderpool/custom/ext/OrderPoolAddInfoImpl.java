/*
 * Default extra-info hook whose two methods have empty bodies, leaving the given list and its
 * objects as they were.
 */
package kd.mmc.mds.common.orderpool.custom.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class OrderPoolAddInfoImpl implements IOrderPoolAddInfo {
    @Override
    public void getOrderpoolExtraInfo(List<DynamicObject> poolData) {

    }

    @Override
    public void afterOrderpoolSaveExtraOp(List<DynamicObject> poolData) {

    }
}
