/*
 * Assigns a production site to sale order lines that lack one, using quota data, when the material
 * carries a quota flag. handlerRequest reads the quota list from the shared task context. For each
 * order line with no site and a positive unshipped quantity, it keeps the quota entries whose
 * effective and losing dates enclose the order time, split into material-type entries and other
 * entries. Material-type entries take precedence. createDetailDataCollection picks the entry with
 * the largest quota ratio, sets the site, appends one quota detail built by createDetailData and
 * zeroes the unshipped quantity. Step logs mark entry, missing quota data and completion.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class DPSSiteQuotaDealHandlerV2 extends AbstractDPSSiteCalcHandler{
	/**
	 * Shared task context. Its quota holder is read again for each order line, so the handler
	 * keeps no quota state of its own.
	 */
	private final DPSSiteCalcTaskV2.Context context;

	public DPSSiteQuotaDealHandlerV2(DPSSiteCalcTaskV2.Context context) {
		this.context = context;
	}	
	
	@Override
	protected void handlerRequest(DPSSiteMaterialBO bo) {

		Boolean quota = bo.getQuota();
		bo.getLogger().createStepLog(false, ResManager.loadKDString("进入对比配额数据。",
				"DPSSiteQuotaDealHandlerV2_0", "mmc-mds-common", new Object[0]),"","");
		// Boolean.TRUE.equals treats a null flag as false, so such materials log only the entry
		// step and are left untouched.
		if(Boolean.TRUE.equals(quota)) {
			// Returns early when the context holds no quota set or an empty one, and every order
			// line stays unchanged.
			if(context.getQuota() == null || context.getQuota().getQuotas().size() == 0) {
				bo.getLogger().createStepLog(false, ResManager.loadKDString("进入对比配额数据不存在。",
						"DPSSiteQuotaDealHandlerV2_1", "mmc-mds-common", new Object[0]),"","");
				return;
			}			
			bo.getLogger().createStepLog(false, ResManager.loadKDString("进入对比配额数据存在。",
					"DPSSiteQuotaDealHandlerV2_2", "mmc-mds-common", new Object[0]),"","");
			List<DPSSiteSaleOrderBO> boList = bo.getSaleorders();//销售订单
			for(DPSSiteSaleOrderBO eachOrderItem : boList) {
				// Skips lines that already have a site and lines whose unshipped quantity is zero
				// or negative.
				if(eachOrderItem.getDpssiteid() != null
						|| eachOrderItem.getUnyetqty().compareTo(BigDecimal.ZERO) <= 0) {
					continue;
				}
				Long orderTime = eachOrderItem.getOrdertime();
				
				List<DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2> quotaItems = this.context.getQuota().getQuotas();
				List<DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2> effectMaterials = new ArrayList<>(quotaItems.size());
				List<DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2> effectProducts = new ArrayList<>(quotaItems.size());
				for(DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2 each : quotaItems) {
					Long effectDate = each.getEffectdate();
					Long loseDate = each.getLosedate();
					String quotaType = each.getQuotatype();
					// Both bounds are inclusive: with effect 100 and lose 200, order times 100 and
					// 200 both match. Unboxing throws if any of the three times is null.
					if(orderTime >= effectDate && orderTime <= loseDate) {
						// Entries of type bd_material go to the material list, and every other
						// type goes to the product list.
						if("bd_material".equals(quotaType)) {
							effectMaterials.add(each);
						}else {
							effectProducts.add(each);
						}
					}	
				}
				
				// Material entries win whenever any match. Product entries are used only when none
				// do, and with neither the line stays unassigned.
				if(effectMaterials.size() > 0) {
					createDetailDataCollection(effectMaterials,eachOrderItem);
				}else if(effectProducts.size() > 0) {
					createDetailDataCollection(effectProducts,eachOrderItem);
				}
				
			}
			bo.getLogger().createStepLog(false, ResManager.loadKDString("对比配额数据完成。",
					"DPSSiteQuotaDealHandlerV2_3", "mmc-mds-common", new Object[0]),"","");
		}
	}

	/**
	 * 创建明细数据（取配额比例最大的分配组织）
	 */
	private void createDetailDataCollection(List<DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2> effectMaterials, DPSSiteSaleOrderBO bo) {
		Long siteOrg = null;
		BigDecimal initData = BigDecimal.ZERO;
		DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2 hit = null;
		for(DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2 each : effectMaterials ) {
			BigDecimal quotaMod = 	each.getQuotamod();
			Long allocateOrg = each.getAllocateorg();
			// Strict greater-than means the first entry with the top ratio wins ties, and ratios
			// of zero or below are never chosen. For example, ratios 0.3, 0.5, 0.5 select the
			// second entry.
			if(quotaMod.compareTo(initData) > 0) {
				initData = quotaMod;
				siteOrg = allocateOrg;
				hit = each;
			}
		}
		// siteOrg stays null when no ratio exceeds zero or when the selected entry's allocation
		// org is null; in both cases the order line is left unchanged.
		if(siteOrg != null) {
			bo.setDpssiteid(siteOrg);
			// The whole remaining unshipped quantity goes into one SR detail dated at the order
			// time. The line is then zeroed, so it no longer passes the positive-quantity check.
			bo.getDetials().add(createDetailData("SR", hit, bo.getOrdertime(), bo.getUnyetqty()));
			bo.setUnyetqty(BigDecimal.ZERO);	
		}
		
	}
	
	/**
	 * 创建明细数据
	 */
	private DPSSiteSaleOrderDetailBO createDetailData(String supplytype,
			DPSSiteCalcTaskQuotaV2.DPSSiteCalcTaskQuotaItemV2 obj,
			Long supplytime, BigDecimal matchqty) {
		DPSSiteSaleOrderDetailBO bo = new DPSSiteSaleOrderDetailBO();
		// Maps the code to a supply type, and an unknown code leaves the type null. This class
		// only ever passes SR.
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
		// billflag records the quota entry id, linking the detail back to the quota row that
		// produced it.
		bo.setBillflag(obj.getQuotaentryid());
		return bo;
	}
}
