/*
 * Changes the control strategy of records of one base-data entity: it validates the request,
 * writes the new strategy, clears the related control caches and writes logs. changeCtrlStrategy
 * can first call validate, which runs preValidate (parameters, function permission, control view,
 * data rules) and then either treeValidate or generalValidate. It then records the old strategy,
 * widens a tree selection to the nodes returned for the selected parents, and calls
 * executeChangeCtrlStrategy. That method runs the tree group check and the extension hook, then
 * either delegates to the new-model service or runs the old-model path: clear caches, delete range
 * and exception rows, save, delete use registrations. Afterwards an optional plugin callback runs
 * asynchronously, the global-share caches may be updated, and an operation log is saved. Each
 * instance holds only the entity id and two property names derived from it at construction.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.form.FormMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * <p>变更控制策略Service</p>
 */
@SdkInternal
public class ChangeCtrlStrategyService {
    /**
     * Property key of the control-strategy field. Its values are the codes "1", "2", "5", "6" and
     * "7", which getCtrlName maps to step-by-step assignment, free assignment, global share,
     * control-scope share and private.
     */
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    /**
     * Property used to read a record's display number in generalValidate and selectFields. It is
     * "masterid.number" when the entity uses another master-id type and "number" otherwise.
     */
    private final String numberField;
    /**
     * Name of the master-id property. Throughout the validations, a record whose id differs from
     * this value is treated as personalized data rather than the master record.
     */
    private final String masterIdPropName;
    /**
     * Permission item shared by the function-permission check in preValidate and the data-rule
     * lookup in getDataRuleFilter, so both checks refer to the same operation.
     */
    private static final String BD_CTRL_CHANGE_PERMITERM = "/IN0GIK354+3";


    /**
     * Entity identifier from which every query, table name, cache key, log entry and plugin lookup
     * in this class is derived; it is fixed for the life of the instance.
     */
    private final String entityId;
    /**
     * Keys of the single-row map built by getAssignResult. Only KEY_DATA_ID is read back, to look
     * up the record number shown in the error message.
     */
    private static final String KEY_USE_ORG = "keyUseOrg";
    private static final String KEY_CREATE_ORG = "keyCreateOrg";
    private static final String KEY_DATA_ID = "keyDataId";

    /**
     *
     * @param entityId 待变更基础数据实体标识
     */
    public ChangeCtrlStrategyService(String entityId) {
        this.entityId = entityId;
        // Both derived property names are computed once here, so later calls cannot switch
        // entities; build a new instance for another entity.
        boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entityId);
        this.numberField = isOtherMasterIdType ? MASTERID_NUMBER : NUMBER;
        this.masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
    }

    /**
     * 变更数据的控制策略接口
     *
     * @param dataIds     待变更数据id，不支持跨组织变更，id的值可用新老模型来用
     * @param ctrlStrategy 控制策略，可取枚举类中的任意值
     *                    kd.bos.bd.pojo.CtrlStrategyEnum
     * @param appId         实体所属应用id，参数可为null,若用appid有值无须重新查询，反之则改成null
     * @param useOrgId      使用组织id
     * @param isValidate 是否需要先执行校验
     * @return BaseDataResponse
     */
    public BaseDataResponse changeCtrlStrategy(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId, boolean isValidate) {

        // 前置校验，校验待变更数据是否可以变更
        if (isValidate) {
            BaseDataResponse response = validate(dataIds, ctrlStrategy, appId, useOrgId);
            // validate is marked nullable, so a null result counts as success. Only an explicit
            // failure stops the change, and that failure is returned to the caller unchanged.
            boolean isSuccess = Optional.ofNullable(response).orElseGet(()->new BaseDataResponse(true, "")).isSuccess();
            if ( !isSuccess ) {
                return response;
            }
        }

        // Read before anything is written, so that the operation log can record the strategy the
        // data had before the change. Only one row is read; the validations require the checked
        // records to share a single strategy.
        String oldCtrlStrategy = getOldCtrlStrategy(dataIds);

        // Copied into a mutable list because executeChangeCtrlStrategy and isAllModifiable remove
        // ids from it. The caller's set is never modified.
        List<Long> changeDataIds = new ArrayList<>(dataIds);
        boolean isTreeType = BaseDataCommonService.isTreeType(entityId);
        DynamicObject[] allNodes = null;
        if (isTreeType) {
            // 获取所选节点及其所有下级节点
            List<String> fields = Arrays.asList(ID, CTRLSTRATEGY,
                    CREATEORG, masterIdPropName, NUMBER,
                    LEVEL, LONGNUMBER);
            // For tree entities the id list is replaced by the ids of the nodes returned here with
            // the listed fields. The change, the callback and the log then cover those nodes, and
            // allNodes is reused by isAllModifiable and saveCtrlChangeLog without reloading.
            List<DynamicObject> nodes = new TreeBaseDataCommonService(entityId).getChildNodesByParentIds(changeDataIds, null, fields, true);
            allNodes = nodes.toArray(new DynamicObject[0]);

            List<Long> allChildIds = new ArrayList<>(allNodes.length);
            for (DynamicObject child : allNodes) {
                allChildIds.add(child.getLong(ID));
            }
            // From here on changeDataIds is the expanded list. For example, selecting one root
            // with two descendants gives three ids.
            changeDataIds = allChildIds;
        }

        BaseDataResponse response = executeChangeCtrlStrategy(changeDataIds, allNodes, ctrlStrategy, useOrgId);
        if(response.isSuccess()) {
            // 变更控制策略成功调用回调
            IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
            if (baseDataCtrlPlugin != null) {
                ThreadPool threadPool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
                // A separate effectively final reference is needed because changeDataIds is
                // reassigned above. The callback runs on a shared pool, so it does not delay the
                // response, and it sees the list after any ids were removed during execution.
                List<Long> finalChangeDataIds = changeDataIds;
                threadPool.execute(() -> baseDataCtrlPlugin.afterChangeCtrlStrategy(entityId, finalChangeDataIds, ctrlStrategy));
            }
        }

        //全局共享时，若使用组织不在全局共享数据的创建组织中则更新缓存
        if(CtrlStrategyEnum.GLOBAL_SHARE.getCtrlStrategy().equals(ctrlStrategy)) {
            // The cached list of create orgs owning globally shared data is extended with useOrgId
            // only when that org is missing. The has-global-share flag is then cleared so it is
            // recomputed on next use.
            List<Long> allCreateOrgIds = BaseDataCtrlCache.getGlobalShareDataCreateOrg(entityId);
            if (!allCreateOrgIds.contains(useOrgId)) {
                List<Long> createOrgIds = new ArrayList<>(10);
                createOrgIds.add(useOrgId);
                BaseDataCtrlCache.updateGlobalShareDataCreateOrg(entityId, createOrgIds);
                // 清空'是否有全局共享数据'缓存
                BaseDataCtrlCache.cleanHasGlobalShareData(entityId);
            }
        }

        // 进行日志记录
        BDCtrlLogHelper.saveChangeCtrlStrategyLog(entityId, useOrgId, changeDataIds, oldCtrlStrategy, response);
        // Reached only after validation has passed, so the log records both successful and failed
        // executions together with the old strategy.
        return response;
    }

    /**
     * Reads the current strategy of one of the given records through queryOne. It relies on the
     * validations having ensured that the records share a strategy.
     */
    private String getOldCtrlStrategy(Set<Long> dataIds) {
        String selectProperties = "id,number,ctrlStrategy";
        QFilter[] filters = {new QFilter(ID, "in", dataIds)};
        DynamicObject dataObj = QueryServiceHelper.queryOne(entityId, selectProperties, filters);
        return dataObj.getString(CTRLSTRATEGY);
    }

    /**
     * 变更数据的控制策略预校验接口
     *
     * @param dataIds      待变更数据id，不支持跨组织变更，id的值可用新老模型来用
     * @param ctrlStrategy 控制策略，可取枚举类中的任意值
     *                    kd.bos.bd.pojo.CtrlStrategyEnum
     * @param appId         实体所属应用id，参数可为null,若用appid有值无须重新查询，反之则改成null
     * @param useOrgId      使用组织id
     * @return BaseDataResponse
     */
    @Nullable
    public BaseDataResponse validate(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId) {

        // 第一段校验：预校验
        BaseDataResponse response = preValidate(dataIds, ctrlStrategy, appId, useOrgId);
        // preValidate handles parameters, permissions and configuration before any record-level
        // rule. Its first failure is returned as is.
        if (!response.isSuccess()) {
            return response;
        }
        // 第二段校验：按树形或普通基础数据分别校验
        if (BaseDataCommonService.isTreeType(entityId)) {
            // Tree entities are checked by level, long number and root nodes; plain entities are
            // checked record by record.
            response = treeValidate(dataIds, useOrgId);
        } else {
            response = generalValidate(dataIds, useOrgId);
        }
        if (!response.isSuccess()) {
            return response;
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * Runs the change itself: it checks the tree groups, asks the extension service, writes
     * through the new-model or old-model path, and logs each changed record. It returns the
     * failure from the first step that rejects, otherwise a success response.
     */
    private BaseDataResponse executeChangeCtrlStrategy(List<Long> dataIds, DynamicObject[] allNodes, String newBdCtrl, Long useOrgId) {
        BaseDataResponse response = new BaseDataResponse(true, "");
        boolean isTreeType = BaseDataCommonService.isTreeType(entityId);
        if (isTreeType) {
            // Any failure from isAllModifiable returns here, before the extension hook. Nothing is
            // written, even for groups that passed, although dataIds has already lost the ids of
            // the failing groups.
            response = isAllModifiable(newBdCtrl, dataIds, allNodes);
        }
        if (!response.isSuccess()) {
            return response;
        }
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityId);
        // The extension receives the list after tree filtering. Its result either cancels the
        // whole change, with its data returned as the result, or names ids to leave out.
        ExtActionInfo extActionInfo = ext.beforeChangeCtrlStrategy(entityId, dataIds, useOrgId, newBdCtrl);
        if (!extActionInfo.isExecute()) {                //扩展服务取消了变更
            response.setSuccess(false);
            response.setResult(extActionInfo.getData());
            response.setErrorMsg(ResManager.loadKDString("业务取消了变更控制策略的操作。", "ChangeCtrlStrategyService_26", SYSTEM_TYPE));

            return response;
        }
        // Every id that is a key of the extension's data map is excluded. If no ids remain, the
        // success response is returned without writing anything or saving the change log.
        dataIds.removeAll(extActionInfo.getData().keySet());
        if (dataIds.isEmpty()) {
            return response;
        }

        // Exceptions from the new-model service are logged and turned into a failed response
        // carrying their message. The old-model path is not wrapped, so its exceptions propagate
        // to the caller.
        if (BaseDataCommonService.isNewModel(entityId)) {
            try {
                new BaseDataCommonService().changeStrategyOnNewModel(entityId, newBdCtrl, dataIds);
            } catch (Exception e) {
                logger.error("操作失败", e);
                return new BaseDataResponse(false, e.getMessage());
            }
        } else {
            changeStrategyOnOldModel(newBdCtrl, dataIds);
        }

        // Non-tree calls arrive with allNodes null, so the remaining records are loaded with
        // create org and number, which saveCtrlChangeLog needs.
        if (!isTreeType) {
            String selectProperties = "id,createorg,number";
            QFilter[] filters = {new QFilter(ID, "in", dataIds)};
            allNodes = BusinessDataServiceHelper.load(entityId, selectProperties, filters);
        }

        // The strategy code is logged as its display name through getCtrlName.
        saveCtrlChangeLog(allNodes, String.valueOf(newBdCtrl), useOrgId);
        return response;
    }

    /**
     * Validates a non-tree selection. Every id must exist. All records must share one create org
     * and one strategy, and that create org must be useOrgId. No record may be personalized
     * free-assignment data or already assigned; in the old model, checkFreeAssign also applies.
     * The first failure is returned.
     */
    private BaseDataResponse generalValidate(Set<Long> dataIds, Long useOrgId) {
        String selectFields = selectFields(Arrays.asList(ID, CTRLSTRATEGY, "createorg"));
        QFilter[] filters = {new QFilter(ID, "in", dataIds)};

        DynamicObject[] collection = BusinessDataServiceHelper.load(entityId, selectFields, filters);

        // A size mismatch means some ids were not found. For example, three ids with two loaded
        // rows fails here with "data does not exist".
        if (collection == null || collection.length == 0 || collection.length != dataIds.size()) {
            return new BaseDataResponse(false, ResManager.loadKDString("数据不存在。", "ChangeCtrlStrategyService_0", SYSTEM_TYPE));
        }

        // The first record supplies the reference strategy and create org. A mixed selection fails
        // at the first record that differs.
        String ctrlStrategy = collection[0].getString(CTRLSTRATEGY);
        Long createOrgId = getCreateOrgId(collection[0]);

        Map<Long, String> idNumberMap = new HashMap<>(collection.length);

        for (DynamicObject dynamicObject : collection) {
            Long orgId = getCreateOrgId(dynamicObject);
            String number = dynamicObject.getString(numberField);
            if(!orgId.equals(createOrgId)) {
                return new BaseDataResponse(false, ResManager.loadKDString("创建组织相同的数据才能变更控制策略。", "ChangeCtrlStrategyService_1", SYSTEM_TYPE));
            }

            if (!ctrlStrategy.equals(dynamicObject.getString(CTRLSTRATEGY))) {
                return new BaseDataResponse(false, ResManager.loadKDString("“控制策略”相同的数据才能变更控制策略。", "ChangeCtrlStrategyService_2", SYSTEM_TYPE));
            }

            // The org name is loaded only for the message; if the org is not found the name is
            // left empty.
            if( !orgId.equals(useOrgId)) {
                DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY, new QFilter[]{new QFilter(ID, "=", useOrgId)});
                String msgName = "";
                if(view != null) {
                    msgName = view.getString("name");
                }
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%1$s：组织“%2$s”不是基础数据的创建组织，不允许变更控制策略。", "ChangeCtrlStrategyService_3", SYSTEM_TYPE), number, msgName));
            }

            String strategy = dynamicObject.getString(CTRLSTRATEGY);

            Long masterId = dynamicObject.getLong(masterIdPropName);
            Long dataId = dynamicObject.getLong(ID);
            // A free-assignment record whose id differs from its master id is a personalized copy
            // and cannot be changed.
            if ("2".equals(strategy)&& !dataId.equals(masterId)) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%1$s：“自由分配”的个性化数据不允许变更控制策略。", "ChangeCtrlStrategyService_4", SYSTEM_TYPE), number));
            }

            idNumberMap.put((Long) dynamicObject.getPkValue(), number);
        }

        // New-model entities check assignments through BaseDataAssignService using useOrgId and
        // the shared strategy. Old-model entities query the use-registration table.
        if (BaseDataCommonService.isNewModel(entityId)) {
            return assignValidate(useOrgId, ctrlStrategy, idNumberMap);
        }

        // Only one assigned row is returned, and its data id is mapped back to a number for the
        // message.
        List<Map<String, Long>> assignResults = getAssignResult(dataIds);
        if (!assignResults.isEmpty()) {
            Map<String, Long> resultMap = assignResults.get(0);
            String number = idNumberMap.get(resultMap.get(KEY_DATA_ID));
            return new BaseDataResponse(false, String.format(ResManager.loadKDString("%1$s：已分配的基础数据不允许变更控制策略。", "ChangeCtrlStrategyService_5", SYSTEM_TYPE), number));
        } else {
            // Old-model data with no assignment gets a second pass over the same ids in
            // checkFreeAssign; here only its non-tree rule applies.
            return checkFreeAssign(new ArrayList<>(dataIds));
        }

    }

    /**
     * Validates a tree selection using only the selected nodes. Level-1 nodes are roots, and their
     * long numbers form the reference set. The checks then run in a fixed order, and the first
     * failing one decides the response.
     */
    private BaseDataResponse treeValidate(Set<Long> dataIds, Long useOrgId) {
        String selectProperties = "id, ctrlstrategy, createOrg," + masterIdPropName + ",number,level,longnumber";
        QFilter[] filters = {new QFilter(ID, "in", dataIds)};

        DynamicObject[] nodes = BusinessDataServiceHelper.load(entityId, selectProperties, filters);


        Map<Long, Set<Long>> rootNodeMap = new HashMap<>(dataIds.size());
        Set<String> longNumbers = new HashSet<>(16);
        for (DynamicObject obj : nodes) {
            int level = obj.getInt("level");
            Long dataId = obj.getLong("id");
            String longNumber = obj.getString("longnumber");
            String number = obj.getString("number");

            // Levels and long numbers are checked first because later steps derive each node's
            // root from them.
            if (level == 0) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：级次不能为0。", "ChangeCtrlStrategyService_23", SYSTEM_TYPE), number));
            }

            if ( StringUtils.isEmpty(longNumber) ) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：长编码不能为空。", "ChangeCtrlStrategyService_24", SYSTEM_TYPE), number));
            }

            // Each level-1 node's long number is collected so that checkAllRootSelected can match
            // non-root nodes against the selected roots.
            if (1 == level) {
                Set<Long> childs = rootNodeMap.get(dataId);
                if (null == childs) {
                    childs = new HashSet<>(16);
                }
                childs.add(dataId);
                rootNodeMap.put(dataId, childs);
                longNumbers.add(longNumber);
            }
        }

        // Order of checks: every node's root is selected; the roots' create org equals useOrgId;
        // the roots share one strategy; no root is personalized; no root is assigned; no
        // free-assignment or private data exists below the selection.
        BaseDataResponse response = checkAllRootSelected(longNumbers, nodes);
        if (!response.isSuccess()) {
            return response;
        }

        response = isCurrentUseOrg(nodes, useOrgId);
        if (!response.isSuccess()) {
            return response;
        }

        response = isTheSameCtrlStrategy(nodes);
        if (!response.isSuccess()) {
            return response;
        }

        response = isRootNodeIdentify(nodes);
        if (!response.isSuccess()) {
            return response;
        }

        response = isRootNodeAssign(nodes);
        if (!response.isSuccess()) {
            return response;
        }

        // Unlike the earlier checks, this one expands the selection to descendant nodes.
        response = checkHaveFreeIdentifyOrPrivate(new ArrayList<>(dataIds));
        if (!response.isSuccess()) {
            return response;
        }
        return new BaseDataResponse(true, "");
    }


    /**
     * First validation stage: resolves appId, rejects empty parameters and unknown strategy codes,
     * checks function permission, requires a control view and applies data rules. It stops at the
     * first failure.
     */
    private BaseDataResponse preValidate(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId) {
        // A null appId is looked up from entity metadata. If it is still null, paramIsNotNull
        // rejects the request.
        appId = null != appId ? appId : getAppId(entityId);

        BaseDataResponse paramValidateResponse = paramIsNotNull(dataIds, ctrlStrategy, appId, useOrgId);
        if (!paramValidateResponse.isSuccess()){
            return paramValidateResponse;
        }

        // 入参验证
        boolean isCtrlStrategyCorrect = isCtrlStrategyExist(ctrlStrategy);
        if( !isCtrlStrategyCorrect ) {
            return new BaseDataResponse(false, "ctrlStrategy is not exist");
        }

        // 功能权限校验
        long userId = RequestContext.get().getCurrUserId();
        // A result of 0 is treated as having no permission for this org, app, entity and item. The
        // form caption names the entity in the message.
        if( PermissionServiceHelper.checkPermission(userId, "DIM_ORG", useOrgId, appId, entityId, BD_CTRL_CHANGE_PERMITERM) == 0 ) {
            String caption = FormMetadataCache.getFormConfig(entityId).getCaption().getLocaleValue();
            return new BaseDataResponse(false, String.format(ResManager.loadKDString("您没有“%s”的“变更控制策略”操作的功能权限。", "ChangeCtrlStrategyService_6", SYSTEM_TYPE), caption));
        }

        // 控制策略设置数据是否存在
        if (!checkHaveConfigOfCtrlStrategy()) {
            return new BaseDataResponse(false, ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", "ChangeCtrlStrategyService_7", SYSTEM_TYPE));
        }

        // 数据权限校验
        BaseDataResponse response = checkDataRule(useOrgId, appId, new ArrayList<>(dataIds));
        // Records outside the user's data rule are reported together, one line each.
        if (!response.isSuccess()) {
            return response;
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * Returns the app id from the entity metadata, or null when the entity id or its metadata is
     * missing.
     */
    private String getAppId(String entityId) {
        if (null != entityId) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            return null != mainEntityType ? mainEntityType.getAppId() : null;
        }
        return null;
    }

    /**
     * Checks the inputs in a fixed order and reports only the first empty one. For example, empty
     * dataIds together with a null useOrgId gives "dataIds is empty".
     */
    private BaseDataResponse paramIsNotNull(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId) {
        BaseDataResponse response = new BaseDataResponse(false, "");
        if (null == entityId) {
            response.setErrorMsg("entityId is empty");
        } else if (CollectionUtils.isEmpty(dataIds)) {
            response.setErrorMsg("dataIds is empty");
        } else if (StringUtils.isEmpty(ctrlStrategy)) {
            response.setErrorMsg("ctrlStrategy is empty");
        } else if (null == appId) {
            response.setErrorMsg("appId is empty");
        } else if (null == useOrgId) {
            response.setErrorMsg("useOrgId is empty");
        } else {
            response.setSuccess(true);
        }
        return response;
    }

    /**
     * A strategy change requires a control view configured for the entity; clearCacheCuShare
     * depends on the same view.
     */
    private boolean checkHaveConfigOfCtrlStrategy() {
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entityId);
        return null != view;
    }

    /**
     * Only the five codes that getCtrlName names are accepted; any other code such as "3" fails. A
     * null code never reaches this switch because paramIsNotNull rejects it first.
     */
    private boolean isCtrlStrategyExist(String ctrlStrategy) {
        switch (ctrlStrategy){
            case "1" :
            case "2" :
            case "5" :
            case "6" :
            case "7" : {
                return true;
            }
            default: return false;
        }
    }
    /**
     * Requires at least one selected root and requires every non-root node to descend from a
     * selected root. All offending numbers are listed, one per line.
     */
    private BaseDataResponse checkAllRootSelected(Set<String> longNumbers, DynamicObject[] nodes) {
        String errorMsg = ResManager.loadKDString("变更控制策略只支持从一级资料变更。", "ChangeCtrlStrategyService_8", SYSTEM_TYPE);

        if ( kd.bos.orm.util.CollectionUtils.isEmpty(longNumbers)){
            return new BaseDataResponse(false, errorMsg);
        }

        boolean isAllContainRoot = true;
        StringBuilder noticeMsg = new StringBuilder();
        // nodes is non-empty here because longNumbers was filled from it. The delimiter comes from
        // the entity of the first node.
        String longNumberDLM = BaseDataCommonService.getLongNumberDLM(nodes[0].getDataEntityType().getName());
        for (DynamicObject obj : nodes) {
            int level = obj.getInt("level");
            String longNumber = obj.getString("longnumber");
            String number = obj.getString("number");
            if (1 != level) {
                // The root is the long number up to the first delimiter; for example, with "." as
                // delimiter, "01.02.03" gives "01". This relies on every non-root long number
                // containing the delimiter.
                String rootLongNumber = longNumber.substring(0, longNumber.indexOf(longNumberDLM));
                if (!longNumbers.contains(rootLongNumber)) {
                    isAllContainRoot = false;
                    noticeMsg.append(number).append(":");
                    noticeMsg.append(ResManager.loadKDString("变更控制策略只支持从一级资料变更。", "ChangeCtrlStrategyService_8", SYSTEM_TYPE));
                    noticeMsg.append("\n");
                }
            }
        }

        if (!isAllContainRoot) {
            return new BaseDataResponse(false,noticeMsg.toString());
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * Every root's create org must equal useOrgId. The first root that differs is reported with
     * its number.
     */
    private BaseDataResponse isCurrentUseOrg(DynamicObject[] nodes, Long useOrgId) {
        for (DynamicObject obj : nodes) {
            long level = obj.getLong("level");
            boolean isRootNode = 1L == level;
            if (isRootNode) {
                Long createOrgId;
                // The create org may be a loaded reference or a raw id. Anything else becomes 0,
                // which fails unless useOrgId is 0.
                if (obj.get("createorg") instanceof DynamicObject) {
                    createOrgId = (Long) obj.getDynamicObject("createorg").getPkValue();
                } else if (obj.get("createorg") instanceof Long) {
                    createOrgId = (Long) obj.get("createorg");
                } else {
                    createOrgId = 0L;
                }
                if (!createOrgId.equals(useOrgId)) {
                    String number = obj.getString("number");
                    return new BaseDataResponse(false, number + "："+ String.format(ResManager.loadKDString("使用组织与%s相同时才能变更控制策略。", "ChangeCtrlStrategyService_9", SYSTEM_TYPE), ResManager.loadKDString("创建组织", "ChangeCtrlStrategyService_10", SYSTEM_TYPE)));
                }
            }
        }
        return new BaseDataResponse(true, "");
    }


    /**
     * The reference strategy comes from nodes[0], which may not be a root. Only roots are
     * compared, so the first root with a different strategy fails.
     */
    private BaseDataResponse isTheSameCtrlStrategy(DynamicObject[] nodes) {
        String ctrlStrategy = nodes[0].getString(CTRLSTRATEGY);
        for (DynamicObject obj : nodes) {
            long level = obj.getLong("level");
            boolean isRootNode = 1L == level;
            String tempCtrlStrategy = obj.getString(CTRLSTRATEGY);
            if (isRootNode && !tempCtrlStrategy.equals(ctrlStrategy)) {
                return new BaseDataResponse(false, ResManager.loadKDString("“控制策略”相同的数据才能变更控制策略。", "ChangeCtrlStrategyService_2", SYSTEM_TYPE));
            }
        }
        return new BaseDataResponse(true, "");

    }

    /**
     * Rejects a root whose id differs from its master id when its strategy is step-by-step or free
     * assignment. Personalized roots with other strategies pass this check.
     */
    private BaseDataResponse isRootNodeIdentify(DynamicObject[] treeNodes) {

        for (DynamicObject obj : treeNodes) {
            long level = obj.getLong("level");
            boolean isRootNode = 1L == level;
            if (isRootNode) {
                Long masterId = obj.getLong(masterIdPropName);
                String ctrlStrategy = obj.getString(CTRLSTRATEGY);
                boolean isCuAssignType = "1".equals(ctrlStrategy);
                boolean isAssignType = "2".equals(ctrlStrategy);
                Long dataId = obj.getLong(ID);
                if(!dataId.equals(masterId)) {
                    if(isCuAssignType) {
                        return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：当前资料逐级分配的个性化数据，不允许变更控制策略。", "ChangeCtrlStrategyService_11", SYSTEM_TYPE), obj.get(NUMBER)));
                    } else if(isAssignType) {
                        return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：当前资料自由分配的个性化数据，不允许变更控制策略。", "ChangeCtrlStrategyService_12", SYSTEM_TYPE), obj.get(NUMBER)));
                    }
                }
            }
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * Collects the roots with step-by-step or free-assignment strategy and fails if any of them is
     * already assigned. The new model uses the assignment service and the old model uses the
     * registration table.
     */
    private BaseDataResponse isRootNodeAssign(DynamicObject[] nodes) {
        boolean isNewModel = BaseDataCommonService.isNewModel(entityId);
        Map<Long, String> idNumberMap = new HashMap<>(nodes.length);
        Set<Long> dataIds = new HashSet<>(nodes.length);

        for (DynamicObject obj : nodes) {
            long level = obj.getLong("level");
            boolean isRootNode = 1L == level;
            String ctrlStrategy = obj.getString(CTRLSTRATEGY);
            boolean isTypeOfAssign = "1".equals(ctrlStrategy)
                    || "2".equals(ctrlStrategy);
            if (isRootNode && isTypeOfAssign) {
                Long id = obj.getLong(ID);
                dataIds.add(id);
                String number = obj.getString(NUMBER);
                idNumberMap.put(id, number);
            }
        }

        if (isNewModel) {
            // The strategy and create org are taken from the first node, relying on the earlier
            // checks that the roots share a strategy and a create org equal to useOrgId.
            String ctrlStrategy = nodes[0].getString(CTRLSTRATEGY);
            Long useOrgId = nodes[0].getLong(CREATEORG_ID);
            return assignValidateOnNewModel(useOrgId, ctrlStrategy, idNumberMap);
        }

        List<Map<String, Long>> assignResults = getAssignResult(dataIds);
        if (!assignResults.isEmpty()) {
            Map<String, Long> resultMap = assignResults.get(0);
            String number = idNumberMap.get(resultMap.get(KEY_DATA_ID));
            return new BaseDataResponse(false, String.format(ResManager.loadKDString("%1$s：已分配的基础数据不允许变更控制策略。", "ChangeCtrlStrategyService_5", SYSTEM_TYPE), number));
        }
        return new BaseDataResponse(true, "");

    }

    /**
     * 查询使用登记表中已分配的记录，最多返回一条
     */
    private List<Map<String, Long>> getAssignResult(Set<Long> dataIds) {
        // An empty set returns an empty list without querying, for example when no root uses an
        // assignment strategy.
        if (CollectionUtils.isEmpty(dataIds)) {
            return new ArrayList<>(1);
        }

        IDataEntityType dt = ORM.create().getDataEntityType(entityId);
        String dataTableName = dt.getAlias();
        // The use-registration table name is the entity table alias plus "UseReg".
        String dataTableUseName = dataTableName + BASEDATAUSEREGSUFFIX;

        SqlBuilder sbd = new SqlBuilder();

        sbd.append("SELECT  mu.fuseorgid uoid,mu.fcreateorgid coid,mu.fdataid from ").append(dataTableUseName).append(" mu ");

        sbd.append("where ").appendIn("mu.fdataid", new ArrayList<>(dataIds));
        // Only assigned rows are matched, and the callback reads at most one row, because a single
        // example is enough for the error message.
        sbd.append(" and mu.FisAssign = '1' ");

        return DB.query(DBRoute.of(dt.getDBRouteKey()), sbd, rs -> {
            List<Map<String, Long>> tempList = new ArrayList<>(1);
            if (rs.next()) {
                Map<String, Long> tempResult = new HashMap<>(3);
                tempResult.put(KEY_USE_ORG, rs.getLong(1));
                tempResult.put(KEY_CREATE_ORG, rs.getLong(2));
                tempResult.put(KEY_DATA_ID, rs.getLong(3));
                tempList.add(tempResult);
                return tempList;
            }
            return tempList;
        });

    }

    /**
     * Any exception while reading assignments becomes a failure, so the change is blocked when the
     * assignment state is unknown.
     */
    private BaseDataResponse assignValidateOnNewModel(Long orgId, String ctrlStrategy, Map<Long, String> idNumberMap) {
        Set<Long> alreadyAssignDataIds;
        try {
            alreadyAssignDataIds = getAssignDataIds(orgId, ctrlStrategy, new HashSet<>(idNumberMap.keySet()));
        } catch (Exception e) {
            logger.error("从位图数据中获取已分配情况异常", e);
            return new BaseDataResponse(false, ResManager.loadKDString("查询已分配情况异常，暂时无法进行管控策略变更。", "ChangeCtrlStrategyService_13", SYSTEM_TYPE));
        }

        if (kd.bos.orm.util.CollectionUtils.isEmpty(alreadyAssignDataIds)) {
            return new BaseDataResponse(true, "");
        }

        // Only one assigned record is reported; which one depends on the iteration order of the
        // returned set.
        Long dataId = new ArrayList<>(alreadyAssignDataIds).get(0);
        String number = idNumberMap.get(dataId);
        String msg = String.format(ResManager.loadKDString("%1$s：已分配的基础数据不允许变更控制策略。", "ChangeCtrlStrategyService_5", SYSTEM_TYPE), number);
        return new BaseDataResponse(false, msg);
    }

    /**
     * Step-by-step data asks for assignments to direct subordinates and free-assignment data asks
     * for all assignments. Other strategies return an empty set, so nothing counts as assigned.
     */
    private Set<Long> getAssignDataIds(Long orgId, String ctrlStrategy, Set<Long> dataIds) throws Exception {
        Set<Long> alreadyAssignDataIds = Collections.emptySet();
        if("1".equals(ctrlStrategy)) {
            alreadyAssignDataIds = new BaseDataAssignService(entityId).getAssignToDirectSubChildData(dataIds, orgId);
        } else if("2".equals(ctrlStrategy)) {
            alreadyAssignDataIds = new BaseDataAssignService(entityId).getAllAssignTypeData(dataIds, orgId);
        }
        return alreadyAssignDataIds;
    }

    /**
     * Fails if any returned node has the free-assignment strategy, or if a level-1 node has the
     * private strategy. The message names the node's root long number.
     */
    private BaseDataResponse checkHaveFreeIdentifyOrPrivate(List<Long> ids) {
        // This quick probe checks the whole table, so the descendant query runs only when such
        // rows exist somewhere.
        if (!haveFreeAssignOrPrivate()) {
            return new BaseDataResponse(true, "");
        }
        TreeBaseDataCommonService treeService = new TreeBaseDataCommonService(entityId);
        List<String> selectFields = Arrays.asList(CTRLSTRATEGY, LONGNUMBER, LEVEL);
        List<DynamicObject> childNodes = treeService.getChildNodesByParentIds(ids, null, selectFields, true);
        StringBuilder noticeMsg = new StringBuilder();
        String longNumberDLM = BaseDataCommonService.getLongNumberDLM(entityId);
        for (DynamicObject obj : childNodes) {
            String ctrlStrategy = obj.getString(CTRLSTRATEGY);
            String longNumber = obj.getString(LONGNUMBER);
            String rootLongNumber = obj.getString(NUMBER);
            // The text before the first delimiter is the node's root long number, which is used in
            // the message.
            if (StringUtils.isNotEmpty(longNumber) && longNumber.contains(longNumberDLM)) {
                rootLongNumber = longNumber.substring(0, longNumber.indexOf(longNumberDLM));
            }
            // Free assignment fails at any level. Private data fails only at level 1, so private
            // nodes below a root are accepted.
            switch (ctrlStrategy) {
                case "2": {
                    noticeMsg.append(String.format(ResManager.loadKDString("%s：当前资料或者下级资料存在策略为自由分配的数据，不支持变更控制策略。", "ChangeCtrlStrategyService_15", SYSTEM_TYPE), rootLongNumber));
                    return new BaseDataResponse(false, noticeMsg.toString());
                }
                case "7": {
                    long level = obj.getLong(LEVEL);
                    if (1L == level) {
                        return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：“私有型”数据不允许变更控制策略。", "ChangeCtrlStrategyService_16", SYSTEM_TYPE), rootLongNumber));
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * Queries the entire entity table, not just the selection, and returns true as soon as one row
     * with strategy "2" or "7" exists.
     */
    private boolean haveFreeAssignOrPrivate() {
        IDataEntityType dt = ORM.create().getDataEntityType(entityId);
        String dataTableName = dt.getAlias();
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select fid,fctrlstrategy from ").append(dataTableName).append(" where ");
        sbd.append(String.format("fctrlstrategy = '%s'", "2"));
        sbd.append(String.format(" or fctrlstrategy = '%s'", "7"));

        return DB.query(DBRoute.of(dt.getDBRouteKey()), sbd, rs -> {
            if (rs.next()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });
    }

    /**
     * Same logic as assignValidateOnNewModel; generalValidate calls it with useOrgId as the org
     * whose assignments are checked.
     */
    private BaseDataResponse assignValidate(Long orgId, String ctrlStrategy, Map<Long, String> idNumberMap) {
        Set<Long> alreadyAssignDataIds;
        try {
            alreadyAssignDataIds = getAssignDataIds(orgId, ctrlStrategy, new HashSet<>(idNumberMap.keySet()));
        } catch (Exception e) {
            logger.error("从位图数据中获取已分配情况异常", e);
            return new BaseDataResponse(false, ResManager.loadKDString("查询已分配情况异常，暂时无法进行管控策略变更。", "ChangeCtrlStrategyService_13", SYSTEM_TYPE));
        }

        if (kd.bos.orm.util.CollectionUtils.isEmpty(alreadyAssignDataIds)) {
            return new BaseDataResponse(true, "");
        }

        Long dataId = new ArrayList<>(alreadyAssignDataIds).get(0);
        String number = idNumberMap.get(dataId);
        String msg = String.format(ResManager.loadKDString("%1$s：已分配的基础数据不允许变更控制策略。", "ChangeCtrlStrategyService_5", SYSTEM_TYPE), number);
        return new BaseDataResponse(false, msg);
    }

    /**
     * Fails with one line for each requested record that falls outside the user's data rule for
     * this operation and org.
     */
    private BaseDataResponse checkDataRule(
            Long useOrgId, String appId, List<Long> dataIds) {

        // A null filter means no data rule applies, so every record passes.
        QFilter dataRuleFilter = getDataRuleFilter(appId, Collections.singletonList(useOrgId));
        if (null == dataRuleFilter) {
            return new BaseDataResponse(true, "");
        }

        // 匹配数据权限，查询出所有可以处理的数据的id。
        Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter);

        // 遍历所有数据，如果有不匹配数据权限的数据，进行提示。
        QFilter filter = new QFilter(ID, "in", dataIds);
        // Every requested record is checked, so the user sees all the records they lack rights to
        // in one message.
        DynamicObjectCollection doc = QueryServiceHelper.query(entityId, "id,number", filter.toArray());
        List<String> messages = new ArrayList<>(10);
        String opMsg = ResManager.loadKDString("变更控制策略", "ChangeCtrlStrategyService_17", SYSTEM_TYPE);
        for (DynamicObject data : doc) {
            long dataId = data.getLong(ID);
            if (idsMatchDataRule.contains(dataId)) {
                continue;
            }
            String number = data.getString(NUMBER);
            String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。", "ChangeCtrlStrategyService_18", SYSTEM_TYPE);
            msg = String.format(msg, number, opMsg);
            messages.add(msg);
        }

        if (!messages.isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner("\n");
            messages.forEach(stringJoiner::add);
            return new BaseDataResponse(false, stringJoiner.toString());
        }

        return new BaseDataResponse(true, "");
    }

    /**
     * Asks the permission service for the current user's data-rule filter for this app, entity,
     * permission item and org list; the result may be null.
     */
    private QFilter getDataRuleFilter(String appId, List<Long> orgIds) {
        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        return service.getDataRuleWithoutDim(currUserId, appId,
                entityId, BD_CTRL_CHANGE_PERMITERM, orgIds);
    }

    /**
     * Returns the ids of all entity records that match the filter, not only the requested ones;
     * callers test membership against this set.
     */
    private Set<Long> selectMatchDataRuleIds(QFilter dataRuleFilter) {
        DynamicObjectCollection doc = QueryServiceHelper.query(entityId, "id", new QFilter[]{dataRuleFilter});
        return doc.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }


    /**
     * Old-model pass over personalized and private data. Tree entities reject personalized
     * step-by-step or free-assignment records, and also private records. Other entities reject
     * only personalized free-assignment records.
     */
    private BaseDataResponse checkFreeAssign(List<Long> ids) {
        String selectFields;
        boolean isMaterialInfo = false;
        // When the master-id property is not "masterid", the display number is read through
        // masterid.number.
        if ( !"masterid".equals(masterIdPropName)) {
            selectFields = "id,number," + masterIdPropName + ",ctrlstrategy,masterid.number";
            isMaterialInfo = true;
        } else {
            selectFields = "id,number," + masterIdPropName + ",ctrlstrategy";
        }
        ORM orm = ORM.create();

        QFilter filter = new QFilter(ID, "in", ids);
        QFilter[] filters = {filter};

        List<DynamicObject> list = orm.query(entityId, selectFields, filters);

        boolean isTreeType = BaseDataCommonService.isTreeType(entityId);
        for (DynamicObject obj : list) {
            // Ids are compared as strings; equal strings mean the record is its own master and not
            // a personalized copy.
            String id = obj.get(ID).toString();
            String masterId = obj.get(masterIdPropName).toString();
            String ctrlStrategy = obj.get(CTRLSTRATEGY).toString();

            if(isTreeType) {
                boolean checkIdentify = (ctrlStrategy.equals("2")
                        || ctrlStrategy.equals("1")) && !masterId.equals(id);
                if (checkIdentify) {
                    StringBuilder noticeMsg = new StringBuilder();
                    Object number = isMaterialInfo ? obj.get("masterid.number") : obj.get(NUMBER);
                    noticeMsg.append(number).append("：");
                    if (ctrlStrategy.equals("2")) {
                        noticeMsg.append(ResManager.loadKDString("自由分配的个性化数据不允许变更控制策略。", "ChangeCtrlStrategyService_19", SYSTEM_TYPE));
                    } else {
                        noticeMsg.append(ResManager.loadKDString("逐级分配的个性化数据不允许变更控制策略。", "ChangeCtrlStrategyService_20", SYSTEM_TYPE));
                    }
                    return new BaseDataResponse(false, noticeMsg.toString());

                } else if (ctrlStrategy.equals("7")) {
                    return new BaseDataResponse(false, ResManager.loadKDString("“私有型”数据不允许变更控制策略。", "ChangeCtrlStrategyService_21", SYSTEM_TYPE));
                }
            } else {
                boolean checkIdentify = ctrlStrategy.equals("2") && !masterId.equals(id);
                if (checkIdentify) {
                    Object number = isMaterialInfo ? obj.get("masterid.number") : obj.get(NUMBER);
                    return new BaseDataResponse(false, String.format(
                            ResManager.loadKDString("%s：自由分配的个性化数据不允许变更控制策略。", "ChangeCtrlStrategyService_25", SYSTEM_TYPE), number));
                }
            }
        }

        return new BaseDataResponse(true, "");
    }

    /**
     * Puts the master-id property and the number field before the custom fields. For example, with
     * "masterid", "number" and [id, ctrlstrategy, createorg] it returns
     * "masterid,number,id,ctrlstrategy,createorg".
     */
    private String selectFields(List<String> customSelectFields) {
        List<String> selectFields = new ArrayList<>(Arrays.asList(masterIdPropName, numberField));
        selectFields.addAll(customSelectFields);
        return String.join(String.valueOf(','), selectFields);
    }

    /**
     * Returns the create org id whether the field holds a loaded reference or a raw Long, and 0
     * for anything else, including null.
     */
    private Long getCreateOrgId(DynamicObject data) {
        Object createOrg = data.get(CREATEORG);
        if (createOrg instanceof DynamicObject) {
            return (Long) ((DynamicObject) createOrg).getPkValue();
        } else if (createOrg instanceof Long) {
            return  (Long)createOrg;
        }
        return 0L;
    }

    /**
     * Builds an operation log entry from the current request context. When opOrg is null, the
     * context org is used.
     */
    private AppLogInfo buildAppLogInfo(Date opTime, Long opOrg, String opName, String appId, String des) {
        RequestContext context = RequestContext.get();
        Long userId = context.getCurrUserId();
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(userId);
        if (opOrg == null) {
            appLogInfo.setOrgID(context.getOrgId());
        } else {
            appLogInfo.setOrgID(opOrg);
        }
        appLogInfo.setClientIP(context.getLoginIP());
        appLogInfo.setClientType(context.getClient());
        appLogInfo.setClientName(context.getClient());
        appLogInfo.setAccountId(context.getAccountId());
        appLogInfo.setTenantId(context.getTenantId());
        appLogInfo.setLanguage(context.getLang().name());
        appLogInfo.setOpTime(opTime);
        appLogInfo.setOpName(opName);
        appLogInfo.setBizObjID(entityId);
        appLogInfo.setBizAppID(appId);
        appLogInfo.setOpDescription(des);
        return appLogInfo;
    }

    /**
     * Writes one operation log entry for each changed record, describing its create org number,
     * its own number and the new strategy name. Any exception is logged and swallowed, so a
     * logging failure never fails a change that has already been written.
     */
    private void saveCtrlChangeLog(DynamicObject[] objs, String newBdCtrl, Long useOrgId) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
            String appNumber = met.getBizAppNumber();
            String appId = null;
            // The app id is resolved from the app number, falling back to the metadata app id if
            // that lookup throws. It stays null when the app number is blank.
            if (!StringUtils.isBlank(appNumber)) {
                try {
                    appId = AppMetadataCache.getAppInfo(appNumber).getId();

                } catch (Exception ex) {
                    appId = met.getAppId();
                }
            }
            String ctrlName = getCtrlName(newBdCtrl);
            List<AppLogInfo> bdCtrlLogs = new ArrayList<>(objs.length);
            for (DynamicObject obj : objs) {
                // The cast requires createorg to be loaded as a reference object; a failed cast
                // lands in the catch below.
                DynamicObject createOrg = (DynamicObject) obj.get(CREATEORG);
                String msg = ResManager.loadKDString("组织(编码)：%1$s,变更数据(编码)：%2$s,控制策略为：%3$s。", "ChangeCtrlStrategyService_27", SYSTEM_TYPE);
                String desc = String.format(msg, createOrg.getString(NUMBER), obj.getString(NUMBER), ctrlName);
                AppLogInfo appLogInfo = buildAppLogInfo(new Date(), useOrgId, "bdctrlchange", appId, desc);
                bdCtrlLogs.add(appLogInfo);
            }
            LogServiceHelper.addBatchLog(bdCtrlLogs);
        } catch (Exception e) {
            logger.error("saveCtrlChangeLog error:", e);
        }
    }

    /**
     * Maps a strategy code to its localized display name. Unknown codes return an empty string.
     */
    private String getCtrlName(String newBdCtrl) {
        switch (newBdCtrl){
            case "1" : {
                return ResManager.loadKDString("逐级分配", "ChangeCtrlStrategyService_29", SYSTEM_TYPE);
            }case "2" : {
                return ResManager.loadKDString("自由分配", "ChangeCtrlStrategyService_30", SYSTEM_TYPE);
            }case "5" : {
                return ResManager.loadKDString("全局共享", "ChangeCtrlStrategyService_31", SYSTEM_TYPE);
            }case "6" : {
                return ResManager.loadKDString("管控范围共享", "ChangeCtrlStrategyService_32", SYSTEM_TYPE);
            }case "7" : {
                return ResManager.loadKDString("私有", "ChangeCtrlStrategyService_33", SYSTEM_TYPE);
            }default: return "";
        }
    }


    /**
     * Groups the nodes by root long number and requires every group to share one create org.
     * Groups that fail have all their ids removed from ids, and the call fails listing their
     * roots. For example, root A created by org 100 with a child created by org 200 removes both
     * and reports A.
     */
    private BaseDataResponse isAllModifiable(Object newBdCtrl, List<Long> ids, DynamicObject[] allChilds) {
        // Step-by-step assignment passes without grouping; the message below says only that
        // strategy is supported when create orgs differ.
        if (newBdCtrl.equals("1")) {
            return new BaseDataResponse(true, "");
        }
        String longNumberDLM = BaseDataCommonService.getLongNumberDLM(allChilds[0].getDataEntityType().getName());
        // 将所有选中的数据分别按照一级资料分组
        Map<String, List<DynamicObject>> longNumberDataIdMap = new HashMap<>(16);
        // A level-1 node is keyed by its own long number and other nodes by the prefix before the
        // first delimiter. Nodes without a delimiter share the null key.
        for (DynamicObject obj : allChilds) {
            String longNumber = obj.getString(LONGNUMBER);
            String rootLongNumber = null;
            int level = obj.getInt(LEVEL);
            if (1 == level) {
                rootLongNumber = longNumber;
            } else if (longNumber.contains(longNumberDLM)) {
                rootLongNumber = longNumber.substring(0, longNumber.indexOf(longNumberDLM));
            }
            List<DynamicObject> dataIds = longNumberDataIdMap.get(rootLongNumber);
            if (null == dataIds) {
                dataIds = new ArrayList<>(16);
            }
            dataIds.add(obj);
            longNumberDataIdMap.put(rootLongNumber, dataIds);
        }

        // 判断每组是否均为同一组织
        Set<String> unModifiableRootLongNumbers = new HashSet<>(allChilds.length);
        // Each group is checked against its first node's create org; a root already marked is
        // simply added to the set again.
        for (DynamicObject obj : allChilds) {
            String longNumber = obj.getString(LONGNUMBER);
            int level = obj.getInt(LEVEL);
            String rootLongNumber = null;
            if (1 == level) {
                rootLongNumber = longNumber;
            } else if (longNumber.contains(longNumberDLM)) {
                rootLongNumber = longNumber.substring(0, longNumber.indexOf(longNumberDLM));
            }

            List<DynamicObject> sameRootLongNumberNodes = longNumberDataIdMap.get(rootLongNumber);
            if (kd.bos.orm.util.CollectionUtils.isEmpty(sameRootLongNumberNodes)) {
                continue;
            }

            Long createOrgId = sameRootLongNumberNodes.get(0).getLong(CREATEORG_ID);

            for (DynamicObject node : sameRootLongNumberNodes) {
                if (!createOrgId.equals(node.getLong(CREATEORG_ID))) {
                    unModifiableRootLongNumbers.add(rootLongNumber);
                }
            }
        }

        // Ids of failing groups are removed from the caller's list before the failure is returned,
        // so that list no longer holds them.
        if (!unModifiableRootLongNumbers.isEmpty()) {
            StringBuilder noticeMsg = new StringBuilder();
            for (String rootLongNumber : unModifiableRootLongNumbers) {
                List<DynamicObject> unModifiableNodes = longNumberDataIdMap.get(rootLongNumber);
                List<Long> unModifiableIds = new ArrayList<>(unModifiableNodes.size());
                unModifiableNodes.forEach(obj -> unModifiableIds.add(obj.getLong(ID)));
                ids.removeAll(unModifiableIds);
                noticeMsg.append(rootLongNumber).append("：");
                noticeMsg.append(ResManager.loadKDString("变更失败，其下级资料的创建组织不同，只支持变更为“逐级分配”。", "ChangeCtrlStrategyService_22", SYSTEM_TYPE)).append("\r\n");
            }
            return new BaseDataResponse(false, noticeMsg.toString());
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * Old-model write path: clears the caches, deletes range and exception rows, saves the new
     * strategy, then deletes use registrations and notifies the change handler.
     */
    private void changeStrategyOnOldModel(Object newBdCtrl, List<Long> ids) {
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(entityId));

        //先清理控制缓存
        clearCache(load);

        // clearCache runs first because it reads the old strategy from the loaded records before
        // they are overwritten below.
        deleteBaseDataUseRange(ids);
        deleteBaseDataExc(ids);

        List<DynamicObject> allChildList = new ArrayList<>(ids.size());
        for (DynamicObject dynamicObject : load) {
            allChildList.add(dynamicObject);
            // Only the strategy field changes; the full records were loaded above so that saving
            // keeps their other values.
            dynamicObject.set(CTRLSTRATEGY, newBdCtrl);
        }
        // Use registrations are removed after the save, and the change handler receives the saved
        // records.
        SaveServiceHelper.save(allChildList.toArray(new DynamicObject[0]));
        handleUseData(allChildList);
    }

    /**
     * Clears control caches according to the first record's old strategy and create org. The local
     * control cache is always cleared, and the shared caches are cleared per strategy type.
     */
    private void clearCache(DynamicObject[] load) {
        DynamicObject dataInfo = load[0];

        String ctrlStrategy = dataInfo.getString(CTRLSTRATEGY);
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        String baseDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
        String entityID = dataInfo.getDataEntityType().getName();
        Long createOrgID = 0L;

        BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();

        if (dataInfo.get(CREATEORG) instanceof DynamicObject) {
            DynamicObject createOrg = (DynamicObject) dataInfo.get(CREATEORG);
            createOrgID = (Long) createOrg.getPkValue();
        } else if (dataInfo.get(CREATEORG) instanceof Long) {
            createOrgID = (Long) dataInfo.get(CREATEORG);
        }

        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        // Global share clears every key with the entity prefix; assignment strategies clear per
        // registered use org; control-scope share clears the orgs under the create org; private
        // clears only the create org.
        if ("5".equals(ctrlStrategy)) {
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityID);
        } else if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {
            clearCacheAssign(baseDataUseRegTableName, load, entityID, type);
        } else if ("6".equals(ctrlStrategy)) {
            clearCacheCuShare(entityID, createOrgID, type);
        } else if ("7".equals(ctrlStrategy)) {
            // Cache keys are the entity id followed by the org id; for example, entity "x" and org
            // 100 give "x100".
            String key = entityID + createOrgID;
            BaseDataCtrlCacheMrg.clearCache(type, key);
            BaseDataCtrlCache.clearBaseDataUseRange(entityID, createOrgID);
        }
    }

    /**
     * Finds the use orgs registered for the given records and clears the cache key and use-range
     * cache of each one.
     */
    private void clearCacheAssign(String baseDataUseRegTableName, DynamicObject[] dataInfos, String entityID, String type) {
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        StringBuilder sb = new StringBuilder();
        Object[] param = new Object[dataInfos.length];
        sb.append("select fuseorgid from ").append(baseDataUseRegTableName)
                .append(" where fdataid in (");

        // One placeholder is added per record with commas between them, so three records produce
        // "( ?, ?, ?)" with three bound ids.
        for (int i = 0; i < dataInfos.length; i++) {
            sb.append(" ?");
            param[i] = dataInfos[i].getPkValue();
            if (i != dataInfos.length - 1) {
                sb.append(",");
            }
        }

        sb.append(")");

        Set<Long> result = DB.query(dbRoute, sb.toString(), param, rs -> {
            Set<Long> set = new HashSet<>(16);
            while (rs.next()) {
                set.add(rs.getLong("fuseorgid"));
            }
            return set;
        });

        // If there are no registrations, there is no org-specific cache to clear.
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        Set<Long> clearOrgSet = new HashSet<>(result.size());
        for (Long org : result) {
            String key = entityID + org;
            BaseDataCtrlCacheMrg.clearCache(type, key);
            clearOrgSet.add(org);
        }
        BaseDataCtrlCache.clearBaseDataUseRange(entityID, clearOrgSet);
    }

    /**
     * Clears the cache keys of the create org and its subordinate orgs within the control view.
     * Nothing is cleared when no view exists.
     */
    private void clearCacheCuShare(String entityID, Long createOrgID, String type) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityID);
        if (null == ctrlView) {
            return;
        }
        List<Long> useOrgList = new ArrayList<>();
        useOrgList.add(createOrgID);
        // The control view's primary key selects the org hierarchy in which the subordinates of
        // the create org are looked up.
        List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs(
                (Long) ctrlView.getPkValue(), useOrgList, true, true);
        List<String> keys = new ArrayList<>(orgList.size());
        for (Long org : orgList) {
            String key = entityID + org;
            keys.add(key);
        }
        if (CollectionUtils.isNotEmpty(keys)) {
            BaseDataCtrlCacheMrg.clearCache(type, keys.toArray(new String[0]));
        }
    }

    /**
     * Deletes the exception-table rows (alias plus "Exc") of the given records.
     */
    private void deleteBaseDataExc(List<Long> dataIDs) {
        try {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityId);
            String baseDataTableName = dt.getAlias();
            String dbRouteKey = dt.getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            String baseDataUseRangeTableName = baseDataTableName + BASEDATAEXCSUFFIX;

            // A null list becomes an empty list.
            List<Object> dataIdList = Optional.ofNullable(dataIDs).orElseGet(Collections::emptyList).stream().map(Object.class::cast).collect(Collectors.toList());
            SqlBuilder sbd = new SqlBuilder();
            sbd.append("delete from " + baseDataUseRangeTableName + " where ");
            sbd.appendIn("fdataid", dataIdList);
            DB.execute(dbRoute, sbd);
        } catch (Exception e) {
            logger.error("deleteBaseDataExc:", e);
            // The exception is logged and rethrown, so the change stops before the strategy is
            // saved.
            throw e;
        }
    }

    /**
     * Deletes the use registrations of the saved records, then calls the base-data control change
     * handler with them.
     */
    private void handleUseData(List<DynamicObject> saveData) {
        DynamicObject dataInfo = saveData.get(0);
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        String baseDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
        String entityID = dataInfo.getDataEntityType().getName();
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        SqlBuilder sbd = new SqlBuilder();
        sbd.append("delete from ").append(baseDataUseRegTableName).append(" where ");
        List<Object> dataIds = saveData.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        sbd.appendIn("fdataid", dataIds);
        // The delete runs in its own new transaction. On failure it is rolled back and the
        // exception propagates, so the change handler is not called.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DB.execute(dbRoute, sbd);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }

        BaseDataServiceHelper.baseDataCtrlChangeHandler(saveData);

    }

    /**
     * Deletes the use-range rows (alias plus "_U") of the given records. Failures are logged and
     * rethrown, which stops the old-model path before its save.
     */
    private void deleteBaseDataUseRange(List<Long> dataIDs) {
        try {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityId);
            String baseDataTableName = dt.getAlias();
            String dbRouteKey = dt.getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            String baseDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

            List<Object> dataIdList = Optional.ofNullable(dataIDs).orElseGet(Collections::emptyList).stream().map(Object.class::cast).collect(Collectors.toList());
            SqlBuilder sbd = new SqlBuilder();
            sbd.append("delete from ").append(baseDataUseRangeTableName).append(" where ");
            sbd.appendIn("fdataid", dataIdList);
            DB.execute(dbRoute, sbd);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }


    private static final Log logger = LogFactory.getLog(ChangeCtrlStrategyService.class);
    /**
     * Resource project name passed to every ResManager lookup in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";


    private static final String CREATEORG = "createorg";
    private static final String NUMBER = "number";
    private static final String MASTERID_NUMBER = "masterid.number";

    private static final String LONGNUMBER = "longnumber";
    private static final String LEVEL = "level";


    private static final String ORG_ENTITY = "bos_org";
    private static final String ID = "id";

    /**
     * Property path to the create org id; isAllModifiable and isRootNodeAssign read it without
     * loading the org object.
     */
    private static final String CREATEORG_ID = "createorg.id";

    /**
     * Table-name suffixes appended to the entity table alias to reach the use-registration,
     * exception and use-range tables.
     */
    private static final String BASEDATAUSEREGSUFFIX = "UseReg";
    private static final String BASEDATAEXCSUFFIX = "Exc";
    private static final String BASEDATAUSERANGESUFFIX = "_U";

}
