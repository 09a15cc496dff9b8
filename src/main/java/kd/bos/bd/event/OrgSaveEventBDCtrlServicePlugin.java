/*
 * Reacts to an organization-save business event by reading the operation parameters carried in the
 * event variables. From the "add" and "update" sections it works out which view/organization pairs
 * are now control units: orgs flagged directly, plus new orgs, orgs attached to new views and
 * subordinates of orgs whose view parent changed, confirmed against bos_org_structure. For those
 * pairs it dispatches an auto-assign background job and notification for auto-assign strategies,
 * and asks the base-data service to clear assignment data. It also records set-control and
 * cancel-control logs from the isctrlunit changes; auto-assign, clearing, messaging and logging
 * each catch and log their own exceptions.
 */
package kd.bos.bd.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 开启了组织更新，启用开启管控的组织大任务\清除分配数据
 */
public class OrgSaveEventBDCtrlServicePlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(OrgSaveEventBDCtrlServicePlugin.class);

    /**
     * Key inside the event variables JSON whose value is itself a JSON text holding the save
     * operation's "add"/"update" payloads.
     */
    private static final String BEC_EVENT_OPERATION_PARAMS = "becEventOperationParams";
    /**
     * Application key passed to ResManager when loading the localized job caption, job name and
     * message strings.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * The two log maps and the control-unit map are built separately: the log maps hold every
     * isctrlunit change, true or false, while viewOrgMap holds only pairs that end up as control
     * units. Parse errors from the payload (non-numeric ids, non-object values) are not caught
     * here and leave the method. Logging still runs when viewOrgMap is empty.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("【事件订阅】开始更新管控策略");
        // Null when the variables are blank or lack the operation-params key; the event is then
        // ignored entirely.
        JSONObject params = getBecEventOperationParams(evt);
        if (params == null) {
            return null;
        }
        //组织勾选管控单元的视图及组织
        Map<Long, List<String>> addCtrlUnitMap = new HashMap<>(64);
        //组织取消管控单元的视图及组织
        Map<Long, List<String>> cancelCtrlUnitMap = new HashMap<>(64);
        // Both calls fill both maps, so an org id present under "add" and "update" for the same
        // view is appended to that view's list twice.
        getChangedData(params, "add", addCtrlUnitMap, cancelCtrlUnitMap);
        getChangedData(params, "update", addCtrlUnitMap, cancelCtrlUnitMap);
        //获取事件中管控单元勾选项，包括新增、修改、上级
        Map<Long, Set<Long>> viewOrgMap = getViewOrgInfoFromSaveEvt(params);
        if (!viewOrgMap.isEmpty()) {
            // 对开启自动分配的资料下发自动分配大任务
            autoAssignData(viewOrgMap);
            // 设置为管控单元后清除分配数据的操作
            afterSetCtrlUintHandle(viewOrgMap);
        }
        //记录管控日志
        try {
            //记录勾选管控日志
            saveSetCtrlLog(addCtrlUnitMap);
            //记录取消管控日志
            saveCancelCtrlLog(cancelCtrlUnitMap);
        } catch (Exception e) {
            logger.error("记录日志失败", e);
        }
        logger.info("【事件订阅】完成更新管控策略");
        return null;
    }

    /**
     * Org ids were stored as Long.toString output, so converting them back with Long::valueOf
     * cannot fail; one cancel-log call is made per view.
     */
    private void saveCancelCtrlLog(Map<Long, List<String>> cancelCtrlUnitMap) {
        if (CollectionUtils.isEmpty(cancelCtrlUnitMap)) {
            return;
        }
        for (Map.Entry<Long, List<String>> entry : cancelCtrlUnitMap.entrySet()) {
            Long viewId = entry.getKey();
            List<Long> orgIds = entry.getValue().stream().map(Long::valueOf).collect(Collectors.toList());
            BDCtrlLogHelper.saveCancelCtrlUnitLog(viewId, orgIds);
        }
    }

    /**
     * Same conversion as the cancel log, with one set-control log call per view.
     */
    private void saveSetCtrlLog(Map<Long, List<String>> addCtrlUnitMap) {
        if (CollectionUtils.isEmpty(addCtrlUnitMap)) {
            return;
        }
        for (Map.Entry<Long, List<String>> entry : addCtrlUnitMap.entrySet()) {
            Long viewId = entry.getKey();
            BDCtrlLogHelper.saveSetCtrlUnitLog(viewId, entry.getValue().stream().map(Long::valueOf).collect(Collectors.toList()));
        }
    }

    /**
     * Each view is handled in its own try block, so a failure while clearing data for one view is
     * logged and the remaining views are still processed.
     */
    private void afterSetCtrlUintHandle(Map<Long, Set<Long>> viewOrgMap) {
        logger.info("【事件订阅】开始afterSetCtrlUintHandle处理设置为管控单元后清除分配数据的操作");
        for (Map.Entry<Long, Set<Long>> entry : viewOrgMap.entrySet()) {
            List<String> orgIds = entry.getValue().stream().map(Object::toString).collect(Collectors.toList());
            try {
                BaseDataServiceHelper.afterSetCtrlUintHandle(entry.getKey().toString(), orgIds);
            } catch (Exception e) {
                logger.error("设置为管控单元后清除分配数据的操作异常", e);
            }
        }
        logger.info("【事件订阅】完成afterSetCtrlUintHandle处理设置为管控单元后清除分配数据的操作");
    }

    /**
     * Expects params.<operation> to map org id strings to objects holding "structure"; orgs
     * without "structure" are skipped, while a non-numeric key or a non-object value throws.
     */
    private void getChangedData(JSONObject params, String operation, Map<Long, List<String>> addCtrlUnitMap, Map<Long, List<String>> cancelCtrlUnitMap) {
        JSONObject opJson = params.getJSONObject(operation);
        if (opJson == null) {
            return;
        }
        Set<Map.Entry<String, Object>> entries = opJson.entrySet();
        for (Map.Entry<String, Object> orgEntry : entries) {
            JSONObject idJson = (JSONObject) orgEntry.getValue();
            // 数据位置在value中的structure里
            JSONObject entityJson = idJson.getJSONObject("structure");
            if (entityJson == null) {
                continue;
            }
            long id = Long.parseLong(orgEntry.getKey());
            getChangedProperty(id, entityJson, addCtrlUnitMap, cancelCtrlUnitMap);
        }
    }

    /**
     * Within structure.property, keys are view ids. For an isctrlunit newValue, "true" in any
     * letter case goes to the add map and any other non-blank value goes to the cancel map; for
     * example "1" parses as false and is logged as a cancellation. A null or blank newValue is
     * recorded in neither.
     */
    private void getChangedProperty(long id, JSONObject entityJson, Map<Long, List<String>> addCtrlUnitMap, Map<Long, List<String>> cancelCtrlUnitMap) {
        JSONObject proJson = entityJson.getJSONObject("property");
        if (proJson == null) {
            return;
        }
        Set<Map.Entry<String, Object>> entrySet = proJson.entrySet();
        for (Map.Entry<String, Object> viewEntry : entrySet) {
            JSONObject viewJson = (JSONObject) viewEntry.getValue();
            JSONObject cuJson = viewJson.getJSONObject("isctrlunit");
            if (cuJson == null) {
                continue;
            }
            Object newValue = cuJson.get("newValue");
            if (StringUtils.isNotBlank(newValue) && Boolean.parseBoolean(newValue.toString())) {
                addCtrlUnitMap.computeIfAbsent(Long.valueOf(viewEntry.getKey()), v -> new ArrayList<>(64)).add(Long.toString(id));
            }
            if (StringUtils.isNotBlank(newValue) && !Boolean.parseBoolean(newValue.toString())) {
                cancelCtrlUnitMap.computeIfAbsent(Long.valueOf(viewEntry.getKey()), v -> new ArrayList<>(64)).add(Long.toString(id));
            }
        }
    }

    /**
     * The operation-params value is turned back into text and parsed again, which works whether it
     * arrived as a JSON string or as a nested JSON object.
     */
    private JSONObject getBecEventOperationParams(KDBizEvent evt) {
        String evtVariables = evt.getVariables();
        logger.info("【事件订阅】组织保存操作传递的操作参数：" + evtVariables);
        if (StringUtils.isBlank(evtVariables)) {
            return null;
        }
        JSONObject paramJsonObj = JSON.parseObject(evtVariables);
        Object opParamJson = paramJsonObj.get(BEC_EVENT_OPERATION_PARAMS);
        // 取不到或者为空直接忽略
        if (StringUtils.isBlank(opParamJson)) {
            return null;
        }
        return JSON.parseObject(opParamJson.toString());
    }

    /**
     * 获取设置为管控单元的视图及对应的组织ID
     */
    private Map<Long, Set<Long>> getViewOrgInfoFromSaveEvt(JSONObject params) {
        //获取新增数据
        JSONObject addJson = params.getJSONObject("add");
        // Every view listed under a new org's property becomes a candidate regardless of its
        // isctrlunit value; the database query later keeps only real control units.
        Map<Long, Set<Long>> newViewOrgMap = getNewViewOrgMap(addJson);
        //获取修改数据
        Map<Long, Set<Long>> ctrlUnitData = new HashMap<>(16);
        JSONObject updateJson = params.getJSONObject("update");
        // Besides returning candidates, this call writes updated orgs whose isctrlunit newValue is
        // true straight into ctrlUnitData, without the database check.
        Map<Long, Set<Long>> updateViewOrgMap = getUpdateViewOrgMap(updateJson, ctrlUnitData);
        //从db中获取已勾选管控单元的数据
        selectCuOrgFromDb(newViewOrgMap, updateViewOrgMap, ctrlUnitData);
        return ctrlUnitData;
    }

    /**
     * Inverts org -> views into view -> orgs. Example:
     * {"100":{"structure":{"property":{"1":{},"2":{}}}}} gives {1:[100], 2:[100]}. A missing "add"
     * section yields an immutable empty map, which is only read afterwards.
     */
    private Map<Long, Set<Long>> getNewViewOrgMap(JSONObject addJson) {
        if (null == addJson) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : addJson.entrySet()) {
            JSONObject orgJson = (JSONObject) entry.getValue();
            JSONObject structureJson = orgJson.getJSONObject("structure");
            if (structureJson == null) {
                continue;
            }
            JSONObject proJson = structureJson.getJSONObject("property");
            if (proJson == null) {
                continue;
            }
            long orgId = Long.parseLong(entry.getKey());
            proJson.keySet().forEach(e -> result.computeIfAbsent(Long.parseLong(e), k -> new HashSet<>(16)).add(orgId));
        }
        return result;
    }

    /**
     * Candidates for updated orgs are views listed in structure.add (views newly attached to the
     * org) plus, per view, every subordinate of orgs whose view parent changed.
     */
    private Map<Long, Set<Long>> getUpdateViewOrgMap(JSONObject updateJson, Map<Long, Set<Long>> ctrlUnitData) {
        if (null == updateJson) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // view -> org
        Map<Long, Set<Long>> viewParentOrgMap = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : updateJson.entrySet()) {
            JSONObject orgJson = (JSONObject) entry.getValue();
            JSONObject structureJson = orgJson.getJSONObject("structure");
            if (structureJson == null) {
                continue;
            }
            long orgId = Long.parseLong(entry.getKey());
            JSONObject addJson = structureJson.getJSONObject("add");
            if (null != addJson) {
                addJson.keySet().forEach(e -> result.computeIfAbsent(Long.parseLong(e), k -> new HashSet<>(16)).add(orgId));
            }
            // Collects direct control-unit flags into ctrlUnitData and parent changes into
            // viewParentOrgMap, which is expanded into subordinates once all orgs are read.
            collCtrlUnitData(structureJson.getJSONObject("property"), orgId, ctrlUnitData, viewParentOrgMap);
        }
        // 根据视图和上级组织获取所有下级组织
        collectSubOrg(viewParentOrgMap, result);
        return result;
    }

    /**
     * One service call per view, passing that view's parent-changed orgs; the returned ids are
     * merged into the same view's candidate set, so a view with no other candidates still gets an
     * entry.
     */
    private void collectSubOrg(Map<Long, Set<Long>> viewParentOrgMap, Map<Long, Set<Long>> viewOrgMap) {
        if (viewParentOrgMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, Set<Long>> entry : viewParentOrgMap.entrySet()) {
            List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(entry.getKey(), new ArrayList(entry.getValue()), true, false);
            if (!CollectionUtils.isEmpty(orgIds)) {
                viewOrgMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16)).addAll(orgIds);
            }
        }
    }

    /**
     * A viewparent entry counts as changed when its newValue and oldValue differ under
     * Objects.equals, so both missing means unchanged while null to a value means changed. Views
     * without isctrlunit or viewparent are skipped silently.
     */
    private void collCtrlUnitData(JSONObject proJson, Long orgId, Map<Long, Set<Long>> ctrlUnitData,
            Map<Long, Set<Long>> viewParentOrgMap) {
        if (null == proJson) {
            return;
        }
        for (Map.Entry<String, Object> viewEntry : proJson.entrySet()) {
            Long viewId = Long.valueOf(viewEntry.getKey());
            JSONObject viewJson = (JSONObject) viewEntry.getValue();
            JSONObject cuJson = viewJson.getJSONObject("isctrlunit");
            if (null != cuJson) {
                Object newValue = cuJson.get("newValue");
                if (StringUtils.isNotBlank(newValue) && Boolean.parseBoolean(newValue.toString())) {
                    ctrlUnitData.computeIfAbsent(viewId, k -> new HashSet<>(16)).add(orgId);
                }
            }
            // 额外收集上级组织变更的视图以及组织
            JSONObject parentJson = viewJson.getJSONObject("viewparent");
            if (parentJson != null && !Objects.equals(parentJson.get("newValue"), parentJson.get("oldValue"))) {
                viewParentOrgMap.computeIfAbsent(viewId, k -> new HashSet<>(16)).add(orgId);
            }
        }
    }

    /**
     * Confirms candidates against stored structure rows that are control units, whose org is
     * enabled and that are not frozen. The query filters on all views and all orgs together, so it
     * can return cross pairs; each row is therefore rechecked against the candidate set of its own
     * view. Example: new {1:[100]}, update {2:[200]}; a row (1,200) is dropped because 200 is not
     * a candidate for view 1.
     */
    private void selectCuOrgFromDb(Map<Long, Set<Long>> newViewOrgMap, Map<Long, Set<Long>> updateViewOrgMap,
            Map<Long, Set<Long>> ctrlUnitData) {
        if (newViewOrgMap.isEmpty() && updateViewOrgMap.isEmpty()) {
            return;
        }
        Set<Long> viewIds = new HashSet<>(newViewOrgMap.keySet());
        viewIds.addAll(updateViewOrgMap.keySet());
        Set<Long> orgIds = new HashSet<>(16);
        newViewOrgMap.values().forEach(orgIds::addAll);
        updateViewOrgMap.values().forEach(orgIds::addAll);
        QFilter[] filters = {new QFilter("view", "in", viewIds), new QFilter("org", "in", orgIds), new QFilter("isctrlunit", "=", Boolean.TRUE), new QFilter("org.enable", "=", Boolean.TRUE), new QFilter("isfreeze", "=", Boolean.FALSE)};
        // try-with-resources closes the DataSet even if a row lookup throws.
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), "bos_org_structure", "view, org", filters)) {
            for (Row row : ds) {
                Long viewId = row.getLong("view");
                Long orgId = row.getLong("org");
                Set<Long> ids = newViewOrgMap.get(viewId);
                // A pair found among the new-org candidates skips the update check; adding to the
                // set again would change nothing anyway.
                if (!CollectionUtils.isEmpty(ids) && ids.contains(orgId)) {
                    ctrlUnitData.computeIfAbsent(viewId, k -> new HashSet<>(16)).add(orgId);
                    continue;
                }
                ids = updateViewOrgMap.get(viewId);
                if (!CollectionUtils.isEmpty(ids) && ids.contains(orgId)) {
                    ctrlUnitData.computeIfAbsent(viewId, k -> new HashSet<>(16)).add(orgId);
                }
            }
        }
    }

    /**
     * Loads default control strategies whose control view is one of the affected views and whose
     * auto-assign flag is on. entityViewMap is keyed by the base-data entity id, so a later
     * strategy for the same entity replaces the earlier view, while the name joiner still appends
     * the name each time.
     */
    private void autoAssignData(Map<Long, Set<Long>> viewOrgMap) {
        if (CollectionUtils.isEmpty(viewOrgMap)) {
            return;
        }
        try {
            StringJoiner entityNameJoiner = new StringJoiner("，");
            Set<String> viewNames = new HashSet<>(16);
            Map<String, Long> entityViewMap = new HashMap<>(viewOrgMap.size());
            QFilter[] filters = {new QFilter("ctrlview", "in", viewOrgMap.keySet()), new QFilter("autoassign",
                "=", Boolean.TRUE)};
            DynamicObject[] strategies = BusinessDataServiceHelper.load("bd_bddefctrlstrtgy",
                "basedataid, ctrlview", filters);
            for (DynamicObject strategy : strategies) {
                DynamicObject view = strategy.getDynamicObject("ctrlview");
                DynamicObject entity = strategy.getDynamicObject("basedataid");
                if (null != view && null != entity) {
                    entityViewMap.put(entity.getPkValue().toString(), view.getLong("id"));
                    entityNameJoiner.add(entity.getString("name"));
                    viewNames.add(view.getString("name"));
                }
            }
            // The job and the notification are produced only when at least one strategy with both
            // a view and an entity was found.
            if (!entityViewMap.isEmpty()) {
                // 下发自动分配大任务并发送通知消息
                sendAutoAssignTask(viewOrgMap, entityViewMap);
                // The view count is the number of distinct view names; the entity count is the
                // number of distinct entity ids, which can be smaller than the number of names
                // joined.
                sendAutoAssignMessage(viewNames.size(), entityViewMap.size(), entityNameJoiner.toString(),
                        String.join("，", viewNames));
            }
        } catch (Exception e) {
            logger.error("组织调整开启自动分配基础资料大任务发生异常...", e);
        }
    }

    /**
     * 发送自动分配大任务，并在后台监控任务进度
     */
    private void sendAutoAssignTask(Map<Long, Set<Long>> viewOrgMap, Map<String, Long> entityViewMap) {
        // Dispatches the job first, then registers the progress form and starts a one-shot
        // background monitor, but only when the task client does not already know this task id.
        JobInfo createJob = createRuntimeJob(viewOrgMap, entityViewMap);
        JobFormInfo jobFormInfo = new JobFormInfo(createJob);
        jobFormInfo.setCaption(ResManager.loadKDString("任务执行进度", "OrgSaveEventBDCtrlServicePlugin_4", SYSTEM_TYPE));
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        Map<String, Object> params = new HashMap<>(1);
        // Same source marker as the job parameters, letting the progress form's click handler tell
        // where the task came from.
        params.put("task_source", "event_org_save");
        jobFormInfo.setParams(params);
        jobFormInfo.setClickClassName("kd.bos.bd.task.AutoAssignTaskClick");
        String taskId = ScheduleServiceHelper.dispatch(createJob);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (!TaskClientProxy.isExistTask(taskId)) {
            TaskClientProxy.addTask(jobFormInfo, taskInfo, null);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            ThreadPools.executeOnce("BOSSchedule-task-background-monitor", subscriber);
        }
    }

    /**
     * Builds a realtime job run as the current user in the current language; each call gets a
     * fresh random id.
     */
    private JobInfo createRuntimeJob(Map<Long, Set<Long>> viewOrgMap, Map<String, Long> entityViewMap) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.loadKDString("组织更新，自动分配关联受控资料任务", "OrgSaveEventBDCtrlServicePlugin_2", SYSTEM_TYPE));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.bos.bd.task.AutoAssignJobTask");
        Map<String, Object> params = new HashMap<>(1);
        params.put("task_source", "event_org_save");
        // Both maps are passed to the job as JSON text, view id -> org ids and entity id -> view
        // id.
        params.put("task_view_org", SerializationUtils.toJsonString(viewOrgMap));
        params.put("task_entity_view", SerializationUtils.toJsonString(entityViewMap));
        jobInfo.setParams(params);
        return jobInfo;
    }

    /**
     * Placeholders in the content are filled as view names, view count, entity names, entity
     * count. The current user is both sender and only recipient, and the business ids are set to
     * -1. A send failure is only logged, so it never undoes the dispatched job.
     */
    private void sendAutoAssignMessage(int viewSize, int entitySize, String entityName, String viewName) {
        try {
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setType("message");
            String title = ResManager.loadKDString("基础资料自动分配通知", "OrgSaveEventBDCtrlServicePlugin_0", SYSTEM_TYPE);
            messageInfo.setMessageTitle(new LocaleString(title));
            messageInfo.setMessageTag(new LocaleString(ResManager.loadKDString("自动分配", "OrgSaveEventBDCtrlServicePlugin_1", SYSTEM_TYPE)));
            String content = ResManager.loadKDString("因开启了组织更新自动分配基础资料的控制，本次组织信息更新共涉及【%1$s】%2$s个视图，会触发【%3$s】%4$s个相关联的基础资料类型的自动分配，详细分配结果请查看管控日志。", "OrgSaveEventBDCtrlServicePlugin_3", SYSTEM_TYPE);
            messageInfo.setMessageContent(new LocaleString(String.format(content, viewName, viewSize, entityName, entitySize)));
            messageInfo.setSenderId(RequestContext.get().getCurrUserId());
            List<Long> userIds = new ArrayList<>(Collections.singletonList(RequestContext.get().getCurrUserId()));
            messageInfo.setUserIds(userIds);
            messageInfo.setEntityNumber("bd_autoassign");
            messageInfo.setNestEntityNumber("bd_autoassign");
            messageInfo.setBizDataId(-1L);
            messageInfo.setNestBillId(-1L);
            messageInfo.setNestBillno("OrgSaveEventBDCtrlServicePlugin");
            MessageCenterServiceHelper.batchSendMessages(new ArrayList<>(Collections.singletonList(messageInfo)));
        } catch (Exception e) {
            logger.error("发送消息留痕通知失败，记录一下日志，不能影响自动分配主要流程.", e);
        }
    }
}
