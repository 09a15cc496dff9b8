package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Cancel an assignment, and the assignment state that BaseDataAssignService reads. */
class BaseDataAssignServiceTest extends HostTest {

    @Test
    void cancelAssignClearsTheGivenDataFromTheGivenOrgOnly() throws Exception {
        new BaseDataCommonService().saveOrUpdateRelBit(Map.of(COMPANY_A, List.of(1, 2), COMPANY_B, List.of(1, 2)), MATERIAL);

        new BaseDataAssignService(MATERIAL).cancelAssign(Map.of(COMPANY_B, set(BOLT)));

        assertEquals(List.of(2), bits(MATERIAL, COMPANY_B));
        assertEquals(List.of(1, 2, 3), bits(MATERIAL, COMPANY_A));
    }

    @Test
    void dataIsAssignedToAnOrgThatUsesItOrHoldsACopyOfIt() throws Exception {
        DB.execute(DBRoute.basedata, "insert into T_BD_MATERIAL (FID, FNUMBER, FMASTERID, FCREATEORGID, FCTRLSTRATEGY,"
                + " FSTATUS, FENABLE, FBITINDEX, FSOURCEBITINDEX, FSOURCEDATAID) values (200011, 'M001', ?, ?, '2', 'C', '1',"
                + " 11, 1, ?)", new Object[] {BOLT, COMPANY_B, BOLT});
        BaseDataAssignService service = new BaseDataAssignService(MATERIAL);

        assertTrue(service.isAssignData(BOLT, COMPANY_B));
        assertTrue(service.isAssignData(WASHER, COMPANY_A));
        assertFalse(service.isAssignData(WASHER, COMPANY_B));
        assertTrue(service.isHasAssignData(BOLT));
        assertFalse(service.isHasAssignData(WASHER));
    }
}
