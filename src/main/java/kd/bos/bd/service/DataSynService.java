/*
 * Consumes pending rows of an entity's request table, named after the entity alias plus _URC, that
 * ask to assign base data to a use organization (fsyntype 1) or to cancel that assignment
 * (fsyntype 2). consumeAssignData first invalidates older duplicate requests, then runs the
 * assignment pass, then the cancel pass. Each pass reads valid rows that are pending or failed and
 * still under the retry limit. It groups consecutive rows into batches and calls the platform
 * assign or cancel services. Each row's outcome is written back as status 1, or status 2 with a
 * failure log, and every outcome adds one to fconsumetimes and stamps fconsumetime.
 */
package kd.bos.bd.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class DataSynService {

    private static final Log LOGGER = LogFactory.getLog(DataSynService.class);

    /**
     * Appended to the entity's table alias to name the request table, so the passes read and
     * update that table rather than the base-data table itself.
     */
    private static final String BASEDATA_URC_SUFFIX = "_URC";

    private static final String CTRLSTRATEGY_CU_ASSIGN = "1";

    /**
     * The only fctrlstrategy value that passes assignment check 1; any other value fails,
     * including null from an unmatched join.
     */
    private static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";

    /**
     * entityID must name an entity whose metadata is a BillEntityType or the cast fails; an empty
     * maxConsumeTimes becomes 1, so only rows with fconsumetimes 0 are picked.
     */
    public void consumeAssignData(Map<String, Object> customParams) {

        String entityID = (String) customParams.get("entityID");
        String maxConsumeTimes = (String) customParams.get("maxConsumeTimes");
        if (StringUtils.isEmpty(maxConsumeTimes)) {
            maxConsumeTimes = "1";
        }
        // 基础资料表名
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
        String baseDataTableName = dt.getAlias();
        // 基础资料URC表名
        String bdURCTableName = baseDataTableName + BASEDATA_URC_SUFFIX;
        // 数据路由
        String dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // 处理同一组织同一数据多次分配或者多次取消分配引起的数据不一致，fvalid由"1"(有效)置为"0"(无效)。
        handleUnValidData(entityID, dbRoute, bdURCTableName);

        // 处理分配的数据
        handleAssign(entityID, dbRoute, baseDataTableName, bdURCTableName, maxConsumeTimes);

        // 处理取消分配的数据
        handleUnassign(entityID, dbRoute, bdURCTableName, maxConsumeTimes);
    }

    /**
     * 处理同一组织同一数据多次分配或者多次取消分配引起的数据不一致，fvalid由"1"(有效)置为"0"(无效)。
     */
    private void handleUnValidData(String entityID, DBRoute dbRoute, String bdURCTableName) {

        StringBuilder sb = new StringBuilder();
        sb.append("update ");
        sb.append(bdURCTableName);
        sb.append(" urc set fvalid = '0' where fconsumestatus <> '1'");
        sb.append(" and fvalid = '1'");
        sb.append(" and exists ( ");
        sb.append(" select maxct.fuseorgid,maxct.fdataid,maxct.fcreatetime from ( ");
        sb.append(" select max(fcreatetime) as fcreatetime,fuseorgid,fdataid from ");
        sb.append(bdURCTableName);
        sb.append(" where fconsumestatus <> '1'");
        sb.append(" and fvalid = '1' ");
        // The subquery keeps only pairs with more than one pending valid row, together with their
        // newest fcreatetime; grouping ignores fsyntype, so a newer cancel request also
        // invalidates an older assign request for the same pair.
        sb.append(" group by fuseorgid,fdataid having count(fuseorgid)>1) maxct ");
        // Only rows strictly older than the newest are invalidated: rows t1 < t2 < t3 for one pair
        // leave t3 valid, and two rows sharing the newest time both stay valid.
        sb.append(" where urc.fuseorgid = maxct.fuseorgid and urc.fdataid = maxct.fdataid and urc.fcreatetime < maxct.fcreatetime)");

        DB.execute(dbRoute, sb.toString());
    }

    private void handleAssign(String entityID, DBRoute dbRoute, String baseDataTableName, String bdURCTableName,
        String maxConsumeTimes) {

        // Assignment rows carry fsyntype 1; the value is passed to the update methods so they
        // touch only assignment rows.
        String synType = "1";
        // 查询URC表中待处理的分配数据
        StringBuilder urcQuery = new StringBuilder();
        urcQuery
            .append(" select urc.fid,urc.fassignorgid,urc.fdataid,urc.fuseorgid,m.fctrlstrategy,m.fcreateorgid,m.fmasterid from ");
        urcQuery.append(bdURCTableName).append(" urc ");
        // Left join, so a request whose fdataid has no base-data row still comes back with null
        // strategy, create org and master id, and fails checks 1, 2 and 4.
        urcQuery.append("  left join ").append(baseDataTableName).append(" m ");
        urcQuery.append("  on urc.fdataid = m.fid ");
        // Status 0 or 2 picks never-consumed and previously failed rows, so failures are retried
        // until fconsumetimes reaches the limit.
        urcQuery
            .append("  where (fconsumestatus = '0' or fconsumestatus = '2') and fsyntype = '1' and fvalid = '1' ");
        // parseInt throws NumberFormatException for a non-numeric limit and aborts the pass. With
        // limit 3, a row that failed three times has fconsumetimes 3 and is no longer selected.
        urcQuery.append("  and fconsumetimes <  ").append(Integer.parseInt(maxConsumeTimes.trim()));
        // The loop compares each row only with the pair of the batch it is building, so this
        // ordering keeps all rows of one assign/use org pair consecutive.
        urcQuery.append("  order by fassignorgid, fuseorgid; ");
        // try-with-resources closes the DataSet even when an assign call throws. The control-view
        // orgs are fetched once for the whole pass. Rows that fail a check are collected and
        // written in one batch after the loop. Rows that pass accumulate into batches keyed by the
        // current assign/use org pair.
        try (DataSet ds =
            DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, urcQuery.toString());) {
            // 数据ID
            List<Long> dataIDs = new ArrayList<>(32);
            // 使用组织ID
            List<Long> orgIDs = new ArrayList<>(32);
            // 上一次处理时的分配组织ID
            Long lastAssignOrgId = null;
            // 上一次处理时的使用组织ID
            Long lastUseOrgId = null;
            // 分配校验不通过错误信息拼接
            StringBuilder checkErrorSb = new StringBuilder();
            // 分配校验不通过批量更新URC记录
            List<Object[]> checkErrorParams = new ArrayList<>(10);
            // 当前时间
            Timestamp nowTimestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
            // 获取分配组织ID的控制视图组织
            List<Long> ctrlViewOrgs = BaseDataCommonService.getCtrlViewCuOrgs(entityID);
            // 1.遍历数据集
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                Row row = iter.next();
                // fid identifies the request row for check-failure updates; success and failure
                // updates instead match by use org, data id and sync type.
                Long fid = row.getLong("fid");
                Long dataId = row.getLong("fdataid");
                Long assignOrgId = row.getLong("fassignorgid");
                Long useOrgId = row.getLong("fuseorgid");
                String ctrlStrategy = row.getString("fctrlstrategy");
                Long createOrgId = row.getLong("fcreateorgid");
                Long masterId = row.getLong("fmasterid");
                // 检查1：控制策略不是自由分配的剔除掉
                if (!CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlStrategy)) {
                    // The four checks are not short-circuited, so a row failing several of them
                    // gets all the messages concatenated in check order.
                    checkErrorSb.append(ResManager.loadKDString("控制策略为自由分配的数据才能分配。", "DataSynService_1",
                        "bos-bd-business", new Object[0]));
                }
                // 检查2：分配组织必须是数据的创建组织
                if (!assignOrgId.equals(createOrgId)) {
                    // A null create org from the left join fails here too, because equals(null) is
                    // false.
                    checkErrorSb
                        .append(ResManager.loadKDString("分配组织不是数据的创建组织，不能分配。", "DataSynService_2", "bos-bd-business", new Object[0]));
                }
                // 检查3：分配组织和使用组织在分配组织的控制视图组织中
                if (!(ctrlViewOrgs.contains(assignOrgId) && ctrlViewOrgs.contains(useOrgId))) {
                    checkErrorSb
                        .append(ResManager.loadKDString("分配组织和使用组织必须是基础数据控制视图里的管控单元。", "DataSynService_3",
                            "bos-bd-business", new Object[0]));
                }
                // 检查4：只有公共数据能分配，个性化的不能分配
                if (!dataId.equals(masterId)) {
                    // Only a master row, one whose fid equals fmasterid, is assignable.
                    checkErrorSb
                        .append(ResManager.loadKDString("个性化的自由分配类型数据不能分配。", "DataSynService_0", "bos-bd-business", new Object[0]));
                }
                // 大于0，说明检验不通过，数据不进行后面的分配处理
                if (checkErrorSb.length() > 0) {
                    // Array order matches the placeholders ffaillog, fconsumetime and fid in
                    // updateURCWithCheckErrorParams.
                    Object[] param = new Object[] {checkErrorSb.toString(), nowTimestamp, fid};
                    checkErrorParams.add(param);
                    // Reset so the next row starts with no messages; continue keeps a failed row
                    // out of batching, so it never changes the current batch pair.
                    checkErrorSb.delete(0, checkErrorSb.length());
                    continue;
                }
                // The first passing row seeds the batch pair, so it enters the accumulate branch.
                if (lastAssignOrgId == null) {
                    lastAssignOrgId = assignOrgId;
                }
                if (lastUseOrgId == null) {
                    lastUseOrgId = useOrgId;
                }
                // 两个条件：
                // 1.获取的数据的分配组织ID与上次处理时的分配组织ID相同，且使用组织ID也与上次处理时的使用组织ID相同。
                // 2.单次需要处理的数据量要小于10000
                if (assignOrgId.equals(lastAssignOrgId) && useOrgId.equals(lastUseOrgId)
                    && dataIDs.size() < 10000) {
                    // Example: rows (A,U1,d1), (A,U1,d2), (A,U2,d3) add d1 and d2 here. At d3 the
                    // else branch flushes [d1,d2] for A→U1 and starts a new batch with d3. With
                    // the 10000 cap, the 10001st row of one pair flushes 10000 ids and starts a
                    // batch of one.
                    dataIDs.add(dataId);

                } else {
                    // 2-1.分配组织或使用组织发生了变更，或者单次需要处理的数据量达到了上限，需要先进行上次的数据处理
                    orgIDs.add(lastUseOrgId);
                    // orgIDs holds just lastUseOrgId. The result maps each failed data id to use
                    // org → error message, so removing its keys from dataIDs leaves the successes.
                    Map<Long, Map<Long, String>> assignResult = BaseDataServiceHelper.batchAssignWithDetail(entityID,
                        lastAssignOrgId, dataIDs, orgIDs);
                    // 2-2.该部分数据没有报错，更新URC分配数据为已处理
                    dataIDs.removeAll(assignResult.keySet());
                    // Both updates match only valid rows of this sync type; successes get status 1
                    // and failures get status 2 with their message.
                    updateURCWithSuccessDataIds(synType, dbRoute, bdURCTableName, lastUseOrgId, dataIDs);
                    // 2-3.该部分数据报错，需要更新分配数据的状态为处理失败，并且更新错误信息字段
                    updateURCWithFailResults(synType, dbRoute, bdURCTableName, lastUseOrgId,
                        assignResult);
                    
                    // 2-4.清空dataIDs和orgIDs，加入当前拿到的dataID，这些数据不能带到下一次处理
                    dataIDs.clear();
                    // Clearing before adding the current dataId keeps the row that triggered the
                    // flush out of the flushed batch and puts it into the new one.
                    orgIDs.clear();
                    // 2-5.更新该组织组合
                    lastAssignOrgId = assignOrgId;
                    lastUseOrgId = useOrgId;
                    dataIDs.add(dataId);
                }
            }
            // 批量更新校验不通过的数据
            if (checkErrorParams.size() > 0) {
                // Check failures are written after the loop and before the last batch is assigned.
                updateURCWithCheckErrorParams(dbRoute, bdURCTableName, checkErrorParams);
            }
            // 3.处理掉数据集循环外的最后一批
            if (dataIDs.size() > 0) {
                orgIDs.add(lastUseOrgId);
                // The last batch goes through AssignService with an application id, not
                // batchAssignWithDetail; the lists are copied into sets, so a data id listed twice
                // is sent once.
                AssignService assignService = new AssignService(entityID);
                // 传递当前环境可用的appId
                String appId = getAppId(entityID);
          
                BaseDataResponse response = assignService.assign(lastAssignOrgId, appId, new HashSet<>(dataIDs), new HashSet<>(orgIDs), false);
                Map<Long, Map<Long, String>> assignResult = response.getResult();
                // A null or empty result leaves every batched id to be marked successful.
                if (!CollectionUtils.isEmpty(assignResult)) {
                    dataIDs.removeAll(assignResult.keySet());
                }
                updateURCWithSuccessDataIds(synType, dbRoute, bdURCTableName, lastUseOrgId, dataIDs);
                updateURCWithFailResults(synType, dbRoute, bdURCTableName, lastUseOrgId,
                    assignResult);
            }
        } catch (Exception e) {
            // Logs with the entity id and rethrows, so consumeAssignData does not start the cancel
            // pass after an assignment error.
            LOGGER.error("DataSynService.handleAssign error,EntityID is:" + entityID, e);
            throw e;
        } 
    }

    /**
     * 获取实体所属应用ID，当前环境不包含该应用时取任一可用应用ID，无可用应用时返回"bos"
     */
    private static String getAppId(String entityId) {
        // Prefers the entity's own app id, then any non-blank available id, then bos. Example:
        // entity app x with available {y, z} returns whichever of y and z the HashSet iterates
        // first, and that order is unspecified.
        FormConfig config = FormMetadataCache.getFormConfig(entityId);
        String appId = config.getAppId();
        String[] appIds = Instance.getAppIds();
        // With no running app ids, falls back to the inner app ids before using the default.
        if (null == appIds || appIds.length == 0) {
            //加载全部appId
            appIds = Instance.getInnerAppIds();
        }
        String defaultAppId = "bos";
        if (null == appIds || appIds.length == 0) {
            return defaultAppId;
        }
        Set<String> collect = Arrays.stream(appIds).collect(Collectors.toSet());
        // Blank ids are dropped so a blank id is never returned; a set holding only blanks falls
        // to the default.
        collect.removeIf(kd.bos.dataentity.utils.StringUtils::isBlank);
        if (collect.isEmpty()) {
            return defaultAppId;
        }
        return collect.contains(appId) ? appId : collect.iterator().next();
    }
    /**
     * 处理取消分配的数据
     */
    private void handleUnassign(String entityID, DBRoute dbRoute, String bdURCTableName,
        String maxConsumeTimes) {

        // Cancel rows carry fsyntype 2, which restricts the updates to cancel requests.
        String synType = "2";
        // 查询URC表中待处理的取消分配数据
        StringBuilder urcQuery = new StringBuilder();
        urcQuery.append(" select fid,fdataid,fuseorgid,fconsumestatus,fcreatetime,fconsumetime from ");
        urcQuery.append(bdURCTableName);
        urcQuery
            .append("  where (fconsumestatus = '0' or fconsumestatus = '2') and fsyntype = '2' and fvalid = '1' ");
        urcQuery.append("  and fconsumetimes <  ").append(Integer.parseInt(maxConsumeTimes.trim()));
        // Ordered only by use org, because a cancel batch needs just data ids and one use org;
        // this pass has no join and no pre-checks.
        urcQuery.append("  order by fuseorgid; ");
        // Sets collapse duplicate data ids within a batch. A data id requested twice for one org
        // is sent once, while the update by data id still reaches every matching valid row.
        try (DataSet ds =
            DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, urcQuery.toString());) {
            // 数据ID
            Set<Long> dataIDs = new HashSet<>(32);
            // 使用组织ID
            Set<Long> orgIDs = new HashSet<>(32);
            // 上一次使用组织ID
            Long lastUseOrgId = null;
            // 1.遍历数据集
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                Row row = iter.next();
                Long dataId = row.getLong("fdataid");
                Long useOrgId = row.getLong("fuseorgid");
                if (lastUseOrgId == null) {
                    lastUseOrgId = useOrgId;
                }
                // 使用组织未变更且未达到单次处理阈值时累积数据，否则先处理已累积的数据
                if (useOrgId.equals(lastUseOrgId) && dataIDs.size() < 10000) {
                    // Same batching as assignment: accumulate while the use org is unchanged and
                    // fewer than 10000 ids are held, otherwise flush the previous org's batch.
                    dataIDs.add(dataId);
                } else {
                    // 2-1.如果不等于，就进行数据处理
                    orgIDs.add(lastUseOrgId);
                    List<CancelAssignResult> cancelAssignResult =
                        BaseDataServiceHelper.cancelAssign(entityID, dataIDs, orgIDs);

                    // Each CancelAssignResult carries its own success flag, so the results are
                    // split into ids to mark done and results whose messages are written as
                    // failures.
                    List<Long> cancelSuccessDataIds = cancelAssignResult.stream()
                        .filter(CancelAssignResult::isSuccess).map(CancelAssignResult::getDataId)
                        .collect(Collectors.toList());
                    updateURCWithSuccessDataIds(synType, dbRoute, bdURCTableName, lastUseOrgId,
                        cancelSuccessDataIds);

                    List<CancelAssignResult> cancelFailResults = cancelAssignResult.stream().filter(x -> !x.isSuccess())
                        .collect(Collectors.toList());
                    updateURCWithFailResults(synType, dbRoute, bdURCTableName, lastUseOrgId, cancelFailResults);
                    // 2-2.清空dataIDs和orgIDs，加入当前拿到的dataID，这些数据不能带到下一次处理
                    dataIDs.clear();
                    orgIDs.clear();
                    // 2-3.更新上一次使用组织ID
                    lastUseOrgId = useOrgId;
                    // The current row starts the next batch after the previous org's batch has
                    // been flushed and cleared.
                    dataIDs.add(dataId);
                }
            }
            // 3.处理掉数据集循环外的最后一批
            if (dataIDs.size() > 0) {
                // Flushes the final batch left after the loop for the last use org.
                orgIDs.add(lastUseOrgId);
                List<CancelAssignResult> cancelAssignResult =
                    BaseDataServiceHelper.cancelAssign(entityID, dataIDs, orgIDs);

                List<Long> cancelSuccessDataIds = cancelAssignResult.stream()
                    .filter(CancelAssignResult::isSuccess).map(CancelAssignResult::getDataId)
                    .collect(Collectors.toList());
                updateURCWithSuccessDataIds(synType, dbRoute, bdURCTableName, lastUseOrgId,
                    cancelSuccessDataIds);

                List<CancelAssignResult> cancelFailResults = cancelAssignResult.stream().filter(x -> !x.isSuccess())
                    .collect(Collectors.toList());
                updateURCWithFailResults(synType, dbRoute, bdURCTableName, lastUseOrgId, cancelFailResults);
            }
        } catch (Exception e) {
            // Logs with the entity id and rethrows to consumeAssignData.
            LOGGER.error("DataSynService.handleUnassign error,EntityID is:" + entityID, e);
            throw e;
        } 
    }

    /**
     * 分配前校验不通过的URC记录批量更新ffaillog、fconsumetime、fconsumetimes、fconsumestatus
     */
    private void updateURCWithCheckErrorParams(DBRoute dbRoute, String bdURCTableName,
        List<Object[]> checkErrorParams) {

        // Nothing to write, so no batch is executed.
        if (CollectionUtils.isEmpty(checkErrorParams)) {
            return;
        }
        StringBuilder updateURCSQL = new StringBuilder();
        updateURCSQL.append(" update ");
        updateURCSQL.append(bdURCTableName);
        updateURCSQL
            .append(" set fconsumestatus = '2',ffaillog = ?,fconsumetime = ?,fconsumetimes = fconsumetimes + 1 ");
        updateURCSQL.append(" where fid = ? ;");

        // Each row gets status 2 and one more fconsumetimes, so failed checks count toward the
        // retry limit just like failed service calls.
        DB.executeBatch(dbRoute, updateURCSQL.toString(), checkErrorParams);
    }

    /**
     * 使用CancelAssignResult中处理结果为失败的数据批量更新ffaillog、fconsumetime、fconsumetimes、fconsumestatus
     */
    private void updateURCWithFailResults(String synType, DBRoute dbRoute, String bdURCTableName,
        Long lastUseOrgId, List<CancelAssignResult> cancelFailResults) {
        if (CollectionUtils.isEmpty(cancelFailResults)) {
            return;
        }
        // 当前时间
        Timestamp nowTimestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
        // 处理状态2：处理失败
        String consumeStatusFail = "2";
        StringBuilder updateURCSQL = new StringBuilder();
        updateURCSQL.append(" update ");
        updateURCSQL.append(bdURCTableName);
        updateURCSQL.append(
            " set fconsumestatus = ?,ffaillog = ?,fconsumetime = ?,fconsumetimes = fconsumetimes + 1 ");
        // fvalid = '1' leaves rows invalidated by handleUnValidData untouched.
        updateURCSQL.append(" where fuseorgid = ? and fdataid = ? and fsyntype = ? and fvalid = '1' ;");
        List<Object[]> params = new ArrayList<>(cancelFailResults.size());
        for (CancelAssignResult cancelFailResult : cancelFailResults) {
            // Every failure is written against the batch's single use org with one shared
            // timestamp, and the row's message goes to ffaillog.
            params.add(new Object[]{consumeStatusFail,cancelFailResult.getErrorMsg(),nowTimestamp,lastUseOrgId,cancelFailResult.getDataId(),synType});
        }
        DB.executeBatch(dbRoute, updateURCSQL.toString(), params);
    }

    /**
     * BatchAssignWithDetail接口返回的使用处理结果为失败的数据更新URC表中的数据
     * @param cancelFailResults dataId：使用组织：错误信息
     */
    private void updateURCWithFailResults(String synType, DBRoute dbRoute, String bdURCTableName,
        Long lastUseOrgId, Map<Long, Map<Long, String>> cancelFailResults) {
        if (CollectionUtils.isEmpty(cancelFailResults)) {
            return;
        }
        // 当前时间
        Timestamp nowTimestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
        // 处理状态2：处理失败
        String consumeStatusFail = "2";
        StringBuilder updateURCSQL = new StringBuilder();
        updateURCSQL.append(" update ");
        updateURCSQL.append(bdURCTableName);
        updateURCSQL
            .append(" set fconsumestatus = ?,ffaillog = ?,fconsumetime = ?,fconsumetimes = fconsumetimes + 1 ");
        updateURCSQL.append(" where fuseorgid = ? and fdataid = ? and fsyntype = ? and fvalid = '1';");
        List<Object[]> params = new ArrayList<>(10);
        // One parameter row per data id and use org: {d1: {U1: "msg"}} gives ("2", "msg", now, U1,
        // d1, synType). The use org is taken from each inner entry.
        for (Iterator<Map.Entry<Long, Map<Long, String>>> iterator = cancelFailResults.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Long, Map<Long, String>> next = iterator.next();
            Long dataId = next.getKey();
            Map<Long, String> useOrgId2FailLogMap = next.getValue();
            for (Iterator<Map.Entry<Long, String>> useOrgId2FailLogIterator = useOrgId2FailLogMap.entrySet().iterator();
                useOrgId2FailLogIterator.hasNext(); ) {
                Map.Entry<Long, String> useOrg2FailLogEntry = useOrgId2FailLogIterator.next();
                Long useOrgId = useOrg2FailLogEntry.getKey();
                String failLog = useOrg2FailLogEntry.getValue();
                params.add(new Object[] {consumeStatusFail,failLog,nowTimestamp,useOrgId,dataId,synType});
            }
        }
        DB.executeBatch(dbRoute, updateURCSQL.toString(), params);
    }

    /**
     * 分配或者取消分配BatchAssignWithDetail接口或CancelAssignResult返回的使用处理结果为成功的数据
     * 批量更新URC表中的数据，包括fconsumestatus、fconsumetime、fconsumetimes字段
     */
    private void updateURCWithSuccessDataIds(String synType, DBRoute dbRoute, String bdURCTableName,
        Long lastUseOrgId, Collection<Long> dataIDs) {

        // Skips the statement when no id succeeded.
        if (CollectionUtils.isEmpty(dataIDs)) {
            return;
        }
        // 当前时间
        Timestamp noeTimestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
        // SqlBuilder binds the timestamp, sync type and use org as parameters, while the table
        // name is concatenated into the text.
        SqlBuilder updateURCSQL = new SqlBuilder();
        updateURCSQL.append(" update ");
        updateURCSQL.append(bdURCTableName);
        updateURCSQL.append(" set fconsumestatus = '1', ");
        updateURCSQL.append(" fconsumetimes = fconsumetimes + 1, ");
        updateURCSQL.append(" fconsumetime = ?", noeTimestamp);
        updateURCSQL.append(" where fsyntype = ?", synType);
        updateURCSQL.append(" and fuseorgid = ?", lastUseOrgId);
        updateURCSQL.append(" and fvalid = '1' ");
        updateURCSQL.append(" and "); 
        // Adds the fdataid IN condition over a list copy of the ids, limiting the update to this
        // batch's successes for that use org.
        updateURCSQL.appendIn(" fdataid",new ArrayList<>(dataIDs));
        DB.execute(dbRoute, updateURCSQL);
    }

}
