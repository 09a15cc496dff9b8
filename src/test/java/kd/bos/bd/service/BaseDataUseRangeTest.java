package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The use-range filters and queries other modules call. Beside the sample: Screw and Pin shared by Group with
 * its control units (Pin not audited yet), Glue shared by Company A with everybody, and Company B's own copy of Bolt.
 */
class BaseDataUseRangeTest extends HostTest {

    private static final long SCREW = 200021L;
    private static final long PIN = 200022L;
    private static final long GLUE = 200023L;
    private static final long BOLT_OF_B = 200011L;

    @BeforeAll
    static void sharedData() throws Exception {
        String insert = "insert into T_BD_MATERIAL (FID, FNUMBER, FMASTERID, FCREATEORGID, FCTRLSTRATEGY, FSTATUS, FENABLE,"
                + " FBITINDEX, FSOURCEBITINDEX, FSOURCEDATAID) values (?, ?, ?, ?, ?, ?, '1', ?, ?, ?)";
        DB.execute(DBRoute.basedata, insert, new Object[] {SCREW, "M021", SCREW, GROUP, "6", "C", 21, 21, SCREW});
        DB.execute(DBRoute.basedata, insert, new Object[] {PIN, "M022", PIN, GROUP, "6", "A", 22, 22, PIN});
        DB.execute(DBRoute.basedata, insert, new Object[] {GLUE, "M023", GLUE, COMPANY_A, "5", "C", 23, 23, GLUE});
        DB.execute(DBRoute.basedata, insert, new Object[] {BOLT_OF_B, "M001", BOLT, COMPANY_B, "2", "C", 11, 1, BOLT});
        new BaseDataCommonService().saveOrUpdateRelBit(Map.of(COMPANY_B, List.of(11)), MATERIAL);
    }

    private static Set<Long> ids(QFilter filter) {
        return QueryServiceHelper.query(MATERIAL, "id", new QFilter[] {filter}).stream().map(d -> d.getLong("id"))
                .collect(Collectors.toSet());
    }

    @Test
    void aPlantGetsTheUseRangeOfItsControlUnitWithTheSharedData() {
        BaseDataCommonService service = new BaseDataCommonService();

        assertEquals(set(WASHER, SCREW, GLUE), ids(service.getBaseDataFilter(MATERIAL, PLANT_A1)));
        assertEquals(set(COMPANY_A, COMPANY_B),
                Set.copyOf(service.getSupCtrlUnitIfIsUnCtrlUint(MATERIAL, List.of(PLANT_A1, COMPANY_B))));
        // T2 Plant lies outside bd_material's control view, so it stands for itself, as it does alone.
        assertEquals(set(820101L, COMPANY_B),
                Set.copyOf(service.getSupCtrlUnitIfIsUnCtrlUint(MATERIAL, List.of(820101L, COMPANY_B))));
    }

    @Test
    void unauditedSharedDataIsUsedByItsCreatorOnly() {
        BaseDataCommonService service = new BaseDataCommonService();

        assertEquals(set(BOLT, NUT, SCREW, PIN, GLUE), service.queryBaseData(MATERIAL, GROUP, null, "id").stream()
                .map(d -> d.getLong("id")).collect(Collectors.toSet()));
        assertEquals(set(SCREW, GLUE, BOLT_OF_B), service.queryBaseDataFromCache(MATERIAL, COMPANY_B, null, "id").keySet());
        assertEquals(set(SCREW, GLUE, BOLT_OF_B), ids(service.getBaseDataFuzzQueryFilter(MATERIAL,
                new ArrayList<>(List.of(new QFilter("number", "like", "M%"))), set(COMPANY_B))));
    }

    @Test
    void severalOrgsGetTheUnionOfTheirUseRangesWithCopiesFoldedIntoTheirMasterOnRequest() {
        BaseDataCommonService service = new BaseDataCommonService();

        assertEquals(set(BOLT, NUT, SCREW, PIN, GLUE, BOLT_OF_B),
                ids(service.getBaseDataFilter(MATERIAL, List.of(GROUP, COMPANY_B), false)));
        assertEquals(set(BOLT, NUT, SCREW, PIN, GLUE), ids(service.getBaseDataFilter(MATERIAL, List.of(GROUP, COMPANY_B), true)));
    }
}
