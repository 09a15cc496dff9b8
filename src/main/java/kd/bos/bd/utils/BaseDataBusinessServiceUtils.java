/*
 * Finds extension implementations for one base-data entity through java.util.ServiceLoader,
 * matching each class's BaseDataCtrlBusinessSPIParam annotation either to explicit entity ids or
 * to template numbers. For plain extension interfaces, loadSortingService(Class) scans once per
 * interface, sorts by priority and caches the list in CACHED_SERVICES. It also resolves the
 * template numbers to bos_entitymeta ids in TPL_NUM_ID_MAP. The per-entity filter then keeps
 * implementations that name the entity, or whose template id appears in the entity's inherit path.
 * For business services, loadBusinessSPI fills one entity map and one template map per service
 * type, and getBusinessService prefers an entity match over a template match. Callers get a
 * default anonymous implementation when nothing matches, except the use-range lookup, which
 * returns null.
 */
package kd.bos.bd.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.AbstractBaseDataBusinessService;
import kd.bos.bd.ext.ChangeManageRightBusinessService;
import kd.bos.bd.ext.IBaseDataFieldRuleExtService;
import kd.bos.bd.ext.IBaseDataModelExtService;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.IBaseDataUseRangeExtService;
import kd.bos.bd.ext.IndividualizeBusinessService;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class BaseDataBusinessServiceUtils {

    private static final Log LOGGER = LogFactory.getLog(BaseDataBusinessServiceUtils.class);

    private static final String BOS_ENTITY_META = "bos_entitymeta";

    private static final int DEFAULT_CAPACITY = 16;

    /**
     * Maps a template's bos_entitymeta id to the ChangeManageRightBusinessService implementations
     * declared for it. loadBusinessSPI fills it only while it is empty.
     */
    private static final Map<String, List<AbstractBaseDataBusinessService>> CHANGE_MANAGE_RIGHT_TEMPLATE
        = new ConcurrentHashMap<>(DEFAULT_CAPACITY);

    /**
     * Maps an entity id, taken as written in the annotation, to the
     * ChangeManageRightBusinessService implementations declared for it.
     */
    private static final Map<String, List<AbstractBaseDataBusinessService>> CHANGE_MANAGE_RIGHT_ENTITY
        = new ConcurrentHashMap<>(DEFAULT_CAPACITY);

    private static final Map<String, List<AbstractBaseDataBusinessService>> INDIVIDUALIZE_TEMPLATE
        = new ConcurrentHashMap<>(DEFAULT_CAPACITY);

    private static final Map<String, List<AbstractBaseDataBusinessService>> INDIVIDUALIZE_ENTITY
        = new ConcurrentHashMap<>(DEFAULT_CAPACITY);

    /**
     * Keyed by extension interface. Each value is the priority-sorted list of all annotated
     * implementations, for all entities. It is built once and then returned as is to every caller.
     */
    private static final Map<Class<?>, List<?>> CACHED_SERVICES = new ConcurrentHashMap<>(DEFAULT_CAPACITY);

    /**
     * Maps template number to bos_entitymeta id. It is shared by all interfaces, only grows, and
     * numbers with no meta row are never added.
     */
    private static final Map<String, String> TPL_NUM_ID_MAP = new ConcurrentHashMap<>(DEFAULT_CAPACITY);

    private BaseDataBusinessServiceUtils() {
    }

    /**
     * Asks the highest-priority matching IBaseDataSubExtService. When none matches, the answer
     * comes from the interface's default method.
     */
    public static boolean isEnableVersion(String entityId) {
        return getBaseDataSubExtService(entityId).isEnableVersion(entityId);
    }

    public static IBaseDataSubExtService getBaseDataSubExtService(String entity) {
        List<IBaseDataSubExtService> services = loadSortingService(entity, IBaseDataSubExtService.class);
        // The anonymous class overrides nothing, so every call on it uses the interface's default
        // methods.
        return services.isEmpty() ? new IBaseDataSubExtService() {
        } : services.get(0);
    }

    public static List<IBaseDataFieldRuleExtService> getFieldRuleExtService(String entity) {
        return loadSortingService(entity, IBaseDataFieldRuleExtService.class);
    }

    /**
     * 获取使用范围支持的扩展服务:组织范围和分配.
     *
     * @param entityId 基础资料标识
     * @return 分配、组织范围扩展服务
     */
    public static IBaseDataUseRangeExtService getBaseDataUseRangeExtService(String entityId) {
        List<IBaseDataUseRangeExtService> services = loadSortingService(entityId, IBaseDataUseRangeExtService.class);
        // Unlike the other getters, this returns null when nothing matches, so callers must check
        // for null.
        return services.isEmpty() ? null : services.get(0);
    }

    public static List<IBaseDataModelExtService> getModelSupportExtService(String entity) {
        return loadSortingService(entity, IBaseDataModelExtService.class);
    }

    /**
     * 加载spi服务实现类, 剔除不符合实体条件或者模板条件的实现.
     *
     * @param entity 实体
     * @param clazz  扩展服务接口
     * @return 对应的扩展服务
     */
    private static <T> List<T> loadSortingService(String entity, Class<T> clazz) {
        List<T> services = loadSortingServiceImpl(clazz);
        if (CollectionUtils.isEmpty(services)) {
            return services;
        }
        List<T> result = new ArrayList<>(services.size());
        // The inherit path is a comma-separated list of entity ids. A blank path gives an empty
        // set, which no template implementation can match.
        String inheritPath = EntityMetadataCache.getDataEntityType(entity).getInheritPath();
        Set<String> inheritPaths = StringUtils.isBlank(inheritPath)
            ? Collections.emptySet()
            : Arrays.stream(inheritPath.split(",")).collect(Collectors.toSet());
        for (T service : services) {
            BaseDataCtrlBusinessSPIParam annotation =
                service.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
            if (null == annotation) {
                continue;
            }
            if (annotation.isTemplate()) {
                // 如果是通用模板，则校验当前实体的继承路径是否包含模板id
                Set<String> templateIds = Arrays.stream(annotation.templateNumbers()).filter(StringUtils::isNotEmpty)
                    .map(TPL_NUM_ID_MAP::get).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                // Template numbers not yet in TPL_NUM_ID_MAP map to null and are dropped. Example:
                // templateNumbers {"T1"}, TPL_NUM_ID_MAP T1 -> "100", inheritPath "100,200" gives
                // {"100"}, so the service is kept.
                templateIds.retainAll(inheritPaths);
                if (!templateIds.isEmpty()) {
                    result.add(service);
                }
            } else {
                // 如果是单实体，则校验当前实体id是否在id内
                Set<String> entityIds = Arrays.stream(annotation.entityIds()).filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());
                // Single-entity implementations match only on the exact entity id; inheritance is
                // not considered for them.
                if (entityIds.contains(entity)) {
                    result.add(service);
                }
            }
        }
        // The result keeps the cached sorted order, so index 0 is the highest-priority match.
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> loadSortingServiceImpl(Class<T> clazz) {
        // The first read happens without the lock. The second read inside the lock ensures the
        // ServiceLoader scan and the metadata query run only once per interface, even under
        // concurrent first calls.
        List<T> services = (List<T>)CACHED_SERVICES.get(clazz);
        if (null != services) {
            return services;
        }
        synchronized (BaseDataBusinessServiceUtils.class) {
            services = (List<T>)CACHED_SERVICES.get(clazz);
            if (null != services) {
                return services;
            }
            services = loadSortingService(clazz);
            CACHED_SERVICES.put(clazz, services);
            return services;
        }
    }

    private static <T> List<T> loadSortingService(Class<T> clazz) {
        List<T> services = new ArrayList<>(10);
        // 加载通用模板的实体
        Set<String> tplNumbers = new HashSet<>(DEFAULT_CAPACITY);
        ServiceLoader<T> serviceLoader = ServiceLoader.load(clazz);
        for (T service : serviceLoader) {
            BaseDataCtrlBusinessSPIParam annotation =
                service.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
            // Here, classes without the annotation are skipped silently, whereas loadBusinessSPI
            // throws for them.
            if (null == annotation) {
                continue;
            }
            // 屏蔽单实体不生效的, 只加载有通用模板的和单实体生效的
            if (annotation.isTemplate()) {
                Set<String> templateNumbers = Arrays.stream(annotation.templateNumbers())
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                // A template implementation with no non-empty template number, or an entity
                // implementation with no non-empty entity id, is left out of the cache entirely.
                if (!templateNumbers.isEmpty()) {
                    services.add(service);
                    // 将通用模板添加进set集合, 后续统一加载
                    tplNumbers.addAll(templateNumbers);
                }
            } else {
                Set<String> entityIds = Arrays.stream(annotation.entityIds()).filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());
                if (!entityIds.isEmpty()) {
                    services.add(service);
                }
            }
        }
        // 过滤已加载的模板
        tplNumbers.removeAll(TPL_NUM_ID_MAP.keySet());
        // Only numbers not resolved earlier are queried. A number with no bos_entitymeta row stays
        // unresolved, so templates using it never match any entity.
        if (!tplNumbers.isEmpty()) {
            // 保存后续需要使用的通用模板编码和id
            QFilter[] filter = {new QFilter("number", "in", tplNumbers)};
            // try-with-resources closes the DataSet even if a row callback fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet(BaseDataBusinessServiceUtils.class.getName(),
                BOS_ENTITY_META, "id, number", filter, "")) {
                ds.forEach(row -> TPL_NUM_ID_MAP.put(row.getString("number"), row.getString("id")));
            }
        }
        // 排序
        services.sort(BaseDataBusinessServiceUtils::sort);
        // The sort is stable, so ties that compare as 0 keep their ServiceLoader order.
        return services;
    }

    /**
     * 按照优先级先后进行排序. 顺序: 1. 单实体按定义的order排，数字越大优先级越高; 2. 模板按定义的order排，相同情况下单实体生效优先级更高.
     *
     * @return int.
     */
    private static int sort(Object curr, Object next) {
        // Example: orders 5 and 3 put the order-5 class first. With equal orders, a single-entity
        // class goes before a template class.
        BaseDataCtrlBusinessSPIParam currAnnotation =
            curr.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
        BaseDataCtrlBusinessSPIParam nextAnnotation =
            next.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
        int currPriority = currAnnotation.order();
        int nextPriority = nextAnnotation.order();
        // 优先级相等, 先定义为单实体的生效
        if (currPriority == nextPriority) {
            if (!currAnnotation.isTemplate() && nextAnnotation.isTemplate()) {
                return -1;
            }
            if (currAnnotation.isTemplate() && !nextAnnotation.isTemplate()) {
                return 1;
            }
            return 0;
        }
        // 否则则按照优先级排序, 数字越大优先级越高
        return currPriority > nextPriority ? -1 : 1;
    }

    /**
     * 获取ChangeManageRightBusinessService.
     *
     * @param entityId 实体标识
     * @return 调整管理权的校验服务
     */
    public static ChangeManageRightBusinessService getChangeManageRightService(String entityId) {
        Map<String, List<AbstractBaseDataBusinessService>> templateMap = CHANGE_MANAGE_RIGHT_TEMPLATE;
        Map<String, List<AbstractBaseDataBusinessService>> entityMap = CHANGE_MANAGE_RIGHT_ENTITY;
        // The maps are static, so the SPI scan and the template query happen only while a map is
        // still empty.
        loadBusinessSPI(ChangeManageRightBusinessService.class, templateMap, entityMap);
        // 获取ChangeManageRightBusinessService的实现, 按照实体来获取, 获取不到再按照模板获取
        ChangeManageRightBusinessService templateService =
            (ChangeManageRightBusinessService)getBusinessService(entityId, templateMap, entityMap);
        // With no entity or template match, an anonymous subclass is returned, so callers never
        // receive null.
        if (null == templateService) {
            templateService = new ChangeManageRightBusinessService() {
            };
        }
        LOGGER.info("load implements of ChangeManageRightBusinessService CLASSNAME:" + templateService.getClass());
        return templateService;
    }

    /**
     * 获取IndividualizeBusinessService.
     *
     * @param entityId 实体id
     * @return 个性化迁移的关联服务
     */
    public static IndividualizeBusinessService getIndividualizeBusinessService(String entityId) {
        Map<String, List<AbstractBaseDataBusinessService>> templateMap = INDIVIDUALIZE_TEMPLATE;
        Map<String, List<AbstractBaseDataBusinessService>> entityMap = INDIVIDUALIZE_ENTITY;
        // Uses its own pair of maps, so these implementations never mix with the
        // change-manage-right ones.
        loadBusinessSPI(IndividualizeBusinessService.class, templateMap, entityMap);
        // 获取IndividualizeBusinessService的实现, 按照实体来获取, 获取不到再按照模板获取
        IndividualizeBusinessService templateService =
            (IndividualizeBusinessService)getBusinessService(entityId, templateMap, entityMap);
        if (null == templateService) {
            templateService = new IndividualizeBusinessService() {
            };
        }
        LOGGER.info("load implements of IndividualizeBusinessService CLASSNAME:" + templateService.getClass());
        return templateService;
    }

    private static synchronized void loadBusinessSPI(Class<? extends AbstractBaseDataBusinessService> clazz,
        Map<String, List<AbstractBaseDataBusinessService>> templateMap,
        Map<String, List<AbstractBaseDataBusinessService>> entityMap) {
        // 加载业务服务的SPI实现
        boolean templateIsEmpty = CollectionUtils.isEmpty(templateMap);
        boolean entityIsEmpty = CollectionUtils.isEmpty(entityMap);
        // The method returns early only when both maps already hold entries. Otherwise it scans
        // again but fills only the empty maps, so a filled map is never duplicated.
        if (!templateIsEmpty && !entityIsEmpty) {
            return;
        }
        ServiceLoader<?> serviceLoader = ServiceLoader.load(clazz);
        for (Object businessService : serviceLoader) {
            BaseDataCtrlBusinessSPIParam annotation =
                businessService.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
            if (null == annotation) {
                // Every business-service implementation must carry the annotation; one class
                // without it aborts the whole load.
                throw new KDBizException(
                    String.format("Loading businessService exception: BaseDataCtrlBusinessSPIParam not found on %s.",
                        businessService.getClass()));
            }
            boolean isTemplate = annotation.isTemplate();
            // 为模板且为空时, 加载模板实现类
            if (isTemplate && templateIsEmpty) {
                String[] templateNumbers = annotation.templateNumbers();
                List<String> paramNumbers =
                    Arrays.stream(templateNumbers).filter(StringUtils::isNotEmpty).collect(Collectors.toList());

                if (!CollectionUtils.isEmpty(paramNumbers)) {
                    // Template numbers are turned into bos_entitymeta ids because
                    // getBusinessService matches them against ids in the inherit path. Numbers
                    // without a meta row add nothing.
                    QFilter idFilter = new QFilter("number", "in", paramNumbers);
                    DynamicObjectCollection entityDoc =
                        QueryServiceHelper.query(BOS_ENTITY_META, FieldPropUtils.getSelectField("id", "number"),
                            new QFilter[] {idFilter});
                    entityDoc.stream().map(entity -> entity.getString("id")).forEach(templateNumber -> templateMap
                        .computeIfAbsent(templateNumber, k -> new ArrayList<>(10)).add(
                            (AbstractBaseDataBusinessService)businessService));
                }
            }
            // 不为模板, 且实体没有加载的, 才在当前类加载实体实现类
            if (!isTemplate && entityIsEmpty) {
                String[] entityIds = annotation.entityIds();
                // The same implementation instance is registered under each of its entity ids.
                Arrays.stream(entityIds).filter(StringUtils::isNotEmpty).forEach(entityID -> entityMap
                    .computeIfAbsent(entityID, k -> new ArrayList<>(10))
                    .add((AbstractBaseDataBusinessService)businessService));
            }
        }
    }

    private static AbstractBaseDataBusinessService getBusinessService(String entityId,
        Map<String, List<AbstractBaseDataBusinessService>> templateMap,
        Map<String, List<AbstractBaseDataBusinessService>> entityMap) {
        // 先从单实体获取
        List<AbstractBaseDataBusinessService> serviceList = entityMap.get(entityId);
        // Among the entity's own implementations, the first in natural ordering wins. Any entity
        // match beats every template match.
        AbstractBaseDataBusinessService entityService = Optional.ofNullable(serviceList).orElseGet(Collections::emptyList)
            .stream().sorted().findFirst().orElse(null);
        if (null != entityService) {
            return entityService;
        }
        // 再获取模板
        String inheritPath = EntityMetadataCache.getDataEntityType(entityId).getInheritPath();
        // An entity with no inherit path cannot fall back to a template.
        if (StringUtils.isBlank(inheritPath)) {
            return null;
        }
        // distinct prevents the same template's list from being streamed twice.
        List<String> entityTemplates = Arrays.stream(inheritPath.split(",")).distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entityTemplates)) {
            return null;
        }
        // The lists of all matching templates are merged and sorted together, so the winner is the
        // first in natural ordering, whichever template it came from.
        return entityTemplates.stream().filter(entityTemplate -> null != templateMap.get(entityTemplate))
                .map(templateMap::get).flatMap(Collection::stream).sorted().findFirst().orElse(null);
    }

}
