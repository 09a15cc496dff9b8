/*
 * Converts one base-data entity to a bitmap-based usage model. handleBitMapUpgrade runs the steps
 * in a fixed order. It numbers each unindexed data row with a bit index and a source row, creates
 * the entity's bitmap table, and rebuilds one serialized RoaringBitmap per organization that uses
 * or created indexed data. It then adds lookup indexes on the base table and flags the upgrade in
 * the default control strategy table. The bitmap step reads the FBitIndex values written by the
 * numbering step, so numbering must run first. The methods share no fields; each rereads entity
 * metadata from the entity name and works on that entity's database route.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * Keeps no instance state: every method works only from the entity name or the values passed in,
 * so one instance can handle several entities in turn.
 */
@SdkInternal
public class BaseDataBitMapUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataBitMapUpgradeService.class);

    /**
     * Values of fctrlstrategy, compared as strings. In this class "1" changes how a row's source
     * is found, and "5" (global share) and "6" (control-unit share, for non-tree entities) keep
     * rows out of the per-organization bitmaps; other values get the default master-based
     * handling.
     */
    public final static String CTRLSTRATEGY_CU_ASSIGN = "1";
    public final static String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
    public final static String CTRLSTRATEGY_OU_ASSIGN = "3";

    public final static String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";
    public final static String CTRLSTRATEGY_GLOBAL_SHARE = "5";
    public final static String CTRLSTRATEGY_CU_SHARE = "6";
    public final static String CTRLSTRATEGY_PRIVATE = "7";



    /**
     * 基础资料使用范围后缀
     */
    public final static String BASEDATAUSERANGESUFFIX = "_U";

    /**
     * 基础资料位图表后缀
     */
    public final static String BASEDATABITMAPSUFFIX = "_bit";

    /**
     * 将基础资料升级为位图模型
     */
    public void handleBitMapUpgrade(String entityType) {
        //判断基础资料是否支持升级新模式
        if (!BaseDataAutoUpgradeService.isAbleUpgradeModel(entityType)) {
            // The exception is only logged, not thrown, so a caller cannot tell a refused entity
            // from a finished upgrade; nothing has been changed in the database at this point.
            LOGGER.error("该基础资料类型不支持新模型.",
                    new KDBizException("this basic data type does not support new models."));
            return;
        }

        //清除关联基础资料位图缓存
        BaseDataUseRelUpdateEngine.removeAllRelBitCache(entityType);

        //生成sourceID 和 bitIndex
        generateSourceIDBitIndex(entityType);

        //创建位图表
        createBitMapTable(entityType);

        //生成位图数据
        generateBitMapData(entityType);

        //创建索引
        createIndex(entityType);

        //更新状态
        updateStatus(entityType);

        //清理默认控制策略缓存
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
        // Drops cached default control strategy entities so later reads see the upgrade status
        // written by updateStatus.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
        cacheManager.removeByDt();
    }

    /**
     * 生成 bitmap表
     */
    private void createBitMapTable(String entity) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        String tableName = dt.getAlias() + BASEDATABITMAPSUFFIX;

        // The table name is the entity alias plus "_bit", upper-cased; alias t_bd_x yields
        // T_BD_X_BIT with primary key PK_T_BD_X_BIT. The KSQL_USERTABLES guard leaves an existing
        // table in place on a repeated upgrade.
        tableName = tableName.toUpperCase();
        // FORGID is the primary key, so the table holds one bitmap per organization; the truncate
        // in generateBitMapData keeps reruns from colliding with it.
        String createTableSqlFormat = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES" +
                                      " WHERE KSQL_TABNAME = '%s')" +
                                      " create table %s (" +
                                      "  FORGID bigint not null, FDATA blob not null," +
                                      " constraint PK_%s primary key (FORGID))";
        String createBitTableSql = String.format(createTableSqlFormat, tableName, tableName, tableName);

        DB.execute(DBRoute.of(dt.getDBRouteKey()), createBitTableSql);
    }


    /**
     * Creates IDX_<alias>BIT on FBITINDEX and IDX_<alias>SRCID on FSOURCEDATAID, each guarded by a
     * KSQL_INDEXES existence check and wrapped in its own try, so a failure is logged and neither
     * blocks the other nor stops the upgrade.
     */
    private void createIndex(String entity) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        String tableName = dt.getAlias();

        DBRoute route = DBRoute.of(dt.getDBRouteKey());

        try {
            String bitIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_%sBIT') CREATE INDEX IDX_%sBIT ON %s ( FBITINDEX)";
            DB.execute(route, String.format(bitIndexSql, tableName, tableName, tableName));

        } catch (Exception e) {
            LOGGER.error("创建fbitindex索引异常.", e);
        }

        try {
            String sourceIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_%sSRCID') CREATE INDEX IDX_%sSRCID ON %s ( FSOURCEDATAID )";
            DB.execute(route, String.format(sourceIndexSql, tableName, tableName, tableName));
        } catch (Exception e) {
            LOGGER.error("创建fsourcedataid索引异常.", e);
        }
    }

    /**
     * Sets fupgradestatus '2' on the T_BD_DefaultCtrlStrategy row whose FBaseDataID equals the
     * entity name, on the base route; it runs after all data steps, so the flag is set only when
     * they returned without throwing.
     */
    private void updateStatus(String entityType) {
        String updateStatusSql =
                " update T_BD_DefaultCtrlStrategy set fupgradestatus = '2' where FBaseDataID = ? ";

        try (TXHandle tx = TX.required()) {
            DB.execute(DBRoute.base, updateStatusSql, new Object[]{entityType});
        }
    }

    /**
     *  基础资料位图构建操作：生成sourceId和bitIndex
     */
    private void generateSourceIDBitIndex(String entityType) {
        // Gives every row whose FbitIndex is 0 a new bit index, a source row id and the source
        // row's bit index, continuing after the highest stored index so numbers from earlier runs
        // stay valid.
        String masteridFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityType);

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
        String baseDataTableName = dt.getAlias();

        //修复masterid数据
        StringBuilder fixMasterIdSql = new StringBuilder();
        // Rows whose master id is 0 are pointed at themselves, so every master id afterwards names
        // a real row, at least the row itself.
        fixMasterIdSql.append(" Update ").append(baseDataTableName);
        fixMasterIdSql.append(" set ").append(masteridFieldName).append(" = fid where ");
        fixMasterIdSql.append(masteridFieldName).append(" = 0; ");

        DBRoute dbRoute = null;

        String dbRouteKey = dt.getDBRouteKey();
        dbRoute = DBRoute.of(dbRouteKey);

        try (TXHandle tx = TX.required()) {
            DB.execute(dbRoute, fixMasterIdSql.toString());
        }

        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        // Without a control view the method stops after the master-id repair and assigns no
        // indexes; generateBitMapData then also returns, leaving an empty bitmap table.
        if (null == ctrlview) {
            return;
        }

        //业务组织——上级业务组织映射
        Map<Long, Long> parentOrgMap = new HashMap<>(16);

        // Organization-to-parent map of the control view; the strategy "1" walk in the numbering
        // loop climbs it.
        Long orgViewId = (Long) ctrlview.getPkValue();
        QFilter viewFilter = new QFilter("view.id", "=", orgViewId);
        ORM Ormov = ORM.create();
        DataSet orgStructDs = Ormov.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), "bos_org_structure",
                    "org.id,parent.id", new QFilter[]{viewFilter});
        try {
            Long orgID = null;
            Long parentID = null;
            for (Row row : orgStructDs) {
                orgID = row.getLong("org.id");
                parentID = row.getLong("parent.id");
                parentOrgMap.put(orgID, parentID);
            }
        } finally {
            if (orgStructDs != null) {
                orgStructDs.close();
            }
        }

        // 0 means "no index" throughout: new rows are selected by FbitIndex = 0 and bitmap builds
        // skip indexes of 0 or less. Starting at 0 makes the first index 1 on a table with none;
        // with a stored maximum of 120 the next rows get 121, 122 and so on.
        int currentIndex = 0;

        String maxBitIndexSql = " select max(FbitIndex) maxBitIndex from " + baseDataTableName;
        DataSet maxIndexDs = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), dbRoute, maxBitIndexSql,
                            new Object[]{});
        try {
            if (maxIndexDs.hasNext()) {
                Row row = maxIndexDs.next();
                Integer maxIndex = row.getInteger("maxBitIndex");
                if (maxIndex != null) {
                    currentIndex = maxIndex;
                }
            }
        } finally {
            if (maxIndexDs != null) {
                maxIndexDs.close();
            }
        }

        //业务组织基础资料主键——基础资料ID
        Map<String, Long> sourceIdMap = new HashMap<>(16);

        //基础资料ID——位图索引
        Map<String, Integer> idBitIndexMap = new HashMap<>(16);

        // Rows already numbered seed both lookup maps: sourceIdMap keys "createOrg_master", e.g.
        // "10_100", to that row's fid, and idBitIndexMap maps the fid as text to its bit index.
        StringBuilder initDataSql = new StringBuilder();
        initDataSql.append(" select fid, ").append(masteridFieldName).append(", fcreateorgid, FbitIndex from ");
        initDataSql.append(baseDataTableName).append(" where FbitIndex <> 0 ");

        DataSet initDs = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), dbRoute, initDataSql.toString(),
                                new Object[]{});
        try {
            Long id = null;
            Long masterID = null;
            Long createOrgID = null;

            Integer bitIndex = null;
            for (Row row : initDs) {
                id = row.getLong("fid");
                masterID = row.getLong(masteridFieldName);
                createOrgID = row.getLong("fcreateorgid");

                bitIndex = row.getInteger("FbitIndex");

                sourceIdMap.put(createOrgID + "_" + masterID, id);

                idBitIndexMap.put(id.toString(), bitIndex);
            }
        } finally {
            if (initDs != null) {
                initDs.close();
            }
        }

        Long sourceID = null;
        Integer sourceIndex = null;

        String updateSourceIdBitIndex = " update " + baseDataTableName + " set FSourceDataID = ?, FBitIndex = ?, ";
        updateSourceIdBitIndex += "FSourceBitIndex = ? where fid = ? ";

        List<Object[]> updateSourceIdBitIndexParamList = new ArrayList<>();
        // Rows are taken in fid order, so a row can only find sources numbered in earlier runs or
        // earlier in this loop.
        StringBuilder dataSql = new StringBuilder();
        dataSql.append(" select fid, ").append(masteridFieldName).append(", fcreateorgid, fctrlstrategy from ");
        dataSql.append(baseDataTableName).append(" where FbitIndex = 0 order by fid");

        DataSet dataDs = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), dbRoute, dataSql.toString(),
                new Object[]{});
        try {
            Long id = null;
            Long masterID = null;
            Long createOrgID = null;
            String ctrlstrategy = null;

            Long parentOrgID = null;
            for (Row row : dataDs) {
                sourceID = null;
                // Each row tentatively takes the next index; it is handed back below if the row is
                // not written.
                currentIndex++;

                id = row.getLong("fid");
                masterID = row.getLong(masteridFieldName);
                createOrgID = row.getLong("fcreateorgid");
                ctrlstrategy = row.getString("fctrlstrategy");
                // For strategy "1", a copy row (fid differs from master) searches up the
                // organization tree for the nearest ancestor that created a row with the same
                // master.
                if (CTRLSTRATEGY_CU_ASSIGN.equals(ctrlstrategy)) {
                    //id与masterid 不一致；需要找上级数据的id
                    if (!id.equals(masterID)) {
                        Long currentOrgID = createOrgID;
                        // Climbs until the parent is missing or 0. Example: row 300 with master
                        // 100 is created by org C, whose parent is B, whose parent is A. If B
                        // created row 200 with master 100, the source is 200 with row 200's index.
                        // Otherwise A is tried, and if nothing matches, master 100 becomes the
                        // source.
                        while (parentOrgMap.get(currentOrgID) != null && parentOrgMap.get(currentOrgID) != 0) {
                            parentOrgID = parentOrgMap.get(currentOrgID);
                            sourceID = sourceIdMap.get(parentOrgID + "_" + masterID);
                            if (sourceID != null) {
                                sourceIndex = idBitIndexMap.get(sourceID.toString());
                                break;
                            }
                            currentOrgID = parentOrgID;
                        }
                        //上级组织中找不到对应数据时，以masterid作为来源
                        if (sourceID == null) {
                            sourceID = masterID;
                            sourceIndex = idBitIndexMap.get(sourceID.toString());
                        }

                        // Registers this copy under its own creating org so later rows created by
                        // descendant orgs can take it as their source.
                        sourceIdMap.put(createOrgID + "_" + masterID, id);
                        idBitIndexMap.put(id.toString(), currentIndex);

                    } else {
                        //master数据sourceid即本身
                        sourceID = masterID;
                        // A master row is its own source, and its source index equals its new
                        // index.
                        sourceIdMap.put(createOrgID + "_" + masterID, sourceID);

                        sourceIndex = currentIndex;
                        idBitIndexMap.put(id.toString(), sourceIndex);
                    }
                } else {
                    // For the other strategies the master is always the source; a copy takes the
                    // master's index as recorded in idBitIndexMap, from earlier runs or earlier
                    // rows in this loop.
                    sourceID = masterID;
                    if (id.equals(masterID)) {
                        //如果是master数据，位图索引 = 当前索引
                        sourceIndex = currentIndex;
                        idBitIndexMap.put(id.toString(), sourceIndex);
                    } else {
                        //否则，通过指向索引获取
                        sourceIndex = idBitIndexMap.get(masterID.toString());
                    }
                }

                //如果找不到sourceID不加入
                if (sourceID != null) {
                    // Parameters follow the update's placeholder order: FSourceDataID, FBitIndex,
                    // FSourceBitIndex, then fid.
                    updateSourceIdBitIndexParamList.add(new Object[]{sourceID, currentIndex, sourceIndex, id});
                } else {
                    // A row that is not written returns its number, so the next row reuses it and
                    // the written indexes stay consecutive.
                    currentIndex--;
                }

                // Updates are sent in batches of 10000; the remainder is flushed after the loop.
                if (updateSourceIdBitIndexParamList.size() == 10000) {
                    DB.executeBatch(dbRoute, updateSourceIdBitIndex, updateSourceIdBitIndexParamList);
                    updateSourceIdBitIndexParamList.clear();
                }
            }
            if (updateSourceIdBitIndexParamList.size() > 0) {
                DB.executeBatch(dbRoute, updateSourceIdBitIndex, updateSourceIdBitIndexParamList);
                updateSourceIdBitIndexParamList.clear();
            }

        } finally {
            if (dataDs != null) {
               dataDs.close();
            }
        }
    }

    /**
     * 生成位图数据，包括cu组织和非cu组织
     */
    private void generateBitMapData(String entityType) {
        // Rebuilds the bitmap table from scratch. Control-unit organizations get bitmaps from the
        // use-range table; the other organizations get them from the rows they created.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
        String baseDataTableName = dt.getAlias();
        String dbRouteKey = dt.getDBRouteKey();
        DBRoute route = DBRoute.of(dbRouteKey);

        String baseDataBitMapTableName = baseDataTableName + BASEDATABITMAPSUFFIX;
        // 先清空原来数据
        try (TXHandle tx = TX.required()) {
            // The truncate runs before the control-view check, so an entity without a control view
            // ends with an empty bitmap table; it also keeps reinserted FORGID keys from colliding
            // on reruns.
            DB.execute(route, " truncate table " + baseDataBitMapTableName);
        }

        //获取控制视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
        if (null == ctrlView) {
            return;
        }
        // Tree entities keep control-unit-shared rows ("6") in bitmaps; only globally shared rows
        // ("5") are always left out.
        final boolean isTreeType = BaseDataCommonService.isTreeType(entityType);
        Set<Integer> globalIndexSet = new HashSet<>(16);
        Set<Integer> chShareIndexSet = new HashSet<>(16);
        Map<Long, Integer> idIndexMap = new HashMap<>(16);

        String idIndexSql = " select fid, fctrlstrategy ,FbitIndex from  " + baseDataTableName;
        DataSet idIndexDs = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), route, idIndexSql,
                new Object[]{});
        try {
            // One pass over all rows builds the fid-to-index map and the index sets of shared rows
            // that per-organization bitmaps leave out.
            for (Row row : idIndexDs) {
                Integer index = row.getInteger("FbitIndex");
                idIndexMap.put(row.getLong("fid"), index);
                String strategy = row.getString("fctrlstrategy");
                if (CTRLSTRATEGY_GLOBAL_SHARE.equals(strategy)) {
                    globalIndexSet.add(index);
                } else if (!isTreeType) {
                    if (CTRLSTRATEGY_CU_SHARE.equals(strategy)) {
                        chShareIndexSet.add(index);
                    }
                }
            }
        } finally {
            if (idIndexDs != null) {
                idIndexDs.close();
            }
        }
        if (idIndexMap.isEmpty()) {
            return;
        }
        String insertBitMapSql = " insert into " + baseDataBitMapTableName + "(FORGID, FDATA)";
        insertBitMapSql += " values(?,?) ";
        //查询非cu组织
        Set<Long> unCuOrgIds = getUnCuOrgIds(ctrlView.getLong("id"));

        // The use-range table (alias plus "_U") lists which organization uses which data id; each
        // distinct using organization gets at most one bitmap.
        String baseDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
        String orgSql = " select distinct fuseorgid as forgid from " + baseDataUseRangeTableName;
        DataSet orgDs = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), route, orgSql);
        try {
            List<Object[]> insertBitMapParamList = new ArrayList<>();
            Long orgId;
            List<Integer> indexList;
            String useDataSql =
                    " Select fdataid from " + baseDataUseRangeTableName + " where fuseorgid = ? ";
            DataSet useDataDs;
            for (Row row : orgDs) {
                orgId = row.getLong("forgid");
                // Non-control-unit organizations are skipped here and handled by
                // generateUnCuOrgBitMapData, so no organization is inserted twice under the FORGID
                // key.
                if (unCuOrgIds.contains(orgId)) {
                    continue;
                }
                indexList = new ArrayList<>(16);
                // One query per organization for the data ids it uses.
                useDataDs = DB.queryDataSet(BaseDataBitMapUpgradeService.class.getName(), route, useDataSql, new Object[]{orgId});
                try {
                    Integer index;
                    Long id;
                    boolean unNeedToRecord;
                    for (Row useDataRow : useDataDs) {
                        id = useDataRow.getLong("fdataid");
                        index = idIndexMap.get(id);
                        // 组织间共享基础资料，除树形资料外需要剔除
                        unNeedToRecord = globalIndexSet.contains(index) || (!isTreeType && chShareIndexSet.contains(index));
                        if (unNeedToRecord) {
                            continue;
                        }
                        // Data ids with no row in the base table, or rows still at index 0, add no
                        // bit.
                        if (index == null || index.intValue() <= 0) {
                            continue;
                        }
                        indexList.add(index);
                    }
                } finally {
                    if (useDataDs != null) {
                        useDataDs.close();
                    }
                }
                // An organization with no remaining index gets no row in the bitmap table.
                if (indexList.isEmpty()) {
                    continue;
                }
                // Inserts are batched by 10000, like the index updates.
                insertBitMapParamList.add(new Object[]{orgId, generateAndSerializerBitmap(indexList)});
                if (insertBitMapParamList.size() == 10000) {
                    DB.executeBatch(route, insertBitMapSql, insertBitMapParamList);
                    insertBitMapParamList.clear();
                }
            }
            if (!insertBitMapParamList.isEmpty()) {
                DB.executeBatch(route, insertBitMapSql, insertBitMapParamList);
                insertBitMapParamList.clear();
            }
        } finally {
            if (orgDs != null) {
                orgDs.close();
            }
        }
        //处理非cu创建组织
        generateUnCuOrgBitMapData(unCuOrgIds, route, baseDataTableName, insertBitMapSql, isTreeType);

    }

    /**
     * Copies the indexes into an int array and lets RoaringBitmap set one bit per value;
     * duplicates collapse, so [5, 3, 5] becomes {3, 5}. Callers pass no null values, since
     * unboxing one would throw. The bitmap is then serialized through KryoSerializerUtils.
     */
    private byte[] generateAndSerializerBitmap(Collection<Integer> indexes) {
        int[] bitArray = new int[indexes.size()];
        int i = 0;
        for (Integer idx : indexes) {
            bitArray[i] = idx;
            i++;
        }
        RoaringBitmap bitmap = RoaringBitmap.bitmapOf(bitArray);
        return KryoSerializerUtils.serRoaringBitmap(bitmap);
    }

    /**
     * 处理非cu位图
     */
    private void generateUnCuOrgBitMapData(Set<Long> unCuOrgIds, DBRoute route, String tableName,
        String insertBitMapSql, boolean isTreeType) {
        // For non-control-unit organizations, each bitmap holds the indexes of the rows that
        // organization created. Strategy "5" is always excluded and "6" is excluded for non-tree
        // entities, matching the first pass.
        if (CollectionUtils.isEmpty(unCuOrgIds)) {
            return;
        }

        SqlBuilder builder = new SqlBuilder();
        builder.append(String.format("select fcreateorgid, fbitindex from %s where ", tableName));
        builder.appendIn("fcreateorgid", unCuOrgIds.toArray());
        if (isTreeType) {
            builder.append(" and fctrlstrategy != '5';");
        } else {
            builder.append(" and fctrlstrategy not in('5', '6');");
        }
        Map<Long, Set<Integer>> dataMap = DB.query(route, builder, rs -> {
            Map<Long, Set<Integer>> result = new HashMap<>(16);
            while (rs.next()) {
                // getInt returns 0 for an SQL NULL, so null and unassigned indexes both fall out
                // through the 0 check; the per-organization sets also drop repeated indexes.
                int bitIndex = rs.getInt("fbitindex");
                if (0 != bitIndex) {
                    result.computeIfAbsent(rs.getLong("fcreateorgid"), k -> new HashSet<>(16)).add(bitIndex);
                }
            }
            return result;
        });
        // With no qualifying rows nothing is inserted.
        if (dataMap.isEmpty()) {
            return;
        }
        List<Object[]> insertBitMapParamList = new ArrayList<>(dataMap.size());
        Long orgId;
        Set<Integer> indexes;
        for (Map.Entry<Long, Set<Integer>> entry : dataMap.entrySet()) {
            orgId = entry.getKey();
            indexes = entry.getValue();
            insertBitMapParamList.add(new Object[]{orgId, generateAndSerializerBitmap(indexes)});
            if (insertBitMapParamList.size() == 10000) {
                DB.executeBatch(route, insertBitMapSql, insertBitMapParamList);
                insertBitMapParamList.clear();
            }
        }
        if (!insertBitMapParamList.isEmpty()) {
            DB.executeBatch(route, insertBitMapSql, insertBitMapParamList);
            insertBitMapParamList.clear();
        }
    }

    /**
     * Collects ids of organizations in the given view whose structure entry has isctrlunit false;
     * null ids are dropped, so the set holds only real ids.
     */
    private Set<Long> getUnCuOrgIds(Long viewId) {
        ORM orm = ORM.create();
        Set<Long> orgIds = new HashSet<>(10);
        QFilter[] filters = new QFilter[] {
                new QFilter("view.id", "=", viewId),
                new QFilter("isctrlunit", "=", Boolean.FALSE)
        };
        String selectField = "org.id";
        DataSet ds = orm.queryDataSet(this.getClass().getName(), "bos_org_structure", selectField, filters);
        try {
            for (Row row : ds) {
                if (row.getLong(selectField) != null) {
                    orgIds.add(row.getLong(selectField));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return orgIds;
    }
}
