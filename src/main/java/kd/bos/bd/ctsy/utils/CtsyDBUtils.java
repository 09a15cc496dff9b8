/*
 * Decides whether a base-data entity is limited to use-only for the current account. A group-type
 * tenant row for the account exempts it, and otherwise the cached domain row for the entity must
 * carry control type "1".
 */
package kd.bos.bd.ctsy.utils;

import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据库工具类
 */
public class CtsyDBUtils {
    private static final String ENTITY_CTSY_DOMAIN = "ctsy_domain";
    private static final String PRO_BASE_DATA_ID = "basedataid";
    private static final String PRO_CONTROL_TYPE = "controltype";
    private static final String PRO_ACC_ID = "accountid";
    private static final String CON_USE_ONLY = "1";

    /**
     * 查询基础数据的域成员控制类型是否为仅使用
     *
     * @param entityId 基础数据实体标识
     */
    public static boolean ctsyBaseDataUseOnly(String entityId) {
        // A blank entity id counts as not use-only, and no lookup is made.
        if (StringUtils.isBlank(entityId)) {
            return false;
        }
        //当前租户为集团租户时不受控
        QFilter[] filters = new QFilter[]{new QFilter("tenanttype", "=", TenantType.GROUP.getType()),
                new QFilter(PRO_ACC_ID, "=", RequestContext.get().getAccountId())};
        DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache("ctsy_tenant",filters);
        // Finding the row means the current account is a group tenant, which is never restricted.
        if(null != tenant){
            return false;
        }
        //获取域成员控制类型
        filters = new QFilter[]{new QFilter(PRO_BASE_DATA_ID, "=", entityId)};
        DynamicObject domain = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_CTSY_DOMAIN, PRO_CONTROL_TYPE, filters);
        // An entity with no domain row is treated as uncontrolled.
        if (null == domain) {
            return false;
        }
        return CON_USE_ONLY.equals(domain.getString(PRO_CONTROL_TYPE));
    }
}
