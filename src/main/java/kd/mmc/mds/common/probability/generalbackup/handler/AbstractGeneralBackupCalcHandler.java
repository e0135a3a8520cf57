package kd.mmc.mds.common.probability.generalbackup.handler;

import kd.mmc.mds.common.probability.model.GeneralBackupContext;

/**
 * description: generate calculate handler abstract
 */
public abstract class AbstractGeneralBackupCalcHandler {

    /**
     * Runs one calculation step against the shared context. Handlers return early on missing input
     * and report some problems through ctx.setErrMsg.
     */
    public abstract void handlerRequest(GeneralBackupContext ctx);

    /**
     * get handler name
     * @return handler name
     */
    public abstract String getHandlerName();
}
