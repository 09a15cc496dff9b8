/*
 * Before an upgrade SQL file runs, this hook moves the bitmap tables of base data already on the
 * new model from the old "_M" suffix to the "_bit" suffix. It reads the upgraded entity numbers
 * from the default control strategy table. For each entity it resolves the metadata, creates the
 * new table if it is absent, and copies in the rows the new table lacks from the old one. It
 * clears the relation bitmap cache only when a copy actually ran. Table names are the entity alias
 * plus a suffix, upper-cased, and every statement runs on the entity's own DB route.
 */
package kd.bos.bd.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sdk.annotation.SdkInternal;

/**
 * description: 修改基础资料位图表后缀名服务
 */
@SdkInternal
public class BaseDataAlterBitTableSuffixService implements IUpgradeService {

    private static Log LOGGER = LogFactory.getLog(BaseDataAlterBitTableSuffixService.class);

    private static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * Suffix of the source table rows are copied from; the target suffix "_bit" is written inline
     * wherever names are built.
     */
    private static final String BASE_DATA_USE_REL_TABLE_SUFFIX_OLD = "_M";

    /**
     * All three %s slots take the same table name: the existence check, the table itself and the
     * primary key name. The IF NOT EXISTS guard lets the upgrade run again without failing on a
     * table that already exists.
     */
    private static final String CREATE_TABLE_SQL_FORMAT = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') create table %s (  FORGID bigint not null, FDATA blob not null, constraint PK_%s primary key (FORGID))";

    /**
     * The slots are the new table, the old table, then the new table again. The NOT EXISTS filter
     * copies only FORGID values missing from the new table, so a rerun inserts nothing that would
     * clash with the FORGID primary key.
     */
    private static final String MIGRATE_SQL_FORMAT = "INSERT INTO %s (FORGID, FDATA) SELECT O.FORGID, O.FDATA FROM %s O WHERE NOT EXISTS(SELECT N.FORGID FROM %s N WHERE N.FORGID = O.FORGID);";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
    {
        UpgradeResult result = new UpgradeResult();
        // The result starts as a successful warning-level result; only the outer catch turns it
        // into a failure.
        result.setEl("warning");
        result.setSuccess(true);
        try
        {
            result.setLog(ResManager.loadKDString("查询所有的已经升级模型的资料。", "BaseDataAlterBitTableSuffixService_3", SYSTEM_TYPE));
            // 1. 获取已升级的新模型基础资料列表
            List<String> types = this.getNewModelBdTypes();
            // An empty or null list ends the run early with a success log and creates no tables.
            if (CollectionUtils.isEmpty(types)) {
                result.setLog(ResManager.loadKDString("无新模型基础资料，完成位图表后缀修改。",
                        "BaseDataAlterBitTableSuffixService_2", SYSTEM_TYPE));
                return result;
            }
            for (String entity : types) {
                MainEntityType dt;
                try {
                    dt = EntityMetadataCache.getDataEntityType(entity);
                } catch (KDException e) {
                    // An entity marked as upgraded whose metadata is gone is logged and skipped.
                    // Any other metadata error is rethrown, which stops the loop and lands in the
                    // outer catch.
                    LOGGER.error("获取元数据信息异常", e);
                    ErrorCode code = e.getErrorCode();
                    // 元数据不存在时跳过
                    if (BosErrorCode.metaNotFound.getCode().equals(code.getCode())) {
                        continue;
                    }
                    throw e;
                }

                // 2. 按照新位图后缀名，创建基础资料位图表
                this.createTable(dt);

                // 3. 从旧表迁移数据到新表
                boolean migrateSuccess = this.migrateData(dt);

                // 4. 清除缓存
                if (migrateSuccess) {
                    // The cache is cleared only when migrateData ran the copy, that is, when the
                    // old table existed; a freshly created empty table with no old table leaves
                    // the cache untouched.
                    BaseDataUseRelUpdateEngine.removeAllRelBitCache(entity);
                }
            }
            String msg = ResManager.loadKDString("完成【%1$s】等资料位图表后缀修改。",
                    "BaseDataAlterBitTableSuffixService_1", SYSTEM_TYPE);
            // The log lists every upgraded entity as JSON, including any skipped for missing
            // metadata.
            result.setLog(String.format(msg, JSON.toJSONString(types)));
        }
        catch (Exception e)
        {
            String errorInfo = ResManager.loadKDString("修改新模型位图表后缀异常：%1$s", "BaseDataAlterBitTableSuffixService_0", SYSTEM_TYPE);
            // Any failure, including a rethrown metadata error, marks the whole result failed and
            // carries the exception message.
            result.setErrorInfo(String.format(errorInfo, e.getMessage()));
            result.setSuccess(false);
            LOGGER.error(errorInfo, e);
        }
        return result;
    }

    /**
     * 获取已升级的新模型基础资料列表
     */
    private List<String> getNewModelBdTypes() {
        // Rows with FUPGRADESTATUS '2' are taken as the upgraded entities. Each FBASEDATAID is
        // then used directly as the entity number for the metadata lookup.
        return (List<String>) DB.query(DBRoute.base, "SELECT FBASEDATAID FROM T_BD_DEFAULTCTRLSTRATEGY WHERE FUPGRADESTATUS = '2';", rs -> {
            List<String> result = new ArrayList<>(10);
            while (rs.next()) {
                result.add(rs.getString("FBASEDATAID"));
            }
            return result;
        });
    }

    /**
     * 按照新位图后缀名，创建基础资料位图表
     * @param dt 实体元数据
     */
    private void createTable(MainEntityType dt) {
        String tableName = this.getBitTableName(dt, "_bit");
        String createBitTableSql = String.format(CREATE_TABLE_SQL_FORMAT, tableName, tableName, tableName);
        // Runs on the entity's own DB route, not on the base route used for the strategy query.
        DB.execute(DBRoute.of(dt.getDBRouteKey()), createBitTableSql);
        LOGGER.info(String.format("建表完成，实体为【%s】，表名为【%s】。", dt.getName(), tableName));
    }

    /**
     * 从旧表迁移数据到新表
     * @param dt 基础资料实体元数据
     * @return 迁移是否成功
     */
    private boolean migrateData(MainEntityType dt) {
        // 1. 检测是否存在旧表
        String currentBitTable = this.getBitTableName(dt, BASE_DATA_USE_REL_TABLE_SUFFIX_OLD);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        // Without the old table there is nothing to move; returning false also stops the caller
        // from clearing the cache.
        if (!DB.exitsTable(route, currentBitTable)) {
            return false;
        }

        // 2. 根据旧表迁移数据
        String newBitTable = this.getBitTableName(dt, "_bit");
        String migrateSql = String.format(MIGRATE_SQL_FORMAT, newBitTable, currentBitTable, newBitTable);
        DB.execute(route, migrateSql);
        LOGGER.info(String.format("实体为【%s】建表完成，新表名为【%s】，当前表名为【%s】。", dt.getName(), newBitTable, currentBitTable));
        return true;
    }

    /**
     * 获取位图表名称
     * @param dt 实体元数据
     * @param suffix 后缀
     * @return 表名
     */
    private String getBitTableName(MainEntityType dt, String suffix) {
        String tableName = dt.getAlias() + suffix;
        // For example, alias t_bd_material with suffix "_M" gives T_BD_MATERIAL_M. The same name
        // feeds the existence check, the DDL and the migration SQL.
        return tableName.toUpperCase();
    }
}
