package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** Change the control strategy of base data (new model: bd_material; old-model tree: bd_t3group). */
class ChangeCtrlStrategyServiceTest extends HostTest {

    static List<String> strategies(String entity, Long... ids) {
        return QueryServiceHelper.query(entity, "ctrlstrategy", new QFilter[]{new QFilter("id", "in", List.of(ids))})
                .stream().map(d -> d.getString("ctrlstrategy")).toList();
    }

    @Test
    void globalShareTakesTheBitFromTheCreatorAndLetsEveryOrgUseTheData() throws Exception {
        BaseDataResponse response = new ChangeCtrlStrategyService(MATERIAL).changeCtrlStrategy(set(BOLT), "5", "bd", GROUP, true);

        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(List.of("5"), strategies(MATERIAL, BOLT));
        assertEquals(List.of(2), bits(MATERIAL, GROUP));
        assertEquals(1, BaseDataServiceHelper.queryBaseData(MATERIAL, COMPANY_B, new QFilter("id", "=", BOLT), "id").size());
    }

    @Test
    void assignedDataAndDataOfAnotherOrgAreRefused() {
        assertTrue(new AssignService(MATERIAL).assign(GROUP, "bd", set(NUT), set(COMPANY_B), true).isSuccess());
        ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(MATERIAL);

        assertEquals("M002：已分配的基础数据不允许变更控制策略。",
                service.changeCtrlStrategy(set(NUT), "7", "bd", GROUP, true).getErrorMsg());
        assertEquals("M003：组织“Company B”不是基础数据的创建组织，不允许变更控制策略。",
                service.changeCtrlStrategy(set(WASHER), "2", "bd", COMPANY_B, true).getErrorMsg());
        assertEquals(List.of("2", "7"), strategies(MATERIAL, NUT, WASHER));
    }

    @Test
    void userWithoutThePermissionIsRefused() {
        System.setProperty("kd.permission.deny", "true");
        try {
            assertEquals("您没有“Material”的“变更控制策略”操作的功能权限。", new ChangeCtrlStrategyService(MATERIAL)
                    .changeCtrlStrategy(set(WASHER), "2", "bd", COMPANY_A, true).getErrorMsg());
        } finally {
            System.clearProperty("kd.permission.deny");
        }
    }

    @Test
    void treeChangesStartAtARootAndTakeItsSubtree() throws Exception {
        Start.load(Path.of("src/test/resources/ctrlstrategy/subtree.json"));
        ChangeCtrlStrategyService service = new ChangeCtrlStrategyService("bd_t3group");

        assertEquals("变更控制策略只支持从一级资料变更。",
                service.changeCtrlStrategy(set(330006L), "5", "bd", GROUP, true).getErrorMsg());
        assertTrue(service.changeCtrlStrategy(set(330005L), "5", "bd", GROUP, true).isSuccess());
        assertEquals(List.of("5", "5"), strategies("bd_t3group", 330005L, 330006L));
    }

    @Test
    void treeDataWithoutStatusSharedWithTheControlUnitsBelowReachesThem() throws Exception {
        Start.load(Path.of("src/test/resources/ctrlstrategy/nostatus.json"));

        BaseDataResponse response = new ChangeCtrlStrategyService("bd_t3region").changeCtrlStrategy(set(340001L), "6",
                "bd", GROUP, true);

        assertTrue(response.isSuccess(), response.getErrorMsg());
        assertEquals(List.of(1), bits("bd_t3region", COMPANY_A));
        assertEquals(List.of(1), bits("bd_t3region", COMPANY_B));
    }
}
