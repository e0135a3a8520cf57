/*
 * Collects string constants for the DPS allocation calculation: uppercase keys, entity names and
 * dotted field paths. It also holds a lookup from supply-data codes to implementation class names,
 * a static map filled once when the class loads and exposed through a getter.
 */
package kd.mmc.mds.common.dspsite;

import java.util.HashMap;
import java.util.Map;

/**
 * DPS分配计算所用常量
 *
 */
public class DPSSiteConst {
    public static final String CO_MATERIAL = "MATERIAL";
    public static final String CO_SALEORDER = "SALEORDER";
    public static final String CO_ORG = "ORG";
    public static final String CO_BASEQTY = "BASEQTY";
    public static final String CO_RESIDUEQTY = "CO_RESIDUEQTY";
    /**
     * Dotted values address fields inside the treeentryentity entries, here the material's id and
     * masterid.
     */
    public static final String CO_TREEENTRYENTITY_MATERIAL = "treeentryentity.material.id";
    public static final String CO_TREEENTRYENTITY_MASTERID = "treeentryentity.material.masterid";
    public static final String CO_BILLSTATUS = "billstatus";
    public static final String CO_POM_MFTORDER = "pom_mftorder";
    public static final String CO_PLANENDTIME = "treeentryentity.planendtime";
    public static final String CO_BILLNO = "billno";
    public static final String CO_SEQ = "seq";
    public static final String CO_TRANSACTPRODUCT = "transactproduct";
    public static final String CO_MDS_QUOTADATA = "MDS_QUOTADATA";
    public static final String CO_TYPE = "TYPE";
    public static final String CO_PRIORITY = "PRIORITY";
    public static final String CO_IMV = "IMV";
    public static final String CO_WIP = "WIP";
    public static final String CO_DPS = "DPS";
    public static final String CO_CARGO = "CARGO";
    public static final String CO_SR = "SR";
    public static final String CO_DUMMYSITE = "DUMMYSITE";
    public static final String CO_DPSALLOCRESULT = "mds_dpsallocresult";
    public static final String CO_SNAPSHOT = "mds_snapshot";
    /**
     * 供应数据map
     */
    protected static final Map<String, String> supplyDataImpl = new HashMap<>();

    static {
        // Each code maps to a fully qualified class name stored as plain text; no class is loaded
        // here.
        supplyDataImpl.put("A", "kd.mmc.mds.common.dspsite.impl.StorageSupplyDataImpl");
        supplyDataImpl.put("B", "kd.mmc.mds.common.dspsite.impl.WIPSupplyDataImpl");
        supplyDataImpl.put("C", "kd.mmc.mds.common.dspsite.impl.DPSSupplyDataImpl");
    }

    /**
     * Returns the shared map itself rather than a copy, so a caller's put or remove changes it for
     * every user.
     */
    public static Map<String, String> getSupplyDataMap() {
        return supplyDataImpl;
    }

}
