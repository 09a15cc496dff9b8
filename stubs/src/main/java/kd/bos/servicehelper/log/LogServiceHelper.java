// Stand-in for the host platform: writes application log entries as rows of T_LOG_APPLOG (DB route "log").
package kd.bos.servicehelper.log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.api.AppLogInfo;

/** Entries are written in a transaction of their own, so they stay when the caller's work is rolled back. */
public final class LogServiceHelper {

    private static final String INSERT = "INSERT INTO T_LOG_APPLOG (FID, FUSERID, FORGID, FOPTIME, FBIZAPPID, FBIZOBJID,"
            + " FOPNAME, FOPDESCRIPTION, FCLIENTIP, FCLIENTTYPE, FCLIENTNAME, FLANGUAGE, FACCOUNTID, FTENANTID)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo info) {
        if (info != null) {
            addBatchLog(Collections.singletonList(info));
        }
    }

    public static void addBatchLog(List<AppLogInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return;
        }
        long[] ids = DB.genGlobalLongIds(infos.size());
        List<Object[]> rows = new ArrayList<>(infos.size());
        for (int i = 0; i < infos.size(); i++) {
            AppLogInfo info = infos.get(i);
            rows.add(new Object[]{ids[i], info.getUserID(), info.getOrgID(),
                    info.getOpTime() == null ? null : new Timestamp(info.getOpTime().getTime()),
                    info.getBizAppID(), info.getBizObjID(), info.getOpName(), cut(info.getOpDescription(), 4000),
                    info.getClientIP(), info.getClientType(), info.getClientName(), info.getLanguage(),
                    info.getAccountId(), info.getTenantId()});
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.executeBatch(DBRoute.log, INSERT, rows);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static String cut(String text, int length) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }
}
