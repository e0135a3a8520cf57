/*
 * Deletes every record of a given entity that matches a list of filters. It loads only the primary
 * keys of the matching records, then passes them all to the platform's standard delete operation
 * and returns that operation's result to the caller.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ClearSetTaskutils {

	/**
	 * 删除指定单据数据
	 *
	 * @param entityNumber
	 * @param qFilters
	 * @return
	 */
	public static OperationResult clearDataByFcvrnnumId(String entityNumber, List<QFilter> qFilters) {
		// Only the id field is loaded, because the primary keys are all the delete call needs.
		DynamicObject[] datas = BusinessDataServiceHelper.load(entityNumber, "id", qFilters.toArray(new QFilter[] {}));
		List<Object> deleteMdsPlanDataIds = new ArrayList<>(datas.length);
		for (DynamicObject data : datas) {
			deleteMdsPlanDataIds.add(data.getPkValue());
		}
		// The null argument means no extra operate options are passed. The result reports the
		// delete outcome, so callers must inspect it for failures.
		OperationResult delResult = OperationServiceHelper.executeOperate("delete", entityNumber,
				deleteMdsPlanDataIds.toArray(new Object[] {}), null);
		return delResult;
	}

}
