/*
 * Checks metadata lookups. MetaDataHelper.getMainEntity returns a BillEntity for a bill form, a
 * plain MainEntity otherwise, and null for an unknown key. ColumnUtils.getBillTypeParameter gives
 * null for a bill with no parameter form, and PlanDataToFcDataTranUtil.getMetaCategoryField lists
 * the plan data entity first, followed by its fields.
 */
package kd.mmc.mds.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.metadata.entity.EntityItem;

import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.mmc.mds.common.util.ColumnUtils;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

class MetaDataHelperTest {

    @Test
    void mainEntityOfABillIsABillEntityAndOfOtherEntitiesNot() {
        MainEntity bill = MetaDataHelper.getMainEntity("im_saloutbill");
        assertTrue(bill instanceof BillEntity);
        assertEquals("im_saloutbill", bill.getKey());
        MainEntity set = MetaDataHelper.getMainEntity("mds_deliveryqueryset");
        assertFalse(set instanceof BillEntity);
        assertEquals("mds_deliveryqueryset", set.getKey());
    }

    @Test
    void unknownFormHasNoMainEntityAndABillWithoutParameterFormNoParameters() {
        assertNull(MetaDataHelper.getMainEntity("mds_nosuchform"));
        assertNull(ColumnUtils.getBillTypeParameter("im_saloutbill", 1L));
    }

    @Test
    void planDataMetadataItemsStartWithTheEntityAndHoldItsFields() {
        List<String> keys = new ArrayList<>();
        // Only the keys are compared: the first must be the entity itself, and the rest must
        // include billstatus and fcvrnnum in any order.
        for (EntityItem<?> item : PlanDataToFcDataTranUtil.getMetaCategoryField()) {
            keys.add(item.getKey());
        }
        assertEquals("mds_plandata", keys.get(0));
        assertTrue(keys.containsAll(List.of("billstatus", "fcvrnnum")));
    }
}
