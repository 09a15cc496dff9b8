package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Start;

/** The old-model repair toolkit, on the old-model tax rates of the sample (T_BD_TAXRATE). */
class BaseDataRepairServiceTest extends HostTest {

    private static final String TAX = "bd_taxrate";

    @BeforeEach
    void sampleRows() throws Exception {
        DB.execute(DBRoute.basedata, "delete from T_BD_TAXRATEExc");
        DB.execute(DBRoute.basedata, "delete from T_BD_TAXRATE_U where fdataid > 300010");
        DB.execute(DBRoute.basedata, "delete from T_BD_TAXRATE where fid > 300010");
        Start.load(Path.of("stubs/sample/data.json"));
    }

    @Test
    void dataRepairFixesMasterIdsOwnUseAndDuplicateUse() {
        BaseDataRepairService service = new BaseDataRepairService();
        assertTrue(service.checkHasDuplicateData(TAX));
        assertTrue(service.checkIsLackingOfData(TAX));

        assertTrue(service.dataRepair(TAX));

        assertFalse(service.checkHasDuplicateData(TAX));
        assertFalse(service.checkIsLackingOfData(TAX));
        // B uses its own copy of VAT 3% (300005) only; the zero rate got its master id and its creator's use
        assertEquals(List.of("300005"), rows("select fdataid from T_BD_TAXRATE_U where fuseorgid = 100003 and fdataid in (300004, 300005)"));
        assertEquals(List.of("300005"), rows("select fdataid from T_BD_TAXRATEUseReg where fuseorgid = 100003 and fdataid in (300004, 300005)"));
        assertEquals(List.of("300006"), rows("select fmasterid from T_BD_TAXRATE where fid = 300006"));
        assertEquals(List.of("100001"), rows("select fuseorgid from T_BD_TAXRATE_U where fdataid = 300006"));
    }

    @Test
    void duplicatesOfOneCreatorKeepTheEnabledRowAndMoveTheOtherToExc() {
        // two rows of one master, both created by A and used by B; the newer one is disabled
        DB.execute(DBRoute.basedata, "insert into T_BD_TAXRATE (fid, fnumber, fmasterid, fcreateorgid, fctrlstrategy, fenable)"
                + " values (300011, 'T11', 300011, 100001, '2', '1'), (300012, 'T11', 300011, 100001, '2', '0')");
        DB.execute(DBRoute.basedata, "insert into T_BD_TAXRATE_U (fdataid, fuseorgid, fcreateorgid)"
                + " values (300011, 100003, 100001), (300012, 100003, 100001)");

        new BaseDataRepairService().repairDupUseRang(TAX, List.of(COMPANY_B), List.of(300011L));

        assertEquals(List.of("300011"), rows("select fdataid from T_BD_TAXRATE_U where fdataid in (300011, 300012)"));
        assertEquals(List.of("300012|100003|100001"),
                rows("select fdataid, fuseorgid, fcreateorgid from T_BD_TAXRATEExc where fdataid in (300011, 300012)"));
    }

    @Test
    void fixExcTableRecordsAnAssignmentReplacedByTheOrgsOwnCopy() {
        BaseDataRepairService service = new BaseDataRepairService();
        assertEquals(1, service.getUnInsertExcHistory(TAX, List.of(COMPANY_B)).size());

        service.fixExcTable(TAX, List.of(COMPANY_B));

        assertEquals(List.of("300004|100003|100000"),
                rows("select fdataid, fuseorgid, fcreateorgid from T_BD_TAXRATEExc where fdataid = 300004"));
        assertEquals(List.of(), rows("select fdataid from T_BD_TAXRATE_U where fdataid = 300004 and fuseorgid = 100003"));
        assertEquals(0, service.getUnInsertExcHistory(TAX, List.of(COMPANY_B)).size());
    }

    static List<String> rows(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getString(i));
                }
                rows.add(String.join("|", values));
            }
            return rows;
        });
    }
}
