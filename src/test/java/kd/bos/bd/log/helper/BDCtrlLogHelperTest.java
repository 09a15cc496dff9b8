package kd.bos.bd.log.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.host.Start;
import kd.bos.mq.StandInMQ;

/** Control logs go through the MQ to bd_log rows. */
class BDCtrlLogHelperTest extends HostTest {

    /** The rows of sql, each as its columns joined with "|". */
    static List<String> rows(String sql) {
        return DB.query(DBRoute.log, sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(String.valueOf(rs.getObject(i)));
                }
                rows.add(String.join("|", row));
            }
            return rows;
        });
    }

    @Test
    void assignLogIsSavedWithItsDataOrgAndFailureRows() {
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.API);
        BDCtrlLogHelper.saveAssignLog(MATERIAL, GROUP, List.of(BOLT, NUT), List.of(COMPANY_B, COMPANY_A),
                Map.of(NUT, Map.of(COMPANY_A, "refused")), "note");

        assertEquals("ack", StandInMQ.lastDelivery("kd.base.bd.bdctrl.bdctrllog_queue").outcome());
        assertEquals(List.of("4|G|note"), rows("select FOPERATSOURCE, FOPERATORGNUMBER, FOPERATINSTRUCTION"
                + " from T_BDLOG_LOG where FOPERATTYPENUMBER = 'assign' and FOPERATOBJ = 'bd_material'"));
        assertEquals(List.of("M001|G", "M002|G"), rows("select FDATANUMBER, FCREATEORGNUMBER from T_BDLOG_DATAENTRY"
                + " d join T_BDLOG_LOG l on l.FID = d.FID where l.FOPERATOBJ = 'bd_material' order by FSEQ"));
        assertEquals(List.of("B|1|null|null", "A|0|1条失败|M002 refused"), rows("select o.FORGNUMBER, o.FORGSTATUS,"
                + " o.FDETAILS, f.FFAILDATANUMBER || ' ' || f.FORGFAILURECAUSE from T_BDLOG_ORGENTRY o"
                + " join T_BDLOG_LOG l on l.FID = o.FID left join T_BDLOG_FAILCAUSEDETAIL f"
                + " on f.FORGENTRYID = o.FORGENTRYID where l.FOPERATOBJ = 'bd_material' order by o.FSEQ"));
    }

    @Test
    void assignWithoutSourceIsLoggedAsOther() {
        BDCtrlLogHelper.saveAssignLogNoSource("bd_t5part", GROUP, List.of(210001L), List.of(COMPANY_B), Map.of(), null);

        assertEquals(List.of("0"), rows("select FOPERATSOURCE from T_BDLOG_LOG where FOPERATOBJ = 'bd_t5part'"));
    }

    @Test
    void failuresOfOtherMasterIdDataCarryTheMasterNumber() throws Exception {
        Start.load(Path.of("src/test/resources/log/master.json"));
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.API);
        BDCtrlLogHelper.saveAssignLog("t4_mat_org", COMPANY_A, List.of(300001L), List.of(PLANT_A1),
                Map.of(300001L, Map.of(PLANT_A1, "refused")), null);
        CancelAssignResult done = new CancelAssignResult();
        done.setDataId(300001L);
        done.setSuccess(true);
        CancelAssignResult failed = new CancelAssignResult();
        failed.setDataId(300001L);
        failed.setOrgIds(List.of(COMPANY_B));
        BDCtrlLogHelper.saveCancelAssignLog("t4_mat_org", List.of(300001L), List.of(PLANT_A1, COMPANY_B),
                List.of(done, failed), null);

        assertEquals(List.of("assign|M001|Bolt", "unassign|M001|Bolt"), rows("select l.FOPERATTYPENUMBER,"
                + " f.FFAILDATANUMBER, f.FFAILDATANAME from T_BDLOG_FAILCAUSEDETAIL f join T_BDLOG_ORGENTRY o"
                + " on o.FORGENTRYID = f.FORGENTRYID join T_BDLOG_LOG l on l.FID = o.FID"
                + " where l.FOPERATOBJ = 't4_mat_org' order by l.FOPERATTYPENUMBER"));
    }
}
