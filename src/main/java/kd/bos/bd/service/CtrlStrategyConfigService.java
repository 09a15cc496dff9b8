/*
 * Exports and imports the base-data control-strategy configuration, which is spread over four
 * entities: default strategies (bd_bddefctrlstrtgy), field configs (bd_ctrlstgyfieldcfg), base
 * data views (bd_basedataview) and per-view strategies (bd_bdctrlstrtgy). Export starts from
 * default-strategy primary keys and reads their base data ids. Those ids select the field configs
 * and views, and the view keys then select the per-view strategies. The result comes back as
 * object collections, serialized JSON strings or one insert SQL script. Import saves the four
 * groups in that same order inside one transaction, deleting and re-saving each record by primary
 * key, and clears each entity's cache. All five public methods first require the current user to
 * be an administrator.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class CtrlStrategyConfigService {
    /**
     * Written to only by the two import methods, when an import fails and is rolled back.
     */
    private final static Log LOGGER = LogFactory.getLog(CtrlStrategyConfigService.class);
    /**
     * Resource project passed to every ResManager.loadKDString call, so all localized messages
     * here resolve against it.
     */
    private final static String SYSTEM_TYPE = "bos-bd-business";
    /**
     * 表单标识属性
     */
    private final static String PROP_ENTITY_ID = "basedataid";
    /**
     * 实体标识属性
     */
    private final static String PROP_ENTITY = "basedata";
    /**
     * 表单视图属性
     */
    private final static String PROP_ENTITY_VIEW = "basedataview";
    /**
     * 一次性最大导出条数限制
     */
    private final static int MAX_EXP = 500;

    /**
     * 导出基础资料管控策略配置信息
     *
     * @param configPks 默认管控策略主键
     */
    public Map<String, Collection<DynamicObject>> exportStrategyConfig(Object[] configPks) {
        // Throws before anything is loaded if the user is not an administrator, or if the key
        // array is null, empty or longer than MAX_EXP.
        validate(configPks);
        // Keys of the result are base data ids, not strategy keys; they are the filter for every
        // later query in this method.
        Map<String, DynamicObject> defaultStrategyMap = selectDefaultCtrlStrategy(configPks);
        Map<String, Collection<DynamicObject>> json = new HashMap<>(4);
        // No default strategy with a base data id was found, so an empty map comes back and no
        // operation log is written.
        if (CollectionUtils.isEmpty(defaultStrategyMap)) {
            return json;
        }
        // 默认管控策略配置
        json.put("bd_bddefctrlstrtgy", defaultStrategyMap.values());
        // 管控字段配置
        QFilter[] filters = {new QFilter(PROP_ENTITY, "in", defaultStrategyMap.keySet())};
        // The filter matches field configs whose basedata is one of the base data ids collected
        // above.
        Map<Object, DynamicObject> fieldConfigMap =
                BusinessDataServiceHelper.loadFromCache("bd_ctrlstgyfieldcfg", filters);
        if (!CollectionUtils.isEmpty(fieldConfigMap)) {
            json.put("bd_ctrlstgyfieldcfg", fieldConfigMap.values());
        }
        // 单据视图配置
        Map<Object, DynamicObject> bdViewRel = selectBdViewRel(defaultStrategyMap.keySet());
        // Without any view there is nothing to look up strategies for. The map is returned with
        // only the default strategies and field configs, and no log is written.
        if (CollectionUtils.isEmpty(bdViewRel)) {
            return json;
        }
        json.put("bd_basedataview", bdViewRel.values());
        // 管控策略配置
        filters = new QFilter[]{new QFilter(PROP_ENTITY_VIEW, "in", bdViewRel.keySet())};
        // The view map's keys are view primary keys, so this selects only the per-view strategies
        // that hang off those views.
        Map<Object, DynamicObject> strategyEntityMap =
                BusinessDataServiceHelper.loadFromCache("bd_bdctrlstrtgy", filters);
        if (!CollectionUtils.isEmpty(strategyEntityMap)) {
            json.put("bd_bdctrlstrtgy", strategyEntityMap.values());
        }
        // 记录操作日志
        String opDes =
                ResManager.loadKDString("接口执行导出管控策略配置成功。", "CtrlStrategyConfigService_11", SYSTEM_TYPE, new Object[0]);
        // Reached only when at least one view exists.
        writOpLog("exp_json", opDes);
        return json;
    }

    /**
     * 导出基础资料管控策略配置至json
     *
     * @param configPks 默认管控策略主键
     */
    public Map<String, String> exportStrategyConfigOnMap(Object[] configPks) {
        // Same checks and lookup order as exportStrategyConfig, but each group is serialized to a
        // JSON string instead of returned as objects.
        validate(configPks);
        Map<String, DynamicObject> defaultStrategyMap = selectDefaultCtrlStrategy(configPks);
        Map<String, String> json = new HashMap<>(4);
        if (CollectionUtils.isEmpty(defaultStrategyMap)) {
            return json;
        }
        // 默认管控策略配置
        String configJson = conversionConfig(defaultStrategyMap, "bd_bddefctrlstrtgy");
        json.put("bd_bddefctrlstrtgy", configJson);
        // 管控字段配置
        String fieldJson = conversionCtrlFieldConfig(defaultStrategyMap.keySet());
        json.put("bd_ctrlstgyfieldcfg", fieldJson);
        // 单据视图配置
        Map<Object, DynamicObject> bdViewRel = selectBdViewRel(defaultStrategyMap.keySet());
        // With no views, the result holds only the default-strategy and field-config entries, and
        // no log is written.
        if (CollectionUtils.isEmpty(bdViewRel)) {
            return json;
        }
        String viewJson = conversionConfig(bdViewRel, "bd_basedataview");
        json.put("bd_basedataview", viewJson);
        // 管控策略配置
        String strategyJson = conversionCtrlStrategyEntity(bdViewRel.keySet());
        json.put("bd_bdctrlstrtgy", strategyJson);
        // 记录操作日志
        String opDes =
                ResManager.loadKDString("接口执行导出JSON成功。", "CtrlStrategyConfigService_8", SYSTEM_TYPE, new Object[0]);
        writOpLog("exp_json", opDes);
        return json;
    }

    /**
     * 验证执行导出操作
     *
     * @param configPks 默认管控策略主键
     */
    private void validate(Object[] configPks) {
        isAdminValidate();
        // A null or empty key array is rejected with a business exception instead of yielding an
        // empty export.
        if (null == configPks || configPks.length == 0) {
            String msg = ResManager.loadKDString("请指定需要执行导出的数据。", "CtrlStrategyConfigService_2", SYSTEM_TYPE,
                    new Object[0]);
            throw new KDBizException(msg);
        }
        // The limit is inclusive: 500 keys pass, 501 are rejected. The message text repeats the
        // number, so it has to change along with MAX_EXP.
        if (configPks.length > MAX_EXP) {
            String msg = ResManager.loadKDString("一次性导出的数据不能大于500条。", "CtrlStrategyConfigService_9", SYSTEM_TYPE,
                    new Object[0]);
            throw new KDBizException(msg);
        }
    }

    /**
     * 校验当前用户是否为管理员
     */
    private void isAdminValidate() {
        // Checks the user id from the current request context; import and export share this check.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            String msg = ResManager.loadKDString("当前用户不是管理员，不能执行该操作。", "CtrlStrategyConfigService_1", SYSTEM_TYPE,
                    new Object[0]);
            throw new KDBizException(msg);
        }
    }

    /**
     * 查询默认管控策略和基础资料的关联信息
     *
     * @param configPks 默认管控策略主键
     * @return 默认管控策略和基础资料的关联信息
     */
    private Map<String, DynamicObject> selectDefaultCtrlStrategy(Object[] configPks) {
        // The runtime type is taken from a freshly created bd_bddefctrlstrtgy object so that load
        // returns fully typed objects.
        final DynamicObjectType dt =
                ORM.create().newDynamicObject("bd_bddefctrlstrtgy").getDynamicObjectType();
        // The result map is sized from however many objects load returned for the given keys.
        DynamicObject[] arr = BusinessDataServiceHelper.load(configPks, dt);
        Map<String, DynamicObject> entityStrategyMap = new HashMap<>(arr.length);
        for (DynamicObject strategy : arr) {
            // basedataid may come back either as a referenced object or as a plain value; both
            // branches reduce it to a string id.
            Object entity = strategy.get(PROP_ENTITY_ID);
            // Strategies without a base data id are left out, so they contribute nothing to any
            // later query.
            if (StringUtils.isBlank(entity)) {
                continue;
            }
            // For a reference, the id field of the referenced object is the key. If two strategies
            // point at the same base data, the later one overwrites the earlier in the map.
            if (entity instanceof DynamicObject) {
                String entityId = ((DynamicObject) entity).getString("id");
                entityStrategyMap.put(entityId, strategy);
            } else {
                entityStrategyMap.put(entity.toString(), strategy);
            }
        }
        return entityStrategyMap;
    }

    /**
     * 转换管控字段配置表
     *
     * @param entities 实体标识
     * @return 配置表json
     */
    private String conversionCtrlFieldConfig(Collection<String> entities) {
        // Loads field configs whose basedata matches the given base data ids, then serializes them
        // through conversionConfig.
        QFilter[] filters = {new QFilter(PROP_ENTITY, "in", entities)};
        Map<Object, DynamicObject> configMap =
                BusinessDataServiceHelper.loadFromCache("bd_ctrlstgyfieldcfg", filters);
        return conversionConfig(configMap, "bd_ctrlstgyfieldcfg");
    }

    /**
     * 转换配置表
     *
     * @param configMap 需要转换的配置表
     * @return 配置表json
     */
    private String conversionConfig(Map<?, DynamicObject> configMap, String entity) {
        // Null rather than an empty string, so the import side's blank check later treats the
        // entry as nothing to import.
        if (CollectionUtils.isEmpty(configMap)) {
            return null;
        }
        // The serialization type is looked up by entity name, and must match the type that
        // deserialize uses on import.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Object[] configs = configMap.values().toArray(new Object[0]);
        return DynamicObjectSerializeUtil.serialize(configs, type);
    }

    /**
     * 查询单据视图关联信息
     *
     * @param entities 实体标识
     * @return 单据视图关联信息
     */
    private Map<Object, DynamicObject> selectBdViewRel(Collection<String> entities) {
        // Returns views keyed by their primary key. The callers pass those keys on as the filter
        // for per-view strategies.
        QFilter[] filters = {new QFilter(PROP_ENTITY, "in", entities)};
        return BusinessDataServiceHelper.loadFromCache("bd_basedataview", filters);
    }

    /**
     * 转换管控策略配置表
     *
     * @param baseDataViewIds 关联单据主键
     * @return 管控策略配置表
     */
    private String conversionCtrlStrategyEntity(Collection<Object> baseDataViewIds) {
        // Loads per-view strategies by the basedataview field, then serializes them through
        // conversionConfig.
        QFilter[] filters = {new QFilter(PROP_ENTITY_VIEW, "in", baseDataViewIds)};
        Map<Object, DynamicObject> strategyEntityMap =
                BusinessDataServiceHelper.loadFromCache("bd_bdctrlstrtgy", filters);
        return conversionConfig(strategyEntityMap, "bd_bdctrlstrtgy");
    }

    /**
     * 导出管控策略配置表
     *
     * @param configPks 默认管控策略主键
     * @return 管控策略配置表SQL
     */
    public String exportStrategyConfigSql(Object[] configPks) {
        // Builds one newline-joined script of insert statements covering the same four entities as
        // the JSON export, plus their multilingual and entry tables.
        validate(configPks);
        List<String> scripts = new ArrayList<>(10);
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        // 默认策略
        List<String> defaultScripts = generateDefaultStrategySql(builder, Arrays.asList(configPks));
        scripts.addAll(defaultScripts);
        Map<String, DynamicObject> defaultStrategyMap = selectDefaultCtrlStrategy(configPks);
        if (CollectionUtils.isEmpty(defaultStrategyMap)) {
            // If no strategy has a base data id, an empty string is returned and the
            // default-strategy statements built above are not part of the result.
            return "";
        }
        // 字段配置
        List<String> fieldConfigSql = generateSql(defaultStrategyMap.keySet(), builder, "bd_ctrlstgyfieldcfg");
        scripts.addAll(fieldConfigSql);
        // 单据视图配置
        QFilter[] filters = {new QFilter(PROP_ENTITY, "in", defaultStrategyMap.keySet())};
        // Only the view primary keys are needed here, to filter per-view strategy rows.
        List<Object> baseDataViewIds = QueryServiceHelper.queryPrimaryKeys("bd_basedataview", filters, null, -1);
        if (CollectionUtils.isEmpty(baseDataViewIds)) {
            // No views: the script holds only default-strategy and field-config statements, and no
            // log is written.
            return String.join("\n", scripts);
        }
        // 单据视图配置
        List<String> viewConfigSql = generateSql(defaultStrategyMap.keySet(), builder, "bd_basedataview");
        scripts.addAll(viewConfigSql);
        // 管控策略配置
        List<String> strategyEntitySql = generateStrategyEntitySql(baseDataViewIds, builder);
        scripts.addAll(strategyEntitySql);
        String opDes =
                ResManager.loadKDString("接口执行导出SQL成功。", "CtrlStrategyConfigService_6", SYSTEM_TYPE, new Object[0]);
        this.writOpLog("exp_sql", opDes);
        return String.join("\n", scripts);
    }

    /**
     * 生成管控策略配置表SQL
     *
     * @param baseDataViewIds 单据视图
     * @param builder         生成SQL脚本构造器
     * @return 管控策略配置表SQL
     */
    private List<String> generateStrategyEntitySql(Collection<Object> baseDataViewIds,
                                                   PreInsDataScriptBuilder builder) {
        // Every id is quoted as a string literal. For example, ids 11 and 12 give fbasedataviewid
        // in ('11','12').
        StringJoiner joiner = new StringJoiner("','","fbasedataviewid in ('","')");
        baseDataViewIds.forEach(e->joiner.add(e.toString()));
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bd_bdctrlstrtgy");
        String where = joiner.toString();
        // At the top level no parent key column is prepended, so pkName is null.
        return generateStrategyEntitySql(type, builder, where, null);
    }

    /**
     * 生成实体及其多语言表、分录表的SQL
     *
     * @param type    类型
     * @param builder 生成SQL脚本构造器
     * @param where   表过滤条件
     * @param pkName  附加查询的主键字段
     * @return 实体SQL
     */
    private List<String> generateStrategyEntitySql(DynamicObjectType type,
                                                   PreInsDataScriptBuilder builder,
                                                   String where,
                                                   String pkName) {
        List<String> scripts = new ArrayList<>(10);
        // Insert for this type's own table. When pkName is set, that parent key column is selected
        // first so child rows keep their link.
        String entrySql = genInsertSqlScript(type, builder, where, pkName);
        if (StringUtils.isNotBlank(entrySql)) {
            scripts.add(entrySql);
        }
        // The multilingual table, if the type has one, is appended after the main table's
        // statement.
        genMultilingualSql(builder, where, type, scripts);
        // Only direct entry properties; deeper levels are reached because genEntryInsertSqlScript
        // calls back into this method.
        List<DynamicObjectType> entryTypes = getEntryTypes(type);
        if (CollectionUtils.isEmpty(entryTypes)) {
            return scripts;
        }
        // Each entry level wraps the parent filter in a subquery, so nested entries are restricted
        // to rows under the selected parents.
        List<String> subEntrySql = genEntryInsertSqlScript(builder, where, type, entryTypes);
        scripts.addAll(subEntrySql);
        return scripts;
    }

    /**
     * 生成分录insert sql
     *
     * @param builder    生成SQL脚本构造器
     * @param where      主表where
     * @param type       主表类型
     * @param entryTypes 子分录集合
     * @return 管控策略配置表SQL
     */
    private List<String> genEntryInsertSqlScript(PreInsDataScriptBuilder builder, String where,
                                                 DynamicObjectType type, List<DynamicObjectType> entryTypes) {
        // The parent's own filter becomes a subquery on its key. With parent table T, key PK and
        // filter F, the entry filter is PK in (select PK from T where F).
        String pkName = type.getPrimaryKey().getAlias();
        where = pkName + " in (select " + pkName + " from " + type.getAlias() + " where " + where + ")";
        List<String> scripts = new ArrayList<>(10);
        for (DynamicObjectType entryDt : entryTypes) {
            // The parent key name is passed so each entry insert also selects the column that ties
            // it to its parent.
            List<String> entrySqlList = generateStrategyEntitySql(entryDt, builder, where, pkName);
            scripts.addAll(entrySqlList);
        }
        return scripts;
    }

    /**
     * 生成按基础资料过滤的配置表SQL
     *
     * @param entities 实体主键集合
     * @param builder  生成SQL脚本构造器
     * @param entity   实体标识
     * @return 配置表SQL
     */
    private List<String> generateSql(Collection<String> entities, PreInsDataScriptBuilder builder, String entity) {
        // The ids are pre-joined as one element, so the empty delimiter adds nothing. Ids 100 and
        // 200 give fbasedataid in ('100','200').
        StringJoiner joiner = new StringJoiner("", "fbasedataid in ('", "')");
        joiner.add(String.join("','", entities));
        String where = joiner.toString();
        // Unlike generateStrategyEntitySql, only the main and multilingual tables are scripted
        // here, not entry tables.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String mainTableSql = genInsertSqlScript(type, builder, where, null);
        List<String> scripts = new ArrayList<>(10);
        if (StringUtils.isNotBlank(mainTableSql)) {
            scripts.add(mainTableSql);
        }
        genMultilingualSql(builder, where, type, scripts);
        return scripts;
    }

    /**
     * 生成多语类型的sql
     *
     * @param builder 生成SQL脚本构造器
     * @param where   where条件
     * @param type    实体类型
     * @param scripts sql
     */
    private void genMultilingualSql(PreInsDataScriptBuilder builder, String where, DynamicObjectType type,
                                    List<String> scripts) {
        // Returns without adding anything when the type has no multilingual property.
        DynamicObjectType dt = genMultilingualType(type);
        if (null == dt) {
            return;
        }
        // The locale table has no base data column, so rows are picked by the main table's key
        // through a subquery on the main table's own filter.
        String pkName = type.getPrimaryKey().getAlias();
        where = pkName + " in (select " + pkName + " from " + type.getAlias() + " where " + where + ")";
        // The main key is added as a selected column so the locale rows keep their link to the
        // main row.
        String multilingualTableSql = genInsertSqlScript(dt, builder, where, pkName);
        if (StringUtils.isNotBlank(multilingualTableSql)) {
            scripts.add(multilingualTableSql);
        }
    }

    /**
     * 构造默认管控策略SQL
     *
     * @param builder 生成SQL脚本构造器
     * @param pks     默认管控策略主键
     * @return 默认管控策略SQL
     */
    private List<String> generateDefaultStrategySql(PreInsDataScriptBuilder builder, Collection<?> pks) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
        // When the key property is neither varchar nor long, the filter is an empty string.
        String where = genWhereCondition(pks, type.getPrimaryKey());
        List<String> scripts = new ArrayList<>(10);
        String mainTableSql = genInsertSqlScript(type, builder, where, null);
        if (StringUtils.isNotBlank(mainTableSql)) {
            scripts.add(mainTableSql);
        }
        // 获取多语言实体类型
        String multilingualTableSql = genMultilingualTableSql(type, builder, where);
        if (StringUtils.isNotBlank(multilingualTableSql)) {
            scripts.add(multilingualTableSql);
        }
        return scripts;
    }

    /**
     * 构造多语言类型SQL
     *
     * @param type    默认管控策略类型
     * @param builder 生成SQL脚本构造器
     * @param where   where条件
     * @return 默认管控策略多语言类型SQL
     */
    private String genMultilingualTableSql(DynamicObjectType type, PreInsDataScriptBuilder builder, String where) {
        DynamicObjectType dt = genMultilingualType(type);
        if (null == dt) {
            return null;
        }
        String pkName = type.getPrimaryKey().getAlias();
        return genInsertSqlScript(dt, builder, where, pkName);
    }

    /**
     * 获取多语言实体信息
     *
     * @param type 默认管控策略类型
     * @return 多语言实体信息
     */
    private DynamicObjectType genMultilingualType(DynamicObjectType type) {
        // Only the first multilingual property found is used; its collection item type describes
        // the locale table.
        DataEntityPropertyCollection properties = type.getProperties();
        DynamicLocaleProperty mulProp = null;
        for (IDataEntityProperty property : properties) {
            if (property instanceof DynamicLocaleProperty) {
                mulProp = (DynamicLocaleProperty) property;
                break;
            }
        }
        return null == mulProp ? null : mulProp.getDynamicCollectionItemPropertyType();
    }

    /**
     * 获取所有分录类型
     *
     * @param type 默认管控策略类型
     * @return 所有分录类型
     */
    private List<DynamicObjectType> getEntryTypes(DynamicObjectType type) {
        // Collects the item types of direct entry properties only, in property order.
        DataEntityPropertyCollection properties = type.getProperties();
        List<DynamicObjectType> entryTypes = new ArrayList<>(properties.size());
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                entryTypes.add(((EntryProp) property).getDynamicCollectionItemPropertyType());
            }
        }
        return entryTypes;
    }

    /**
     * 生成insert sql
     *
     * @param type        实体类型
     * @param builder     生成SQL脚本构造器
     * @param where       where条件
     * @param customField 分录主键
     * @return insert sql script
     */
    private String genInsertSqlScript(DynamicObjectType type, PreInsDataScriptBuilder builder, String where,
                                      String customField) {
        // Builds the column list from the type's properties and lets the builder produce an insert
        // script for rows matching the filter.
        DataEntityPropertyCollection properties = type.getProperties();
        // Insertion order keeps the extra parent-key column first, and a property alias equal to
        // it is not listed twice.
        Set<String> selectFields = new LinkedHashSet<>(properties.size() + 1);
        if (!StringUtils.isBlank(customField)) {
            selectFields.add(customField);
        }
        for (IDataEntityProperty property : properties) {
            String alias = property.getAlias();
            // Properties without an alias or marked as ignored by the database have no column, so
            // they are left out of the select.
            if (StringUtils.isBlank(alias) || property.isDbIgnore()) {
                continue;
            }
            selectFields.add(alias);
        }
        String fields = String.join(",", selectFields);
        Map<String, Object> sqlScript =
                builder.genInsertSQLScript(DBRoute.basedata, type.getAlias(), fields, where, null, null);
        // Only the "sql" entry of the builder's result is used; a null result becomes null, which
        // callers skip.
        return null == sqlScript ? null : (String)sqlScript.get("sql");
    }

    /**
     * 生成where条件
     *
     * @param pks    主键集合
     * @param pkProp 已知pk属性
     * @return where条件
     */
    private String genWhereCondition(Collection<?> pks, ISimpleProperty pkProp) {
        // Empty key collections give an empty filter string.
        String where = "";
        if (CollectionUtils.isEmpty(pks)) {
            return where;
        }
        String pkName = pkProp.getAlias();
        // String keys are quoted and numeric keys are not: for key alias PK, values 1 and 2 give
        // PK in ('1','2') as varchar and PK in (1,2) as long.
        if (pkProp instanceof VarcharProp) {
            StringJoiner joiner = new StringJoiner("','", "('", "')");
            pks.forEach(e->joiner.add(e.toString()));
            where = pkName + " in " + joiner.toString();
        } else if (pkProp instanceof LongProp) {
            StringJoiner joiner = new StringJoiner(",","(",")");
            pks.forEach(e->joiner.add(e.toString()));
            where = pkName + " in " + joiner.toString();
        }
        return where;
    }

    /**
     * 导入管控策略配置
     *
     * @param config 管控策略配置
     */
    public void importStrategyObjConfig(Map<String, Collection<DynamicObject>> config) {
        // Imports object collections such as those produced by exportStrategyConfig. The
        // administrator check runs before the transaction opens.
        isAdminValidate();
        // Joins an existing transaction or starts one, so the four saves commit or roll back
        // together.
        try (TXHandle tx = TX.required()) {
            try {
                // 导入默认策略
                Collection<DynamicObject> strategies = config.get("bd_bddefctrlstrtgy");
                saveImportData(strategies, "bd_bddefctrlstrtgy");
                // 导入字段配置
                Collection<DynamicObject> fields = config.get("bd_ctrlstgyfieldcfg");
                saveImportData(fields, "bd_ctrlstgyfieldcfg");
                // 导入单据视图配置
                Collection<DynamicObject> views = config.get("bd_basedataview");
                saveImportData(views, "bd_basedataview");
                // 导入管控策略配置
                Collection<DynamicObject> strategyEntities = config.get("bd_bdctrlstrtgy");
                saveImportData(strategyEntities, "bd_bdctrlstrtgy");
                //记录操作日志
                String opDes =
                        ResManager.loadKDString("接口执行导入管控配置成功。", "CtrlStrategyConfigService_13", SYSTEM_TYPE, new Object[0]);
                this.writOpLog("imp_json", opDes);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("导入管控策略配置信息失败.", e);
                String msg = ResManager.loadKDString("导入管控策略配置信息失败，请检查数据。", "CtrlStrategyConfigService_0", SYSTEM_TYPE,
                        new Object[0]);
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    /**
     * 导入管控策略配置
     *
     * @param config 管控策略配置
     */
    public void importStrategyConfig(Map<String, String> config) {
        // JSON counterpart of importStrategyObjConfig, taking the strings produced by
        // exportStrategyConfigOnMap.
        isAdminValidate();
        try (TXHandle tx = TX.required()) {
            try {
                // 导入默认策略
                String configJson = config.get("bd_bddefctrlstrtgy");
                // A null or blank JSON entry deserializes to an empty list, so that group is
                // skipped.
                saveImportData(configJson, "bd_bddefctrlstrtgy");
                // 导入字段配置
                String fieldJson = config.get("bd_ctrlstgyfieldcfg");
                saveImportData(fieldJson, "bd_ctrlstgyfieldcfg");
                // 导入单据视图配置
                String viewJson = config.get("bd_basedataview");
                saveImportData(viewJson, "bd_basedataview");
                // 导入管控策略配置
                String strategyJson = config.get("bd_bdctrlstrtgy");
                saveImportData(strategyJson, "bd_bdctrlstrtgy");
                //记录操作日志
                String opDes =
                        ResManager.loadKDString("接口执行导入JSON成功。", "CtrlStrategyConfigService_4", SYSTEM_TYPE, new Object[0]);
                this.writOpLog("imp_json", opDes);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("导入管控策略配置信息失败.", e);
                String msg = ResManager.loadKDString("导入管控策略配置信息失败，请检查数据。", "CtrlStrategyConfigService_0", SYSTEM_TYPE,
                        new Object[0]);
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    /**
     * 保存导入的数据
     *
     * @param configJson 配置信息
     * @param entity     实体标识
     */
    private void saveImportData(String configJson, String entity) {
        // The type comes from entity metadata and must match the one used when the JSON was
        // serialized.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> configs = deserialize(configJson, type);
        saveImportData(configs, entity);
    }

    /**
     * 保存导入的数据
     *
     * @param configs 配置信息
     * @param entity  实体标识
     */
    private void saveImportData(Collection<DynamicObject> configs, String entity) {
        // Null or empty input does nothing: no delete, no save and no cache clear.
        if (CollectionUtils.isEmpty(configs)) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> dataIds = new ArrayList<>(configs.size());
        List<DynamicObject> clones = new ArrayList<>(configs.size());
        // Each imported object is cloned and saved as the clone, rather than saving the given
        // object.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        String pkName = type.getPrimaryKey().getName();
        Iterator<DynamicObject> iterator = configs.iterator();
        while (iterator.hasNext()) {
            DynamicObject config = iterator.next();
            // The source primary key is set on the clone explicitly, so the save writes the same
            // key that the delete below removes.
            DynamicObject clone = (DynamicObject)cloneUtils.clone(config);
            Object pk = config.getPkValue();
            clone.set(pkName, pk);
            dataIds.add(pk);
            // Entry and locale rows also get their source keys copied onto the clone, recursively.
            this.resetEntryPkValue(config, clone, type);
            clones.add(clone);
        }
        // 删除老数据
        DeleteServiceHelper.delete(type, dataIds.toArray());
        // 持久化新数据
        SaveServiceHelper.save(clones.toArray(new DynamicObject[0]));
        // 清空缓存
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        // Cached objects of this type are removed so later loadFromCache calls, including exports,
        // read the newly saved rows.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
        cacheManager.removeByDt();
    }

    /**
     * 重置分录主键
     *
     * @param config  原始对象
     * @param clone   克隆对象
     * @param type    对象类型
     */
    private void resetEntryPkValue(DynamicObject config, DynamicObject clone, DynamicObjectType type) {
        // Walks the collection properties and copies row keys from the original onto the clone for
        // each one.
        List<ICollectionProperty> collectionProperties = type.getProperties().getCollectionProperties(true);
        if (CollectionUtils.isEmpty(collectionProperties)) {
            return;
        }
        for (ICollectionProperty property : collectionProperties) {
            // Only multilingual and entry collections are handled; other collection properties
            // keep whatever keys the clone has.
            if (!((Object) property instanceof DynamicLocaleProperty) && !((Object) property instanceof EntryProp)) {
                continue;
            }
            DynamicCollectionProperty prop = (DynamicCollectionProperty) (Object) property;
            String propName = prop.getName();
            DynamicObjectCollection entryCloneColl = clone.getDynamicObjectCollection(propName);
            DynamicObjectCollection entryColl = config.getDynamicObjectCollection(propName);
            // Nothing to pair when either side is empty.
            if (CollectionUtils.isEmpty(entryColl) || CollectionUtils.isEmpty(entryCloneColl)) {
                continue;
            }
            this.setEntryPkValue(entryCloneColl, entryColl, prop.getDynamicCollectionItemPropertyType());
        }
    }

    /**
     * Pairs rows by position up to the shorter collection, copies each row's key onto the clone,
     * then recurses into that row's own nested collections.
     */
    private void setEntryPkValue(DynamicObjectCollection cloneColl, DynamicObjectCollection coll, DynamicObjectType type) {
        String pkName = type.getPrimaryKey().getName();
        for (int i = 0; i < coll.size() && i < cloneColl.size(); i++) {
            DynamicObject config = (DynamicObject)coll.get(i);
            DynamicObject clone = (DynamicObject)cloneColl.get(i);
            clone.set(pkName, config.getPkValue());
            this.resetEntryPkValue(config, clone, type);
        }
    }

    /**
     * json反序列化
     *
     * @param configJson 配置信息
     * @param type       类型
     * @return 配置信息
     */
    private List<DynamicObject> deserialize(String configJson, DynamicObjectType type) {
        // Blank JSON yields an immutable empty list, which saveImportData treats as nothing to
        // import.
        if (StringUtils.isBlank(configJson)) {
            return Collections.emptyList();
        }
        // Each deserialized element is cast to DynamicObject; an element of another class would
        // throw here, inside the import's rollback handler.
        Object[] deserialize = DynamicObjectSerializeUtil.deserialize(configJson, type);
        List<DynamicObject> configs = new ArrayList<>(deserialize.length);
        for (Object v : deserialize) {
            configs.add((DynamicObject)v);
        }
        return configs;
    }

    /**
     * Builds an application log entry from the current request's user, org, language, tenant and
     * client. The business object is always bd_bddefctrlstrtgy, whichever operation ran.
     */
    private void writOpLog(String opName, String opDes) {
        RequestContext context = RequestContext.get();
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(context.getCurrUserId());
        appLogInfo.setOrgID(context.getOrgId());
        appLogInfo.setLanguage(context.getLang().name());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDes);
        appLogInfo.setBizObjID("bd_bddefctrlstrtgy");
        appLogInfo.setBizAppID(EntityMetadataCache.getBizAppNumber("bd_bddefctrlstrtgy"));
        appLogInfo.setAccountId(context.getAccountId());
        appLogInfo.setTenantId(context.getTenantId());
        // Client name and client type are both filled from the same request value.
        appLogInfo.setClientName(context.getClient());
        appLogInfo.setClientIP(context.getLoginIP());
        appLogInfo.setClientType(context.getClient());
        LogServiceHelper.addLog(appLogInfo);
    }
}
