package kd.bos.bd.ctsy.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.HostTest;
import kd.bos.bd.ctsy.TenantServer;
import kd.bos.bd.ctsy.mq.CtsyUseRecordMQConsumer;
import kd.bos.bd.service.AssignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.StandInMQ;
import kd.bos.mq.StandInMessageAcker;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The sub tenant (the sample's account bos) receives the group's calls; the group GRP is served here. */
class CtsyReceiveTest extends HostTest {

    private static final String QUEUE = "bdctrl_ctsy_use_record_queue";
    private static TenantServer group;

    @BeforeAll
    static void startGroupTenant() throws Exception {
        group = new TenantServer().serve("GRP");
    }

    @AfterAll
    static void stop() {
        group.close();
    }

    @BeforeEach
    void clear() {
        group.calls().clear();
    }

    /** The body as the open API hands it on: parsed JSON. */
    private static Map<String, Object> param(String json) {
        return JSON.parseObject(json);
    }

    private static DynamicObject record(String uid) {
        return BusinessDataServiceHelper.loadSingle("ctsy_ctrlstrategy_sync", new QFilter[] {new QFilter("uid", "=", uid)});
    }

    @Test
    void assignIsDoneByTheConsumerAndReportedToTheGroup() throws Exception {
        CustomApiResult<String> result = new AssignWebAPI().assign(param("{uid:'u1', entityid:'bd_material', appid:'bd',"
                + " useOrgNumber:'G', orgNumbers:['B'], dataNumbers:['M001','M002']}"));

        assertTrue(result.isStatus(), result.getMessage());
        assertEquals("ack", StandInMQ.lastDelivery(QUEUE).outcome());
        assertEquals(List.of(1, 2), bits(MATERIAL, COMPANY_B));
        assertNull(record("u1"));
        TenantServer.Call mark = group.await("/ierp/kapi/v2/ctsy/base/afterSyncRecordSave");
        assertEquals("token-ctsy-grp", mark.token());
        assertEquals("u1", mark.param().getString("uid"));
        assertEquals("1", mark.param().getString("syncStatus"));
    }

    @Test
    void dataUnknownHereIsReportedAsFailed() {
        new AssignWebAPI().assign(param("{uid:'u2', entityid:'bd_material', useOrgNumber:'G', orgNumbers:['B'],"
                + " dataNumbers:['X999']}"));

        TenantServer.Call mark = group.await("/kapi/v2/ctsy/base/afterSyncRecordSave");
        assertEquals("2", mark.param().getString("syncStatus"));
        assertEquals("租户中无待分配的数据。", mark.param().getString("remark"));
        assertNull(record("u2"));
    }

    @Test
    void individualizeMakesTheOrgsOwnCopy() throws Exception {
        new AssignService(MATERIAL).assign(GROUP, "bd", set(NUT), set(COMPANY_A), true);

        CustomApiResult<String> result = new IndividualizeWebAPI().individualize(param("{uid:'u3',"
                + " entityid:'bd_material', useOrgNumber:'A', dataNumbers:['M002']}"));

        assertTrue(result.isStatus(), result.getMessage());
        assertEquals(1, QueryServiceHelper.query(MATERIAL, "id", new QFilter[] {new QFilter("number", "=", "M002"),
                new QFilter("createorg", "=", COMPANY_A)}).size());
        assertEquals("1", group.await("/kapi/v2/ctsy/base/afterSyncRecordSave").param().getString("syncStatus"));
    }

    @Test
    void refusedCallsKeepNothing() {
        assertEquals("400", new AssignWebAPI().assign(param("{uid:'u4', useOrgNumber:'G', dataNumbers:['M001']}"))
                .getErrorCode());
        int deliveries = StandInMQ.deliveries(QUEUE).size();

        CustomApiResult<String> result = new IndividualizeWebAPI().individualize(param("{uid:'u4',"
                + " entityid:'bd_material', useOrgNumber:'NOPE', dataNumbers:['M001']}"));

        assertEquals("500", result.getErrorCode());
        assertNull(record("u4"));
        assertEquals(deliveries, StandInMQ.deliveries(QUEUE).size());
    }

    @Test
    void theConsumerLeavesTheGroupsOwnRecordsAlone() {
        DynamicObject pushed = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
        pushed.set("uid", "u5");
        pushed.set("optype", "0");
        pushed.set("tartenantnumber", "SUB");
        SaveServiceHelper.save(new DynamicObject[] {pushed});
        StandInMessageAcker acker = new StandInMessageAcker();

        new CtsyUseRecordMQConsumer().onMessage("u5", "m5", false, acker);

        assertTrue(acker.isDenied());
        assertEquals("0", record("u5").getString("optype"));
    }

    @Test
    void markAfterSyncRecordStoresTheSubTenantsAnswer() {
        DynamicObject pushed = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
        pushed.set("uid", "u6");
        pushed.set("syncstatus", "0");
        pushed.getDynamicObjectCollection("dataentryentity").addNew().set("number", "M001");
        pushed.getDynamicObjectCollection("dataentryentity").addNew().set("number", "M002");
        SaveServiceHelper.save(new DynamicObject[] {pushed});

        CustomApiResult<String> result = new AssignWebAPI().markAfterSyncRecord(param("{uid:'u6', syncStatus:'2',"
                + " remark:'1 failed', detail:{M002:'no org'}}"));

        assertTrue(result.isStatus(), result.getMessage());
        DynamicObject record = record("u6");
        assertEquals("2", record.getString("syncstatus"));
        assertEquals("1 failed", record.getString("remark"));
        assertEquals(List.of("", "no org"), record.getDynamicObjectCollection("dataentryentity").stream()
                .map(e -> String.valueOf(e.get("dataerrormsg") == null ? "" : e.get("dataerrormsg"))).toList());
        assertEquals("500", new AssignWebAPI().markAfterSyncRecord(param("{uid:'none', syncStatus:'1'}")).getErrorCode());
    }
}
