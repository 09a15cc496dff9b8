/*
 * Scheduled task that checks base-data entities named in the default control strategies and
 * repairs their use ranges. It skips entities already listed in t_bd_refreshbasedatarecord and
 * entities with no rows whose fctrlstrategy is '6'. For each remaining entity, it compares every
 * control unit's use-range count with the number of strategy-'6' rows created by that unit and its
 * superiors. Units that fall short are passed, in batches, to
 * BaseDataServiceHelper.refreshBaseDataUseRange. A per-run entity limit and an end hour from the
 * parameter map bound the work. Finished or data-less entities are inserted into the record table
 * so later runs skip them.
 */
package kd.bos.bd.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 刷新基础资料使用范围定时任务
 *
 */
public class BDRefreshBaseDataUseRangeTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(BDRefreshBaseDataUseRangeTask.class);

	private static final String BASEDATAID = "basedataid";

	private static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

	/**
	 * Parameter key for the largest number of entities handled in one run; DEFAULT_EXCUTECOUNT
	 * applies when the key is absent.
	 */
	private static final String PARAM_EXCUTECOUNT = "excutecount";

	private static final int DEFAULT_EXCUTECOUNT = 300;

	/**
	 * Parameter key for the hour of the current day after which isDeadLine reports true.
	 */
	private static final String PARAM_EXCUTE_ENDTIME = "endtime";

	private static final int DEFAULT_EXCUTE_ENDTIME = 7; //早上7点结束任务

	/**
	 * Appended to an entity's table alias to name its use-range table, which getOrgToUseRangeMap
	 * joins back to the base table.
	 */
	private static final String BASEDATAUSERANGESUFFIX = "_U";

	private static final String BD_BDDEFCTRLSTRTGY = "bd_bddefctrlstrtgy";

	private static final String CTRLVIEW = "ctrlview";

	private static final String NUMBER = "number";

	/**
	 * Dotted paths read straight from each loaded strategy object, so the control view is read
	 * without a second load.
	 */
	private static final String CTRLVIEW_ID = "ctrlview.id";

	private static final String CTRLVIEW_NUMBER = "ctrlview.number";

	private static final String ORG_ID = "org.id";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		logger.info("开始执行刷新基础资料使用范围任务...");
		try {
			//1.查询基础资料默认管控策略中的基础资料实体、管控视图
			String selectProperties = "id,basedataid,ctrlview";
			// The null filter loads every strategy; only the three listed properties are fetched.
			DynamicObject[] defaultCtrlStrategys = BusinessDataServiceHelper.load(BD_BDDEFCTRLSTRTGY, selectProperties, null);
			if (null == defaultCtrlStrategys || defaultCtrlStrategys.length == 0) {
				return;
			}
			//2.查询所有需要修复的基础资料
			List<String> entityIds = new ArrayList<>(defaultCtrlStrategys.length);
			Map<String, Long> entityIdToViewId = new HashMap<>(defaultCtrlStrategys.length);
			Map<String, String> entityIdToViewNumber = new HashMap<>(defaultCtrlStrategys.length);
			for (DynamicObject defaultCtrlStrategy : defaultCtrlStrategys) {
				//排除未设置基础资料或管控视图的
				if (null == defaultCtrlStrategy.get(BASEDATAID) || null == defaultCtrlStrategy.get(CTRLVIEW)) {
					continue;
				}
				// The entity key is the number of the referenced base-data object and is later
				// used as the metadata key. If an entity appears in two strategies, it is listed
				// twice, while the maps keep the last strategy's view.
				String entityId = ((DynamicObject) defaultCtrlStrategy.get(BASEDATAID)).getString(NUMBER);
				entityIds.add(entityId);
				entityIdToViewId.put(entityId, defaultCtrlStrategy.getLong(CTRLVIEW_ID));
				entityIdToViewNumber.put(entityId, defaultCtrlStrategy.getString(CTRLVIEW_NUMBER));
			}
			//去除已执行过的基础资料
			entityIds = getAllUnRefreshEntity(entityIds);
			//去除无数据的基础资料
			if (CollectionUtils.isEmpty(entityIds)) {
				return;
			}
			List<String> unnecessaryToRefresh = new ArrayList<>(entityIds.size());
			// An explicit iterator is used so entities can be removed while the loop runs.
			for (Iterator<String> iterator = entityIds.iterator(); iterator.hasNext(); ) {
				String entityId = iterator.next();
				Boolean isHasCushareData = isHasCushareData(entityId);
				if (null == isHasCushareData) {
					iterator.remove();
				} else if (!isHasCushareData) {
					unnecessaryToRefresh.add(entityId);
					iterator.remove();
				}
			}
			// Entities with no strategy-'6' rows are recorded at once, so they are never queried
			// again on later runs.
			if (!CollectionUtils.isEmpty(unnecessaryToRefresh)) {
				saveRefreshBaseDataRecord(unnecessaryToRefresh);
			}
			if (CollectionUtils.isEmpty(entityIds)) {
				return;
			}
			//3.处理需要修复的基础资料
			handleNeedRefreshBaseData(paramMap, entityIds, entityIdToViewId, entityIdToViewNumber);

		} catch (Exception e) {
			logger.error("刷新基础资料使用范围任务异常:", e);
		}
	}

	/**
	 * 处理需要修复的基础资料
	 *
	 * @param paramMap
	 * @param entityIds
	 * @param entityIdToViewId
	 * @param entityIdToViewNumber
	 */
	private void handleNeedRefreshBaseData(Map<String, Object> paramMap,
										   List<String> entityIds,
										   Map<String, Long> entityIdToViewId,
										   Map<String, String> entityIdToViewNumber) {
		List<String> handledEntityIds = new ArrayList<>(entityIds.size());
		Object excuteCount = paramMap.get(PARAM_EXCUTECOUNT);
		int excutecount = 0;
		try {
			// A value that cannot be parsed leaves excutecount at 0, and the loop below then
			// handles no entity.
			excutecount = null == excuteCount ? DEFAULT_EXCUTECOUNT : Integer.parseInt(excuteCount.toString());
		} catch (Exception e) {
			logger.error("BDRefreshBaseDataUseRangeTask handleNeedRefreshBaseData param is error", e);
		}
		// Both bounds apply. For example, with 500 pending entities and the default of 300, only
		// the first 300 are tried, and the rest wait for a later run.
		for (int i = 0; i < excutecount && i < entityIds.size(); i++) {
			//任务终止检测
			if (isDeadLine(paramMap)) {
				break;
			}
			//遍历基础资料执行修复操作
			String entityId = entityIds.get(i);
			Long viewId = entityIdToViewId.get(entityId);
			String viewNumber = entityIdToViewNumber.get(entityId);
			//获取管控视图下所有的组织
			List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewId(viewId, false);
			//过滤出管控单元
			List<Long> cuOrgIds = getCuOrgs(viewId, orgIds);
			// Maps each control unit to its superior organisations in the view identified by its
			// number; getOrgWhichDataIsAbsense adds the unit itself to that list.
			Map<Long, List<Long>> supOrgIdMap = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, cuOrgIds);
			//按创建组织查询出集中管控的基础数据id
			Map<Long, List<Long>> orgToDataIdsMap = getOrgToDataIdsMap(entityId);
			//统计每个组织使用范围内的数据数量
			Map<Long, Long> orgToUseRangeMap = getOrgToUseRangeMap(entityId, cuOrgIds);
			//找出哪些组织的使用范围与基础资料设置不一致
			List<Long> needRefreshOrgIds = getOrgWhichDataIsAbsense(cuOrgIds, supOrgIdMap, orgToDataIdsMap, orgToUseRangeMap);
			//调用基础资料的刷新方法进行修复
			boolean refeshed = true;
			if (!CollectionUtils.isEmpty(needRefreshOrgIds)) {
				// repairCushare returns false only when the deadline passes between batches. In
				// that case the entity is not recorded and is retried in full next run.
				refeshed = repairCushare(entityId, needRefreshOrgIds, paramMap);
			}
			//添加修复已执行的基础资料到表中
			if (refeshed) {
				// An entity whose units all match is recorded here as well, so later runs skip
				// it.
				handledEntityIds.add(entityId);
			}
		}
		// Recording happens once after the loop, so entities finished before a deadline break are
		// still saved.
		if (!CollectionUtils.isEmpty(handledEntityIds)) {
			saveRefreshBaseDataRecord(handledEntityIds);
		}
	}

	/**
	 * 是否到达终止时间
	 *
	 * @param paramMap
	 * @return
	 */
	private boolean isDeadLine(Map<String, Object> paramMap) {
		// Builds today's date at the end hour, with minutes and seconds at zero, and compares it
		// with now. With end hour 7, 06:59 gives false and 07:00:01 gives true. Because only the
		// same day is compared, a run started after the end hour stops before its first entity.
		Date nowDate = new Date(System.currentTimeMillis());
		Date endTime = (Date) nowDate.clone();
		int endTimeInt = DEFAULT_EXCUTE_ENDTIME;
		try {
			Object excuteEndtime = paramMap.get(PARAM_EXCUTE_ENDTIME);
			// A non-numeric value throws before the assignment, so endTimeInt keeps its default of
			// 7.
			endTimeInt = null == excuteEndtime ? DEFAULT_EXCUTE_ENDTIME : Integer.parseInt(excuteEndtime.toString());
		} catch (NumberFormatException e) {
			logger.error("BDRefreshBaseDataUseRangeTask isDeadLine error:", e);
		}
		endTime.setHours(endTimeInt);
		endTime.setMinutes(0);
		endTime.setSeconds(0);
		return nowDate.after(endTime);
	}

	/**
	 * 找出使用范围内数据数量少于上级及本组织创建的集中管控数据数量的组织，认为使用范围与基础数据不一致，需要刷新
	 *
	 * @param orgIds
	 * @param supOrgIdMap
	 * @param orgToDataIdsMap
	 * @param orgToUseRangeMap
	 * @return
	 */
	private List<Long> getOrgWhichDataIsAbsense(List<Long> orgIds,
												Map<Long, List<Long>> supOrgIdMap,
												Map<Long, List<Long>> orgToDataIdsMap,
												Map<Long, Long> orgToUseRangeMap) {
		// For each control unit, sums the data counts of its superiors plus itself. For example,
		// superiors A with 3 rows and B with 0, plus 2 of its own, gives 5. A use-range count of
		// 4, or no count at all, then marks the unit for refresh.
		List<Long> needRefreshOrgIds = new ArrayList<>(orgIds.size());
		for (Long orgId : orgIds) {
			Long currentOrgDataNum = orgToUseRangeMap.get(orgId);
			List<Long> supOrgIds = supOrgIdMap.get(orgId);
			// The unit's own id is appended directly to the list held in supOrgIdMap.
			supOrgIds.add(orgId);
			int supOrgDataNum = 0;
			for (Long supOrgId : supOrgIds) {
				List<Long> tempDataIds = orgToDataIdsMap.get(supOrgId);
				if (!CollectionUtils.isEmpty(tempDataIds)) {
					supOrgDataNum += tempDataIds.size();
				}
			}
			//上级及本组织均无数据，无需刷新
			if(supOrgDataNum == 0){
				continue;
			}
			//上级及本层的和大于当前层级，需要刷新
			if (null == currentOrgDataNum || currentOrgDataNum < supOrgDataNum) {
				needRefreshOrgIds.add(orgId);
			}
		}
		return needRefreshOrgIds;
	}

	/**
	 * 查询出每个组织使用范围内的集中管控数据数量
	 *
	 * @param entityId
	 * @param cuOrgIds
	 * @return
	 */
	private Map<Long, Long> getOrgToUseRangeMap(String entityId, List<Long> cuOrgIds) {
		// Entities on the new model keep use ranges as bitmaps rather than in an _U table.
		if (BaseDataCommonService.isNewModel(entityId)) {
			return getOrgToUseRangeMapOnNewModel(entityId, cuOrgIds);
		}
		Map<Long, Long> orgToUseRangeMap = new HashMap<>(16);
		BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityId);
		String baseDataTableName = dt.getAlias();
		String dbRouteKey = dt.getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
		SqlBuilder getBaseDataSQL = new SqlBuilder();
		// Counts use-range rows per using organisation, joined to the base table so that only
		// strategy-'6' rows count, and limited to the given control units.
		getBaseDataSQL.append("select u.fuseorgid,count(u.fdataid) as userangenum from ").append(bsaeDataUseRangeTableName);
		//关联基础资料表以按管控策略过滤
		getBaseDataSQL.append(" u inner join ").append(baseDataTableName).append(" t on u.fdataid = t.fid ");
		//where 条件
		getBaseDataSQL.append(" where ");
		getBaseDataSQL.append(String.format("t.fctrlstrategy = '%s'", "6"));
		//in
		getBaseDataSQL.append(" and ");
		getBaseDataSQL.appendIn("u.fuseorgid", cuOrgIds.toArray());
		//group by
		getBaseDataSQL.append(" group by u.fuseorgid");
		try (DataSet ds = DB.queryDataSet(
				BDRefreshBaseDataUseRangeTask.class.getName(),
				dbRoute,
				getBaseDataSQL)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Long useOrgId = row.getLong("fuseorgid");
				Long useRangeNum = row.getLong("userangenum");
				// The GROUP BY returns one row per organisation. Organisations with no rows stay
				// absent, which getOrgWhichDataIsAbsense treats as a missing count.
				orgToUseRangeMap.putIfAbsent(useOrgId, useRangeNum);
			}
		}
		return orgToUseRangeMap;
	}

	/**
	 * Each organisation's bitmap holds bit indexes of the data it uses. Its count is the number of
	 * those indexes that resolve to a strategy-'6' row through getIndexToCuDataIdMap.
	 */
	private Map<Long, Long> getOrgToUseRangeMapOnNewModel(String entityId, List<Long> cuOrgIds) {
		Map<Long, Long> orgToUseRangeMap = null;
		try {
			Map<Long, RoaringBitmap> orgUseRelBitMap = BaseDataUseRelQueryEngine.getOrgUseRelBitMapByOrgIds(cuOrgIds, entityId);
			int[] indexs = BaseDataUseRelQueryEngine.getUseBaseDataIndexArrByOrgId(cuOrgIds, entityId);
			// With no used indexes, an empty map is returned. Every unit whose superiors or itself
			// own data is then marked for refresh.
			if (indexs.length == 0) {
				return new HashMap<>(1);
			}
			Map<Integer, Long> indexToCuDataIdMap = getIndexToCuDataIdMap(entityId, indexs);
			orgToUseRangeMap = new HashMap<>(orgUseRelBitMap.size());
			Set<Map.Entry<Long, RoaringBitmap>> entrySet = orgUseRelBitMap.entrySet();
			for (Iterator<Map.Entry<Long, RoaringBitmap>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
				Map.Entry<Long, RoaringBitmap> entry = iterator.next();
				Long orgId = entry.getKey();
				Long num = 0L;
				RoaringBitmap roaringBitmap = entry.getValue();
				// The indexs variable is reused here for this organisation's own bitmap contents.
				indexs = roaringBitmap.toArray();
				for (int index : indexs) {
					// Indexes belonging to rows with another strategy have no entry in the map and
					// are not counted.
					if (null != indexToCuDataIdMap.get(index)) {
						num++;
					}
				}
				orgToUseRangeMap.put(orgId, num);
			}
		} catch (Exception e) {
			// On any failure the map is empty, so every unit with superior or own data is then
			// treated as short and refreshed.
			logger.error("getOrgToUseRangeMapOnNewModel error:", e);
			orgToUseRangeMap = new HashMap<>(1);
		}

		return orgToUseRangeMap;
	}

	/**
	 * Maps fbitindex to fid for the given indexes, keeping only rows whose fctrlstrategy is '6'.
	 */
	private Map<Integer, Long> getIndexToCuDataIdMap(String entityId, int[] indexs) {
		Map<Integer, Long> indexToCuDataIdMap = new HashMap<>(indexs.length);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		String dbRouteKey = entityType.getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		String baseDataTableName = entityType.getAlias();
		List<Object> params = new ArrayList<>(indexs.length);
		for (int i = 0; i < indexs.length; i++) {
			params.add(indexs[i]);
		}
		SqlBuilder querySQL = new SqlBuilder();
		querySQL.append("select fid,fbitindex from ").append(baseDataTableName).append(" where ");
		querySQL.appendIn("fbitindex", params).append(String.format(" and fctrlstrategy = '%s'", "6"));
		try (DataSet ds = DB.queryDataSet(BDRefreshBaseDataUseRangeTask.class.getName(), dbRoute, querySQL)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Integer bitindex = row.getInteger("fbitindex");
				Long id = row.getLong("fid");
				indexToCuDataIdMap.put(bitindex, id);
			}
		}
		return indexToCuDataIdMap;
	}

	/**
	 * 查询出集中管控的基础数据，按创建组织分组
	 *
	 * @param entityId
	 * @return
	 */
	private Map<Long, List<Long>> getOrgToDataIdsMap(String entityId) {
		// Groups the ids of all strategy-'6' rows by fcreateorgid across the whole table, not only
		// the control units.
		Map<Long, List<Long>> orgToDataIdsMap = new HashMap<>(16);
		BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityId);
		String baseDataTableName = dt.getAlias();
		String dbRouteKey = dt.getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		StringBuilder getBaseDataSQL = new StringBuilder();
		getBaseDataSQL.append("select fid,fcreateorgid from ").append(baseDataTableName);
		getBaseDataSQL.append(" where fctrlstrategy = '");
		getBaseDataSQL.append("6").append("'");
		try (DataSet ds = DB.queryDataSet(
				BDRefreshBaseDataUseRangeTask.class.getName(),
				dbRoute,
				getBaseDataSQL.toString())) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Long dataId = row.getLong("fid");
				Long createOrgId = row.getLong("fcreateorgid");
				orgToDataIdsMap.computeIfAbsent(createOrgId, key -> new ArrayList<>()).add(dataId);
			}
		}
		return orgToDataIdsMap;
	}

	private Boolean isHasCushareData(String entityId) {
		Boolean isHasCushareData = null;
		try {
			BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityId);
			String baseDataTableName = dt.getAlias();
			String dbRouteKey = dt.getDBRouteKey();
			DBRoute dbRoute = DBRoute.of(dbRouteKey);
			StringBuilder isHasCushareDataSQL = new StringBuilder();
			isHasCushareDataSQL.append("select top 1 fid from ").append(baseDataTableName).append(" where fctrlstrategy = '");
			isHasCushareDataSQL.append("6").append("'");
			// ResultSet::next as the handler turns the one-row probe into "at least one row
			// exists".
			isHasCushareData = DB.query(dbRoute, isHasCushareDataSQL.toString(), new Object[0], ResultSet::next);
		} catch (Exception e) {
			// A failed probe gives null, so execute neither records nor refreshes the entity this
			// run; it is checked again on the next run.
			logger.error("基础资料：" + entityId + ",查询基本信息表异常:", e);
		}
		return isHasCushareData;
	}

	private void saveRefreshBaseDataRecord(List<String> entityIds) {
		try{
			// Ids come from genGlobalLongIds, one per entity, and all rows go in one batch. A
			// failure is only logged, leaving those entities unrecorded for the next run.
			DBRoute dbRoute = DBRoute.of(DBRoute.base.getRouteKey());
			List<Object[]> params = new ArrayList<>(entityIds.size());
			String addSQL = "insert into t_bd_refreshbasedatarecord (fid,fentityid) values (?,?)";
			long[] ids = DB.genGlobalLongIds(entityIds.size());
			for (int i = 0; i < entityIds.size(); i++) {
				String entityId = entityIds.get(i);
				long id = ids[i];
				params.add(new Object[]{id,entityId});
			}
			DB.executeBatch(dbRoute,addSQL,params);
		}catch (Exception e){
			logger.error("BDRefreshBaseDataUseRangeTask.addToRefreshBaseDataRecord error:", e);
		}
	}

	/**
	 * 去除已刷新过的基础资料
	 *
	 * @param entityIds
	 * @return
	 */
	private List<String> getAllUnRefreshEntity(List<String> entityIds) {
		// Filters the passed list in place by comparing each entity against every recorded id.
		List<String> refreshedEntityIds = getAllRefreshedEntityIds();
		if(!CollectionUtils.isEmpty(refreshedEntityIds)){
			for (Iterator<String> iterator = entityIds.iterator(); iterator.hasNext(); ) {
				String entityId = iterator.next();
				boolean isContain = false;
				for (String refreshedEntityId : refreshedEntityIds) {
					if(refreshedEntityId.equals(entityId)){
						isContain = true;
						break;
					}
				}
				if(isContain){
					iterator.remove();
				}
			}
		}
		return entityIds;
	}


	private List<String> getAllRefreshedEntityIds(){
		DBRoute dbRoute = DBRoute.of(DBRoute.base.getRouteKey());
		String getRefreshEntitySQL = "select fid,fentityid from t_bd_refreshbasedatarecord";
		return DB.query(dbRoute, getRefreshEntitySQL, new Object[0], new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws Exception {
				List<String> refreshedEntityIds = new ArrayList<>(16);
				while (rs.next()) {
					String entityId = rs.getString("fentityid");
					// Rows with an empty fentityid are ignored.
					if(StringUtils.isNotEmpty(entityId)){
						refreshedEntityIds.add(entityId);
					}
				}
				return refreshedEntityIds;
			}
		});
	}

	/**
	 * 获取管控单元组织
	 *
	 * @param viewId
	 * @param orgIds
	 * @return
	 */
	private List<Long> getCuOrgs(Long viewId, List<Long> orgIds) {
		// Keeps only organisations from the given list that are enabled control units in this
		// view.
		QFilter f1 = new QFilter("org", "in", orgIds);
		QFilter f2 = new QFilter("view.id", "=", viewId);
		QFilter f3 = new QFilter("isctrlunit", "=", Boolean.TRUE);
		QFilter f4 = new QFilter("enable", "=", Boolean.TRUE);
		QFilter[] qfilters = null;
		qfilters = new QFilter[]{f1, f2, f3, f4};
		List<Long> cuOrgIds = new ArrayList<>(orgIds.size());
		ORM ormOV = ORM.create();
		try (DataSet ds = ormOV.queryDataSet(
				BDRefreshBaseDataUseRangeTask.class.getName(),
				ENTITYID_ORG_STRUCTURE,
				ORG_ID,
				qfilters)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Long orgId = row.getLong(ORG_ID);
				// Rows without an organisation id are skipped so that callers never see null ids.
				if (orgId != null) {
					cuOrgIds.add(orgId);
				}
			}
		}
		return cuOrgIds;
	}

	/**
	 * 修复基础资料
	 *
	 * @param entityID
	 * @param orgIds
	 * @return
	 */
	private boolean repairCushare(String entityID, List<Long> orgIds, Map<String, Object> paramMap) {
		// Empty input returns true, so the caller records the entity as handled.
		if (StringUtils.isEmpty(entityID) || CollectionUtils.isEmpty(orgIds)) {
			return true;
		}
		// When checkBaseDataCtrl gives null, no refresh runs, but true is returned and the entity
		// is recorded.
		if(null == BaseDataServiceHelper.checkBaseDataCtrl(entityID)){
			return true;
		}
		// 按每批1000个组织分批刷新
		List<Long> tempOrgIds = new ArrayList<>(1000);
		// Lists over 1000 are refreshed in batches of 1000, with a deadline check before each
		// batch. For example, 2500 units become 1000, 1000 and 500.
		if (orgIds.size() > 1000) {

			for (Long orgId : orgIds) {
				tempOrgIds.add(orgId);
				if (tempOrgIds.size() == 1000) {
					// The batch is copied so that clearing tempOrgIds afterwards cannot alter the
					// list passed to the refresh call.
					List<Long> orgs = new ArrayList<>(tempOrgIds);
					//任务终止检测
					if (isDeadLine(paramMap)) {
						return false;
					}
					BaseDataServiceHelper.refreshBaseDataUseRange(entityID, orgs);
					tempOrgIds.clear();
				}
			}
			if(!tempOrgIds.isEmpty()){
				//任务终止检测
				if (isDeadLine(paramMap)) {
					return false;
				}
				// Refreshes the final partial batch; when the size is an exact multiple of 1000,
				// tempOrgIds is already empty and this is skipped.
				BaseDataServiceHelper.refreshBaseDataUseRange(entityID, tempOrgIds);
			}
		} else {
			//任务终止检测
			if (isDeadLine(paramMap)) {
				return false;
			}
			BaseDataServiceHelper.refreshBaseDataUseRange(entityID, orgIds);
		}

		// true is reached only when every batch was refreshed without hitting the deadline.
		return true;
	}

}
