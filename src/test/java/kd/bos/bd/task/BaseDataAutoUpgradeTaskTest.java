package kd.bos.bd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The scheduled upgrade of unchecked entities to the bitmap model. */
class BaseDataAutoUpgradeTaskTest extends HostTest {

    static final String GEAR = "bd_t5gear";

    @Test
    void taskOfANewTenantUpgradesTheWhiteListedEntity() throws Exception {
        DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy set fcheckstatus = '0' where fid = 'bd_t5gear'");
        DB.execute(DBRoute.base, "insert into T_BAS_DEFAULT_PARAMS (fid, fparam_key, fparam_value)"
                + " values (11536202212195552, 'cosmic_initial_version_6', '6.0')");
        DB.execute(DBRoute.base, "insert into T_SCH_SCHEDULE (fid, frepeatmode, fstatus) values ('31G7/04245HL', 'd', '1')");

        new BaseDataAutoUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("2|1", strategy(GEAR));
        assertEquals("n|0", row("select frepeatmode || '|' || fstatus from T_SCH_SCHEDULE"));
        int spur = Integer.parseInt(row("select fbitindex from T_BD_T5GEAR where fid = 220001"));
        int bevel = Integer.parseInt(row("select fbitindex from T_BD_T5GEAR where fid = 220002"));
        assertEquals("6", row("select sum(fbitindex) from T_BD_T5GEAR"));
        assertEquals(spur + "|220001", row("select fsourcebitindex || '|' || fsourcedataid from T_BD_T5GEAR where fid = 220001"));
        // The auto upgrade gives each create org its own data only, without the CU-shared hub gear.
        assertEquals(List.of(spur), bits(GEAR, GROUP));
        assertEquals(List.of(bevel), bits(GEAR, COMPANY_A));
    }

    @Test
    void taskOfAnOldTenantOnlyMarksEveryStrategyChecked() {
        DB.execute(DBRoute.base, "delete from T_BAS_DEFAULT_PARAMS");
        DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy set fcheckstatus = '0'");
        String gear = gear();

        new BaseDataAutoUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("0", row("select count(*) from T_BD_DefaultCtrlStrategy where fcheckstatus <> '1'"));
        assertEquals(gear, gear());
    }

    @Test
    void aTenantStartedAfterTheFeatureVersionIsNewAndOneStartedBeforeIsOld() {
        DB.execute(DBRoute.base, "delete from T_BAS_DEFAULT_PARAMS");
        DB.execute(DBRoute.base, "insert into T_BAS_DEFAULT_PARAMS (fid, fparam_key, fparam_value)"
                + " values (11536202212195552, 'cosmic_initial_version_6', '6.1')");
        try {
            assertTrue(BaseDataCommonService.isNewTenantByFeatureOfCosmic("6.0"));
            DB.execute(DBRoute.base, "update T_BAS_DEFAULT_PARAMS set fparam_value = '5.9'");
            assertFalse(BaseDataCommonService.isNewTenantByFeatureOfCosmic("6.0"));
        } finally {
            DB.execute(DBRoute.base, "delete from T_BAS_DEFAULT_PARAMS");
        }
    }

    @Test
    void anEntityOffTheWhiteListIsOnlyMarkedChecked() {
        DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy set fcheckstatus = '0' where fid = 'bd_taxrate'");

        assertFalse(new BaseDataAutoUpgradeService().generateIndexAndFillBit("bd_taxrate"));
        assertEquals("0|1", strategy("bd_taxrate"));
        assertEquals("0", row("select count(*) from T_BD_TAXRATE where fbitindex <> 0"));
    }

    /** The gear's upgrade status and the sum of its bit indexes. */
    private static String gear() {
        return row("select fupgradestatus from T_BD_DefaultCtrlStrategy where fid = 'bd_t5gear'") + "/"
                + row("select sum(fbitindex) from T_BD_T5GEAR");
    }

    /** upgradestatus|checkstatus of the entity's strategy row. */
    private static String strategy(String entity) {
        return row("select fupgradestatus || '|' || fcheckstatus from T_BD_DefaultCtrlStrategy where fid = '" + entity + "'");
    }

    private static String row(String sql) {
        return DB.query(DBRoute.base, sql, rs -> rs.next() ? rs.getString(1) : null);
    }
}
