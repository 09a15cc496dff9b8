package kd.bos.bd.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import kd.bos.bd.HostTest;
import kd.bos.bd.pojo.ConsumeTypeEnum;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.mq.StandInMQ;
import kd.bos.mq.StandInMessageAcker;

/** Solidify messages, published by the bitmap writers of an entity with solidify on, fill its solidify table. */
class BaseDataOrgRelSolidifyConsumerTest extends HostTest {

    static final String PART = "bd_t5part";
    static final String QUEUE = "kd.base.bd.ctrl.solidify_queue";
    static final long PIN = 210001L;
    static final long ORG = 900001L;

    @Test
    void bitmapWritesReachTheSolidifyTableThroughTheQueue() throws Exception {
        new BaseDataMaintenanceService(PART).correctOrgUseData(set(GROUP, COMPANY_A, PLANT_A1, COMPANY_B));
        BaseDataResponse response = new AssignService(PART).assign(GROUP, "bd", set(PIN), set(COMPANY_B), true);

        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertTrue(StandInMQ.deliveries(QUEUE).stream().allMatch(d -> "ack".equals(d.outcome())));
        // Rivet (3) is shared by all; Pin (1) is G's and now B's; Clip (2) is A's.
        assertEquals(Map.of(GROUP, List.of(1, 3), COMPANY_A, List.of(2, 3), COMPANY_B, List.of(1, 3)), used().headMap(ORG));
        assertEquals(0, count("select count(*) from t_bd_solidify_msg where fuseorgid < " + ORG));
    }

    @Test
    void anOrgWhoseBitmapCannotBeWrittenFailsTheCorrection() {
        DB.execute(DBRoute.basedata, "alter table T_BD_T5PART_bit add constraint no_a check (forgid <> 100001) nocheck");
        try {
            assertThrows(KDBizException.class, () -> new BaseDataMaintenanceService(PART).correctOrgUseData(set(COMPANY_A)));
        } finally {
            DB.execute(DBRoute.basedata, "alter table T_BD_T5PART_bit drop constraint no_a");
        }
    }

    @Test
    void messagesAreAppliedInTheOrderOfTheirTimeThenId() {
        // A later removal of 7 is written first (smaller id); an add and a removal of 9 share one time.
        long del7 = message(1, "0", "2024-01-02 00:00:00", 7);
        long add78 = message(2, "1", "2024-01-01 00:00:00", 7, 8);
        long add9 = message(3, "1", "2024-01-02 00:00:00", 9);
        long del9 = message(4, "0", "2024-01-02 00:00:00", 9);
        StandInMessageAcker acker = new StandInMessageAcker();

        new BaseDataOrgRelSolidifyConsumer().onMessage(new ArrayList<>(List.of(del7, add78, add9, del9)), "m1", false, acker);

        assertTrue(acker.isAcked());
        assertEquals(List.of(8), used().get(ORG));
        assertEquals(0, count("select count(*) from t_bd_solidify_msg where fuseorgid = " + ORG));
    }

    @Test
    void consumedMessagesAreDroppedAndUnknownOnesDenied() {
        long done = message(11, "1", "2024-01-01 00:00:00", 5);
        DB.execute(DBRoute.basedata, "update t_bd_solidify_msg set fstatus = '1' where fid = ?", new Object[]{done});
        StandInMessageAcker consumed = new StandInMessageAcker();
        StandInMessageAcker unknown = new StandInMessageAcker();

        new BaseDataOrgRelSolidifyConsumer().onMessage(new ArrayList<>(List.of(done)), "m2", false, consumed);
        new BaseDataOrgRelSolidifyConsumer().onMessage(new ArrayList<>(List.of(-1L)), "m3", false, unknown);

        assertTrue(consumed.isAcked());
        assertEquals(0, count("select count(*) from t_bd_solidify_msg where fid = " + done));
        assertTrue(unknown.isDenied());
    }

    @Test
    void manualConsumeKeepsTheMessagesMarkedConsumed() {
        long add = message(21, "1", "2024-01-01 00:00:00", 6);

        new BaseDataOrgRelSolidifyConsumer().consume(PART, ORG + 1, Timestamp.valueOf("2024-01-01 00:00:00"),
                "bd_t5partuse", ConsumeTypeEnum.MANUAL);

        assertEquals(List.of(6), used().get(ORG + 1));
        assertEquals(1, count("select count(*) from t_bd_solidify_msg where fstatus = '1' and fid = " + add));
    }

    /** Writes a message of bd_t5part as AbstractBaseDataService.publish does (org ORG, or ORG + 1 for ids > 20). */
    private static long message(long id, String opType, String time, int... bits) {
        DB.execute(DBRoute.basedata, "insert into t_bd_solidify_msg (fid, fbitdata, fentity, fuseorgid, foptime, fstatus,"
                        + " foptype, fopuserid) values (?, ?, ?, ?, ?, '0', ?, 1)",
                new Object[]{id, KryoSerializerUtils.serRoaringBitmap(RoaringBitmap.bitmapOf(bits)), PART,
                        id > 20 ? ORG + 1 : ORG, Timestamp.valueOf(time), opType});
        return id;
    }

    /** The rows of the solidify table: org -> bit indexes. */
    private static TreeMap<Long, List<Integer>> used() {
        return DB.query(DBRoute.basedata, "select fuseorgid, fbitindex from T_BD_T5PARTUSE order by fbitindex", rs -> {
            TreeMap<Long, List<Integer>> result = new TreeMap<>();
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>()).add(rs.getInt(2));
            }
            return result;
        });
    }

    private static int count(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> rs.next() ? rs.getInt(1) : 0);
    }
}
