package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The bitmaps follow the save, delete, audit and unaudit of new-model base data. */
class BaseDataCommonServiceTest extends HostTest {

    static final String TREE = "bd_t3group";

    /** The sample's material-group tree, moved to the new model (its rows have no bit index yet). */
    @BeforeAll
    static void treeInTheNewModel() {
        DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy set FUPGRADESTATUS = '2' where FBaseDataID = ?", new Object[]{TREE});
    }

    static DynamicObject material(long id, long createOrg, String strategy) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(MATERIAL);
        data.set("id", id);
        data.set("masterid", id);
        data.set("number", "M" + id);
        data.set("createorg", createOrg);
        data.set("ctrlstrategy", strategy);
        data.set("status", "C");
        return data;
    }

    @Test
    void saveGivesNewDataTheNextIndexAndItsCreatorTheBitUnlessSharedByQuery() throws Exception {
        DynamicObject[] saved = {material(200010L, COMPANY_B, "2"), material(200011L, COMPANY_B, "6")};
        BaseDataCommonService service = new BaseDataCommonService();

        service.generateBaseDataBitIndexAndSourceId(saved, MATERIAL);
        service.handleNewCtrlData(saved);

        int index = saved[0].getInt("bitindex");
        assertTrue(index > 3);
        assertEquals(List.of(index, index + 1, 200010L), List.of(saved[0].getInt("srcindex"),
                saved[1].getInt("bitindex"), saved[0].getLong("sourcedata")));
        assertEquals(List.of(index), bits(MATERIAL, COMPANY_B));
    }

    @Test
    void deleteOfAnIndividualizedCopyGivesTheOrgTheOriginalBack() throws Exception {
        assertTrue(new AssignService(MATERIAL).assign(GROUP, "bd", set(NUT), set(COMPANY_A), true).isSuccess());
        assertTrue(new IndividualizeService(MATERIAL).individualize(COMPANY_A, "bd", set(NUT)).isSuccess());
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(MATERIAL, new QFilter[]{
                new QFilter("masterid", "=", NUT), new QFilter("createorg", "=", COMPANY_A)});

        new BaseDataCommonService().deleteData(new DynamicObject[]{copy}, MATERIAL, COMPANY_A);

        assertEquals(List.of(2, 3), bits(MATERIAL, COMPANY_A));
    }

    @Test
    void auditSharesTreeDataWithTheControlUnitsBelowAndUnauditTakesItBack() throws Exception {
        DynamicObject[] plastics = {BusinessDataServiceHelper.loadSingle(330003L, TREE)};
        new BaseDataCommonService().generateBaseDataBitIndexAndSourceId(plastics, TREE);
        int index = plastics[0].getInt("bitindex");

        new BaseDataAuditService().baseDataAuditHandler(plastics);
        List<List<Integer>> audited = List.of(bits(TREE, GROUP), bits(TREE, COMPANY_A), bits(TREE, COMPANY_B));
        new BaseDataAuditService().baseDataUnAuditHandler(plastics);

        assertEquals(List.of(List.of(index), List.of(index), List.of(index)), audited);
        assertEquals(List.of(List.of(index), List.of(), List.of()),
                List.of(bits(TREE, GROUP), bits(TREE, COMPANY_A), bits(TREE, COMPANY_B)));
    }
}
