/*
 * Holds shared state and helpers for base-data validators, which need a subclass to set entity and
 * view first. After init(), the number and master-id field names follow the entity's master-id
 * layout. Other helpers read the list view for the entity, app and create-org label. Assigned-data
 * lookups go through BaseDataAssignService or a direct query of the entity's UseReg table.
 * checkDataRule asks PermissionService for the current user's data rule, queries which records
 * match it, and builds one message per requested record that does not match.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础数据验证基类
 */
public abstract class AbstractBaseDataValidator {

    /**
     * bd 服务的系统类型
     */
    final static String SYSTEM_TYPE = "bos-bd-business";

    /**
     * 视图
     */
    IFormView view;

    /**
     * 编码字段名称
     */
    String numberField;

    /**
     * 主数据id字段名称
     */
    String masterIdPropName;

    /**
     * 实体编码
     */
    String entity;

    /**
     * Must run after entity is set and before selectFields, which would otherwise join null names
     * into the field list.
     */
    void init() {
        boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(this.entity);
        // Entities whose master id points at another record read the number through
        // masterid.number; all others read their own number column.
        numberField = isOtherMasterIdType ? "masterid.number" : "number";
        masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(this.entity);
    }


    /**
     * 构造要查询的字段
     *
     * @param customSelectFields 自定义字段
     */
    String selectFields(List<String> customSelectFields) {
        // For example, with masterIdPropName masterid, numberField number and custom fields
        // [name], the result is masterid,number,name.
        List<String> selectFields = new ArrayList<>(Arrays.asList(masterIdPropName, numberField));
        selectFields.addAll(customSelectFields);
        return String.join(String.valueOf(','), selectFields);
    }

    /**
     * 获取创建组织 id
     *
     * @param data 实体数据
     * @return 组织id
     */
    Long getCreateOrgId(DynamicObject data) {
        Object createOrg = data.get("createorg");
        if (createOrg instanceof DynamicObject) {
            // A loaded reference yields its primary key, which this cast needs to be a Long.
            return (Long) ((DynamicObject) createOrg).getPkValue();
        } else if (createOrg instanceof Long) {
            return (Long) createOrg;
        } else {
            // A missing or null create org, or any other value type, maps to 0 rather than null,
            // so callers can compare without a null check.
            return 0L;
        }
    }


    /**
     * 获取创建组织的中文名称
     *
     * @return 创建组织的名称
     */
    String getCreateOrgName() {
        String entityId = getEntityNumber();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        IDataEntityProperty createOrgPro = entityType.getProperties().get("createorg");
        if (null != createOrgPro) {
            // Uses the entity's own localized caption for createorg; entities without that
            // property fall back to the default label below.
            return createOrgPro.getDisplayName().getLocaleValue();
        } else {
            return ResManager.loadKDString("创建组织", "AbstractBaseDataValidator_0", AbstractBaseDataValidator.SYSTEM_TYPE);
        }
    }


    /**
     * 获取实体编码
     *
     * @return 实体编码
     */
    String getEntityNumber() {
        // The cast requires the view to be an AbstractListView. The id is resolved through the
        // form config because the form's id is not taken to be the entity number.
        String entity = ((AbstractListView) this.view).getEntityTypeId();
        return FormMetadataCache.getFormConfig(entity).getEntityTypeId();
    }

    /**
     * 获取应用Id
     *
     * @return 应用的id
     */
    String getAppId() {
        MainEntityType met = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
        String appNumber = this.view.getFormShowParameter().getAppId();
        String appId = null;
        // A blank app number in the show parameter returns null. If looking up the app number
        // fails, the entity's metadata app id is used instead.
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }
        }
        return appId;
    }

    /**
     * 根据控制策略获取已分配数据的id
     * @param entity 实体标识
     * @param orgId 组织id
     * @param ctrlStrategy 管控策略  1 下级组织     2 所有组织
     * @return 已分配的数据id
     * @throws Exception
     */
    Set<Long> getAssignDataIds(String entity,Long orgId,String ctrlStrategy,Set<Long> dataIds) throws Exception{
        // Any strategy other than 1 or 2 returns this immutable empty set, so callers must not add
        // to the result.
        Set<Long> alreadyAssignDataIds = Collections.emptySet();
        if ("1".equals(ctrlStrategy)) {
            alreadyAssignDataIds = new BaseDataAssignService(entity).getAssignToDirectSubChildData(dataIds, orgId);
        } else if ("2".equals(ctrlStrategy)) {
            alreadyAssignDataIds = new BaseDataAssignService(entity).getAllAssignTypeData(dataIds,orgId);
        }
        return alreadyAssignDataIds;
    }

    /**
     * 根据数据的id,获取已分配数据的id
     *
     * @param dataIds 数据的id
     * @return 已分配数据的id
     */
    Set<Long> getAssignDataIdsOnOriginalModel(Set<Long> dataIds) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(this.entity);
        SqlBuilder builder = new SqlBuilder();
        // The table name is the entity alias plus UseReg, and only rows flagged FisAssign = '1'
        // count as assigned.
        builder.append(String.format("SELECT top 1 fdataid from %sUseReg where FisAssign = '1' and ", dt.getAlias()));
        builder.appendIn("fdataid", dataIds.toArray());

        // top 1 means the set holds at most one id: the first assigned id found, or none.
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            if (rs.next()) {
                return Collections.singleton(rs.getLong("fdataid"));
            } else {
                return Collections.emptySet();
            }
        });
    }

    /**
     * 验证用户是否有数据规则权限，如果有，继续后面的（建议在验证单条的时候使用）
     *
     * @param useOrgId
     * @param appId
     * @param dataIds
     * @param permItemKey     权限项key
     * @param operateName     操作名称
     */
    BaseDataResponse checkDataRule(Long useOrgId, String appId, Object[] dataIds, String permItemKey, String operateName) {
        QFilter dataRuleFilter = getDataRuleFilter(appId, Collections.singletonList(useOrgId), permItemKey);
        // A null filter means no data rule applies to this user, entity and org, so every record
        // passes.
        if (null == dataRuleFilter) {
            return new BaseDataResponse(true, "");
        }
        Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter);
        QFilter filter = new QFilter("id", "in", dataIds);
        DynamicObjectCollection doc = QueryServiceHelper.query(this.entity, "id,number", filter.toArray());
        List<String> messages = new ArrayList<>(10);
        // Only ids that exist in the entity are checked, so ids not found produce no message.
        for (DynamicObject data : doc) {
            long dataId = data.getLong("id");
            if (idsMatchDataRule.contains(dataId)) {
                continue;
            }
            String number = data.getString("number");
            String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。",
                    "AbstractBaseDataValidator_1", SYSTEM_TYPE);
            // Each record outside the rule adds one line, such as its number and the operation
            // name, and the lines are joined with CRLF into one failed response.
            messages.add(String.format(msg, number, operateName));
        }
        if (!messages.isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner("\r\n");
            messages.forEach(stringJoiner::add);
            return new BaseDataResponse(false, stringJoiner.toString());
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * The rule is built for the current request's user, this.entity and the permission item,
     * limited to the given orgs.
     */
    private QFilter getDataRuleFilter(String appId, List<Long> orgIds, String permItemKey) {
        long currUserId = RequestContext.get().getCurrUserId();

        PermissionService service = ServiceFactory.getService(PermissionService.class);
        return service.getDataRuleWithoutDim(currUserId, appId, this.entity, permItemKey, orgIds);
    }

    private Set<Long> selectMatchDataRuleIds(QFilter dataRuleFilter) {
        // Runs the rule over the whole entity, not only the requested ids, and collects the
        // matching ids for membership tests.
        DynamicObjectCollection doc = QueryServiceHelper.query(this.entity, "id",
                new QFilter[]{dataRuleFilter});
        return doc.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

}
