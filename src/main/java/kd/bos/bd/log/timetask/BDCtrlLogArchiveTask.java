/*
 * Scheduled task that moves expired control logs from the live tables to the archive tables in the
 * log database. The steps run in a fixed order: the log headers first, then data entries and org
 * entries found by header id, then failure details found by the org-entry ids. Each step copies
 * rows with INSERT ... SELECT and then deletes the source rows. All steps share one new
 * transaction, which is marked for rollback if any step throws.
 */
package kd.bos.bd.log.timetask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.service.BDCtrlLogService;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;

/**
 * <p>@Description: BDCtrlLogArchiveTask 管控日志归档  </p>
 */
public class BDCtrlLogArchiveTask extends AbstractTask {

    private static Log log = LogFactory.getLog(BDCtrlLogArchiveTask.class);
    /**
     * The live tables pair with archive tables by position in this list, for example T_BDLOG_LOG
     * with T_BDLOG_ARCHIVELOG, and each pair is moved with one shared column list.
     */
    private static final String TABLE_BDLOG = "T_BDLOG_LOG";
    private static final String TABLE_BDLOG_DATA = "T_BDLOG_DATAENTRY";
    private static final String TABLE_BDLOG_ORG = "T_BDLOG_ORGENTRY";
    private static final String TABLE_BDLOG_DETAIL = "T_BDLOG_FAILCAUSEDETAIL";
    private static final String TABLE_ARCHIVE = "T_BDLOG_ARCHIVELOG";
    private static final String TABLE_ARCHIVE_DATA = "T_BDLOG_ARCHIVEDATAENTRY";
    private static final String TABLE_ARCHIVE_ORG = "T_BDLOG_ARCHIVEORGENTRY";
    private static final String TABLE_ARCHIVE_DETAIL = "T_BDLOG_ARCHIVEFAILDETAIL";
    /**
     * The same string is used as the insert column list and as the select list, so columns match
     * by position. Both the live and the archive table need every column listed here.
     */
    private static final String BDLOG_FIELDS = "FID, FNUMBER, FOPERATTYPEID, FOPERATTYPENUMBER, FOPERATTYPENAME, FOPERATSOURCE, FOPERATSOURCEID, FOPERATOBJ, " +
            "FOPERATOBJNAME, FOPERATORGID, FOPERATORGNUMBER, FOPERATORGNAME, FOPERATTIME, FOPERATORID, FOPERATORNAME, FOPERATORNUMBER, FOPERATINSTRUCTION, " +
            "FCLIENTTYPE, FCLIENTIP, FARCHIVETIME, FFROMBACKUP";
    private static final String BDLOG_DATAENTRY_FIELDS = "FID, FDATAENTRYID, FDATANUMBER, FDATANAME, FCREATEORGID, FCREATEORGNUMBER, FCREATEORGNAME, " +
            "FNEWCREATEORGID, FNEWCREATEORGNUMBER, FNEWCREATEORGNAME, FCTRLSTRATEGY, FDATASTATUS, FFAILURECAUSE";
    private static final String BDLOG_ORGENTRY_FIELDS = "FID, FORGENTRYID, FORGID, FORGNUMBER, FORGNAME, FORGSTATUS, FDETAILS";
    /**
     * Failure-detail rows link by FORGENTRYID and not FID, which is why they are looked up through
     * org-entry ids.
     */
    private static final String BDLOG_DETAILENTRY_FIELDS = "FORGENTRYID, FFAILDETAILID, FFAILDATANUMBER, FFAILDATANAME, FFAILCREATEORGID, " +
            "FFAILCREATEORGNUMBER, FFAILCREATEORGNAME, FORGFAILURECAUSE";
    /**
     * These names are used in the IN filters and as the result-set column names read by
     * getNeedArchiveEntryIds.
     */
    private static final String PROP_LOG_ID = "fid";
    private static final String PROP_ENTRY_DATA_ID = "fdataentryid";
    private static final String PROP_ENTRY_ORG_ID = "forgentryid";
    private static final String PROP_ENTRY_DETAIL_ID = "ffaildetailid";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //获取需要归档的日志
        List<Long> needArchiveLogIds = BDCtrlLogService.getNeedArchiveLogIds();

        // Returns early when nothing is due, so no transaction is opened.
        if (needArchiveLogIds == null || needArchiveLogIds.isEmpty()) {
            return;
        }
        log.debug("管控日志归档-定时任务, 启动");
        long startTime = System.currentTimeMillis();
        //归档
        doArchive(needArchiveLogIds);
        long spendTime = System.currentTimeMillis() - startTime;
        log.debug("管控日志归档-定时任务, 完成所花费时长：" + spendTime);

    }

    /**
     * 归档日志
     *
     * @param archiveIds 需要归档的日志id
     */
    private void doArchive(List<Long> archiveIds) {
        // requiresNew starts a transaction of its own, so the inserts and deletes below succeed or
        // roll back together, apart from any transaction of the caller.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 业务日志
            archiveLog(TABLE_BDLOG, TABLE_ARCHIVE, BDLOG_FIELDS, PROP_LOG_ID, archiveIds);
            // 数据明细
            List<Long> needArchiveDataEntryIds = getNeedArchiveEntryIds(TABLE_BDLOG_DATA, archiveIds, PROP_LOG_ID, PROP_ENTRY_DATA_ID);
            // The data-entry move runs only when data-entry rows were found for the archived
            // headers.
            if (!CollectionUtils.isEmpty(needArchiveDataEntryIds)) {
                archiveLog(TABLE_BDLOG_DATA, TABLE_ARCHIVE_DATA, BDLOG_DATAENTRY_FIELDS, PROP_ENTRY_DATA_ID, needArchiveDataEntryIds);
            }
            // 组织明细
            List<Long> needArchiveOrgEntryIds = getNeedArchiveEntryIds(TABLE_BDLOG_ORG, archiveIds, PROP_LOG_ID, PROP_ENTRY_ORG_ID);
            if (!CollectionUtils.isEmpty(needArchiveOrgEntryIds)) {
                archiveLog(TABLE_BDLOG_ORG, TABLE_ARCHIVE_ORG, BDLOG_ORGENTRY_FIELDS, PROP_ENTRY_ORG_ID, needArchiveOrgEntryIds);
                // 失败明细
                List<Long> needArchiveDetailEntryIds = getNeedArchiveEntryIds(TABLE_BDLOG_DETAIL, needArchiveOrgEntryIds, PROP_ENTRY_ORG_ID, PROP_ENTRY_DETAIL_ID);
                if (!CollectionUtils.isEmpty(needArchiveDetailEntryIds)) {
                    archiveLog(TABLE_BDLOG_DETAIL, TABLE_ARCHIVE_DETAIL, BDLOG_DETAILENTRY_FIELDS, PROP_ENTRY_DETAIL_ID, needArchiveDetailEntryIds);
                }
            }
        } catch (Exception e) {
            // On any exception the whole run is marked for rollback and the exception is rethrown,
            // so the scheduler sees the failure and no partial move remains.
            log.error("管控日志归档-定时任务, 发生异常", e);
            txHandle.markRollback();
            throw e;
        } finally {
            // The finally block closes the handle on both the success path and the failure path.
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * The insert runs before the delete. In the other order the rows would be removed before being
     * copied.
     */
    private void archiveLog(String originTable, String targetTable, String columns, String idFieldName, List<Long> ids) {
        SqlBuilder insertSql = getInsertSql(originTable, targetTable, columns, idFieldName, ids);
        SqlBuilder deleteSql = getDeleteSql(originTable, idFieldName, ids);
        DB.execute(DBRoute.log, insertSql);
        DB.execute(DBRoute.log, deleteSql);
    }

    /**
     * 获取需要归档的表体
     *
     * @param table        表名
     * @param ids          抬头需要归档的id
     * @param idFieldName  id字段名,从此字段过滤
     * @param entryIdField 获取表体id的字段名
     * @return 需要归档的表体id
     */
    private List<Long> getNeedArchiveEntryIds(String table, List<Long> ids, String idFieldName, String entryIdField) {
        // For data entries this builds, for example, "select fdataentryid from T_BDLOG_DATAENTRY
        // where fid in (1, 2)".
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder
                .append("select ")
                .append(entryIdField)
                .append(" from ")
                .append(table)
                .append(" where ")
                .appendIn(idFieldName, ids.toArray());
        //log库
        return DB.query(DBRoute.log, sqlBuilder,
                rs -> {
                    List<Long> result = new ArrayList<>(10);
                    while (rs.next()) {
                        result.add(rs.getLong(entryIdField));
                    }
                    return result;
                });
    }

    /**
     * For log headers with ids 1 and 2 this builds "insert into T_BDLOG_ARCHIVELOG (cols) select
     * cols from T_BDLOG_LOG where fid in (1, 2)".
     */
    private SqlBuilder getInsertSql(String logTable, String archiveTable, String columns, String idFieldName, List<Long> ids) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder
                .append("insert into ")
                .append(archiveTable)
                .append(" (")
                .append(columns)
                .append(") select ")
                .append(columns)
                .append(" from ")
                .append(logTable)
                .append(" where ")
                .appendIn(idFieldName, ids.toArray());
        return sqlBuilder;
    }

    /**
     * Deletes exactly the ids that getInsertSql copied, using the same id field and list.
     */
    private SqlBuilder getDeleteSql(String table, String idFieldName, List<Long> ids) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder
                .append("delete from ")
                .append(table)
                .append(" where ")
                .appendIn(idFieldName, ids.toArray());
        return sqlBuilder;
    }
}
