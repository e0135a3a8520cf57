/*
 * Static helpers shared across the module: clearing dirty and business-changed flags on
 * DynamicObject properties, releasing operation mutexes for a list of keys, showing field tips on
 * a form, copying maps and stacks, checking the current user's permission, reading snapshot data
 * sets, looking up a system parameter, and simple CharSequence emptiness tests. The methods keep
 * no shared state apart from the class logger, and each can be called on its own. The permission
 * check reads the current RequestContext, and the snapshot readers go through MMCSnapDataVisitor.
 */
package kd.mmc.mds.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.ByteArrayInputStream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.util.io.ByteArrayOutputStream;
import kd.mmc.mds.common.algorithm.util.ResourceFieldUtil;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

public class MDSUtils {

	private static final Log logger = LogFactory.getLog(MDSUtils.class);
	
	/**
	 * 
	 * 清除自身字段的脏标
	 * 
	 * @param dynamicObject
	 * @param fieldNameSet
	 * @return void
	 */
	public static void clearHeadOtherData(DynamicObject dynamicObject, Set<String> fieldNameSet) {
		// A null object is ignored, but once it is non-null fieldNameSet must be non-null or
		// contains throws.
		if (dynamicObject != null) {
			DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
			List<IDataEntityProperty> proList = new LinkedList<>();
			for (IDataEntityProperty pro : properties) {
				if (fieldNameSet.contains(pro.getName())) {
					proList.add(pro);
				}
			}
			// Matching properties are gathered first and cleared in a second pass. Only
			// ISimpleProperty entries can have their dirty flag reset, so other property kinds in
			// the set are skipped.
			for (IDataEntityProperty pro : proList) {
				if (pro instanceof ISimpleProperty) {
					dynamicObject.getDataEntityState().setDirty((ISimpleProperty) pro, false);
				}
			}
		}
	}
	
	/**
	 * 释放锁
	 * 
	 * @param entityID
	 * @param op
	 * @param pkList
	 * @return boolean
	 */
	public static boolean releaseMutex(String entityID, String op, List pkList) {
		// A missing entity or operation key fails at once with false. A null or empty key list
		// counts as success because there is nothing to release.
		if (StringUtils.isEmpty(entityID) || StringUtils.isEmpty(op)) {
			return false;
		}
		if (pkList == null) {
			return true;
		}
		int pkListSize = pkList.size();
		if (pkListSize <= 0) {
			return true;
		}

		// 逐个释放主键对应的锁
		for (int index = 0; index < pkListSize; index++) {

			Object pkObj = pkList.get(index);
			String pk = (pkObj == null ? null : pkObj.toString());
			// Null or empty keys are skipped rather than treated as failures.
			if (StringUtils.isEmpty(pk)) {
				continue;
			}

			boolean releaseResult = MutexHelper.release(entityID, op, pk);

			// Stops at the first key whose release fails. Locks for earlier keys stay released and
			// later keys are not attempted, so false does not mean nothing was released.
			if (!releaseResult) {
				return false;
			}
		}

		return true;
	}
	
	public static boolean isEmptyList(List list) {
		if (list == null) {
			return true;
		}

		return (list.size() == 0);
	}
	
	/**
	 * Sets one property's business-changed flag by its ordinal in the object's type. A missing
	 * object, name, state, type or property, or a negative ordinal, makes the call a no-op.
	 */
	public static void setBizChanged(DynamicObject doDE, String propName, boolean isChanged) {
		// check
		if (doDE == null || StringUtils.isEmpty(propName)) {
			return;
		}
		// get DataEntityState
		DataEntityState desTmp = doDE.getDataEntityState();
		if (desTmp == null) {
			return;
		}
		// ... get DynamicObjectType
		DynamicObjectType dotTmp = doDE.getDynamicObjectType();
		if (dotTmp == null) {
			return;
		}
		// ... get DynamicPropery
		DynamicProperty dpTmp = dotTmp.getProperty(propName);
		if (dpTmp == null) {
			return;
		}
		// check
		int propOrdinal = dpTmp.getOrdinal();
		if (propOrdinal < 0) {
			return;
		}

		// set Changed-Value
		desTmp.setBizChanged(propOrdinal, isChanged);

		// BasedataField
		BasedataProp bpTmp = ((dpTmp instanceof BasedataProp) ? ((BasedataProp) dpTmp) : null);
		if (bpTmp != null) {
			// ... get RefIDProp
			IDataEntityProperty refIDProp = bpTmp.getRefIdProp();
			if (refIDProp != null) {
				// ... get RefIDProp Ordinal
				int refIDPropOrdinal = refIDProp.getOrdinal();
				if (refIDPropOrdinal > 0) {
					// ... set Changed-Value
					desTmp.setBizChanged(refIDPropOrdinal, isChanged);
				}
			}
		}
	}
	
	/**
	 * Shows a tip on one field. A null or empty tip marks the tip as successful instead of setting
	 * text, and formView must be non-null once field is non-empty.
	 */
	public static void filedTip(IFormView formView, String field, String tip) {
		if (field == null || StringUtils.isEmpty(field)) {
			return;
		}
		FieldTip fieldTip = new FieldTip();

		fieldTip.setFieldKey(field);
		if (tip == null || StringUtils.isEmpty(tip)) {
			fieldTip.setSuccess(true);
		} else {
			fieldTip.setTip(tip);
		}
		formView.showFieldTip(fieldTip);
	}
	
	/**
	 * Copies the entries into a new HashMap, so adding or removing keys in the result leaves the
	 * argument's key set as it was.
	 */
	public static <T> Map deepClone(Map obj) {  
		Map<String,Object> clonedObj = new HashMap<String,Object>();  
		clonedObj.putAll(obj);
		return clonedObj;  
	} 
	
	/**
	 * Copies the stack by writing it to an in-memory object stream and reading it back, so the
	 * stack and every element must be Serializable. Any failure is logged and null is returned.
	 */
	public static <T> Stack deepClone(Stack obj) {  
		T clonedObj = null;
		ByteArrayOutputStream baos = null;  
		ObjectOutputStream oos = null;  
		ByteArrayInputStream bais = null;  
		ObjectInputStream ois = null;  
		try {  
			// 将对象写到流里   
			baos = new ByteArrayOutputStream();  
			oos = new ObjectOutputStream(baos);  
			oos.writeObject(obj);  
			// 从流中读出生成的新对象   
			bais = new ByteArrayInputStream(baos.toByteArray());  
			ois = new ObjectInputStream(bais);  
			clonedObj = (T) ois.readObject();   
		} catch (Exception e) {  
			logger.warn(e);
		} finally {  
			// Each stream is closed in its own try, so one failed close does not stop the others.
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
		}  
		return (Stack) clonedObj;
	} 
	
	public static boolean checkPermission(String appid, String formId, String permissionItemId) {
		
		//权限	操作所对应的权限项编码
		long userId = Long.parseLong(RequestContext.get().getUserId());
		int result = PermissionServiceHelper.checkPermission(userId, RequestContext.get().getOrgId(), appid, formId, permissionItemId);
		return result == 1;
	}
	
	/**
	 * 读取数据快照数据
	 * @param snapshotschemeid
	 * @param selectFields
	 * @param filters
	 * @return
	 */
	public static DataSet loadCacheDatas(Long snapshotschemeid, Long hisEntryId, String etStr, String selectFields, QFilter[] filters, String orderBys) {
		// A null or zero scheme id means there is no snapshot to read, so null is returned instead
		// of a DataSet and callers must handle it.
		if (snapshotschemeid == null || snapshotschemeid == 0L) {
			return null;
		}
		MMCSnapDataVisitor visitor = new MMCSnapDataVisitor();
        DataSet mDataSet = visitor.localFastDataVisit(snapshotschemeid, hisEntryId, etStr, selectFields, filters, orderBys);
		return mDataSet;
	}
	
	
	/**
	 * 读取数据快照数据
	 * @param snapshotschemeid
	 * @param selectFields
	 * @param filters
	 * @return
	 */
	public static DataSet loadCacheDatas(Long snapshotschemeid, String etStr, String selectFields, QFilter[] filters) {
		if (snapshotschemeid == null || snapshotschemeid == 0L) {
			return null;
		}
		MMCSnapDataVisitor visitor = new MMCSnapDataVisitor();
        // Same snapshot read, but with no history entry and no ordering.
        DataSet mDataSet = visitor.localFastDataVisit(snapshotschemeid, null, etStr, selectFields, filters, null);
		return mDataSet;
	}
	
	/**
	 * 获取MDS系统参数值
	 * @param configkey  要获取的配置键
	 * @param defvalue  取不到时默认返回值
	 * @return
	 */
	public static String getMdsSysConfig(String configkey,String defvalue) {
		// Parameters are key/value entry rows of one fixed mds_sysconfig record. The first row
		// whose key equals configkey ignoring case wins; otherwise defvalue is returned.
		QFilter qfilter = new QFilter("id", "=", 1286763671371907072l);
		DynamicObjectCollection entrys = QueryServiceHelper.query("mds_sysconfig", "entryentity.key,entryentity.value", new QFilter[] { qfilter });
		if (entrys!=null) {
			for (DynamicObject dObject : entrys) {
				if (configkey.equalsIgnoreCase(dObject.getString("entryentity.key"))) {
					return dObject.getString("entryentity.value");
				}
			}
		}
		return defvalue;
	}
	
	public static boolean isNotEmpty(CharSequence string) {
		return string != null && string.length() > 0;
	}
	
	public static boolean isEmpty(CharSequence string) {
		return string == null || string.length() == 0;
	}
	
	public static boolean isNotBlank(CharSequence string) {
		// A null string is not counted as non-blank, and an empty string counts as only
		// whitespace, so isNotBlank("") is false.
		return string != null && !containsOnlyWhitespaces(string);
	}
	
	/**
	 * Returns true for an empty sequence because the loop never finds a non-whitespace char. A
	 * null argument throws.
	 */
	public static boolean containsOnlyWhitespaces(CharSequence string) {
		int size = string.length();
		for (int i = 0; i < size; i++) {
			char c = string.charAt(i);
			if (!isWhitespace(c))
				return false;
		}
		return true;
	}

	/**
	 * Every char at or below the space character counts, including tab (9), newline (10) and other
	 * control codes. Characters above 32, such as the no-break space (160), do not count.
	 */
	public static boolean isWhitespace(char c) {
		return c <= ' ';
	}
	
	/**
	 * 获取DynamicProperty对应的元数据字段类型
	 * 
	 * @param dynamicProperty
	 * @return 返回DynamicProperty对应的字段类型
	 */
	public static String getMetaDataFieldType(DynamicProperty dynamicProperty) {
		// Delegates entirely to ResourceFieldUtil.
		return ResourceFieldUtil.getMetaDataFieldType(dynamicProperty);
	}

}
