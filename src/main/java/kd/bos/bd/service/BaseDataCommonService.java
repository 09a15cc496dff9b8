/*
 * Decides whether a base-data entity runs on the bitmap-based "new model", and maintains the
 * per-organization usage bitmaps that this model relies on. isNewModel reads the control strategy
 * record and, when it can, lets judgmentModel trigger an upgrade. handleNewCtrlData and
 * afterSetCtrlUintHandle change the bitmap relations while holding the entity's unified
 * distributed lock. The org-tree helpers turn long numbers from bos_org_structure into
 * child/parent maps, limited to the control view's enabled, unfrozen control units. Most other
 * public methods create a specialised service for the entity and hand the call to it.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.service.internal.BaseDataSupplementService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.roaringbitmap.RoaringBitmap;

@SdkPublic
public class BaseDataCommonService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataCommonService.class);

    /**
     * 判断基础资料类型是否是新模式
     *
     * @param entity 基础资料类型，必录参数
     * @return true: 是 false: 否
     */
    public static boolean isNewModel(String entity) {
        // 防止基础资料被删除后，报异常
        FormConfig config = FormMetadataCache.getFormConfig(entity);
        if (null == config) {
            return false;
        }
        entity = config.getEntityTypeId();
        QFilter[] filters = {new QFilter("basedataid", QCP.equals, entity)};
        String selectFields = "upgradestatus, checkstatus";
        DynamicObject strategyConfig = BusinessDataServiceHelper
                .loadSingleFromCache("bd_bddefctrlstrtgy", selectFields, filters);
        // 防止取不到数据
        if (null == strategyConfig) {
            // 保持新老模式兼容，如果控制策略没有数据，则补充供内部逻辑使用的字段
            new BaseDataSupplementService().addSrcOrgIdColumn(entity);
            return false;
        }
        boolean isNewModel = judgmentModel(entity, strategyConfig);
        // 补充srcorgid字段信息
        new BaseDataSupplementService().modelSupplement(isNewModel, entity);
        return isNewModel;
    }

    /**
     * Decides the model in a fixed order. An upgradestatus of "2" returns true at once. A true
     * checkstatus returns false. Otherwise the tenant's initial version decides: an old tenant
     * only has its check status updated and stays old, while a new tenant runs
     * generateIndexAndFillBit and takes its result. Any non-business exception becomes a
     * KDBizException, so the caller never silently falls back to a guessed model.
     */
    private static boolean judgmentModel(String entity, DynamicObject dynamicObject) {
        try {
            String status = dynamicObject.getString("upgradestatus");
            if ("2".equals(status)) {
                return true;
            }
            if (dynamicObject.getBoolean("checkstatus")) {
                return false;
            }
            BaseDataAutoUpgradeService service = new BaseDataAutoUpgradeService();
            if (!isNewTenantByFeatureOfCosmic("6.0")) {
                service.updateCheckStatus(entity);
                LOGGER.info("当前租户为历史老客户，更新模型检查状态.");
                return false;
            } else {
                LOGGER.info("当前租户为新上线客户，首次加载资料，执行模型升级.");
                return service.generateIndexAndFillBit(entity);
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("获取升级状态异常直接抛出，防止不确定是否已经进行升级而进行乱选模式导致最终数据问题", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 获取请求容器的应用ID
     *
     * @return appId
     */
    @SdkInternal
    public static String getRequestContainerAppId() {
        return getAppId();
    }

    /**
     * Returns true when the tenant's stored initial version is greater than or equal to
     * versionNumber, compared numerically part by part. Example: asked "6.0", stored "6.1": the
     * parts are [6,0] and [6,1], the first parts tie, then 0<1 gives true. Stored "5.2" gives
     * false because 6>5. Stored "6" gives true because the last stored part is reached on a tie.
     * Stored "6.0.1" against asked "6.0" runs out of asked parts while still tied and returns
     * false.
     */
    @SdkInternal
    public static boolean isNewTenantByFeatureOfCosmic(String versionNumber) {
        if (StringUtils.isBlank(versionNumber)) {
            return false;
        }
        String selectSql = "SELECT fparam_value FROM T_BAS_DEFAULT_PARAMS WHERE fid = 11536202212195552 AND fparam_key = 'cosmic_initial_version_6';";
        String value = DB.query(DBRoute.base, selectSql, rs -> {
            if (rs.next()) {
                return rs.getString("fparam_value");
            } else {
                return "";
            }
        });
        // A missing or blank parameter row counts as not a new tenant. A stored value with no
        // digits at all counts as a new tenant (true).
        if (StringUtils.isBlank(value)) {
            return false;
        }
        if (versionNumber.equals(value)) {
            return true;
        }
        List<Integer> versionArray = getVersionArray(versionNumber);
        if (versionArray.isEmpty()) {
            return false;
        }
        List<Integer> cosmicInitVerArr = getVersionArray(value);
        if (cosmicInitVerArr.isEmpty()) {
            return true;
        }
        int size = cosmicInitVerArr.size() - 1;
        for (int i = 0; i < versionArray.size(); i++) {
            if (i > size) {
                return true;
            }
            Integer ver = versionArray.get(i);
            Integer cosmicVer = cosmicInitVerArr.get(i);
            if (ver > cosmicVer) {
                return false;
            }
            if (ver < cosmicVer || i == size) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the string into runs of digits and ignores every other character, so "V6.10-beta3"
     * gives [6,10,3]. A run too long for an int makes parseInt throw NumberFormatException.
     */
    private static List<Integer> getVersionArray(String versionNumber) {
        List<Integer> result = new ArrayList<>(3);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < versionNumber.length(); i++) {
            char c = versionNumber.charAt(i);
            if (Character.isDigit(c)) {
                builder.append(c);
            } else if (builder.length() > 0) {
                result.add(Integer.parseInt(builder.toString()));
                builder = new StringBuilder();
            }
        }
        if (builder.length() > 0) {
            result.add(Integer.parseInt(builder.toString()));
        }
        return result;
    }

    /**
     * 根据基础资料实体id判断基础资料是否为同步数据
     *
     * @param entity 基础资料实体id
     * @return true: 同步数据 false: 非同步数据
     */
    @SdkInternal
    public static boolean isSyncData(String entity) {
        // Every failure, including a missing strategy row (which makes the getBoolean call throw),
        // is caught and reported as not synchronized data.
        try {
            QFilter[] filters = {new QFilter("basedataid", QCP.equals, entity)};
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingleFromCache("bd_bddefctrlstrtgy", "issyncdata", filters);
            return dynamicObject.getBoolean("issyncdata");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 查看当前基础资料是否为树形类型基础资料
     *
     * @param entity 实体标识
     * @return true或false
     */
    @SdkInternal
    public static boolean isTreeType(String entity) {
        return isTreeTypeBaseData(entity);
    }

    @SdkInternal
    public static boolean isOtherMasterIdType(String entity) {
        return AbstractBaseDataService.isOtherMasterIdType(entity);
    }


    @SdkInternal
    public void handleNewCtrlData(DynamicObject[] objs) throws Exception {
        if (null == objs || objs.length == 0) {
            return;
        }
        String entityId = objs[0].getDataEntityType().getName();
        setEntity(entityId);

        boolean asyncRecord = asyncRecord();
        OpDataContext context = new OpDataContext();
        Map<Long, List<Integer>> shareTypeBdMap = new HashMap<>(16);
        Map<Long, List<Integer>> rel = new HashMap<>(objs.length);
        for (DynamicObject data : objs) {
            eachCollectRel(asyncRecord, context, shareTypeBdMap, rel, data);
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);

        Long viewId = (Long) ctrlView.getPkValue();
        handleShareTypeBaseData(rel, shareTypeBdMap, viewId);

        BaseDataSolidifyMessageDTO messageDto = createAddMessageDto(context, asyncRecord, viewId);
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        // The transaction is opened inside the locked region, and try-with-resources closes it
        // before the finally block runs. The commit or rollback therefore finishes before the lock
        // is released, so another writer never sees half-written bits.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                saveOrUpdateRelBit(rel, entity);
                // 异步记录消息
                if (asyncRecord) {
                    publish(messageDto);
                }
            } catch (Exception e) {
                // Marking rollback discards the relation write when publishing fails, so bits and
                // message stay consistent. The error is then rethrown as a localized business
                // exception.
                tx.markRollback();
                LOGGER.error("数据新曾失败.", e);
                String msg = ResManager.loadKDString("组织数据关系新增失败，请联系管理员。", "BaseDataCommonService_3", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    @SdkInternal
    public void saveOrUpdateRelBit(Map<Long, List<Integer>> rel, String entityId) throws Exception {
        super.saveOrUpdateRelBit(rel, entityId);
    }

    /**
     * Sorts one object's bit index into maps keyed by its create org. rel receives every strategy
     * except "5" (global) when needWriteBitRel allows it. The async context collects indexes for
     * strategies 1, 2, 3, 4 and 7. How shared strategies "5" and "6" are handled depends on bill
     * status: an audited bill (status C), or an entity with no bill status field, feeds the share
     * maps, while any other status falls back to currentOrgIndexes.
     */
    private void eachCollectRel(boolean asyncRecord, OpDataContext context, Map<Long, List<Integer>> shareTypeBdMap, Map<Long, List<Integer>> rel, DynamicObject data) {
        Long createOrgId = getLongPropertyFromDynamicObject(data, "createorg");
        int bitIndex = data.getInt("bitindex");
        String ctrlStrategy = data.getString("ctrlstrategy");
        boolean needWriteBitRel = needWriteBitRel(ctrlStrategy);
        boolean isGlobalData = "5".equals(ctrlStrategy);
        if (!isGlobalData && needWriteBitRel) {
            rel.computeIfAbsent(createOrgId, k -> new ArrayList<>(10))
                    .add(bitIndex);
        }
        if (asyncRecord) {
            boolean isAssign = "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy);
            boolean isFree = "2".equals(ctrlStrategy) || "4".equals(ctrlStrategy);
            if (isAssign || isFree || "7".equals(ctrlStrategy)) {
                context.currentOrgIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
        }
        // 单据需要判断单据的状态
        BillEntityType billEntityType = (BillEntityType) data.getDataEntityType();
        String billStatusKey = billEntityType.getBillStatus();
        String status = "";
        // The status is read only when the status property is stored in the database. If it is not
        // stored, status stays blank, and an entity that has a status key then takes the
        // non-audited branch.
        if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
            status = data.getString(billStatusKey);
        }
        boolean isCuShareData = "6".equals(ctrlStrategy);
        if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) {
            if (isCuShareData) {
                if (needWriteBitRel) {
                    // CU共享类型数据写关系
                    shareTypeBdMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
                }
                if (asyncRecord) {
                    // CU共享类型数据添加到组织map中
                    context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
                }
            }
            if (isGlobalData && asyncRecord) {
                // 全局共享类型数据添加到全局共享组织map中
                context.shareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
        } else if (asyncRecord) {
            if (isGlobalData || isCuShareData) {
                context.currentOrgIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
        }
    }

    @SdkInternal
    public void handleSubmitNewCtrlData(DynamicObject[] objs) throws Exception {
        handleNewCtrlData(objs);
    }


    @SdkInternal
    public void deleteData(DynamicObject[] dataArr, String entity, Long createOrgId) {
        BaseDataDeleteService service = new BaseDataDeleteService(entity);
        service.deleteData(dataArr, createOrgId);
    }


    @SdkInternal
    public void deleteBitFromOrgUseRel(String entityId, Map<Long, List<Integer>> rel) throws Exception {
        BaseDataDeleteService service = new BaseDataDeleteService(entityId);
        service.deleteBitFromOrgUseRel(rel);
    }

    @SdkInternal
    public void changeStrategyOnNewModel(String entity, String newStrategy, List<Long> dataIds) {
        BaseDataStrategyService service = new BaseDataStrategyService(entity);
        service.changeStrategyOnNewModel(newStrategy, dataIds);
    }

    /**
     * 新模式下转移数据管理权
     *
     * @param entity    基础资料实体标识
     * @param newOrg    新的组织
     * @param dataIds   数据id
     * @param createOrgId 原创建组织
     */
    @SdkInternal
    public void changeOrgPermOnNewModel(String entity, DynamicObject newOrg, List<Long> dataIds, Long createOrgId) {
        BaseDataDrmService dataDrmService = new BaseDataDrmService(entity, createOrgId, newOrg);
        dataDrmService.transferDataManagementRight(dataIds);
    }

    /**
     * 设置CU组织后续处理
     *
     * @param entity 基础资料标识
     * @param orgIds 新设置CU组织
     */
    @SdkInternal
    public void afterSetCtrlUintHandle(String entity, List<String> orgIds) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // The control view is fetched before orgIds is checked, so even an empty list costs one
        // lookup.
        if (CollectionUtils.isEmpty(orgIds) || null == ctrlView) {
            return;
        }
        List<Long> selectOrgIds = new ArrayList<>(orgIds.size());
        orgIds.forEach(orgId -> selectOrgIds.add(Long.valueOf(orgId)));
        QFilter[] filters = new QFilter[]{
            new QFilter("view.id", QCP.equals, ctrlView.getPkValue()),
            new QFilter("isctrlunit", QCP.equals, Boolean.FALSE),
            new QFilter("org.id", QCP.in, selectOrgIds)
        };
        List<Long> unCuOrgIds = new ArrayList<>(orgIds.size());
        ORM orm = ORM.create();
        try(DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), "bos_org_structure", "org.id", filters)) {
            for (Row row : ds) {
                unCuOrgIds.add(row.getLong("org.id"));
            }
        }
        if (CollectionUtils.isEmpty(unCuOrgIds)) {
            return;
        }

        // 关系数据加锁，数据准确后解锁.
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        // Every exit after the lock, including the early returns and caught exceptions, goes
        // through the finally block and unlocks.
        lock.lock();
        try {
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(unCuOrgIds, entity);
            Set<Integer> indexes = new HashSet<>(16);
            for (BaseDataUseRelBit useRelBit : useRelBitMap.values()) {
                RoaringBitmap bit = useRelBit.getBit();
                // Builds the union of bit indexes across all selected orgs, so one later query
                // covers them all.
                indexes.addAll(Arrays.stream(bit.toArray()).boxed().collect(Collectors.toSet()));
            }
            if (CollectionUtils.isEmpty(indexes)) {
                return;
            }
            QFilter[] baseDataFilters = {
                new QFilter("bitindex", QCP.in, indexes),
                new QFilter("ctrlstrategy", QCP.equals, "6")
            };
            // Indexes that belong to strategy-6 data are removed here, so those bits stay set in
            // the bitmaps.
            try (DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), entity, "bitindex", baseDataFilters)) {
                for (Row row : ds) {
                    indexes.remove(row.getInteger("bitindex"));
                }
            }
            if (CollectionUtils.isEmpty(indexes)) {
                return;
            }
            // The remaining indexes form one mask. andNot changes each org's bitmap in place, and
            // the changed bitmaps are then written back together.
            RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes));
            deleteBit.runOptimize();
            for (BaseDataUseRelBit useRelBit : useRelBitMap.values()) {
                RoaringBitmap bit = useRelBit.getBit();
                bit.andNot(deleteBit);
            }
            BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
        } catch (Exception e) {
            // 此错误不影响主流程的执行，所以不抛出
            LOGGER.error("设置非CU组织为CU组织同步变更位图信息异常", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取基础资料授权过滤条件(查询使用)
     *
     * @param entity 基础资料实体
     * @param orgId  组织id
     * @param property proPerty
     * @return QFilter
     */
    @SdkInternal
    public QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        return new BaseDataOrgUseRangService(entity).getBaseDataProFilter(orgId,property);
    }

    /**
     * 获取基础资料的授权过滤条件(查询使用)
     *
     * @param entityId 基础资料实体
     * @param orgId  组织id
     * @return QFilter
     */
    @SdkInternal
    public QFilter getBaseDataFilter(String entityId, Long orgId) {
        return new BaseDataOrgUseRangService(entityId).getBaseDataFilter(orgId);
    }

    /**
     * 获取基础资料的授权过滤条件(查询使用)
     *
     * @param entityId 基础资料实体
     * @param orgIds 组织id集合
     * @return QFilter
     */
    @SdkInternal
    public QFilter getBaseDataFilter(String entityId, List<Long> orgIds, boolean isRemoveDup) {
        return new BaseDataOrgUseRangService(entityId).getBaseDataFilter(orgIds, isRemoveDup);
    }

    @SdkInternal
    public QFilter getBaseDataFuzzQueryFilter(String entityId, List<QFilter> fastFilters, Set<Long> orgIds) {
        return new BaseDataOrgUseRangService(entityId).getBaseDataFuzzQueryFilter(fastFilters, orgIds);
    }

    /**
     * 获取组织对应父组织集合，剔除边界组织
     *
     * @param orgIds     需要获取父组织列表的所有组织ID
     * @param topOrgId   指定顶层组织
     * @param entity     基础资料
     * @return key:组织 value:父组织
     */
    @SdkInternal
    public Map<Long, Long> getChild2ParentOrgMap(Collection<Long> orgIds, Long topOrgId, String entity) {
        List<Long> allOrgIds = new ArrayList<>(orgIds);
        allOrgIds.add(topOrgId);
        // 关联出长编码集合，用于后续排除掉非子组织
        Set<String> allLongNumSet = getAllLongNumberSet(allOrgIds, topOrgId, entity);
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        // 查询所有组织及组织的上级
        QFilter[] longNumFilters = buildQueryFilters(new QFilter("longnumber", QCP.in, allLongNumSet), entity);
        try (DataSet ds = ORM.create().queryDataSet(
                this.getClass().getName(), "bos_org_structure",
                "org.id, parent.id, longnumber", longNumFilters, "longnumber")) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                Long pid = row.getLong("parent.id");
                String longNumber = row.getString("longnumber");
                // Rows with any null id or long number are skipped rather than stored with null
                // values.
                boolean isInvalidData = null == pid || null == orgId || null == longNumber;
                boolean needExcludeData = !topOrgId.equals(pid) && !allLongNumSet.contains(longNumber);
                if (!isInvalidData && !needExcludeData) {
                    result.put(orgId, pid);
                }
            }
        }
        return result;
    }

    /**
     * All org-structure queries share these filters: the entity's control view, enabled org,
     * control unit and not frozen. An org that fails any of them cannot be the top org or a node
     * on a path. The control view must exist, because its primary key is read without a null
     * check.
     */
    private QFilter[] buildQueryFilters(QFilter customFilter, String entity) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        QFilter viewFilter = new QFilter("view.id", QCP.equals, viewId);
        QFilter enableFilter = new QFilter("org.enable", QCP.equals, Boolean.TRUE);
        QFilter unitFilter = new QFilter("isctrlunit", QCP.equals, Boolean.TRUE);
        QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, Boolean.FALSE);
        return new QFilter[]{viewFilter, enableFilter, unitFilter, freezeFilter, customFilter};
    }

    /**
     * 获取组织对应子组织集合
     *
     * @return 组织:子组织集合
     */
    Map<Long, Set<Long>> getParen2ChildOrgMap(Long topOrgId, List<Long> orgIds, String entity) {
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        allOrgIds.add(topOrgId);
        // 关联出长编码集合，用于后续排除掉非子组织
        Set<String> allLongNumSet = getAllLongNumberSet(allOrgIds, topOrgId, entity);
        Map<Long, Set<Long>> assignOrgMap = new HashMap<>(16);
        // 查询所有组织及组织的上级
        QFilter[] longNumFilters = buildQueryFilters(new QFilter("longnumber", QCP.in, allLongNumSet), entity);
        try (DataSet ds = ORM.create().queryDataSet(
                this.getClass().getName(), "bos_org_structure",
                "org.id, parent.id, longnumber", longNumFilters, "longnumber")) {
            for (Row row : ds) {
                Long pid = row.getLong("parent.id");
                Long orgId = row.getLong("org.id");
                String longNumber = row.getString("longnumber");
                if (null != pid && null != orgId && null != longNumber
                        && (pid.equals(topOrgId) || allLongNumSet.contains(longNumber))) {
                    assignOrgMap.computeIfAbsent(pid, k -> new HashSet<>(1)).add(orgId);
                }
            }
        }
        return assignOrgMap;
    }

    /**
     * 查询所有的组织的上级组织的长编码集合
     *
     * @param orgIds   组织和组织的上级
     * @param topOrgId 指定顶层组织
     * @return 所有的组织的上级组织的长编码
     */
    private Set<String> getAllLongNumberSet(Collection<Long> orgIds, Long topOrgId, String entity) {
        String sep = OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();
        String assignOrgLongNum = " ";
        Set<String> longNumSet = new HashSet<>(orgIds.size());
        QFilter[] filters = buildQueryFilters(new QFilter("org.id", QCP.in, orgIds), entity);
        try (DataSet ds = ORM.create()
                .queryDataSet(this.getClass().getName(), "bos_org_structure", "org.id, longnumber", filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                String longNum = row.getString("longnumber");
                if (topOrgId.equals(orgId)) {
                    // If the top org is not among the rows, assignOrgLongNum keeps its
                    // single-space initial value and the prefix test below is made against that
                    // value.
                    assignOrgLongNum = longNum;
                } else {
                    longNumSet.add(longNum);
                }
            }
        }
        String childOrgLongNumPrefix = assignOrgLongNum + sep;
        // 此时longNumSet存储除顶层组织外的组织长编码
        Set<String> result = new HashSet<>(16);
        for (String longNumber : longNumSet) {
            // 过滤掉非子组织
            if (!longNumber.startsWith(childOrgLongNumPrefix)) {
                LOGGER.info(longNumber + " is not assignOrg's children org...");
            } else {
                result.add(longNumber);
                // 循环直到顶层指派组织
                while (true) {
                    // Each pass removes the last segment. The loop ends on reaching the top org's
                    // own long number, so the top org is never added to the result.
                    longNumber = org.apache.commons.lang3.StringUtils.substringBeforeLast(longNumber, sep);
                    if (!longNumber.startsWith(assignOrgLongNum) || assignOrgLongNum.equals(longNumber)) {
                        break;
                    }
                    result.add(longNumber);
                }
            }
        }
        return result;
    }

    /**
     * 查询基础资料的使用组织
     *
     * @param entity 基础资料实体标识
     */
    @SdkInternal
    public DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        // Both query variants use the same org use-range service. This one passes no date and
        // false, while queryBaseDataByDate passes the date and true, which turns on filtering by
        // validity period.
        return new BaseDataOrgUseRangService(entity).queryBaseData(orgId, filter, selectFields, null, false);
    }

    /**
     * 根据有效期查询基础资料的使用组织
     *
     * @param entity 基础资料实体标识
     */
    @SdkInternal
    public DynamicObjectCollection queryBaseDataByDate(String entity, Long orgId, QFilter filter, String selectFields,
                                                       Date queryDate) {
        return new BaseDataOrgUseRangService(entity).queryBaseData(orgId, filter, selectFields, queryDate, true);
    }

    /**
     * 查询组织内使用基础资料
     */
    @SdkInternal
    public Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter, String selectFields) {
        return new BaseDataOrgUseRangService(entity).queryBaseDataFromCache(orgId, filter, selectFields);
    }

    @SdkInternal
    public Long getSupCtrlUnitIfIsUnCtrlUint(String entityId, Long orgId) {
        return new BaseDataOrgUseRangService(entityId).getSupCtrlUnitIfIsUnCtrlUint(orgId);
    }

    @SdkInternal
    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entityID, List<Long> orgIds) {
        return new BaseDataOrgUseRangService(entityID).getSupCtrlUnitIfIsUnCtrlUint(orgIds);
    }

    @SdkInternal
    public static boolean checkIsMaterialInfo(DynamicObject data) {
        boolean isMaterialInfo = false;
        IDataEntityType dataEntityType = data.getDataEntityType();
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            // 物料类型
            if (2 == basedataEntityType.getMasteridType()) {
                isMaterialInfo = true;
            }
        }
        return isMaterialInfo;
    }

    /**
     * 获取基础资料的长编码分割符
     *
     * @param entity 基础资料实体标识
     * @return 分隔符，默认为"."
     */
    @SdkInternal
    public static String getLongNumberDLM(String entity) {
        // The separator comes from the first ParentBasedataProp found among the entity's top-level
        // properties. An unknown entity, or one with no such property, gets ".".
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt) {
            return ".";
        }
        for (IDataEntityProperty property : dt.getProperties()) {
            if (property instanceof ParentBasedataProp) {
                return ((ParentBasedataProp) property).getLongNumberDLM();
            }
        }
        return ".";
    }

    /**
     * 根据基础资料获取控制视图中CU组织
     *
     * @param entityID 实体id
     * @return CU 组织
     */
    @SdkInternal
    public static List<Long> getCtrlViewCuOrgs(String entityID) {
        // A missing control view is a business error here, unlike afterSetCtrlUintHandle, which
        // returns quietly when the view is missing.
        DynamicObject ctrlViewObj = BaseDataServiceHelper.getCtrlview(entityID);
        if (ObjectUtils.isEmpty(ctrlViewObj)) {
            throw new KDBizException(ResManager.loadKDString("基础数据管控策略控制视图为空。", "BaseDataCommonService_4", "bos-bd-business"));
        }
        QFilter[] filters = new QFilter[] {
                new QFilter("view.id", QCP.equals, ctrlViewObj.getPkValue()),
                new QFilter("isctrlunit", QCP.equals, Boolean.TRUE),
                new QFilter("enable", QCP.equals, Boolean.TRUE)
        };
        List<Long> cuOrgIds = new ArrayList<>(16);
        ORM orm = ORM.create();
        try(DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), "bos_org_structure", "org.id", filters)) {
            // Rows with a null org id are skipped, so the list holds only real ids and may be
            // empty.
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                if (orgId == null) {
                    continue;
                }
                cuOrgIds.add(orgId);
            }
        }
        return cuOrgIds;
    }

    @SdkInternal
    public static boolean isPropertyExists(DynamicObject dynamicObject, String property) {
        IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
        DataEntityPropertyCollection dataEntityPropertyCol = dataEntityType.getProperties();
        List<String> properties = dataEntityPropertyCol.stream().map(IMetadata::getName).collect(Collectors.toList());
        return properties.contains(property);
    }
}
