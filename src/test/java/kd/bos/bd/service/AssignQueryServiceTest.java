package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** Query the assignment state. Company B uses Bolt and holds its own copy of Nut. */
class AssignQueryServiceTest extends HostTest {

    private static final long NUT_OF_B = 200012L;

    @BeforeAll
    static void bUsesBoltAndACopyOfNut() throws Exception {
        DB.execute(DBRoute.basedata, "insert into T_BD_MATERIAL (FID, FNUMBER, FMASTERID, FCREATEORGID, FCTRLSTRATEGY,"
                + " FSTATUS, FENABLE, FBITINDEX, FSOURCEBITINDEX, FSOURCEDATAID) values (?, 'M002', ?, ?, '2', 'C', '1', 12,"
                + " 2, ?)", new Object[] {NUT_OF_B, NUT, COMPANY_B, NUT});
        new BaseDataCommonService().saveOrUpdateRelBit(Map.of(COMPANY_B, List.of(1, 12)), MATERIAL);
    }

    private static Set<Long> ids(QFilter filter) {
        return QueryServiceHelper.query(MATERIAL, "id", new QFilter[] {filter}).stream().map(d -> d.getLong("id"))
                .collect(Collectors.toSet());
    }

    @Test
    void assignQueryCountsTheUseRangeAndTheCopies() throws Exception {
        assertEquals(Map.of(GROUP, set(BOLT, NUT), COMPANY_B, set(BOLT, NUT)),
                new AssignQueryService(MATERIAL).assignQuery(MATERIAL, set(BOLT, NUT), set(GROUP, COMPANY_A, COMPANY_B)));
    }

    @Test
    void whatGroupMayStillAssignLeavesOutWhatTheOrgUsesOrHasIndividualized() {
        AssignQueryService service = new AssignQueryService(MATERIAL);

        assertEquals(set(), ids(service.queryUnAssignDataFilter(COMPANY_B, GROUP)));
        assertEquals(set(BOLT, NUT), ids(service.queryUnAssignDataFilter(COMPANY_A, GROUP)));
    }

    @Test
    void assignQueryByOrgGivesWhatGroupHasAssignedToEachOrg() throws Exception {
        assertEquals(Map.of(COMPANY_B, set(BOLT, NUT)),
                new AssignQueryService(MATERIAL).assignQueryByOrg(GROUP, set(COMPANY_A, COMPANY_B), null, -1));
    }

    @Test
    void onlyMasterDataOfAssignableStrategiesCountsAsAssignable() {
        AssignQueryService service = new AssignQueryService(MATERIAL);

        assertEquals(List.of(BOLT), service.getAssignTypeDataList(MATERIAL, COMPANY_B));
        assertEquals(set(BOLT, NUT), Set.copyOf(service.checkHasAssignData(set(BOLT, NUT, WASHER))));
    }
}
