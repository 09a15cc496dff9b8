package kd.bos.bd.log.timetask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.enums.BDCtrlOperateType;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Control logs past their archive time are archived, archived logs older than 30 days purged. */
class BDCtrlLogArchiveTaskTest extends HostTest {

    private static final String[] TABLES = {"T_BDLOG_LOG", "T_BDLOG_DATAENTRY", "T_BDLOG_ORGENTRY",
        "T_BDLOG_FAILCAUSEDETAIL", "T_BDLOG_ARCHIVELOG", "T_BDLOG_ARCHIVEDATAENTRY", "T_BDLOG_ARCHIVEORGENTRY",
        "T_BDLOG_ARCHIVEFAILDETAIL"};

    @BeforeEach
    void noLogs() {
        for (String table : TABLES) {
            DB.execute(DBRoute.log, "delete from " + table);
        }
    }

    /** An assign log (2 data, 2 orgs, 1 failure) kept assignDays, a manage-right log (1 data) kept rightDays. */
    private static void writeLogs(int assignDays, int rightDays) {
        retain(BDCtrlOperateType.ASSIGN, assignDays);
        retain(BDCtrlOperateType.ORGPERMCHANGE, rightDays);
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.API);
        BDCtrlLogHelper.saveAssignLog(MATERIAL, GROUP, List.of(BOLT, NUT), List.of(COMPANY_B, COMPANY_A),
                Map.of(NUT, Map.of(COMPANY_A, "refused")), null);
        BDCtrlLogHelper.saveChangeManageRightLog(MATERIAL, List.of(BOLT), GROUP, COMPANY_A);
    }

    private static void retain(BDCtrlOperateType type, int days) {
        DB.execute(DBRoute.log, "merge into T_BDLOG_OPTYPE (FID, FNUMBER, FARCHIVERETAINDAYS) values (?, ?, ?)",
                new Object[]{type.getId(), type.getNumber(), days});
    }

    /** The row count of each table, in the order of TABLES. */
    private static List<Integer> counts() {
        List<Integer> counts = new ArrayList<>();
        for (String table : TABLES) {
            counts.add(DB.query(DBRoute.log, "select count(*) from " + table, rs -> rs.next() ? rs.getInt(1) : 0));
        }
        return counts;
    }

    private static String types(String table) {
        return DB.query(DBRoute.log, "select FOPERATTYPENUMBER from " + table, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void logsPastTheirArchiveTimeMoveToTheArchive() {
        writeLogs(-1, 90);
        new BDCtrlLogArchiveTask().execute(RequestContext.get(), Map.of());

        assertEquals(List.of(1, 1, 0, 0, 1, 2, 2, 1), counts());
        assertEquals("orgpermchange", types("T_BDLOG_LOG"));
        assertEquals("assign", types("T_BDLOG_ARCHIVELOG"));
    }

    @Test
    void archivedLogsOlderThanThirtyDaysArePurged() {
        writeLogs(-31, -29);
        new BDCtrlLogArchiveTask().execute(RequestContext.get(), Map.of());
        new BDCtrlLogArchiveCleanTask().execute(RequestContext.get(), Map.of());

        assertEquals(List.of(0, 0, 0, 0, 1, 1, 0, 0), counts());
        assertEquals("orgpermchange", types("T_BDLOG_ARCHIVELOG"));
    }
}
