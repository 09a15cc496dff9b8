package kd.bos.bd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The scheduled refresh of CU-shared ('6') use ranges, on the old-model tax rates of the sample. */
class BDRefreshBaseDataUseRangeTaskTest extends HostTest {

    private static final String B_USES_VAT6 = "select fuseorgid from T_BD_TAXRATE_U where fdataid = 300001 and fuseorgid = 100003";

    @BeforeEach
    void noRecordAndBWithoutVat6() {
        DB.execute(DBRoute.base, "delete from t_bd_refreshbasedatarecord");
        DB.execute(DBRoute.basedata, "delete from T_BD_TAXRATE_U where fdataid = 300001 and fuseorgid = 100003");
    }

    @Test
    void aControlUnitShortOfSharedDataGetsItAndTheEntityIsRecorded() {
        new BDRefreshBaseDataUseRangeTask().execute(RequestContext.get(), Map.of("endtime", 24));

        // VAT 6% is shared by the group G: B, a control unit under G, now uses it
        assertEquals(List.of("100003"), rows(DBRoute.basedata, B_USES_VAT6));
        assertEquals(List.of("bd_taxrate"), rows(DBRoute.base, "select fentityid from t_bd_refreshbasedatarecord where fentityid = 'bd_taxrate'"));
        // an entity without shared data is recorded too, so that later runs skip it
        assertEquals(List.of("bd_material"), rows(DBRoute.base, "select fentityid from t_bd_refreshbasedatarecord where fentityid = 'bd_material'"));
    }

    @Test
    void anEntityWhoseControlUnitsLackNothingIsRecorded() {
        DB.execute(DBRoute.basedata, "insert into T_BD_TAXRATE_U (fdataid, fuseorgid, fcreateorgid) values (300001, 100003, 100000)");

        new BDRefreshBaseDataUseRangeTask().execute(RequestContext.get(), Map.of("endtime", 24));

        assertEquals(List.of("bd_taxrate"), rows(DBRoute.base, "select fentityid from t_bd_refreshbasedatarecord where fentityid = 'bd_taxrate'"));
    }

    @Test
    void pastTheEndHourNothingIsRefreshedNorRecorded() {
        new BDRefreshBaseDataUseRangeTask().execute(RequestContext.get(), Map.of("endtime", 0));

        assertEquals(List.of(), rows(DBRoute.basedata, B_USES_VAT6));
        assertEquals(List.of(), rows(DBRoute.base, "select fentityid from t_bd_refreshbasedatarecord where fentityid = 'bd_taxrate'"));
    }

    @Test
    void anEntityAlreadyRecordedIsSkipped() {
        DB.execute(DBRoute.base, "insert into t_bd_refreshbasedatarecord (fid, fentityid) values (1, 'bd_taxrate')");

        new BDRefreshBaseDataUseRangeTask().execute(RequestContext.get(), Map.of("endtime", 24));

        assertEquals(List.of(), rows(DBRoute.basedata, B_USES_VAT6));
    }

    static List<String> rows(DBRoute route, String sql) {
        return DB.query(route, sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return rows;
        });
    }
}
