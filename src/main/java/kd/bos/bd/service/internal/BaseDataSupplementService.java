/*
 * Makes sure the database schema behind a base-data entity has the extra columns and companion
 * tables that the rest of the service writes to, and fills supplement fields on data objects.
 * modelSupplement resolves the entity's table name and DB route from metadata and always checks
 * the source-org column. It then either adds index columns plus a "_BIT" table, or creates the
 * "_U", "USEREG" and "EXC" tables. Every column or table check follows one pattern: a local cache,
 * then the shared BD_COMMON_CACHE, then a distributed lock, a re-check, and a new transaction that
 * runs DDL only if the object is really absent. The other two public methods work on in-memory
 * DynamicObjects: one copies a create org into srccreateorg, the other numbers newly copied rows
 * with consecutive bit indexes under a lock.
 */
package kd.bos.bd.service.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.bd.pojo.SupplementColumnEnum;
import kd.bos.bd.service.AbstractBaseService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 基础资料补充服务
 *
 */
@SdkInternal
public class BaseDataSupplementService extends AbstractBaseService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataSupplementService.class);


    /**
     * 补充基础资料模型所需的字段和内部表
     */
    public void modelSupplement(boolean isNewModel, String entity) {

        // The marker key combines account and entity, so each tenant is checked separately. The
        // marker is written only after every step succeeds, or when there is nothing to
        // supplement. If a check throws, the marker is not written and the next call retries.
        LocalMemoryCache localCache = getLocalCache();
        String accountId = RequestContext.get().getAccountId();
        String key = String.format("bd_supplement_%s_%s", accountId, entity);
        Object value = localCache.get(key);
        if (!Objects.isNull(value) && Boolean.parseBoolean(value.toString())) {
            return;
        }

        //获取主数据表名称
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        // Entities without metadata or without a table alias are marked done too, so they are not
        // looked up again on every call.
        if (null == dt) {
            localCache.put(key, Boolean.TRUE.toString());//当不存在这个对象时加入缓存
            return;
        }
        String alias = dt.getAlias();
        if (StringUtils.isBlank(alias)) {
            localCache.put(key, Boolean.TRUE.toString());//表名为空时加入缓存
            return;
        }
        // Every derived table name builds on this upper-cased alias. For example, alias "t_bd_x"
        // gives "T_BD_X" and a bit table named "T_BD_X_BIT".
        String tableName = alias.toUpperCase();

        // DDL is sent through the entity's own route key, so it runs in the database that holds
        // this entity's table.
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        //检查并补充来源创建组织字段
        checkAndAddColumn(entity, tableName, route, SupplementColumnEnum.SRC_ORG_ID);

        // The source-org column is added before the branch, so both models get it.
        if (isNewModel) {
            newModelSupplement(entity, tableName, route);
        } else {
            originalModelSupplement(entity, tableName, route);
        }

        localCache.put(key, Boolean.TRUE.toString());//补充完成后加入缓存
    }

    // 为基础资料表添加来源创建组织字段
    public void addSrcOrgIdColumn(String entity) {
        // Runs the same lookup as modelSupplement but skips the entity-level marker. Only the
        // column-level cache in checkAndAddColumn short-circuits repeat calls. A missing entity or
        // a blank alias just returns.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt) {
            return;
        }
        String alias = dt.getAlias();
        if (StringUtils.isNotBlank(alias)) {
            String tableName = alias.toUpperCase();
            DBRoute route = DBRoute.of(dt.getDBRouteKey());
            checkAndAddColumn(entity, tableName, route, SupplementColumnEnum.SRC_ORG_ID);
        }
    }

    /**
     * Adds the three index columns to the main table, then creates a bit table keyed by org. The
     * table holds one row and one blob per org.
     */
    private void newModelSupplement(String entity, String tableName, DBRoute route) {
        //主数据检查索引字段
        checkAndAddColumn(entity, tableName, route, SupplementColumnEnum.BIT_INDEX);

        //主数据检查来源索引号字段
        checkAndAddColumn(entity, tableName, route, SupplementColumnEnum.SRC_BIT_INDEX);
        //源数据字段
        checkAndAddColumn(entity, tableName, route, SupplementColumnEnum.SRC_DATA_ID);

        //检查和创建基础资料位图表
        String bitTableName = tableName + "_bit";
        bitTableName = bitTableName.toUpperCase();
        String finalBitTableName = bitTableName;
        // The supplier runs only when checkAndCreateTable finds the table missing, so the DDL text
        // is built lazily.
        checkAndCreateTable(entity, finalBitTableName, route, () -> {
            SqlBuilder sb = new SqlBuilder();
            sb.append("CREATE TABLE ");
            sb.append(finalBitTableName);
            sb.append(" (  ");
            sb.append("FORGID BIGINT NOT NULL, ");
            sb.append("FDATA BLOB NOT NULL, ");
            sb.append("CONSTRAINT ");
            sb.append(this.getPkName(finalBitTableName));
            sb.append(" PRIMARY KEY (FORGID))");
            return sb;
        });
    }

    /**
     * Creates three companion tables, each with the primary key (FDataID, FUseOrgID). That key
     * allows at most one row per data record and use org.
     */
    private void originalModelSupplement(String entity, String tableName, DBRoute route){
        //创建使用关系表
        String useRelTable = (tableName + "_U").toUpperCase();
        String finalUseRelTable = useRelTable;
        //自定义表补充创建的处理
        checkAndCreateTable(entity, useRelTable, route, () -> {
            SqlBuilder sb = new SqlBuilder();
            sb.append("create table ");
            sb.append(finalUseRelTable);
            //静态字段
            sb.append(" (");
            sb.append("  ");
            sb.append("FDataID bigint not null, ");
            sb.append(" ");
            sb.append("FCreateOrgID bigint null, ");
            sb.append(" ");
            sb.append("FUseOrgID bigint not null, ");
            sb.append(" ");
            //主键处理
            sb.append("constraint ");
            sb.append(this.getPkName(finalUseRelTable));
            sb.append(" primary key (FDataID, FUseOrgID) ) ");
            return sb;
        });

        // This suffix has no underscore, so "T_BD_X" becomes "T_BD_XUSEREG". The "EXC" table below
        // follows the same form.
        String useRegTable = tableName + "USEREG";
        useRegTable = useRegTable.toUpperCase();
        //自定义表补充创建的处理
        String finalUseRegTable = useRegTable;
        checkAndCreateTable(entity, useRegTable, route, () -> {
            SqlBuilder sb = new SqlBuilder();
            sb.append("create table ");
            sb.append(finalUseRegTable);
            sb.append(" (");
            //静态字段
            sb.append("FUseOrgID bigint  not null,");
            sb.append("FDataID  bigint not null,");
            sb.append("FCreateOrgID bigint null,");
            sb.append("FAdminOrgID bigint  null,");
            sb.append("FCtrlStrategy varchar(10)   null,");
            sb.append("FIsAssign char(1) null,");
            sb.append("FAssignOrgID bigint  null,");
            sb.append("FMASTERID bigint null,");
            //主键处理
            sb.append("constraint ");
            sb.append(this.getPkName(finalUseRegTable));
            sb.append(" primary key (FDataID, FUseOrgID)) ");
            return sb;
        });


        //创建例外目录
        String useExcTable = (tableName + "EXC").toUpperCase();
        String finalUseExcTable = useExcTable;
        //自定义表补充创建的处理
        checkAndCreateTable(entity, useExcTable, route, () -> {
            SqlBuilder sb = new SqlBuilder();
            sb.append("create table ");
            sb.append(finalUseExcTable);
            sb.append(" (");
            sb.append("FDataID bigint not null,");
            sb.append("FNewDataID bigint not null,");
            sb.append("FCreateOrgID bigint null,");
            sb.append("FUseOrgID bigint not null,");
            //主键处理
            sb.append("constraint ");
            sb.append(this.getPkName(finalUseExcTable));
            sb.append(" primary key (FDataID, FUseOrgID)) ");
            return sb;
        });
    }


    // 主键名最长30个字符，超出时截掉表名前部
    private String getPkName(String standBy) {
        // The name is "PK_" plus the table name, capped at 30 characters by dropping leading
        // table-name characters. A 32-character table name gives realLength 35 and extraLength 5.
        // substring(5) keeps 27 characters, so the result is exactly 30 long. Names of 27
        // characters or fewer stay whole.
        StringJoiner stringJoiner = new StringJoiner("", "PK_", "");
        int realLength = stringJoiner.length() + standBy.length();
        int extraLength = realLength - 30;
        if (extraLength > 0) {
            return stringJoiner.add(standBy.substring(extraLength)).toString();
        }
        return stringJoiner.add(standBy).toString();
    }

    /**
     * The cache key identifies account, table and column, and the cache group identifies account
     * and entity. The cache is checked before taking the lock and again after, so concurrent
     * callers wait on the lock and then return from the re-check without querying the database.
     */
    private void checkAndAddColumn(String entity, String tableName, DBRoute route, SupplementColumnEnum supplementColumnEnum) {
        String accountId = RequestContext.get().getAccountId();
        String key = String.format("bd_%s_%s_%s", accountId,  tableName, supplementColumnEnum.getColumnName());
        String type = String.format("field_type_%s_%s", accountId,  entity);
        LocalMemoryCache localCache = getLocalCache();
        if (isCacheValue(type, key, localCache)) {
            return;
        }
        // The lock is per entity, not per column, so all column additions for one entity run one
        // at a time.
        DLock lock = DLock.create(String.format("bd_ctrl_add_column_%s", entity));
        lock.lock();
        try {
            if (isCacheValue(type, key, localCache)) {
                return;
            }
            // requiresNew gives the DDL its own transaction, separate from any transaction the
            // caller holds.
            try (TXHandle tx = TX.requiresNew(String.format("tx_column_add_%s_%s", tableName, supplementColumnEnum.getColumnName()))) {
                try {
                    // An existing column only sets the markers. This also covers columns added
                    // earlier by another node whose cache entry is gone.
                    if (DB.existColumn(route, tableName, supplementColumnEnum.getColumnName())) {
                        localCache.put(key, Boolean.TRUE.toString());
                        // An expiry of Integer.MAX_VALUE days keeps the shared marker for the life
                        // of the cache entry.
                        BD_COMMON_CACHE.put(type, key, Boolean.TRUE.toString(), Integer.MAX_VALUE, TimeUnit.DAYS);
                        return;
                    }
                    SqlBuilder sb = new SqlBuilder();
                    sb.append("ALTER TABLE ");
                    sb.append(tableName);
                    // The statement takes the form "ALTER TABLE T ADD ( fragment )", with the
                    // column definition taken from the enum.
                    sb.append(" ADD (");
                    sb.append(supplementColumnEnum.getSqlFragment());
                    sb.append(" )");
                    DB.execute(route, sb);

                    localCache.put(key, Boolean.TRUE.toString());
                    BD_COMMON_CACHE.put(type,key, Boolean.TRUE.toString(), Integer.MAX_VALUE, TimeUnit.DAYS);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(new ErrorCode("", e.getMessage()), e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("给数据表[{0}]添加字段[{1}]失败...", tableName, supplementColumnEnum.getColumnName(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("数据库%1$s字段不存在，请联系管理员。", "BaseDataSupplementService_0", "bos-bd-business", new Object[0]), supplementColumnEnum.getColumnName()));
        } finally {
            // The unlock runs in finally, so it also runs after the early returns inside the try.
            lock.unlock();
        }

    }

    /**
     * This mirrors checkAndAddColumn, but the lock is keyed by table name, so different tables of
     * the same entity can be created in parallel.
     */
    private void checkAndCreateTable(String entity, String tableName, DBRoute route, Supplier<SqlBuilder> supplier) {
        String accountId = RequestContext.get().getAccountId();
        String key = String.format("bd_%s_%s",accountId,  tableName);
        String type = String.format("table_type_%s_%s", accountId,  entity);
        LocalMemoryCache localCache = getLocalCache();
        if (isCacheValue(type, key, localCache)) {
            return;
        }
        DLock lock = DLock.create(String.format("bd_ctrl_create_table_%s", tableName));
        lock.lock();
        try {
            if (isCacheValue(type, key, localCache)) {
                return;
            }
            try (TXHandle tx = TX.requiresNew(String.format("tx_table_create_%s", tableName))) {
                try {
                    if (DB.exitsTable(route, tableName)) {
                        localCache.put(key, Boolean.TRUE.toString());
                        BD_COMMON_CACHE.put(type,key, Boolean.TRUE.toString(), Integer.MAX_VALUE, TimeUnit.DAYS);
                        return;
                    }
                    // This is the only place the supplier is invoked. It is reached only when the
                    // existence check fails.
                    SqlBuilder sb = supplier.get();
                    DB.execute(route, sb);

                    localCache.put(key, Boolean.TRUE.toString());
                    BD_COMMON_CACHE.put(type,key, Boolean.TRUE.toString(), Integer.MAX_VALUE, TimeUnit.DAYS);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(new ErrorCode("", e.getMessage()), e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("创建数据表[{0}]失败...", tableName, e);
            throw new KDBizException(String.format(ResManager.loadKDString("创建数据表%1$s失败，请联系管理员。", "BaseDataSupplementService_1", "bos-bd-business", new Object[0]), tableName));
        } finally {
            lock.unlock();
        }

    }

    /**
     * 缓存里是否有值
     *
     * @param type  分组
     * @param key   key
     * @param local 本地缓存
     * @return 结果
     */
    private boolean isCacheValue(String type, String key, LocalMemoryCache local) {
        // The local cache is checked first. A hit in the shared cache is copied into the local
        // cache, so later checks in this process stay local. Only a value that parses as "true"
        // counts, and Boolean.parseBoolean(null) is false.
        Object value = local.get(key);
        boolean flag = !Objects.isNull(value) && Boolean.parseBoolean(value.toString());
        if (flag) {
            return true;
        }
        String cache = (String)BD_COMMON_CACHE.get(type, key);
        if(Boolean.parseBoolean(cache)){
            local.put(key, Boolean.TRUE.toString());
            return true;
        }
        return false;
    }

    /**
     * Each array holds the old object at index 0 and the new object at index 1. Pairs whose new
     * object already has a non-zero srccreateorg are skipped and left out of the result. The
     * result maps the old object's master id to the new object.
     */
    public Map<Object, DynamicObject> individualizeSupplement(String entityId, List<DynamicObject[]> dataList) {
        Map<Object, DynamicObject> result = new HashMap<>(dataList.size());
        if (CollectionUtils.isEmpty(dataList)) {
            return result;
        }
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        List<DynamicObject> missingSrcOrgDataList = new ArrayList<>(dataList.size());

        for (DynamicObject[] node : dataList) {
            DynamicObject newObj = node[1];
            Long srcOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(newObj, "srccreateorg");
            // Zero means the source create org is still unset.
            if (0L != srcOrgId) {
                continue;
            }
            DynamicObject oldObj = node[0];
            Object masterId = oldObj.get(masterIdPropName);
            result.put(masterId, newObj);
            // A row that is its own master copies its own createorg directly, with no query.
            // Objects.equals also needs the pk and the master id to be of the same boxed type.
            if (Objects.equals(oldObj.getPkValue(), masterId)) {
                newObj.set("srccreateorg", oldObj.get("createorg"));
            } else {
                missingSrcOrgDataList.add(newObj);
            }
        }

        if (missingSrcOrgDataList.isEmpty()) {
            return result;
        }
        // The master ids of all rows needing a lookup go into one IN filter, so a single cached
        // load serves the whole batch.
        List<Long> pks = missingSrcOrgDataList.stream().mapToLong(v -> v.getLong(masterIdPropName)).boxed().collect(Collectors.toList());
        QFilter[] filters = {new QFilter("id", "in", pks)};
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityId, "createorg", filters);

        for (DynamicObject individualData : missingSrcOrgDataList) {
            // A row whose master is not found keeps its empty srccreateorg but stays in the result
            // map.
            DynamicObject originalData = dataMap.get(individualData.getLong(masterIdPropName));
            if (null != originalData) {
                individualData.set("srccreateorg", originalData.get("createorg"));
            }
        }
        return result;
    }


    /**
     * This applies only to entities where BaseDataCommonService.isNewModel is true. Rows already
     * loaded from the database keep their values. Each new row gets its own pk as sourcedata, and
     * the next index as both bitindex and srcindex.
     */
    public void fillCtrlStrategyFieldAfterCopy(String entity, List<DynamicObject> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        if (!BaseDataCommonService.isNewModel(entity)) {
            return;
        }

        // The lock key comes from getGenIndexLockKey, so callers that use the same key cannot hand
        // out overlapping index numbers.
        final String lockKey = getGenIndexLockKey(entity);

        DLock lock = DLock.create(lockKey);
        lock.lock();
        try {
            //更新索引缓存的处理
            boolean bitIndexHasChange = false;
            //获取最大的索引号
            int bitIndex = getMaxBitIndex(entity, dataList.size());
            for (DynamicObject data : dataList) {
                if (data.getDataEntityState().getFromDatabase()){
                    continue;
                }
                bitIndex = bitIndex + 1;
                //来源数据ID
                data.set("sourcedata", data.getPkValue());
                //索引号bitindex字段
                data.set("bitindex", bitIndex);
                //来源索引号srcindex字段
                data.set("srcindex", bitIndex);

                bitIndexHasChange = true;
            }

            // The cache is updated only if at least one row was numbered. It gets the last index
            // assigned, while the lock is still held.
            if (bitIndexHasChange) {
                //重新更新索引缓存的处理
                updateBaseDataBitIndexCache(entity, String.valueOf(bitIndex));
            }

        } finally {
            // The unlock in finally frees the lock even if getMaxBitIndex or a set call throws.
            lock.unlock();
        }

    }

}
