package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** Transfer the management right of base data (ChangeManageRightService with ChangeManageRightValidator). */
class ChangeManageRightServiceTest extends HostTest {

    static final String TREE = "bd_t3group";

    static BaseDataResponse transfer(String entity, long fromOrg, Set<Long> ids, long toOrg) {
        return new ChangeManageRightService().changeManageRight(entity, fromOrg, "bd", ids, toOrg, true);
    }

    static long createOrg(String entity, long id) {
        return QueryServiceHelper.queryOne(entity, "createorg", new QFilter[]{new QFilter("id", "=", id)}).getLong("createorg");
    }

    @Test
    void transferMovesTheCreateOrgAndTheBit() throws Exception {
        BaseDataResponse response = transfer(MATERIAL, GROUP, set(NUT), COMPANY_B);

        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(COMPANY_B, createOrg(MATERIAL, NUT));
        assertEquals(List.of(1), bits(MATERIAL, GROUP));
        assertEquals(List.of(2), bits(MATERIAL, COMPANY_B));
    }

    @Test
    void targetMustBeAnotherControlUnit() {
        assertEquals("目标组织不能是当前组织。", transfer(MATERIAL, GROUP, set(BOLT), GROUP).getErrorMsg());
        assertEquals("目标组织“Plant A1”不是控制视图的管控单元。", transfer(MATERIAL, GROUP, set(BOLT), PLANT_A1).getErrorMsg());
    }

    @Test
    void onlyTheCreatorsOwnSharedDataCanGo() {
        DB.execute(DBRoute.basedata, "insert into T_BD_MATERIAL (FID, FNUMBER, FMASTERID, FCREATEORGID, FCTRLSTRATEGY,"
                + " FSTATUS, FENABLE, FSOURCEDATAID) values (200009, 'M001', 200001, 100003, '2', 'C', '1', 200001)");

        assertEquals("选中的组织：”Company A“与基础数据的“创建组织”相同时，才能进行管理权转让。请通过“创建组织”字段进行过滤。",
                transfer(MATERIAL, COMPANY_A, set(BOLT), COMPANY_B).getErrorMsg());
        assertEquals("M003：私有型数据不允许转让管理权。", transfer(MATERIAL, COMPANY_A, set(WASHER), COMPANY_B).getErrorMsg());
        assertEquals("M001：个性化数据不允许转让管理权。", transfer(MATERIAL, COMPANY_B, set(200009L), COMPANY_A).getErrorMsg());
        assertEquals(COMPANY_A, createOrg(MATERIAL, WASHER));
    }

    @Test
    void treeNodeGoesWithTheChildrenItsOrgCreated() throws Exception {
        Start.load(Path.of("src/test/resources/manageright/subtree.json"));
        Set<Long> ids = set(330004L);

        assertTrue(transfer(TREE, COMPANY_A, ids, COMPANY_B).isSuccess());

        assertEquals(set(330004L, 330007L), ids);
        assertEquals(List.of(COMPANY_B, COMPANY_B, GROUP), List.of(createOrg(TREE, 330004L), createOrg(TREE, 330007L),
                createOrg(TREE, 330008L)));
        assertEquals(set(330004L, 330007L), BaseDataServiceHelper.queryBaseData(TREE, COMPANY_B,
                new QFilter("number", "like", "MG03%"), "id").stream().map(d -> d.getLong("id"))
                .collect(Collectors.toSet()));
    }
}
