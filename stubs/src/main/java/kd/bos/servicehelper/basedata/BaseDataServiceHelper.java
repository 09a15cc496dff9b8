// Stand-in for the host platform: the base-data control service. Calls that the module implements are handed on to
// its classes (new model: use-range bitmaps); the old model works on the <alias>_U, <alias>UseReg and <alias>Exc rows;
// control view, plug-in and master-id names come from the bd_bddefctrlstrtgy row and the entity metadata.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(BaseDataServiceHelper.class);

    private static final String STRATEGY_ENTITY = "bd_bddefctrlstrtgy";
    private static final String DEFAULT_MASTER_ID_PROP = "masterid";
    private static final String DEFAULT_MASTER_ID_FIELD = "fmasterid";

    private BaseDataServiceHelper() {
    }

    // ------------------------------------------------------------------ control configuration

    /** The control view (bos_org_viewschema object) of the entity's default control strategy, or null. */
    public static DynamicObject getCtrlview(String entity) {
        if (isBlank(entity)) {
            return null;
        }
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle(STRATEGY_ENTITY, "ctrlview", strategyFilter(entity));
        return strategy == null ? null : strategy.getDynamicObject("ctrlview");
    }

    /** Property name of the entity's master id ("masterid" unless the metadata names it otherwise). */
    public static String getMasterIdPropName(String entity) {
        IDataEntityProperty property = masterIdProperty(entity);
        return property == null ? DEFAULT_MASTER_ID_PROP : property.getName();
    }

    /** Column of the entity's master id ("fmasterid" unless the metadata names it otherwise). */
    public static String getMasterIdFieldName(String entity) {
        IDataEntityProperty property = masterIdProperty(entity);
        return property == null || isBlank(property.getAlias()) ? DEFAULT_MASTER_ID_FIELD : property.getAlias();
    }

    /** True when the entity has no master-id property, so its rows cannot have individualized copies. */
    public static boolean isNoneCustomEntity(String entity) {
        try {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            return dt != null && dt.getProperties().get(DEFAULT_MASTER_ID_PROP) == null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** null: the entity has no default control strategy; otherwise whether the strategy names a control view. */
    public static Boolean checkBaseDataCtrl(String entity) {
        if (isBlank(entity)) {
            return null;
        }
        DynamicObject strategy = QueryServiceHelper.queryOne(STRATEGY_ENTITY, "id, ctrlview", strategyFilter(entity));
        if (strategy == null) {
            return null;
        }
        return strategy.getLong("ctrlview") != 0L;
    }

    /** The plug-in named in the entity's default control strategy (a new instance), or null when none. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        if (isBlank(entity)) {
            return null;
        }
        DynamicObject strategy = QueryServiceHelper.queryOne(STRATEGY_ENTITY, "plugin", strategyFilter(entity));
        String className = strategy == null ? null : strategy.getString("plugin");
        if (isBlank(className)) {
            return null;
        }
        try {
            return (IBaseDataCtrlPlugin) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            LOGGER.error("cannot create the base-data control plug-in " + className + " of " + entity, e);
            return null;
        }
    }

    // ------------------------------------------------------------------ use range (handed on for the new model)

    /** Use-range filter of the entity for an org. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (BaseDataCommonService.isNewModel(entity)) {
            return new BaseDataCommonService().getBaseDataFilter(entity, orgId);
        }
        return oldModelFilter(entity, Collections.singletonList(orgId));
    }

    /** Use-range filter of the entity for several orgs. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean isRemoveDup) {
        if (BaseDataCommonService.isNewModel(entity)) {
            return new BaseDataCommonService().getBaseDataFilter(entity, orgIds, isRemoveDup);
        }
        return oldModelFilter(entity, orgIds);
    }

    /** The rows of the entity matching the filter that the org may use. */
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        if (BaseDataCommonService.isNewModel(entity)) {
            return new BaseDataCommonService().queryBaseData(entity, orgId, filter, selectFields);
        }
        QFilter rangeFilter = oldModelFilter(entity, Collections.singletonList(orgId));
        QFilter[] filters = filter == null ? new QFilter[]{rangeFilter} : new QFilter[]{filter, rangeFilter};
        return QueryServiceHelper.query(entity, selectFields, filters);
    }

    /** After orgs of a view were made control units: the module's handling for every entity controlled in the view. */
    public static void afterSetCtrlUintHandle(String viewId, List<String> orgIds) {
        if (isBlank(viewId) || orgIds == null || orgIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection strategies = QueryServiceHelper.query(STRATEGY_ENTITY, "basedataid",
                new QFilter[]{new QFilter("ctrlview", "=", Long.valueOf(viewId.trim()))});
        Set<String> entities = new LinkedHashSet<>();
        strategies.forEach(row -> entities.add(row.getString("basedataid")));
        BaseDataCommonService service = new BaseDataCommonService();
        for (String entity : entities) {
            if (isBlank(entity)) {
                continue;
            }
            try {
                service.afterSetCtrlUintHandle(entity, orgIds);
            } catch (RuntimeException e) {
                LOGGER.error("afterSetCtrlUintHandle failed for " + entity, e);
            }
        }
    }

    /** Brings the use range of the orgs up to date with the CU-shared data ('6') of the orgs and their superiors. */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
        if (isBlank(entity) || orgIds == null || orgIds.isEmpty()) {
            return;
        }
        if (BaseDataCommonService.isNewModel(entity)) {
            new BaseDataMaintenanceService(entity).correctOrgUseData(new HashSet<>(orgIds));
            return;
        }
        OldTables t = new OldTables(entity);
        t.refreshCuShare(orgIds);
    }

    // ------------------------------------------------------------------ assign / cancel assign

    /** Assigns the data to the orgs; returns the refused ones: data id to (org id to reason). */
    public static Map<Long, Map<Long, String>> batchAssignWithDetail(String entity, Long assignOrgId, List<Long> dataIds,
            List<Long> orgIds) {
        if (isBlank(entity) || dataIds == null || dataIds.isEmpty() || orgIds == null || orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        if (BaseDataCommonService.isNewModel(entity)) {
            return new BaseDataAssignService(entity).batchAssignAdapter(assignOrgId, dataIds, orgIds);
        }
        return new OldTables(entity).assign(assignOrgId, dataIds, orgIds);
    }

    /** Cancels the assignment of the data to the orgs; one result per data row (succeeded orgs, refused orgs). */
    public static List<CancelAssignResult> cancelAssign(String entity, Set<Long> dataIds, Set<Long> orgIds) {
        List<CancelAssignResult> results = new ArrayList<>();
        if (isBlank(entity) || dataIds == null || dataIds.isEmpty() || orgIds == null || orgIds.isEmpty()) {
            return results;
        }
        OldTables t = new OldTables(entity);
        Map<Long, DataInfo> infos = t.dataInfo(dataIds);
        Map<Long, Map<Long, String>> refused = new LinkedHashMap<>();
        for (Long dataId : dataIds) {
            DataInfo info = infos.get(dataId);
            for (Long orgId : orgIds) {
                if (info == null) {
                    refuse(refused, dataId, orgId, "The data does not exist.");
                } else if (orgId.equals(info.createOrgId)) {
                    refuse(refused, dataId, orgId, "The assignment to the create org cannot be cancelled.");
                }
            }
        }
        IBaseDataCtrlPlugin plugin = getBaseDataCtrlPlugin(entity);
        if (plugin != null) {
            List<Long[]> pairs = new ArrayList<>();
            for (Long dataId : dataIds) {
                for (Long orgId : orgIds) {
                    if (!isRefused(refused, dataId, orgId)) {
                        pairs.add(new Long[]{dataId, orgId});
                    }
                }
            }
            if (!pairs.isEmpty()) {
                List<Long[]> checked = plugin.unAssignCheck(pairs);
                if (checked != null && !checked.isEmpty()) {
                    checked.forEach(p -> refuse(refused, p[0], p[1], "Business check failed."));
                } else {
                    List<Object[]> detail = plugin.unAssignCheckWitchDetail(pairs);
                    if (detail != null) {
                        detail.forEach(p -> refuse(refused, toLong(p[0]), toLong(p[1]),
                                p.length > 2 && p[2] != null ? p[2].toString() : ""));
                    }
                }
            }
        }
        Map<Long, Set<Long>> orgToData = new LinkedHashMap<>();
        for (Long dataId : dataIds) {
            for (Long orgId : orgIds) {
                if (!isRefused(refused, dataId, orgId)) {
                    orgToData.computeIfAbsent(orgId, k -> new LinkedHashSet<>()).add(dataId);
                }
            }
        }
        if (!orgToData.isEmpty()) {
            try {
                if (BaseDataCommonService.isNewModel(entity)) {
                    new BaseDataAssignService(entity).cancelAssign(orgToData);
                } else {
                    t.cancelAssign(orgToData);
                }
            } catch (Exception e) {
                LOGGER.error("cancel assign failed for " + entity, e);
                String msg = "Cancel assign failed: " + e.getMessage();
                orgToData.forEach((orgId, ids) -> ids.forEach(dataId -> refuse(refused, dataId, orgId, msg)));
            }
        }
        for (Long dataId : dataIds) {
            List<Long> done = new ArrayList<>();
            for (Long orgId : orgIds) {
                if (!isRefused(refused, dataId, orgId)) {
                    done.add(orgId);
                }
            }
            if (!done.isEmpty()) {
                results.add(cancelResult(dataId, done, true, ""));
            }
            Map<Long, String> reasons = refused.get(dataId);
            if (reasons != null && !reasons.isEmpty()) {
                results.add(cancelResult(dataId, new ArrayList<>(reasons.keySet()), false,
                        String.join("\n", new LinkedHashSet<>(reasons.values()))));
            }
        }
        return results;
    }

    // ------------------------------------------------------------------ individualize (modify in a use org)

    /** Individualizes the data row for the org in its "useorg" property (a copy created by that org). */
    public static void handleModify(DynamicObject baseData) {
        if (baseData == null) {
            return;
        }
        Long useOrgId = toLong(baseData.get("useorg"));
        if (useOrgId == null || useOrgId == 0L) {
            LOGGER.error("handleModify: the data has no use org");
            return;
        }
        String entity = baseData.getDataEntityType().getName();
        DynamicObject copy = individualCopy(baseData, useOrgId, getMasterIdPropName(entity));
        List<DynamicObject[]> pairs = new ArrayList<>(1);
        pairs.add(new DynamicObject[]{baseData, copy});
        Map<Long, String> errors = batchHandleModify(entity, useOrgId, pairs);
        if (!errors.isEmpty()) {
            LOGGER.error("handleModify failed: " + errors);
        }
    }

    /**
     * Individualizes data for an org: each element is {original row, its copy for the org}. The copies are saved and
     * the use range moves from the original to the copy in that org. Returns original id to reason for those refused.
     */
    public static Map<Long, String> batchHandleModify(String entity, Long useOrgId, List<DynamicObject[]> dataList) {
        Map<Long, String> errors = new LinkedHashMap<>();
        if (isBlank(entity) || useOrgId == null || dataList == null || dataList.isEmpty()) {
            return errors;
        }
        String masterIdProp = getMasterIdPropName(entity);
        Set<Long> masterIds = new HashSet<>();
        for (DynamicObject[] pair : dataList) {
            masterIds.add(toLong(pair[0].get(masterIdProp)));
        }
        Set<Long> individualized = new HashSet<>();
        QFilter[] copyFilters = {new QFilter(masterIdProp, "in", masterIds), new QFilter("createorg", "=", useOrgId),
                QFilter.sqlExpress("id", "!=", getMasterIdFieldName(entity))};
        QueryServiceHelper.query(entity, "id, " + masterIdProp, copyFilters)
                .forEach(row -> individualized.add(row.getLong(masterIdProp)));
        List<DynamicObject[]> accepted = new ArrayList<>(dataList.size());
        for (DynamicObject[] pair : dataList) {
            Long dataId = toLong(pair[0].getPkValue());
            if (useOrgId.equals(toLong(pair[0].get("createorg")))) {
                errors.put(dataId, "The data was created by this org and needs no individualizing.");
            } else if (individualized.contains(toLong(pair[0].get(masterIdProp)))) {
                errors.put(dataId, "The data is already individualized in this org.");
            } else {
                accepted.add(pair);
            }
        }
        if (accepted.isEmpty()) {
            return errors;
        }
        try {
            IBaseDataCtrlPlugin plugin = getBaseDataCtrlPlugin(entity);
            if (BaseDataCommonService.isNewModel(entity)) {
                // the module copies the originals itself, saves them and moves the org's bits (plug-in hooks included)
                List<Long> originalIds = new ArrayList<>(accepted.size());
                accepted.forEach(pair -> originalIds.add(toLong(pair[0].getPkValue())));
                new BaseDataCustomService(entity).executeIndividualizeOnFreeStrategy(useOrgId, originalIds, plugin);
            } else {
                List<DynamicObject> copies = new OldTables(entity).individualize(useOrgId, accepted);
                if (plugin != null) {
                    copies.forEach(plugin::handleModify);
                }
            }
        } catch (Exception e) {
            LOGGER.error("individualizing failed for " + entity, e);
            String msg = "Individualizing failed: " + e.getMessage();
            accepted.forEach(pair -> errors.put(toLong(pair[0].getPkValue()), msg));
        }
        return errors;
    }

    // ------------------------------------------------------------------ old-model change handlers, cache

    /** After a change of control strategy (old model): each row gets the use range its new strategy gives. */
    public static void baseDataCtrlChangeHandler(List<DynamicObject> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        new OldTables(dataList.get(0).getDataEntityType().getName()).writeOwnRange(dataList);
    }

    /** After a change of the create org (old model): the row gets the use range of its (new) create org. */
    public static void baseDataOrgChangeHandler(DynamicObject data) {
        if (data == null) {
            return;
        }
        new OldTables(data.getDataEntityType().getName()).writeOwnRange(Collections.singletonList(data));
    }

    /** Drops what is cached about the use range of the rows' entity. */
    public static void clearCache(DynamicObject[] dataObjects) {
        if (dataObjects == null || dataObjects.length == 0) {
            return;
        }
        String entity = dataObjects[0].getDataEntityType().getName();
        BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entity);
        BaseDataCtrlCache.cleanHasGlobalShareData(entity);
        BaseDataCtrlCacheMrg.clearCacheWithPrefix(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), entity);
        BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange() + entity);
    }

    // ------------------------------------------------------------------ helpers

    private static QFilter[] strategyFilter(String entity) {
        return new QFilter[]{new QFilter("basedataid", "=", entity)};
    }

    private static IDataEntityProperty masterIdProperty(String entity) {
        if (isBlank(entity)) {
            return null;
        }
        try {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            return dt == null ? null : dt.getProperties().get(DEFAULT_MASTER_ID_PROP);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static QFilter oldModelFilter(String entity, Collection<Long> orgIds) {
        Set<Long> dataIds = new OldTables(entity).usedDataIds(orgIds);
        return new QFilter("id", "in", dataIds).or(new QFilter("ctrlstrategy", "=", "5"));
    }

    /** A copy of the row created by the use org (as the module's own individualizing builds it). */
    private static DynamicObject individualCopy(DynamicObject original, Long useOrgId, String masterIdProp) {
        DynamicObject copy = (DynamicObject) new CloneUtils(true, true).clone(original);
        copy.set("id", null);
        copy.set("createorg", useOrgId);
        copy.set(masterIdProp, toLong(original.get(masterIdProp)));
        setIfPresent(copy, "srccreateorg", toLong(original.get("createorg")));
        setIfPresent(copy, "bitindex", null);
        setIfPresent(copy, "sourcedata", null);
        setIfPresent(copy, "srcindex", null);
        return copy;
    }

    private static void setIfPresent(DynamicObject data, String property, Object value) {
        if (data.getDataEntityType().getProperties().get(property) != null) {
            data.set(property, value);
        }
    }

    private static List<DynamicObject> saved(Object[] result, DynamicObject[] given) {
        List<DynamicObject> saved = new ArrayList<>(given.length);
        for (int i = 0; i < given.length; i++) {
            Object o = result != null && i < result.length ? result[i] : null;
            saved.add(o instanceof DynamicObject ? (DynamicObject) o : given[i]);
        }
        return saved;
    }

    private static void refuse(Map<Long, Map<Long, String>> refused, Long dataId, Long orgId, String reason) {
        if (dataId != null && orgId != null) {
            refused.computeIfAbsent(dataId, k -> new LinkedHashMap<>()).putIfAbsent(orgId, reason);
        }
    }

    private static boolean isRefused(Map<Long, Map<Long, String>> refused, Long dataId, Long orgId) {
        Map<Long, String> orgs = refused.get(dataId);
        return orgs != null && orgs.containsKey(orgId);
    }

    private static CancelAssignResult cancelResult(Long dataId, List<Long> orgIds, boolean success, String msg) {
        CancelAssignResult result = new CancelAssignResult();
        result.setDataId(dataId);
        result.setOrgIds(orgIds);
        result.setSuccess(success);
        result.setErrorMsg(msg);
        return result;
    }

    static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getPkValue() == null ? null : toLong(obj.getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Control strategy, create org and bill status of one row of the entity. */
    static final class DataInfo {
        Long createOrgId;
        String ctrlStrategy;
        String status;
    }

    /** The old model's tables of one entity: <A>_U (use range), <A>UseReg (use registration), <A>Exc (copies). */
    static final class OldTables {
        final String entity;
        final String table;
        final DBRoute route;
        final String statusColumn;

        OldTables(String entity) {
            this.entity = entity;
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            this.table = dt.getAlias();
            this.route = DBRoute.of(dt.getDBRouteKey());
            String column = null;
            if (dt instanceof BillEntityType) {
                String statusKey = ((BillEntityType) dt).getBillStatus();
                if (!isBlank(statusKey) && dt.getProperty(statusKey) != null && !dt.getProperty(statusKey).isDbIgnore()) {
                    column = dt.getProperty(statusKey).getAlias();
                }
            }
            this.statusColumn = column;
        }

        String rangeTable() {
            return table + "_U";
        }

        String regTable() {
            return table + "UseReg";
        }

        String excTable() {
            return table + "Exc";
        }

        /** Ids of the rows in the use range of the orgs. */
        Set<Long> usedDataIds(Collection<Long> orgIds) {
            List<Long> orgs = new ArrayList<>(orgIds);
            orgs.removeIf(o -> o == null);
            if (orgs.isEmpty()) {
                return new HashSet<>();
            }
            SqlBuilder sql = new SqlBuilder().append("select fdataid from " + rangeTable() + " where")
                    .appendIn("fuseorgid", orgs.toArray());
            return DB.query(route, sql, rs -> {
                Set<Long> ids = new HashSet<>();
                while (rs.next()) {
                    ids.add(rs.getLong("fdataid"));
                }
                return ids;
            });
        }

        Map<Long, DataInfo> dataInfo(Collection<Long> dataIds) {
            Map<Long, DataInfo> infos = new HashMap<>();
            if (dataIds.isEmpty()) {
                return infos;
            }
            String columns = "fid, fcreateorgid, fctrlstrategy" + (statusColumn == null ? "" : ", " + statusColumn);
            SqlBuilder sql = new SqlBuilder().append("select " + columns + " from " + table + " where")
                    .appendIn("fid", dataIds.toArray());
            return DB.query(route, sql, rs -> {
                while (rs.next()) {
                    DataInfo info = new DataInfo();
                    info.createOrgId = rs.getLong("fcreateorgid");
                    info.ctrlStrategy = rs.getString("fctrlstrategy");
                    info.status = statusColumn == null ? null : rs.getString(statusColumn);
                    infos.put(rs.getLong("fid"), info);
                }
                return infos;
            });
        }

        /** Existing (data id, org id) pairs of a use table, for the given data. */
        Set<String> pairs(String useTable, Collection<Long> dataIds) {
            Set<String> pairs = new HashSet<>();
            if (dataIds.isEmpty()) {
                return pairs;
            }
            SqlBuilder sql = new SqlBuilder().append("select fdataid, fuseorgid from " + useTable + " where")
                    .appendIn("fdataid", dataIds.toArray());
            return DB.query(route, sql, rs -> {
                while (rs.next()) {
                    pairs.add(key(rs.getLong("fdataid"), rs.getLong("fuseorgid")));
                }
                return pairs;
            });
        }

        static String key(long dataId, long orgId) {
            return dataId + "_" + orgId;
        }

        Map<Long, Map<Long, String>> assign(Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
            Map<Long, Map<Long, String>> refused = new HashMap<>();
            Map<Long, DataInfo> infos = dataInfo(dataIds);
            for (Long dataId : dataIds) {
                DataInfo info = infos.get(dataId);
                String reason = info == null ? "The data does not exist."
                        : "5".equals(info.ctrlStrategy) || "6".equals(info.ctrlStrategy) || "7".equals(info.ctrlStrategy)
                        ? "The control strategy of the data does not allow assigning." : null;
                if (reason != null) {
                    orgIds.forEach(orgId -> refuse(refused, dataId, orgId, reason));
                }
            }
            IBaseDataCtrlPlugin plugin = getBaseDataCtrlPlugin(entity);
            if (plugin != null) {
                Map<Long, Map<Long, String>> detail = plugin.assignCheckWithDetail(dataIds, orgIds);
                if (detail != null && !detail.isEmpty()) {
                    detail.forEach((dataId, orgs) -> {
                        if (orgs != null) {
                            orgs.forEach((orgId, msg) -> refuse(refused, dataId, orgId, msg));
                        }
                    });
                } else {
                    Map<Long, List<Long>> checked = plugin.assignCheck(dataIds, orgIds);
                    if (checked != null) {
                        checked.forEach((dataId, orgs) -> {
                            if (orgs != null) {
                                orgs.forEach(orgId -> refuse(refused, dataId, orgId, "Business check failed."));
                            }
                        });
                    }
                }
            }
            Set<String> inRange = pairs(rangeTable(), dataIds);
            Set<String> registered = pairs(regTable(), dataIds);
            Set<String> copied = pairs(excTable(), dataIds);
            List<Object[]> rangeRows = new ArrayList<>();
            List<Object[]> regRows = new ArrayList<>();
            for (Long dataId : dataIds) {
                DataInfo info = infos.get(dataId);
                for (Long orgId : orgIds) {
                    if (info == null || isRefused(refused, dataId, orgId) || orgId.equals(info.createOrgId)) {
                        continue;
                    }
                    String key = key(dataId, orgId);
                    if (!inRange.contains(key) && !copied.contains(key)) {
                        rangeRows.add(new Object[]{dataId, orgId, info.createOrgId});
                    }
                    if (!registered.contains(key)) {
                        regRows.add(new Object[]{orgId, dataId, assignOrgId, assignOrgId, info.ctrlStrategy, "1",
                                assignOrgId});
                    }
                }
            }
            try (TXHandle tx = TX.required()) {
                try {
                    insertRange(rangeRows);
                    insertReg(regRows);
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            Map<Long, Boolean> flags = new HashMap<>();
            orgIds.forEach(orgId -> flags.put(orgId, Boolean.TRUE));
            BaseDataCtrlCache.updateIsHasBaseDataUseRangeBatch(entity, flags);
            return refused;
        }

        void cancelAssign(Map<Long, Set<Long>> orgToData) {
            List<Object[]> params = new ArrayList<>();
            orgToData.forEach((orgId, ids) -> ids.forEach(dataId -> params.add(new Object[]{dataId, orgId})));
            try (TXHandle tx = TX.required()) {
                try {
                    DB.executeBatch(route, "delete from " + rangeTable() + " where fdataid = ? and fuseorgid = ?", params);
                    DB.executeBatch(route, "delete from " + regTable() + " where fdataid = ? and fuseorgid = ?", params);
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            BaseDataCtrlCache.clearBaseDataUseRange(entity, new HashSet<>(orgToData.keySet()));
        }

        /** Saves the copies; the use org then uses the copy instead of the original (recorded in <A>Exc). */
        List<DynamicObject> individualize(Long useOrgId, List<DynamicObject[]> pairs) {
            DynamicObject[] copies = new DynamicObject[pairs.size()];
            for (int i = 0; i < pairs.size(); i++) {
                copies[i] = pairs.get(i)[1];
            }
            try (TXHandle tx = TX.required()) {
                try {
                    List<DynamicObject> saved = saved(SaveServiceHelper.save(copies), copies);
                    List<Object[]> removeParams = new ArrayList<>();
                    List<Object[]> rangeRows = new ArrayList<>();
                    List<Object[]> regRows = new ArrayList<>();
                    List<Object[]> excRows = new ArrayList<>();
                    for (int i = 0; i < pairs.size(); i++) {
                        DynamicObject original = pairs.get(i)[0];
                        Long oldId = toLong(original.getPkValue());
                        Long newId = toLong(saved.get(i).getPkValue());
                        Long oldCreateOrg = toLong(original.get("createorg"));
                        String strategy = saved.get(i).getString("ctrlstrategy");
                        removeParams.add(new Object[]{oldId, useOrgId});
                        rangeRows.add(new Object[]{newId, useOrgId, useOrgId});
                        regRows.add(new Object[]{useOrgId, newId, useOrgId, useOrgId, strategy, "0", 0L});
                        excRows.add(new Object[]{useOrgId, oldId, oldCreateOrg, newId});
                    }
                    DB.executeBatch(route, "delete from " + rangeTable() + " where fdataid = ? and fuseorgid = ?",
                            removeParams);
                    insertRange(rangeRows);
                    insertReg(regRows);
                    DB.executeBatch(route, "insert into " + excTable()
                            + " (FUseOrgID, FDataID, FCreateOrgID, FNewDataID) values (?, ?, ?, ?)", excRows);
                    BaseDataCtrlCache.updateIsHasBaseDataUseRange(entity, useOrgId, Boolean.TRUE);
                    return saved;
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }

        /**
         * Use range a row's own strategy gives: its create org; for CU share ('6') also the control units below it
         * (audited rows only, when the entity has a bill status). Missing <A>_U and <A>UseReg rows are added.
         */
        void writeOwnRange(List<DynamicObject> dataList) {
            Map<Long, DataInfo> infos = new LinkedHashMap<>();
            for (DynamicObject data : dataList) {
                Long dataId = toLong(data.getPkValue());
                if (dataId == null) {
                    continue;
                }
                DataInfo info = new DataInfo();
                info.createOrgId = toLong(data.get("createorg"));
                info.ctrlStrategy = data.getString("ctrlstrategy");
                infos.put(dataId, info);
            }
            Map<Long, DataInfo> stored = dataInfo(infos.keySet());
            stored.forEach((id, info) -> infos.get(id).status = info.status);
            Set<String> inRange = pairs(rangeTable(), infos.keySet());
            Set<String> registered = pairs(regTable(), infos.keySet());
            Set<String> copied = pairs(excTable(), infos.keySet());
            DynamicObject view = getCtrlview(entity);
            List<Object[]> rangeRows = new ArrayList<>();
            List<Object[]> regRows = new ArrayList<>();
            Map<Long, List<Long>> cuBelow = new HashMap<>();
            for (Map.Entry<Long, DataInfo> entry : infos.entrySet()) {
                Long dataId = entry.getKey();
                DataInfo info = entry.getValue();
                if (info.createOrgId == null || info.createOrgId == 0L) {
                    continue;
                }
                Set<Long> useOrgs = new LinkedHashSet<>();
                useOrgs.add(info.createOrgId);
                if ("6".equals(info.ctrlStrategy) && view != null && isAudited(info)) {
                    useOrgs.addAll(cuBelow.computeIfAbsent(info.createOrgId,
                            org -> ctrlUnitsBelow(toLong(view.getPkValue()), org)));
                }
                for (Long orgId : useOrgs) {
                    String key = key(dataId, orgId);
                    if (!inRange.contains(key) && !copied.contains(key)) {
                        rangeRows.add(new Object[]{dataId, orgId, info.createOrgId});
                    }
                    if (!registered.contains(key)) {
                        regRows.add(new Object[]{orgId, dataId, info.createOrgId, info.createOrgId, info.ctrlStrategy,
                                "0", 0L});
                    }
                }
            }
            try (TXHandle tx = TX.required()) {
                try {
                    insertRange(rangeRows);
                    insertReg(regRows);
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entity);
        }

        /** Adds the missing and removes the stale <A>_U rows of CU-shared data ('6') for the orgs. */
        void refreshCuShare(List<Long> orgIds) {
            DynamicObject view = getCtrlview(entity);
            if (view == null) {
                return;
            }
            Map<Long, List<Long>> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(view.getString("number"),
                    new ArrayList<>(orgIds));
            Set<Long> creators = new HashSet<>(orgIds);
            superiors.values().forEach(creators::addAll);
            String columns = "fid, fcreateorgid" + (statusColumn == null ? "" : ", " + statusColumn);
            SqlBuilder sql = new SqlBuilder().append("select " + columns + " from " + table
                    + " where fctrlstrategy = '6' and").appendIn("fcreateorgid", creators.toArray());
            Map<Long, DataInfo> shared = DB.query(route, sql, rs -> {
                Map<Long, DataInfo> rows = new HashMap<>();
                while (rs.next()) {
                    DataInfo info = new DataInfo();
                    info.createOrgId = rs.getLong("fcreateorgid");
                    info.ctrlStrategy = "6";
                    info.status = statusColumn == null ? null : rs.getString(statusColumn);
                    rows.put(rs.getLong("fid"), info);
                }
                return rows;
            });
            SqlBuilder current = new SqlBuilder().append("select u.fdataid, u.fuseorgid from " + rangeTable() + " u join "
                    + table + " t on u.fdataid = t.fid where t.fctrlstrategy = '6' and").appendIn("u.fuseorgid",
                    orgIds.toArray());
            Set<String> inRange = DB.query(route, current, rs -> {
                Set<String> keys = new HashSet<>();
                while (rs.next()) {
                    keys.add(key(rs.getLong("fdataid"), rs.getLong("fuseorgid")));
                }
                return keys;
            });
            Set<String> copied = pairs(excTable(), shared.keySet());
            Set<String> expected = new HashSet<>();
            List<Object[]> rangeRows = new ArrayList<>();
            for (Long orgId : new LinkedHashSet<>(orgIds)) {
                Set<Long> ownAndAbove = new HashSet<>(superiors.getOrDefault(orgId, List.of()));
                for (Map.Entry<Long, DataInfo> entry : shared.entrySet()) {
                    DataInfo info = entry.getValue();
                    boolean own = orgId.equals(info.createOrgId);
                    boolean fromAbove = ownAndAbove.contains(info.createOrgId) && isAudited(info);
                    String key = key(entry.getKey(), orgId);
                    if ((own || fromAbove) && !copied.contains(key)) {
                        expected.add(key);
                        if (!inRange.contains(key)) {
                            rangeRows.add(new Object[]{entry.getKey(), orgId, info.createOrgId});
                        }
                    }
                }
            }
            List<Object[]> staleRows = new ArrayList<>();
            for (String key : inRange) {
                if (!expected.contains(key)) {
                    String[] parts = key.split("_");
                    staleRows.add(new Object[]{Long.valueOf(parts[0]), Long.valueOf(parts[1])});
                }
            }
            try (TXHandle tx = TX.required()) {
                try {
                    insertRange(rangeRows);
                    if (!staleRows.isEmpty()) {
                        DB.executeBatch(route, "delete from " + rangeTable() + " where fdataid = ? and fuseorgid = ?",
                                staleRows);
                    }
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            BaseDataCtrlCache.clearBaseDataUseRange(entity, new HashSet<>(orgIds));
        }

        private boolean isAudited(DataInfo info) {
            return statusColumn == null || "C".equals(info.status);
        }

        /** Control units of the view below the org (any level). */
        private List<Long> ctrlUnitsBelow(Long viewId, Long orgId) {
            List<Long> below = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(orgId),
                    false, true);
            if (below.isEmpty()) {
                return below;
            }
            QFilter[] filters = {new QFilter("view.id", "=", viewId), new QFilter("org.id", "in", below),
                    new QFilter("isctrlunit", "=", Boolean.TRUE)};
            List<Long> units = new ArrayList<>();
            QueryServiceHelper.query("bos_org_structure", "org.id", filters).forEach(row -> units.add(row.getLong("org.id")));
            return units;
        }

        private void insertRange(List<Object[]> rows) {
            if (!rows.isEmpty()) {
                DB.executeBatch(route, "insert into " + rangeTable() + " (FDataID, FUseOrgID, FCreateOrgID) values (?, ?, ?)",
                        rows);
            }
        }

        private void insertReg(List<Object[]> rows) {
            if (!rows.isEmpty()) {
                DB.executeBatch(route, "insert into " + regTable() + " (FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, "
                        + "FCtrlStrategy, FIsAssign, FAssignOrgID) values (?, ?, ?, ?, ?, ?, ?)", rows);
            }
        }
    }
}
