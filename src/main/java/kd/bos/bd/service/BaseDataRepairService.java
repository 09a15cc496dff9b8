/*
 * Checks and repairs the per-organization sharing tables beside a base-data entity table: a
 * use-range table (alias plus "_U"), an exclusion table (alias plus "Exc") and a use-registration
 * table (alias plus "UseReg"). In dataRepair, the steps run in a fixed order. It backfills zero
 * master IDs, moves self-created exclusion rows into the use range and adds missing self-created
 * use-range rows. It then clears a cache, and only if an organization still holds two rows of one
 * master does it drop excluded pairs and run repairDupUseRang. Other public methods repair
 * assignment history, tree parent and leaf flags, or report missing use-range rows. repairCushare
 * and orgSaveHandler hand use-range refreshes to a shared thread pool in batches of at most 1000
 * organizations.
 */
package kd.bos.bd.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds no instance fields, only static constants and the logger. Most methods derive the
 * companion table names from the entity alias and send their SQL through the entity's own DB route
 * key.
 */
@SdkInternal
public class BaseDataRepairService {

    /**
     * For an entity alias T these suffixes give the tables TUseReg, TExc and T_U. Changing one
     * renames the table that every query here touches.
     */
    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    public static final String BASEDATAEXCSUFFIX = "Exc";
    public static final String BASEDATAUSERANGESUFFIX = "_U";
    private static Log logger = LogFactory.getLog(BaseDataRepairService.class);
    private static final String ENABLE = "enable";
    private static final String NUMBER = "number";
    /**
     * Property path compared with a business-function number in excuteRefreshBaseDataUseRange to
     * find the base-data types controlled under that function's tree.
     */
    private static final String CTRLVIEW_TREETYPE = "ctrlview.treetype";
    private static final String ENTITYID_BASEDATAVIEW = "bd_basedataview";
    private static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    private static final String CREATEORG_ID = "createorg.id";
    /**
     * Both getChilds overloads compare this path with a parent fid.
     */
    private static final String PARENT_ID = "parent.id";

    /**
     * 校验业务数据是否存在重复
     *
     * @param entityType
     * @return
     */
    public boolean checkHasDuplicateData(String entityType) {
        // Joins the use range to the entity table and groups by use org and master ID. Any group
        // with a count above one means one organization sees two data rows of the same master.
        // "top 1" keeps the result to at most one row, so the query only answers yes or no.
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityType);
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
        String baseDataTableName = dt.getAlias();
        String useRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

        StringBuilder builder = new StringBuilder();

        builder.append(" select top 1 u.FUseOrgID forgid , t.").append(masterIdFieldName).append(" ").append(masterIdFieldName);
        builder.append(", count(t.").append(masterIdFieldName).append(") from ");
        builder.append(useRangeTableName).append(" u inner join ").append(baseDataTableName);
        builder.append(" t on u.FDataID = t.fid group by u.FUseOrgID, t.").append(masterIdFieldName);
        builder.append(" having count(t.").append(masterIdFieldName).append(") > 1 ");

        // The query runs on the entity's own route, the same one used for the entity table and its
        // companions everywhere else in this class.
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        try (DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, builder.toString())) {
            // A single returned row is enough to report duplicates; an empty result falls through
            // to false.
            if (ds.hasNext()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验并修复业务数据重复
     *
     * @param entityType
     * @return
     */
    public boolean dataRepair(String entityType) {
        // Every later step groups or matches on the master-ID column, so an entity without one
        // returns false before anything is written.
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityType);
        if (StringUtils.isEmpty(masterIdFieldName)) {
            return false;
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
        String baseDataTableName = dt.getAlias();
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());

        // Runs first so that no row still carries master ID 0 when the duplicate check groups by
        // master. Otherwise unrelated rows holding 0 in one organization would count as copies of
        // one master.
        fixMasterId(entityType, masterIdFieldName, baseDataTableName, dbRoute);

        String baseDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
        String baseDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

        //修复Exc中自身创建的数据到使用范围
        repairSelfCreateData(dbRoute, baseDataTableName, baseDataExcTableName, baseDataUseRangeTableName);

        //修复不在使用范围中的自身创建数据
        repairSelCreateUnSaveUseRange(dbRoute, baseDataTableName, baseDataUseRangeTableName);

        // Cleared after both inserts, so the next read of the cached has-use-range answer for this
        // entity reflects the rows just added.
        BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange() + entityType);

        //检查是否存在重复数据
        boolean hasDuplicateData = checkHasDuplicateData(entityType);
        // Duplicate cleanup first deletes use-range pairs already listed as excluded. It then runs
        // repairDupUseRang with null org and master filters, so every master of the entity is
        // examined.
        if (!hasDuplicateData) {
            return true;
        } else {
            //删除已存在于Exc中的使用范围
            deleteExcedUseRange(dbRoute, baseDataUseRangeTableName, baseDataExcTableName);
            //修复重复数据
            repairDupUseRang(entityType, dbRoute,
                    baseDataTableName, baseDataExcTableName, baseDataUseRangeTableName, null, null);
        }
        // Returns true whether or not duplicates were found; false only comes from the missing
        // master-ID field above.
        return true;
    }

    /**
     * 修复业务数据masterID为0的问题
     *
     * @param entityType
     * @param masterIdFieldName
     * @param tableName
     * @param dbRoute
     */
    private void fixMasterId(String entityType, String masterIdFieldName, String tableName, DBRoute dbRoute) {

        // masterid字段配置校验
        // 如果该基础类型masterid管控策略中，masterid配置的是FMASTERID或者masterid，抛出异常
        if (BaseDataCommonService.isOtherMasterIdType(entityType)
                && ("FMASTERID".equalsIgnoreCase(masterIdFieldName)
                ||
                "MASTERID".equalsIgnoreCase(BaseDataServiceHelper.getMasterIdPropName(entityType)))) {
            // Reached when isOtherMasterIdType holds and either the master column is FMASTERID or
            // the master property is masterid, both compared without case. The error is logged and
            // thrown before the update, so the table is left as it was.
            String msg = ResManager.loadKDString("该基础资料对应的管控策略masterId相关属性配置不正确，请联系管理员。", "BaseDataRepairService_0", "bos-bd-business");
            KDBizException e = new KDBizException(msg);
            logger.error(e);
            throw e;
        }

        StringBuilder fixMasterIdSql = new StringBuilder();

        // Sets the master ID to the row's own fid wherever it is 0, making such rows their own
        // master. For example, fid 1001 with master 0 ends with master 1001. Rows already holding
        // a master are not matched, so a second run changes nothing.
        fixMasterIdSql.append(" Update ").append(tableName).append(" set ").append(masterIdFieldName);
        fixMasterIdSql.append(" = fid where ").append(masterIdFieldName).append(" = 0 ");
        try (TXHandle h = TX.required()) {
            DB.execute(dbRoute, fixMasterIdSql.toString());
        }
    }

    /**
     * 修复即未保存的创建脏数据，插入一条自身数据到使用范围表
     *
     * @param dbRoute
     * @param baseDataTableName
     * @param bsaeDataUseRangeTableName
     */
    private void repairSelCreateUnSaveUseRange(DBRoute dbRoute, String baseDataTableName, String bsaeDataUseRangeTableName) {
        // For each entity row whose creating org has no use-range row for it, this inserts one
        // with create org and use org both set to fcreateorgid, so the creator can use its own
        // data. The not-exists guard means rerunning adds no second row for the same data and org.
        StringBuilder insertUseRangeSql = new StringBuilder();
        insertUseRangeSql.append(" insert into ").append(bsaeDataUseRangeTableName);
        insertUseRangeSql.append(" (fdataid, fcreateorgid, fuseorgid) ");
        insertUseRangeSql.append("select t.fid fdataid, t.fcreateorgid fcreateorgid,t.fcreateorgid fuseorgid from ");
        insertUseRangeSql.append(baseDataTableName).append(" t ");
        insertUseRangeSql.append("where not exists ");
        insertUseRangeSql.append("(select fdataid from ").append(bsaeDataUseRangeTableName).append(" u ");
        insertUseRangeSql.append("where u.FDataID = t.fid and u.FUseOrgID = t.FCREATEORGID)");

        try (TXHandle h = TX.required()) {
            DB.execute(dbRoute, insertUseRangeSql.toString());
        }
    }

    /**
     * 修复exc中数据，无脏数据增长
     * 1.插入使用范围表　2.删除Exc中数据
     *
     * @param dbRoute
     * @param baseDataTableName
     * @param bsaeDataExcTableName
     * @param bsaeDataUseRangeTableName
     */
    private void repairSelfCreateData(DBRoute dbRoute,
                                      String baseDataTableName, String bsaeDataExcTableName, String bsaeDataUseRangeTableName) {
        // An exclusion row is copied when its data row exists and was created by the very org it
        // excludes. For example, data 5001 created by org 10 with an exclusion for org 10
        // qualifies. Pairs already in the use range are skipped, so no duplicate use-range row
        // appears.
        StringBuilder insertUseRangeSql = new StringBuilder();
        insertUseRangeSql.append(" insert into ").append(bsaeDataUseRangeTableName).append(" (fdataid, fcreateorgid, fuseorgid) ");
        insertUseRangeSql.append(" select fdataid, fcreateorgid, fuseorgid from ").append(bsaeDataExcTableName);
        insertUseRangeSql.append(" e where exists(select fid from ").append(baseDataTableName);
        insertUseRangeSql.append(" where fcreateorgid = fuseorgid and fid = fdataid) ");
        insertUseRangeSql.append(" and not exists (select fdataid from ").append(bsaeDataUseRangeTableName).append(" u ");
        insertUseRangeSql.append(" where u.FUseOrgID = e.FUSEORGID and u.FDataID = e.FDATAID) ");

        // Deletes the same qualifying rows from the exclusion table. The insert has to run first
        // because this delete uses the same condition and would otherwise leave nothing to copy.
        StringBuilder deleteExcSql = new StringBuilder();
        deleteExcSql.append(" delete from ").append(bsaeDataExcTableName).append(" where exists(select fid from ");
        deleteExcSql.append(baseDataTableName).append(" where fcreateorgid = fuseorgid and fid = fdataid); ");

        // Both statements run under one transaction handle, insert before delete.
        try (TXHandle h = TX.required()) {
            DB.execute(dbRoute, insertUseRangeSql.toString());
            DB.execute(dbRoute, deleteExcSql.toString());
        }
    }

    /**
     * 修复重复登记
     * dataIds 为空 则修复该单据所有存在重复登记的脏数据重复登记
     *
     * @param entityType
     */
    public void repairDupUseRang(String entityType, List<Long> useOrgIds, List<Long> dataIds) {
        // Derives the table names and route from the entity and forwards to the full overload. The
        // list named dataIds lands in that overload's masterIds parameter, so it filters by master
        // ID. Null or empty lists mean no filter.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
        String baseDataTableName = dt.getAlias();
        String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
        String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

        DBRoute dbRoute = null;
        String dbRouteKey = dt.getDBRouteKey();
        dbRoute = DBRoute.of(dbRouteKey);
        repairDupUseRang(entityType, dbRoute, baseDataTableName, bsaeDataExcTableName, bsaeDataUseRangeTableName, useOrgIds, dataIds);
    }

    /**
     * 修复重复登记
     * 同一使用组织存在多条相同主数据的登记时，只保留一条，其余移入Exc并清除使用登记和使用范围
     *
     * @param entityType
     */
    public void repairDupUseRang(String entityType, DBRoute dbRoute, String baseDataTableName, String bsaeDataExcTableName,
                                 String bsaeDataUseRangeTableName, List<Long> useOrgIds, List<Long> masterIds) {
        // The control view supplies both the org tree whose long numbers rank the candidates and
        // the view number used in the superior-org test. Without it nothing is changed.
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        if (null == ctrlview) {
            return;
        }
        //重复登记集合 以 使用组织ID_主数据ID 为key,以 创建组织ID_数据ID 为值
        Map<String, Set<String>> useOrgDataMap = queryDupUseRange(entityType, dbRoute, bsaeDataUseRangeTableName, useOrgIds, masterIds);
        // No duplicate registrations means there is nothing to write.
        if (useOrgDataMap.size() == 0) {
            return;
        }
        //控制策略树形逻辑
        Long orgViewId = (Long) ctrlview.getPkValue();
        Map<String, String> orgLongNumberMap = new HashMap<>(16);
        // Long numbers come from t_org_structure on the base route, while every write later in
        // this method uses the entity's dbRoute.
        StringBuilder orgLongNumberSql = new StringBuilder(" select forgid, flongnumber from t_org_structure where fviewid = ?");
        List<Long> params = new ArrayList<>(16);
        params.add(orgViewId);
        //需要比较上下级关系的全部组织
        final Set<Long> allOrgs = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(useOrgIds)) {
            allOrgs.addAll(useOrgIds);
        }
        //重复登记的数据ID，查询
        final Set<Long> allDataIds = new HashSet<>(16);

        //循环处理重复登记组织对应的组织和数据ID,如果同一组织有多条登记,则需要进一步处理
        String[] strArr = null;
        Set<String> tempDataIdSet = null;
        Long tempUseOrgID = null;
        Long tempCreateOrgID = null;
        // The first pass only parses IDs to collect orgs and data IDs. Splitting on "_" works
        // because both parts are decimal longs, which contain no underscore.
        for (Map.Entry<String, Set<String>> entry : useOrgDataMap.entrySet()) {
            String key = entry.getKey();
            tempDataIdSet = entry.getValue();
            strArr = key.split("_");
            tempUseOrgID = Long.parseLong(strArr[0]);
            allOrgs.add(tempUseOrgID);
            for (String value : tempDataIdSet) {
                strArr = value.split("_");
                tempCreateOrgID = Long.parseLong(strArr[0]);
                allOrgs.add(tempCreateOrgID);
                allDataIds.add(Long.valueOf(strArr[1]));
            }
        }
        //查询出本次处理的数据中哪些是启用状态的,启用状态的脏数据保留
        final Set<Long> enableDataIds = getEnableDataIds(allDataIds, dbRoute, baseDataTableName);
        StringBuilder useOrgParams = new StringBuilder();
        // Adds one "?," per org and trims the trailing comma, so three orgs give in(?,?,?). params
        // holds the view ID first, then the orgs in the same set iteration order as the
        // placeholders.
        if (!CollectionUtils.isEmpty(allOrgs)) {
            allOrgs.stream().forEach(o -> useOrgParams.append("?,"));
            orgLongNumberSql.append(" and FOrgID in(").append(useOrgParams.substring(0, useOrgParams.length() - 1)).append(")");
            params.addAll(allOrgs);
        }
        //查询各组织的长编码 缓存后用于比较上下级关系以选出正确的保留数据
        try (DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), DBRoute.base, orgLongNumberSql.toString(), params.toArray(new Object[]{}))) {
            Long orgID = null;
            String longNumber = null;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                orgID = row.getLong("forgid");
                longNumber = row.getString("flongnumber");
                orgLongNumberMap.put(orgID.toString(), longNumber);
            }
        }

        Set<String> dataIdSet = null;
        String[] strArray = null;
        String useOrgIDStr = null;
        String createOrgIDStr = null;
        String dataIDStr = null;
        Long useOrgID = null;
        Long createOrgID = null;
        Long dataID = null;
        //组装Exc表的批量插入SQL参数
        String insertExcSql = "insert into " + bsaeDataExcTableName + " (FUSEORGID, FDATAID, FCREATEORGID) values(?,?,?)";
        //组装使用登记表和使用范围表需要的删除SQL
        String bsaeDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
        // Both deletes take the same (use org, data ID) parameter pair, so registration and use
        // range are cleared for identical rows.
        String deleteUseRegSql = "delete from " + bsaeDataUseRegTableName + " where FUseOrgID = ? and FDataID = ?";
        String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName + " where FUseOrgID = ? and FDataID = ?";
        //批量操作参数
        List<Object[]> insertExcParamList = new ArrayList<>();
        List<Object[]> deleteParamList = new ArrayList<>();
        // Reused for every key and cleared at its start; after the inner loop, its size tells
        // whether all rows of the key share one creating org.
        Set<String> createOrgSet = new HashSet<>(16);
        // The second pass decides per key which row survives. When all rows share a creating org,
        // it keeps an enabled row or the largest ID and moves the rest to the exclusion table.
        // Otherwise it keeps the row of the use org itself or of its deepest superior and only
        // unregisters the rest.
        for (Map.Entry<String, Set<String>> entry : useOrgDataMap.entrySet()) {
            String key = entry.getKey();
            dataIdSet = entry.getValue();
            strArray = key.split("_");
            useOrgIDStr = strArray[0];
            useOrgID = Long.parseLong(useOrgIDStr);
            //标识是否为同一创建组织的多条登记
            boolean isSameCreataorg = false;
            createOrgSet.clear();
            //上一次循环创建组织ID,用于比较上一次循环中相同组织是否多条登记
            String lastCreateOrg = null;
            //记录最大的数据ID
            Long maxId = 0L;
            //遍历被登记的组织数据,同时标识是否是同创建组织的重复登记
            for (String value : dataIdSet) {
                strArray = value.split("_");
                createOrgIDStr = strArray[0];
                dataIDStr = strArray[1];
                createOrgID = Long.parseLong(createOrgIDStr);
                dataID = Long.parseLong(dataIDStr);
                createOrgSet.add(createOrgIDStr);
                //记录本次遍历的最大数据ID
                if (maxId.equals(0L)) {
                    // The first value seeds maxId and the test below raises it, so after the loop
                    // maxId is the largest data ID of the key. For example, values 501, 507 and
                    // 503 leave 507.
                    maxId = dataID;
                }
                //如果相同组织已经出现过登记,则标识改组织为多次被登记
                if (!isSameCreataorg && createOrgIDStr.equals(lastCreateOrg)) {
                    // Flags the key when two values met one after another in the set's iteration
                    // order share a creating org.
                    isSameCreataorg = true;
                }
                //记录上一次循环的创建组织
                lastCreateOrg = createOrgIDStr;
                if (dataID > maxId) {
                    maxId = dataID;
                }
            }

            // A single distinct creating org also flags the key, for example {"20_502","20_509"}.
            if (createOrgSet.size() == 1) {
                isSameCreataorg = true;
            }

            // Same-creator branch. A one-element set offers no choice and is skipped before any
            // row is excluded.
            if (isSameCreataorg) {
                //只被登记一次,无需处理
                if (dataIdSet.size() == 1) {
                    continue;
                }

                //优先保留启用的数据,均未启用时保留最大ID的数据
                boolean isMaxDataEnable = enableDataIds.contains(maxId);
                // When the largest ID is enabled, it survives. Each other row of the key is
                // written to the exclusion table and loses its registration and use range; for
                // example, {20_502, 20_509} with 509 enabled excludes 502.
                if (isMaxDataEnable) {
                    //如果最大数据ID是启用数据,则保留该数据
                    for (String orgDataIdStr : dataIdSet) {
                        String[] orgDataArr = orgDataIdStr.split("_");
                        createOrgID = Long.valueOf(orgDataArr[0]);
                        dataID = Long.valueOf(orgDataArr[1]);
                        //过滤掉最大ID数据(即要保留的数据)
                        if (maxId.equals(dataID)) {
                            continue;
                        }
                        insertExcParamList.add(new Object[]{useOrgID, dataID, createOrgID});
                        deleteParamList.add(new Object[]{useOrgID, dataID});
                    }
                    continue;
                } else {
                    //如果最大数据不是启用数据,则收集全部数据ID
                    Set<Long> excDataIds = new HashSet<>(dataIdSet.size());
                    Map<Long, Long> excCreateOrgIds = new HashMap<>(dataIdSet.size());
                    for (String orgDataIdStr : dataIdSet) {
                        String[] orgDataArr = orgDataIdStr.split("_");
                        createOrgID = Long.valueOf(orgDataArr[0]);
                        dataID = Long.valueOf(orgDataArr[1]);
                        excDataIds.add(dataID);
                        excCreateOrgIds.put(dataID, createOrgID);
                    }
                    //获取启用的数据ID
                    Long enableData = 0L;
                    // The first enabled ID met in the set's iteration order becomes the survivor.
                    for (Long excDataId : excDataIds) {
                        if (enableDataIds.contains(excDataId)) {
                            enableData = excDataId;
                            break;
                        }
                    }
                    // With no enabled row, the largest ID survives. For example, 502 and 509 both
                    // disabled keep 509 and exclude 502.
                    if (enableData.equals(0L)) {
                        //剩余的这些数据,从中选取最大的数据保留,其余全部存入Exc,并去除使用登记和使用范围
                        for (Long excDataId : excDataIds) {
                            if (excDataId.equals(maxId)) {
                                continue;
                            }
                            insertExcParamList.add(new Object[]{useOrgID, excDataId, excCreateOrgIds.get(excDataId)});
                            deleteParamList.add(new Object[]{useOrgID, excDataId});
                        }
                    } else {
                        //剩余的这些数据,保留启用的数据,其余全部存入Exc,并去除使用登记和使用范围
                        for (Long excDataId : excDataIds) {
                            // Here an enabled ID that is not the largest survives, and every other
                            // ID of the key is excluded, maxId included.
                            if (enableData.equals(excDataId)) {
                                continue;
                            }
                            insertExcParamList.add(new Object[]{useOrgID, excDataId, excCreateOrgIds.get(excDataId)});
                            deleteParamList.add(new Object[]{useOrgID, excDataId});
                        }
                    }
                }
            } else {
                //选出被登记的数据中,本组织创建的为正确数据,没有本组织创建的情况,找出最近的上级组织数据
                String maxLongNumber = "";
                // Stays 0 when no row belongs to the use org or to a superior of it. Then no
                // create org matches in the following loop, and every row of the key is
                // unregistered.
                Long maxCreateOrgID = 0L;
                //查找本组织下的数据
                for (String value : dataIdSet) {
                    strArray = value.split("_");
                    createOrgIDStr = strArray[0];
                    dataIDStr = strArray[1];
                    createOrgID = Long.parseLong(createOrgIDStr);
                    dataID = Long.parseLong(dataIDStr);
                    //判断本组织下的数据
                    String longNumber = orgLongNumberMap.get(createOrgIDStr);
                    // A row created by the use org itself is chosen at once and ends the search.
                    if (createOrgID.equals(useOrgID)) {
                        //只要存在本组织数据，停止下面的操作
                        maxLongNumber = longNumber;
                        maxCreateOrgID = createOrgID;
                        break;
                    }
                    // Only rows whose creator isParentOrg reports as a superior of the use org in
                    // this view are candidates. Among them the longest long number wins, and
                    // because the test is strict, a tie keeps the first one met. For example,
                    // lengths 2 and 5 pick the row of length 5.
                    boolean isSupOrg = OrgUnitServiceHelper.isParentOrg(ctrlview.getString(NUMBER), createOrgID, useOrgID);
                    //选取长编码最长的上级组织数据
                    if (longNumber != null && longNumber.length() > maxLongNumber.length() && isSupOrg) {
                        maxLongNumber = longNumber;
                        maxCreateOrgID = createOrgID;
                    }
                }

                // 收集需要清除使用登记及使用范围表的数据
                for (String value : dataIdSet) {
                    strArray = value.split("_");
                    createOrgIDStr = strArray[0];
                    dataIDStr = strArray[1];
                    createOrgID = Long.parseLong(createOrgIDStr);
                    dataID = Long.parseLong(dataIDStr);
                    // Rows of the chosen create org are kept. Other rows only lose registration
                    // and use range and, unlike the same-creator branch, are not added to the
                    // exclusion table.
                    if (createOrgID.equals(maxCreateOrgID)) {
                        continue;
                    }
                    deleteParamList.add(new Object[]{useOrgID, dataID});
                }
            }
            // The threshold is checked after each whole key, so a flushed batch can exceed 1000 by
            // up to one key's rows.
            if (insertExcParamList.size() >= 1000) {
                DB.executeBatch(dbRoute, insertExcSql, insertExcParamList);
                insertExcParamList.clear();
            }
            if (deleteParamList.size() >= 1000) {
                // The two deletes share the list, so it is cleared only after both have run.
                DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamList);
                DB.executeBatch(dbRoute, deleteUseRangeSql, deleteParamList);
                deleteParamList.clear();
            }
        }

        // Final flush for entries that stayed below the threshold.
        if (!insertExcParamList.isEmpty()) {
            DB.executeBatch(dbRoute, insertExcSql, insertExcParamList);
        }
        if (!deleteParamList.isEmpty()) {
            // 批量清除使用登记和使用范围
            DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamList);
            DB.executeBatch(dbRoute, deleteUseRangeSql, deleteParamList);
        }
    }

    /**
     * Returns the subset of dataIds whose fenable column is '1'. The IDs are added through
     * SqlBuilder.appendIn and the handler collects each fid into a new set. The table name is
     * formatted directly into the statement text.
     */
    private Set<Long> getEnableDataIds(Set<Long> dataIds, DBRoute route, String tableName) {
        SqlBuilder builder = new SqlBuilder();
        builder.append(String.format("select fid from %s where fenable = '1' ", tableName)).append(" and ");
        builder.appendIn("fid", dataIds.toArray());
        return DB.query(route, builder, (rs) -> {
            Set<Long> enableDataIds = new HashSet<>(16);
            while (rs.next()) {
                enableDataIds.add(rs.getLong("fid"));
            }
            return enableDataIds;
        });
    }

    /**
     * 查询出相同组织多条重复登记数据
     *
     * @param entityType
     * @param dbRoute
     * @param baseDataUseRangeTableName
     * @param useOrgIds
     * @param masterIds
     * @return
     */
    private Map<String, Set<String>> queryDupUseRange(String entityType,
                                                      DBRoute dbRoute, String baseDataUseRangeTableName, List<Long> useOrgIds, List<Long> masterIds) {
        //查询被个性化的业务数据
        final String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityType);
        // Rows whose id differs from their master property are the individualized copies. When
        // masterIds is given, only copies of those masters are read.
        QFilter[] qFilters;
        if (CollectionUtils.isEmpty(masterIds)) {
            qFilters = new QFilter[]{
                    QFilter.of("id <> " + masterIdPropName)};
        } else {
            qFilters = new QFilter[]{
                    new QFilter(masterIdPropName, QCP.in, masterIds),
                    QFilter.of("id <> " + masterIdPropName)
            };
        }
        String selectFields = getSelectField("id", masterIdPropName, "createorg");
        DynamicObjectCollection individualizedDataCol = QueryServiceHelper.query(entityType, selectFields, qFilters);
        if (CollectionUtils.isEmpty(individualizedDataCol)) {
            return Collections.emptyMap();
        }
        //根据基础数据条目查询出所有关联的基础数据条目
        final Set<Long> individualizedMasterIds = individualizedDataCol.stream().map(
                data -> data.getLong(masterIdPropName)).collect(Collectors.toSet());
        // The second query widens to every row sharing those masters, including the rows whose id
        // equals the master. That way all rows that can compete within one organization end up in
        // idDataMap.
        QFilter[] masterIdFilters = {
                new QFilter(masterIdPropName, QCP.in, individualizedMasterIds)
        };
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityType, selectFields, masterIdFilters);
        Map<Object, DynamicObject> idDataMap = dataCol.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data));

        //相同组织多条登记Map
        Map<String, Set<String>> useOrgDataMap = new HashMap<>(100000);

        // Use-range rows for these data IDs, optionally limited to the given use orgs, are grouped
        // by use org and master. For example, rows (501, org 10) and (502, org 10), both of master
        // 500, fall under "10_500".
        List<Object> individualizedDataIds = new ArrayList<>(idDataMap.keySet());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fdataid,fuseorgid from ").append(baseDataUseRangeTableName).append(" where ");
        sqlBuilder.appendIn(" fdataid", individualizedDataIds);
        if (!CollectionUtils.isEmpty(useOrgIds)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn("fuseorgid", useOrgIds.toArray());
        }
        try (DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, sqlBuilder)) {
            for (Row row : ds) {
                Long dataID = row.getLong("fdataid");
                Long useOrgID = row.getLong("fuseorgid");
                DynamicObject data = idDataMap.get(dataID);
                // A data ID missing from idDataMap falls back to master 0 and create org 0.
                Long masterID = null != data ? data.getLong(masterIdPropName) : 0L;
                Long createOrgID = null != data ? BaseDataCommonService.getLongPropertyFromDynamicObject(data, "createorg").longValue() : 0L;
                String key = useOrgID + "_" + masterID;
                String value = createOrgID + "_" + dataID;
                useOrgDataMap.computeIfAbsent(key, k -> new HashSet<>()).add(value);
            }
        }
        //过滤出相同组织存在多条登记的数据
        return useOrgDataMap.entrySet().stream().filter(entry -> {
            return entry.getValue().size() > 1;
        }).collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue));

    }

    /**
     * Joins the given property names with commas, for example ("id","name","createorg") gives
     * "id,name,createorg".
     */
    private static String getSelectField(String... props) {
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

    /**
     * 删除已存在于Exc中的使用范围
     *
     * @param dbRoute
     * @param bsaeDataUseRangeTableName
     * @param bsaeDataExcTableName
     */
    private void deleteExcedUseRange(DBRoute dbRoute,
                                     String bsaeDataUseRangeTableName, String bsaeDataExcTableName) {

        // Deletes use-range rows whose use org and data ID also appear in the exclusion table, so
        // afterwards no pair is both excluded and in use.
        StringBuilder deleteExcedUseRangeSql = new StringBuilder();
        deleteExcedUseRangeSql.append(" DELETE FROM ").append(bsaeDataUseRangeTableName);
        deleteExcedUseRangeSql.append(" AS u WHERE EXISTS (SELECT e.fdataid FROM ").append(bsaeDataExcTableName);
        deleteExcedUseRangeSql.append(" AS e WHERE (u.FUseOrgID=e.FUSEORGID AND u.FDataID=e.FDATAID)) ");

        try (TXHandle h = TX.required()) {
            DB.execute(dbRoute, deleteExcedUseRangeSql.toString());
        }
    }

    /**
     * 修复Exc 主要用于修复分配的历史数据
     *
     * @param entityID
     */
    public void fixExcTable(String entityID, List<Long> orgIDs) {
        // The pairs from getUnInsertExcHistory are first written to the exclusion table and then
        // removed from the use range.
        List<Object[]> fixHistoryExcList = getUnInsertExcHistory(entityID, orgIDs);
        // An empty result skips the route lookup and all writes.
        if (fixHistoryExcList.size() > 0) {
            String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            String baseDataTableName = ORM.create().getDataEntityType(entityID).getAlias();
            String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
            String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

            StringBuilder insertExcSQL = new StringBuilder();
            insertExcSQL.append("insert into ").append(bsaeDataExcTableName);
            insertExcSQL.append("(fuseorgid, fdataid, fcreateorgid) values (?,?,?)");
            DB.executeBatch(dbRoute, insertExcSQL.toString(), fixHistoryExcList);

            StringBuilder deleteUseRangeql = new StringBuilder();
            deleteUseRangeql.append("delete from ").append(bsaeDataUseRangeTableName);
            deleteUseRangeql.append(" where FDataID = ? and fuseorgid = ? ");
            // The insert rows are ordered {useOrgId, dataId, createOrgId}, while the delete's
            // placeholders need data ID first, so each row is rebuilt as {dataId, useOrgId}.
            List<Object[]> parmList = new ArrayList<>(fixHistoryExcList.size());
            for (Object[] objArr : fixHistoryExcList) {
                Object useOrgId = objArr[0];
                Object dataId = objArr[1];
                parmList.add(new Object[]{dataId, useOrgId});
            }
            // Only the use-range delete runs under this transaction handle; the exclusion insert
            // above has already been executed.
            try (TXHandle h = TX.required()) {
                DB.executeBatch(dbRoute, deleteUseRangeql.toString(), parmList);
            }
        }
    }

    public List<Object[]> getUnInsertExcHistory(String entityID, List<Long> uesOrgIDs) {
        // Finds registrations with fisassign '1' where the use org has itself created a row of the
        // same master and no exclusion row exists yet for that use org and data. For example, org
        // 20 registered to data 501 of master 500 while it owns data 520 of master 500 yields {20,
        // 501, create org of the registration}.
        String masteridFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityID);
        String baseDataTableName = ORM.create().getDataEntityType(entityID).getAlias();
        String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String bsaeDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
        String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
        // The statement has no placeholders; the empty array only fills the query signature.
        Object[] paramList = new Object[]{};
        StringBuilder sql = new StringBuilder();
        sql.append("select ur.fuseorgid fuseorgid, ur.fdataid fdataid, ur.fcreateorgid fcreateorgid from ");
        sql.append(bsaeDataUseRegTableName).append(" ur ");
        sql.append("inner join ").append(baseDataTableName).append(" s ");
        sql.append("on s.fid = ur.fdataid and ur.fisassign = '1' ");
        sql.append("inner join ").append(baseDataTableName).append(" t");
        sql.append(" on t.").append(masteridFieldName).append(" = s.").append(masteridFieldName);
        sql.append(" and t.fcreateorgid = ur.fuseorgid ");
        sql.append("where ");
        // Org IDs are written into the text as comma-separated literals, so [10, 20] gives
        // in(10,20) and is followed by "and". An empty list adds no org filter.
        if (!uesOrgIDs.isEmpty()) {
            sql.append("ur.fuseorgid in(");
            for (int i = 0; i < uesOrgIDs.size(); i++) {
                sql.append(uesOrgIDs.get(i));
                if (i < uesOrgIDs.size() - 1) {
                    sql.append(',');
                }
            }
            sql.append(") and");
        }
        sql.append(" ur.fisassign = '1' and not exists ");
        sql.append("(select fdataid,fcreateorgid,fuseorgid from ");
        sql.append(bsaeDataExcTableName).append(" exc ");
        sql.append("where exc.fuseorgid = ur.fuseorgid and exc.fdataid = ur.fdataid);");

        return DB.query(dbRoute, sql.toString(), paramList, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                // Each row becomes {useOrgId, dataId, createOrgId} as longs, matching the
                // exclusion insert in fixExcTable. The fetch size only sets the list's starting
                // capacity.
                List<Object[]> resultList = new ArrayList<>(rs.getFetchSize());
                while (rs.next()) {
                    Object[] resultObj = new Object[3];
                    resultObj[0] = rs.getLong(1);
                    resultObj[1] = rs.getLong(2);
                    resultObj[2] = rs.getLong(3);
                    resultList.add(resultObj);
                }
                return resultList;
            }
        });
    }

    /**
     * 修复树型父节点数据
     *
     * @param entityID
     */
    public void fixTreeBasedataLeaf(String entityID) {
        // Pairs up parents and children whose creating orgs differ, where the parent's
        // fctrlstrategy is not '5'. For each pair it may save the parent for its own org, then
        // repoints the child to its own org's row of the parent's master. Finally it resets leaf
        // flags on parents left without same-org children.
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);
        String masteridFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityID);
        StringBuilder getAllErrorDataSQL = new StringBuilder();
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
        DBRoute dbRoute = null;
        String dbRouteKey = dt.getDBRouteKey();
        dbRoute = DBRoute.of(dbRouteKey);
        String baseDataTableName = dt.getAlias();

        // Parent columns carry a "pf" prefix and child columns keep their names, except the master
        // column, which belongs to the parent row.
        getAllErrorDataSQL.append("select t.fid as pfid,t.").append(masteridFieldName);
        getAllErrorDataSQL.append(" as ").append(masteridFieldName).append(",t.fnumber as pfnumber,t.fcreateorgid as pfcreateorgid,t.fctrlstrategy as pfctrlstrategy,");
        getAllErrorDataSQL.append(" t.fparentid as pfparentid,t.fisleaf as pfisleaf,a.fid,a.fcreateorgid,a.fparentid,a.fisleaf,a.fctrlstrategy");
        getAllErrorDataSQL.append(" from ").append(baseDataTableName);
        getAllErrorDataSQL.append(" t inner join ").append(baseDataTableName);
        getAllErrorDataSQL.append(" a on t.fid = a.fparentid");
        getAllErrorDataSQL.append(" where t.fcreateorgid <> a.fcreateorgid and t.fctrlstrategy <> '5'");
        List<Map<String, Object>> allErrorDatas = new ArrayList<>(1000);
        List<Long> pIds = new ArrayList<>(1000);
        List<Long> masterids = new ArrayList<>(1000);
        // Passing null parameters runs the statement without binds.
        try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, getAllErrorDataSQL.toString(), null)) {
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                Long pId = row.getLong("pfid");
                Long masterid = row.getLong(masteridFieldName);
                String pNumber = row.getString("pfnumber");
                Long pCreateOrgId = row.getLong("pfcreateorgid");
                String pCtrlstrategy = row.getString("pfctrlstrategy");
                Long pParentId = row.getLong("pfparentid");
                String pIsleaf = row.getString("pfisleaf");
                Long id = row.getLong("fid");
                Long createOrgId = row.getLong("fcreateorgid");
                Long parentId = row.getLong("fparentid");
                Long isLeaf = row.getLong("fisleaf");
                Long ctrlstrategy = row.getLong("fctrlstrategy");
                Map<String, Object> tempMap = new HashMap<>(12);
                // Values are stored under the column names, and the three later loops read them
                // back by the same keys.
                tempMap.put("pfid", pId);
                tempMap.put(masteridFieldName, masterid);
                tempMap.put("pfnumber", pNumber);
                tempMap.put("pfcreateorgid", pCreateOrgId);
                tempMap.put("pfctrlstrategy", pCtrlstrategy);
                tempMap.put("pfparentid", pParentId);
                tempMap.put("pfisleaf", pIsleaf);
                tempMap.put("fid", id);
                tempMap.put("fcreateorgid", createOrgId);
                tempMap.put("fparentid", parentId);
                tempMap.put("fisleaf", isLeaf);
                tempMap.put("fctrlstrategy", ctrlstrategy);
                allErrorDatas.add(tempMap);
                pIds.add(pId);
                masterids.add(masterid);
            }
        }

        if (!CollectionUtils.isEmpty(allErrorDatas)) {
            // Parents are loaded as full objects from the cache so they can be changed and saved.
            // alldatas holds every row of the affected masters for the existence test below.
            Map<Object, DynamicObject> baseDatas = BusinessDataServiceHelper.loadFromCache(pIds.toArray(), entityID);
            String selectProps = "id,createorg," + masteridPropName;
            QFilter filter3 = new QFilter(masteridPropName, QCP.in, masterids);
            QFilter[] allFilters = {filter3};
            DynamicObject[] alldatas = BusinessDataServiceHelper.load(entityID, selectProps, allFilters);

            String selectProperties2 = "id," + masteridPropName + ",parent,createorg.id";
            // Children of every affected parent, with their parent and create org, are loaded once
            // and scanned by both getChilds overloads.
            QFilter filter2 = new QFilter(PARENT_ID, QCP.in, pIds);
            QFilter[] filters2 = {filter2};
            DynamicObject[] childs = BusinessDataServiceHelper.load(entityID, selectProperties2, filters2);

            Long pfid = 0L;
            for (Map<String, Object> errorData : allErrorDatas) {
                DynamicObject baseData = baseDatas.get(errorData.get("pfid"));
                if (null == baseData) {
                    continue;
                }
                pfid = Long.valueOf(String.valueOf(errorData.get("pfid")));
                Long pCreateOrgId = Long.valueOf(errorData.get("pfcreateorgid").toString());
                // A parent that already has a child created in its own org is skipped.
                DynamicObject tempChild = getChilds(pfid, childs, pCreateOrgId);
                if (null != tempChild) {
                    continue;
                }
                // Sets useorg to the parent's create org and clears the leaf flag in memory. The
                // changes are saved only if handleModify is reached.
                baseData.set("useorg", pCreateOrgId);
                baseData.set("isleaf", "0");
                boolean ifIdentify = false;
                // Scans every row of the same master for one created by the parent's org. The loop
                // does not stop at a match, and handleModify runs only when none was found.
                for (DynamicObject data : alldatas) {
                    if (pCreateOrgId.equals(Long.valueOf(data.get(CREATEORG_ID).toString()))
                            && baseData.get(masteridPropName).equals(data.get(masteridPropName))) {
                        ifIdentify = true;
                    }
                }
                if (ifIdentify) {
                    continue;
                }
                BaseDataServiceHelper.handleModify(baseData);
            }

            // Reloaded after the handleModify calls, so rows saved there can be chosen as new
            // parents.
            String selectProperties = "id,createorg," + masteridPropName;
            QFilter filter1 = new QFilter(masteridPropName, QCP.in, masterids);
            QFilter[] filters = {filter1};
            DynamicObject[] newParents = BusinessDataServiceHelper.load(entityID, selectProperties, filters);
            List<Object[]> params = new ArrayList<>(allErrorDatas.size());
            for (Map<String, Object> errorData : allErrorDatas) {
                DynamicObject baseData = baseDatas.get(errorData.get("pfid"));
                if (null == baseData) {
                    continue;
                }
                Long masterid = Long.valueOf(errorData.get(masteridFieldName).toString());
                Long id = Long.valueOf(errorData.get("fid").toString());
                Long createorg = Long.valueOf(errorData.get("fcreateorgid").toString());
                // Each child is repointed to the row of the parent's master that was created in
                // the child's own org. For example, child 601 of org 20 under parent 501 (master
                // 500, org 10) moves to the master-500 row of org 20. If no such row exists, the
                // child keeps its parent.
                Long newParentId = getNewParentId(masterid, createorg, newParents, masteridPropName);
                if (null != newParentId) {
                    Object[] param = {newParentId, id, createorg};
                    params.add(param);
                }
            }
            if (!CollectionUtils.isEmpty(params)) {
                StringBuilder updateParentIdSQL = new StringBuilder();
                updateParentIdSQL.append("update ").append(baseDataTableName);
                // The update also matches fcreateorgid, so only the child row of that org is
                // changed.
                updateParentIdSQL.append(" set fparentid  = ? where fid  = ? and fcreateorgid = ?");
                DB.executeBatch(dbRoute, updateParentIdSQL.toString(), params);
            }

            // Uses the child list loaded before the parent update, so parent links are tested as
            // they were at that load.
            List<Object> updateLeafParamsList = new ArrayList<>();
            StringBuilder updateParamsbd = new StringBuilder();
            for (Map<String, Object> errorData : allErrorDatas) {
                DynamicObject baseData = baseDatas.get(errorData.get("pfid"));
                if (null == baseData) {
                    continue;
                }
                Long pid = Long.valueOf(errorData.get("pfid").toString());
                DynamicObject tempChild = getChilds(pid, childs);
                if (null == tempChild) {
                    updateLeafParamsList.add(pid);
                    updateParamsbd.append("?,");
                }
            }
            if (!CollectionUtils.isEmpty(updateLeafParamsList)) {
                SqlBuilder updateIsLeafSQL = new SqlBuilder();
                updateIsLeafSQL.append("update ").append(baseDataTableName);
                updateIsLeafSQL.append(" set  fisleaf  = '1'  where ");
                updateIsLeafSQL.appendIn("fid", updateLeafParamsList);
                DB.execute(dbRoute, updateIsLeafSQL);
            }
        }

        // This pass runs regardless of the first query. Any row marked non-leaf with no child of
        // its own create org pointing at it is set back to leaf.
        StringBuilder getHaveNoParentSQL = new StringBuilder();
        getHaveNoParentSQL.append("select fid from ").append(baseDataTableName);
        getHaveNoParentSQL.append(" p where fisleaf = '0' and not exists ( select fid from ");
        getHaveNoParentSQL.append(baseDataTableName);
        getHaveNoParentSQL.append(" c where c.fparentid = p.fid and c.fcreateorgid = p.fcreateorgid)");
        List<Object> haveNoParentList = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, getHaveNoParentSQL.toString(), null)) {
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                Long id = row.getLong("fid");
                haveNoParentList.add(id);
            }
        }
        if (!CollectionUtils.isEmpty(haveNoParentList)) {
            SqlBuilder updateIsLeafSQL = new SqlBuilder();
            updateIsLeafSQL.append("update ").append(baseDataTableName);
            updateIsLeafSQL.append(" set  fisleaf  = '1'  where ");
            updateIsLeafSQL.appendIn("fid", haveNoParentList);
            DB.execute(dbRoute, updateIsLeafSQL);
        }
    }

    /**
     * Returns the first child whose parent ID equals pid, or null when none does.
     */
    private DynamicObject getChilds(Long pid, DynamicObject[] childs) {
        for (DynamicObject child : childs) {
            if (pid.equals(child.get(PARENT_ID))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Like the overload above, but the child's create org must also equal createOrgId.
     */
    private DynamicObject getChilds(Long pid, DynamicObject[] childs, Long createOrgId) {
        for (DynamicObject child : childs) {
            if (pid.equals(child.get(PARENT_ID))
                    && createOrgId.equals(child.getLong(CREATEORG_ID))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Linear search for a row with the given create org and master. It returns that row's primary
     * key as a Long, or null when nothing matches. The cost grows with the length of newParents
     * for every child looked up.
     */
    private Long getNewParentId(Long masterid, Long createorg, DynamicObject[
            ] newParents, String masteridPropName) {
        Long newParentId = null;
        for (DynamicObject newParent : newParents) {
            Long newParentCreateOrgId = Long.valueOf(newParent.get(CREATEORG_ID).toString());
            Long newParentMasterId = newParent.getLong(masteridPropName);
            if (null != newParent.getPkValue()
                    && createorg.equals(newParentCreateOrgId)
                    && masterid.equals(newParentMasterId)) {
                newParentId = Long.valueOf(newParent.getPkValue().toString());
                return newParentId;
            }
        }
        return newParentId;
    }

    /**
     * 校验业务数据 是否在所有使用组织的使用范围
     *
     * @param entityType
     * @return
     */
    public boolean checkIsLackingOfData(String entityType) {
        // Lists rows that are neither in the use range nor excluded for their own creating org. If
        // any exist, the answer is true only when at least one of them has no row of the same
        // master in that org's use range.
        boolean isLackingOfData = false;

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
        String baseDataTableName = dt.getAlias();
        String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
        String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;

        DBRoute dbRoute = null;
        String dbRouteKey = dt.getDBRouteKey();
        dbRoute = DBRoute.of(dbRouteKey);
        String masteridFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityType);

        StringBuilder checkSql = new StringBuilder();

        checkSql.append("select t.fid dataid, t.fcreateorgid createorgid,t.fcreateorgid useorgid,t.")
                .append(masteridFieldName).append(" masterid from ");
        checkSql.append(baseDataTableName).append(" t ");
        checkSql.append("where not exists ");
        checkSql.append("(select fdataid from ").append(bsaeDataUseRangeTableName).append(" u ");
        checkSql.append("where u.FDataID = t.fid and u.FUseOrgID = t.FCREATEORGID)");
        checkSql.append(" and not exists (select fdataid from ").append(bsaeDataExcTableName).append(" exc ");
        checkSql.append(" where exc.fdataid = t.fid and exc.fuseorgid = t.fcreateorgid)");
        List<Object[]> checkResult = new ArrayList<>(16);
        // Any failure while reading is logged and rethrown as a business exception whose message
        // includes the cause's text.
        try (DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, checkSql.toString())) {
            Object dataId;
            Object useOrgId;
            Object masterid;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                dataId = row.getLong("dataid");
                useOrgId = row.getLong("useorgid");
                masterid = row.getLong("masterid");
                checkResult.add(new Object[]{dataId, useOrgId, masterid});
            }
        } catch (Exception e) {
            logger.error("BaseDataRepairService checkIsLackingOfData ERROR:", e);
            throw new KDBizException("BaseDataRepairService checkIsLackingOfData ERROR:" + e);
        }

        // An empty candidate list returns false without the second query.
        if (!checkResult.isEmpty()) {
            //存在缺失数据的可能，再次校验使用范围中是否存在同一组织相同主数据ID的数据
            boolean hasSameMasterIdInUseRange = checkHasSameMasterIdInUseRange(checkResult, dbRoute,
                    baseDataTableName, bsaeDataUseRangeTableName, masteridFieldName);
            if (!hasSameMasterIdInUseRange) {
                isLackingOfData = true;
            }
        }
        return isLackingOfData;
    }

    /**
     * 判断这些组织的相同主数据ID的业务数据是否在使用范围中存在
     *
     * @param checkParams
     * @param dbRoute
     * @param baseDataTableName
     * @param bsaeDataUseRangeTableName
     * @param masteridFieldName
     * @return
     */
    private boolean checkHasSameMasterIdInUseRange(List<Object[]> checkParams, DBRoute dbRoute,
                                                   String baseDataTableName, String bsaeDataUseRangeTableName, String masteridFieldName) {
        // Gathers each candidate's use org and master, then fetches use-range rows matching any of
        // those orgs and any of those masters. The two in-lists are applied separately, and the
        // lookups below use exact pairs.
        List<Object> useOrgIds = new ArrayList<>(checkParams.size());
        List<Object> masterIds = new ArrayList<>(checkParams.size());
        for (Object[] param : checkParams) {
            useOrgIds.add(param[1]);
            masterIds.add(param[2]);
        }

        SqlBuilder checkSql = new SqlBuilder();
        checkSql.append("select t.fid dataid,u.fuseorgid useorgid,t.").append(masteridFieldName).append(" masterid from ");
        checkSql.append(baseDataTableName);
        checkSql.append(" t inner join ").append(bsaeDataUseRangeTableName);
        checkSql.append(" u on t.fid = u.fdataid where ");
        checkSql.appendIn("u.fuseorgid", useOrgIds);
        checkSql.append(" and ");
        checkSql.appendIn(String.format("t.%s", masteridFieldName), masterIds);

        Map<String, String> resultMap = new HashMap<>();

        try (DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, checkSql)) {
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                String dataId = row.getString("dataid");
                String useOrgId = row.getString("useorgid");
                String masterId = row.getString("masterid");
                // The key joins the two IDs with no separator, so org 12 and master 345 give
                // "12345".
                resultMap.put(useOrgId + masterId, dataId);
            }
        } catch (Exception e) {
            logger.error("BaseDataRepairService checkHasSameMasterIdInUseRange ERROR:", e);
            throw new KDBizException("BaseDataRepairService checkHasSameMasterIdInUseRange ERROR:" + e);
        }

        String useOrgId;
        String masterId;
        String dataId;
        boolean hasSameMasterIdInUseRange = false;
        // Returns false at the first candidate with no matching row, and true only when every
        // candidate found one.
        for (Object[] param : checkParams) {
            useOrgId = String.valueOf(param[1]);
            masterId = String.valueOf(param[2]);
            dataId = resultMap.get(useOrgId + masterId);
            if (StringUtils.isEmpty(dataId)) {
                return hasSameMasterIdInUseRange;
            }
        }

        return true;
    }

    /**
     * 按批次异步刷新指定组织的使用范围
     *
     * @param entityID
     * @param orgIds
     */
    public void repairCushare(String entityID, List<Long> orgIds) {
        // An empty entity ID or org list, or an entity with no base-data control, returns without
        // submitting anything.
        if (StringUtils.isEmpty(entityID) || CollectionUtils.isEmpty(orgIds)) {
            return;
        }

        // 没启用管控，直接返回
        if (null == BaseDataServiceHelper.checkBaseDataCtrl(entityID)) {
            return;
        }

        // Up to 1000 orgs go as one task on a copy of the list. Larger lists are cut into fresh
        // lists of 1000 plus a remainder, so 2500 orgs make tasks of 1000, 1000 and 500. A new
        // list is created per batch because each submitted task keeps a reference to its own list.
        final int batchSize = 1000;
        if (orgIds.size() <= batchSize) {
            refreshBDUseRangeThread(entityID, new ArrayList<>(orgIds));
            return;
        }
        List<Long> batchOrgIds = new ArrayList<>(batchSize);
        for (Long orgId : orgIds) {
            batchOrgIds.add(orgId);
            if (batchOrgIds.size() == batchSize) {
                refreshBDUseRangeThread(entityID, batchOrgIds);
                batchOrgIds = new ArrayList<>(batchSize);
            }
        }
        if (!batchOrgIds.isEmpty()) {
            refreshBDUseRangeThread(entityID, batchOrgIds);
        }
    }

    /**
     * 刷新使用范围线程
     *
     * @param entityID
     * @param orgIds
     */
    private void refreshBDUseRangeThread(String entityID, List<Long> orgIds) {
        // The caller's request context travels with the task. Submission errors are logged and not
        // rethrown, and errors inside the task are not caught here.
        try {
            ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
            pool.submit(() -> {
                BaseDataServiceHelper.refreshBaseDataUseRange(entityID, orgIds);
                return null;
            }, RequestContext.get());
        } catch (Exception e) {
            logger.error("BaseDataRepairService refreshBDUseRangeThread error:", e);
        }
    }

    /**
     * 组织同步保存刷新使用范围
     *
     * @param orgIds
     */
    public void orgSaveHandler(List<Long> orgIds) {
        // Returns as soon as the work is queued; the refresh runs on the shared pool under the
        // caller's request context.
        ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
        pool.submit(() -> {
            excuteRefreshBaseDataUseRange(orgIds);
            return null;
        }, RequestContext.get());
    }

    /**
     * 执行刷新使用范围
     *
     * @param orgIds
     */
    protected void excuteRefreshBaseDataUseRange(List<Long> orgIds) {
        // Business-function flags are read only from the first org in the list and then applied to
        // all of them.
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgIds.get(0), "bos_org");
        String selectFields = "id,fnumber number,fname name,ffieldname,propertyname";
        // Only business functions that are both enabled and visible are considered.
        QFilter qFilter1 = new QFilter(ENABLE, QCP.equals, Boolean.TRUE);
        QFilter qFilter2 = new QFilter("visiable", QCP.equals, Boolean.TRUE);
        QFilter[] filters = {qFilter1, qFilter2};
        DynamicObjectCollection orgBizCol = QueryServiceHelper.query(
                "bos_org_biz", selectFields, filters);
        if (orgBizCol == null || orgBizCol.isEmpty()) {
            logger.info("异常，组织职能列表为空。");
            return;
        }

        for (DynamicObject orgBiz : orgBizCol) {
            String orgType = orgBiz.getString(NUMBER);
            String propertyname = orgBiz.getString("propertyname");
            // A function with a blank property name applies unconditionally. Otherwise it applies
            // only when the first org's boolean property of that name is true.
            if (propertyname == null || StringUtils.isEmpty(propertyname.trim())
                    || orgInfo.getBoolean(propertyname)) {
                // 属性名为空，或组织的该职能属性为开启状态
            } else {
                continue;
            }
            selectFields = "id,"
                    + "basedata.id entityID,"
                    + "ctrlview.treetype,"
                    + "ctrlview.id,"
                    + "ctrlview.number";
            // Base-data types whose control view has this function's number as tree type are the
            // ones refreshed.
            QFilter orgTypeFilter = new QFilter(CTRLVIEW_TREETYPE, QCP.equals, orgType);
            filters = new QFilter[]{orgTypeFilter};
            DynamicObjectCollection baseDataTypeCol = QueryServiceHelper.query(
                    ENTITYID_BASEDATAVIEW, selectFields, filters);
            if (baseDataTypeCol == null || baseDataTypeCol.isEmpty()) {
                continue;
            }
            for (DynamicObject baseDataType : baseDataTypeCol) {
                // Each type runs in its own try, so a failure is logged and the remaining types
                // are still processed.
                try {
                    String entityID = baseDataType.getString("entityID");
                    Long viewId = baseDataType.getLong("ctrlview.id");
                    String viewNumber = baseDataType.getString("ctrlview.number");
                    // 补充上级组织，并过滤出管控组织
                    List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(viewNumber, orgIds);
                    List<Long> tempOrgs = new ArrayList<>(orgIds);
                    tempOrgs.addAll(superiorOrgs);
                    tempOrgs = getCuOrgs(viewId, tempOrgs);
                    // 刷新这些组织的使用范围
                    repairCushare(entityID, tempOrgs);
                } catch (Exception e) {
                    logger.error("BaseDataRepairService excuteRefreshBaseDataUseRange error:", e);
                }
            }
        }
    }

    /**
     * 从指定组织中过滤出该视图下启用的管控组织
     *
     * @return
     */
    private List<Long> getCuOrgs(Long viewId, List<Long> orgIds) {
        // Keeps the orgs that have an enabled org-structure entry in the given view flagged
        // isctrlunit. The result follows query order, and an org with several matching entries
        // appears more than once.
        final String ORGSTR_ORG_ID = "org.id";
        QFilter f1 = new QFilter("org", QCP.in, orgIds);
        QFilter f2 = new QFilter("view.id", QCP.equals, viewId);
        QFilter f3 = new QFilter("isctrlunit", QCP.equals, Boolean.TRUE);
        QFilter f4 = new QFilter(ENABLE, QCP.equals, Boolean.TRUE);

        QFilter[] qfilters = null;
        qfilters = new QFilter[]{f1, f2, f3, f4};

        List<Long> cuOrgIds = new ArrayList<>(16);
        ORM ormOV = ORM.create();
        try (DataSet ds = ormOV.queryDataSet(BaseDataRepairService.class.getName(), ENTITYID_ORG_STRUCTURE, ORGSTR_ORG_ID,
                qfilters)) {
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                Long orgId = row.getLong(ORGSTR_ORG_ID);
                if (orgId != null) {
                    cuOrgIds.add(orgId);
                }
            }
        }

        return cuOrgIds;
    }
}
