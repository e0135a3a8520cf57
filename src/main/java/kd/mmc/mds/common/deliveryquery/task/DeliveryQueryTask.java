/*
 * Runs one delivery query setup as a scheduled job. It loads the setup named by the setid
 * parameter and stops with result B unless the setup is audited and enabled. It then builds a
 * query manager from the setup and writes the query's rows into t_mds_deliverydata. Deleting that
 * setup's old rows, inserting the new ones and saving result A all run in one required
 * transaction, which is marked for rollback on any error. Progress is reported at 0, 50 and 100.
 */
package kd.mmc.mds.common.deliveryquery.task;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;

/**
 * 发货分析计算任务
 * 
 *
 */
public class DeliveryQueryTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(DeliveryQueryTask.class);

    public DeliveryQueryTask() {
    }
    
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		// 任务开始
		this.feedbackProgress(0, ResManager.loadKDString("开始执行发货查询任务。","DeliveryQueryTask_0", "mmc-mds-common", new Object[0]), null);
		// Taken once, so every inserted row's frundate and the setup's lastruntime hold the same
		// instant.
		Date rundate = new Date();
		Object setid = params.get("setid");
		DynamicObject setObj = BusinessDataServiceHelper.loadSingle(setid, "mds_deliveryqueryset");
		String enable = setObj.getString("enable");
		String status = setObj.getString("status");
		// The run goes ahead only when status is C and enable is 1; any other pair, including
		// nulls, saves result B and ends at progress 100.
		if (!"C".equals(status) || !"1".equals(enable)) {
			// 非审核且可用
			setObj.set("lastruntime", rundate);
			setObj.set("result", "B");
			SaveServiceHelper.update(setObj);
			this.feedbackProgress(100, ResManager.loadKDString("发货查询方案非审核且可用。","DeliveryQueryTask_1", "mmc-mds-common", new Object[0]), null);
			logger.info("发货查询方案非审核且可用。");
			return;
		}
		// 根据信息生成计算方案
		DeliveryQueryManger deliveryQueryManger;
		try {
			deliveryQueryManger = DeliveryQueryManger.createByDynamicObject(setObj);
		} catch (KDBizException exp) {
			String err = exp.getMessage();
			setObj.set("lastruntime", rundate);
			setObj.set("result", "B");
			SaveServiceHelper.update(setObj);
			this.feedbackProgress(100, err, null);
			return;
		}
		this.feedbackProgress(50, ResManager.loadKDString("取数完成，入库开始。", "DeliveryQueryTask_2", "mmc-mds-common", new Object[0]), null);
		// 计算
		try (AlgoContext algoContext = Algo.newContext()) {
			// 计算结果
			DataSet ds = deliveryQueryManger.queryDeliverySet();

			List<Object[]> sqlParams = new LinkedList<>();
			// 执行入库
			String sql = "insert into t_mds_deliverydata(fid, fdeliveryquerysetid, fstockorg, fmateriel, fdeliverytype, fdeliverydate, frundate, fqty, funit, fbilltype) values (?,?,?,?,?,?,?,?,?,?)";
			try (TXHandle h = TX.required()) {
				try {
					// 清空表
					String deleteSql = "delete from t_mds_deliverydata where fdeliveryquerysetid=?";
					// Deleting first means a rerun replaces this setup's rows instead of adding to
					// them; if anything later fails, the delete is rolled back together with the
					// inserts.
					DB.execute(DBRoute.of("scm"), deleteSql, new Object[] {setid});
					
					int size = 0;
					for (Row row : ds) {
						size ++;
						Object materiel = row.getLong("materiel"); // 物料
						Object stockorg = row.getLong("stockorg"); // 组织
						Object qty = row.get("qty"); // 发货数量，基本单位
						Object deliverydate = row.getDate("deliverydate"); // 发货时间
						Object billtype = row.get("billtype"); // 单据类型
						Object deliverytype = row.get("deliverytype"); // 出库类型
						Object deliveryqueryset = row.get("deliveryqueryset"); // 发货查询方案Id
						Object baseunit = row.get("unit"); // 基本单位
						// Each row gets a new long id, while the setup id comes from the row's
						// deliveryqueryset column, not from setid.
						Object[] val = new Object[] {ID.genLongId(), deliveryqueryset, stockorg, materiel, deliverytype, deliverydate, rundate, qty, baseunit, billtype};
						sqlParams.add(val);
						// 每十万条批量插入
						if (size >= 100000) {
							this.dbExecuteBatch(sql, sqlParams);
							sqlParams.clear();
							size = 0;
						}
					}
					
					// Skipped when the data set is empty or its row count is an exact multiple of
					// 100,000.
					if (sqlParams.size() > 0) {
						this.dbExecuteBatch(sql, sqlParams);
					}
					
					// 更新执行时间
					setObj.set("lastruntime", rundate);
					setObj.set("result", "A"); // 成功(A成功，B失败)
					SaveServiceHelper.update(setObj);
				} catch (Throwable exp) {
					// 出错时回滚事务
					h.markRollback();
					// Rethrowing after marking rollback sends the error out of execute, so the
					// final progress 100 is not reported.
					throw exp;
				}
			}
		}

		this.feedbackProgress(100, ResManager.loadKDString("入库完成，任务结束。", "DeliveryQueryTask_3", "mmc-mds-common", new Object[0]), null);
	}


	private void dbExecuteBatch(String insertSql, List<Object[]> insertParams) {
		DB.executeBatch(DBRoute.of("scm"), insertSql, insertParams);
	}
}
