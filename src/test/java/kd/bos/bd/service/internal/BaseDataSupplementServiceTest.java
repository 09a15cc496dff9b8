package kd.bos.bd.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

/** The columns and tables a base-data entity lacks are added on the first model probe. */
class BaseDataSupplementServiceTest extends HostTest {

    @Test
    void newModelGetsTheBitColumnsAndTheBitTable() {
        register("t5_supnew");

        new BaseDataSupplementService().modelSupplement(true, "t5_supnew");

        assertEquals(List.of(true, true, true, true, true, false), present("T_T5_SUPNEW",
                "FSRCCREATEORGID", "FBITINDEX", "FSOURCEBITINDEX", "FSOURCEDATAID", "_BIT", "_U"));
    }

    @Test
    void oldModelGetsTheSourceOrgColumnAndTheUseRangeTables() {
        register("t5_supold");

        new BaseDataSupplementService().modelSupplement(false, "t5_supold");

        assertEquals(List.of(true, false, true, true, true, false), present("T_T5_SUPOLD",
                "FSRCCREATEORGID", "FBITINDEX", "_U", "USEREG", "EXC", "_BIT"));
    }

    @Test
    void probeOfAnEntityWithoutStrategyAddsOnlyTheSourceOrgColumn() {
        register("t5_supnone");

        assertFalse(BaseDataCommonService.isNewModel("t5_supnone"));
        assertEquals(List.of(true, false, false), present("T_T5_SUPNONE", "FSRCCREATEORGID", "FBITINDEX", "_U"));
    }

    /** An entity whose table has none of the columns or tables of either model. */
    private static void register(String name) {
        EntityMetadataCache.register("{\"name\": \"" + name + "\", \"table\": \"T_" + name.toUpperCase() + "\", \"dbRoute\": \"basedata\","
                + " \"kind\": \"plain\", \"properties\": [{\"name\": \"id\", \"column\": \"FID\", \"type\": \"long\"}]}");
    }

    /** For each name: a column of the table when it starts with F, else a table named the table plus that suffix. */
    private static List<Boolean> present(String table, String... names) {
        return Stream.of(names).map(n -> n.startsWith("F") ? DB.existColumn(DBRoute.basedata, table, n)
                : DB.exitsTable(DBRoute.basedata, table + n)).toList();
    }
}
