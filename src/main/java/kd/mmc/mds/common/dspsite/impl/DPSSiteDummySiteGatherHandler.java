/*
 * Assigns whatever each demand order still lacks to the material's shortage organisation. Each
 * order with a positive remaining quantity gets the dummy site as its site, one DUMMYSITE detail
 * for the full remainder timed at the order time, and a remaining quantity of zero. Orders at zero
 * or below are left unchanged.
 */
package kd.mmc.mds.common.dspsite.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mds.common.dspsite.AbstractDPSSiteCalcHandler;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderDetailBO;
import kd.mmc.mds.common.dspsite.DPSSiteSupplyTypeEnum;

/**
 * 缺配额组织处理，将剩余未分配数量分配到缺配额组织。
 */
public class DPSSiteDummySiteGatherHandler extends AbstractDPSSiteCalcHandler {

	@Override
	protected void handlerRequest(DPSSiteMaterialBO bo) {
		bo.getLogger().createStepLog(false,
				ResManager.loadKDString("正在比对缺配额组织数据。", "DPSSiteDummySiteGatherHandler_0", "mmc-mds-common", new Object[] {}),
				"", "");
		Long dummysiteid = bo.getDummysiteid();
		List<DPSSiteSaleOrderBO> boList = bo.getSaleorders();
		for (int n = 0; n < boList.size(); n++) {
			DPSSiteSaleOrderBO saleorder = boList.get(n);
			BigDecimal unyetqty = saleorder.getUnyetqty();
			// Only positive remainders are moved, so no order gets a zero-quantity shortage
			// detail.
			if (unyetqty.compareTo(BigDecimal.ZERO) > 0) {
				saleorder.setDpssiteid(dummysiteid);
				saleorder.getDetials().add(
						createDetailData("DUMMYSITE", saleorder.getOrdertime(), saleorder.getUnyetqty()));
				saleorder.setUnyetqty(BigDecimal.ZERO);
			}
		}

	}


	/**
	 * Of the recognised codes only DUMMYSITE is passed here; an unknown code would leave the
	 * supply type unset. No bill number or matched line is set on these details.
	 */
	private DPSSiteSaleOrderDetailBO createDetailData(String supplytype, Long supplytime, BigDecimal matchqty) {
		DPSSiteSaleOrderDetailBO bo = new DPSSiteSaleOrderDetailBO();
		if ("IMV".equals(supplytype)) {
			bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_WAREHOUSE);
		} else if ("WIP".equals(supplytype)) {
			bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_WIP);
		} else if ("DPS".equals(supplytype)) {
			bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_DPS);
		} else if ("CARGO".equals(supplytype)) {
			bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_CARGO);
		} else if ("SR".equals(supplytype)) {
			bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_SR);
		} else if ("DUMMYSITE".equals(supplytype)) {
			bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_DUMMYSITE);
		}
		bo.setSupplytime(supplytime);
		bo.setMatchqty(matchqty);
		return bo;
	}



}
