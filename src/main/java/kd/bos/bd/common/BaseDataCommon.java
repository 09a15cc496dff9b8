package kd.bos.bd.common;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: BOS主数据公用变量常量
 */
public class BaseDataCommon {

    private static final Log LOGGER = LogFactory.getLog(BaseDataCommon.class);

    /**
     * 基础资料实体要作为数据使用范围控制，需要实现该实体，默认实现 basedataview，
     * 实体定义请参考实体标识定义说明
     */
    public static final String ENTITY_BASE_DATA_VIEW = "bd_basedataview";

    /**
     * 默认管控策略实体，当基础资料没有定义对应的管控策略的时候，将使用默认的管控策略；
     * 当实体标识这与bd_basedataview(该实体标识可被定制)一致的时候，id为约定为该实体的英文标识。
     * 比如：bd_essusdreg的id应为：bd_essusdreg
     */
    public static final String ENTITY_BD_CTRL_STRATEGY = "bd_bddefctrlstrtgy";

    /**
     * 用于配置使用关系（管控策略为：使用组织被管控）的实体
     */
    public static final String ENTITY_BD_STRATEGY_ENTITY = "bd_bdctrlstrtgy";

    /**
     * 基础资料管控策略要控制的字段
     */
    public static final String ENTITY_BD_CTRL_FIELD_CON = "bd_ctrlstgyfieldcfg";

    /**
     * 主数据关系定义实体
     */
    public static final String ENTITY_BD_SOLIDIFY_MAS = "bd_rel_solidify_msg";

    /**
     * 创建组织字段
     */
    public static final String FIELD_CREATE_ORG = "createorg";

    /**
     * 主数据使用组织；主数据关联的描述管理，当 createOrg == adminOrg 时，主数据没有被更新过，
     * 没有更新过的数据写入到数据使用关系表的时候可以考虑使用异步，根据自己的实现情况来定
     */
    public static final String FIELD_ADMIN_ORG = "adminorg";

    /**
     * 基础资料管控策略字段
     */
    public static final String FIELD_CTRL_STRATEGY = "ctrlstrategy";

    /**
     * 使用组织字段
     */
    public static final String FIELD_USE_ORG = "useorg";

    /**
     * BIT信息索引字段
     */
    public static final String FIELD_BIT_INDEX = "bitindex";

    /**
     * 主数据使用范围真实场景数据索引字段
     */
    public static final String FIELD_BIT_SRC_INDEX = "srcindex";

    /**
     * BIT信息原始数据字段
     */
    public static final String FIELD_BIT_SOURCE = "sourcedata";

    /**
     * 原始创建组织字段
     */
    public static final String FIELD_SRC_ORG = "srccreateorg";

    /**
     * 主数据标准字段 id
     */
    public static final String FIELD_ID = "id";

    /**
     * 主数据标准字段 name
     */
    public static final String FIELD_NAME = "name";

    /**
     * 主数据标准字段 number
     */
    public static final String FIELD_NUMBER = "number";

    /**
     * 主数据字段，是否存在主数据版本，即是否生成了新数据（存在主数据版本的时候此字段为主数据的id）
     * 作用：1、判断是否做了分配  2、存在主数据版本：标识此组织新建/修改了数据，查询限制权限，保存清空此字段
     */
    public static final String FIELD_MASTER_ID = "masterid";

    /**
     * 主数据标准字段 isleaf
     */
    public static final String FIELD_IS_LEAF = "isleaf";

    /**
     * 主数据标准字段 longnumber
     */
    public static final String FIELD_LONG_NUMBER = "longnumber";
    /**
     * 主数据标准字段 fullname
     */
    public static final String FIELD_FULL_NAME = "fullname";

    /**
     * 主数据标准字段 parent
     */
    public static final String FIELD_PARENT = "parent";

    /**
     * 主数据标准字段 level
     */
    public static final String FIELD_LEVEL = "level";

    /**
     * 启用状态字段(1：启用, 0：禁用)
     */
    public static final String FIELD_ENABLE = "enable";

    /**
     * 主数据升级状态字段(1:初始化，2：已升级)
     */
    public static final String FIELD_UPDATE_STATUS = "upgradestatus";

    /**
     * 复制账套时，是否将此数据复制到目标账套(0:否 1：是)
     */
    public static final String FIELD_SYNC_DATA = "issyncdata";

    /**
     * 数据审核状态(A：暂存，B：已提交，C：已审核)
     */
    public static final String FIELD_CHECK_STATUS = "checkstatus";

    /**
     * 主数据数据使用范围后缀标签
     */
    public static final String SUFFIX_USE_RANGE = "_U";

    public static final String SUFFIX_USE_REG = "UseReg";

    public static final String SUFFIX_USE_EXC = "Exc";

    /**
     * 主数据管控策略--1:集团-组织被管控
     */
    public static final String CTRL_STRATEGY_CU_ASSIGN = "1";
    /**
     * 主数据管控策略--2:集团-组织自由控制
     */
    public static final String CTRL_STRATEGY_CU_FREE_ASSIGN = "2";
    /**
     * 主数据管控策略--3:组织-使用组织被管控
     */
    public static final String CTRL_STRATEGY_OU_ASSIGN = "3";
    /**
     * 主数据管控策略--4:组织-使用组织自由控制
     */
    public static final String CTRL_STRATEGY_OU_FREE_ASSIGN = "4";
    /**
     * 主数据管控策略--5:全局共享
     */
    public static final String CTRL_STRATEGY_GLOBAL_SHARE = "5";

    /**
     * 主数据管控策略--6:同账套中心下组织共享
     */
    public static final String CTRL_STRATEGY_CU_SHARE = "6";
    /**
     * 主数据管控策略--7:组织私有
     */
    public static final String CTRL_STRATEGY_PRIVATE = "7";

    /**
     * 平台当前版本
     */
    public static final String VER_DATE = "2021-11-18";

    /**
     * 平台当前版本号
     */
    public static final String VER_NUMBER = "6.0";

    /**
     * SQL 批量查询参数分隔符
     */
    public static final char SQL_PARAM_SEPARATOR = ',';
    public static final String SQL_PARAM_PLACEHOLDER = "?";

    /**
     * 批量查询阈值
     */
    public static final Integer BATCH_MAX = 1000;

    public static int getBatchMax() {
        String batchProp = System.getProperty("bd_ser_batch_max");
        if (StringUtils.isBlank(batchProp)) {
            return BATCH_MAX;
        }
        try {
            return Integer.parseInt(batchProp);
        } catch (NumberFormatException e) {
            LOGGER.info("ignore exception");
        }
        return BATCH_MAX;
    }

    /**
     * BIT系统参数数据变更缓存更新锁 Key 头
     */
    public static final String BIT_CACHE_UPDATE_LOCK_KEY = "bd_cache_update";

    /**
     * 基础资料使用表后缀
     */
    public static final String BASE_DATA_USE_REL_TABLE_SUFFIX = "_bit";

    /**
     * 基础资料数据升级标志为已升级
     */
    public static final String UPDATE_STATUS_UPDATE = "2";

    /**
     * 主数据状态
     * 状态为空，且使用范围等于创建组织，则显示为系统默认。根据下次快照的确定状态
     */
    public static final String SUBMIT_WITH_NEW_DATA = "new_submit";

    /**
     * 数据导入配置key标识
     */
    public static final String IMPORT_TYPE_KEY = "importtype";

    /**
     * 数据导入配置
     */
    public static final String IMPORT_DATA_PROP = "importprop";

    /**
     * 上次导入为新增类型
     */
    public static final String IMPORT_TYPE_NEW = "new";

    /**
     * 上次导入类型为覆盖导入类型
     */
    public static final String IMPORT_TYPE_OVERRIDE = "override";

    /**
     * 上次导入数据为覆盖数据并新增功能
     */
    public static final String IMPORT_TYPE_OVERRIDE_NEW = "overridenew";

    public static final String CACHE_IS_COMMON_SEARCH = "bd_list_common_search";
    public static final String CACHE_COMMON_SEARCH_FILTER = "bd_list_common_search_filter";

    public static final String CACHE_USE_FILTER_DEFAULT = "bd_use_filter_default";

    public static final String CACHE_RM_DEFAULT_SUCCESS = "bd_rm_default_success";

    /**
     * 生成按实体与账套区分的统一锁 Key
     *
     * @param entity 实体标识
     * @return 锁 Key
     */
    public static String getBaseDataUnifiedLockKey(String entity) {
        return String.format("bd_%s_%s", entity, RequestContext.get().getAccountId());
    }
}
