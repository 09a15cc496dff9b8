package kd.bos.bd.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import kd.bos.bd.HostTest;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The bitmap engine as other modules call it. */
class BaseDataUseRelEngineTest extends HostTest {

    private static BaseDataUseRelBit bit(long orgId, int... indexes) {
        BaseDataUseRelBit relBit = new BaseDataUseRelBit();
        relBit.setOrgId(orgId);
        relBit.setBit(RoaringBitmap.bitmapOf(indexes));
        return relBit;
    }

    private static List<Integer> storedBits(long orgId) {
        return DB.query(DBRoute.basedata, "select fdata from T_BD_MATERIAL_bit where forgid = ?", new Object[] {orgId},
                rs -> rs.next() ? KryoSerializerUtils.desRoaringBitmapByteArr(rs.getBytes(1)).stream().boxed().toList() : null);
    }

    @Test
    void readingAnOrgWithoutBitmapWritesAnEmptyOne() throws Exception {
        assertEquals(null, storedBits(PLANT_A1));

        Map<Long, RoaringBitmap> bitmaps = BaseDataUseRelQueryEngine.getOrgUseRelBitMapByOrgIds(List.of(GROUP, PLANT_A1), MATERIAL);

        assertEquals(Map.of(GROUP, RoaringBitmap.bitmapOf(1, 2), PLANT_A1, new RoaringBitmap()), bitmaps);
        assertEquals(List.of(), storedBits(PLANT_A1));
    }

    @Test
    void orgsWithoutBitmapBeyondOneBatchAreAllReturned() throws Exception {
        System.setProperty("bd_ser_batch_max", "1");
        try {
            assertEquals(set(900011L, 900012L),
                    BaseDataUseRelQueryEngine.getOrgUseRelBitMapByOrgIds(List.of(900011L, 900012L), MATERIAL).keySet());
        } finally {
            System.clearProperty("bd_ser_batch_max");
        }
    }

    @Test
    void writesInSeveralBatchesAllReachTheTable() throws Exception {
        System.setProperty("bd_ser_batch_max", "1");
        try {
            BaseDataUseRelUpdateEngine.insert(new ArrayList<>(List.of(bit(900001L, 3, 5), bit(900002L, 5), bit(900003L, 1, 2))),
                    MATERIAL);
        } finally {
            System.clearProperty("bd_ser_batch_max");
        }

        assertEquals(List.of(List.of(3, 5), List.of(5), List.of(1, 2)),
                List.of(storedBits(900001L), storedBits(900002L), storedBits(900003L)));
    }

    @Test
    void readsComeFromTheCacheUntilItIsDropped() throws Exception {
        DB.execute(DBRoute.basedata, "update T_BD_MATERIAL_bit set fdata = ? where forgid = ?",
                new Object[] {KryoSerializerUtils.serRoaringBitmap(RoaringBitmap.bitmapOf(3, 7)), COMPANY_A});
        List<Integer> cached = bits(MATERIAL, COMPANY_A);

        AbstractBaseDataUseRelEngine.removeRelBitCache(MATERIAL, COMPANY_A);

        assertEquals(List.of(List.of(3), List.of(3, 7)), List.of(cached, bits(MATERIAL, COMPANY_A)));
    }

    @Test
    void theControlUnitMapLeavesOutPlantsTheViewMapHoldsThem() throws Exception {
        assertEquals(set(GROUP, COMPANY_A, COMPANY_B), BaseDataUseRelQueryEngine.getCURelBitMapByEntity(MATERIAL).keySet());
        assertEquals(set(GROUP, COMPANY_A, PLANT_A1, COMPANY_B),
                BaseDataUseRelQueryEngine.getAllRelBitMapByEntity(MATERIAL).keySet());
    }
}
