/*
 * Saves control logs and looks up which logs are due for archiving or for cleanup. saveLog turns
 * each BDCtrlLog into a "bd_log" dynamic object, with data-entry rows and org-entry rows, and org
 * rows that can hold nested failure-cause rows; it then saves all of them in one batch "save"
 * operation. The two query methods read the log database. getNeedArchiveLogIds returns ids from
 * the live log table whose archive time has passed, and BDCtrlLogArchiveTask uses them.
 * getNeedArchiveCleanLogIds returns ids from the archive table whose archive time is more than 30
 * days old, and BDCtrlLogArchiveCleanTask uses them.
 */
package kd.bos.bd.log.service;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bd.log.pojo.BDCtrlLog;
import kd.bos.bd.log.pojo.BDCtrlLogDataEntry;
import kd.bos.bd.log.pojo.BDCtrlLogFailCause;
import kd.bos.bd.log.pojo.BDCtrlLogOrgEntry;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang.time.DateUtils;

/**
 * <p>@Description: BDCtrlLogService 管控日志服务类  </p>
 */
public class BDCtrlLogService {

    /**
     * Only the catch block in saveLog writes to this logger, when the batch save throws.
     */
    private static final Log LOGGER = LogFactory.getLog(BDCtrlLogService.class);

    /**
     * All members are static, so the class is never instantiated.
     */
    private BDCtrlLogService() {
    }

    /**
     * 【保存管控日志数据】
     *
     * @param bdCtrlLogs 需保存的bdCtrlLog集合
     */
    public static void saveLog(List<BDCtrlLog> bdCtrlLogs) {
        // 保存管控日志
        DynamicObject[] bdLogs = new DynamicObject[bdCtrlLogs.size()];
        // An index loop is used so that the log at position i of the input fills slot i of bdLogs.
        // An empty input list still reaches the save call, with an empty array.
        for (int i = 0; i < bdCtrlLogs.size(); i++) {
            BDCtrlLog bdCtrlLog = bdCtrlLogs.get(i);
            // Each input log gets its own new "bd_log" object. Every key set below must exist as a
            // property of that entity, or set fails at runtime.
            DynamicObject bdLog = BusinessDataServiceHelper.newDynamicObject("bd_log");
            // 管控日志信息
            bdLog.set("number", bdCtrlLog.getNumber());
            bdLog.set("operattype", bdCtrlLog.getOperateTypeId());
            bdLog.set("operattypenumber", bdCtrlLog.getOperateTypeNumber());
            bdLog.set("operatsource", bdCtrlLog.getOperateSource());
            bdLog.set("operatsourceid", bdCtrlLog.getOperateSourceId());
            bdLog.set("operattypename", bdCtrlLog.getOperateTypeName());
            bdLog.set("operatobj", bdCtrlLog.getOperateObj());
            bdLog.set("operatobjname", bdCtrlLog.getOperateObjName());
            bdLog.set("operatorg", bdCtrlLog.getOperateOrgId());
            bdLog.set("operatorgnumber", bdCtrlLog.getOperateOrgNumber());
            bdLog.set("operatorgname", bdCtrlLog.getOperateOrgName());
            bdLog.set("operattime", bdCtrlLog.getOperateTime());
            bdLog.set("operator", bdCtrlLog.getOperatorId());
            bdLog.set("operatorname", bdCtrlLog.getOperatorName());
            bdLog.set("operatornumber", bdCtrlLog.getOperatorNumber());
            bdLog.set("operatinstruction", bdCtrlLog.getOperateInstruction());
            // The archive query selects rows with farchivetime earlier than the current date. In
            // SQL a NULL archive time never satisfies "<", so a log saved without an archive time
            // is never picked for archiving.
            bdLog.set("archivetime", bdCtrlLog.getArchiveTime());
            bdLog.set("frombackup", bdCtrlLog.isFromBackup());
            bdLog.set("clienttype", bdCtrlLog.getClientType());
            bdLog.set("clientip", bdCtrlLog.getClientIP());
            // 组装数据明细行对应的DynamicObjectCollection
            DynamicObjectCollection dataEntryDoc = bdLog.getDynamicObjectCollection("dataentry");
            // Each data entry becomes one row of the "dataentry" collection.
            for (BDCtrlLogDataEntry bdCtrlLogDataEntry : bdCtrlLog.getBdCtrlLogDataList()) {
                // The row is created from the collection's own row type, so its keys follow the
                // entry schema and not the header schema.
                DynamicObject dataEntry = new DynamicObject(dataEntryDoc.getDynamicObjectType());
                dataEntry.set("datanumber", bdCtrlLogDataEntry.getDataNumber());
                dataEntry.set("dataname", bdCtrlLogDataEntry.getDataName());
                dataEntry.set("createorg", bdCtrlLogDataEntry.getCreateOrgId());
                dataEntry.set("createorgnumber", bdCtrlLogDataEntry.getCreateOrgNumber());
                dataEntry.set("createorgname", bdCtrlLogDataEntry.getCreateOrgName());
                dataEntry.set("newcreateorg", bdCtrlLogDataEntry.getNewCreateOrgId());
                dataEntry.set("newcreateorgnumber", bdCtrlLogDataEntry.getNewCreateOrgNumber());
                dataEntry.set("newcreateorgname", bdCtrlLogDataEntry.getNewCreateOrgName());
                dataEntry.set("ctrlstrategy", bdCtrlLogDataEntry.getCtrlStrategy());
                dataEntry.set("datastatus", bdCtrlLogDataEntry.getDataStatus());
                dataEntry.set("failurecause", bdCtrlLogDataEntry.getFailureCause());
                dataEntryDoc.add(dataEntry);
            }
            // Writes the filled collection back under the same key it was read from.
            bdLog.set("dataentry", dataEntryDoc);
            // 组装组织明细行对应的DynamicObjectCollection
            DynamicObjectCollection orgEntryDoc = bdLog.getDynamicObjectCollection("orgentry");
            for (BDCtrlLogOrgEntry bdCtrlLogOrg : bdCtrlLog.getBdCtrlLogOrgList()) {
                DynamicObject orgEntry = new DynamicObject(orgEntryDoc.getDynamicObjectType());
                orgEntry.set("org", bdCtrlLogOrg.getOrgId());
                orgEntry.set("orgnumber", bdCtrlLogOrg.getOrgNumber());
                orgEntry.set("orgname", bdCtrlLogOrg.getOrgName());
                orgEntry.set("orgstatus", bdCtrlLogOrg.getOrgStatus());
                orgEntry.set("details", bdCtrlLogOrg.getDetails());
                // Failure causes form a sub-entry that is nested under each org row, not under the
                // log header.
                DynamicObjectCollection failureCauseDetailEntryDoc = orgEntry.getDynamicObjectCollection("failurecausedetail");
                // A null or empty failure-cause list skips this loop, and the org row keeps an
                // empty sub-entry.
                if (!CollectionUtils.isEmpty(bdCtrlLogOrg.getBdCtrlBDCtrlLogFailCauseList())) {
                    for (BDCtrlLogFailCause bdCtrlLogFail : bdCtrlLogOrg.getBdCtrlBDCtrlLogFailCauseList()) {
                        DynamicObject failEntry = new DynamicObject(failureCauseDetailEntryDoc.getDynamicObjectType());
                        failEntry.set("faildatanumber", bdCtrlLogFail.getFailDataNumber());
                        failEntry.set("faildataname", bdCtrlLogFail.getFailDataName());
                        failEntry.set("failcreateorg", bdCtrlLogFail.getFailCreateOrgId());
                        failEntry.set("failcreateorgnumber", bdCtrlLogFail.getFailCreateOrgNumber());
                        failEntry.set("failcreateorgname", bdCtrlLogFail.getFailCreateOrgName());
                        failEntry.set("orgfailurecause", bdCtrlLogFail.getOrgFailureCause());
                        failureCauseDetailEntryDoc.add(failEntry);
                    }
                }
                // The collection is written back only when at least one failure row was added.
                if (!failureCauseDetailEntryDoc.isEmpty()) {
                    orgEntry.set("failurecausedetail", failureCauseDetailEntryDoc);
                }
                orgEntryDoc.add(orgEntry);
            }
            bdLog.set("orgentry", orgEntryDoc);
            // 将DynamicObject对象加入待保存的bdLogs内
            bdLogs[i] = bdLog;

        }
        // 保存;
        try {
            // One operation saves every log in the batch. Any exception is logged and not
            // rethrown, so saveLog returns normally whether or not the save succeeded.
            OperationServiceHelper.executeOperate("save", "bd_log", bdLogs, OperateOption.create());
        } catch (Exception e) {
            LOGGER.error("BDCtrlLogService saveLog:", e);
        }
    }

    /**
     * 获取需要归档的日志
     *
     * @return 需要归档的日志ids
     */
    public static List<Long> getNeedArchiveLogIds() {
        // 获取当前日期
        Date curentDate = new Date();
        // The current time is bound as a DATE parameter. For example, a log with an archive time
        // of yesterday is returned when the task runs today. The parameter name does not matter
        // here, because it binds to the single positional "?".
        SqlParameter sqlParameter = new SqlParameter(":farchivetime", Types.DATE, curentDate);
        // farchivetime is selected, but only fid is read from each row.
        String sql = "select fid, farchivetime from t_bdlog_log where farchivetime < ?";
        //log库
        return DB.query(DBRoute.log, sql,
                new SqlParameter[]{sqlParameter}, rs -> {
                    // 16 is only a starting capacity; the list grows to hold every matching id.
                    List<Long> result = new ArrayList<>(16);
                    while (rs.next()){
                        Long id = rs.getLong("fid");
                        result.add(id);
                    }
                    return result;
                });
    }

    /**
     * 获取需要归档清理的日志
     *
     * @return 需要归档清理的日志ids
     */
    public static List<Long> getNeedArchiveCleanLogIds() {
        // 获取前30天的日期
        Date cleanDate = DateUtils.addDays(new Date(), -30);
        // The cutoff is now minus 30 days. Run on the 31st of a month, it selects archived logs
        // whose archive time is before the 1st.
        SqlParameter sqlParameter = new SqlParameter(":farchivetime", Types.DATE, cleanDate);
        // Reads the archive header table, which BDCtrlLogArchiveTask fills, and not the live log
        // table.
        String sql = "select fid, farchivetime from t_bdlog_archivelog where farchivetime < ?";
        //log库
        return DB.query(DBRoute.log, sql,
                new SqlParameter[]{sqlParameter}, rs -> {
                    List<Long> result = new ArrayList<>(16);
                    while (rs.next()){
                        Long id = rs.getLong("fid");
                        result.add(id);
                    }
                    return result;
                });
    }

}
