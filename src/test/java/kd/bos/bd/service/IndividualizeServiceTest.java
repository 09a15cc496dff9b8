package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** Individualize base data for a use org (new model: bd_material; old-model tree: bd_t3group). */
class IndividualizeServiceTest extends HostTest {

    static final String TREE = "bd_t3group";

    static DynamicObject copyOf(String entity, long masterId, long orgId) {
        return QueryServiceHelper.queryOne(entity, "id,sourcedata,bitindex,srcindex", new QFilter[]{
                new QFilter("masterid", "=", masterId), new QFilter("createorg", "=", orgId)});
    }

    @Test
    void individualizeGivesTheOrgItsCopyInPlaceOfTheOriginalOnce() throws Exception {
        assertTrue(new AssignService(MATERIAL).assign(GROUP, "bd", set(BOLT), set(COMPANY_B), true).isSuccess());

        BaseDataResponse response = new IndividualizeService(MATERIAL).individualize(COMPANY_B, "bd", set(BOLT));

        assertTrue(response.isSuccess(), response.getErrorMsg());
        DynamicObject copy = copyOf(MATERIAL, BOLT, COMPANY_B);
        assertEquals(BOLT, copy.getLong("sourcedata"));
        assertEquals(1, copy.getInt("srcindex"));
        assertEquals(List.of(copy.getInt("bitindex")), bits(MATERIAL, COMPANY_B));
        BaseDataResponse again = new IndividualizeService(MATERIAL).individualize(COMPANY_B, "bd", set(BOLT));
        assertEquals("M001：已个性化的数据不允许再个性化。\n", again.getErrorMsg());
    }

    @Test
    void ownDataPrivateDataAndDataNotAssignedAreRefused() {
        IndividualizeService service = new IndividualizeService(MATERIAL);

        assertEquals("M001：组织不允许个性化自己创建的数据。\n", service.individualize(GROUP, "bd", set(BOLT)).getErrorMsg());
        assertEquals("M003：控制策略是逐级分配、自由分配才能个性化。\n",
                service.individualize(COMPANY_B, "bd", set(WASHER)).getErrorMsg());
        assertEquals("M002：当前组织无权使用该基础资料，请先分配。\n",
                service.individualize(COMPANY_B, "bd", set(NUT)).getErrorMsg());
    }

    @Test
    void freeStrategyEntryIndividualizesWhatPassesAndReportsTheRest() throws Exception {
        assertTrue(new AssignService(MATERIAL).assign(GROUP, "bd", set(NUT), set(COMPANY_A), true).isSuccess());

        Map<Long, String> failed = new IndividualizeService(MATERIAL)
                .executeIndividualizeOnFreeStrategy(COMPANY_A, "bd", set(NUT, WASHER), null);

        assertEquals(Map.of(WASHER, "该接口只支持控制策略为自由分配的数据进行个性化。"), failed);
        assertEquals(List.of(3, copyOf(MATERIAL, NUT, COMPANY_A).getInt("bitindex")), bits(MATERIAL, COMPANY_A));
    }

    @Test
    void treeNodeWithChildrenIsRefusedAndALeafIsIndividualized() {
        IndividualizeService service = new IndividualizeService(TREE);

        BaseDataResponse parent = service.individualize(COMPANY_A, "bd", set(330001L));
        BaseDataResponse leaf = service.individualize(COMPANY_A, "bd", set(330002L));

        assertEquals("MG01：存在下级资料，不允许个性化。", parent.getErrorMsg());
        assertTrue(leaf.isSuccess(), leaf.getErrorMsg());
        long copyId = copyOf(TREE, 330002L, COMPANY_A).getLong("id");
        assertEquals(List.of(copyId), BaseDataServiceHelper.queryBaseData(TREE, COMPANY_A,
                new QFilter("number", "=", "MG0101"), "id").stream().map(d -> d.getLong("id")).toList());
    }

    @Test
    void freeStrategyEntryOnTheOldModelMovesTheOrgsUseRangeToTheCopy() throws Exception {
        Start.load(Path.of("src/test/resources/individualize/oldmodel.json"));

        assertEquals(Map.of(), new IndividualizeService("bd_t3brand")
                .executeIndividualizeOnFreeStrategy(COMPANY_A, "bd", set(350001L), null));

        long copyId = copyOf("bd_t3brand", 350001L, COMPANY_A).getLong("id");
        assertEquals(List.of(copyId), BaseDataServiceHelper.queryBaseData("bd_t3brand", COMPANY_A, null, "id").stream()
                .map(d -> d.getLong("id")).toList());
        assertEquals(copyId, (long) DB.query(DBRoute.basedata, "select FNEWDATAID from T_BD_T3BRANDEXC where FDATAID ="
                + " 350001 and FUSEORGID = 100001", rs -> rs.next() ? rs.getLong(1) : 0L));
    }
}
