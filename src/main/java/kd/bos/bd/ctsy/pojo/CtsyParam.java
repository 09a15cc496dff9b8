/*
 * Holds shared constants for the cross-tenant sync code. One static pool of 8 fixed threads runs
 * the per-tenant assignment calls, and string keys name the entities and fields used to load
 * tenants and to read or write sync records.
 */
package kd.bos.bd.ctsy.pojo;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class CtsyParam {

    /**
     * 线程池对象
     */
    public static final ThreadPool CSTY_BASE_ASSIGN_THREAD_POOL= ThreadPools.newFixedThreadPool("CSTY_BASE_ASSIGN_THREAD_POOL_distributeConfig", 8);

    /**
     * 跨租户注册表
     */
    public static final String CTSY_TENANT = "ctsy_tenant";

    /**
     * 租户类型
     */
    public static final String TENANT_TYPE = "tenanttype";

    /**
     * 基础资料分配同步记录表
     */
    public static final String CTSY_CTRL_STRATEGY_SYNC_ENTITY = "ctsy_ctrlstrategy_sync";

    /**
     * 同步状态
     */
    public static final String SYNC_STATUS = "syncstatus";

    /**
     * 操作类型
     */
    public static final String OPERATE_TYPE = "optype";

    /**
     * 租户组织关系表
     */
    public static final String CTSY_TENANTORGRELATION = "ctsy_tenantorgrelation";

    /**
     * 唯一标识
     */
    public static final String UID = "uid";

    /**
     * 组织ID
     */
    public static final String OP_ORG_ID = "oporgid";
    /**
     * Field keys on a sync record: the target tenant number, the data entry collection, the
     * entity, the app and a remark.
     */
    public static final String TARGET_TENANT_NUMBER = "tartenantnumber";
    public static final String DATA_ENTRY_ENTITY = "dataentryentity";
    public static final String ENTITY_ID = "entityid";
    public static final String APP_ID = "appid";
    public static final String REMARK = "remark";
}
