package kd.bos.bd.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.host.Start;

/** The assign validators refuse what cannot be assigned. */
class AssignValidatorTest extends HostTest {

    private static final String TREE = "t4_group";

    @BeforeAll
    static void loadTree() throws Exception {
        Start.load(Path.of("src/test/resources/validator/tree.json"));
        new BaseDataMaintenanceService(TREE).correctOrgUseData(set(GROUP, COMPANY_A, PLANT_A1, COMPANY_B));
    }

    @Test
    void privateDataIsRefused() {
        BaseDataResponse response = new BaseDataAssignValidator(MATERIAL, COMPANY_A, "bd", set(WASHER),
                set(COMPANY_B)).assignValidate();

        assertFalse(response.isSuccess());
        assertEquals(Map.of(WASHER, Map.of(COMPANY_B, "M003：控制策略为“自由分配”或“逐级分配”的基础数据才能分配。")),
                response.getResult());
    }

    @Test
    void assignWithoutThePermissionIsRefused() {
        System.setProperty("kd.permission.deny", "true");
        try {
            BaseDataResponse response = new BaseDataAssignValidator(MATERIAL, GROUP, "bd", set(BOLT),
                    set(COMPANY_B)).assignValidate();
            assertEquals("您没有“Material”的“分配”操作的功能权限。", response.getErrorMsg());
        } finally {
            System.clearProperty("kd.permission.deny");
        }
    }

    @Test
    void assignToTheCreatingOrgItselfIsRefused() {
        BaseDataResponse response = new AutoAssignValidator().validateAssignData(MATERIAL, GROUP, "bd", set(BOLT),
                set(GROUP));

        assertEquals(Map.of(BOLT, Map.of(GROUP, "M001：不能将自己创建的数据分配给自己。")), response.getResult());
    }

    @Test
    void freeStrategyAssignDropsDataTheOrgCannotUse() {
        Set<Long> dataIds = set(BOLT, WASHER);
        FreeStrategyAssignValidator validator = new FreeStrategyAssignValidator(MATERIAL, GROUP, "bd", dataIds,
                set(COMPANY_B));

        assertTrue(validator.assignValidate().isSuccess());
        assertEquals(Set.of(BOLT), dataIds);
        assertEquals(Map.of(WASHER, "分配组织没有数据的使用权限。"), validator.getUnEnableAssignFail());
        assertEquals("该接口只能处理非树形基础资料的分配。", new FreeStrategyAssignValidator(TREE, GROUP, "bd",
                set(300002L), set(COMPANY_B)).assignValidate().getErrorMsg());
    }

    @Test
    void treeAssignNeedsTheLeavesAndOneStrategy() {
        AutoAssignValidator validator = new AutoAssignValidator();

        assertTrue(validator.validateAssignData(TREE, GROUP, "bd", set(300001L, 300002L), set(COMPANY_B))
                .isSuccess());
        assertEquals("01：分配时必须包含明细资料才能分配。",
                validator.validateAssignData(TREE, GROUP, "bd", set(300001L), set(COMPANY_B)).getErrorMsg());
        assertEquals("上下级资料控制策略不一致，不允许分配。", validator.validateAssignData(TREE, GROUP, "bd",
                set(300001L, 300002L, 300003L), set(COMPANY_B)).getErrorMsg());
    }
}
