/*
 * Validates the delivery bill mappers built from a delivery query scheme. For each mapper it
 * checks that material, quantity, delivery date and stock organization are mapped, and that
 * material uses convert type "0". Failures append formatted messages naming the data source to a
 * buffer the caller supplies and make the result false.
 */
package kd.mmc.mds.common.deliveryquery;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mds.common.deliveryquery.model.DeliveryBillMapper;

public class DeliveryQueryValidationUtil {

    /**
     * Both checks run for every mapper even after a failure, so errMsg collects all problems; an
     * empty list returns true.
     */
    public static boolean checkDeliveryQuerySet(List<DeliveryBillMapper> mappers, StringBuilder errMsg){
        boolean flag = true;
        for (DeliveryBillMapper mapper : mappers) {
            if(!checkRequired(mapper, errMsg)){
                flag = false;
            }
            if(!checkRule(mapper, errMsg)){
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 检查必录项
     */
    private static boolean checkRequired(DeliveryBillMapper mapper, StringBuilder errMsg) {
        // All missing fields are gathered first and then joined with ";" into one message for the
        // mapper.
        List<String> errList = new LinkedList<>();
        Map<String, String> destRelSrcMap = mapper.getDestRelSrcMap();
        String sourceNumber = mapper.getSourceNumber();
        String material = destRelSrcMap.get("materiel");
        String stockorg = destRelSrcMap.get("stockorg");
        String qty = destRelSrcMap.get("qty");
        String deliverydate = destRelSrcMap.get("deliverydate");
        // A target key that is absent from the map or mapped to an empty string fails the same
        // way.
        if(StringUtils.isEmpty(material)){
            errList.add(ResManager.loadKDString("物料字段为空", "DeliveryQueryValidationUtil_0", "mmc-mds-common", new Object[0]));
        }
        if(StringUtils.isEmpty(qty)){
            errList.add(ResManager.loadKDString("数量字段为空", "DeliveryQueryValidationUtil_1", "mmc-mds-common", new Object[0]));
        }
        if(StringUtils.isEmpty(deliverydate)){
            errList.add(ResManager.loadKDString("出库日期字段为空。", "DeliveryQueryValidationUtil_2", "mmc-mds-common", new Object[0]));
        }
        if(StringUtils.isEmpty(stockorg)){
            errList.add(ResManager.loadKDString("库存组织字段为空。", "DeliveryQueryValidationUtil_3", "mmc-mds-common", new Object[0]));
        }
        if(errList.size() > 0){
            String err = String.join(";", errList);
            // %1$s is the data source number and %2$s the joined field errors; messages for
            // different mappers are appended with no separator between them.
            String msg = String.format(ResManager.loadKDString("数据源配置：%1$s：%2$s。", "DeliveryQueryValidationUtil_4", "mmc-mds-common", new Object[0]), sourceNumber,err);
            errMsg.append(msg);
            return false;
        }
        return true;
    }

    /**
     * 检查规则，物料暂时只支持源单字段
     */
    private static boolean checkRule(DeliveryBillMapper mapper, StringBuilder errMsg) {
        StringBuilder itemErrMsg = new StringBuilder();
        String sourceNumber = mapper.getSourceNumber();
        Map<String, String> destRelConvertTypeMap = mapper.getDestRelConvertTypeMap();
        // A missing materiel entry yields null, which also fails because only the exact string "0"
        // passes.
        String converttype = destRelConvertTypeMap.get("materiel");
        if(!"0".equals(converttype)){
            itemErrMsg.append(ResManager.loadKDString("物料字段目前仅支持“源单字段”映射类型。", "DeliveryQueryValidationUtil_5", "mmc-mds-common", new Object[0]));
        }
        if(itemErrMsg.length() > 0){
            String msg = String.format(ResManager.loadKDString("数据源配置：%1$s：%2$s。", "DeliveryQueryValidationUtil_4", "mmc-mds-common", new Object[0]), sourceNumber, itemErrMsg);
            errMsg.append(msg);
            return false;
        }

        return true;
    }
}
