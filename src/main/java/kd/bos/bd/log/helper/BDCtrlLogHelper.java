/*
 * Builds control log records for basic data when it is assigned, unassigned, individualized, or
 * has its control strategy or create org changed, and when control units are set or cancelled,
 * then publishes each record through BDCtrlLogMQPublisher. Each public save method follows the
 * same path: it resolves the operation source, the entity display name, the operator, login IP and
 * client, then queries the affected data rows and all involved orgs, one query each. It then
 * builds data, org and failure-cause entries with the private helpers, takes a log number from the
 * code rule service and computes an archive time before publishing. The only shared state is
 * THREAD_LOCAL, which callers fill through setLogSourceType before a save call on the same thread.
 * Exceptions raised inside a save method's try block are logged and never rethrown.
 */
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Stream;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.enums.BDCtrlOperateType;
import kd.bos.bd.log.mq.BDCtrlLogMQPublisher;
import kd.bos.bd.log.pojo.BDCtrlLog;
import kd.bos.bd.log.pojo.BDCtrlLogDataEntry;
import kd.bos.bd.log.pojo.BDCtrlLogFailCause;
import kd.bos.bd.log.pojo.BDCtrlLogOrgEntry;
import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 基础资料管控日志工具类
 */
public class BDCtrlLogHelper {

    /**
     * Receives the error when a save method fails; every save method logs here and returns
     * normally, so a logging failure never aborts the business operation that called it.
     */
    private static final Log LOGGER = LogFactory.getLog(BDCtrlLogHelper.class);
    private static final String CREATE_ORG = "createOrg";
    private static final String ENTITY_BOS_ORG = "bos_org";
    /**
     * Per-thread operation context read by the save methods: key "source" holds the operation
     * source value and key "operateSourceId" an optional Long id. setLogSourceType replaces the
     * whole map, so values stored earlier on the same thread are dropped.
     */
    public static final ThreadLocal<Map<String, Object>> THREAD_LOCAL = new ThreadLocal<>();
    /**
     * Cap on failure-cause rows per log. Failure counts per org keep growing past it, so an org's
     * detail text can report more failures than there are listed causes.
     */
    private static final int NUM_MAX_FAIL_LOG = 1000;
    private static final String MASTER_ID_NUMBER = "masterid.number";
    private static final String MASTER_ID_NAME = "masterid.name";
    /**
     * Column of bdlog_optype holding the number of days a log of that operation type is retained;
     * read by getArchiveTime.
     */
    private static final String PROP_OPTYPE_ARCHIVE_RETAIN_DAYS = "archiveretaindays";
    private static final String ORG_STRUCTURE = "bos_org_structure";
    /**
     * Resource group passed to ResManager.loadKDString for every localized message built in this
     * class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";
    //组织视图
    private static final String ORG_VIEW_SCHEMA = "bos_org_viewschema";
    private static final String ORG_ID = "org.id";
    private static final String MODIFIER = "modifier";

    private BDCtrlLogHelper() {
    }

    /**
     * Chooses the name path: for entities that BaseDataCommonService reports as other master-id
     * type, the name is read through the masterid reference. Queries and row reads must use this
     * same helper, or the read would target a column that was never selected.
     */
    private static String getNameField(String entity) {
        return BaseDataCommonService.isOtherMasterIdType(entity) ? MASTER_ID_NAME : "name";
    }

    /**
     * Number counterpart of getNameField, with the same rule for other master-id types.
     */
    private static String getNumberField(String entity) {
        return BaseDataCommonService.isOtherMasterIdType(entity) ? MASTER_ID_NUMBER : "number";
    }

    /**
     * 记录特殊操作日志无来源时的分配日志
     */
    public static void saveAssignLogNoSource(String entityID,
                                             Long assignOrgID,
                                             List<Long> dataIDs,
                                             List<Long> orgIDs,
                                             Map<Long, Map<Long, String>> assignCheckResMap,
                                             String operationInstruction) {
        // A missing map counts as empty. A non-null source ends the call here without logging;
        // only when no source is set does the call go on to saveAssignLog.
        Map<String, Object> threadLocalMap = THREAD_LOCAL.get() != null ? THREAD_LOCAL.get() : new HashMap<>(1);
        String operateSource = null != threadLocalMap.get("source") ? threadLocalMap.get("source").toString() : null;
        if (null != operateSource) {
            return;
        }
        // saveAssignLog applies its own argument checks and logs the missing source as OTHER.
        saveAssignLog(entityID, assignOrgID, dataIDs, orgIDs, assignCheckResMap, operationInstruction);
    }

    /**
     * 记录分配日志
     */
    public static void saveAssignLog(String entityID, Long assignOrgID, List<Long> dataIDs, List<Long> orgIDs, Map<Long,
            Map<Long, String>> assignCheckResMap, String operationInstruction) {
        // Everything after the argument check stays inside the try, so a failed metadata lookup,
        // query, code rule call or publish is logged rather than thrown.
        try {
            // Returns without a log when there are no data ids, no target orgs, a blank entity or
            // no assigning org.
            boolean isEmptyData = CollectionUtils.isEmpty(dataIDs) || CollectionUtils.isEmpty(orgIDs);
            if (isEmptyData || StringUtils.isBlank(entityID) || null == assignOrgID) {
                return;
            }
            Map<String, Object> threadLocalMap = THREAD_LOCAL.get() != null ? THREAD_LOCAL.get() : new HashMap<>(1);
            // The source stored on this thread, for example through setLogSourceType; an assignment
            // made without one is logged with source OTHER.
            String operateSource = null != threadLocalMap.get("source") ? threadLocalMap.get("source").toString() : BDCtrlOperateSource.OTHER.getValue();
            // The source id is kept only when it is stored as a Long; a missing value or a value
            // of any other type gives null.
            Long operateSourceId = threadLocalMap.get("operateSourceId") instanceof Long ? Long.valueOf(threadLocalMap.get("operateSourceId").toString()) : null;
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityID);
            String operateObjName = mainEntityType.getDisplayName().getLocaleValue();
            // The assigning org's number and name become the log's operate org; when no bos_org
            // row matches, both stay null.
            DynamicObject assignOrg = QueryServiceHelper.queryOne(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "=", assignOrgID)});
            String operateOrgName = null != assignOrg ? assignOrg.getString("name") : null;
            String operateOrgNumber = null != assignOrg ? assignOrg.getString("number") : null;
            // Operator id, login IP and client all come from the current RequestContext, so the
            // call needs a thread that carries one.
            RequestContext currUserId = RequestContext.get();
            long userId = currUserId.getCurrUserId();
            String loginIP = RequestContext.get().getLoginIP();
            String client = RequestContext.get().getClient();
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
            // String.valueOf turns a missing name or number into the text "null" rather than a
            // null value.
            String operatorName = String.valueOf(userInfo.get("name"));
            String operatorNumber = String.valueOf(userInfo.get("number"));
            String selectFields = getSelectField("id", getNameField(entityID), getNumberField(entityID), "createOrg", "ctrlstrategy");
            // One query loads all data rows. Ids that no longer exist are absent from
            // dataIdObjMap, and the entry builders skip them.
            DynamicObjectCollection dataCol = QueryServiceHelper.query(entityID, selectFields, new QFilter[]{new QFilter("id", "in", dataIDs)});
            Map<Long, DynamicObject> dataIdObjMap = new HashMap<>(dataCol.size());
            // Create orgs of the data and the target orgs go into one set so a single bos_org
            // query resolves number and name for all of them; data created by org 10 and assigned
            // to orgs 20 and 30 gives the query ids {10, 20, 30}.
            Set<Long> orgParamList = new HashSet<>(orgIDs.size());
            for (DynamicObject data : dataCol) {
                dataIdObjMap.put(data.getLong("id"), data);
                orgParamList.add(data.getLong(CREATE_ORG));
            }
            Map<Long, String> idOrgNumberMap = new HashMap<>(orgIDs.size());
            Map<Long, String> idOrgNameMap = new HashMap<>(orgIDs.size());
            orgParamList.addAll(orgIDs);
            DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
            for (DynamicObject useOrg : useOrgCol) {
                idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
                idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
            }
            // Filled by getBdCtrlLogFailCauses and then read by getBdCtrlLogOrgList, so those two
            // calls must stay in this order or every org would be logged as successful.
            Map<Long, Integer> orgIdFailNum = new HashMap<>(orgIDs.size());
            List<BDCtrlLogDataEntry> bdCtrlLogDataList = getBdCtrlLogDataList(entityID, dataIDs, dataIdObjMap, idOrgNumberMap, idOrgNameMap);
            List<BDCtrlLogFailCause> bdCtrlLogFailCauseList = getBdCtrlLogFailCauses(entityID, dataIDs, assignCheckResMap, dataIdObjMap, idOrgNumberMap, idOrgNameMap, orgIdFailNum);
            List<BDCtrlLogOrgEntry> bdCtrlLogOrgList = getBdCtrlLogOrgList(orgIDs, idOrgNumberMap, idOrgNameMap, orgIdFailNum, bdCtrlLogFailCauseList);
            List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
            // A blank bd_log object is passed to the code rule service, with the assigning org id
            // as text, to obtain the log number.
            DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
            String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, assignOrgID.toString());
            // Assembles the single ASSIGN record with the current time, an archive time taken from
            // the operation type's retention days, the flag false, and the data and org entries
            // built above.
            BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.ASSIGN.getId(), BDCtrlOperateType.ASSIGN.getNumber(), operateSource, operateSourceId, BDCtrlOperateType.ASSIGN.getDescription(), entityID, operateObjName, assignOrgID, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, operationInstruction, getArchiveTime(BDCtrlOperateType.ASSIGN.getNumber()), false, bdCtrlLogDataList, bdCtrlLogOrgList, loginIP, client);
            bdCtrlLogs.add(bdCtrlLog);
            // Published under the entity id even though the list holds only one record.
            BDCtrlLogMQPublisher.publish(entityID, bdCtrlLogs);
        } catch (Exception e) {
            LOGGER.error("管控日志记录异常...", e);
        }
    }

    /**
     * Builds one entry per found data id, in the caller's id order, with its number, name, create
     * org and control strategy. The new-org part stays empty (0L, null, null), the status is the
     * fixed "0" and no cause is set. Used by both the assign and cancel-assign logs.
     */
    @NotNull
    private static List<BDCtrlLogDataEntry> getBdCtrlLogDataList(String entity, List<Long> dataIDs, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap) {
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = new ArrayList<>(dataIDs.size());
        for (Long dataId : dataIDs) {
            if (null == dataIdObjMap.get(dataId)) {
                continue;
            }
            String number = dataIdObjMap.get(dataId).getString(getNumberField(entity));
            String name = dataIdObjMap.get(dataId).getString(getNameField(entity));
            Long createOrg = dataIdObjMap.get(dataId).getLong(CREATE_ORG);
            String ctrlStrategy = dataIdObjMap.get(dataId).getString("ctrlstrategy");
            BDCtrlLogDataEntry bdCtrlLogDataEntry = new BDCtrlLogDataEntry(number, name, createOrg, idOrgNumberMap.get(createOrg), idOrgNameMap.get(createOrg), 0L, null, null, ctrlStrategy, "0", null);
            bdCtrlLogDataList.add(bdCtrlLogDataEntry);
        }
        return bdCtrlLogDataList;
    }

    /**
     * Builds one org entry per id in orgIDs, in that order. An org is marked "0" when orgIdFailNum
     * has any count for it and "1" otherwise. Its detail is the localized count text, so 3
     * failures give "3条失败", and it is null for orgs with no failures. Failure causes are grouped
     * by getFailCreateOrgId and attached to the matching org; orgs with no causes get null, not an
     * empty list.
     */
    @NotNull
    private static List<BDCtrlLogOrgEntry> getBdCtrlLogOrgList(List<Long> orgIDs, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, Map<Long, Integer> orgIdFailNum, List<BDCtrlLogFailCause> bdCtrlLogFailCauseList) {
        Set<Long> failUseOrgSet = orgIdFailNum.keySet();
        Map<Long, List<BDCtrlLogFailCause>> logFailCaseMap = new HashMap<>(orgIDs.size());
        bdCtrlLogFailCauseList.forEach(failCause -> {
            // putIfAbsent guarantees that a list exists, so computeIfPresent always appends.
            // Together they group the causes by org and keep their original order.
            logFailCaseMap.putIfAbsent(failCause.getFailCreateOrgId(), new ArrayList<>(10));
            logFailCaseMap.computeIfPresent(failCause.getFailCreateOrgId(), (key, bdCtrlLogFailCauses) -> {
                bdCtrlLogFailCauses.add(failCause);
                return bdCtrlLogFailCauses;
            });
        });
        List<BDCtrlLogOrgEntry> bdCtrlLogOrgList = new ArrayList<>(orgIDs.size());
        for (Long orgID : orgIDs) {
            // When the control-unit logs pass an empty count map, every org here ends up as "1".
            String isSuccess = failUseOrgSet.contains(orgID) ? "0" : "1";
            Integer failNum = orgIdFailNum.get(orgID);
			// failNum is null exactly when the org has no recorded failure, which keeps the detail
			// null in that case.
			String detail = null == failNum ? null : String.format(
					ResManager.loadKDString("%s条失败", "BDCtrlLogHelper_0", SYSTEM_TYPE, new Object[0]), failNum);
            BDCtrlLogOrgEntry bdCtrlLogOrgEntry = new BDCtrlLogOrgEntry(orgID, idOrgNumberMap.get(orgID), idOrgNameMap.get(orgID), isSuccess, detail, logFailCaseMap.get(orgID));
            bdCtrlLogOrgList.add(bdCtrlLogOrgEntry);
        }
        return bdCtrlLogOrgList;
    }

    /**
     * Used for create-org changes. Every found data row gets the same old and new create org taken
     * from the parameters, not from the row's own createOrg, with the fixed status "1" and no
     * cause.
     */
    @NotNull
    private static List<BDCtrlLogDataEntry> getBdCtrlLogDataList(String entity, List<Long> dataIDs, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, Long oldCreateOrgId, Long newCreateOrgId) {
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = new ArrayList<>(dataIDs.size());
        for (Long dataId : dataIDs) {
            if (null == dataIdObjMap.get(dataId)) {
                continue;
            }
            String number = dataIdObjMap.get(dataId).getString(getNumberField(entity));
            String name = dataIdObjMap.get(dataId).getString(getNameField(entity));
            String ctrlStrategy = dataIdObjMap.get(dataId).getString("ctrlstrategy");
            // Org numbers and names come from the maps filled by the caller's bos_org query; an
            // org with no row gets nulls.
            BDCtrlLogDataEntry bdCtrlLogDataEntry = new BDCtrlLogDataEntry(number, name, oldCreateOrgId, idOrgNumberMap.get(oldCreateOrgId), idOrgNameMap.get(oldCreateOrgId), newCreateOrgId, idOrgNumberMap.get(newCreateOrgId), idOrgNameMap.get(newCreateOrgId), ctrlStrategy, "1", null);
            bdCtrlLogDataList.add(bdCtrlLogDataEntry);
        }
        return bdCtrlLogDataList;
    }

    /**
     * Used for individualization. The status of each row comes from failDataMap: a data id mapped
     * to a message gets "0" with that message as cause, any other gets "1" and null. With ids [7,
     * 8] and a map {7: "x"}, row 7 becomes "0"/"x" and row 8 "1"/null. The new org is the
     * individualizing org for every row.
     */
    @NotNull
    private static List<BDCtrlLogDataEntry> getBdCtrlLogDataList(String entity, List<Long> dataIDs, Long newCreateOrgId, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, Map<Long, String> failDataMap) {
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = new ArrayList<>(dataIDs.size());
        for (Long dataId : dataIDs) {
            if (null == dataIdObjMap.get(dataId)) {
                continue;
            }
            String number = dataIdObjMap.get(dataId).getString(getNumberField(entity));
            String name = dataIdObjMap.get(dataId).getString(getNameField(entity));
            Long createOrg = dataIdObjMap.get(dataId).getLong(CREATE_ORG);
            String ctrlStrategy = dataIdObjMap.get(dataId).getString("ctrlstrategy");
            String dataStatus = null == failDataMap.get(dataId) ? "1" : "0";
            String failureCause = failDataMap.get(dataId);
            BDCtrlLogDataEntry bdCtrlLogDataEntry = new BDCtrlLogDataEntry(number, name, createOrg, idOrgNumberMap.get(createOrg), idOrgNameMap.get(createOrg), newCreateOrgId, idOrgNumberMap.get(newCreateOrgId), idOrgNameMap.get(newCreateOrgId), ctrlStrategy, dataStatus, failureCause);
            bdCtrlLogDataList.add(bdCtrlLogDataEntry);
        }
        return bdCtrlLogDataList;
    }

    /**
     * Walks assignCheckResMap, which maps data id to use org id to message. For each pair it
     * raises that org's failure count and adds a cause row while fewer than NUM_MAX_FAIL_LOG rows
     * exist. With 1,200 failing pairs the list stops at 1,000, while the counts still add up to
     * 1,200. dataIDs only sizes the list; an empty map returns an empty list and leaves the counts
     * unchanged.
     */
    @NotNull
    private static List<BDCtrlLogFailCause> getBdCtrlLogFailCauses(String entity, List<Long> dataIDs, Map<Long, Map<Long, String>> assignCheckResMap, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, Map<Long, Integer> orgIdFailNum) {
        List<BDCtrlLogFailCause> bdCtrlLogFailCauseList = new ArrayList<>(dataIDs.size());
        if (CollectionUtils.isEmpty(assignCheckResMap)) {
            return bdCtrlLogFailCauseList;
        }
        Set<Map.Entry<Long, Map<Long, String>>> entrySet = assignCheckResMap.entrySet();
        for (Map.Entry<Long, Map<Long, String>> entry : entrySet) {
            Long dataId = entry.getKey();
            // Number and name are read from the fields the query selected and are null when the
            // data id was not found.
            String dataNumber = null == dataIdObjMap.get(dataId) ? null : dataIdObjMap.get(dataId).getString(getNumberField(entity));
            String dataName = null == dataIdObjMap.get(dataId) ? null : dataIdObjMap.get(dataId).getString(getNameField(entity));
            Map<Long, String> failUseOrgMap = entry.getValue();
            Set<Map.Entry<Long, String>> failUseOrgEntrySet = failUseOrgMap.entrySet();
            for (Map.Entry<Long, String> failUseOrgEntry : failUseOrgEntrySet) {
                Long useOrgId = failUseOrgEntry.getKey();
                String failCause = failUseOrgEntry.getValue();
                Integer failDataNum = orgIdFailNum.get(useOrgId);
                // The first failure for an org stores 1 and each later one adds 1, so the value is
                // the number of failing data rows for that org.
                failDataNum = null == failDataNum ? 1 : failDataNum + 1;
                orgIdFailNum.put(useOrgId, failDataNum);
                if (bdCtrlLogFailCauseList.size() < NUM_MAX_FAIL_LOG) {
                    BDCtrlLogFailCause bdCtrlLogFailCause = new BDCtrlLogFailCause(dataNumber, dataName, useOrgId, idOrgNumberMap.get(useOrgId), idOrgNameMap.get(useOrgId), failCause);
                    bdCtrlLogFailCauseList.add(bdCtrlLogFailCause);
                }
            }
        }
        return bdCtrlLogFailCauseList;
    }

    /**
     * Replaces the thread's map with a new one holding only the source value, which drops any
     * operateSourceId stored earlier on this thread. A null source leaves the current map
     * untouched.
     */
    public static void setLogSourceType(BDCtrlOperateSource source) {
        if (null != source) {
            Map<String, Object> threadLocalMap = new HashMap<>(2);
            threadLocalMap.put("source", source.getValue());
            THREAD_LOCAL.set(threadLocalMap);
        }
    }

    /**
     * 记录取消分配日志
     */
    public static void saveCancelAssignLog(String entityID, List<Long> dataIDs, List<Long> orgIDs, List<CancelAssignResult> results, String operationInstruction) {
        try {
            // Returns without a log when no result reports success, which includes an empty result
            // list. A single successful cancellation among many failures is enough to write the
            // log.
            if (!hasCancelSuccess(results)) {
                return;
            }
            // As in saveAssignLog, a missing source falls back to OTHER.
            String operateSource = getOperateSource();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityID);
            String operateObjName = mainEntityType.getDisplayName().getLocaleValue();
            RequestContext currUserId = RequestContext.get();
            long userId = currUserId.getCurrUserId();
            String loginIP = RequestContext.get().getLoginIP();
            String client = RequestContext.get().getClient();
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
            String operatorName = String.valueOf(userInfo.get("name"));
            String operatorNumber = String.valueOf(userInfo.get("number"));
            String selectFields = getSelectField("id", getNumberField(entityID), getNameField(entityID), "createOrg", "ctrlstrategy");
            DynamicObjectCollection dataCol = QueryServiceHelper.query(entityID, selectFields, new QFilter[]{new QFilter("id", "in", dataIDs)});
            Map<Long, DynamicObject> dataIdObjMap = new HashMap<>(dataCol.size());
            // Maps each found row by id; ids without a row are skipped later by the builders.
            dataCol.forEach(data -> dataIdObjMap.put(data.getLong("id"), data));
            Set<Long> orgParamList = new HashSet<>(orgIDs.size());
            dataCol.forEach(data -> orgParamList.add(data.getLong(CREATE_ORG)));
            // The operate org is any one create org of the found data. With several distinct
            // create orgs the choice depends on HashSet iteration, and with no rows it is 0. It is
            // picked before orgIDs are added, so a target org can never be chosen.
            long operatorOrgId = orgParamList.stream().findAny().orElse(0L);
            Map<Long, String> idOrgNumberMap = new HashMap<>(orgIDs.size());
            Map<Long, String> idOrgNameMap = new HashMap<>(orgIDs.size());
            orgParamList.addAll(orgIDs);
            DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
            for (DynamicObject useOrg : useOrgCol) {
                idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
                idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
            }
            List<BDCtrlLogDataEntry> bdCtrlLogDataList = getBdCtrlLogDataList(entityID, dataIDs, dataIdObjMap, idOrgNumberMap, idOrgNameMap);
            // Must be filled by the failure-cause builder before getBdCtrlLogOrgList reads it on
            // the following line.
            Map<Long, Integer> orgIdFailNum = new HashMap<>(results.size());
            List<BDCtrlLogFailCause> bdCtrlLogFailCauseList = getBdCtrlLogFailCauses(entityID, dataIDs, orgIDs, results, dataIdObjMap, idOrgNumberMap, idOrgNameMap, orgIdFailNum);
            List<BDCtrlLogOrgEntry> bdCtrlLogOrgList = getBdCtrlLogOrgList(orgIDs, idOrgNumberMap, idOrgNameMap, orgIdFailNum, bdCtrlLogFailCauseList);
            List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
            DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
            // The code rule service receives the org id as text, so "0" is passed when no data row
            // was found.
            String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, operatorOrgId + "");
            // With operatorOrgId 0 there is no bos_org row, so the operate org's name and number
            // stay null.
            String operateOrgName = idOrgNameMap.get(operatorOrgId);
            String operateOrgNumber = idOrgNumberMap.get(operatorOrgId);
            // No source id is recorded for cancel-assign; only the assign log carries one.
            BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.UNASSIGN.getId(), BDCtrlOperateType.UNASSIGN.getNumber(),
                    operateSource, null, BDCtrlOperateType.UNASSIGN.getDescription(), entityID, operateObjName, operatorOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, operationInstruction, getArchiveTime(BDCtrlOperateType.UNASSIGN
                    .getNumber()), false, bdCtrlLogDataList, bdCtrlLogOrgList, loginIP, client);
            bdCtrlLogs.add(bdCtrlLog);
            BDCtrlLogMQPublisher.publish(entityID, bdCtrlLogs);
        } catch (Exception e) {
            LOGGER.error("管控日志记录异常...", e);
        }

    }

    private static boolean hasCancelSuccess(List<CancelAssignResult> results) {
        // Stream.anyMatch returns false for an empty list, which is why an empty result list
        // produces no log.
        return results.stream().anyMatch(CancelAssignResult::isSuccess);
    }

    /**
     * Returns the stored source as text, or OTHER's value when the thread has no map or no source.
     * It only reads THREAD_LOCAL and never changes it.
     */
    private static String getOperateSource() {
        Map<String, Object> threadLocalMap = THREAD_LOCAL.get();
        String operateSource;
        if (null == threadLocalMap) {
            operateSource = BDCtrlOperateSource.OTHER.getValue();
        } else {
            operateSource = null != threadLocalMap.get("source") ? threadLocalMap.get("source").toString() : BDCtrlOperateSource.OTHER.getValue();
        }
        return operateSource;
    }

    /**
     * For each failed result, causes are added for the result's own org ids, or for every
     * requested org in orgIDs when the result names none. Failure counts are raised only for the
     * result's own org ids. Successful results add nothing, and an empty result list returns an
     * empty list.
     */
    private static List<BDCtrlLogFailCause> getBdCtrlLogFailCauses(String entity, List<Long> dataIDs, List<Long> orgIDs, List<CancelAssignResult> results, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, Map<Long, Integer> orgIdFailNum) {
        List<BDCtrlLogFailCause> bdCtrlLogFailCauseList = new ArrayList<>(dataIDs.size());
        if (CollectionUtils.isEmpty(results)) {
            return bdCtrlLogFailCauseList;
        }
        for (CancelAssignResult result : results) {
            Long dataId = result.getDataId();
            // A null org list becomes an empty one, so the emptiness checks and the forEach below
            // never see null.
            List<Long> useOrgIds = (List) Optional.ofNullable(result.getOrgIds()).orElseGet(Collections::emptyList);
            String failCause = result.getErrorMsg();
            if (!result.isSuccess() && !CollectionUtils.isEmpty(useOrgIds)) {
                getCancelAssignFailCauses(entity, dataIdObjMap, idOrgNumberMap, idOrgNameMap, bdCtrlLogFailCauseList, dataId, useOrgIds, failCause);
            } else if (!result.isSuccess() && CollectionUtils.isEmpty(useOrgIds)) {
                getCancelAssignFailCauses(entity, dataIdObjMap, idOrgNumberMap, idOrgNameMap, bdCtrlLogFailCauseList, dataId, orgIDs, failCause);
            }
            if (!result.isSuccess()) {
                // computeIfAbsent first stores 0, then put overwrites it with the incremented
                // value; the first failure for org 5 leaves 1 and a second leaves 2.
                useOrgIds.forEach(useOrgId -> orgIdFailNum.put(useOrgId, orgIdFailNum.computeIfAbsent(useOrgId, k -> 0) + 1));
            }
        }
        return bdCtrlLogFailCauseList;
    }

    /**
     * Appends one cause per use org for the given data row, all sharing the same message. Nothing
     * is added when the data id was not found, and appending stops once NUM_MAX_FAIL_LOG rows
     * exist, even in the middle of the org list.
     */
    private static void getCancelAssignFailCauses(String entity, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, List<BDCtrlLogFailCause> bdCtrlLogFailCauseList, Long dataId, List<Long> useOrgIds, String failCause) {
        for (Long useOrgId : useOrgIds) {
            if (null != dataIdObjMap.get(dataId) && bdCtrlLogFailCauseList.size() < NUM_MAX_FAIL_LOG) {
                String number = dataIdObjMap.get(dataId).getString(getNumberField(entity));
                String name = dataIdObjMap.get(dataId).getString(getNameField(entity));
                BDCtrlLogFailCause  bdCtrlLogFailCause = new BDCtrlLogFailCause (number, name, useOrgId, idOrgNumberMap.get(useOrgId), idOrgNameMap.get(useOrgId), failCause);
                bdCtrlLogFailCauseList.add(bdCtrlLogFailCause);
            }
        }
    }

    /**
     * 记录变更管控日志
     */
    public static void saveChangeCtrlStrategyLog(String entityID, Long useOrgId, List<Long> dataIDs, String oldCtrlStrategy, BaseDataResponse response) {
        try {
            // A missing source falls back to OTHER, as in the cancel-assign log.
            String operateSource = getOperateSource();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityID);
            String operateObjName = mainEntityType.getDisplayName().getLocaleValue();
            RequestContext currUserId = RequestContext.get();
            long userId = currUserId.getCurrUserId();
            String loginIP = RequestContext.get().getLoginIP();
            String client = RequestContext.get().getClient();
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
            String operatorName = String.valueOf(userInfo.get("name"));
            String operatorNumber = String.valueOf(userInfo.get("number"));
            String selectFields = getSelectField("id", getNumberField(entityID), getNameField(entityID), "createOrg", "ctrlstrategy");
            DynamicObjectCollection dataCol = QueryServiceHelper.query(entityID, selectFields, new QFilter[]{new QFilter("id", "in", dataIDs)});
            // The operating org and the data's create orgs are collected together so one bos_org
            // query covers both.
            Set<Long> orgParamList = new HashSet<>(10);
            orgParamList.add(useOrgId);
            Map<Long, DynamicObject> dataIdObjMap = new HashMap<>(dataCol.size());
            for (DynamicObject data : dataCol) {
                dataIdObjMap.put(data.getLong("id"), data);
                orgParamList.add(data.getLong(CREATE_ORG));
            }
            Map<Long, String> idOrgNumberMap = new HashMap<>(10);
            Map<Long, String> idOrgNameMap = new HashMap<>(10);
            DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
            for (DynamicObject useOrg : useOrgCol) {
                idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
                idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
            }
            // Only the first queried row's current strategy is used as the new value in the
            // message; it is null when no row was found.
            String newCtrlStrategy = dataCol.isEmpty() ? null : dataCol.get(0).getString("ctrlstrategy");
            String newCtrlStrategyDes = CtrlStrategyEnum.getEnum(newCtrlStrategy).getDescription();
            String oldCtrlStrategyDes = CtrlStrategyEnum.getEnum(oldCtrlStrategy).getDescription();
            // The message takes both descriptions; with old description A and new description B it
            // reads 从“A”变更为“B”.
            String operationInstruction = String.format(
					ResManager.loadKDString("从“%1$s”变更为“%2$s”", "BDCtrlLogHelper_1", SYSTEM_TYPE, new Object[0]),
					oldCtrlStrategyDes, newCtrlStrategyDes);
            // Every entry gets the response's overall status and error message, since the response
            // covers the whole batch.
            List<BDCtrlLogDataEntry> bdCtrlLogDataList = getBdCtrlLogDataList(entityID, dataIDs, dataIdObjMap, idOrgNumberMap, idOrgNameMap, response);
            List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
            DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
            // The use org's id, as text, is the org passed to the code rule service, and that same
            // org is recorded as the log's operate org.
            String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, useOrgId.toString());
            String operateOrgName = idOrgNameMap.get(useOrgId);
            String operateOrgNumber = idOrgNumberMap.get(useOrgId);
            // Org entries are empty for a strategy change; only data entries are logged.
            BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.BDCTRLCHANGE.getId(), BDCtrlOperateType.BDCTRLCHANGE.getNumber(), operateSource, null, BDCtrlOperateType.BDCTRLCHANGE.getDescription(), entityID, operateObjName, useOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, operationInstruction, getArchiveTime(BDCtrlOperateType.BDCTRLCHANGE.getNumber()), false, bdCtrlLogDataList, Collections.emptyList(), loginIP, client);
            bdCtrlLogs.add(bdCtrlLog);
            BDCtrlLogMQPublisher.publish(entityID, bdCtrlLogs);
        } catch (Exception e) {
            LOGGER.error("管控日志记录异常...", e);
        }
    }

    /**
     * A successful response gives every found row the status "1" and no message. A failed one
     * gives every row "0" and the response's error message. The new-org part stays empty (0L,
     * null, null), as in the assign log.
     */
    private static List<BDCtrlLogDataEntry> getBdCtrlLogDataList(String entity, List<Long> dataIDs, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, BaseDataResponse response) {
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = new ArrayList<>(dataIDs.size());
        String operationInstruction = response.isSuccess() ? null : response.getErrorMsg();
        String dataStatus = response.isSuccess() ? "1" : "0";
        for (Long dataId : dataIDs) {
            if (null == dataIdObjMap.get(dataId)) {
                continue;
            }
            String number = dataIdObjMap.get(dataId).getString(getNumberField(entity));
            String name = dataIdObjMap.get(dataId).getString(getNameField(entity));
            Long createOrg = dataIdObjMap.get(dataId).getLong(CREATE_ORG);
            String ctrlStrategy = dataIdObjMap.get(dataId).getString("ctrlstrategy");
            BDCtrlLogDataEntry bdCtrlLogDataEntry = new BDCtrlLogDataEntry(number, name, createOrg, idOrgNumberMap.get(createOrg), idOrgNameMap.get(createOrg), 0L, null, null, ctrlStrategy, dataStatus, operationInstruction);
            bdCtrlLogDataList.add(bdCtrlLogDataEntry);
        }
        return bdCtrlLogDataList;
    }

    /**
     * 记录变更管理权组织日志
     */
    public static void saveChangeManageRightLog(String entityID, List<Long> dataIDs, Long useOrgId, Long newOrgId) {
        try {
            // A missing source falls back to OTHER, as in the other change logs.
            String operateSource = getOperateSource();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityID);
            String operateObjName = mainEntityType.getDisplayName().getLocaleValue();
            RequestContext currUserId = RequestContext.get();
            long userId = currUserId.getCurrUserId();
            String loginIP = RequestContext.get().getLoginIP();
            String client = RequestContext.get().getClient();
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
            String operatorName = String.valueOf(userInfo.get("name"));
            String operatorNumber = String.valueOf(userInfo.get("number"));
            String selectFields = getSelectField("id", getNumberField(entityID), getNameField(entityID), "createOrg", "ctrlstrategy");
            DynamicObjectCollection dataCol = QueryServiceHelper.query(entityID, selectFields, new QFilter[]{new QFilter("id", "in", dataIDs)});
            Set<Long> orgParamList = new HashSet<>(10);
            Map<Long, DynamicObject> dataIdObjMap = new HashMap<>(dataCol.size());
            for (DynamicObject data : dataCol) {
                dataIdObjMap.put(data.getLong("id"), data);
                orgParamList.add(data.getLong(CREATE_ORG));
            }
            // Adding both the old and the new create org lets one bos_org query resolve them along
            // with the rows' current create orgs.
            orgParamList.add(useOrgId);
            orgParamList.add(newOrgId);
            Map<Long, String> idOrgNumberMap = new HashMap<>(10);
            Map<Long, String> idOrgNameMap = new HashMap<>(10);
            DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
            for (DynamicObject useOrg : useOrgCol) {
                idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
                idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
            }
            // useOrgId serves as the old create org. A name that was not found is formatted by
            // String.format as the text "null".
            String oldCreateOrgName = idOrgNameMap.get(useOrgId);
            String newCreateOrgName = idOrgNameMap.get(newOrgId);
            String operationInstruction = String.format(
					ResManager.loadKDString("创建组织从“%1$s”变更为“%2$s”", "BDCtrlLogHelper_2", SYSTEM_TYPE,
							new Object[0]),
					oldCreateOrgName, newCreateOrgName);
            // Uses the overload that writes the parameter orgs as old and new create org on every
            // row.
            List<BDCtrlLogDataEntry> bdCtrlLogDataList = getBdCtrlLogDataList(entityID, dataIDs, dataIdObjMap, idOrgNumberMap, idOrgNameMap, useOrgId, newOrgId);
            List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
            DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
            // The old create org id, as text, is passed to the code rule service and also recorded
            // as the log's operate org.
            String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, useOrgId.toString());
            String operateOrgName = idOrgNameMap.get(useOrgId);
            String operateOrgNumber = idOrgNumberMap.get(useOrgId);
            BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.ORGPERMCHANGE.getId(), BDCtrlOperateType.ORGPERMCHANGE.getNumber(), operateSource, null, BDCtrlOperateType.ORGPERMCHANGE.getDescription(), entityID, operateObjName, useOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, operationInstruction, getArchiveTime(BDCtrlOperateType.ORGPERMCHANGE.getNumber()), false, bdCtrlLogDataList, Collections.emptyList(), loginIP, client);
            bdCtrlLogs.add(bdCtrlLog);
            BDCtrlLogMQPublisher.publish(entityID, bdCtrlLogs);
        } catch (Exception e) {
            LOGGER.error("管控日志记录异常...", e);
        }
    }

    /**
     * 记录个体化日志
     */
    public static void saveIndividualizeLog(String entityID, List<Long> dataIDs, Long useOrgId, Map<Long, String> failDataMap) {
        // The argument check sits outside the try and returns without logging for a blank entity,
        // a null org or no data ids.
        if (StringUtils.isBlank(entityID) || null == useOrgId || CollectionUtils.isEmpty(dataIDs)) {
            return;
        }
        try {
            String operateSource = getOperateSource();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityID);
            String operateObjName = mainEntityType.getDisplayName().getLocaleValue();
            RequestContext currUserId = RequestContext.get();
            long userId = currUserId.getCurrUserId();
            String loginIP = RequestContext.get().getLoginIP();
            String client = RequestContext.get().getClient();
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
            String operatorName = String.valueOf(userInfo.get("name"));
            String operatorNumber = String.valueOf(userInfo.get("number"));
            String selectFields = getSelectField("id", getNumberField(entityID), getNameField(entityID), "createOrg", "ctrlstrategy");
            DynamicObjectCollection dataCol = QueryServiceHelper.query(entityID, selectFields, new QFilter[]{new QFilter("id", "in", dataIDs)});
            Set<Long> orgParamList = new HashSet<>(10);
            Map<Long, DynamicObject> dataIdObjMap = new HashMap<>(dataCol.size());
            for (DynamicObject data : dataCol) {
                dataIdObjMap.put(data.getLong("id"), data);
                orgParamList.add(data.getLong(CREATE_ORG));
            }
            Map<Long, String> idOrgNumberMap = new HashMap<>(10);
            Map<Long, String> idOrgNameMap = new HashMap<>(10);
            // The individualizing org is added so its number and name are resolved in the same
            // query as the create orgs.
            orgParamList.add(useOrgId);
            DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
            for (DynamicObject useOrg : useOrgCol) {
                idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
                idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
            }
            // Passes failDataMap so each row's status and cause reflect its own outcome.
            List<BDCtrlLogDataEntry> bdCtrlLogDataList = getBdCtrlLogDataList(entityID, dataIDs, useOrgId, dataIdObjMap, idOrgNumberMap, idOrgNameMap, failDataMap);
            List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
            DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
            String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, useOrgId.toString());
            String operateOrgName = idOrgNameMap.get(useOrgId);
            String operateOrgNumber = idOrgNumberMap.get(useOrgId);
            // Individualization logs carry no operation instruction and no org entries.
            BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.INDIVIDUATION.getId(), BDCtrlOperateType.INDIVIDUATION.getNumber(), operateSource, null, BDCtrlOperateType.INDIVIDUATION.getDescription(), entityID, operateObjName, useOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, null, getArchiveTime(BDCtrlOperateType.INDIVIDUATION.getNumber()), false, bdCtrlLogDataList, Collections.emptyList(), loginIP, client);
            bdCtrlLogs.add(bdCtrlLog);
            BDCtrlLogMQPublisher.publish(entityID, bdCtrlLogs);
        } catch (Exception e) {
            LOGGER.error("管控日志记录异常...", e);
        }
    }

    /**
     * 保存设置管控组织日志
     */
    public static void saveSetCtrlUnitLog(Long viewId, List<Long> orgIds) {
        try {
            // The source is always INTERFACE_OP here, whatever is stored in THREAD_LOCAL.
            String operateSource = BDCtrlOperateSource.INTERFACE_OP.getValue();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ORG_STRUCTURE);
            String operateObjName = mainEntityType.getDisplayName().getLocaleValue();
            // The operator is the modifier of one org-structure row that matches the view and the
            // orgs, not the current user. When no row matches, it is read from a new blank object.
            DynamicObject orgStructure = getModifyOrgStructure(viewId, orgIds);
            long userId = orgStructure.getLong(MODIFIER);
            String loginIP = RequestContext.get().getLoginIP();
            String client = RequestContext.get().getClient();
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
            // The operate org is the current org of the request context, and it is added to the
            // org query below.
            Long operateOrgId = RequestContext.get().getOrgId();
            // Unlike the other save methods, a null user info gives null operator name and number
            // instead of failing.
            String operatorName = (null != userInfo ? String.valueOf(userInfo.get("name")) : null);
            String operatorNumber = (null != userInfo ? String.valueOf(userInfo.get("number")) : null);
            Map<Long, String> idOrgNumberMap = new HashMap<>(10);
            Map<Long, String> idOrgNameMap = new HashMap<>(10);
            Set<Long> orgParamList = new HashSet<>(10);
            orgParamList.addAll(orgIds);
            orgParamList.add(operateOrgId);
            DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
            for (DynamicObject useOrg : useOrgCol) {
                idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
                idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
            }
            // The empty count map and cause list make every org entry "1", with a null detail and
            // a null cause list.
            List<BDCtrlLogOrgEntry> bdCtrlLogOrgList = getBdCtrlLogOrgList(orgIds, idOrgNumberMap, idOrgNameMap, Collections.emptyMap(), Collections.emptyList());
            List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
            DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
            String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, operateOrgId.toString());
            String operateOrgName = idOrgNameMap.get(operateOrgId);
            String operateOrgNumber = idOrgNumberMap.get(operateOrgId);
            // The view's number becomes the operation instruction. When the view is not found, the
            // number is read from a new blank view object instead.
            DynamicObject orgView = QueryServiceHelper.queryOne(ORG_VIEW_SCHEMA, getSelectField("number"), new QFilter[]{new QFilter("id", "=", viewId)});
            String orgViewNumber = Optional.ofNullable(orgView).orElseGet(() -> BusinessDataServiceHelper.newDynamicObject(ORG_VIEW_SCHEMA)).getString("number");
            // The org structure entity is logged as the operate object, with no data entries.
            BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.SETCTRLUNIT.getId(), BDCtrlOperateType.SETCTRLUNIT.getNumber(), operateSource, null, BDCtrlOperateType.SETCTRLUNIT.getDescription(), ORG_STRUCTURE, operateObjName, operateOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, orgViewNumber, getArchiveTime(BDCtrlOperateType.SETCTRLUNIT.getNumber()), false, Collections.emptyList(), bdCtrlLogOrgList, loginIP, client);
            bdCtrlLogs.add(bdCtrlLog);
            // Published under ORG_STRUCTURE rather than a data entity id.
            BDCtrlLogMQPublisher.publish(ORG_STRUCTURE, bdCtrlLogs);
        } catch (Exception e) {
            LOGGER.error("管控日志记录异常...", e);
        }
    }

	/**
	 * 保存取消设置管控组织日志
	 */
	public static void saveCancelCtrlUnitLog(Long viewId, List<Long> orgIds) {
		try {
			// Mirrors saveSetCtrlUnitLog with the CANCELCTRLUNIT type: the source is fixed to
			// INTERFACE_OP and the operator is the org-structure modifier.
			String operateSource = BDCtrlOperateSource.INTERFACE_OP.getValue();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ORG_STRUCTURE);
			String operateObjName = mainEntityType.getDisplayName().getLocaleValue();
			// Uses the same org-structure lookup as the set log, so the logged operator is that
			// row's modifier, or whatever a blank object holds when no row matches.
			DynamicObject orgStructure = getModifyOrgStructure(viewId, orgIds);
			long userId = orgStructure.getLong(MODIFIER);
			String loginIP = RequestContext.get().getLoginIP();
			String client = RequestContext.get().getClient();
			Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
			Long operateOrgId = RequestContext.get().getOrgId();
			String operatorName = (null != userInfo ? String.valueOf(userInfo.get("name")) : null);
			String operatorNumber = (null != userInfo ? String.valueOf(userInfo.get("number")) : null);
			Map<Long, String> idOrgNumberMap = new HashMap<>(10);
			Map<Long, String> idOrgNameMap = new HashMap<>(10);
			Set<Long> orgParamList = new HashSet<>(10);
			orgParamList.addAll(orgIds);
			orgParamList.add(operateOrgId);
			DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG,
					getSelectField("id", "number", "name"),
					new QFilter[] { new QFilter("id", "in", orgParamList) });
			for (DynamicObject useOrg : useOrgCol) {
				idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
				idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
			}
			List<BDCtrlLogDataEntry> bdCtrlLogDataList = Collections.emptyList();
			// The empty count map and cause list mark every cancelled org "1", with no detail.
			List<BDCtrlLogOrgEntry> bdCtrlLogOrgList = getBdCtrlLogOrgList(orgIds, idOrgNumberMap, idOrgNameMap, Collections.emptyMap(), Collections.emptyList());
			List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
			DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
			String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, operateOrgId.toString());
			String operateOrgName = idOrgNameMap.get(operateOrgId);
			String operateOrgNumber = idOrgNumberMap.get(operateOrgId);
			//取组织视图
            DynamicObject orgView = QueryServiceHelper.queryOne(ORG_VIEW_SCHEMA, getSelectField("number"), new QFilter[]{new QFilter("id", "=", viewId)});
            String orgViewNumber = Optional.ofNullable(orgView).orElseGet(() -> BusinessDataServiceHelper.newDynamicObject(ORG_VIEW_SCHEMA)).getString("number");
			// Records the view number as the instruction and empty data entries; the org entries
			// list the cancelled orgs.
			BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.CANCELCTRLUNIT.getId(),
					BDCtrlOperateType.CANCELCTRLUNIT.getNumber(), operateSource, null,
					BDCtrlOperateType.CANCELCTRLUNIT.getDescription(), ORG_STRUCTURE, operateObjName, operateOrgId,
					operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, orgViewNumber, getArchiveTime(BDCtrlOperateType.CANCELCTRLUNIT.getNumber()), false,
					bdCtrlLogDataList, bdCtrlLogOrgList, loginIP, client);
			bdCtrlLogs.add(bdCtrlLog);
			BDCtrlLogMQPublisher.publish(ORG_STRUCTURE, bdCtrlLogs);
		} catch (Exception e) {
			LOGGER.error("管控日志记录异常...", e);
		}
    }

    /**
     * Queries one org-structure row whose view id equals viewId and whose org is among orgIds. The
     * nested getSelectField simply joins again, giving "id,org.id,modifier". When no row matches
     * it returns a new blank object, so callers never receive null.
     */
    private static DynamicObject getModifyOrgStructure(Long viewId, List<Long> orgIds) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG_STRUCTURE, getSelectField("id", getSelectField(ORG_ID, MODIFIER)), new QFilter[]{new QFilter("view.id", "=", viewId), new QFilter(ORG_ID, "in", orgIds)});
        return null != org ? org : BusinessDataServiceHelper.newDynamicObject(ORG_STRUCTURE);
    }

    /**
     * Joins the property names with commas, so ("id", "number", "name") gives "id,number,name",
     * which is the select string the query helpers take.
     */
    private static String getSelectField(String... props) {
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }
    
    /**
     * Looks up the retention days for the operation type number in bdlog_optype and returns the
     * current time plus that many days. The default is 90 days when no row exists. A row holding
     * 30 gives a date 30 days ahead, and a row holding 0 gives the current time.
     */
    private static Date getArchiveTime(String operateTypeNumber) {
        DynamicObject bdLogOpType = QueryServiceHelper.queryOne("bdlog_optype", "archiveretaindays", new QFilter[] {
                new QFilter("number", "=", operateTypeNumber) });
        int archiveRetainDays = 90;
        if (bdLogOpType != null) {
            archiveRetainDays = bdLogOpType.getInt(PROP_OPTYPE_ARCHIVE_RETAIN_DAYS);
        }
        Date currentTime = new Date();
        return DateUtils.addDays(currentTime, archiveRetainDays);
    }
}
