package kd.bos.bd.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Data saved of an entity with auto-assign plans is assigned by the plans' details. */
class BaseDataAutoAssignPluginTest extends HostTest {

    /** Sample plan 820001: G assigns its free materials numbered M... to B. */
    static final long DETAIL = 820011L;
    /** Test plan 820002: G assigns the same data to G itself. */
    static final long SELF_DETAIL = 820012L;

    @BeforeAll
    static void addSelfAssignPlan() throws Exception {
        Start.load(Path.of("src/test/resources/autoassign/self-assign-plan.json"));
    }

    @BeforeEach
    void resetCompanyB() {
        new BaseDataMaintenanceService(MATERIAL).correctOrgUseData(set(COMPANY_B));
    }

    @Test
    void savedDataMatchingThePlanIsAssignedAndLoggedAsAutoAssign() throws Exception {
        save(NUT, WASHER);

        // Washer is A's private data: not of the plan's strategy and creating org.
        assertEquals(List.of(2), bits(MATERIAL, COMPANY_B));
        assertEquals(List.of("分配成功"), results(DETAIL));
        assertNotNull(QueryServiceHelper.queryOne("bd_autoassign", "executeTime",
                new QFilter[]{new QFilter("id", "=", 820001L)}).getDate("executeTime"));
        DynamicObject log = QueryServiceHelper.queryOne("bd_log", "operatsource, operatsourceid",
                new QFilter[]{new QFilter("operatsourceid", "=", DETAIL)});
        assertEquals("5", log.getString("operatsource"));
    }

    @Test
    void aRefusedAssignmentIsSavedAsFailuresReplacingTheLastResult() {
        save(NUT);
        save(NUT);

        assertEquals(List.of("分配完成，共失败1条数据"), results(SELF_DETAIL));
    }

    private static void save(Long... ids) {
        new BaseDataAutoAssignPlugin().handleEvent(new EntityEvent(MATERIAL, Stream.of(ids).map(String::valueOf).toList()));
    }

    private static List<String> results(long detailId) {
        return QueryServiceHelper.query("bd_autoassign_result", "result",
                new QFilter[]{new QFilter("planDetailId", "=", detailId)}).stream().map(r -> r.getString("result")).toList();
    }
}
