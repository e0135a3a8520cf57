/*
 * Mutable holder for a delivery query setup: two string-to-string maps, plus values that identify
 * the entity, the source, the delivery type, the bill type and the query set. It does no
 * validation or copying: each setter stores the reference it is given, so changing a map after
 * setting it also changes what the getter returns later.
 */
package kd.mmc.mds.common.deliveryquery.model;

import java.util.Map;

/**
*  筛选信息
 * 
*/
public class DeliveryBillMapper {
    /**
     * Both maps stay null until their setters run, and their getters return null before that.
     */
    private Map<String, String> destRelSrcMap;
    private Map<String, String> destRelConvertTypeMap;
    private String filters_tag;
    private String entityNumber;
    private String sourceNumber;
    private String sourceName;
    private String deliverytype;
    /**
     * billtype and deliveryquerysetId are typed as Object, so they take whatever value the caller
     * passes, with no conversion.
     */
    private Object billtype;
    private Object deliveryquerysetId;
    
    
	public Object getDeliveryquerysetId() {
		return deliveryquerysetId;
	}
	public void setDeliveryquerysetId(Object deliveryquerysetId) {
		this.deliveryquerysetId = deliveryquerysetId;
	}
	public String getDeliverytype() {
		return deliverytype;
	}
	public void setDeliverytype(String deliverytype) {
		this.deliverytype = deliverytype;
	}
	public Object getBilltype() {
		return billtype;
	}
	public void setBilltype(Object billtype) {
		this.billtype = billtype;
	}
	public Map<String, String> getDestRelSrcMap() {
		return destRelSrcMap;
	}
	public void setDestRelSrcMap(Map<String, String> destRelSrcMap) {
		this.destRelSrcMap = destRelSrcMap;
	}
	public Map<String, String> getDestRelConvertTypeMap() {
		return destRelConvertTypeMap;
	}
	public void setDestRelConvertTypeMap(Map<String, String> destRelConvertTypeMap) {
		this.destRelConvertTypeMap = destRelConvertTypeMap;
	}
	public String getFilters_tag() {
		return filters_tag;
	}
	public void setFilters_tag(String filters_tag) {
		this.filters_tag = filters_tag;
	}
	public String getEntityNumber() {
		return entityNumber;
	}
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}
	public String getSourceNumber() {
		return sourceNumber;
	}
	public void setSourceNumber(String sourceNumber) {
		this.sourceNumber = sourceNumber;
	}
	public String getSourceName() {
		return sourceName;
	}
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
    
}
