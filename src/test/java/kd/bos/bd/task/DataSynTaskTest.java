package kd.bos.bd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Start;

/** The ISC assignment sync, consuming the sample's queue T_BD_TAXRATE_URC of the old-model tax rates. */
class DataSynTaskTest extends HostTest {

    private static final String STATUS = "select fid, fvalid, fconsumestatus, fconsumetimes, ffaillog from T_BD_TAXRATE_URC where fid = ?";

    @BeforeEach
    void sampleQueue() throws Exception {
        DB.execute(DBRoute.basedata, "delete from T_BD_TAXRATE_URC where fid > 4");
        Start.load(Path.of("stubs/sample/data.json"));
    }

    @Test
    void theQueueIsConsumed() {
        new DataSynTask().execute(RequestContext.get(), Map.of("entityID", "bd_taxrate"));

        assertEquals("1|0|0|0|null", row(1)); // older duplicate of row 2: invalid
        assertEquals("2|1|1|1|null", row(2)); // VAT 13% assigned to B
        assertEquals("3|1|2|1|控制策略为自由分配的数据才能分配。", row(3)); // VAT 6% is CU-shared: refused
        assertEquals("4|1|1|1|null", row(4)); // VAT 13% unassigned from A
        assertEquals(List.of("100000", "100003"), useOrgs(300003));
    }

    @Test
    void assignmentsByAnotherOrgAndOfCopiesAreRefused() {
        queue(5, 300003, COMPANY_B, COMPANY_A); // A did not create VAT 13%
        queue(6, 300005, COMPANY_A, COMPANY_B); // B's own copy of VAT 3%
        queue(7, 399999, COMPANY_B, COMPANY_A); // a tax rate deleted since it was queued

        new DataSynTask().execute(RequestContext.get(), Map.of("entityID", "bd_taxrate"));

        assertEquals("5|1|2|1|分配组织不是数据的创建组织，不能分配。", row(5));
        assertEquals("6|1|2|1|个性化的自由分配类型数据不能分配。", row(6));
        assertEquals("7|1|2|1|控制策略为自由分配的数据才能分配。分配组织不是数据的创建组织，不能分配。个性化的自由分配类型数据不能分配。", row(7));
    }

    @Test
    void aFailedRowIsRetriedOnlyWhileUnderMaxConsumeTimes() {
        DB.execute(DBRoute.basedata, "update T_BD_TAXRATE_URC set fconsumestatus = '2', fconsumetimes = 1 where fid = 2");

        new DataSynTask().execute(RequestContext.get(), Map.of("entityID", "bd_taxrate"));
        assertEquals("2|1|2|1|null", row(2));

        new DataSynTask().execute(RequestContext.get(), Map.of("entityID", "bd_taxrate", "maxConsumeTimes", "2"));
        assertEquals("2|1|1|2|null", row(2));
    }

    private static void queue(long id, long dataId, long useOrgId, long assignOrgId) {
        DB.execute(DBRoute.basedata, "insert into T_BD_TAXRATE_URC (fid, fdataid, fuseorgid, fassignorgid, fsyntype, fvalid,"
                + " fconsumestatus, fconsumetimes, fcreatetime) values (?, ?, ?, ?, '1', '1', '0', 0, current_timestamp)",
                new Object[]{id, dataId, useOrgId, assignOrgId});
    }

    private static String row(long id) {
        return DB.query(DBRoute.basedata, STATUS, new Object[]{id}, rs -> {
            rs.next();
            List<String> values = new ArrayList<>();
            for (int i = 1; i <= 5; i++) {
                values.add(rs.getString(i));
            }
            return String.join("|", values);
        });
    }

    private static List<String> useOrgs(long dataId) {
        return DB.query(DBRoute.basedata, "select fuseorgid from T_BD_TAXRATE_U where fdataid = ? order by fuseorgid",
                new Object[]{dataId}, rs -> {
                    List<String> orgs = new ArrayList<>();
                    while (rs.next()) {
                        orgs.add(rs.getString(1));
                    }
                    return orgs;
                });
    }
}
