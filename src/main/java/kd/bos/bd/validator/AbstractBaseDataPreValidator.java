/*
 * Checks whether a set of base data records may go through an assignment-style operation from the
 * current organization. It shows the first problem on the form view and returns false. A subclass
 * calls init with the view, entity and operation type. validateDataWithSpecificOpType then runs
 * its checks in order: permission, data rules, a query of the records, creator-organization and
 * per-record checks, control-view membership, the control-unit check, and a subclass hook. The
 * entity, number field, status field and cached operation message are shared state, and the
 * control strategy accepted during the record checks is kept for subclasses to read.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @desc 检查基础数据是否符合操作
 */
public abstract class AbstractBaseDataPreValidator {
    /**
     * Resource system type passed to every localized message lookup in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";
    private static final String FIELD_IS_CU = "isctrlunit";
    private static final String OP_ASSIGN_SEARCH = "assign_search";
    /**
     * Control strategy of the first record, stored only after eachValidateData accepts every row;
     * null until then.
     */
    private String assignQueryCtrlStrategy;
    private IFormView view;
    private String opType;
    /**
     * Resolved in init and compared with the id column to detect personalized copies of master
     * data.
     */
    private String masterIdPropName;

    /**
     * 数据状态字段名
     */
    private String statusProName = "status";
    /**
     * 标识在status在逻辑中是否能被忽略
     */
    private boolean isIgnoreStatus;
    /**
     * Filled on first use by getOpMsg from generateOpMsg, then reused for every later message.
     */
    private String opMsg;

    // 判断主数据相关字段在数据库中名称
    protected String numberField;
    /**
     * Entity number given to init; used for metadata lookups, queries and permission checks.
     */
    protected String entity;
    /**
     * Entity read to fetch the current organization's name for the free-assignment message.
     */
    private static final String ORG_ENTITY = "bos_org";


    /**
     * 当前form
     *
     * @return
     */
    protected IFormView getView() {
        return view;
    }

    /**
     * Localized operation names compared with getOpMsg to pick the message for personalized
     * free-assignment data.
     */
    private String getAssignSearch() {
        return ResManager.loadKDString("分配查询", "AbstractBaseDataPreValidator_0", SYSTEM_TYPE, new Object[0]);
    }

    private String getCancelAssign() {
        return ResManager.loadKDString("取消分配", "AbstractBaseDataPreValidator_1", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * Must run before any validation, because every later step reads the view, entity, number
     * field and status settings set here.
     */
    protected void init(IFormView view, String entity, String type) {
        this.view = view;
        this.entity = entity;
        opType = type;
        masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        // hard code  特殊判断多主数据基础资料
        numberField = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";
        // The cast needs the entity's metadata to be a BillEntityType; any other type throws
        // ClassCastException here.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        statusProName = dt.getBillStatus();
        // Status is ignored when the entity has no bill status field or that property is not
        // stored in the database; then status is neither selected nor checked.
        isIgnoreStatus = StringUtils.isBlank(statusProName)
                || dt.getProperty(statusProName).isDbIgnore();
    }

    private String getOpMsg() {
        // Lazy, so generateOpMsg is called at most once per validator while it returns a non-null
        // value.
        if (null == opMsg) {
            opMsg = generateOpMsg();
        }
        return opMsg;
    }

    /**
     * 子类可能需要根据策略确定策略模式
     *
     * @return
     * @see AbstractBaseDataPreValidator#validateDataWithSpecificOpType 此方法中设置该参数
     */
    public String getAssignQueryCtrlStrategy() {
        // Read after validateDataWithSpecificOpType; it stays null if validation stopped before
        // the per-record checks passed.
        return assignQueryCtrlStrategy;
    }

    @SuppressWarnings("unchecked")
    public boolean validateDataWithSpecificOpType(String appId, Long currentOrgId, List<Long> dataIds) {
        // Checks stop at the first failure, so later checks never run for a rejected request.
        if (!permValidate(appId, currentOrgId)) {
            return false;
        }

        if (!matchDataRule(appId, currentOrgId, dataIds)) {
            return false;
        }

        // An empty extra-field list means only the columns from getSelectFields are read.
        DynamicObjectCollection collection = getDataCollectionByDataIds(dataIds, Collections.emptyList());
        // No rows found returns false without showing any notification.
        if (CollectionUtils.isEmpty(collection)) {
            // 查询出来的基础数据为空，则不允许操作
            return false;
        }
        // Creator org and strategy come from the first row only; eachValidateData later checks
        // that the other rows agree with it.
        DynamicObject baseData = collection.get(0);
        long orgId = baseData.getLong("createorg");
        String ctrlStrategy = baseData.getString("ctrlstrategy");
        // 部分检查，如果是自由管控的基础数据，只能由创建组织进行操作
        if ("2".equals(ctrlStrategy) && !currentOrgId.equals(orgId)) {
            // 不是创建组织对自由管控基础数据进行各种操作
            // 当前用户所在组织
            DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY, new QFilter[]{new QFilter("id", "=", currentOrgId)});
            String msgName = "";
            if (view != null) {
                msgName = view.getString("name");
            }
            //%1$s：“自由分配”的基础数据只能由创建组织%2$s，组织“%3$s”不是基础资料的创建组织。
            String msg = ResManager.loadKDString("%1$s：“自由分配”的基础数据只能由创建组织%2$s，组织“%3$s”不是基础资料的创建组织。", "AbstractBaseDataPreValidator_2", SYSTEM_TYPE, new Object[0]);
            // The message names only the first record's number.
            getView().showTipNotification(String.format(msg, baseData.getString(numberField), getOpMsg(), msgName));
            return false;
        }
        if (!eachValidateData(collection)) {
            return false;
        }

        // This local view shadows the form view; it is the control view configured for the entity,
        // and without it the organization structure cannot be checked.
        DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
        if (view == null) {
            getView().showErrorNotification(ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。",
                    "AbstractBaseDataPreValidator_3", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        // The current org must appear in the organization structure under that control view, or
        // the operation is refused.
        QFilter[] orgFilters = new QFilter[]{new QFilter("org", "=", currentOrgId), new QFilter("view", "=", view.getPkValue())};
        DynamicObject useOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "isctrlunit,name", orgFilters);
        if (useOrg == null) {
            getView().showTipNotification(ResManager.loadKDString("当前业务组织不在管控视图中。",
                    "AbstractBaseDataPreValidator_4", SYSTEM_TYPE, new Object[0]));
            return false;
        }

        // Only strategies "1" and "2" (named step-by-step and free assignment by control unit in
        // the messages) require the org to be a control unit; "3" and "4" skip this check.
        boolean isAssignStrategy = "1".equals(ctrlStrategy) || "2".equals(ctrlStrategy);
        if (!useOrg.getBoolean(FIELD_IS_CU) && isAssignStrategy) {
            String ctrlStrategyName;
            if ("2".equals(ctrlStrategy)) {
                ctrlStrategyName = ResManager.loadKDString("按管控单元自由分配", "AbstractBaseDataPreValidator_5", SYSTEM_TYPE, new Object[0]);
            } else {
                ctrlStrategyName = ResManager.loadKDString("按管控单元逐级分配", "AbstractBaseDataPreValidator_6", SYSTEM_TYPE, new Object[0]);
            }
            String msg = ResManager.loadKDString("使用组织“%1$s”不是管控单元，不能%2$s“控制策略”为%3$s的基础数据。",
                    "AbstractBaseDataPreValidator_7", SYSTEM_TYPE, new Object[0]);
            String orgName = useOrg.getString("name");
            getView().showTipNotification(String.format(msg, orgName, getOpMsg(), ctrlStrategyName));
            return false;
        }
        // Last step; the default hook returns true, so subclasses add their own rules by
        // overriding it.
        return otherBusinessValidate(currentOrgId, collection, dataIds);
    }

    /**
     * Loops over all rows and stops at the first failing row. The strategy and creator org of the
     * first row are the reference values. Example: a first row with strategy "1" and a second with
     * "3" both pass the allowed-set check, but fail the same-strategy check unless opType is
     * assign_search.
     */
    private boolean eachValidateData(DynamicObjectCollection collection) {
        DynamicObject data = collection.get(0);
        String ctrlStrategy = data.getString("ctrlstrategy");
        long orgId = data.getLong("createorg");
        // Allowed strategy codes; any other value, including null, is rejected.
        Set<String> strategies = new HashSet<>(Arrays.asList("1", "2", "3", "4"));
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject baseData : collection) {
            String number = baseData.getString(numberField);
            // 数据状态必须是审核态
            if (!isIgnoreStatus && !BillStatus.C.name().equalsIgnoreCase(baseData.getString(statusProName))) {
                String msg = String.format(ResManager.loadKDString("%1$s：未审核的数据不允许%2$s。"
                        , "AbstractBaseDataPreValidator_8", SYSTEM_TYPE, new Object[0]), number, getOpMsg());
                getView().showTipNotification(msg);
                return false;
            }
            if (!baseData.getBoolean("enable")) {
                String msg = ResManager.loadKDString("%1$s：数据未启用，请先启用再%2$s。", "AbstractBaseDataPreValidator_9", SYSTEM_TYPE, new Object[0]);
                getView().showTipNotification(String.format(msg, number, getOpMsg()));
                return false;
            }

            if ("2".equals(ctrlStrategy)) {
                String msg = "";
                // A personalized copy is a row whose id differs from its master id on a
                // BasedataEntityType entity; this test is guarded by the first row's strategy, not
                // the row's own.
                if (!baseData.getString("id").equals(baseData.getString(masterIdPropName))
                        && dataEntityType instanceof BasedataEntityType) {
                    // Assign search and cancel assign share message key 10; every other operation
                    // uses key 11.
                    if (getOpMsg().equals(getAssignSearch())) {
                        msg = String.format(ResManager.loadKDString("%1$s：“自由分配”的个性化数据不允许再分配，不需要%2$s。", "AbstractBaseDataPreValidator_10",
                                SYSTEM_TYPE, new Object[0]), number, getOpMsg());
                    } else if (getOpMsg().equals(getCancelAssign())) {
                        msg = String.format(ResManager.loadKDString("%1$s：“自由分配”的个性化数据不允许再分配，不需要%2$s。", "AbstractBaseDataPreValidator_10",
                                SYSTEM_TYPE, new Object[0]), number, getOpMsg());
                    } else {
                        msg = String.format(ResManager.loadKDString("%1$s：“自由分配”的个性化数据不允许再分配。"
                                , "AbstractBaseDataPreValidator_11", SYSTEM_TYPE, new Object[0]), number, getOpMsg());
                    }
                    getView().showTipNotification(msg);
                    return false;
                }
            }
            String strategy = baseData.getString("ctrlstrategy");
            if (!strategies.contains(strategy)) {
                String msg = ResManager.loadKDString("控制策略为“自由分配”或“逐级分配”的基础数据才能%s。"
                        , "AbstractBaseDataPreValidator_12", SYSTEM_TYPE, new Object[0]);
                getView().showTipNotification(String.format(msg, getOpMsg()));
                return false;
            }

            // Assign search may mix strategies; every other operation needs all rows to share the
            // first row's strategy.
            if (!OP_ASSIGN_SEARCH.equals(opType) && !ctrlStrategy.equals(strategy)) {
                String msg = ResManager.loadKDString("“控制策略”相同的数据才能批量%1$s。",
                        "AbstractBaseDataPreValidator_13", SYSTEM_TYPE, new Object[0]);
                getView().showTipNotification(String.format(msg, getOpMsg()));
                return false;
            }

            // Under strategy "2", every row must have the first row's creator org, and the message
            // uses the entity's own caption for that field.
            if ("2".equals(ctrlStrategy) && orgId != baseData.getLong("createorg")) {
                String msg = ResManager.loadKDString("按管控单元自由分配%1$s相同的数据才能批量%2$s。",
                        "AbstractBaseDataPreValidator_14", SYSTEM_TYPE, new Object[0]);
                getView().showTipNotification(String.format(msg, getCreateOrgCaptionName(), getOpMsg()));
                return false;
            }
        }
        // Reached only when every row passed, so subclasses never see a strategy from a rejected
        // batch.
        assignQueryCtrlStrategy = ctrlStrategy;
        return true;
    }

    /**
     * 获取创建组织本地化名称
     *
     * @return {@link String }
     */
    private String getCreateOrgCaptionName() {
        // Falls back to a generic localized caption when the entity has no createorg property.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty createOrgPro = dt.getProperties().get("createorg");
        if (null != createOrgPro) {
            return createOrgPro.getDisplayName().getLocaleValue();
        }
        return ResManager.loadKDString("创建组织", "AbstractBaseDataPreValidator_15", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * 预留的其他业务模块检查，子类可重写
     *
     * @param currentOrgId 当前组织id
     * @param collection   基础数据集合
     * @param dataIds      数据id
     * @return boolean
     */
    public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
        // Receives the same collection and ids already checked above.
        return true;
    }

    /**
     * 排序字段
     *
     * @return {@link String }
     */
    protected String getOrderBys() {
        // Null leaves the query unordered; subclasses return an order string to sort the rows.
        return null;
    }

    protected Set<String> getSelectFields() {
        // A new set is built on each call, so callers may add fields to it. The status field is
        // added only when status is not ignored.
        Set<String> selectFields = new HashSet<>(Arrays.asList("id", "ctrlstrategy", "createorg", "enable"));
        selectFields.add(masterIdPropName);
        selectFields.add(numberField);
        if (!isIgnoreStatus) {
            selectFields.add(statusProName);
        }
        return selectFields;
    }

    /**
     * 权限控制
     *
     * @param appId
     * @param currentOrgId
     * @return
     */
    protected abstract boolean permValidate(String appId, Long currentOrgId);

    /**
     * 生成当前操作的名称，用于提示消息
     *
     * @return
     */
    protected abstract String generateOpMsg();

    /**
     * 校验分配权限
     *
     * @param appId
     * @param orgId
     * @return
     */
    protected boolean assignPermValidate(String appId, Long orgId) {
        // Returns true only when the permission service returns 1 for the current user, the org
        // dimension, the given org, the app and the entity, with the fixed permission item id
        // passed as is.
        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();
        // 校验当前用户在该组织下是否有分配权限
        boolean hasAssignPerm = (1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId.longValue(), appId,
                entity, "80513208000000ac"));
        if (!hasAssignPerm) {
            // 获取提示界面当前对象名称
            String caption = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "您没有“%1$s”的“%2$s”操作的功能权限。",
                    "AbstractBaseDataPreValidator_16", SYSTEM_TYPE, new Object[0]), caption, getOpMsg()));
        }
        return hasAssignPerm;
    }

    /**
     * 按数据ID查询基础数据
     *
     * @param dataIds 数据ID
     * @param fields  字段
     * @return {@link DynamicObjectCollection }
     */
    protected DynamicObjectCollection getDataCollectionByDataIds(List<Long> dataIds, Collection<String> fields) {
        // Field order in the select string follows HashSet iteration order, so it is not fixed.
        Set<String> selectFieldList = getSelectFields();
        // 追加额外查询字段
        if (!CollectionUtils.isEmpty(fields)) {
            selectFieldList.addAll(fields);
        }
        String selectFields = String.join(",", selectFieldList);
        // Ids with no matching record are simply absent from the result.
        QFilter[] bdFilters = new QFilter[]{new QFilter("id", "in", dataIds)};
        return QueryServiceHelper.query(this.entity, selectFields, bdFilters, getOrderBys());
    }

    /**
     * 匹配数据规则
     *
     * @param appId        appId
     * @param currentOrgId 当前所在组织ID
     * @param dataIds      数据ID
     * @return boolean
     */
    boolean matchDataRule(String appId, Long currentOrgId, List<Long> dataIds) {
        // The permission item comes from the subclass, so each operation checks its own data rule.
        Map<String, Object> map = checkDataRule(appId, this.entity, getPermItemId(), currentOrgId, getOpMsg(), dataIds);
        List<String> messages = (List<String>) map.get("messages");
        // One message is shown as a tip; several are joined with CRLF and shown in a message box.
        if (messages.size() > 0) {
            StringJoiner stringJoiner = new StringJoiner("\r\n");
            messages.forEach(stringJoiner::add);
            if (messages.size() == 1) {
                getView().showTipNotification(stringJoiner.toString());
            } else {
                getView().showMessage(stringJoiner.toString());
            }
        }
        // True only when no message was produced.
        return (boolean) map.get("isMatch");
    }

    /**
     * 权限项id
     *
     * @return {@link String }
     */
    protected abstract String getPermItemId();

    /**
     * 校验数据权限
     *
     * @param appId
     * @param entity
     * @param permItemId
     * @param currentOrgId
     * @param opMsg
     * @param dataIds
     * @return
     */
    private static Map<String, Object> checkDataRule(String appId, String entity, String permItemId, Long currentOrgId, String opMsg, List<Long> dataIds) {
        // 获取数据规则的筛选条件
        QFilter dataRuleFilter = getDataRuleFilter(appId, entity, permItemId, Collections.singletonList(currentOrgId));
        // 数据规则为空，不需要数据控制，直接返回true
        if (null == dataRuleFilter) {
            // No data rule for this user, app, entity and org means every record is allowed, so
            // the result has no messages and isMatch is true.
            return packResult(new ArrayList<>(0));
        }
        // 满足数据规则的数据id
        Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter, entity);
        // 需要校验的数据
        QFilter filter = new QFilter("id", "in", dataIds);
        // Only requested ids found in the entity are checked; ids with no record add no message.
        DynamicObjectCollection selectObjs = QueryServiceHelper.query(entity, "id,number", filter.toArray());
        // 消息提示列表
        List<String> messages = new ArrayList<>(10);
        for (DynamicObject data : selectObjs) {
            long dataId = data.getLong("id");
            // Example: dataIds [1,2,3] with rule matches {1,3} gives one message for record 2, so
            // isMatch is false.
            if (idsMatchDataRule.contains(dataId)) {
                // 满足数据规则
                continue;
            }
            // 数据因不在规则中而不能操作
            String number = data.getString("number");
            //%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。
            String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。", "AbstractBaseDataPreValidator_17", SYSTEM_TYPE, new Object[0]);
            messages.add(String.format(msg, number, opMsg));
        }
        return packResult(messages);
    }

    /**
     * 获取数据规则过滤器
     *
     * @param appid
     * @param entity
     * @param permItemId
     * @param ownerOrgIds
     * @return {@link QFilter}
     */
    private static QFilter getDataRuleFilter(String appid, String entity, String permItemId, List<Long> ownerOrgIds) {
        // The rule is looked up for the current user only, limited to the given owner orgs.
        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        return service.getDataRuleWithoutDim(currUserId, appid, entity, permItemId, ownerOrgIds);
    }

    /**
     * 查询数据规则中的数据ID
     *
     * @param dataRuleFilter
     * @param entity
     * @return {@link Set}<{@link Long}>
     */
    private static Set<Long> selectMatchDataRuleIds(QFilter dataRuleFilter, String entity) {
        // Loads the ids of every record of the entity that matches the rule, not just the
        // requested ones.
        DynamicObjectCollection objs = QueryServiceHelper.query(entity, "id",
                new QFilter[]{dataRuleFilter});
        // 过滤出满足数据规则的数据
        return objs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 封装返回结果
     *
     * @param messages
     * @return {@link Map}<{@link String}, {@link Object}>
     */
    private static Map<String, Object> packResult(List<String> messages) {
        // isMatch is derived from the list, so it is always consistent with the messages returned.
        Map<String, Object> res = new HashMap<>(16);
        res.put("isMatch", messages.isEmpty());
        res.put("messages", messages);
        return res;
    }

    /**
     * 校验数据规则
     *
     * @param appId 应用ID
     * @param entity 实体
     * @param permItemId 权限项ID
     * @param currentOrgId 当前组织ID
     * @param opMsg 操作消息
     * @param selectedRows 选中行
     * @return {@link Map}<{@link String}, {@link Object}>
     */
    private static Map<String, Object> checkDataRule(String appId, String entity, String permItemId, Long currentOrgId, String opMsg,
                                                     ListSelectedRowCollection selectedRows) {
        // 获取数据规则的筛选条件
        QFilter dataRuleFilter = getDataRuleFilter(appId, entity, permItemId, Collections.singletonList(currentOrgId));
        // 数据规则为空，不需要数据控制，直接返回true
        if (null == dataRuleFilter) {
            // Same rule as the id-list version: with no data rule, every selected row passes.
            return packResult(new ArrayList<>(0));
        }
        // 满足数据规则的数据id
        Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter, entity);
        // 消息提示列表
        List<String> messages = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            // The primary key is cast to Long; rows with another key type throw
            // ClassCastException.
            Long dataId = (Long) row.getPrimaryKeyValue();
            if (idsMatchDataRule.contains(dataId)) {
                // 满足数据规则
                continue;
            }
            //%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。
            String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。", "AbstractBaseDataPreValidator_17", SYSTEM_TYPE, new Object[0]);
            // Uses the row's own number, so no extra query is needed to build the message.
            messages.add(String.format(msg, row.getNumber(), opMsg));
        }
        return packResult(messages);
    }

    /**
     * 构建表单显示参数
     *
     * @param messages 消息
     * @return {@link FormShowParameter }
     */
    private static FormShowParameter buildFormShowParameter(List<String> messages) {
        // The messages go to the operation result form as the errorMsg custom parameter.
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("errorMsg", messages);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setCustomParams(customParams);
        // One message opens a floating form; several open a modal form.
        if (messages.size() == 1) {
            parameter.getOpenStyle().setShowType(ShowType.Floating);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setShowTitle(false);
        return parameter;
    }

    /**
     * 检查功能权限
     *
     * @param dimOrg 组织维度
     * @param createOrg 创建组织
     * @param appId 应用程序id
     * @param entityNumber 实体编码
     * @param permItemId 权限项id
     * @param opName     操作名称
     * @param view       视图
     * @return boolean
     */
    private static boolean checkFuncPerm(String dimOrg, long createOrg, String appId, String entityNumber,
                                         String permItemId, String opName, IFormView view) {
        // Same check as assignPermValidate, but the org dimension, permission item and view are
        // passed in, so it can be used without instance state.
        long userId = RequestContext.get().getCurrUserId();
        // 获取提示界面当前对象名称
        String caption = FormMetadataCache.getFormConfig(entityNumber).getCaption().getLocaleValue();
        // Only a return value of 1 counts as having the permission; on failure an error
        // notification names the form caption and operation.
        boolean hasFunction = 1 == PermissionServiceHelper.checkPermission(userId, dimOrg, createOrg, appId,
                entityNumber, permItemId);
        if (!hasFunction) {
            String msg = ResManager.loadKDString("您没有“%1$s”的“%2$s”操作的功能权限。",
                    "AbstractBaseDataPreValidator_16", SYSTEM_TYPE, new Object[0]);
            view.showErrorNotification(String.format(msg, caption, opName));
        }
        return hasFunction;
    }
}
