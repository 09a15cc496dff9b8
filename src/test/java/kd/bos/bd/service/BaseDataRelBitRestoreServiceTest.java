package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/** Full rebuild of the solidify table of an entity from the org bitmaps, in the background. */
class BaseDataRelBitRestoreServiceTest extends HostTest {

    static final String PART = "bd_t5part";

    @Test
    void restoreRebuildsTheSolidifyTableFromTheBitmaps() throws Exception {
        new BaseDataMaintenanceService(PART).correctOrgUseData(set(GROUP, COMPANY_A, COMPANY_B));
        DB.execute(DBRoute.basedata, "delete from T_BD_T5PARTUSE");
        DB.execute(DBRoute.basedata, "insert into T_BD_T5PARTUSE (fid, fbitindex, fuseorgid) values (1, 99, 900001)");

        new BaseDataRelBitRestoreService(PART).relBitRestore();
        for (int i = 0; i < 100 && !solidified(); i++) {
            Thread.sleep(100);
        }

        assertEquals(Boolean.TRUE, solidified());
        // Rivet (3) is shared by all CUs; Pin (1) is G's; Clip (2) is A's; the stale row is gone.
        assertEquals(Map.of(GROUP, List.of(1, 3), COMPANY_A, List.of(2, 3), COMPANY_B, List.of(3)), used());
        assertNull(BaseDataRelBitRestoreService.getSolidifyProgressInfo(PART));
    }

    @Test
    void aFailedOrgLeavesTheRestoreUndoneWithItsError() throws Exception {
        new BaseDataMaintenanceService(PART).correctOrgUseData(set(GROUP, COMPANY_A, COMPANY_B));
        DB.execute(DBRoute.basedata, "alter table T_BD_T5PARTUSE add constraint no_a check (fuseorgid <> 100001) nocheck");
        try {
            new BaseDataRelBitRestoreService(PART).relBitRestore();
            Thread.sleep(1000);

            assertEquals(Boolean.FALSE, solidified());
            assertFalse(BaseDataRelBitRestoreService.getSolidifyProgressInfo(PART).isSuccess());
        } finally {
            DB.execute(DBRoute.basedata, "alter table T_BD_T5PARTUSE drop constraint no_a");
            BaseDataRelBitRestoreService.stop(PART);
        }
    }

    @Test
    void restoreIsRefusedWhenDoneWithoutSolidifyOrOnAnOldModel() {
        strategy("fsolidifystatus = '1'");
        assertRefused(PART, "固化还原已经完成");
        strategy("fsolidifystatus = '0', fenablesolidify = '0'");
        assertRefused(PART, "未开启水平分表");
        strategy("fenablesolidify = '1'");
        assertRefused("bd_t5gear", "不是新模型");
    }

    private static void assertRefused(String entity, String reason) {
        KDBizException e = assertThrows(KDBizException.class, () -> new BaseDataRelBitRestoreService(entity).relBitRestore());
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }

    private static void strategy(String set) {
        DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy set " + set + " where fid = 'bd_t5part'");
    }

    private static boolean solidified() {
        return DB.query(DBRoute.base, "select fsolidifystatus from T_BD_DefaultCtrlStrategy where fid = 'bd_t5part'",
                rs -> rs.next() && "1".equals(rs.getString(1)));
    }

    private static Map<Long, List<Integer>> used() {
        return DB.query(DBRoute.basedata, "select fuseorgid, fbitindex from T_BD_T5PARTUSE order by fbitindex", rs -> {
            Map<Long, List<Integer>> result = new TreeMap<>();
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>()).add(rs.getInt(2));
            }
            return result;
        });
    }
}
