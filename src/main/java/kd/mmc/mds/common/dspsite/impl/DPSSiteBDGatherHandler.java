/*
 * Matches a material's demand orders against supply records gathered from the site base data,
 * consuming supply quantities in place and recording each match as a detail on the order.
 * handlerRequest builds one shared list of supply JSON objects, then walks the orders in their
 * given order. Each allocation lowers an entry's BASEQTY, drained entries are pruned and the list
 * is re-sorted, so earlier orders take the best-ranked supply first. Non-cargo orders draw first
 * from the organisation of the top-ranked entry. Any shortfall becomes cargo child orders, ending
 * with a CARGO detail when supply runs out.
 */
package kd.mmc.mds.common.dspsite.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.dspsite.AbstractDPSSiteCalcHandler;
import kd.mmc.mds.common.dspsite.DPSSiteConst;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderDetailBO;
import kd.mmc.mds.common.dspsite.DPSSiteSupplyTypeEnum;
import kd.mmc.mds.common.dspsite.ISupplyDataByMaterialID;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.SliceUtil;

/**
 * 供应定义，整理获取相关的供应数据。
 */
public class DPSSiteBDGatherHandler extends AbstractDPSSiteCalcHandler {

	private static Log logger = LogFactory.getLog(DPSSiteBDGatherHandler.class);


	@Override
	protected void handlerRequest(DPSSiteMaterialBO obj) {

		obj.getLogger().createStepLog(false, ResManager.loadKDString("进入对比供应数据。",
				"DPSSiteBDGatherHandler_0", "mmc-mds-common", new Object[] {}), "", "");
		Long materialid = obj.getMaterialid();
		Long basedataid = obj.getBasedataid();
		List<DPSSiteSaleOrderBO> saleorders = obj.getSaleorders();

		// The list is built once per material and mutated by every allocation below, so later
		// orders see only what earlier ones left.
		List<JSONObject> supplydataList = getSupplyDataByMaterialID(basedataid, obj, materialid);
		logger.info("物料ID{};供应数据：{}",materialid,supplydataList);
		for (DPSSiteSaleOrderBO bo : saleorders) {
			// 销售或者调拨订单相关的供应数据放入集合。
			logger.info("物料ID{};需求数据：{}",materialid,bo);
			// Cargo orders skip the same-organisation pass and go straight to per-entry cargo
			// splitting.
			if (bo.isCargo()) {
				createDetailDataCollectionByCargo(supplydataList, bo);
			} else {
				createDetailDataCollection(supplydataList, bo);
			}
			// 重新排序集合，按照优先级 最早供应日期 需求数量排序
			SliceUtil.sortComposeCollPriority(supplydataList, "PRIORITY", "treeentryentity.planendtime", "BASEQTY");
		}
		obj.getLogger().createStepLog(false,
				ResManager.loadKDString("正在比对供应数据，请稍候。", "DPSSiteBDGatherHandler_4", "mmc-mds-common", new Object[] {}), "",
				"");
	}
	
	/**
	 * Works only when supply exists and demand remains; with an empty list the order keeps its
	 * remaining quantity. siteorg starts null, so if every entry is already zero, the resulting
	 * CARGO child carries no site.
	 */
	private void createDetailDataCollectionByCargo(List<JSONObject> supplydataList, DPSSiteSaleOrderBO bo) { // bo 需求数据
		
		BigDecimal unyetqty = bo.getUnyetqty();
		Long siteorg = null;
		if(supplydataList.size()>0) {
			if (unyetqty.compareTo(BigDecimal.ZERO) > 0) {
				dealCargoDataToUnyetDataNew(supplydataList,unyetqty,bo, siteorg);
			}
			clearSuppyDataZero(supplydataList);
	    }
	}

	/**
	 * The first entry fixes the order's site (its ORG), and later entries are consumed only if
	 * they share that ORG. Example: demand 100 against ranked entries org1:40, org2:30, org1:20
	 * takes 40 and 20 from org1 and leaves 40. The cargo step then makes a child taking org2's 30
	 * and a CARGO child for the last 10 on org2.
	 */
	private void createDetailDataCollection(List<JSONObject> supplydataList, DPSSiteSaleOrderBO bo) { // bo 需求数据
		
		BigDecimal unyetqty = bo.getUnyetqty();
		Long siteorg = null;
		Long carsitorg = null;
		if(supplydataList.size()>0) {
			int index=0;
			logger.info("销售订单:"+bo.getSaleordernumber());
			for(JSONObject supplydata:supplydataList) {
				logger.info("销售订单:"+bo.getSaleordernumber()+"剩余数量1："+unyetqty);
				// Stops once demand is met, so later entries keep their quantity.
				if (unyetqty.compareTo(BigDecimal.ZERO) == 0) {
					break;
				}
				if(index==0) {
					JSONObject firstObj = supplydataList.get(0);
					 siteorg =  firstObj.getLong("ORG");
					 bo.setDpssiteid(siteorg);
					 carsitorg=siteorg;
					 unyetqty =  dealSupplyDataToUnyetData(firstObj, unyetqty, bo);
					 logger.info("销售订单:"+bo.getSaleordernumber()+"剩余数量2："+unyetqty);
					 bo.setUnyetqty(unyetqty);
				}else {
					Long org =  supplydata.getLong("ORG");
					// Entries from other organisations are left for the cargo step.
					if(siteorg!=null && siteorg.equals(org)) {
						logger.info("销售订单:"+bo.getSaleordernumber()+"剩余数量3："+unyetqty);
						unyetqty = dealSupplyDataToUnyetData(supplydata, unyetqty, bo);
					    bo.setUnyetqty(unyetqty);
					}
				}
				index++;
			}
			
			logger.info("销售订单:"+bo.getSaleordernumber()+"剩余数量4："+unyetqty);
			// carsitorg holds the first entry's ORG, the fallback site if the cargo step finds no
			// supply at all.
			if (unyetqty.compareTo(BigDecimal.ZERO) > 0) {
				dealCargoDataToUnyetData(supplydataList,unyetqty,bo, carsitorg);
		    }
			// Prunes entries this order drained so the re-sort and the next order skip them.
			clearSuppyDataZero(supplydataList);
	}
	}

	/**
	 * Splits the remaining demand into cargo children, one supply entry per call. The loop always
	 * breaks after its first entry because the list is non-empty in this branch. Each child takes
	 * that entry's ORG as its site, and recursion continues while demand remains. Example: 100
	 * against orgA:60, orgB:30 gives children 60@orgA, 30@orgB, then a CARGO child of 10@orgB.
	 */
	private void dealCargoDataToUnyetDataNew(List<JSONObject> supplydataList, BigDecimal unyetqty,
			DPSSiteSaleOrderBO boMain, Long siteorg) {
	
		clearSuppyDataZero(supplydataList); // 去掉数量为零的 见供应数据
		DPSSiteSaleOrderBO childbo = cloneSaleOrderBO(boMain, unyetqty);       //  复制的订单数据
			if(supplydataList.size()>0) {
				//遍历可用供应数据进行分配
				for(JSONObject supplydata:supplydataList) {
					if (unyetqty.compareTo(BigDecimal.ZERO) == 0) {
						return;
					}
					Long cargoorg =  supplydata.getLong("ORG");
					unyetqty = dealSupplyDataToUnyetData(supplydata, unyetqty, childbo);
					childbo.setUnyetqty(unyetqty);
					childbo.setDpssiteid(cargoorg);
					siteorg=cargoorg;
					if (!supplydataList.isEmpty()) break;
				}	
				boMain.getCargo().add(childbo);
				// The size check still counts entries just drained, so recursion happens. The
				// recursive call prunes them and, if nothing is left, records the rest as a CARGO
				// detail on this call's site.
				if(unyetqty.compareTo(BigDecimal.ZERO) > 0) {
					if(supplydataList.size()>0) {
						dealCargoDataToUnyetDataNew(supplydataList, unyetqty, boMain, siteorg);
					}
				}  		
				// Runs at every recursion level after the deeper calls return, so the parent ends
				// at zero remaining and its quantity lives only in cargo children.
				boMain.setUnyetqty(BigDecimal.ZERO);
			}else {   // 没有可用供应数据，剩余数量全部记为调拨明细
			    childbo.getDetials().add(createDetailData(new JSONObject(), "CARGO", unyetqty));
				childbo.setUnyetqty(BigDecimal.ZERO);
				childbo.setDpssiteid(siteorg);
				boMain.getCargo().add(childbo);
				boMain.setUnyetqty(BigDecimal.ZERO);
			}
			return;
		
	}
	

	/**
	 * Each call's child takes the first remaining entry's ORG and every later entry with that ORG,
	 * then recurses with that ORG as carsitorg for the next organisation. When pruning empties the
	 * list, the rest becomes a CARGO detail on carsitorg, which is either the last organisation
	 * used or the caller's.
	 */
	private void dealCargoDataToUnyetData(List<JSONObject> supplydataList, BigDecimal unyetqty,
			DPSSiteSaleOrderBO boMain, Long carsitorg) {
	    // 调拨数据调出组织放在DPSSITEID里面
		clearSuppyDataZero(supplydataList); // 去掉数量为零的 见供应数据
		DPSSiteSaleOrderBO childbo = cloneSaleOrderBO(boMain, unyetqty);       //  复制的订单数据
		logger.info("销售订单:"+childbo.getSaleordernumber()+"剩余数量5："+unyetqty);
		// A zero request returns before any child is added, so no empty child order is recorded.
		if (unyetqty.compareTo(BigDecimal.ZERO) == 0) {  //保证不能为零
			return; 
		}
		Long siteorg=null;
		
			if(supplydataList.size()>0) {
				int index=0;
				//遍历可用供应数据进行分配
				for(JSONObject supplydata:supplydataList) {
					// Skips rather than breaks, so the loop simply runs out once demand is met.
					if (unyetqty.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
					if(index==0) {
					    JSONObject firstObj = supplydataList.get(0);
						 siteorg =  firstObj.getLong("ORG");
						 childbo.setDpssiteid(siteorg);
						 carsitorg=siteorg;
						 unyetqty =  dealSupplyDataToUnyetData(firstObj, unyetqty, childbo);
						 logger.info("销售订单:"+childbo.getSaleordernumber()+"剩余数量6："+unyetqty);
						 childbo.setUnyetqty(unyetqty);
					}else {
						Long org =  supplydata.getLong("ORG");
						if(siteorg!=null && siteorg.equals(org)) {
							logger.info("销售订单:"+childbo.getSaleordernumber()+"剩余数量7："+unyetqty);
						    unyetqty = dealSupplyDataToUnyetData(supplydata, unyetqty, childbo);
							childbo.setUnyetqty(unyetqty);
						}
					}
					index++;
				}
				boMain.getCargo().add(childbo);
             	logger.info("销售订单:"+childbo.getSaleordernumber()+"剩余数量8："+unyetqty);
				if(unyetqty.compareTo(BigDecimal.ZERO) > 0) {
					if(supplydataList.size()>0) {
						dealCargoDataToUnyetData(supplydataList, unyetqty, boMain, carsitorg);
					}
				}  		
				boMain.setUnyetqty(BigDecimal.ZERO);
			}else {   // 没有可用供应数据，剩余数量全部记为调拨明细
				
				logger.info("销售订单:"+childbo.getSaleordernumber()+"尾单数据量："+unyetqty);
			    childbo.getDetials().add(createDetailData(new JSONObject(), "CARGO", unyetqty));
				childbo.setUnyetqty(BigDecimal.ZERO);
				childbo.setDpssiteid(carsitorg);
				boMain.getCargo().add(childbo);
				boMain.setUnyetqty(BigDecimal.ZERO);
			}
			
	}

	/**
	 * Collects first and removes afterwards, because removing inside a for-each over the same list
	 * would throw ConcurrentModificationException.
	 */
	private void clearSuppyDataZero(List<JSONObject> supplydataList) {
		List<JSONObject> removeListData= new ArrayList<>();
		for (JSONObject supplydata : supplydataList) {
			BigDecimal baseqty = supplydata.getBigDecimal("BASEQTY");
			if (baseqty.compareTo(BigDecimal.ZERO) == 0) {// 供应数量为0了干掉数据
				removeListData.add(supplydata);
			}
		}
		supplydataList.removeAll(removeListData);
		
	}

	/**
	 * Copies header fields only. Site, details and cargo children are not taken from the parent,
	 * so each child records just its own allocation, with unyetqty set to the slice it must cover.
	 */
	private DPSSiteSaleOrderBO cloneSaleOrderBO(DPSSiteSaleOrderBO bo, BigDecimal unyetqty) {
	    DPSSiteSaleOrderBO  childbo  = new  DPSSiteSaleOrderBO();    
	    childbo.setAccoutstockqty(bo.getAccoutstockqty());
	    childbo.setSaleorderid(bo.getSaleorderid());
	    childbo.setMaterialid(bo.getMaterialid());
	    childbo.setUnyetqty(unyetqty);
	    childbo.setOrdertime(bo.getOrdertime());
	    childbo.setSaleordernumber(bo.getSaleordernumber());
	    childbo.setBilltype(bo.getBilltype());
	    childbo.setSaleorg(bo.getSaleorg());
	    childbo.setSeq(bo.getSeq());
	    childbo.setBaseunitid(bo.getBaseunitid());
	    childbo.setQty(bo.getQty());
	    childbo.setUnyetqtyBak(bo.getUnyetqtyBak());
	    
	    return  childbo;
	}

	/**
	 * 根据供应数据更新销售分配数据
	 */
	private BigDecimal dealSupplyDataToUnyetData(JSONObject supplydata, BigDecimal unyetqty,DPSSiteSaleOrderBO bo) {
		BigDecimal baseqty = supplydata.getBigDecimal("BASEQTY");
		String type = supplydata.getString("TYPE");
		BigDecimal matchqty = BigDecimal.ZERO;
		// Example: demand 80 against supply 50 empties the entry, records 50 and returns 30.
		// Demand 50 against 80 leaves 30 in the entry, records 50 and returns zero.
		if (unyetqty.compareTo(baseqty) >= 0)// 剩余需求不小于供应数量
		{
			unyetqty = unyetqty.subtract(baseqty);
			// BASEQTY is written back into the shared entry, which is how pruning and later orders
			// see the consumption.
			supplydata.put("BASEQTY", BigDecimal.ZERO);
			matchqty = baseqty;
			bo.getDetials().add(createDetailData(supplydata, type, matchqty));
		} else {
			baseqty = baseqty.subtract(unyetqty);
            supplydata.put("BASEQTY", baseqty);
			matchqty = unyetqty;
			bo.getDetials().add(createDetailData(supplydata, type, matchqty));
			unyetqty = BigDecimal.ZERO;

		}
		return unyetqty;
	}

	/**
	 * Unknown type codes leave the supply type unset. With the empty JSONObject used for CARGO
	 * shortfalls, supply time, bill number and matched line all come out null.
	 */
	private DPSSiteSaleOrderDetailBO createDetailData(JSONObject supplydata, String supplytype, BigDecimal matchqty) {
		DPSSiteSaleOrderDetailBO bo = new DPSSiteSaleOrderDetailBO();
		Long supplytime = supplydata.getLong("treeentryentity.planendtime");
	    if ("IMV".equals(supplytype)) {
			bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_WAREHOUSE);
		} else if ("WIP".equals(supplytype)) {
			bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_WIP);
		} else if ("DPS".equals(supplytype)) {
			bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_DPS);
		} else if("CARGO".equals(supplytype)){
			bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_CARGO);
		}
	    bo.setBillflag(supplydata.getString("billno"));
	    bo.setMatchreq(supplydata.getLong("seq"));
		bo.setSupplytime(supplytime);
		bo.setMatchqty(matchqty);
		return bo;
	}


	/**
	 * Reads the selected supply-type entries of the base data record, preferring the snapshot
	 * cache and falling back to the entity when the cache returns null. Each selected type code is
	 * mapped through DPSSiteConst to a class name, instantiated by reflection and asked for its
	 * supply rows. Its priority is its position among selected entries, starting at 1. A class
	 * that fails to load is logged and skipped, but it still uses up its priority number.
	 */
	private List<JSONObject> getSupplyDataByMaterialID(Long basedataid, DPSSiteMaterialBO bo, Long materialid) {
		List<JSONObject> resultList = new ArrayList<>();
		String sitebasedata = "entryentity.supplytype,entryentity.isselected";
		QFilter filter = new QFilter("entryentity.isselected", "=", Boolean.TRUE);
		filter.and(new QFilter("id", "=", basedataid));
		QFilter[] filters = { filter };
		DataSet dataSet = MDSUtils.loadCacheDatas(bo.getSnapshotschemeid(), "mds_sitebasedata", sitebasedata, filters);
		  // 缓存中没有供应定义数据时，重新取实体数据。
		if (dataSet != null) {
			Iterator<Row> iter = dataSet.iterator();
			// An empty result means no type is selected. The step is logged and an empty list
			// returned, so no order is allocated by this handler.
			if(dataSet.isEmpty()) {
				bo.getLogger().createStepLog(false, ResManager.loadKDString("供应定义未启动任何供应类型。",
						"DPSSiteBDGatherHandler_5", "mmc-mds-common", new Object[] {}), "", "");
				dataSet.close();
				return resultList;
			}
			int priority = 1;
			while (iter.hasNext()) {
				Row row = iter.next();
				String supplytype = row.getString("entryentity.supplytype");
				boolean isselected = row.getBoolean("entryentity.isselected");
				if (!isselected)// 未勾选则跳过
					continue;
				Map<String, String> supplydataMap = DPSSiteConst.getSupplyDataMap();
				ISupplyDataByMaterialID implClass = null;
				try {
					implClass = (ISupplyDataByMaterialID) Class.forName(supplydataMap.get(supplytype)).newInstance();
				} catch (Exception e) {
					logger.error(e);
				}
				if (implClass != null) {
					resultList.addAll(implClass.getData(bo, materialid, basedataid, priority));
				}
				priority++;
			}
			dataSet.close();
		} else {
			DynamicObject basedataInfo = BusinessDataServiceHelper.loadSingle("mds_sitebasedata",
					sitebasedata, filters);
			// A missing record is handled like an empty cache result.
			if(basedataInfo==null) {
				bo.getLogger().createStepLog(false, ResManager.loadKDString("供应定义未启动任何供应类型。",
						"DPSSiteBDGatherHandler_5", "mmc-mds-common", new Object[] {}), "", "");
				return resultList;
			}
			DynamicObjectCollection colls = basedataInfo.getDynamicObjectCollection("entryentity");
			int priority = 1;
			for (DynamicObject entry : colls) {
				String supplytype = entry.getString("supplytype");
				boolean isselected = entry.getBoolean("isselected");
				if (!isselected)// 未勾选则跳过
					continue;
				Map<String, String> supplydataMap = DPSSiteConst.getSupplyDataMap();
				ISupplyDataByMaterialID implClass = null;
				try {
					implClass = (ISupplyDataByMaterialID) Class.forName(supplydataMap.get(supplytype)).newInstance();
				} catch (Exception e) {
					logger.error(e);
				}
				if (implClass != null) {
					resultList.addAll(implClass.getData(bo, materialid, basedataid, priority));
				}
				priority++;
			}
		}

		return resultList;
	}

}
