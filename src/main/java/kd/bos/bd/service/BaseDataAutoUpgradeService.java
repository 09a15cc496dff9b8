/*
 * Decides whether a base-data entity may move to the bit-index model, and carries out that move on
 * its data table. The decision combines a blacklist table (matched by app, cloud, plain entity or
 * template ancestry), a whitelist table and extension services. execute, under a per-account,
 * per-entity distributed lock, adds the bit columns, numbers rows whose bit index is 0 or null,
 * and hands them to BaseDataMaintenanceService to correct org use ranges. Status flags in
 * T_BD_DefaultCtrlStrategy record each outcome, and the bd_bddefctrlstrtgy cache is cleared after
 * they change. For system upgrades, presetCtrlOrgUseRangData either fills the old "_U" use-range
 * table or, for entities already marked upgraded, creates the "_BIT" table and runs the same
 * indexing.
 */
package kd.bos.bd.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.ext.IBaseDataModelExtService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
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
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BaseDataAutoUpgradeService extends AbstractBaseService
{
	
	private static Log LOGGER = LogFactory.getLog(BaseDataAutoUpgradeService.class);

	/**
	 * Unlike autoUpgradeModel, this public check does not require a whitelist row. A blank entity
	 * or a blacklist hit gives false; otherwise the extension services decide.
	 */
	public static boolean isAbleUpgradeModel(String entity) {
		// 黑名单
		if (StringUtils.isBlank(entity)) {
			return false;
		}
		if (isInBlackList(entity)) {
			return false;
		}
		return businessCheck(entity);
	}
	
	/**
	 * Looks up the entity's app and that app's cloud, then scans every blacklist row once. It
	 * returns true at the first row whose app, cloud or non-template entity matches. Template rows
	 * are only collected, and are checked afterwards through isInheritTplEntity.
	 */
	private static boolean isInBlackList(String entity) {
		String app = BizAppServiceHelp.getAppIdByFormNum(entity);
		SqlBuilder builder = new SqlBuilder();
		builder.append("SELECT FBIZCLOUDID FROM T_META_BIZAPP WHERE FID = ?", new Object[]{app});
		// cloudId stays null when the app has no row, so no cloud row can match the entity below.
		String cloudId = (String)DB.query(DBRoute.meta, builder, (rs) -> {
			if (rs.next()) {
				return rs.getString("FBIZCLOUDID");
			}
			return null;
		});
		Set<String> templates = new HashSet<>(16);
		Boolean disAble = (Boolean)DB.query(DBRoute.base, 
				"SELECT FBASEDATAID, FBIZAPPID, FBIZCLOUDID, FISTPL FROM T_BD_NEWMODE_BLACKLIST", (rs) -> {
			while (rs.next()) {
				// 不支持的应用或者云
				String appId = rs.getString("FBIZAPPID");
				if (StringUtils.isNotBlank(appId) && appId.equals(app)) {
					return true;
				}
				String cloud = rs.getString("FBIZCLOUDID");
				if (StringUtils.isNotBlank(cloud) && cloud.equals(cloudId)) {
					return true;
				}
				// 不支持的实体
				String entityType = rs.getString("FBASEDATAID");
				// Template rows are deferred because matching them needs the inheritance-path
				// query, which would be costly inside this loop.
				boolean isTpl = rs.getBoolean("FISTPL");
				if (StringUtils.isNotBlank(entityType)) {
					if (isTpl) {
						templates.add(entityType);
						continue;
					}
					// 非模板实体，直接比对
					if (entityType.equals(entity)) {
						return true;
					}
				}
			}
			return false;
		});
		// The inheritance query runs only when no direct row matched.
		return disAble || isInheritTplEntity(templates, entity);
	}

	/**
	 * 基础资料的业务逻辑校验
	 * @param entity 实体标识
	 * @return true:可以自动升级新模式；false:不可以自动升级
	 */
	private static boolean businessCheck(String entity) {
		// Every extension service registered for the entity must accept the new model. An empty or
		// null list means no objection, so the result is true.
		List<IBaseDataModelExtService> services = BaseDataBusinessServiceUtils.getModelSupportExtService(entity);
		if (!CollectionUtils.isEmpty(services)) {
			return services.stream().allMatch(s -> s.isSupportNewModel(entity));
		}
		return true;
	}

	/**
	 * 根据基础资料模板代码统计，是否由指定数据模板继承据而来
	 * @param templates 基础资料模板代码集合
	 * @param entity 实体标识
	 * @return true:由指定模板继承而来；false:非模板继承得到
	 */
	private static boolean isInheritTplEntity(Set<String> templates, String entity) {
		// Uses two queries. The first turns template numbers into design ids. The second looks for
		// a non-template design of this entity, in an app with deploy status '2', whose inherit
		// path contains any of those ids.
		if (CollectionUtils.isEmpty(templates)) {
			return false;
		}
		SqlBuilder builder = new SqlBuilder();
		builder.append("select fid from t_meta_entitydesign where", new Object[0]).appendIn("fnumber", templates.toArray());
		List<String> tplIds = DB.query(DBRoute.meta, builder, rs -> {
            List<String> result = new ArrayList<>(10);
            while (rs.next()) {
                result.add(rs.getString("fid"));
            }
            return result;
        });
		// 基础资料作为模板的实体ID集合
		if (tplIds.isEmpty()) {
			return false;
		}
		StringJoiner joiner = new StringJoiner(" or ");
		// For ids A and B this yields "a.FINHERITPATH like '%A%' or a.FINHERITPATH like '%B%'", a
		// substring match on the stored path.
		tplIds.forEach(v -> joiner.add("a.FINHERITPATH like '%" + v + "%'"));
		builder = new SqlBuilder();
		builder.append("select top 1 a.fnumber from t_meta_entitydesign a " +
	            " left join t_meta_bizapp  app on a.Fbizappid =app.fid ", new Object[0])
		.append(" where  a.fistemplate = '0'  and app.FDEPLOYSTATUS ='2' and a.fnumber = ?", new Object[]{entity})
		.append(" AND (", new Object[0]).append(joiner.toString(), new Object[0]).append(")", new Object[0]);
		// ResultSet::next gives true exactly when at least one row came back.
		Boolean suportMode2 = DB.query(DBRoute.meta, builder, ResultSet::next);
		return suportMode2;
	}

	
	/**
	 * True only when the whitelist holds a row for this exact entity; a blank entity skips the
	 * query.
	 */
	private static boolean isInWhiteList(String entity) {
		if (StringUtils.isBlank(entity)) {
			return false;
		}
		SqlBuilder builder = new SqlBuilder();
		builder.append("SELECT FBASEDATAID FROM T_BD_NEWMODEL_WHITELIST WHERE FBASEDATAID = ?", new Object[] {entity});
		return DB.query(DBRoute.base, builder, ResultSet::next);
	}

	/**
	 * 生成索引和填充位图数据，并且标记为新模式
	 *
	 * @param entity 实体
	 * @return result
	 */
	public boolean generateIndexAndFillBit(String entity ) {
		// A rejected entity still gets fcheckstatus '1', so it is recorded as checked without
		// being upgraded. An accepted one is indexed with metadata-driven correction and then
		// marked with upgrade status '2'.
		if (!autoUpgradeModel(entity)) {
			//将该实体标记为已校验
			updateCheckStatus(entity);
			return false;
		}
		// The table name and route come from the entity's metadata alias and route key.
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
		String tableName = dt.getAlias();
		DBRoute route = DBRoute.of(dt.getDBRouteKey());

		// 生成位图索引并修正使用范围数据
		execute(entity, route, tableName, true, false);
		// 更新升级状态
		updateUpgradeStatus(entity);
		return true;
	}

	/**
	 * Requires a whitelist row, unlike isAbleUpgradeModel. The order is blank check, then
	 * blacklist queries, then whitelist, then extension services; each stops the chain on failure.
	 */
	private boolean autoUpgradeModel(String entity) {
		return StringUtils.isNotBlank(entity)
				&& !isInBlackList(entity) && isInWhiteList(entity)
				&& businessCheck(entity);
	}

	/**
	 * Runs the same indexing with no eligibility checks and no status update.
	 */
	public void generateIndexAndFillBitData(String entity) {
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
		execute(entity, DBRoute.of(dt.getDBRouteKey()), dt.getAlias(), true, false);
	}

	/**
	 * 加锁为未升级数据生成位图索引，并修正组织使用范围数据
	 */
	private void execute(String entity, DBRoute route, String tableName, boolean dependencyMetadata, boolean isTreeType) {
		// The key combines account id and entity, so concurrent upgrades of one entity in one
		// account run one at a time. generateIndex takes a second lock under its own key.
		DLock lock = DLock.create(String.format("bd_auto_upgrade_%s_%s",
				RequestContext.get().getAccountId(), entity));
		lock.lock();
		try {
			// 创建位图字段
			checkAndAddField(route, tableName);

			// Rows are grouped by create org. A row counts as un-upgraded while fbitindex is 0 or
			// null, so a rerun after success finds nothing and skips all further work.
			Map<Long, List<Long>> unUpgradeData = selectUnUpgradeData(route, tableName);
			if (!unUpgradeData.isEmpty()) {
				// 生成索引并更新
				List<Long> dataIds = new ArrayList<>(unUpgradeData.size());
				// The flattened order follows HashMap iteration, and this order decides which row
				// receives which index.
				unUpgradeData.values().forEach(dataIds::addAll);
				Map<Long, Integer> idIndexMap = generateIndex(dataIds, route, tableName, entity);
				// 生成位图按钮走元数据，自动升级按生成的索引修正
				if (dependencyMetadata) {
					BaseDataMaintenanceService service = new BaseDataMaintenanceService(entity);
					service.correctOrgUseData(unUpgradeData.keySet());
				} else {
					BaseDataMaintenanceService service = new BaseDataMaintenanceService();
					service.correctOrgUseData(idIndexMap, entity, route, tableName, isTreeType);
				}
			}

		} catch (Exception e) {
			LOGGER.error("位图不全失败...", e);
			// Any failure is rethrown as KDBizException with code 500; the finally block releases
			// the lock in both cases.
			throw new KDBizException(e, new ErrorCode("500", "correct org's use rang bit data fail..."));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Commits in its own new transaction, sets only fcheckstatus and leaves fupgradestatus
	 * untouched. The strategy cache is cleared inside that transaction.
	 */
	void updateCheckStatus(String entity) {
		try(TXHandle h = TX.requiresNew("bd_update_check_status")) {
			String updateStatusSql = "update T_BD_DefaultCtrlStrategy set fcheckstatus = '1', fmodifytime = ? where FBaseDataID = ?;";
			DB.execute(DBRoute.base, updateStatusSql, new Object[]{new Date(), entity});
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
			cacheManager.removeByDt();
		}
	}

	private void createBitMapTable(String tableName, DBRoute route) {
		// 表名
		tableName = (tableName + "_bit").toUpperCase();
		if (DB.exitsTable(route, tableName)) { // 数据库名大写
			return;
		}
		// The primary key name is cut to at most 30 characters by getIndexName.
		String pkName = getIndexName(tableName, "PK_", "");
		String createTableSqlFormat =
				"CREATE TABLE %s (" +
						"  FORGID BIGINT NOT NULL, " +
						"FDATA BLOB NOT NULL, " +
						"CONSTRAINT " + pkName + " PRIMARY KEY (FORGID))";
		String createBitTableSql =
				String.format(createTableSqlFormat, tableName, tableName);
		DB.execute(route, createBitTableSql);
	}

	private void checkAndAddField(DBRoute route, String tableName) {
		// Uppercased because the KSQL_USERCOLUMNS lookup compares the table name literally.
		tableName = tableName.toUpperCase();
		// All three columns share one new transaction. Each column has its own catch, so a failure
		// is logged and the next column is still tried. The outer catch only sees Throwables that
		// are not Exceptions, and then marks the transaction for rollback.
		try(TXHandle tx = TX.requiresNew()){
			try {
				try {
					// The IF NOT EXISTS guard skips existing columns. New rows get default 0,
					// which selectUnUpgradeData treats as un-upgraded, so every existing row
					// becomes a candidate.
					String addSrcIdSql = String.format(
							"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='FSOURCEDATAID') "
									+ " ALTER TABLE %s ADD (FSOURCEDATAID BIGINT DEFAULT 0 NOT NULL );",
							tableName, tableName);
					DB.execute(route, addSrcIdSql);
					// The index name is "IDX_" + table + "SRCID", trimmed to 30 characters.
					String indexSrcIdName = getIndexName(tableName, "IDX_", "SRCID");
					String indexFormat = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( FSOURCEDATAID )";
					addSrcIdSql = String.format(indexFormat, indexSrcIdName, indexSrcIdName, tableName);
					DB.execute(route, addSrcIdSql);
				} catch (Exception e1) {
					LOGGER.error("添加新模型字段FSOURCEDATAID失败", e1);
				}

				try {
					String addSrcIdSql = String.format(
							"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='FBITINDEX') "
									+ " ALTER TABLE %s ADD (FBITINDEX INT DEFAULT 0 NOT NULL );",
							tableName, tableName);
					DB.execute(route, addSrcIdSql);
					// Same naming pattern with suffix "BIT"; FSOURCEBITINDEX below gets no index.
					String indexSrcIdName = getIndexName(tableName, "IDX_", "BIT");
					String indexFormat = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( FBITINDEX)";
					addSrcIdSql = String.format(indexFormat, indexSrcIdName, indexSrcIdName, tableName);
					DB.execute(route, addSrcIdSql);
				} catch (Exception e1) {
					LOGGER.error("添加新模型字段FBITINDEX失败", e1);
				}

				try {
					String addSrcBit = String.format(
							"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='FSOURCEBITINDEX') "
									+ " ALTER TABLE %s ADD (FSOURCEBITINDEX INT DEFAULT 0 NOT NULL );",
							tableName, tableName);
					DB.execute(route, addSrcBit);
				} catch (Exception e1) {
					LOGGER.error("添加新模型字段FSOURCEBITINDEX失败", e1);
				}
			} catch (Throwable t) {
				tx.markRollback();
				LOGGER.error("添加字段失败.", t);
			}
		}
	}

	/**
	 * 生成位图索引并更新到相应的表中
	 */
	private Map<Long, Integer> generateIndex(List<Long> dataIds, DBRoute route, String tableName, String entity) {
		// New indices continue from the value returned by getMaxBitIndex, which also receives the
		// batch size. For example, if it returns 100 and there are three ids, they get 101, 102
		// and 103, and "103" is written to the cache.
		String lockKey = getGenIndexLockKey(entity);
		DLock lock = DLock.create(lockKey);
		lock.lock();
		Map<Long, Integer> idIndexMap = new HashMap<>(dataIds.size());
		try {
		    // 最新的位图索引
			boolean bitIndexHasChange = false;
			int bitIndex = getMaxBitIndex(entity, dataIds.size(), route, tableName);
			List<Object[]> paramList = new ArrayList<>(dataIds.size());
			for (Long dataId : dataIds) {
			    bitIndex++;
				// Parameter order matches the placeholders. fbitindex and fsourcebitindex both
				// take the new index, and fsourcedataid and fid both take the row id, so each row
				// starts as its own source.
				paramList.add(new Object[]{bitIndex, bitIndex, dataId, dataId});
				// Ends true whenever dataIds is non-empty.
				bitIndexHasChange =  true;
				idIndexMap.put(dataId, bitIndex);
			}

			String update ="update " + tableName + " set fbitindex = ?, fsourcebitindex = ?, fsourcedataid = ? where fid = ?;";
			// The batch update and the cache update share one new transaction. On failure it is
			// marked for rollback and a KDBizException is thrown. The transaction closes before
			// the finally block releases the lock.
			try(TXHandle tx = TX.requiresNew(String.format("bd_generate_index_%s", entity))) {
				try {
					DB.executeBatch(route, update, paramList);
					//更新最大索引
					if (bitIndexHasChange) {
						updateBaseDataBitIndexCache(entity, String.valueOf(bitIndex));
					}
				} catch (Exception e) {
					tx.markRollback();
					String errorInfo = ResManager.loadKDString("升级时生成index信息异常，实体为：%1$s", "BaseDataAutoUpgradeService_0", "bos-bd-business");
					String msg = String.format(errorInfo, entity);
					LOGGER.error(msg, e);
					throw new KDBizException(e, new ErrorCode("", msg));
				}
			}
		} finally {
			lock.unlock();
		}

		return idIndexMap;
	}

	/**
	 * ResultSet.getLong returns 0 for SQL NULL, so rows without a create org are grouped under key
	 * 0.
	 */
	private Map<Long, List<Long>> selectUnUpgradeData(DBRoute route, String tableName) {
		return DB.query(route, "select fid,fcreateorgid from " + tableName + 
				" where fbitindex = 0 or fbitindex is null;", rs -> {
					Map<Long, List<Long>> result = new HashMap<>(16);
					while (rs.next()) {
						long id = rs.getLong("fid");
						long orgId = rs.getLong("fcreateorgid");
						result.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(id);
					}
					return result;
		});
	}

	/**
	 * Sets upgrade status '2' together with check status '1'. Here the cache is cleared after the
	 * transaction has closed.
	 */
	private void updateUpgradeStatus(String entity) {
		String updateStatusSql =
			"update T_BD_DefaultCtrlStrategy set fupgradestatus = '2', fcheckstatus = '1', fmodifytime = ? where FBaseDataID = ?;";
		try (TXHandle h = TX.requiresNew("bd_update_check_upgrade_status")) {
			DB.execute(DBRoute.base, updateStatusSql, new Object[]{new Date(), entity});
		}

		DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
		cacheManager.removeByDt();
	}

	/**
	 * 预置受控基础资料生效组织数据
	 */
	public UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entity, String tableName,
			Map<Long, Long> dataOrgMap, boolean isTreeType) {
		// Reports failures in an UpgradeResult instead of throwing. Entities not yet marked '2'
		// get the old use-range table; marked ones get the bit table and indexing without
		// metadata.
		if (StringUtils.isBlank(entity) || StringUtils.isBlank(tableName)) {
			return result(false, "error",
					ResManager.loadKDString("实体标识或者受控基础资料表名为空。", "BaseDataAutoUpgradeService_1", "bos-bd-business"));
		}
		if (!isNewModel(entity)) {
			try {
				presetOrgUseRangData(entity, tableName, dbKey, dataOrgMap);
				return result(true, "info", null);
			} catch (Exception e) {
				String errorInfo = ResManager.loadKDString("系统升级预置使用范围表数据失败：%1$s", "BaseDataAutoUpgradeService_3", "bos-bd-business");
				LOGGER.error(errorInfo, e);
				return result(false, "error", String.format(errorInfo, e.getMessage()));
			}
		}

		try {
			// The bit table is created before execute so the correction step has a table to write
			// to.
			createBitMapTable(tableName, new DBRoute(dbKey));
			execute(entity, new DBRoute(dbKey), tableName, false, isTreeType);
			return result(true, "info", null);
		} catch (Exception e) {
			String errorInfo = ResManager.loadKDString("系统升级自动生成位图字段数据失败：%1$s", "BaseDataAutoUpgradeService_2", "bos-bd-business");
			LOGGER.error(errorInfo, e);
			return result(false, "error", String.format(errorInfo, e.getMessage()));
		}
	}

	/**
	 * errorInfo is set only when non-blank, so success results carry none.
	 */
	private UpgradeResult result(boolean success, String el, String errorInfo) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(success);
		result.setEl(el);
		if (StringUtils.isNotBlank(errorInfo)) {
			result.setErrorInfo(errorInfo);
		}
		return result;
	}

	/**
	 * True when a strategy row for the entity has upgrade status '2'.
	 */
	private boolean isNewModel(String entity) {
		String selectSql = "select top 1 fid from T_BD_DefaultCtrlStrategy where fbasedataid = ? and fupgradestatus = '2';";
		Object[] params = new Object[]{entity};
		return DB.query(DBRoute.base, selectSql, params, ResultSet::next);
	}

	/**
	 * 预置使用范围表数据（旧模式）
	 */
	private void presetOrgUseRangData(String entity, String tableName, String dbKey, Map<Long, Long> dataOrgMap) {
		// The use-range table is created even when dataOrgMap is empty. The caller's map is pruned
		// in place: pairs that already exist are removed from it.
		DBRoute route = DBRoute.of(dbKey);
		// 使用范围表名
		String useRelTable = (tableName + "_U").toUpperCase();
		// 建立使用范围表和索引
		createUseRelTableAndIndex(route, useRelTable);
		if (CollectionUtils.isEmpty(dataOrgMap)) {
			return;
		}

		// 注入使用范围表数据时，先判断生效关系是否存在，防止重复注入
		List<Long> dataIds = new ArrayList<>(dataOrgMap.keySet());
		SqlBuilder builder = new SqlBuilder();
		// Filtering on both id lists can return pairs that cross data and org. The check below
		// keeps only exact matches.
		builder.append(" select fdataid, fuseorgid from ", new Object[0]).append(useRelTable).append("where", new Object[0]);
		builder.appendIn("fuseorgid", dataOrgMap.values().toArray()).append("  and ", new Object[0]);
		builder.appendIn("fdataid", dataOrgMap.keySet().toArray());
		try(DataSet ds = DB.queryDataSet(getClass().getName(), route, builder)) {
			for (Row row : ds) {
				Long dataId = row.getLong("fdataid");
				Long presetOrgId = dataOrgMap.get(dataId);
				// For example, with map {10→1}, the row (10,1) removes key 10, while a row (10,2)
				// leaves it.
				if (null != presetOrgId && presetOrgId.equals(row.getLong("fuseorgid"))) {
					// 生效组织已经存在，直接移除
					dataOrgMap.remove(dataId);
					if (dataOrgMap.isEmpty()) {
						break;
					}
				}
			}
		}

		if (!CollectionUtils.isEmpty(dataOrgMap)) {
			String insertSql =
							" insert into " + useRelTable + "(FUseOrgID, FDataID) values(?, ?)";
			List<Object[]> params = new ArrayList<>(dataOrgMap.size());
			// Value comes first because the insert lists FUseOrgID before FDataID.
			dataOrgMap.forEach((k, v) -> params.add(new Object[]{v, k}));
			DB.executeBatch(route, insertSql, params);
		}

		// 补充下级管控范围共享组织数据范围
		try {
			// A failure here is only logged and does not fail the preset.
			fillCuShareRang(entity, tableName, useRelTable, dbKey, dataIds);
		} catch (Exception e) {
			LOGGER.error(String.format("补充下级管控范围共享组织数据范围失败，表【%s】，实体【%s】。", tableName, entity), e);
		}
	}

	/**
	 * 下级管控范围填充共享组织数据生效组织
	 */
	private void fillCuShareRang(String entity, String tableName, String useRelTable, String dbKey, List<Long> dataIds) {

		// 当前组织结构
		SqlBuilder builder = new SqlBuilder();
		// Without a control view on the entity's strategy row, or with view 0, nothing is filled.
		// After that, only rows with fctrlstrategy '6' among the given ids are considered.
		builder.append("select top 1 fctrlview from t_bd_defaultctrlstrategy where", new Object[0]).append("fbasedataid = ?", new Object[]{entity});
		Long viewId = 0L;
		try(DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.base, builder)) {
			if (ds.hasNext()) {
				viewId = ds.next().getLong("fctrlview");
			}
		}
		if (0L == viewId) {
			return;
		}

		// 创建组织是下级管控范围的共享数据
		builder = new SqlBuilder();
		builder.append("select fid, fcreateorgid from ", new Object[0]).append(tableName).append("where fctrlstrategy = '6' and", new Object[0]).
		appendIn("fid", dataIds.toArray());
		Map<Long, Long> cuShareDataMap = new HashMap<>(16);
		try(DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.of(dbKey), builder)) {
			ds.forEach(row -> cuShareDataMap.put(row.getLong("fid"), row.getLong("fcreateorgid")));
		}
		if (cuShareDataMap.isEmpty()) {
			return;
		}

		// 当前创建组织的下级管控范围组织
		Map<Long, List<Long>> subOrgMap = getSubOrgMap(cuShareDataMap.values(), viewId);
		if (subOrgMap.isEmpty()) {
			return;
		}

		// 存在的控制范围组织
		Map<Long, Set<Long>> existMap = existRangData(subOrgMap, useRelTable, dbKey, cuShareDataMap.keySet());

		String insertSql =
				" insert into " + useRelTable + "(FUseOrgID, FDataID) values(?, ?)";
		List<Object[]> params = new ArrayList<>(10);
		// For each shared row, each sub org of its create org gets a use row unless one already
		// exists. For example, data 5 created by org A, with sub orgs B and C and an existing
		// (B,5), inserts only (C,5).
		for (Map.Entry<Long, Long> entry : cuShareDataMap.entrySet()) {
			List<Long> subOrgIds = subOrgMap.get(entry.getValue());
			if (CollectionUtils.isEmpty(subOrgIds)) {
				continue;
			}
			Long dataId = entry.getKey();
			Set<Long> existOrgIds = existMap.getOrDefault(dataId, Collections.emptySet());
			for (Long subOrgId : subOrgIds) {
				if (existOrgIds.contains(subOrgId)) {
					continue;
				}
				params.add(new Object[] {subOrgId, dataId});
				// Flushes every 1000 rows to bound the batch size, then starts a fresh list; the
				// remainder is flushed after the loop.
				if (params.size() == 1000) {
					DB.executeBatch(DBRoute.of(dbKey), insertSql, params);
					params = new ArrayList<>(10);
				}
			}
		}
		if (!params.isEmpty()) {
			DB.executeBatch(DBRoute.of(dbKey), insertSql, params);
		}
	}

	/**
	 * 需要注入的生效组织数据是否存在
	 */
	private Map<Long, Set<Long>> existRangData(Map<Long, List<Long>> subOrgMap, String useRelTable, String dbKey, Collection<Long> dataIds) {
		// 查询所有下级组织数据
		List<Long> subOrgIds = new ArrayList<>(10);
		// One query covers all sub orgs and data ids. The result maps each data id to the orgs it
		// already has.
		subOrgMap.values().forEach(subOrgIds::addAll);
		Map<Long, Set<Long>> existMap = new HashMap<>(16);
		SqlBuilder builder = new SqlBuilder();
		builder.append(" select fdataid, fuseorgid from ", new Object[0]).append(useRelTable).append("where", new Object[0]);
		builder.appendIn("fuseorgid", subOrgIds.toArray()).append("  and ", new Object[0]);
		builder.appendIn("fdataid", dataIds.toArray());
		try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.of(dbKey), builder)) {
			ds.forEach(r -> existMap.computeIfAbsent(r.getLong("fdataid"), k -> new HashSet<>(16)).
					add(r.getLong("fuseorgid")));
		}
		return existMap;
	}

	/**
	 * 下级管控范围组织，全部取出
	 */
	private Map<Long, List<Long>> getSubOrgMap(Collection<Long> orgIds, Long viewId) {
		// Loads every control-unit org of the view with its long number. An org is a descendant
		// when its long number starts with the ancestor's long number plus "!", so "01!02" lies
		// under "01" but "012" does not. Requested orgs absent from the view map from a null key,
		// which the blank check skips. An org under several requested orgs appears in each of
		// their lists.
		SqlBuilder builder = new SqlBuilder();
		builder.append("select forgid, flongnumber from t_org_structure where ", new Object[0])
			.append("fisctrlunit = ?", new Object[]{Boolean.TRUE}).
			append("and fviewid  = ?", new Object[]{viewId});
		Map<Long, String> orgLnMap = new HashMap<>(16);
		try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.base, builder)) {
			ds.forEach(r -> orgLnMap.put(r.getLong("forgid"), r.getString("flongnumber")));
		}
		// 下级管控范围组织
		Map<Long, List<Long>> subOrgMap = new HashMap<>(16);
		Map<String, Long> lnmOrgMap = new HashMap<>(16);
		orgIds.forEach(orgId -> lnmOrgMap.put(orgLnMap.get(orgId), orgId));
		for (Map.Entry<Long, String> entry : orgLnMap.entrySet()) {
			String lnm = entry.getValue();
			if (StringUtils.isBlank(lnm)) {
				continue;
			}
			for (Map.Entry<String, Long> candidate : lnmOrgMap.entrySet()) {
				String longNum = candidate.getKey();
				if (StringUtils.isNotBlank(longNum) && lnm.startsWith(longNum + "!")) {
					subOrgMap.computeIfAbsent(candidate.getValue(),
									k -> new ArrayList<>(10)).add(entry.getKey());
				}
			}
		}
		return subOrgMap;
	}

	/**
	 * Returns early when the table exists, so the index is attempted only at creation. The key
	 * (FDataID, FUseOrgID) rejects duplicate pairs.
	 */
	private void createUseRelTableAndIndex(DBRoute route, String useRelTable) {
		// 表是否存在
		if (DB.exitsTable(route, useRelTable)) {
			return;
		}

		// 创建使用范围表
		String pkName = getIndexName(useRelTable, "PK_", "");
		SqlBuilder builder = new SqlBuilder();
		builder.append("create table ", new Object[0]).append(useRelTable).append(" (  ", new Object[0]);
		builder.append("FDataID bigint not null,  ", new Object[0]);
		builder.append("FCreateOrgID bigint null,  ", new Object[0]);
		builder.append("FUseOrgID bigint not null,  ", new Object[0]);
		builder.append("constraint ", new Object[0]).append(pkName, new Object[0]).append(" primary key (FDataID, FUseOrgID) ) ", new Object[0]);
		DB.execute(route, builder);

		// 建立FUseOrgID索引，方便根据组织从使用范围表中获取数据
		try {
			String indexName = getIndexName(useRelTable, "IDX_", "_UO");
			String indexFormat = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s (FUseOrgID ASC)";
			String addIndex = String.format(indexFormat, indexName, indexName, useRelTable);
			DB.execute(route, addIndex);
		} catch (Exception e) {
			// An index failure is logged and leaves the new table in place.
			LOGGER.error(String.format("系统升级【%s】表建立索引失败。", useRelTable), e);
		}
	}

	/**
	 * Keeps names within 30 characters by dropping leading characters of the table name. With
	 * "IDX_" and "SRCID" (9 characters) and a 25-character table, 9+25-30=4, so four characters
	 * are cut and the result is exactly 30. With no elements added, joiner.length() is the prefix
	 * plus suffix length.
	 */
	private String getIndexName(String tableName, String prefix, String suffix) {
		int maxLength = 30;
		StringJoiner joiner = new StringJoiner("", prefix, suffix);
		int delimiterSize = joiner.length() + tableName.length() - maxLength;
		return delimiterSize > 0 ? joiner.add(tableName.substring(delimiterSize)).toString() : joiner.add(tableName).toString();
	}

	/**
	 * 最新变更的受控表字段（原创组织字段）
	 * @param dbKey 数据库路由
	 * @param tableName 受控基础资料表
	 * @return true：成功；false:失败
	 */
	public boolean addCtrlTableColumns(String dbKey, String tableName) {
		// Adds FSRCCREATEORGID with default 0 if absent. Any failure is logged and reported as
		// false.
		DBRoute route = DBRoute.of(dbKey);
		tableName = tableName.toUpperCase();
		try {
			String addSrcOrgSql = String.format(
					"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='FSRCCREATEORGID') "
							+ " ALTER TABLE %s ADD (FSRCCREATEORGID BIGINT DEFAULT 0 NOT NULL );",
					tableName, tableName);
			DB.execute(route, addSrcOrgSql);
			return true;
		} catch (Exception e) {
			LOGGER.error("添加字段FSRCCREATEORGID失败...", e);
			return false;
		}
	}

	/**
	 * 最新变更的原创组织字段，拿创建组织值填充
	 */
	public boolean repairNewPropsValue(String entity) {
		// Fills FSRCCREATEORGID, where it is 0 or null, with the create org of the row's master
		// row, the one whose master id equals its fid. For example, master row 1 (org A) and row 2
		// (master 1, org B) both end with A.
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
		String tableName = dt.getAlias();
		String dbKey = dt.getDBRouteKey();
		if (!addCtrlTableColumns(dbKey, tableName)) {
			// 添加字段失败
			return false;
		}
		DBRoute route = DBRoute.of(dbKey);
		String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
		SqlBuilder builder = new SqlBuilder();
		try {
			// MySQL uses a single update joined to the master rows.
			if (DBType.MySQL == DB.getDBType(route)) {
				builder = new SqlBuilder();
				builder.append("update ", new Object[0])
				.append(tableName).append("t ", new Object[0])
				.append("inner join (", new Object[0])
				.append("select fcreateorgid, ",new Object[0]).append(masterIdFieldName,new Object[0]).append(" from ", new Object[0])
				.append(tableName, new Object[0]).append(" where ",new Object[0]).append(masterIdFieldName,new Object[0]).append(" = fid",new Object[0]).append( ") as temp on ", new Object[0])
				.append("t." + masterIdFieldName, new Object[0]).append(" = temp." + masterIdFieldName, new Object[0])
				.append(" set t.fsrccreateorgid = temp.fcreateorgid where t.fsrccreateorgid = 0 or t.fsrccreateorgid is null", new Object[0]);
				DB.execute(route, builder);
			} else {
				//其他数据库分两步更新：先更新主数据，再更新非主数据
				builder.append("update",  new Object[0]).append(tableName).append("set fsrccreateorgid = fcreateorgid where fid =", new Object[0]).append(masterIdFieldName,new Object[0])
				.append(" and (fsrccreateorgid is null or fsrccreateorgid = 0)", new Object[0]);
				DB.execute(route, builder);
				builder = new SqlBuilder();
				builder.append("update ", new Object[0]).append(tableName).append("t", new Object[0])
				.append("set fsrccreateorgid = (", new Object[0])
				.append("select fcreateorgid from ", new Object[0])
				.append(tableName).append("where", new Object[0]).append(masterIdFieldName,new Object[0])
				.append(" = fid and ", new Object[0]).append(masterIdFieldName,new Object[0]).append(" =", new Object[0])
				.append("t." + masterIdFieldName,new Object[0]).append(") ", new Object[0])
				.append("where t.fid != ", new Object[0]).append("t." + masterIdFieldName, new Object[0])
				.append("and (t.fsrccreateorgid is null or t.fsrccreateorgid = 0)", new Object[0]);
				DB.execute(route, builder);
			}
			return true;
		} catch (Exception e) {
			LOGGER.error("矫正原创建组织字段失败...", e);
		}
		// Reached only when one of the updates threw; the error is logged.
		return false;
	}
}
