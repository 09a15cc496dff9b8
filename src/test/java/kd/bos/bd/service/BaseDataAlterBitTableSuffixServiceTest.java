package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import kd.bos.bd.HostTest;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

/** Before an upgrade script, the bitmaps of new-model entities move from the old "_M" tables to "_bit". */
class BaseDataAlterBitTableSuffixServiceTest extends HostTest {

    @Test
    void missingBitmapsAreCopiedFromTheOldTableAndEntitiesWithoutMetadataSkipped() throws Exception {
        DB.execute(DBRoute.basedata, "create table T_BD_MATERIAL_M (FORGID BIGINT NOT NULL PRIMARY KEY, FDATA BLOB NOT NULL)");
        DB.execute(DBRoute.basedata, "insert into T_BD_MATERIAL_M (FORGID, FDATA) values (?, ?), (?, ?)", new Object[]{
                GROUP, KryoSerializerUtils.serRoaringBitmap(RoaringBitmap.bitmapOf(9)),
                900001L, KryoSerializerUtils.serRoaringBitmap(RoaringBitmap.bitmapOf(5))});
        DB.execute(DBRoute.base, "insert into T_BD_DefaultCtrlStrategy (fid, fbasedataid, fupgradestatus) values ('t5gone', 't5gone', '2')");

        UpgradeResult result = new BaseDataAlterBitTableSuffixService().beforeExecuteSqlWithResult("6.0", "1", "basedata", "a.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertTrue(result.getLog().contains("t5gone"), result.getLog());
        assertEquals(List.of(1, 2), bits(MATERIAL, GROUP));
        assertEquals(List.of(5), bits(MATERIAL, 900001L));
        assertTrue(DB.exitsTable(DBRoute.basedata, "T_BD_T5PART_BIT"));
    }
}
