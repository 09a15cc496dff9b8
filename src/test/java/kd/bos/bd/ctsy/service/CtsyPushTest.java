package kd.bos.bd.ctsy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.ctsy.TenantServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The group tenant (account grp) pushes assignments and individualizations to the sub tenant SUB (org B). */
class CtsyPushTest extends HostTest {

    private static TenantServer sub;

    @BeforeAll
    static void startSubTenant() throws Exception {
        sub = new TenantServer().serve("SUB");
    }

    @AfterAll
    static void stop() {
        sub.close();
    }

    @BeforeEach
    void asGroupTenant() {
        RequestContext.get().setAccountId("grp");
        sub.calls().clear();
        sub.refuseTokens = false;
    }

    private static DynamicObject record(String uid) {
        return BusinessDataServiceHelper.loadSingle("ctsy_ctrlstrategy_sync", new QFilter[] {new QFilter("uid", "=", uid)});
    }

    private static int records() {
        return BusinessDataServiceHelper.load("ctsy_ctrlstrategy_sync", "id", new QFilter[0]).length;
    }

    private static Set<Object> values(DynamicObject record, String entry, String prop) {
        return Set.copyOf(record.getDynamicObjectCollection(entry).stream().map(e -> e.get(prop)).toList());
    }

    @Test
    void assignSavesARecordAndPostsTheSubTenantsOrgs() {
        new CtsyAssignSyncService(MATERIAL, GROUP, "bd").ctsyAssign(set(BOLT, NUT), set(COMPANY_A, COMPANY_B));

        TenantServer.Call call = sub.await("/ierp/kapi/v2/ctsy/base/assign");
        assertEquals("token-ctsy-sub", call.token());
        assertEquals("G", call.param().getString("useOrgNumber"));
        assertEquals(List.of("B"), call.param().getJSONArray("orgNumbers"));
        assertEquals(Set.of("M001", "M002"), Set.copyOf(call.param().getJSONArray("dataNumbers")));
        DynamicObject record = record(call.param().getString("uid"));
        assertEquals("0", record.getString("optype"));
        assertEquals("SUB", record.getString("tartenantnumber"));
        assertEquals("0", record.getString("syncstatus"));
        assertEquals(Set.of("B"), values(record, "orgentryentity", "orgnumber"));
        assertEquals(Set.of(BOLT, NUT), values(record, "dataentryentity", "dataid"));
    }

    @Test
    void individualizePostsTheUseOrgOfTheSubTenant() {
        new CtsyIndividualizeService(MATERIAL, COMPANY_B).ctsyIndividualize(set(BOLT));

        TenantServer.Call call = sub.await("/ierp/kapi/v2/ctsy/base/individualize");
        assertEquals("B", call.param().getString("useOrgNumber"));
        assertEquals(List.of("M001"), call.param().getJSONArray("dataNumbers"));
        DynamicObject record = record(call.param().getString("uid"));
        assertEquals("1", record.getString("optype"));
        assertEquals(COMPANY_B, record.getLong("oporgid.id"));
    }

    @Test
    void aRefusedTokenMarksTheRecordFailedAndRetrySendsItAgain() {
        sub.refuseTokens = true;
        new CtsyAssignSyncService(MATERIAL, GROUP, "bd").ctsyAssign(set(WASHER), set(COMPANY_B));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("ctsy_ctrlstrategy_sync",
                new QFilter[] {new QFilter("dataentryentity.dataid", "=", WASHER)});
        String uid = saved.getString("uid");
        TenantServer.until(() -> "2".equals(record(uid).getString("syncstatus")));
        assertTrue(record(uid).getString("remark").contains("SUB"), record(uid).getString("remark"));

        sub.refuseTokens = false;
        new CtsyRetryService().retry(List.of(saved.getLong("id")));

        TenantServer.Call call = sub.await("/kapi/v2/ctsy/base/assign");
        assertEquals(uid, call.param().getString("uid"));
        assertEquals(List.of("B"), call.param().getJSONArray("orgNumbers"));
        assertEquals("0", record(uid).getString("syncstatus"));
    }

    @Test
    void aSubTenantPushesNothing() {
        RequestContext.get().setAccountId("bos");
        int before = records();
        new CtsyAssignSyncService(MATERIAL, GROUP, "bd").ctsyAssign(set(BOLT), set(COMPANY_B));

        assertEquals(before, records());
    }
}
