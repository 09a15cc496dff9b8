package kd.bos.bd.ext.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/**
 * The org relations of versioned base data. bd_t1vermat (sample data) is built on the host's versioning
 * template: Vise is free to assign, Clamp is shared by Group with its control units.
 */
class BaseDataOrgRelExtServiceTest extends HostTest {

    private static final String VERSIONED = "bd_t1vermat";
    private static final long VISE = 110001L;
    private static final long CLAMP = 110002L;

    /** A further free row of Group's with the given bit index. */
    private static long vise(long id, int bitIndex) {
        DB.execute(DBRoute.basedata, "insert into T_BD_T1VERMAT (FID, FNUMBER, FMASTERID, FCREATEORGID, FSRCCREATEORGID,"
                + " FCTRLSTRATEGY, FSTATUS, FENABLE, FBITINDEX) values (?, ?, ?, ?, ?, '2', 'C', '1', ?)",
                new Object[] {id, "V" + id, id, GROUP, GROUP, bitIndex});
        return id;
    }

    @Test
    void writtenRelationsAreReadBackWithTheSharedOnes() throws Exception {
        BaseDataOrgRelExtService service = new BaseDataOrgRelExtService(VERSIONED);

        service.writeOrgRel(COMPANY_B, List.of(VISE, CLAMP));

        assertEquals(List.of(1), bits(VERSIONED, COMPANY_B));
        assertEquals(Map.of(VISE, set(COMPANY_B), CLAMP, set(GROUP, COMPANY_A, COMPANY_B)),
                service.getDataOrgRelation(List.of(VISE, CLAMP)));
    }

    @Test
    void deletedRelationsLeaveTheOtherOrgs() throws Exception {
        BaseDataOrgRelExtService service = new BaseDataOrgRelExtService(VERSIONED);
        List<Long> vise = List.of(vise(110003L, 3));
        service.writeOrgRel(GROUP, vise);
        service.writeOrgRel(PLANT_A1, vise);

        service.deleteOrgRel(PLANT_A1, vise);

        assertEquals(List.of(), bits(VERSIONED, PLANT_A1));
        assertEquals(List.of(3), bits(VERSIONED, GROUP));
    }

    @Test
    void resettingTheViewRootMakesTheNewRootCreatorAndUser() throws Exception {
        long vise = vise(110004L, 4);
        new BaseDataOrgRelExtService(VERSIONED).drmWithResetViewRoot(GROUP, COMPANY_A, List.of(vise));

        assertEquals(List.of(4), bits(VERSIONED, COMPANY_A));
        assertEquals(List.of(COMPANY_A, COMPANY_A), DB.query(DBRoute.basedata,
                "select FCREATEORGID, FSRCCREATEORGID from T_BD_T1VERMAT where FID = ?", new Object[] {vise},
                rs -> rs.next() ? List.of(rs.getLong(1), rs.getLong(2)) : List.of()));
    }

    @Test
    void dataWithoutVersionIsLeftAloneAndLargeQueriesAreRefused() throws Exception {
        new BaseDataOrgRelExtService(MATERIAL).writeOrgRel(COMPANY_B, List.of(BOLT));

        assertEquals(List.of(), bits(MATERIAL, COMPANY_B));
        assertThrows(KDBizException.class, () -> new BaseDataOrgRelExtService(VERSIONED)
                .getDataOrgRelation(LongStream.rangeClosed(1, 501).boxed().toList()));
    }
}
