/*
 * Checks two ResourceFieldUtil helpers. The function XML builder must list only the named
 * functions while keeping the aggregate function group. The field tree builder must return only
 * the quantity fields of the sales out bill, placed under their entry.
 */
package kd.mmc.mds.common.algorithm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.tree.TreeNode;

class ResourceFieldUtilTest {

    @Test
    void functionXmlKeepsOnlySupportedFunctionsAndEachCallStartsFromAllFunctions() {
        String sum = ResourceFieldUtil.getFuncsXML(new String[] {"SUM", "ROUND"});
        assertTrue(sum.contains("Id=\"SUM\""));
        assertTrue(sum.contains("Id=\"ROUND\""));
        assertFalse(sum.contains("Id=\"AVG\""));
        assertTrue(sum.contains("<FunctionGroup Id=\"Set\" Name=\"聚合函数\"/>"));
        // A second call asking only for AVG must not contain SUM, which shows the filter from the
        // first call does not carry over.
        String avg = ResourceFieldUtil.getFuncsXML(new String[] {"AVG"});
        assertTrue(avg.contains("Id=\"AVG\""));
        assertFalse(avg.contains("Id=\"SUM\""));
    }

    @Test
    void fieldTreeListsOnlyMatchingFieldsUnderTheirEntity() {
        BillTreeBuildParameter p = new BillTreeBuildParameter();
        p.setMainType(EntityMetadataCache.getDataEntityType("im_saloutbill"));
        p.setMatchedClassType(QtyProp.class);
        List<String> ids = new ArrayList<>();
        for (TreeNode n : ResourceFieldUtil.buildFldCalTreeNodes(p)) {
            // Each node is recorded as parent>id, so the assertion checks both the nesting and the
            // order: the entry comes before its qty field.
            ids.add(n.getParentid() + ">" + n.getId());
        }
        assertEquals(List.of("im_saloutbill>billentry", "billentry>billentry.qty"), ids);
    }
}
