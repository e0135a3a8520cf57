/*
 * Collects the string keys the stock-up code uses for fields and parameters, such as the scheme
 * id, the stock-up mode, customer, demand type and check type, plan and project ids, and import
 * result values. Each key is a public static final String, so callers refer to a field by the
 * constant instead of repeating a literal.
 */
package kd.mmc.mds.common.stockup.constant;

public class StockUpConst {
	
	/**
	 * 备货方案ID key
	 */
	public final static String STOCK_UP_SCHEME_ID = "stockupscheme.id";
    /**
     * 备货方案
     * 备货模式
     */
    public final static String STOCK_UP_STOCKUPMODE = "stockupmode";
    
    /** 机柜配置 */
    public final static String CABINCONFIG = "cabinconfig";
    
    /** 极星状态 */
    public final static String POLARISSTATUS = "polarisstatus";
    
    /** 备份客户BOM */
    public final static String BACKUPBOM = "backupbom";
    
    /** 备份客户历史站点需求及软件版本要求 */
    public final static String BACKUPHIS = "backuphis";
    
    /** 排产状态 */
    public final static String SCHDSTATUS = "schdstatus";
    
    /** 需求类型 */
    public final static String MRTYPE = "mrtype";
    
    /** 客户 */
    public final static String CUSTOMER = "customer";
    
    /** 检验类型 */
    public final static String CHECKTYPE = "checktype";
    public final static String BACKUPCUSTMOR = "backupcustmor";
    
    /**
     * These keys are used verbatim, so changing a value changes the field or parameter name that
     * every caller reads and writes.
     */
    public final static String PLANID = "planid";
    public final static String PLANCODE = "plancode";
    public final static String PROJECTID = "projectid";
    public final static String SOURCEBILLTYPE = "sourcebilltype";
    /**
     * The four keys from here on are named for an import: a url, a failed url, a success value and
     * a message.
     */
    public final static String IMPORT_URL = "import_url";
    public final static String FAILED_URL = "failed_url";
    public final static String SUCCESS = "success";
    public final static String IMPORT_MSG = "import_msg";
}
