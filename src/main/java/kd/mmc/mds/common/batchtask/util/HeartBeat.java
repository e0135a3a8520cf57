/*
 * Tracks the last refresh time and reports a timeout once more than BatchTaskConf.timeOut
 * milliseconds have passed since then.
 */
package kd.mmc.mds.common.batchtask.util;

import kd.mmc.mds.common.batchtask.conf.BatchTaskConf;

/**
 * HeartBeat 心跳
 */
public class HeartBeat {
    private long timestamp = System.currentTimeMillis();

    public void refresh(){
        this.timestamp = System.currentTimeMillis();
    }

    public boolean isTimeOut(){
        // With the default 600000 ms, a refresh at time t is timed out only after t+600000;
        // exactly 600000 ms later it is not yet timed out.
        return System.currentTimeMillis() - timestamp > BatchTaskConf.timeOut;
    }
}
