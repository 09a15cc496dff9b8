package kd.bos.bd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.context.RequestContext;
import kd.bos.form.StandInFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.StandInTaskRunner;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.StandInTaskClient;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** The auto-assign task, run for plans or after an org change, and its click on the client's task list. */
class AutoAssignJobTaskTest extends HostTest {

    @BeforeEach
    void resetCompanyB() {
        new BaseDataMaintenanceService(MATERIAL).correctOrgUseData(set(COMPANY_B));
    }

    @Test
    void aPlanRunAssignsAllMatchingDataAndReportsSuccess() throws Exception {
        TaskInfo task = StandInTaskRunner.awaitEnd(dispatch(AutoAssignJobTask.class,
                Map.of("entityId", MATERIAL, "autoAssignPlanId", List.of(820001L))), 60_000);

        assertEquals(TaskInfo.COMPLETED, task.getStatus(), task.getErrorInfo());
        assertEquals(Map.of("success", true), task.getCustomData());
        assertEquals(List.of(1, 2), bits(MATERIAL, COMPANY_B));
    }

    @Test
    void anOrgChangeRunAssignsOnlyToChangedOrgsInThePlansRange() throws Exception {
        TaskInfo task = StandInTaskRunner.awaitEnd(dispatch(AutoAssignJobTask.class, Map.of("task_source", "event_org_save",
                "task_view_org", "{\"16\":[100001,100003]}", "task_entity_view", "{\"bd_material\":16}")), 60_000);

        assertEquals(TaskInfo.COMPLETED, task.getStatus(), task.getErrorInfo());
        assertEquals(List.of(1, 2), bits(MATERIAL, COMPANY_B));
        assertEquals(List.of(3), bits(MATERIAL, COMPANY_A));
    }

    @Test
    void clickOnARunningOrgSaveTaskOpensItsProgressPage() throws Exception {
        String taskId = dispatch(HeldTask.class, Map.of());
        StandInFormView main = new StandInFormView();
        try {
            StandInTaskClient.click(onClient(taskId, Map.of("task_source", "event_org_save")), main, null);
        } finally {
            HeldTask.RELEASE.countDown();
        }

        assertEquals("sch_taskprogress", main.getShownForms().get(0).getFormId());
        assertEquals(taskId, main.getShownForms().get(0).getCustomParams().get("sch_taskid"));
    }

    @Test
    void clickOnAnEndedTaskClearsItAndTellsSo() throws Exception {
        String taskId = dispatch(AutoAssignJobTask.class, Map.of());
        StandInTaskRunner.awaitEnd(taskId, 60_000);
        StandInFormView main = new StandInFormView();
        StandInFormView parent = new StandInFormView();

        assertTrue(StandInTaskClient.click(onClient(taskId, Map.of()), main, parent).isClearTask());
        assertEquals(List.of("任务已结束。"), main.texts("showMessage"));
        assertEquals(1, parent.calls("hideLoading").size());
    }

    private static String dispatch(Class<? extends AbstractTask> task, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setAppId("bos");
        job.setTaskClassname(task.getName());
        job.setParams(params);
        return ScheduleServiceHelper.dispatch(job);
    }

    private static String onClient(String taskId, Map<String, Object> params) {
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        JobFormInfo form = new JobFormInfo(new JobInfo());
        form.setParams(params);
        form.setClickClassName(AutoAssignTaskClick.class.getName());
        TaskClientProxy.addTask(form, task, null);
        return taskId;
    }

    /** A task that keeps running until released. */
    public static class HeldTask extends AbstractTask {
        static final CountDownLatch RELEASE = new CountDownLatch(1);

        @Override
        public void execute(RequestContext requestContext, Map<String, Object> params) {
            try {
                RELEASE.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
