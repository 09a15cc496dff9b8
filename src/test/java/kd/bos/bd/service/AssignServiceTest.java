package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.host.Start;

/** Assign base data to orgs. */
class AssignServiceTest extends HostTest {

    private static final String TREE = "t1_group";

    @BeforeAll
    static void loadTree() throws Exception {
        Start.load(Path.of("src/test/resources/assign/tree.json"));
        new BaseDataMaintenanceService(TREE).correctOrgUseData(set(GROUP, COMPANY_A, PLANT_A1, COMPANY_B));
    }

    /** An audited material row with its bit index, in its creator's bitmap. */
    private static long material(long id, long createOrg, String strategy, int index) throws Exception {
        DB.execute(DBRoute.basedata, "insert into T_BD_MATERIAL (FID, FNUMBER, FMASTERID, FCREATEORGID, FCTRLSTRATEGY,"
                + " FSTATUS, FENABLE, FBITINDEX, FSOURCEBITINDEX, FSOURCEDATAID) values (?, ?, ?, ?, ?, 'C', '1', ?, ?, ?)",
                new Object[] {id, "M" + id, id, createOrg, strategy, index, index, id});
        new BaseDataCommonService().saveOrUpdateRelBit(Map.of(createOrg, List.of(index)), MATERIAL);
        return id;
    }

    @Test
    void assignSetsTheBitsOfTheTargetOrg() throws Exception {
        BaseDataResponse response = new AssignService(MATERIAL).assign(GROUP, "bd", set(BOLT, NUT), set(COMPANY_B), true);

        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(List.of(1, 2), bits(MATERIAL, COMPANY_B));
    }

    @Test
    void assignOfDataTheOrgCannotUseIsRefused() {
        BaseDataResponse response = new AssignService(MATERIAL).assign(COMPANY_B, "bd", set(WASHER), set(GROUP), true);

        assertFalse(response.isSuccess());
        assertTrue(response.getResult().containsKey(WASHER));
    }

    @Test
    void gradualAssignToAPlantAlsoAssignsToTheCompanyBetween() throws Exception {
        long spring = material(200004L, GROUP, "1", 4);
        BaseDataResponse response = new AssignService(MATERIAL).assign(GROUP, "bd", set(spring), set(PLANT_A1), true);

        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertTrue(bits(MATERIAL, COMPANY_A).contains(4));
        assertEquals(List.of(4), bits(MATERIAL, PLANT_A1));
    }

    @Test
    void freeStrategyAssignLogsTheAssigningOrg() throws Exception {
        long key = material(200005L, COMPANY_A, "2", 5);
        BaseDataResponse response = new AssignService(MATERIAL).assign(COMPANY_A, "bd", set(key), set(COMPANY_B), true);

        assertTrue(response.isSuccess(), response.getErrorMsg());
        boolean logged = false;
        for (int i = 0; i < 100 && !logged; i++) {
            Thread.sleep(100);
            logged = DB.query(DBRoute.log, "select 1 from T_LOG_APPLOG where FOPNAME = 'assign_new' and FORGID = ?",
                    new Object[] {COMPANY_A}, rs -> rs.next());
        }
        assertTrue(logged, "the assign_new app log names the assigning org");
    }

    @Test
    void treeAssignBringsTheParentAlong() throws Exception {
        BaseDataResponse response = new AssignService(TREE).assign(GROUP, "bd", set(400002L), set(COMPANY_B), true);

        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(List.of(1, 2), bits(TREE, COMPANY_B));
    }

    @Test
    void freeStrategyAssignReportsTheDataTheAssigningOrgCannotUse() throws Exception {
        BaseDataResponse response = new AssignService(MATERIAL).executeAssignOnFreeStrategy(GROUP, "bd",
                set(NUT, WASHER), set(COMPANY_A));

        assertEquals(Map.of(WASHER, Map.of(COMPANY_A, "分配组织没有数据的使用权限。")), response.getResult());
        assertTrue(bits(MATERIAL, COMPANY_A).contains(2));
    }

    @Test
    void freeStrategyAssignOnTheOldModelWritesTheUseRangeTables() {
        long vat13 = 300003L;
        new AssignService("bd_taxrate").executeAssignOnFreeStrategy(GROUP, "bd", set(vat13), set(COMPANY_B));

        assertEquals(List.of("2", "1", String.valueOf(GROUP)), DB.query(DBRoute.basedata,
                "select FCtrlStrategy, FIsAssign, FAssignOrgID from T_BD_TAXRATEUseReg where FUseOrgID = ? and FDataID = ?",
                new Object[] {COMPANY_B, vat13}, rs -> rs.next() ? List.of(rs.getString(1), rs.getString(2), rs.getString(3)) : List.of()));
        assertEquals(Boolean.TRUE, DB.query(DBRoute.basedata, "select 1 from T_BD_TAXRATE_U where FUseOrgID = ?"
                + " and FDataID = ?", new Object[] {COMPANY_B, vat13}, rs -> rs.next()));
    }
}
