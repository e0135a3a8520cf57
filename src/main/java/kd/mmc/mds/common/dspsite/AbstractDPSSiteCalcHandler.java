/*
 * Chain of calculation steps: handlerNext runs this step's handlerRequest on one shared context,
 * then hands the same context to the next handler, until none is set.
 */
package kd.mmc.mds.common.dspsite;

/**
 * @Description 计算责任链的抽象父类
 */
public abstract class AbstractDPSSiteCalcHandler {

    protected AbstractDPSSiteCalcHandler nextHandler;

    protected void setNextHandler(AbstractDPSSiteCalcHandler handler){
        this.nextHandler = handler;
    }

    protected void handlerNext(DPSSiteMaterialBO ctx){
        handlerRequest(ctx);
        if(null != nextHandler){
            nextHandler.handlerNext(ctx);
        }
    }

    protected abstract void handlerRequest(DPSSiteMaterialBO ctx);
}
