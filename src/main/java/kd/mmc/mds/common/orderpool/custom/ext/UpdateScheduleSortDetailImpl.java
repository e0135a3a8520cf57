/*
 * Default schedule sort detail hook: dealScheduleSortData and getScheduleSortDetailExtraInfo have
 * empty bodies, and both key list getters return empty lists.
 */
package kd.mmc.mds.common.orderpool.custom.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class UpdateScheduleSortDetailImpl implements IUpdateScheduleSortDetail{
    @Override
    public void dealScheduleSortData(List<Long> ids) {

    }

    @Override
    public List<String> getSearchScheduleSortDetail() {
        // A new empty list is built on each call, never null, so callers can iterate or add to it
        // without a check; capacity 1 only sizes the backing array.
        List<String> pros = new ArrayList<>(1);
        return pros;
    }

    @Override
    public void getScheduleSortDetailExtraInfo(List<DynamicObject> updatedData) {

    }

    @Override
    public List<String> getUpdateScheduleSortDetail() {
        // Same as the search list: a fresh empty, modifiable list per call.
        List<String> pros = new ArrayList<>(1);
        return pros;
    }
}
