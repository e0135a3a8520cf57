/*
 * Handles clicks on a scheduled task entry. click looks up the task and then does one of three
 * things: it clears the task if the task has ended, reports that the launching page is gone, or
 * opens a modal progress form on that page. showProgressForm builds the form parameters from the
 * job form info and the task id, shows the form, and records the new page's id.
 */
package kd.mmc.mds.common.deliveryquery.task;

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
 * 计划任务列表点击事件
 * 
 *
 */
public class DeliveryQueryClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = queryTask();
		IFormView parentView = getParentView();
		// 任务已结束，清除任务
		if (taskInfo.isTaskEnd()) {
			e.setClearTask(true);
			getMainView().showMessage(
					ResManager.loadKDString("任务已结束，请在此处打开结果查看界面。", "DeliveryQueryClick_0", "mmc-mds-common", new Object[0]));
		} else if (parentView == null) {
			getMainView().showMessage(
					ResManager.loadKDString("启动任务的页面已关闭，无法打开进度界面。", "DeliveryQueryClick_1", "mmc-mds-common", new Object[0]));
		} else {
			this.showProgressForm(parentView);
		}
	}

	@Override
	public void itemClick(ItemClickEventArgs args) {
	}

	@Override
	public boolean release() {
		return true;
	}

	private void showProgressForm(IFormView view) {
		// Returns early when isExistProgressForm reports true, so repeated clicks do not open
		// another modal form.
		if (this.isExistProgressForm()) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sch_taskprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
			showParameter.setCaption(this.getJobFormInfo().getCaption());
		}

		showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
		String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
		showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
		showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
		showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
		view.showForm(showParameter);
		this.getMainView().sendFormAction(view);
		// The page id is read only after showForm has run, so it is stored last.
		this.setProgressPageId(showParameter.getPageId());
	}

}
