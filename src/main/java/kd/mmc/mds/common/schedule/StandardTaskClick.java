/*
 * Handles clicks on a scheduled task's progress entry. queryTask decides whether the task has
 * ended, and if not, the modal sch_taskprogress form opens on the view that started the job. The
 * job form info is serialized to JSON and passed to the form together with the app id and task id.
 * isExistProgressForm is checked first, so a second click does not open the form again, and the
 * new page id is recorded afterwards.
 */
package kd.mmc.mds.common.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/**
 * 任务进度点击处理：任务未结束时弹出进度页面
 */
public class StandardTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs clickEventArgs) {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        // An ended task is marked for clearing and only a message is shown, so no progress form
        // opens for it.
        if (taskInfo.isTaskEnd()) {
            // 清除任务
            clickEventArgs.setClearTask(true);
            getMainView().showMessage(ResManager.loadKDString("任务已结束。", "StandardTaskClick_0", "mmc-mds-common", new Object[0]));
        } else if (parentView == null) {
            getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "StandardTaskClick_1", "mmc-mds-common", new Object[0]));
        } else {
            // 弹出进度页面
            showProgressForm(parentView);
        }
    }

    @Override
    public void itemClick(ItemClickEventArgs itemClickEventArgs) {
        // 空实现
    }

    /**
     * No resources are held here, so release always reports true.
     */
    @Override
    public boolean release() {
        // 直接关闭
        return true;
    }

    /**
     * 弹出进度页面
     * @param view view
     */
    private void showProgressForm(IFormView view) {
        if (isExistProgressForm()) {
            return;
        }

        // 创建页面参数
        FormShowParameter showParameter = new FormShowParameter();
        // 设置 标识，键，弹窗或是其它
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caption is passed only when it is not blank, so a blank one leaves the form's own
        // caption.
        if (!StringUtils.isBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        // 回调
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // 将父页面的指令发送到主页面
        getMainView().sendFormAction(view);
        // 记录进度页面ID
        setProgressPageId(showParameter.getPageId());
    }
}
