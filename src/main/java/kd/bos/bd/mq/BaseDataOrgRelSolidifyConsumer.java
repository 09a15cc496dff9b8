/*
 * Consumes queue messages whose body is a list of row ids in t_bd_solidify_msg and applies them to
 * a solidified use-relation table. onMessage finds, for each use org in the batch, the latest
 * operation time among unconsumed rows, checks that the entity's control strategy has status "2",
 * and runs consume for each org on a shared thread pool. consume locks the entity and org pair,
 * reads every row for that pair up to that time in ascending order, and folds their bitmaps into
 * sets of indexes to add and to remove. updateSolidifyInfo then writes those sets to the table in
 * a new transaction and deletes the message rows or marks them consumed.
 */
package kd.bos.bd.mq;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.ConsumeTypeEnum;
import kd.bos.bd.pojo.SolidifyMessage;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料固化关系消息消费
 *
 */
@SdkInternal
public class BaseDataOrgRelSolidifyConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(BaseDataOrgRelSolidifyConsumer.class);

    /**
     * Field of the control strategy record whose primary key names the entity that owns the
     * relation table.
     */
    private static final String FIELD_SOLIDIFY_OBJ = "solidifyobj";


    /**
     * The body must be a List of message ids. Any Throwable, including a failed org task, is
     * caught and the whole message is denied. The message is acknowledged only when processing
     * finishes or there is nothing to do.
     */
    @Override
    public void onMessage(Object body, String mqMsgId, boolean resend, MessageAcker acker) {
        try {
            List<Long> messages = (List<Long>) body;
            // An empty or null id list is acknowledged without touching the database.
            if (CollectionUtils.isEmpty(messages)) {
                acker.ack(mqMsgId);
                return;
            }

            SqlBuilder builder = new SqlBuilder();
            // The entity for the whole batch comes from the first row with a non-blank fentity;
            // the fentity values of later rows are not compared.
            builder.append("select fid, fuseorgid, fstatus, fentity, foptime from t_bd_solidify_msg where")
                    .appendIn("fid", messages.toArray());

            List<Long> consumedMsgIds = new ArrayList<>(10);
            Map<Long, Date> orgMsg = new HashMap<>(messages.size());
            String entity = DB.query(DBRoute.basedata, builder, rs -> {
                String result = null;
                while (rs.next()) {
                    if (StringUtils.isBlank(result)) {
                        result = rs.getString("fentity");
                    }
                    // 已消费的数据直接忽略.
                    if (!"0".equals(rs.getString("fstatus"))) {
                        consumedMsgIds.add(rs.getLong("fid"));
                        continue;
                    }
                    Long orgId = rs.getLong("fuseorgid");
                    Timestamp opTime = rs.getTimestamp("foptime");
                    // 只消费操作时间最晚的一条.
                    Date currDate = orgMsg.get(orgId);
                    if (null == currDate) {
                        orgMsg.put(orgId, opTime);
                        continue;
                    }
                    // 以时间晚的.
                    if (currDate.before(opTime)) {
                        orgMsg.put(orgId, opTime);
                    }
                }
                return result;
            });
            // No unconsumed row matched the ids.
            if (orgMsg.isEmpty()) {
                // 全部是已消费.
                if (consumedMsgIds.isEmpty()) {
                    acker.deny(mqMsgId);
                    LOGGER.info(String.format("执行固化关系数据的消费，MQ消息ID为【%s】，消息表中无数据.", mqMsgId));
                    return;
                }
                // Every matched row was already consumed, so the rows are deleted and the message
                // is acknowledged.
                builder = new SqlBuilder();
                DB.execute(DBRoute.basedata, builder.append("delete from t_bd_solidify_msg where")
                        .appendIn("fid", consumedMsgIds.toArray()));
                acker.ack(mqMsgId);
                LOGGER.info(String.format("执行固化关系数据的消费，MQ消息ID为【%s】，消息表的消息状态均为已消费.", mqMsgId));
                return;
            }

            // A missing strategy record makes ctrl null, which throws on the next line and ends in
            // the deny path.
            QFilter[] filters = {new QFilter("basedataid", "=", entity)};
            String selectFields = "upgradestatus, solidifyobj";
            DynamicObject ctrl = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectFields, filters);
            String status = ctrl.getString("upgradestatus");
            // 固化关系完成
            if (!"2".equals(status)) {
                // 未完成固化时直接确认消息
                acker.ack(mqMsgId);
                return;
            }
            // 提交线程池.
            ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
            List<Future> futures = new ArrayList<>(orgMsg.size());
            // The primary key of the solidify object, as a string, is used later as the entity
            // name that gives the relation table and its route.
            String solidifyObj = ctrl.getDynamicObject(FIELD_SOLIDIFY_OBJ).getPkValue().toString();
            for (Map.Entry<Long, Date> entry : orgMsg.entrySet()) {
                // 传递请求上下文
                Future<Boolean> future = pool.submit(() -> {
                    consume(entity, entry.getKey(), entry.getValue(), solidifyObj, ConsumeTypeEnum.AUTO);
                    return true;
                }, RequestContext.get());
                futures.add(future);
            }
            // 等待完成.
            for (Future future : futures) {
                future.get();
            }
            acker.ack(mqMsgId);
        } catch (Throwable e) {
            acker.deny(mqMsgId);
            LOGGER.error(String.format("消息消费失败，失败的业务消息ID为【%s】。", JSON.toJSONString(body)), e);
        }
    }

    /**
     * 进行固化关系数据的增量同步
     *
     * @param entity      entity
     * @param orgId       orgId
     * @param opTime      opTime
     * @param solidifyObj solidifyObj
     * @param consumeType consumeType
     */
    public void consume(String entity, Long orgId, Date opTime, String solidifyObj, ConsumeTypeEnum consumeType) {
        // The lock key is built from the entity and the org, so consumers of the same pair run one
        // at a time, while different pairs do not block each other.
        String lockKey = String.format("lock_solidify_%s_%s", entity, orgId);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            SolidifyContext context = selectOrgMsgAsc(orgId, entity, opTime, solidifyObj, consumeType);
            List<SolidifyMessage> messages = context.message.getMessages();
            // No unconsumed rows remained up to opTime, for example because an earlier task
            // already applied them.
            if (messages.isEmpty()) {
                // 自动消费需要处理掉已消费并未删除的消息，直接删除即可
                if (consumeType == ConsumeTypeEnum.AUTO && !context.consumedMsgIds.isEmpty()) {
                    deleteConsumedMsg(orgId, entity, context.consumedMsgIds);
                }
                return;
            }
            // Messages arrive in ascending time order, so a later operation on the same index
            // overrides an earlier one. Rows with a null bitmap are skipped.
            for (SolidifyMessage msg : messages) {
                RoaringBitmap bit = msg.getBit();
                if (null != bit) {
                    context.build(bit, msg.getOpType());
                }
            }
            updateSolidifyInfo(context, consumeType);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 查询相关统计数据，按时间顺序升序排.
     *
     * @param orgId       组织ID
     * @param entity      entity
     * @param opTime      操作时间上限
     * @param solidifyObj solidifyObj
     * @return 生成一些关系的数据
     */
    private SolidifyContext selectOrgMsgAsc(Long orgId, String entity, Date opTime, String solidifyObj,
                                            ConsumeTypeEnum consumeType) {
        SolidifyContext context = new SolidifyContext(solidifyObj);
        // Rows later than opTime are left for a later message. fid breaks ties between rows with
        // equal times so the order of application is stable.
        String selectSql = "select fid, fstatus, foptype, fbitdata, foptime "
                + "from t_bd_solidify_msg where fuseorgid = ? and fentity = ? and foptime <= ? order by foptime asc, fid asc;";

        SqlParameter[] parameters = {new SqlParameter(":fuseorgid", Types.BIGINT, orgId),
                new SqlParameter(":fentity", Types.VARCHAR, entity),
                new SqlParameter(":foptime", Types.TIMESTAMP, opTime)};

        List<SolidifyMessage> solidifyMessage = DB.query(DBRoute.basedata, selectSql, parameters, rs -> {
            List<SolidifyMessage> messages = new ArrayList<>(10);
            while (rs.next()) {
                Long msgId = rs.getLong("fid");
                // Only unconsumed rows become messages, and their stored bytes are deserialized
                // into a RoaringBitmap.
                if ("0".equals(rs.getString("fstatus"))) {
                    SolidifyMessage message = new SolidifyMessage(msgId, rs.getString("foptype"));
                    message.setOpTime(rs.getDate("foptime"));
                    RoaringBitmap bit = KryoSerializerUtils.desRoaringBitmapByteArr(rs.getBytes("fbitdata"));
                    message.setBit(bit);
                    messages.add(message);
                }
                // In AUTO mode every row read, whether consumed or not, is recorded so that all of
                // them can be deleted afterwards.
                if (consumeType == ConsumeTypeEnum.AUTO) {
                    context.consumedMsgIds.add(msgId);
                }
            }
            return messages;
        });
        BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
        message.setMessages(solidifyMessage);
        context.message = message;
        return context;
    }

    /**
     * 查询固化消息
     *
     * @param pks pks
     * @return 实体与使用组织的映射
     */
    public Map<String, Set<Long>> getSolidifyMessage(Object[] pks) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fentity, fuseorgid from t_bd_solidify_msg where").appendIn("fid", pks);
        return DB.query(DBRoute.basedata, builder, rs -> {
            Map<String, Set<Long>> result = new HashMap<>(16);
            while (rs.next()) {
                String entity = rs.getString("fentity");
                result.computeIfAbsent(entity, k -> new HashSet<>(16)).add(rs.getLong("fuseorgid"));
            }
            return result;
        });
    }

    /**
     * The table name is the alias of the solidify object's entity type, and the route comes from
     * its route key. Any failure marks the new transaction for rollback and is rethrown as
     * KDBizException, which fails the caller's task.
     */
    private void updateSolidifyInfo(SolidifyContext context, ConsumeTypeEnum consumeType) {
        BaseDataSolidifyMessage message = context.message;
        // 更新对应的信息.
        IDataEntityType dt = ORM.create().newDynamicObject(context.solidifyObj).getDataEntityType();
        String tableName = dt.getAlias();
        // 启用新事务.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Long useOrgId = message.getUseOrgId();
                DBRoute route = DBRoute.of(dt.getDBRouteKey());
                // 先删除、后新增
                deleteUseRel(context, tableName, route, useOrgId);
                insertUseRel(context, tableName, route, useOrgId);
                String entity = message.getEntity();
                // AUTO removes every row read, including ones consumed earlier. Other types mark
                // only the applied message ids as consumed.
                if (consumeType == ConsumeTypeEnum.AUTO) {
                    // 根据消费类型删除对应的数据
                    updateSolidifyMsgStatus(consumeType, useOrgId, entity, context.consumedMsgIds);
                } else {
                    // 修改状态为已消费
                    updateSolidifyMsgStatus(consumeType, useOrgId, entity, message.getMessageIds());
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(String.format("更新固化信息相关表失败，固化实体【%s】，表名【%s】，组织【%s】。",
                        context.solidifyObj, message.getEntity(), message.getUseOrgId()), e);
                String msg = ResManager.loadKDString("更新固化信息相关表失败。", "BaseDataOrgRelSolidifyConsumer_0", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    private void updateSolidifyMsgStatus(ConsumeTypeEnum consumeType, Long orgId, String entity, List<Long> msgIds) {
        // The status change runs in its own requiresNew transaction, separate from the
        // relation-table changes.
        try (TXHandle tx = TX.requiresNew("tx_solidify_msg_status")) {
            try {
                if (consumeType == ConsumeTypeEnum.AUTO) {
                    // 直接删除对应的数据即可
                    deleteConsumedMsg(orgId, entity, msgIds);
                } else {
                    // Outside AUTO, rows are kept with status '1'. The update also filters on org
                    // and entity, so ids that belong to another pair are not touched.
                    SqlBuilder builder = new SqlBuilder();
                    builder.append("update t_bd_solidify_msg set fstatus = '1' where")
                            .append("fuseorgid = ?", orgId)
                            .append("and")
                            .append("fentity = ?", entity)
                            .append("and")
                            .appendIn("fid", msgIds.toArray());
                    DB.execute(DBRoute.basedata, builder);
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("更新固化消息表的消费状态发生异常.", e);
                String msg = ResManager.loadKDString("更新固化消息表的消费状态发生异常。", "BaseDataOrgRelSolidifyConsumer_1", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    /**
     * The filter on org and entity as well as id means only rows of this pair are deleted.
     */
    private void deleteConsumedMsg(Long orgId, String entity, List<Long> msgIds) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("delete from t_bd_solidify_msg where")
                .append("fuseorgid = ?", orgId)
                .append("and")
                .append("fentity = ?", entity)
                .append("and")
                .appendIn("fid", msgIds.toArray());
        DB.execute(DBRoute.basedata, builder);
    }

    /**
     * 新增使用关系.
     *
     * @param context  context
     * @param useOrgId useOrgId
     */
    private void insertUseRel(SolidifyContext context, String tableName,
                              DBRoute route, Long useOrgId) {
        if (context.adds.isEmpty()) {
            return;
        }
        // context.adds is modified here: indexes that already have a row for this org are dropped,
        // so no duplicate rows are inserted.
        Set<Integer> indexes = getExistIndex(context, tableName, route, useOrgId);
        context.adds.removeAll(indexes);
        if (context.adds.isEmpty()) {
            return;
        }
        // Each row gets a new global id, and inserts are sent in batches of 10000. Example: 25000
        // new indexes go out as batches of 10000, 10000 and 5000.
        String insert = "insert into " + tableName + " (fid, fbitindex, fuseorgid) values (?, ?, ?);";
        List<Object[]> params = new ArrayList<>(10000);
        for (Integer index : context.adds) {
            // 插入.
            params.add(new Object[]{DB.genGlobalLongId(), index, useOrgId});
            if (10000 == params.size()) {
                DB.executeBatch(route, insert, params);
                params.clear();
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, insert, params);
        }
    }

    /**
     * 查詢已存在的数据
     *
     * @param tableName tableName
     * @param route     route
     * @param useOrgId  useOrgId
     * @param context   context
     * @return 结果
     */
    private Set<Integer> getExistIndex(SolidifyContext context, String tableName,
                                       DBRoute route, Long useOrgId) {
        // The page size comes from the system property orm.opt.in.maxsize and defaults to 500000.
        // Example: 1,200,000 adds give totalPage 3, with slices [0, 500000), [500000, 1000000) and
        // [1000000, 1200000).
        int pageSize = Integer.getInteger("orm.opt.in.maxsize", 500000);
        if (context.adds.size() <= pageSize) {
            return getExistIndex(tableName, route, useOrgId, context.adds);
        }
        Set<Integer> indexes = new HashSet<>(16);
        // The set is copied to a list so it can be sliced with subList, and each slice is copied
        // before it is queried.
        List<Integer> adds = new ArrayList<>(context.adds);
        int size = adds.size();
        int totalPage = ((size % pageSize) > 0) ? (size / pageSize) + 1 : (size / pageSize);
        for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
            int fromIndex = (pageNo - 1) * pageSize;
            int toIndex = Math.min(pageNo * pageSize, size);
            List<Integer> value = new ArrayList<>(adds.subList(fromIndex, toIndex));
            indexes.addAll(getExistIndex(tableName, route, useOrgId, value));
        }
        return indexes;
    }

    /**
     * 查詢已存在的数据
     *
     * @param tableName tableName
     * @param route     route
     * @param useOrgId  useOrgId
     * @param adds      adds
     * @return 结果
     */
    private Set<Integer> getExistIndex(String tableName, DBRoute route, Long useOrgId, Collection<Integer> adds) {
        // Returns the shared empty set and skips a query with an empty IN list.
        if (adds.isEmpty()) {
            return Collections.emptySet();
        }
        // 查已存在的，不用新增.
        SqlBuilder existBuilder = new SqlBuilder();
        // Selects the indexes in the given list that already have a row for this use org.
        existBuilder.append(" select fbitindex from ")
                .append(tableName)
                .append(" where ");
        existBuilder.append("fuseorgid = ?", useOrgId)
                .append(" and ");
        existBuilder.appendIn("fbitindex", adds.toArray());
        return DB.query(route, existBuilder, rs -> {
            Set<Integer> result = new HashSet<>(10);
            while (rs.next()) {
                result.add(rs.getInt("fbitindex"));
            }
            return result;
        });
    }

    /**
     * 删除已移除的使用数据.
     *
     * @param context context
     * @param orgId   orgId
     */
    private void deleteUseRel(SolidifyContext context, String tableName,
                              DBRoute route, Long orgId) {
        // When nothing was removed, no delete is issued.
        if (context.removes.isEmpty()) {
            return;
        }
        SqlBuilder delete = new SqlBuilder();
        // Deletes this org's rows whose index is in removes, in a single statement.
        delete.append("delete from ")
                .append(tableName)
                .append("where")
                .append("fuseorgid = ?", orgId)
                .append("and")
                .appendIn("fbitindex", context.removes.toArray());
        DB.execute(route, delete);
    }


    /**
     * Holds the state that one consume call builds up for a single entity and org. Because build
     * keeps adds and removes disjoint, an index is never both inserted and deleted.
     */
    private static class SolidifyContext {

        /**
         * Operation type "1" means add; any other value is treated as a removal.
         */
        private static final String OP_ADD = "1";

        private static final String UN_CONSUME = "0";
        /**
         * 消息信息.
         */
        BaseDataSolidifyMessage message;
        /**
         * 固化实体.
         */
        private String solidifyObj;

        /**
         * 新增.
         */
        private Set<Integer> adds = new HashSet<>(16);
        /**
         * 移除.
         */
        private Set<Integer> removes = new HashSet<>(16);

        /**
         * Filled only in AUTO mode, by selectOrgMsgAsc.
         */
        private List<Long> consumedMsgIds = new ArrayList<>(0);

        SolidifyContext(String solidifyObj) {
            this.solidifyObj = solidifyObj;
        }

        /**
         * Example: an add of {3,5} followed by a removal of {5} leaves adds = {3} and removes =
         * {5}. A later add of {5} would move 5 back into adds.
         */
        private void build(RoaringBitmap bit, String opType) {
            List<Integer> indexes = Arrays.stream(bit.toArray()).boxed().collect(Collectors.toList());
            if (OP_ADD.equals(opType)) {
                // 新增的话
                adds.addAll(indexes);
                // 并在移除中删除
                removes.removeAll(indexes);
            } else {
                // 移除的话
                removes.addAll(indexes);
                // 并在新增中删除
                adds.removeAll(indexes);
            }
        }
    }
}
