package kd.bos.bd.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Start;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The delete and unaudit validators of base data refuse rows per data entity. */
class OperationValidatorTest extends HostTest {

    /** Runs the validator on the rows with the operation's org variable and returns "id message" per message. */
    static List<String> validate(AbstractValidator validator, String entity, String orgVariable, long orgId,
                                 Long... ids) {
        validator.setEntityKey(entity);
        validator.getOption().setVariableValue(orgVariable, String.valueOf(orgId));
        validator.setDataEntities(Arrays.stream(BusinessDataServiceHelper.load(ids,
                EntityMetadataCache.getDataEntityType(entity))).map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new));
        validator.validate();
        return validator.getMessages().stream()
                .map(m -> m.dataEntity().getBillPkId() + " " + m.message()).toList();
    }

    @Test
    void deleteOfAssignedDataIsRefused() {
        assertTrue(new AssignService(MATERIAL).assign(GROUP, "bd", set(BOLT), set(COMPANY_B), true).isSuccess());

        assertEquals(List.of("200001 数据已被分配，不允许删除。"),
                validate(new BaseDataDeleteValidator(), MATERIAL, "createOrg", GROUP, BOLT, NUT));
    }

    @Test
    void deleteByAnOrgThatDidNotCreateTheDataIsRefused() {
        assertEquals(List.of("200003 组织“Group”不是基础数据的创建组织，不允许删除。"),
                validate(new BaseDataDeleteValidator(), MATERIAL, "createOrg", GROUP, WASHER));
    }

    @Test
    void deleteOfDataWithAnIndividualizedCopyIsRefused() {
        String copy = "insert into T_BD_MATERIAL (FID, FNUMBER, FMASTERID, FCREATEORGID, FCTRLSTRATEGY, FSTATUS,"
                + " FENABLE, FSOURCEDATAID) values (200009, 'M002', 200002, 100003, '2', 'C', '1', 200002)";
        DB.execute(DBRoute.basedata, copy);
        try {
            assertEquals(List.of("200002 当前数据存在个性化数据，不允许删除。"),
                    validate(new BaseDataDeleteValidator(), MATERIAL, "createOrg", GROUP, NUT));
        } finally {
            DB.execute(DBRoute.basedata, "delete from T_BD_MATERIAL where FID = 200009");
        }
    }

    @Test
    void unauditOnlyByTheCreatingOrg() {
        assertEquals(List.of("200001 组织“Company B”不是基础数据的创建组织，不允许反审核。"),
                validate(new BaseDataUnAuditValidator(), MATERIAL, "createorg", COMPANY_B, BOLT));
        assertEquals(List.of(), validate(new BaseDataUnAuditValidator(), MATERIAL, "createorg", GROUP, BOLT));
    }

    @Test
    void unauditOfAssignedDataIsRefused() throws Exception {
        assertTrue(new AssignService(MATERIAL).assign(GROUP, "bd", set(NUT), set(COMPANY_B), true).isSuccess());
        try {
            assertEquals(List.of("200002 数据已经分配，请先取消分配再反审核。"),
                    validate(new BaseDataUnAuditValidator(), MATERIAL, "createorg", GROUP, NUT));
        } finally {
            new BaseDataAssignService(MATERIAL).cancelAssign(Map.of(COMPANY_B, set(NUT)));
        }
    }

    @Test
    void treeDeleteKeepsTheParentOfAChildThatCannotGo() throws Exception {
        Start.load(Path.of("src/test/resources/validator/tree.json"));

        assertEquals(List.of("300004 当前业务组织不是基础数据的创建组织，不允许删除。", "300001 子节点未能删除。"),
                validate(new TreeBaseDataDeleteValidator(), "t4_group", "createOrg", GROUP, 300001L, 300002L, 300004L));
    }
}
