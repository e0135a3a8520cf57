/*
 * Loads materials and the product-group ancestry behind them, and publishes a fixed five-level
 * category table. A static initializer fills two lists, display names and English category codes,
 * in the same order. It also checks once whether the bd_material entity has an hihn_color
 * property, and that flag decides whether loadMaterial selects the color column. The map
 * loadMaterial returns is the input to loadMaterialRelProductGroup, which resolves each material's
 * product group up its parent chain using a single query of all product groups.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class MdsLoadOfferingUtil {

	/**
	 * 分类代码表
	 */
	private static final List<String> categoryCodeList = new ArrayList<>();
	/**
	 * 分类名称
	 */
	private static final List<String> categoryList = new ArrayList<>();
	
	/**
	 * Set from categoryList after all five names are added, so it is 5.
	 */
	private static int categorySize = 0;
	
	/**
	 * True only when bd_material has an hihn_color property; computed once when the class loads.
	 */
	private static boolean isExt = false;
	
	static {
		categoryList.add("BG");
		categoryList.add(ResManager.loadKDString("产品线", "MdsLoadOfferingUtil_0", "mmc-mds-common", new Object[0]));
		categoryList.add(ResManager.loadKDString("产品域", "MdsLoadOfferingUtil_1", "mmc-mds-common", new Object[0]));
		categoryList.add(ResManager.loadKDString("产品族", "MdsLoadOfferingUtil_2", "mmc-mds-common", new Object[0]));
		categoryList.add(ResManager.loadKDString("产品系列", "MdsLoadOfferingUtil_3", "mmc-mds-common", new Object[0]));
		
		categorySize = categoryList.size();

		// Codes are added in the same order as the names above, so index i in both lists describes
		// the same level.
		categoryCodeList.add("Consumers BUnit BG");
		categoryCodeList.add("Product Line");
		categoryCodeList.add("Product Area");
		categoryCodeList.add("Product Family");
		categoryCodeList.add("Product Series");
		
		// An empty bd_material object is created just to inspect its type's properties.
		DynamicObject bd_material  = ORM.create().newDynamicObject("bd_material");
		DataEntityPropertyCollection properties = bd_material.getDataEntityType().getProperties();
		for (IDataEntityProperty pro : properties) {
			if ("hihn_color".equals(pro.getName())) {
				isExt = true;
			}
		}
	}

	/**
	 * 加载物料
	 * 
	 * @param materialidSet
	 * @return
	 */
	public static Map<String, DynamicObject> loadMaterial(Set<String> materialidSet) {
		Map<String, DynamicObject> result = new HashMap<>();

		if (materialidSet == null || materialidSet.isEmpty()) {
			return result;
		}
		// Materials are matched and keyed by number; if two rows share a number, the later one
		// replaces the earlier.
		QFilter filter = new QFilter("number", "in", materialidSet);
		String selectFields = "number,offeringcode.number,offeringcode.group,offeringcode.name,baseunit.name";
		selectFields += isExt()?",hihn_color":"";
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bd_material", selectFields,
				new QFilter[] { filter });
		if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
			return result;
		}

		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			String key = dynamicObject.getString("number");
			result.put(key, dynamicObject);
		}

		return result;
	}

	/**
	 * 加载物料对应的所有产品组
	 * 
	 * @param materialMap{materialid:DynamicObject}
	 * @return{产品组id:Stack<父级产品组name>}
	 */
	public static Map<String, Stack<String>> loadMaterialRelProductGroup(Map<String, DynamicObject> materialMap) {
		Map<String, Stack<String>> result = new HashMap<>();

		for (DynamicObject dynamicObject : materialMap.values()) {
			String groupId = dynamicObject.getString("offeringcode.group");
			// Empty or "0" group ids mean the material has no product group and are left out.
			// Materials that share a group share one entry.
			if (StringUtils.isNotEmpty(groupId) && !"0".equals(groupId)) {
				result.put(groupId, new Stack<>());
			}
		}

		if (result.isEmpty()) {
			return result;
		}
		/**
		 * 获取所有的产品组 key=id[父] value 单个产品组信息
		 */
		Map<String, DynamicObject> productGroup = loadAllProductGroup();

		Set<Map.Entry<String, Stack<String>>> entrySet = result.entrySet();
		for (Map.Entry<String, Stack<String>> entry : entrySet) {
			String productGroupId = entry.getKey();
			String parent = productGroupId;
			Stack<String> productGroupStack = entry.getValue();

			// Walks up the parent chain pushing each group's name, so the top of the stack is the
			// highest ancestor found. With group C under B under A, and A's parent "0", the pushes
			// are C, B, A and peek() gives A. The walk stops at an empty or "0" parent, at a
			// parent missing from the map, or once the stack holds six names, which also ends any
			// parent cycle.
			while (StringUtils.isNotEmpty(parent) && !"0".equals(parent)) {
				DynamicObject groupObj = productGroup.get(parent);
				if (groupObj == null) {
					break;
				}

				String name = groupObj.getString("name");
				// 向上查找父级产品组
				parent = groupObj.getString("parent");

				productGroupStack.push(name);
				if (productGroupStack.size() > 5) {
					break;
				}
			}
		}

		return result;
	}

	private static Map<String, DynamicObject> loadAllProductGroup() {
		Map<String, DynamicObject> result = new HashMap<>();
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bd_productgroup",
				"id,number,name,parent,category", null);
		if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
			return result;
		}

		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			String key = dynamicObject.getString("id");
			result.put(key, dynamicObject);
		}

		return result;
	}

	/**
	 * 分类名称
	 * 
	 * @return
	 */
	public static List<String> getCategoryList() {
		// Returns the shared static list itself, so a caller's changes are seen by every other
		// caller.
		return categoryList;
	}

	/**
	 * 分类个数
	 * 
	 * @return
	 */
	public static int getCategorySize() {
		return categorySize;
	}

	public static boolean isExt() {
		return isExt;
	}

	/**
	 * 分类代码表
	 * 
	 * @return
	 */
	public static List<String> getCategoryCodeList() {
		return categoryCodeList;
	}
}
