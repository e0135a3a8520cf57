/*
 * Chains calculation steps: handlerNext runs this step's handlerRequest on the shared
 * DpsArrangeBO, then passes the same object to the next handler, so links must be set with
 * setNextHandler beforehand.
 */
package kd.mmc.mds.common.dpsarrange.handler;

import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;

public abstract class AbstractDPSArrangeCalcHandler {

    /**
     * 下一个处理者
     */
    private AbstractDPSArrangeCalcHandler nextHandler;

    public void setNextHandler(AbstractDPSArrangeCalcHandler handler) {
        this.nextHandler = handler;
    }

    /**
     * 请求处理
     *
     */
    public void handlerNext(DpsArrangeBO ctx) {
        this.handlerRequest(ctx);
        if (null != nextHandler) {
            nextHandler.handlerNext(ctx);
        }
    }

    /**
     * 具体处理方法
     *
     */
    protected abstract void handlerRequest(DpsArrangeBO ctx);

}
