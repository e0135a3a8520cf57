/*
 * Declares schedule sort detail hooks: handle a list of ids, supply search and update property key
 * lists, and enrich updated DynamicObjects.
 */
package kd.mmc.mds.common.orderpool.custom.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IUpdateScheduleSortDetail {
    //实现该接口处理变更
    void dealScheduleSortData(List<Long> ids);

    List<String> getSearchScheduleSortDetail();

    List<String> getUpdateScheduleSortDetail() ;

    void getScheduleSortDetailExtraInfo(List<DynamicObject> updatedData);
}
