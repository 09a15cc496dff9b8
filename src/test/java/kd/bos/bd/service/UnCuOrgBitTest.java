package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import kd.bos.bd.HostTest;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Start;

/**
 * Bits of orgs that are not control units in view 82. T2 Plant (not a control unit) holds the bits of the items
 * I001 (1, T2 Holding's, free), I002 (2, its own) and I003 (3, T2 Holding's, CU-shared).
 */
class UnCuOrgBitTest extends HostTest {

    static final String ITEM = "bd_t2item";
    static final long COMPANY = 820101L;
    static final long PLANT = 820102L;

    @BeforeAll
    static void addSharedItem() throws Exception {
        Start.load(Path.of("src/test/resources/autoassign/item-plan.json"));
    }

    @BeforeEach
    void setBits() throws Exception {
        Map<Long, BaseDataUseRelBit> rel = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(List.of(PLANT, COMPANY), ITEM);
        rel.get(PLANT).setBit(RoaringBitmap.bitmapOf(1, 2, 3));
        rel.get(COMPANY).setBit(RoaringBitmap.bitmapOf(1));
        BaseDataUseRelUpdateEngine.update(rel.values(), ITEM);
    }

    @Test
    void orgsBeingMadeControlUnitsKeepOnlyCuSharedBits() throws Exception {
        new BaseDataCommonService().afterSetCtrlUintHandle(ITEM, List.of(String.valueOf(PLANT), String.valueOf(COMPANY)));

        assertEquals(List.of(3), bits(ITEM, PLANT));
        assertEquals(List.of(1), bits(ITEM, COMPANY));
    }

    @Test
    void clearingANonControlUnitKeepsOnlyTheDataItCreated() throws Exception {
        assertTrue(new BaseDataMaintenanceService(ITEM).clearUnCuOrgBit(8202L));

        assertEquals(List.of(2), bits(ITEM, PLANT));
        assertEquals("bd", DB.query(DBRoute.log, "select FBIZAPPID from T_LOG_APPLOG where FOPNAME = ?",
                new Object[]{"clear_un_cu_org_bit"}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void clearingAControlUnitIsRefused() throws Exception {
        assertFalse(new BaseDataMaintenanceService(ITEM).clearUnCuOrgBit(8201L));

        assertEquals(List.of(1), bits(ITEM, COMPANY));
    }

    @Test
    void clearingAllNonControlUnitsLeavesControlUnitsAlone() throws Exception {
        assertTrue(new BaseDataMaintenanceService(ITEM).clearAllUnCuOrgBit());

        assertEquals(List.of(2), bits(ITEM, PLANT));
        assertEquals(List.of(1), bits(ITEM, COMPANY));
    }
}
