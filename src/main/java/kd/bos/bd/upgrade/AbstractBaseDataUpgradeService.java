/*
 * Base class for upgrade services that run after an upgrade SQL script. The IUpgradeService hook
 * asks the subclass, through four abstract methods, for the entity, the base-data table, the map
 * from old use-range organizations to preset organizations, and whether the data is a tree. It
 * then hands all of these to BaseDataAutoUpgradeService.presetCtrlOrgUseRangData and returns that
 * call's UpgradeResult. Subclasses supply only these values. They may override the protected
 * overload to change the post-processing.
 */
package kd.bos.bd.upgrade;

import java.util.Map;

import kd.bos.bd.service.AbstractBaseService;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 基础资料升级类.
 * 
 */
public abstract class AbstractBaseDataUpgradeService extends AbstractBaseService implements IUpgradeService {

    private static Log LOGGER = LogFactory.getLog(AbstractBaseDataUpgradeService.class);

    /**
     * 获取数据中心类型.
     * 
     * @param ver         版本号
     * @param iteration   迭代
     * @param dbKey       db路由key
     * @param sqlFileName sql文件名称
     * @return 实体标识
     */
    public abstract String getEntityName(String ver, String iteration, String dbKey, String sqlFileName);

    /**
     * 获取基础资料表名.
     * 
     * @param ver         版本号
     * @param iteration   迭代
     * @param dbKey       db路由key
     * @param sqlFileName sql文件名称
     * @return 基础资料表名.
     */
    public abstract String getBaseDataTableName(String ver, String iteration, String dbKey, String sqlFileName);

    /**
     * 获取老数据使用范围预置组织.
     * 
     * @return 老数据使用范围预置组织.
     */
    public abstract Map<Long, Long> getPresetOrgUseRangData();

    /**
     * 获取基础资料是否是树形.
     * 
     * @return 基础资料是否是树形.
     */
    public abstract boolean isTreeType();

    /**
     * The four getters are called on every invocation, in this order, before any work starts. The
     * entity and table getters receive the same script arguments, so a subclass can choose
     * different values per version or SQL file.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String entity = this.getEntityName(ver, iteration, dbKey, sqlFileName);
        String tableName = this.getBaseDataTableName(ver, iteration, dbKey, sqlFileName);
        Map<Long, Long> dataOrgMap = this.getPresetOrgUseRangData();
        boolean isTreeType = this.isTreeType();
        return afterExecuteSqlWithResult(dbKey, entity, tableName, dataOrgMap, isTreeType);
    }

    /**
     * 预置使用范围后续处理.
     * 
     * @param dbKey       db路由key
     * @param entityName  数据中心类型
     * @param tableName   表名
     * @param dataOrgMap  老数据使用范围对应预置组织的Map信息
     * @param isTreeType  是否是树形
     * @return 执行结果
     */
    protected UpgradeResult afterExecuteSqlWithResult(
        String dbKey, String entityName, String tableName, Map<Long, Long> dataOrgMap, boolean isTreeType) {
        // A new service instance is created for each call, so no state is kept between upgrade
        // scripts.
        BaseDataAutoUpgradeService service = new BaseDataAutoUpgradeService();
        return service.presetCtrlOrgUseRangData(dbKey, entityName, tableName, dataOrgMap, isTreeType);
    }
}
