/*
 * Checks ResourceCheckUtil.resourceCheck, which takes keys of the form material&&configured
 * code&&org. For each org, material and configured code it returns a map from material id to
 * messages about a missing plan, BOM or route, or an empty BOM expansion. An optional list of
 * entity keys skips the matching checks. The last test covers the lookups behind it:
 * OrderPoolUtil.getMftInfoData and getBaseData return ids keyed org&&material, and getRoutes also
 * finds routes set on a material group.
 */
package kd.mmc.mds.common.orderpool.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataFiles;
import kd.mmc.mds.common.orderpool.entity.OrgMaterialConfiguredcode;

/**
 * resourcecheck.json, org 17281: machine W1 (17251) has a plan, a route and two BOM versions, the later one with
 * parts C1 (own BOM with S1, a route through its control group), C2 (nothing) and the customer part C3; W2
 * (17252) has only a draft plan; W3 (17257) is customer-supplied with a shared plan.
 */
class ResourceCheckUtilTest {

    private static final Long ORG = 17281L;

    @BeforeAll
    static void data() {
        DataFiles.load("src/test/resources/resourcecheck.json");
    }

    private static Map<Long, Set<String>> of(Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> result, long machine) {
        // Builds the key for configured code 0 under ORG; the lookup yields null if the machine is
        // absent.
        return result.get(new OrgMaterialConfiguredcode(ORG, machine, 0L));
    }

    @Test
    void eachMachineGetsTheMessagesOfItsPlanBomRouteAndParts() {
        Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> result = ResourceCheckUtil.resourceCheck(
            Set.of("17251&&0&&17281", "17252&&0&&17281", "17257&&0&&17281"));
        // W1's own plan, BOM and route are found, so only its parts C2 and S1 are reported, each
        // missing BOM and route; C1 and C3 give no messages.
        assertEquals(Map.of(
            17254L, Set.of("组件物料RC-C2 part without BOM 不存在BOM信息。", "组件物料RC-C2 part without BOM 不存在工艺路线。"),
            17256L, Set.of("组件物料RC-S1 sub part 不存在BOM信息。", "组件物料RC-S1 sub part 不存在工艺路线。")), of(result, 17251));
        assertEquals(Map.of(17252L, Set.of("整机物料RC-W2 machine without BOM 不存在物料计划信息。",
            "整机物料RC-W2 machine without BOM 不存在BOM信息。", "物料RC-W2 machine without BOM BOM展开为空。",
            "整机物料RC-W2 machine without BOM 不存在工艺路线。")), of(result, 17252));
        // a customer-supplied machine needs no BOM or route of its own
        assertEquals(Map.of(17257L, Set.of("物料RC-W3 customer machine BOM展开为空。")), of(result, 17257));
    }

    @Test
    void skippedChecksGiveNoMessages() {
        // Skipping route and material plan leaves only the BOM checks, so W2 keeps just the
        // missing-BOM and empty-expansion texts.
        Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> result = ResourceCheckUtil.resourceCheck(
            Set.of("17251&&0&&17281", "17252&&0&&17281"), List.of("pdm_route", "mpdm_materialplan"));
        assertEquals(Set.of(17254L, 17256L), of(result, 17251).keySet());
        assertEquals(Set.of("整机物料RC-W2 machine without BOM 不存在BOM信息。", "物料RC-W2 machine without BOM BOM展开为空。"),
            of(result, 17252).get(17252L));
        // With the BOM check skipped as well, W1 maps to an empty result.
        assertEquals(Map.of(), ResourceCheckUtil.resourceCheck(Set.of("17251&&0&&17281"),
            List.of("pdm_route", "mpdm_materialplan", "pdm_mftbom")).get(new OrgMaterialConfiguredcode(ORG, 17251L, 0L)));
    }

    @Test
    void theHelpersPreferTheOrgsOwnRecordAndFindGroupRoutes() {
        // W2 has only a draft plan, so no id is returned for it.
        assertEquals(Map.of("17281&&17251", 17271L, "17281&&17257", 17272L),
            OrderPoolUtil.getMftInfoData(List.of(17251L, 17252L, 17257L), ORG, "id,masterid", "mpdm_materialplan", null));
        assertEquals(Map.of("17281&&17251", 17331L), OrderPoolUtil.getBaseData(List.of(17251L, 17252L), List.of(ORG),
            "id,material", "pdm_route", null));
        // 17253 has no route of its own; the route found for it comes through its material group.
        assertEquals(Map.of("17281&&17251", 17331L, "17281&&17253", 17332L),
            ResourceCheckUtil.getRoutes(List.of(17251L, 17253L, 17254L), ORG, "id,material,materialgroup", "pdm_route", null));
    }
}
