/*
 * Declares a run logger: a run log that is initialised, then updated with status and note; step
 * logs created with index, time, object and success flag, then saved or updated; and sub-step logs
 * with their own index under a parent level.
 */
package kd.mmc.mds.common.itf;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMDSExecuteLogRecorder {
    void initMDSRunLog();

    void updateRunLog(String runstatus, Object note);

    void createStepLog(int stepIdx, String stepDesc, long currenttime, DynamicObject obj, boolean issuccess);

    int getLogIdx();

    void saveStepLog();

    void updateStepLog(String status, Object exception);

    void createSubStepLog(int stepIdx, String stepDesc, int parentStepLevel);

    void updateSubStepLog(int subidx, String status, Object str);

    Date getLogStartDate();

    String getLogEntryStatus();
}
