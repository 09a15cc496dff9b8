/*
 * Checks whether a using organization may individualize (personalize) a set of base data records,
 * and returns a BaseDataResponse holding a success flag and error text. validateIndividualize runs
 * a fixed chain of checks. It first checks parameters, control settings, permission and the
 * control view, then loads the records once. It passes that array to the strategy and creation-org
 * check, the already-individualized check, the usage-right check, the duplicate-number check and,
 * for tree types, the leaf check. The chain stops at the first step that fails, so the returned
 * messages come from that step only.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.ext.IndividualizeBusinessService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 校验资料能否个性化。
 * <p>
 * <strong>校验结果中的错误提示信息没有对各个id进行分组。</strong>
 * <br>
 * 将会在{@link #validateIndividualize}中根据情况选择返回
 *
 */
public class BaseDataIndividualizeValidator {

    /**
     * 资料所属的业务组件标识
     */
    static final String SYSTEM_TYPE = "bos-bd-business";
    /**
     * 资料的类型标识，对应业务对象的标识
     */
    protected final String entityId;

    /**
     * 主数据ID字段名
     */
    protected final String masterIdPropName;

    /**
     * 编码字段。
     */
    protected String numberField = "number";

    /**
     * 权限点-个性化
     */
    private static final String PERM_ID_INDIVIDUALIZE = "0DYOW+U/0B9B";

    /**
     * Field paths used in isOrgInCtrlView to filter bos_org_structure rows by control view and by
     * organization.
     */
    private static final String FILED_VIEW_ID = "view.id";

    private static final String FILED_ORG_ID = "org.id";

    /**
     * 初始化，entityId，masterIdPropName
     *
     * @param entityId 资料标识
     * @param masterIdPropName 主数据ID字段名
     */
    public BaseDataIndividualizeValidator(String entityId, String masterIdPropName) {
        this.entityId = entityId;
        this.masterIdPropName = masterIdPropName;
        // For entities whose master ID is of the other type, the number is read through the master
        // reference. Every error message in this class takes its number from numberField.
        if (StringUtils.isNotEmpty(entityId) &&
            BaseDataCommonService.isOtherMasterIdType(entityId)) {
            this.numberField = "masterid.number";
        }
    }

    /**
     * 校验基础资料能否个性化。
     *
     * @param useOrgId 组织ID
     * @param appId 主动调用时需要传当前资料的应用标识；实体类中重写的方法调用时可不传
     * @param dataIds 基础资料ID
     * @return 校验结果
     */
    public BaseDataResponse validateIndividualize(
            final Long useOrgId, final String appId, final Set<Long> dataIds) {
        // The pre-validation response object is kept, and the later void steps write their failure
        // into it.
        BaseDataResponse response = individualizePreValidate(useOrgId, appId, dataIds);
        if (!response.isSuccess()) {
            return response;
        }
        String selectProperties;
        // Tree types also load isLeaf, which the non-assign branch of treeTypeValidate reads from
        // this same array.
        if (BaseDataCommonService.isTreeType(entityId)) {
            selectProperties =
                    "id,createOrg.id,ctrlStrategy,isLeaf,longNumber," + masterIdPropName + ","
                            + numberField;
        } else {
            selectProperties = "id,createOrg.id,ctrlStrategy," + masterIdPropName + ","
                    + numberField;
        }
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", dataIds) };
        DynamicObject[] doc = BusinessDataServiceHelper.load(entityId, selectProperties, filters);

        strategyAndCreateOrgValidate(doc, useOrgId, response, dataIds);
        if (!response.isSuccess()) {
            return response;
        }
        isBaseDataIndividualized(useOrgId, doc, response, dataIds);
        if (!response.isSuccess()) {
            return response;
        }
        isHasRightToUseBaseData(useOrgId, dataIds, doc, response);
        if (!response.isSuccess()) {
            return response;
        }
        // Replaces the response with a new one. On failure it carries a per-record result map, and
        // treeTypeValidate then writes into this new object.
        response = isExistsDuplicatedNumber(useOrgId, dataIds, doc);
        if (!response.isSuccess()) {
            return response;
        }

        // 父子校验
        treeTypeValidate(doc, dataIds, response, useOrgId);
        return response;
    }

    /**
     * 校验基础资料能否个性化。 校验：控制策略以及创建组织
     *
     * @param doc 加载出来的数据
     * @param useOrgId 组织ID
     * @param response 响应结果
     * @param dataIds 基础资料ID
     */
    protected void strategyAndCreateOrgValidate(
            final DynamicObject[] doc, final Long useOrgId, final BaseDataResponse response,
            final Set<Long> dataIds) {
        // A count mismatch means some IDs were not found. For example, asking for {1,2,3} and
        // loading only 2 rows fails here with "data does not exist".
        if (null == doc || doc.length == 0 || doc.length != dataIds.size()) {
            response.setSuccess(false);
            response.setErrorMsg(ResManager.loadKDString("数据不存在。",
                "BaseDataIndividualizeValidator_4", SYSTEM_TYPE));
            return;
        }
        StringBuilder errorMsg = new StringBuilder();
        // The first record's strategy is the reference. Any record with a different strategy stops
        // the method with one message, and messages already collected are dropped.
        String firstCtrlStrategy = doc[0].getString("ctrlstrategy");
        for (DynamicObject obj : doc) {
            if (!firstCtrlStrategy.equals(obj.getString("ctrlstrategy"))) {
                response.setSuccess(false);
                response.setErrorMsg(ResManager.loadKDString("所有数据的“控制策略”相同才能个性化。",
                    "BaseDataIndividualizeValidator_5", SYSTEM_TYPE));
                return;
            }
            String number = obj.getString(numberField);
            Long createOrgId = obj.getLong("createOrg.id");
            // Each record is checked on its own, and its messages accumulate. Data created by the
            // using org itself is rejected. Otherwise only strategy "1" or "2" is accepted.
            if (useOrgId.equals(createOrgId)) {
                errorMsg.append(String.format(
                    ResManager.loadKDString("%1$s：组织不允许个性化自己创建的数据。\n",
                        "BaseDataIndividualizeValidator_10", SYSTEM_TYPE),
                    number));
            } else {
                String ctrlStrategy = obj.getString("ctrlstrategy");
                if (!"1".equals(ctrlStrategy) && !"2".equals(ctrlStrategy)) {
                    errorMsg.append(String.format(
                        ResManager.loadKDString(
                            "%1$s：控制策略是逐级分配、自由分配才能个性化。\n",
                            "BaseDataIndividualizeValidator_8", SYSTEM_TYPE),
                        number));
                }
            }
        }
        // The response is marked failed only if at least one record produced a message.
        if (StringUtils.isNotEmpty(errorMsg.toString())) {
            response.setErrorMsg(errorMsg.toString());
            response.setSuccess(false);
        }
    }

    /**
     * 个性化前校验。
     *
     * @param useOrgId 组织ID
     * @param appId 应用标识
     * @param dataIds 基础资料ID
     * @return 返回校验结果
     */
    private BaseDataResponse individualizePreValidate(final Long useOrgId, final String appId,
            final Set<Long> dataIds) {
        // A null appId falls back to the entity's metadata app ID. If none is found,
        // paramIsNotNull reports "appId is empty".
        String appId1 = null != appId ? appId : getAppId(entityId);
        BaseDataResponse response = paramIsNotNull(useOrgId, appId1, dataIds);
        if (!response.isSuccess()) {
            return response;
        }

        // The checks run in order: controlled base data, not a none-custom entity, operation
        // permission, and org in the control view. The first failure returns a fresh failed
        // response.
        if (Boolean.FALSE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityId))) {
            return new BaseDataResponse(false,
                    ResManager.loadKDString("只有受控基础资料才支持个性化。",
                        "BaseDataIndividualizeValidator_1", SYSTEM_TYPE));
        }
        if (Boolean.TRUE.equals(BaseDataServiceHelper.isNoneCustomEntity(entityId))) {
            return new BaseDataResponse(false, ResManager.loadKDString("该资料类型不能个性化。",
                "BaseDataIndividualizeValidator_2", SYSTEM_TYPE));
        }
        if (!hasOpPerm(useOrgId, appId1)) {
            // The form caption fills the permission message, so the user sees which object lacks
            // the individualize right.
            String caption =
                    FormMetadataCache.getFormConfig(entityId).getCaption().getLocaleValue();
            return new BaseDataResponse(false,
                    String.format(ResManager.loadKDString("您没有“%s”的“个性化”操作的功能权限。",
                        "BaseDataIndividualizeValidator_0", SYSTEM_TYPE),
                        caption));
        }
        if (!isOrgInCtrlView(useOrgId)) {
            return new BaseDataResponse(false, ResManager.loadKDString(
                "该使用组织不是视图上的管控单元。", "BaseDataIndividualizeValidator_3", SYSTEM_TYPE));
        }
        return response;
    }

    /**
     * 是否具有操作权限。
     * 从操作权限点判断
     *
     * @param useOrgId 组织ID
     * @param appId 应用标识
     * @return 是否有权限
     */
    protected boolean hasOpPerm(Long useOrgId, String appId) {
        // Only a permission result of exactly 1 counts as granted. Any other code denies.
        Long userId = RequestContext.get().getCurrUserId();
        int permRes = PermissionServiceHelper.checkPermission(userId, useOrgId, appId, entityId,
                PERM_ID_INDIVIDUALIZE);
        return 1 == permRes;
    }

    /**
     * 根据单据ID获取对应单据的应用标识。
     *
     * @param entityId 资料标识
     * @return 资料所属应用标识
     */
    private String getAppId(String entityId) {
        if (null != entityId) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            // Returns null when no metadata exists for the entity.
            return null != mainEntityType ? mainEntityType.getAppId() : null;
        }
        return null;
    }

    /**
     * 校验是否存在相同编码的数据。
     */
    private BaseDataResponse isExistsDuplicatedNumber(final Long useOrgId, final Set<Long> dataIds,
            final DynamicObject[] dataCol) {
        // The entity's individualize service decides which IDs clash. The response succeeds only
        // when that list is empty.
        IndividualizeBusinessService service =
                BaseDataBusinessServiceUtils.getIndividualizeBusinessService(entityId);
        List<Long> errorDataIds =
                service.numberSameValidate(entityId, useOrgId, new ArrayList<>(dataIds));
        BaseDataResponse response =
                new BaseDataResponse(CollectionUtils.isEmpty(errorDataIds), null);
        if (!CollectionUtils.isEmpty(errorDataIds)) {
            String numberField = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
            // Builds an ID-to-number map from the loaded records so that each clashing ID can be
            // shown by its number.
            Map<Long, String> id2NumberMap = Arrays.stream(dataCol)
                    .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString(numberField)));

            // The result map is keyed by data ID, and each value maps the using org to its
            // message, so a caller can read errors per record. errorMsg joins all the messages
            // with CRLF.
            Map<Long, Map<Long, String>> resultMap = new HashMap<>(errorDataIds.size());
            StringBuilder sbd = new StringBuilder();
            for (Long errorDataId : errorDataIds) {
                Map<Long, String> errorMsgMap = new HashMap<>(10);
                String errorMsg = String.format(ResManager.loadKDString(
                    "%1$s：存在相同编码的数据，不允许个性化。", "BaseDataIndividualizeValidator_12", SYSTEM_TYPE),
                        id2NumberMap.get(errorDataId));
                sbd.append(errorMsg).append("\r\n");
                errorMsgMap.put(useOrgId, errorMsg);
                resultMap.put(errorDataId, errorMsgMap);
            }
            response.setSuccess(false);
            response.setResult(resultMap);
            response.setErrorMsg(sbd.toString());
        }
        return response;
    }

    private BaseDataResponse paramIsNotNull(final Long useOrgId, final String appId,
            final Set<Long> dataIds) {
        // Starts as a failure with an empty message. The first missing value, checked in the order
        // entityId, useOrgId, appId, dataIds, sets the message. Only when all are present does
        // success become true.
        BaseDataResponse response = new BaseDataResponse(false, "");
        if (null == entityId) {
            response.setErrorMsg("entityId is empty");
        } else if (null == useOrgId) {
            response.setErrorMsg("useOrgId is empty");
        } else if (null == appId) {
            response.setErrorMsg("appId is empty");
        } else if (CollectionUtils.isEmpty(dataIds)) {
            response.setErrorMsg("dataIds is empty");
        } else {
            response.setSuccess(true);
        }
        return response;
    }

    /**
     * 树形资料的特殊校验。
     *
     * @param doc 表头数据
     * @param dataIds 基础资料ID
     * @param response 校验结果
     */
    private void
            treeTypeValidate(final DynamicObject[] doc, final Set<Long> dataIds, BaseDataResponse response, Long useOrgId) {
        // Non-tree entities skip this check and the response is left unchanged.
        if (!BaseDataCommonService.isTreeType(entityId)) {
            return;
        }
        StringBuilder errorMsg = treeTypeValidate(doc, dataIds, useOrgId);
        if (StringUtils.isNotEmpty(errorMsg.toString())) {
            response.setSuccess(false);
            response.setErrorMsg(errorMsg.toString());
        }
    }

    /**
     * 树形资料的特殊校验。
     *
     * @param doc 表头数据
     * @param dataIds 基础资料ID
     */
    protected StringBuilder treeTypeValidate(final DynamicObject[] doc, final Set<Long> dataIds,
            Long useOrgId) {
        StringBuilder errorMsg = new StringBuilder();
        // For entities where TreeBaseDataCommonService.isAssignUnDetail holds, the service is
        // asked which IDs still have children within the org's visible range. Each of those gets a
        // message, the messages are joined by CRLF, and the loaded isLeaf values are not used.
        if (TreeBaseDataCommonService.isAssignUnDetail(entityId)) {
            // 规则：所有数据应该均为组织可见范围中的末级节点。
            TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);
            // 过滤出不是末级节点的数据。(即为组织可见范围内，具有下级的数据)
            Collection<DynamicObject> unLastVisibleNodes =
                    service.getUnLastVisibleNodeByIds(useOrgId, dataIds, numberField);
            if (!unLastVisibleNodes.isEmpty()) {
                List<String> messages = new ArrayList<>(unLastVisibleNodes.size());
                String msg = ResManager.loadKDString("%1$s：不是组织可见范围的末级资料，不能个性化。",
                    "BaseDataIndividualizeValidator_11", SYSTEM_TYPE);
                unLastVisibleNodes.forEach(e -> messages.add(String.format(msg,
                        e.getString(numberField))));
                errorMsg.append(String.join("\r\n", messages));
            }
            return errorMsg;
        }
        // In the other case, only an explicit false isleaf is rejected. A null value passes
        // because Boolean.FALSE.equals(null) is false.
        for (DynamicObject obj : doc) {
            Boolean isLeaf = obj.getBoolean("isleaf");
            String number = obj.getString(numberField);
            if (Boolean.FALSE.equals(isLeaf)) {
                errorMsg.append(String.format(
                    ResManager.loadKDString("%1$s：存在下级资料，不允许个性化。",
                        "BaseDataIndividualizeValidator_6", SYSTEM_TYPE),
                    number));
            }
        }
        return errorMsg;
    }

    /**
     * 是否有权使用基础资料。
     *
     * @param useOrgId 组织ID
     * @param dataIds 基础资料ID
     * @param docArr 表头数据
     * @param response 校验结果
     */
    private void isHasRightToUseBaseData(final Long useOrgId, final Set<Long> dataIds,
            final DynamicObject[] docArr, final BaseDataResponse response) {
        // Maps each loaded record's primary key to its number, for use in the messages.
        Map<Long, String> idToNumberMap = new HashMap<>(dataIds.size());
        for (DynamicObject obj : docArr) {
            Long dataId = Long.valueOf(obj.getPkValue().toString());
            String number = obj.getString(numberField);
            idToNumberMap.put(dataId, number);
        }
        String selectProperties = "id,number,createOrg.id";
        QFilter qFilter = new QFilter("id", "in", dataIds);
        // queryBaseData with the using org returns only the requested IDs that this org may use.
        // Any ID that is missing from the result is reported.
        DynamicObjectCollection doc =
                BaseDataServiceHelper.queryBaseData(entityId, useOrgId, qFilter, selectProperties);
        Set<Long> useDataIds = new HashSet<>(dataIds.size());
        doc.forEach(v -> useDataIds.add(v.getLong("id")));
        StringBuilder errorMsg = isHasRightToUseBaseData(dataIds, idToNumberMap, useDataIds);
        if (StringUtils.isNotEmpty(errorMsg.toString())) {
            response.setErrorMsg(errorMsg.toString());
            response.setSuccess(false);
        }
    }

    /**
     * 是否有权使用基础资料。
     *
     * @param dataIds 基础资料ID
     * @param idToNumberMap 基础资料ID与编码对应的Map
     * @param useDataIds 组织可使用的基础资料
     * @return 错误信息
     */
    protected StringBuilder isHasRightToUseBaseData(final Set<Long> dataIds,
            Map<Long, String> idToNumberMap, Set<Long> useDataIds) {
        StringBuilder errorMsg = new StringBuilder();
        // Walks the requested IDs, not the loaded rows. For example, with dataIds {10,20} and
        // useDataIds {10}, one message is produced for 20.
        for (Long dataId : dataIds) {
            if (!useDataIds.contains(dataId)) {
                String number = idToNumberMap.get(dataId);
                errorMsg.append(String.format(
                    ResManager.loadKDString("%1$s：当前组织无权使用该基础资料，请先分配。\n",
                        "BaseDataIndividualizeValidator_7", SYSTEM_TYPE),
                    number));
            }
        }
        return errorMsg;
    }

    /**
     * 是否已个性化。
     *
     * @param useOrgId 组织ID
     * @param doc 表头数据
     * @param response 校验结果
     * @param dataIds 基础资料ID
     */
    private void isBaseDataIndividualized(final Long useOrgId, final DynamicObject[] doc,
            final BaseDataResponse response, final Set<Long> dataIds) {
        // Master ID to data ID for every loaded record. The keys drive the lookup of existing
        // copies.
        Map<Long, Long> mstId2IdMap = new HashMap<>(dataIds.size());
        Arrays.stream(doc).forEach(
            obj -> mstId2IdMap.put(obj.getLong(masterIdPropName), obj.getLong("id")));

        // Loads every row that shares one of these master IDs and was created by the using org.
        // Any such row other than the master itself is an earlier individualized copy.
        String selectProperties = "id,createOrg.id," + masterIdPropName + "," + numberField;
        QFilter[] filters = new QFilter[] {new QFilter(masterIdPropName, "in", mstId2IdMap.keySet()),
            new QFilter("createOrg.id", "=", useOrgId)};
        DynamicObject[] masterObjects =
                BusinessDataServiceHelper.load(entityId, selectProperties, filters);
        StringBuilder errorMsg = alreadyIndividualized(useOrgId, dataIds, mstId2IdMap, masterObjects);
        if (StringUtils.isNotEmpty(errorMsg.toString())) {
            response.setSuccess(false);
            response.setErrorMsg(errorMsg.toString());
        }
    }

    /**
     * 是否已个性化。
     *
     * @param useOrgId 组织ID
     * @param dataIds 基础资料ID
     * @param mstId2IdMap 主数据ID与数据ID的Map
     * @param masterObjects 加载到的表头数据
     */
    protected StringBuilder alreadyIndividualized(Long useOrgId, Set<Long> dataIds, Map<Long, Long> mstId2IdMap, DynamicObject[] masterObjects) {
        StringBuilder errorMsg = new StringBuilder();
        for (DynamicObject doc : masterObjects) {
            // 判断是否为使用组织个性化数据
            long masterId = doc.getLong(masterIdPropName);
            // A row whose key differs from its master ID is a copy. For example, master 100 with
            // row 205 created by the using org gives 205 ≠ 100, so the record is reported as
            // already individualized.
            if (!doc.getPkValue().equals(masterId) && useOrgId.equals(doc.getLong("createOrg.id"))) {
                String number = doc.getString(numberField);
                String msg = String.format(
                    ResManager.loadKDString("%1$s：已个性化的数据不允许再个性化。\n",
                        "BaseDataIndividualizeValidator_9", SYSTEM_TYPE),
                    number);
                errorMsg.append(msg);
            }
        }
        return errorMsg;
    }

    /**
     * 判断该使用组织是否为当前控制视图下的管控单元。
     *
     * @param useOrgId 组织ID
     */
    private boolean isOrgInCtrlView(Long useOrgId) {
        // With no control view for the entity, the org can't qualify, and pre-validation fails.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (null == ctrlView) {
            return false;
        }
        // The org qualifies only if a cached bos_org_structure row links it to this view with
        // isctrlunit set to true.
        QFilter[] filters = new QFilter[] {new QFilter(FILED_VIEW_ID, "=", ctrlView.getPkValue()),
            new QFilter(FILED_ORG_ID, "=", useOrgId), new QFilter("isctrlunit", "=", Boolean.TRUE)};
        return null != BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "id",
            filters);
    }
}
