package kd.bos.bd.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.host.Start;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/** Which assignments may be cancelled. */
class BaseDataCancelAssignAPIValidatorTest extends HostTest {

    private static final String TREE = "t1_group";
    private static final long SPRING = 200004L;

    /** Company B uses Bolt, Nut and both tool groups; Spring (assigned level by level) is used by G, A and B. */
    @BeforeAll
    static void assignments() throws Exception {
        Start.load(Path.of("src/test/resources/assign/tree.json"));
        new BaseDataMaintenanceService(TREE).correctOrgUseData(set(GROUP, COMPANY_A, PLANT_A1, COMPANY_B));
        DB.execute(DBRoute.basedata, "insert into T_BD_MATERIAL (FID, FNUMBER, FMASTERID, FCREATEORGID, FCTRLSTRATEGY,"
                + " FSTATUS, FENABLE, FBITINDEX, FSOURCEBITINDEX, FSOURCEDATAID) values (?, 'M004', ?, ?, '1', 'C', '1', 4,"
                + " 4, ?)", new Object[] {SPRING, SPRING, GROUP, SPRING});
        BaseDataCommonService service = new BaseDataCommonService();
        service.saveOrUpdateRelBit(Map.of(GROUP, List.of(4), COMPANY_A, List.of(4), COMPANY_B, List.of(1, 2, 4)), MATERIAL);
        service.saveOrUpdateRelBit(Map.of(COMPANY_B, List.of(1, 2)), TREE);
        DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy set FPLUGIN = ? where FBaseDataID = ?",
                new Object[] {KeepsNutInB.class.getName(), MATERIAL});
    }

    private static List<String> errors(BaseDataCancelAssignAPIValidator validator) {
        List<String> errors = new ArrayList<>();
        validator.getResult().stream().filter(r -> !r.isSuccess()).map(CancelAssignResult::getErrorMsg).forEach(errors::add);
        return errors;
    }

    @Test
    void whatMayBeCancelledIsHandedOnPerOrg() {
        BaseDataCancelAssignAPIValidator validator = new BaseDataCancelAssignAPIValidator(MATERIAL);

        assertTrue(validator.validate(set(BOLT), set(COMPANY_B)));
        assertEquals(Map.of(COMPANY_B, set(BOLT)), validator.getCancelData());
    }

    @Test
    void anOrgHoldingACopyMayNotCancelButItsParentMayForFreeData() {
        DB.execute(DBRoute.basedata, "insert into T_BD_MATERIAL (FID, FNUMBER, FMASTERID, FCREATEORGID, FCTRLSTRATEGY,"
                + " FSTATUS, FENABLE, FBITINDEX, FSOURCEBITINDEX, FSOURCEDATAID) values (200011, 'M001', ?, ?, '2', 'C', '1',"
                + " 11, 1, ?)", new Object[] {BOLT, COMPANY_A, BOLT});
        BaseDataCancelAssignAPIValidator validator = new BaseDataCancelAssignAPIValidator(MATERIAL);

        assertTrue(validator.validate(set(BOLT), set(COMPANY_A, GROUP)));
        assertEquals(List.of("M001：在组织【Company A】或者其下级组织中存在个性化数据，请先删除个性化数据再取消分配。"), errors(validator));
        assertEquals(Map.of(GROUP, set(BOLT)), validator.getCancelData());
    }

    @Test
    void levelByLevelDataMayNotBeCancelledAboveAnOrgStillUsingIt() {
        BaseDataCancelAssignAPIValidator alone = new BaseDataCancelAssignAPIValidator(MATERIAL);
        BaseDataCancelAssignAPIValidator together = new BaseDataCancelAssignAPIValidator(MATERIAL);

        assertFalse(alone.validate(set(SPRING), set(GROUP)));
        assertEquals(List.of("M004：在【Group】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。"), errors(alone));
        assertEquals(Map.of(), alone.getCancelData());
        assertTrue(together.validate(set(SPRING), set(GROUP, COMPANY_A, COMPANY_B)));
        assertEquals(Map.of(GROUP, set(SPRING), COMPANY_A, set(SPRING), COMPANY_B, set(SPRING)), together.getCancelData());
    }

    @Test
    void thePluginsRefusalKeepsTheAssignment() {
        BaseDataCancelAssignAPIValidator validator = new BaseDataCancelAssignAPIValidator(MATERIAL);

        validator.validate(set(NUT, BOLT), set(COMPANY_B));
        assertEquals(List.of("M002：在组织【Company B】取消分配失败，it is on open orders"), errors(validator));
        assertEquals(Map.of(COMPANY_B, set(BOLT)), validator.getCancelData());
    }

    @Test
    void aTreeParentMayNotBeCancelledWhileItsChildIsStillUsed() {
        BaseDataCancelAssignAPIValidator parent = new BaseDataCancelAssignAPIValidator(TREE);
        BaseDataCancelAssignAPIValidator both = new BaseDataCancelAssignAPIValidator(TREE);

        assertFalse(parent.validate(set(400001L), set(COMPANY_B)));
        assertEquals(List.of("01：在组织【Company B】中存在下级资料，请先取消该下级资料的分配或者删除该下级资料。"), errors(parent));
        assertTrue(both.validate(set(400001L, 400002L), set(COMPANY_B)));
        assertEquals(Map.of(COMPANY_B, set(400001L, 400002L)), both.getCancelData());
    }

    /** The material's control plug-in: Nut may not leave Company B. */
    public static class KeepsNutInB implements IBaseDataCtrlPlugin {
        @Override
        public List<Object[]> unAssignCheckWitchDetail(List<Long[]> cancelAssignData) {
            return cancelAssignData.stream().filter(p -> p[0] == NUT && p[1] == COMPANY_B)
                    .map(p -> new Object[] {p[0], p[1], "it is on open orders"}).toList();
        }
    }
}
