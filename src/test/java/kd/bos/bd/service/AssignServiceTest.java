package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.entity.basedata.BaseDataResponse;

/** J1: assign base data to orgs. */
class AssignServiceTest extends HostTest {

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
}
