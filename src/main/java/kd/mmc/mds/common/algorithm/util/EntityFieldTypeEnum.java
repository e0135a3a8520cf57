/*
 * Maps each supported kd.bos entity property class to a localized type name and a default value.
 * The two static lookups scan the constants in declaration order and compare classes with equals.
 * Only the exact class matches, so a subclass of a listed class finds nothing. Both lookups return
 * null when no constant matches, and getDefaultValue's null then looks the same as the null
 * default of the date, time and large-text types.
 */
package kd.mmc.mds.common.algorithm.util;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;

/**
 * 实体字段类型与默认值枚举
 */
public enum EntityFieldTypeEnum {

	/**
	 * Each display name is loaded from the mmc-mds-common resources once, when the enum is
	 * initialized; TIMEPROP and DATETIMEPROP use the same key, so getName gives both classes the
	 * same text.
	 */
	TIMEPROP(ResManager.loadKDString("日期型", "EntityFieldTypeEnum_0", "mmc-mds-common", new Object[0]),
			TimeProp.class, null), // 时间
	TEXTPROP(ResManager.loadKDString("文本型", "EntityFieldTypeEnum_1", "mmc-mds-common", new Object[0]),
			TextProp.class, ""), // 短文本
	LARGETEXTPROP(ResManager.loadKDString("大文本型", "EntityFieldTypeEnum_2", "mmc-mds-common", new Object[0]),
			LargeTextProp.class, null), // 长文本
	MULILANGTEXTPROP(
			ResManager.loadKDString("多语言文本型", "EntityFieldTypeEnum_3", "mmc-mds-common", new Object[0]),
			MuliLangTextProp.class, ""), // 多语言文本
	TEXTAREAPROP(ResManager.loadKDString("多行文本型", "EntityFieldTypeEnum_4", "mmc-mds-common", new Object[0]),
			TextAreaProp.class, ""), // 多行文本
	/**
	 * BIGINTPROP and the reference types below it (unit, creator, modifier, organizations,
	 * material, group, base data, user, flex) default to a Long 0. INTEGERPROP uses an Integer 0,
	 * and the amount, quantity and decimal types use a BigDecimal zero, so callers receive a value
	 * of the boxed type given here.
	 */
	BIGINTPROP(ResManager.loadKDString("长整数", "EntityFieldTypeEnum_5", "mmc-mds-common", new Object[0]),
			BigIntProp.class, 0L), // 长整形
	INTEGERPROP(ResManager.loadKDString("整数", "EntityFieldTypeEnum_6", "mmc-mds-common", new Object[0]),
			IntegerProp.class, 0), // 整数
	PRICEPROP(ResManager.loadKDString("金额型", "EntityFieldTypeEnum_7", "mmc-mds-common", new Object[0]),
			PriceProp.class, new BigDecimal("0")), // 金额
	DATETIMEPROP(ResManager.loadKDString("日期型", "EntityFieldTypeEnum_0", "mmc-mds-common", new Object[0]),
			DateTimeProp.class, null), // 日期
	UNITPROP(ResManager.loadKDString("计量单位", "EntityFieldTypeEnum_8", "mmc-mds-common", new Object[0]),
			UnitProp.class, 0L), // 计量单位
	QTYPROP(ResManager.loadKDString("数量型", "EntityFieldTypeEnum_9", "mmc-mds-common", new Object[0]),
			QtyProp.class, new BigDecimal("0")), // 数量
	BOOLEANPROP(ResManager.loadKDString("布尔型", "EntityFieldTypeEnum_10", "mmc-mds-common", new Object[0]),
			BooleanProp.class, Boolean.FALSE), // 布尔
	CREATERPROP(ResManager.loadKDString("创建人", "EntityFieldTypeEnum_11", "mmc-mds-common", new Object[0]),
			CreaterProp.class, 0L), // 创建人
	MODIFIERPROP(ResManager.loadKDString("修改人", "EntityFieldTypeEnum_12", "mmc-mds-common", new Object[0]),
			ModifierProp.class, 0L), // 修改人
	ORGPROP(ResManager.loadKDString("组织", "EntityFieldTypeEnum_13", "mmc-mds-common", new Object[0]),
			OrgProp.class, 0L), // 组织
	MAINORGPROP(
			ResManager.loadKDString("主业务组织", "EntityFieldTypeEnum_14", "mmc-mds-common", new Object[0]),
			MainOrgProp.class, 0L), // 主业务组织
	MATERIELPROP(ResManager.loadKDString("物料", "EntityFieldTypeEnum_15", "mmc-mds-common", new Object[0]),
			MaterielProp.class, 0L),
	GROUPPROP(ResManager.loadKDString("分组", "EntityFieldTypeEnum_16", "mmc-mds-common", new Object[0]),
			GroupProp.class, 0L),
	BASEDATAPROP(ResManager.loadKDString("基础资料", "EntityFieldTypeEnum_17", "mmc-mds-common", new Object[0]),
			BasedataProp.class, 0L), // 基础资料
	USERPROP(ResManager.loadKDString("用户", "EntityFieldTypeEnum_18", "mmc-mds-common", new Object[0]),
			UserProp.class, 0L), // 用户
	FLEXPROP(ResManager.loadKDString("弹性域", "EntityFieldTypeEnum_19", "mmc-mds-common", new Object[0]),
			FlexProp.class, 0L), // 弹性域
	/**
	 * The multi-class base data type property defaults to an empty string, while the multi-class
	 * base data property itself defaults to a Long 0.
	 */
	MULBASEDATAPROP(
			ResManager.loadKDString("多类别基础资料类型", "EntityFieldTypeEnum_20", "mmc-mds-common", new Object[0]),
			ItemClassTypeProp.class, ""), // 多类别基础资料类型
	MULBASEDATA(
			ResManager.loadKDString("多类别基础资料",
			"EntityFieldTypeEnum_21", "mmc-mds-common", new Object[0]),
			ItemClassProp.class, 0L), // 多类别基础资料
	/**
	 * Combo fields default to an empty string, like the short, multi-language and multi-line text
	 * types.
	 */
	COMBOPROP(
			ResManager.loadKDString("下拉列表",
			"EntityFieldTypeEnum_22", "mmc-mds-common", new Object[0]),
			ComboProp.class, ""), // 下拉类型字段
	DECIMALPROP(
			ResManager.loadKDString("数值",
			"EntityFieldTypeEnum_23", "mmc-mds-common", new Object[0]),
			DecimalProp.class, new BigDecimal("0"));

	/**
	 * Enum constructors are implicitly private; the three arguments are stored unchanged, and
	 * nothing else in the enum assigns these fields.
	 */
	private EntityFieldTypeEnum(final String name, final Class<?> value,final Object defaultValue) {
		this.name = name;
		this.value = value;
		this.defaultValue = defaultValue;
	}

	// 成员变量
	private String name;

	/**
	 * The property class used as the lookup key; no two constants share one, so the first match in
	 * a scan is the only match.
	 */
	private Class<?> value;

	/**
	 * May be null, as for the date, time and large-text types.
	 */
	private Object defaultValue;

	/**
	 * 根据Class取得name值
	 *
	 * @param value
	 * @return String
	 */
	public static String getName(final Class<?> value) {
		String name = null;
		for (EntityFieldTypeEnum c : EntityFieldTypeEnum.values()) {
			// A null argument matches no constant, because equals on a Class returns false for
			// null, so the method then returns null.
			if (c.getValue().equals(value)) {
				// Reads the name field, which holds the localized text, not the constant's name()
				// such as TEXTPROP.
				name = c.name;
				break;
			}
		}

		return name;
	}

	/**
	 * 获取目标Class
	 *
	 * @return the value
	 */
	public Class<?> getValue() {
		return this.value;
	}

	/**
	 * 根据Class返回defaultvalue
	 *
	 * @param value
	 * @return
	 */
	public static Object getDefaultValue(final Class<?> value) {
		Object defaultV = null;
		for (EntityFieldTypeEnum c : EntityFieldTypeEnum.values()) {
			if (c.getValue().equals(value)) {
				defaultV = c.defaultValue;
				break;
			}
		}

		return defaultV;
	}

}
