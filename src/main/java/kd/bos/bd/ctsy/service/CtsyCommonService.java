/*
 * Shared helpers for cross-tenant base data control: constants for sync-record fields, tenant
 * server fields and API paths; tenant-role checks; parameter checks; and a lookup that groups
 * business units by tenant. The tenant-role checks read ctsy_tenant records, either passed in or
 * loaded from cache, and compare their accountid with the account id of the current request.
 * gerTenantOrgRelationship joins ctsy_tenantorgrelation rows with two caller-supplied maps to turn
 * tenant and org ids into numbers. markSyncFail rewrites a ctsy_ctrlstrategy_sync record to the
 * failed status through the save operation.
 */
package kd.bos.bd.ctsy.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * ctsy common service
 */
public class CtsyCommonService {

    private static final Log LOGGER = LogFactory.getLog(CtsyCommonService.class);

    protected static final String SERVER_IP = "serverip";
    protected static final String SERVER_PORT = "serverport";
    protected static final String WEB_APP = "web_app";

    protected static final String CONTENT_TYPE = "Content-Type";
    protected static final String ACCESS_TOKEN = "accesstoken";
    protected static final String APPLICATION_JSON = "application/json";

    protected static final String CTSY_TENANT_ASSIGN_SYNC_API = "/kapi/v2/ctsy/base/assign";

    protected static final String CTSY_TENANT_INDIVIDUALIZE_SYNC_API = "/kapi/v2/ctsy/base/individualize";
    protected static final String SAVE = "save";
    /**
     * Read from the JVM system properties httpclient.connectionTimeout and httpclient.readTimeout;
     * Integer.getInteger falls back to 3000 and 30000 when a property is absent or not a valid
     * integer. These fields are not final, so code in the package or in a subclass can change them
     * for every user of the class.
     */
    protected static int defaultConnectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 3000);
    protected static int defaultReadTimeout = Integer.getInteger("httpclient.readTimeout", 30000);
    protected static final String ENTITY_ID = "entityid";
    protected static final String OP_ORG_ID = "oporgid";
    protected static final String APP_ID = "appid";
    protected static final String DATA_ENTRY_ENTITY = "dataentryentity";
    protected static final String ORG_ENTRY_ENTITY = "orgentryentity";
    protected static final String DATA_ID = "dataid";
    protected static final String ORG_ID = "orgid";
    protected static final String ORG_NUMBER = "orgnumber";
    protected static final String UID = "uid";

    protected static final String ENTITY_BOS_ORG = "bos_org";
    protected static final String TARGET_TENANT_NUMBER = "tartenantnumber";
    private static final String ACCOUNT_ID = "accountid";
    private static final String TENANT_ID = "tenantid";
    private static final String TYPE = "type";
    /**
     * Value of the type field that marks a tenant-organisation relation as a business unit;
     * gerTenantOrgRelationship keeps only rows with this value.
     */
    private static final String TYPE_BUSINESS_UNIT = "1";

    private static final String REMARK = "remark";


    /**
     * 服务器之间同步信息后，更新同步记录
     *
     * @param syncRecordId 同步记录id
     * @param remark       失败日志
     */
    protected static void markSyncFail(long syncRecordId, String remark) {
        // Loads the full sync record by id, changes only its status and remark, and persists it by
        // running the save operation on that single object.
        DynamicObject syncRecord = BusinessDataServiceHelper.loadSingle(syncRecordId, "ctsy_ctrlstrategy_sync");
        syncRecord.set("syncstatus", CtsyRecordSyncStatus.FAIL.getStatus());
        syncRecord.set(REMARK, remark);
        OperationServiceHelper.executeOperate(SAVE, "ctsy_ctrlstrategy_sync", new DynamicObject[]{syncRecord}, OperateOption.create());
    }

    protected static boolean ifCurrentTenantIsMaster(Map<Object, DynamicObject> tenantMap) {
        // The master tenant is the first value, in the map's iteration order, whose tenanttype
        // equals the GROUP type; a null or empty map yields no master and therefore false.
        DynamicObject masterTenant = CollectionUtils.isEmpty(tenantMap) ? null :
                tenantMap.values().stream().filter(tenant -> TenantType.GROUP.getType().equals(tenant.getString("tenanttype"))).findFirst().orElse(null);
        String accountId = RequestContext.get().getAccountId();
        boolean isMasterTenant;
        // Also false when the master has no accountid; otherwise the stored value is compared with
        // equals against the current request's account id, so a null request account id gives
        // false.
        if (null != masterTenant && null != masterTenant.get(ACCOUNT_ID)) {
            isMasterTenant = masterTenant.get(ACCOUNT_ID).equals(accountId);
        } else {
            isMasterTenant = false;
        }
        return isMasterTenant;
    }

    /**
     * 校验主数据开启 跨租户管控，同步主数据分配给子租户中的参数
     *
     * @param entityId     分配的实体
     * @param assignOrgId  分配给哪个业务单元
     * @param dataIds      分配的实体 id 集合
     * @param orgIds       分配给租户的哪些业务单元
     * @return 是否存在不合法的参数
     */
    protected boolean validateParamIsEmpty(String entityId, Long assignOrgId, Set<Long> dataIds,
                                           Set<Long> orgIds) {
        // Returns true when any argument is missing, so callers stop on true; the checks run in
        // order and only the first failure is logged. An assignOrgId of 0 counts as missing just
        // like null, and empty sets count like null ones.
        if (null == entityId) {
            LOGGER.info("entityId is null.");
            return true;
        }
        if (null == assignOrgId || assignOrgId.equals(0L)) {
            LOGGER.info("assignOrgId is null.");
            return true;
        }
        if (CollectionUtils.isEmpty(dataIds)) {
            LOGGER.info("dataIds is empty.");
            return true;
        }
        if (CollectionUtils.isEmpty(orgIds)) {
            LOGGER.info("orgIds is empty.");
            return true;
        }
        return false;
    }

    /**
     * Same contract as the four-argument overload but without the org set: true means invalid, and
     * a useOrgId of 0 counts as missing.
     */
    protected boolean validateParamIsEmpty(String entityId, Long useOrgId, Set<Long> dataIds) {
        if (null == entityId) {
            LOGGER.info("entityId is null.");
            return true;
        }
        if (null == useOrgId || useOrgId.equals(0L)) {
            LOGGER.info("useOrgId is null.");
            return true;
        }
        if (CollectionUtils.isEmpty(dataIds)) {
            LOGGER.info("dataIds is empty.");
            return true;
        }
        return false;
    }

    /**
     * 获取当前业务单元所属的租户
     *
     * @param allOrgId2Number      此处仅仅传入需要分配给子租户的业务单元
     */
    protected Map<String, Set<String>> gerTenantOrgRelationship(Map<Long, String> allOrgId2Number, Set<Long> orgIds,
                                                                Map<Long, String> tenantId2NumberMap) {
        // Only business-unit relations whose orgid is in orgIds are read; each row supplies one
        // tenant id and one org id.
        QFilter[] qFilters = {new QFilter(ORG_ID, "in", orgIds), new QFilter(TYPE, "=", TYPE_BUSINESS_UNIT)};
        String selectFields = FieldPropUtils.getSelectField(TENANT_ID, ORG_ID);
        DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_tenantorgrelation", selectFields,
                qFilters);

        // 存在租户编码在租户数据中丢失的情况
        Map<String, Set<String>> tenantNumber2BizOrgNumberMap = new HashMap<>(10);
        // Builds a map from tenant number to a set of org numbers. For example, rows (t1, o1) and
        // (t1, o2), with t1 mapped to T and o1, o2 mapped to A and B, give T -> {A, B}.
        for (DynamicObject tenantOrgRelation : doc) {
            Long orgId = tenantOrgRelation.getLong(ORG_ID);
            Long tenantId = tenantOrgRelation.getLong(TENANT_ID);
            String orgNumber = allOrgId2Number.get(orgId);
            String tenantNumber = tenantId2NumberMap.get(tenantId);
            // Such rows are dropped, so their orgs appear under no tenant rather than under a null
            // key.
            if (null == tenantNumber) {
                continue;
            }
            // Fetches the existing set or starts a new one; put runs for every row so that a newly
            // created set gets stored.
            Set<String> orgNumbers = tenantNumber2BizOrgNumberMap.get(tenantNumber);
            if (null == orgNumbers) {
                orgNumbers = new HashSet<>(tenantNumber2BizOrgNumberMap.size());
            }
            orgNumbers.add(orgNumber);
            tenantNumber2BizOrgNumberMap.put(tenantNumber, orgNumbers);
        }
        return tenantNumber2BizOrgNumberMap;
    }

    public static boolean ifCurrentIsSubTenant() {
        // Loads, through the cache, the enabled tenants that are not of GROUP type, reading only
        // id and accountid. The current account is a sub-tenant only if its account id equals one
        // of their non-null account ids; if there are no such tenants, the result is false.
        String selectFields = getSelectField("id", "accountid");
        QFilter[] qFilters = {new QFilter("enable", "=", Boolean.TRUE),
                new QFilter("tenanttype", "<>", TenantType.GROUP.getType())};
        Map<Object, DynamicObject> subTenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", selectFields, qFilters);
        if (subTenantMap.isEmpty()) {
            return false;
        }

        String accountId = RequestContext.get().getAccountId();
        Set<String> subAccountIds = subTenantMap.values().stream().map(subTenant -> subTenant.getString(ACCOUNT_ID))
                .filter(Objects::nonNull).collect(Collectors.toSet());
        return !CollectionUtils.isEmpty(subAccountIds) && subAccountIds.contains(accountId);
    }

    /**
     * Joins the property names with commas into a select list, e.g. ("id", "accountid") gives
     * "id,accountid"; a null argument or no arguments give an empty string.
     */
    private static String getSelectField(String... props) {
        if (null == props || props.length == 0) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }
}
