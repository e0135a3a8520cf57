/*
 * Handler for special stock-up demand: handlerRequest does nothing with the context, so it changes
 * no data and only supplies a localized display name.
 */
package kd.mmc.mds.common.probability.generalbackup.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mds.common.probability.model.GeneralBackupContext;

/**
 * 获取特殊备货需求
 */
public class SpecialReqHandler extends AbstractGeneralBackupCalcHandler {

    @Override
    public void handlerRequest(GeneralBackupContext handlerContext) {
        
    }

    @Override
    public String getHandlerName() {
        String handlerName = ResManager.loadKDString("获取特殊备货需求", "SpecialReqHandler_0", "mmc-mds-common", new Object[0]);
        return handlerName;
    }

}
