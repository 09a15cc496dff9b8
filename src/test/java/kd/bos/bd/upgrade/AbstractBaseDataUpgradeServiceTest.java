package kd.bos.bd.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

/** The hook run after an upgrade script presets use ranges (old model) or bit indexes and bitmaps (new model). */
class AbstractBaseDataUpgradeServiceTest extends HostTest {

    @Test
    void oldModelGetsThePresetUseRangeAndTheCuShareOfSubordinateCus() {
        UpgradeResult result = hook("bd_t5gear", "T_BD_T5GEAR", new HashMap<>(Map.of(220002L, COMPANY_B, 220003L, GROUP)))
                .afterExecuteSqlWithResult("6.0", "1", "basedata", "bd_t5gear.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Bevel gear is preset for B; the hub gear, shared by G's CUs, reaches B too; nothing is written twice.
        assertEquals("220001:100000,220001:100001,220002:100001,220002:100003,220003:100000,220003:100001,220003:100003",
                row("select listagg(fdataid || ':' || fuseorgid, ',') within group (order by fdataid, fuseorgid) from T_BD_T5GEAR_U"));
    }

    @Test
    void newModelDataGetsABitIndexAndItsCreateOrgsBitAndSolidifiedRow() throws Exception {
        DB.execute(DBRoute.basedata, "insert into T_BD_T5PART (fid, fnumber, fmasterid, fcreateorgid, fctrlstrategy, fstatus,"
                + " fbitindex) values (210004, 'P004', 210004, 100003, '2', 'C', 0)");

        UpgradeResult result = hook("bd_t5part", "T_BD_T5PART", null).afterExecuteSqlWithResult("6.0", "1", "basedata", "p.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertEquals("4", row("select fbitindex from T_BD_T5PART where fid = 210004"));
        assertEquals(List.of(4), bits("bd_t5part", COMPANY_B));
        assertEquals("4", row("select fbitindex from T_BD_T5PARTUSE where fuseorgid = 100003"));
    }

    @Test
    void aScriptWithoutEntityFails() {
        assertFalse(hook("", "T_BD_T5GEAR", null).afterExecuteSqlWithResult("6.0", "1", "basedata", "x.sql").isSuccess());
    }

    private static AbstractBaseDataUpgradeService hook(String entity, String table, Map<Long, Long> preset) {
        return new AbstractBaseDataUpgradeService() {
            @Override
            public String getEntityName(String ver, String iteration, String dbKey, String sqlFileName) {
                return entity;
            }

            @Override
            public String getBaseDataTableName(String ver, String iteration, String dbKey, String sqlFileName) {
                return table;
            }

            @Override
            public Map<Long, Long> getPresetOrgUseRangData() {
                return preset;
            }

            @Override
            public boolean isTreeType() {
                return false;
            }
        };
    }

    private static String row(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> rs.next() ? rs.getString(1) : null);
    }
}
