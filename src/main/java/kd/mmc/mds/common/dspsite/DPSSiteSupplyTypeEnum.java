/*
 * Enumerates the supply types a sale order detail can carry. Each type pairs a localized display
 * name with a one-letter code from A to F. getName resolves the name through the bridge on each
 * call, so the text follows the current language. getValue returns the fixed code.
 */
package kd.mmc.mds.common.dspsite;

import kd.mmc.mds.common.enums.MultiLangEnumBridge;

/**
 * 分布式选址-供应类型
 */
public enum DPSSiteSupplyTypeEnum {
	// 库存
	CO_WAREHOUSE(new MultiLangEnumBridge("库存", "DPSSiteSupplyTypeEnum_0", "mmc-mds-common"), "A"),
	// WIP
	CO_WIP(new MultiLangEnumBridge("WIP", "DPSSiteSupplyTypeEnum_3", "mmc-mds-common"), "B"),
	// DPS
	CO_DPS(new MultiLangEnumBridge("DPS", "DPSSiteSupplyTypeEnum_4", "mmc-mds-common"), "C"),
	// 尾单
	CO_CARGO(new MultiLangEnumBridge("尾单", "DPSSiteSupplyTypeEnum_1", "mmc-mds-common"), "D"),
	// 配额
	CO_SR(new MultiLangEnumBridge("配额", "DPSSiteSupplyTypeEnum_2", "mmc-mds-common"), "E"),
	/**
	 * Code F. The quota handler's mapping produces it from the DUMMYSITE code.
	 */
	CO_DUMMYSITE(new MultiLangEnumBridge("DUMMYSITE", "DPSSiteSupplyTypeEnum_5", "mmc-mds-common"), "F");

	/**
	 * 名称
	 */
	private final MultiLangEnumBridge name;

	/**
	 * 值
	 */
	private String value;

	/**
	 * 构造函数
	 * 
	 * @param name  名称
	 * @param value 值
	 */
	private DPSSiteSupplyTypeEnum(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name.loadKDString();
	}

	public String getValue() {
		return value;
	}
	
}
