/*
 * Builds a DataSet of rows from a source business entity, as described by a data source
 * configuration and its bill field transfer mapping. Each overload loads the mapping rows, takes
 * the source entity from the first row and turns the configuration's stored filter into a QFilter
 * with the platform FilterBuilder. It selects only the fields the mapping needs, as computed by
 * getBillSearchField. One overload reads cached rows for a positive run id before querying, and
 * another limits the query to given ids. Fields set through setAddFiled are added to every
 * selection.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

/**
 * 返回转换后的数据集
 */
public class MDSGetBillFieldChangeData {

	/** 单据字段转换 **/
	private static final String BILLFIELDTRANSFER = "id,filter_tag,destbill.id,srcbill.id,entryentity.destfieldflag,entryentity.sourcefieldflag,entryentity.converttype,entryentity.calculateexc,entryentity.calculatetext";
	/** 数据来源配置 **/
	private static final String SOURCEDATACONFIG = "id,billfieldtransfer,filter_tag";

	/**
	 * 用于设置生成的字段名称,当选中的时候需要添加的字段
	 */
	private List<String> lstaddFiled = new ArrayList<>(20);

	public List<String> getAddFiled() {
		return lstaddFiled;
	}

	/**
	 * 设置需要增加业务字段的字段
	 * 
	 * @param lstaddFiled
	 */
	public void setAddFiled(List<String> lstaddFiled) {
		this.lstaddFiled = lstaddFiled;
	}

	/**
	 * bos专用重载
	 * 
	 * @param dataSouceid
	 * @return
	 */

	public DataSet getEntityFieldMappingData(Long dataSouceid) {
		// Returns null when no configuration has this id; otherwise it delegates to the overload
		// that skips the cache.
		QFilter qfiltersor = new QFilter("id", "=", dataSouceid);
		DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", SOURCEDATACONFIG,
				new QFilter[] { qfiltersor });
		if (sourfield == null) {
			return null;
		}
		return getEntityFieldMappingData(sourfield);
	}

	/**
	 * bos 专用重载
	 * 
	 * @param sourfield
	 * @return
	 */
	public DataSet getEntityFieldMappingData(DynamicObject sourfield, Long Mrpdateid) {
		// The mapping rows come from the transfer record that the configuration names; when there
		// are none the method returns null.
		QFilter qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
		// 查询单据字段转换的实体对象
		DynamicObjectCollection billfieldentry = QueryServiceHelper.query("mrp_billfieldtransfer",
				BILLFIELDTRANSFER, new QFilter[] { qfilter });
		if (billfieldentry != null && !billfieldentry.isEmpty()) {
			String entityNumber = billfieldentry.get(0).getString("srcbill.id");
			// 获取实体过滤条件
			String filter = sourfield.getString("filter_tag");
			FilterCondition filterCondition = new FilterCondition();
			if (!StringUtils.isBlank(filter)) {
				// 序列化过滤条件
				filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
			}
			// The raw filter text is stored on the condition even when blank; in that case the
			// condition stays a new empty one.
			filterCondition.setFilter(filter);
			MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
			FilterBuilder fb = new FilterBuilder(mainType, filterCondition);

			TimeService timeService = new TimeService();
			fb.setTimeService(timeService);
			UserService userService = new UserService();
			fb.setUserService(userService);
			fb.buildFilter(false);
			// 返回过滤条件
			QFilter filters = fb.getQFilter();
			DataSet res = null;
			// 有运算ID时优先取缓存数据
			String selfield = getBillSearchField(billfieldentry, mainType);
			// A positive run id first tries cached rows for the entity. If that yields null, or
			// the id is 0 or negative, the data is queried directly with the same fields and
			// filter.
			if (Mrpdateid.compareTo(0L) > 0) {
				res = SetOffCommonUtil.loadCacheDatas(Mrpdateid, entityNumber, selfield, new QFilter[] { filters });
			}
			if (res == null) {
				res = QueryServiceHelper.queryDataSet("getDataByFilterMDSDPSSITE", entityNumber,
						selfield, new QFilter[] { filters }, null);
			}
			return res;
		} else {
			return null;
		}
	}

	/**
	 * 获得数据(限定范围)
	 * 
	 * @param sourfield
	 * @return
	 */
	public DataSet getEntityFieldMappingData(DynamicObject sourfield, List<Long> orderIds) {
		QFilter qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
		// 查询单据字段转换的实体对象
		DynamicObjectCollection billfieldentry = QueryServiceHelper.query("mrp_billfieldtransfer",
				BILLFIELDTRANSFER, new QFilter[] { qfilter });
		if (billfieldentry != null && !billfieldentry.isEmpty()) {
			String entityNumber = billfieldentry.get(0).getString("srcbill.id");
			// 获取实体过滤条件
			String filter = sourfield.getString("filter_tag");
			FilterCondition filterCondition = new FilterCondition();
			if (!StringUtils.isBlank(filter)) {
				// 序列化过滤条件
				filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
			}
			filterCondition.setFilter(filter);
			MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
			FilterBuilder fb = new FilterBuilder(mainType, filterCondition);

			UserService userService = new UserService();
			fb.setUserService(userService);
			fb.buildFilter(false);
			// 返回过滤条件
			QFilter filters = fb.getQFilter();
			DataSet res = null;
			String selfield = getBillSearchField(billfieldentry, mainType);
			// A non-empty id list narrows the built filter to those primary keys; a null or empty
			// list leaves the filter as built.
			if (orderIds != null && !orderIds.isEmpty()) {
				filters.and(new QFilter("id", "in", orderIds));
			}
			if (res == null) {
				res = QueryServiceHelper.queryDataSet("getDataByFilterMDSDPSSITE", entityNumber,
						selfield, new QFilter[] { filters }, null);
			}
			return res;
		} else {
			return null;
		}
	}

	/**
	 * 获取基础数据
	 * 
	 * @param sourfield
	 * @return
	 */
	public DataSet getEntityFieldMappingData(DynamicObject sourfield) {
		// Passes run id 0, so the cache is never consulted and the data is always queried.
		return getEntityFieldMappingData(sourfield, 0L);
	}

	/**
	 * 根据转换类型 0 字段复制 字符串，硬编码 才能获取
	 * 
	 * @param billfieldentry
	 * @param mainType
	 * @return
	 */
	private String getBillSearchField(DynamicObjectCollection billfieldentry, MainEntityType mainType) {
		// Collects select fields in a set so repeats collapse. id is always included, then the
		// extra fields. Each mapping row is then handled by its convert type: 0 adds the source
		// field, 4 adds the calculation text as it is, 3 adds nothing, and any other type is
		// worked out from the calculation text.
		Set<String> reSet = new HashSet<>();
		mainType.getName();
		reSet.add("id");
		// 新增字段
		List<String> addFiled = getAddFiled();
		if (!addFiled.isEmpty()) {
			reSet.addAll(addFiled);
		}

		for (DynamicObject item : billfieldentry) {
			String contype = item.getString("entryentity.converttype");
			if ("0".equals(contype)) {
				reSet.add(item.getString("entryentity.sourcefieldflag"));
			} else if ("4".equals(contype)) {
				reSet.add(item.getString("entryentity.calculateexc"));
			} else if (!"3".equals(contype)) {
				Set<String> allfiled = getBillAllField(mainType);
				String exestr = item.getString("entryentity.calculateexc");
				// Text without + - * / is read as field references. Text longer than 20 characters
				// adds every known field name found inside it; shorter text is added only if it is
				// itself a known field.
				if (exestr.indexOf('+') < 0 && exestr.indexOf('-') < 0 && exestr.indexOf('*') < 0
						&& exestr.indexOf('/') < 0) {
					if (exestr.length() > 20) {
						for (String itemfield : allfiled) {
							if (exestr.indexOf(itemfield) >= 0) {
								reSet.add(itemfield);
							}
						}
					} else if (allfiled.contains(exestr)) {
						reSet.add(exestr);
					}

				} else {
					// Arithmetic text becomes a computed column named tmpexe plus the target
					// field; for example, qty*price with target amount gives qty*price as
					// tmpexeamount.
					StringBuilder sBuilder = new StringBuilder();
					sBuilder.append(exestr);
					sBuilder.append(" as tmpexe");
					sBuilder.append(item.getString("entryentity.destfieldflag"));
					reSet.add(sBuilder.toString());
				}
			}
		}

		// The fields are joined with commas in set order, which is not fixed.
		return String.join(",", reSet);

	}

	/**
	 * 非转换类型正常取字段
	 * 
	 * @param mainType
	 * @return
	 */
	private Set<String> getBillAllField(MainEntityType mainType) {
		// Lists the selectable field names of the entity. It looks at no more than the first 500
		// fields and skips any field whose alias is null or empty.
		Set<String> reSet = new HashSet<>();
		Map<String, IDataEntityProperty> fields = mainType.getAllFields();
		Iterator<Map.Entry<String, IDataEntityProperty>> fits = fields.entrySet().iterator();
		Map.Entry<String, IDataEntityProperty> entry;
		IDataEntityProperty entity;
		int i = 0;
		while (fits.hasNext()) {
			entry = fits.next();
			entity = entry.getValue();
			String key = entry.getKey();
			String alias = entity.getAlias();
			i++;
			if (i > 500) {
				break;
			}
			if (alias == null || "".equals(alias)) {
				continue;
			}
			// Header fields are added by key. A field inside an entry adds the entry's id, its seq
			// and the prefixed field; for example, qty in entry billentry yields billentry.id,
			// billentry.seq and billentry.qty.
			if (!(entity.getParent() instanceof EntryType)) {
				reSet.add(key);
			} else if (entity.getParent() instanceof EntryType) {
				String pname = entity.getParent().getName();
				if ("".equals(pname)) {
					continue;
				}
				String idkey = pname + ".id";
				reSet.add(idkey);
				String seqkey = pname + ".seq";
				reSet.add(seqkey);
				String skey = pname + "." + key;
				reSet.add(skey);
			}

		}
		return reSet;
	}
}
