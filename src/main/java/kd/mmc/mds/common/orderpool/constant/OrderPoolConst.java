/*
 * Collects the string keys used by the order pool: the settings and pool data entity names, the
 * header and entry-row field keys of the pool data, filter field keys, entry grid and cache or
 * paging keys, a task class name, import dialog control keys and positional keys. Every member is
 * a public static final String literal, so it is a compile-time constant that the compiler copies
 * into each class that uses it. Changing a value therefore needs every such class to be
 * recompiled. Callers pass the value as the key, so the value and not the constant name must match
 * the key it refers to.
 */
package kd.mmc.mds.common.orderpool.constant;

/**
 * 订单池关于常量的定义
 */
public class OrderPoolConst {
    /**
     * Entity key for the order pool settings, kept apart from the pool data entity key declared
     * just below.
     */
    public static final String MDS_ORDERPOOLSETS = "mds_orderpoolsets";

    /**
     * 订单池单据字段定义
     */
    public static final String MDS_ORDERPOOLDATA = "mds_orderpooldata";
    /**
     * Header field keys of the pool data entity for organisation, operator, customer, sales bill
     * id, number, line and entry, bill type and status, material, configured code, unit, quantity,
     * delivery date and track number.
     */
    public static final String PROP_SALORG = "salorg";
    public static final String PROP_OPERATOR = "operator";
    public static final String PROP_CUSTOMER = "customer";
    public static final String PROP_SALBILLID = "salbillid";
    public static final String PROP_ASSOCIATIONNUMBER = "associationnumber";
    public static final String PROP_SALBILLNO = "salbillno";
    public static final String PROP_SALBILLSEQ = "salbillseq";
    public static final String PROP_SALBILLENTRYID = "salbillentryid";
    public static final String PROP_BILLTYPE = "billtype";
    public static final String PROP_AUXPTY = "auxpty";
    public static final String PROP_BILLSTATUS = "billstatus";
    public static final String PROP_MATERIAL = "material";
    public static final String PROP_CONFIGUREDCODE = "configuredcode";
    public static final String PROP_BASEUNIT = "baseunit";
    public static final String PROP_REQQTY = "reqqty";
    public static final String PROP_DELIVERYDATE = "deliverydate";
    public static final String PROP_TRACKNUMBER = "tracknumber";

    /**
     * Further header field keys for close states, production org, selection, check, resources,
     * approval, vehicle, prearranged and scheduled states, scheduled and unscheduled quantities,
     * planned dates, invalidation, selection info and car track.
     */
    public static final String PROP_CLOSESTATUS = "closestatus";
    public static final String PROP_ROWCLOSESTATUS = "rowclosestatus";
    public static final String PROP_PROORG = "proorg";
    public static final String PROP_SELECTED = "selected";
    public static final String PROP_SELECTTIME = "selecttime";
    public static final String PROP_CHECKSTATUS = "checkstatus";
    public static final String PROP_RESOURCESSTATUS = "resourcesstatus";
    public static final String PROP_APPROVEACCESS = "approveaccess";
    public static final String PROP_APPROVEACCESSTIME = "approveaccesstime";
    public static final String PROP_RESOURCESEXCEPTION = "resourcesexception";
    public static final String PROP_SALORDERLINEREMARK = "salorderlineremark";
    public static final String PROP_VEHICLESTATUS = "vehiclestatus";
    public static final String PROP_PREARRANGEDSTATUS = "prearrangedstatus";
    public static final String PROP_PREORDER = "preorder";
    public static final String PROP_SCHEDULEDPROSTATUS = "scheduledprostatus";
    public static final String PROP_SCHEDULEDPROQTY = "scheduledproqty";
    public static final String PROP_UNSCHEDULEDPROQTY = "unscheduledproqty";
    public static final String PROP_PLANNEDONLINEDATE = "plannedonlinedate";
    public static final String PROP_PLANNEDENDDATE = "plannedenddate";
    public static final String PROP_INVALIDSTATUS = "invalidstatus";
    public static final String PROP_INVALIDREASON = "invalidreason";
    public static final String PROP_SELECTINFO = "selectinfo";
    public static final String PROP_CARTRACK = "cartrack";

    /**
     * These three values keep an underscore between words, unlike compound keys such as
     * salbillentryid above, so both forms occur in this class.
     */
    public static final String PROP_QUANTITY_SATISFIED = "quantity_satisfied";
    public static final String PROP_SATISFACTION_DATE = "satisfaction_date";
    public static final String PROP_REMARKS = "remarks";

    /**
     * Entry-row field keys, each prefixed with entry, which sets them apart from header keys of
     * similar meaning such as scheduledproqty and plannedonlinedate.
     */
    public static final String PROP_ENTRYSCHEDULEDPROQTY = "entryscheduledproqty";
    public static final String PROP_ENTRYPLANNEDONLINEDATE = "entryplannedonlinedate";
    public static final String PROP_ENTRYPLANNEDENDDATE = "entryplannedenddate";
    public static final String PROP_ENTRYPROLINE = "entryproline";
    public static final String PROP_ENTRYMFTBILLID = "entrymftbillid";
    /**
     * The value is spelled entrymftbillentrtyid; any lookup must use this exact string.
     */
    public static final String PROP_ENTRYMFTBILLENTRTYID = "entrymftbillentrtyid";
    public static final String PROP_ENTRYMFTBILLNO = "entrymftbillno";
    public static final String PROP_ENTRYMFTBILLSEQ = "entrymftbillseq";
    public static final String PROP_ENTRYLOCKSTATUS = "entrylockstatus";
    public static final String PROP_ENTRYONLINESTATUS = "entryonlinestatus";
    public static final String PROP_ENTRYOFFLINESTATUS = "entryofflinestatus";
    public static final String PROP_ENTRYWAREHOUSSTATUS = "entrywarehousstatus";


    /**
     * 订单池筛选器字段定义
     */
    public static final String Q_SALORG = "q_salorg";
    /**
     * Filter keys are q_ plus a field name; Q_MFTBILLNO has no plain mftbillno header constant
     * here, only the entry-row entrymftbillno.
     */
    public static final String Q_PROORG = "q_proorg";
    public static final String Q_SALBILLNO = "q_salbillno";
    public static final String Q_MFTBILLNO = "q_mftbillno";
    public static final String Q_MATERIAL = "q_material";
    public static final String Q_BILLTYPE = "q_billtype";
    public static final String Q_PREARRANGEDSTATUS = "q_prearrangedstatus";
    public static final String Q_OPERATOR = "q_operator";

    /**
     * Keys of the entry grid and of its operation panel.
     */
    public static final String ENTRYENTITYS = "entryentitys";
    public static final String ENTRYOPERATEPANEL = "entryoperatepanel";

    /**
     * Keys for the cached dataset and cached count, the paging values page size and page index,
     * the sum label and the data configuration.
     */
    public static final String DATASET_CACHE = "dataset_cache";
    public static final String COUNT_CACHE = "count_cache";
    public static final String PAGESIZE = "pagesize";
    public static final String SUMLABELAP = "sumlabelap";
    public static final String PAGEINDEX = "pageindex";
    public static final String DATACONF = "dataconf";

    /**
     * Simple and fully qualified names of the same task class; the qualified string must be kept
     * in step with the class's real package and name.
     */
    public static final String ORDERPOOLDATATASK = "OrderPoolDataTask";
    public static final String MDSORDERPOOL_GETSETTASK = "kd.mmc.mds.common.orderpool.task.OrderPoolDataTask";

    /**
     * Import dialog control keys; IMPORTPROCESSBAR holds improgressbar, so its value is spelled
     * differently from its constant name.
     */
    public static final String FILEPANEL = "filepanel";
    public static final String IMPROCESSPANEL = "improcesspanel";
    public static final String IMPORTPROCESSBAR = "improgressbar";
    public static final String FILEIMPORT = "fileimport";
    public static final String IMBTNOK = "imbtnok";
    public static final String IMBTNDETAIL = "imbtndetail";
    public static final String EXIT = "exit";

    /**
     * Position keys head, front, back and atlast, then keys for query condition, return people,
     * return detail and product rules.
     */
    public static final String HEAD = "head";
    public static final String FRONT = "front";
    public static final String BACK = "back";
    public static final String ATLAST = "atlast";
    public static final String QUERYCONDITION = "querycondition";
    public static final String RETURNMAN = "returnmans";
    public static final String RETURNDETAIL = "returndetail";
    public static final String PRODUCT_RULES = "product_rules";

}
