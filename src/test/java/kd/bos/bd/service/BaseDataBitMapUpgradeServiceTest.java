package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The manual upgrade of an old-model entity, its bitmaps rebuilt from its use-range rows. */
class BaseDataBitMapUpgradeServiceTest extends HostTest {

    @Test
    void upgradeGivesBitIndexesAndRebuildsTheBitmapsFromTheUseRange() throws Exception {
        new BaseDataBitMapUpgradeService().handleBitMapUpgrade("bd_t5gear");

        assertEquals("2", row(DBRoute.base, "select fupgradestatus from T_BD_DefaultCtrlStrategy where fid = 'bd_t5gear'"));
        assertEquals("220001:1:1:220001,220002:2:2:220002,220003:3:3:220003", row(DBRoute.basedata,
                "select listagg(fid || ':' || fbitindex || ':' || fsourcebitindex || ':' || fsourcedataid, ',')"
                        + " within group (order by fid) from T_BD_T5GEAR"));
        // Spur gear (1) was assigned to A; the CU-shared hub gear (3) stays out of the bitmaps.
        assertEquals(List.of(1), bits("bd_t5gear", GROUP));
        assertEquals(List.of(1, 2), bits("bd_t5gear", COMPANY_A));
        assertEquals("1", row(DBRoute.basedata, "select count(*) from KSQL_INDEXES where KSQL_INDNAME = 'IDX_T_BD_T5GEARBIT'"));
    }

    @Test
    void aBlackListedEntityIsNotUpgraded() {
        DB.execute(DBRoute.base, "insert into T_BD_NEWMODE_BLACKLIST (FBASEDATAID, FISTPL) values ('bd_taxrate', '0')");

        new BaseDataBitMapUpgradeService().handleBitMapUpgrade("bd_taxrate");

        assertEquals("0", row(DBRoute.base, "select fupgradestatus from T_BD_DefaultCtrlStrategy where fid = 'bd_taxrate'"));
        assertEquals("0", row(DBRoute.basedata, "select count(*) from T_BD_TAXRATE where fbitindex <> 0"));
    }

    private static String row(DBRoute route, String sql) {
        return DB.query(route, sql, rs -> rs.next() ? rs.getString(1) : null);
    }
}
