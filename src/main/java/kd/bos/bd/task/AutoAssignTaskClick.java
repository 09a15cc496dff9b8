/*
 * Handles clicks on the auto-assign scheduled task. An ended task is cleared and reported, and a
 * job not started by the organization save event also removes the loading mask from the page that
 * started it. A running task gets the modal sch_taskprogress form: organization-save jobs open it
 * on the main view, other jobs open it on the starting page, or show a message when that page is
 * already closed.
 */
package kd.bos.bd.task;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 自动分配任务-任务点击处理类.
 */
public class AutoAssignTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        JobFormInfo jobFormInfo = getJobFormInfo();
        Map<String, Object> params = jobFormInfo.getParams();
        // The source flag is read from the same task_source key that the job task dispatches on.
        boolean isFromOrgSaveEvt = "event_org_save".equals(params.get("task_source"));
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            this.getMainView().showMessage(ResManager.loadKDString("任务已结束。", "AutoAssignTaskClick_0", "bos-bd-business"));
            if (!isFromOrgSaveEvt) {
                if (parentView == null) {
                    return;
                }
                parentView.hideLoading();
            }
        } else {
            // 若组织界面保存事件触发的自动分配定时任务，则显示进度界面.
            if (isFromOrgSaveEvt) {
                showProgressForm();
            } else {
                if (parentView == null) {
                    this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "AutoAssignTaskClick_1", "bos-bd-business"));
                } else {
                    showProgressForm(parentView);
                }
            }
        }
    }

    /**
     * Opens the progress form on the page that launched the job, with the job's caption when one
     * is set and the job's app id; the stored page id lets isExistProgressForm block a second
     * copy.
     */
    private void showProgressForm(IFormView view) {
        if (this.isExistProgressForm()) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }

    /**
     * Used for organization-save jobs: the form opens on the main view, and the root and parent
     * page ids are set to that view before the job info is serialized, so the serialized info
     * refers to it.
     */
    private void showProgressForm() {
        if (this.isExistProgressForm()) {
            return;
        }

        JobFormInfo jobFormInfo = this.getJobFormInfo();
        IFormView view = this.getMainView();
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(jobFormInfo.getCaption())) {
            showParameter.setCaption(jobFormInfo.getCaption());
        } else if (StringUtils.isNotBlank(jobFormInfo.getJobInfo().getName())) {
            showParameter.setCaption(jobFormInfo.getJobInfo().getName());
        }

        // The app id comes from the main view's show parameter instead of from the job info.
        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(showParameter);
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }

}
