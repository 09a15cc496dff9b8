package kd.bos.bd.ctsy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.ctsy.opplugin.CtsySyncRecordDeleteOpPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.facade.FacadeResult;
import kd.bos.form.StandInFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Guards of a sub tenant (the sample's account bos) and the clean-up of sync records. */
class CtsyGuardTest extends HostTest {

    @BeforeAll
    static void useOnlyDomain() {
        DB.execute(DBRoute.base, "INSERT INTO T_CTSY_DOMAIN (FID, FBASEDATAID, FCONTROLTYPE) VALUES (1, 'bd_material', '1')");
    }

    @AfterEach
    void asSubTenant() {
        RequestContext.get().setAccountId("bos");
    }

    private static FacadeResult invoke(FormOperate operate, OperationResult result) {
        operate.setEntityId(MATERIAL);
        operate.setView(new StandInFormView());
        Map<String, Object> params = new HashMap<>();
        params.put("formOperate", operate);
        params.put("operationResult", result);
        return new CtsyFormOpControlFacadeImpl().beforeInvokeOperation(params);
    }

    @Test
    void aSubTenantMayOnlyUseDomainData() {
        OperationResult result = new OperationResult();
        FormOperate save = new FormOperate();

        FacadeResult facade = invoke(save, result);

        assertEquals(6, facade.getCode());
        assertFalse(result.isSuccess());
        assertEquals(List.of(facade.getMessage()), ((StandInFormView) save.getView()).texts("showTipNotification"));
        assertEquals(3, invoke(new Refresh(), new OperationResult()).getCode());
    }

    @Test
    void theGroupTenantIsNotGuarded() {
        RequestContext.get().setAccountId("grp");

        assertEquals(3, invoke(new FormOperate(), new OperationResult()).getCode());
    }

    @Test
    void onlyTheSubTenantsAccountIsASubTenant() {
        assertTrue(CtsyCommonService.ifCurrentIsSubTenant());
        RequestContext.get().setAccountId("grp");
        assertFalse(CtsyCommonService.ifCurrentIsSubTenant());
    }

    @Test
    void deletingRecordsDropsTheirEntryRows() {
        DynamicObject[] records = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            records[i] = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
            records[i].getDynamicObjectCollection("dataentryentity").addNew().set("number", "M001");
            records[i].getDynamicObjectCollection("orgentryentity").addNew().set("orgnumber", "B");
        }
        SaveServiceHelper.save(records);

        new CtsySyncRecordDeleteOpPlugin().beginOperationTransaction(
                new BeginOperationTransactionArgs("delete", new DynamicObject[] {records[0]}));

        assertEquals(List.of(records[1].getLong("id")), entryOwners("t_ctsy_ctrl_sync_data", records));
        assertEquals(List.of(records[1].getLong("id")), entryOwners("t_ctsy_ctrl_sync_org", records));
    }

    private static List<Long> entryOwners(String table, DynamicObject[] records) {
        return DB.query(DBRoute.base, "SELECT fid FROM " + table + " WHERE fid IN (?, ?)",
                new Object[] {records[0].getLong("id"), records[1].getLong("id")}, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
