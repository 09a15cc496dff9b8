/*
 * Writes per-organization usage-relation bitmaps to an entity's "_bit" table, either by inserting
 * new rows or by updating the fdata of existing rows keyed by forgid. Each public overload builds
 * its SQL and passes it to saveOrUpdateUseRelBit, which prepares the bitmap table and then runs
 * the writes. Each batch is run through saveOrUpdateUseRelBitOnTx, which serializes the bitmaps,
 * executes batched SQL in its own new transaction and invalidates the cache. Collections larger
 * than BaseDataCommon.getBatchMax() are split into full batches submitted to POOL, plus a
 * remainder run on the calling thread, and the caller waits for every batch.
 */
package kd.bos.bd.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>
 * 基础资料引用关系更新引擎
 * <p/>不能对外暴露
 *
 */
@SdkInternal
public class BaseDataUseRelUpdateEngine extends AbstractBaseDataUseRelEngine {

    private static final Log LOGGER = LogFactory.getLog(BaseDataUseRelUpdateEngine.class);

    /**
     * 插入新使用关系数据
     *
     * @param newUseRelBits 新使用关系数据
     * @param entity   实体标识
     */
    public static void insert(Collection<BaseDataUseRelBit> newUseRelBits, String entity) throws Exception {
        // The dynamic object is created only to read its entity type, which gives both the table
        // name (alias plus "_bit") and the database route key.
        DynamicObject baseDataEntity = ORM.create().newDynamicObject(entity);
        String tableName = baseDataEntity.getDataEntityType().getAlias() + "_bit";
        String routeKey = baseDataEntity.getDataEntityType().getDBRouteKey();
        BaseDataUseRelUpdateEngine.insert(newUseRelBits, entity, tableName, DBRoute.of(routeKey));
    }


    public static void insert(Collection<BaseDataUseRelBit> newUseRelBits,
                              String entity, String tableName, DBRoute route) throws Exception {
        // A null or empty collection returns without touching the database or the bitmap table.
        if (!CollectionUtils.isEmpty(newUseRelBits)) {
            // The placeholder order, fdata then forgid, matches the row layout built by
            // buildSqlParams.
            String insertSql = String.format("insert into %s (fdata, forgid) values (?,?);", tableName);
            saveOrUpdateUseRelBit(newUseRelBits, entity, insertSql, route, tableName);
        }
    }

    /**
     * 更新变更的使用关系数据
     *
     * @param useRelBits 新使用关系数据
     * @param entity     实体标识
     * @param tableName  表名
     * @param route      路由
     */
    public static void update(Collection<BaseDataUseRelBit> useRelBits,
                              String entity, String tableName, DBRoute route) throws Exception {
        if (!CollectionUtils.isEmpty(useRelBits)) {
            // This uses the same parameter rows as insert, with the bitmap bound first and the org
            // id second; an org id with no existing row updates nothing.
            String updateSql = String.format("update %s set fdata = ? where forgid = ?;", tableName);
            saveOrUpdateUseRelBit(useRelBits, entity, updateSql, route, tableName);
        }
    }

    /**
     * The table and route are derived the same way as in the single-collection insert.
     */
    public static void update(Collection<BaseDataUseRelBit> useRelBits, String entity) throws Exception {
        DynamicObject baseDataEntity = ORM.create().newDynamicObject(entity);
        String routeKey = baseDataEntity.getDataEntityType().getDBRouteKey();
        String tableName = baseDataEntity.getDataEntityType().getAlias() + "_bit";
        BaseDataUseRelUpdateEngine.update(useRelBits, entity, tableName, DBRoute.of(routeKey));
    }

    /**
     * 更新使用关系数据入库、失效缓存
     *
     * @param useRelBits
     */
    private static void saveOrUpdateUseRelBit(Collection<BaseDataUseRelBit> useRelBits,
                                              String entity, String sql, DBRoute route, String tableName)
            throws Exception {

        // 入库最大行数
        int batchMax = BaseDataCommon.getBatchMax();

        //判断所到的库中有没有相应的位图表，没有则进行创建
        useBitTableHandler(tableName, route, entity);
        //如果更新数据量不大于批量执行的数据量，则更新数据入库、失效缓存、直接返回
        if (useRelBits.size() <= batchMax) {
            // In this path the whole collection is written in one transaction and is not modified.
            saveOrUpdateUseRelBitOnTx(entity, sql, useRelBits, route);
            return;
        }
        //更新数据量大于批量执行的数据量，则分批次更新数据入库、失效缓存(异步并行执行)
        List<BaseDataUseRelBit> batchData = null;
        List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>(10);
        Iterator<BaseDataUseRelBit> iterator = useRelBits.iterator();
        while (iterator.hasNext()) {
            if (null == batchData) {
                batchData = new ArrayList<BaseDataUseRelBit>(batchMax);
            }
            batchData.add(iterator.next());
            // The batched path empties the caller's collection as it goes, so the collection's
            // iterator must support remove.
            iterator.remove();
            //分批入库
            if (batchData.size() % batchMax == 0) {
                // For example, with batchMax 1000 and 2500 bits, two batches of 1000 go to the
                // pool and 500 are left for the calling thread. The current RequestContext is
                // passed to each submitted task. Each batch commits separately, so a failed batch
                // does not undo the others.
                futures.add(POOL.submit(new UseRelUpdateCallable(entity, sql, batchData, route), RequestContext.get()));
                // A fresh list is started so that a batch already submitted is never added to
                // again.
                batchData = null;
            }
        }
        // 不足批量的数据入库
        if (!CollectionUtils.isEmpty(batchData)) {
            // The remainder runs while the pooled batches may still be in progress.
            saveOrUpdateUseRelBitOnTx(entity, sql, batchData, route);
        }
        // 异步执行结束
        for (Future<Boolean> future : futures) {
            // Futures are awaited in submission order. A failed batch surfaces here and ends the
            // wait before later futures are checked.
            future.get();
        }
    }

    /**
     * 更新数据
     *
     * @param entity
     * @param sql
     * @param batchData
     */
    private static void saveOrUpdateUseRelBitOnTx(String entity, String sql, Collection<BaseDataUseRelBit> batchData,
                                                  DBRoute route) {
        // requiresNew keeps each batch out of any outer transaction, and closing the handle ends
        // it.
        try (TXHandle tx = TX.requiresNew("save_or_update_rel_bit_tx")) {
            try {

                // The cache is invalidated only after the SQL succeeds, and inside the same
                // transaction.
                executeBatchSql(sql, buildSqlParams(batchData), route);

                //失效缓存
                updateCache(entity, batchData);
            } catch (Exception e) {
                // A failure in either the SQL or the cache step rolls back this batch and is
                // rethrown with the original cause.
                tx.markRollback();
                LOGGER.error("存储位图信息异常", e);
                String msg = ResManager.loadKDString("存储位图信息异常。", "BaseDataUseRelUpdateEngine_0", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    private static void executeBatchSql(String sql, List<Object[]> paramList, DBRoute route) {
        DB.executeBatch(route, sql, paramList);
        // The parameter list is cleared once the batch has run, which frees the serialized bitmaps
        // early.
        paramList.clear();
    }

    private static List<Object[]> buildSqlParams(Collection<BaseDataUseRelBit> batchData) {
        List<Object[]> params = new ArrayList<Object[]>(BaseDataCommon.getBatchMax());
        for (BaseDataUseRelBit useRelBit : batchData) {
            // Each row is {serialized bitmap, org id}, which fits both the insert and the update
            // placeholders.
            params.add(new Object[]{
                    KryoSerializerUtils.serRoaringBitmap(useRelBit.getBit()),
                    useRelBit.getOrgId()});
        }
        return params;
    }

    //更新引用关系位图异步执行Callable
    static class UseRelUpdateCallable implements Callable<Boolean> {

        /**
         * These fields hold one batch's work for a pool thread.
         */
        private String entity;
        private String sql;
        private List<BaseDataUseRelBit> batchData;
        private DBRoute route;

        UseRelUpdateCallable(String entity, String sql,
                             List<BaseDataUseRelBit> batchData, DBRoute route) {
            this.entity = entity;
            this.sql = sql;
            this.batchData = batchData;
            this.route = route;
        }

        @Override
        public Boolean call() {
            BaseDataUseRelUpdateEngine.saveOrUpdateUseRelBitOnTx(entity, sql, batchData, route);
            // The batch list is cleared only on success. On failure, the exception reaches the
            // caller through the Future.
            batchData.clear();
            return true;
        }
    }
}
