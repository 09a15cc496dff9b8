package kd.bos.bd.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/**
 * An org save in view 82 (T2 Holding, T2 Company control units; T2 Plant not) reaches bd_t2item, which has
 * auto-assign on org change, and the control logs.
 */
class OrgSaveEventBDCtrlServicePluginTest extends HostTest {

    static final String ITEM = "bd_t2item";
    static final long HOLDING = 820100L;
    static final long COMPANY = 820101L;
    static final long PLANT = 820102L;
    static final long ITEM_1 = 820201L;

    @BeforeAll
    static void addItemPlan() throws Exception {
        // Plan 820003: T2 Holding assigns its free items to T2 Company.
        Start.load(Path.of("src/test/resources/autoassign/item-plan.json"));
        new BaseDataMaintenanceService(ITEM).correctOrgUseData(set(HOLDING, COMPANY));
    }

    @Test
    void anOrgMadeControlUnitLosesItsAssignedBitsAndIsLogged() throws Exception {
        assertTrue(new AssignService(ITEM).assign(HOLDING, "bd", set(ITEM_1), set(PLANT), true).isSuccess());
        MessageCenterServiceHelper.clearSentMessages();

        save("update", PLANT, "{\"isctrlunit\":{\"newValue\":true,\"oldValue\":false}}");

        assertEquals(List.of(), bits(ITEM, PLANT));
        assertEquals(List.of(PLANT), loggedOrgs("setctrlunit"));
        assertTrue(MessageCenterServiceHelper.getSentMessages().stream()
                .anyMatch(m -> m.getMessageContent().getLocaleValue().contains("Item")));
    }

    @Test
    void anOrgMovedUnderAnotherRunsThePlansForItButLogsNoControlUnit() throws Exception {
        save("update", COMPANY, "{\"viewparent\":{\"newValue\":820100,\"oldValue\":0}}");

        long deadline = System.currentTimeMillis() + 30_000;
        while (!bits(ITEM, COMPANY).contains(1) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(List.of(1), bits(ITEM, COMPANY));
        assertEquals(List.of(), loggedOrgs("setctrlunit").stream().filter(o -> o == COMPANY).toList());
    }

    @Test
    void anOrgNoLongerControlUnitIsLogged() {
        save("update", HOLDING, "{\"isctrlunit\":{\"newValue\":false,\"oldValue\":true}}");

        assertEquals(List.of(HOLDING), loggedOrgs("cancelctrlunit"));
    }

    private static void save(String operation, long orgId, String viewChange) {
        String params = String.format("{\"%s\":{\"%d\":{\"structure\":{\"property\":{\"82\":%s}}}}}", operation, orgId, viewChange);
        new OrgSaveEventBDCtrlServicePlugin().handleEvent(new KDBizEvent("org_save",
                "{\"becEventOperationParams\":" + params + "}"));
    }

    private static List<Long> loggedOrgs(String operation) {
        return QueryServiceHelper.query("bd_log", "orgentry.org", new QFilter[]{
                new QFilter("operattypenumber", "=", operation)}).stream().map(r -> r.getLong("orgentry.org")).toList();
    }
}
