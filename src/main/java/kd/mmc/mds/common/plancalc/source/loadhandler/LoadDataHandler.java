package kd.mmc.mds.common.plancalc.source.loadhandler;

import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

/**
 * @类描述 加载数据接口
 */
public interface LoadDataHandler {

    /**
     * @param jobSession
     * @return kd.bos.algox.DataSetX 加载数据
     * @类描述 加载原始数据
     */
    DataSetX loadData(JobSession jobSession);

}
