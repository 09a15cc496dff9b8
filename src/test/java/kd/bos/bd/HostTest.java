package kd.bos.bd;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.host.Start;

/**
 * Starts the module as the start does: the stand-in on a fresh in-memory database (one per test class), the sample
 * data loaded, and the use-range bitmaps of bd_material computed from its rows.
 */
public abstract class HostTest {

    protected static final String MATERIAL = "bd_material";
    protected static final long GROUP = 100000L;
    protected static final long COMPANY_A = 100001L;
    protected static final long PLANT_A1 = 100002L;
    protected static final long COMPANY_B = 100003L;
    protected static final long BOLT = 200001L;
    protected static final long NUT = 200002L;
    protected static final long WASHER = 200003L;

    @BeforeAll
    static void startHost() throws Exception {
        Start.load(Path.of("stubs/sample/data.json"));
        new BaseDataMaintenanceService(MATERIAL).correctOrgUseData(set(GROUP, COMPANY_A, PLANT_A1, COMPANY_B));
    }

    @SafeVarargs
    protected static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** The bit indexes that the org's use-range bitmap holds for the entity. */
    protected static List<Integer> bits(String entity, long orgId) throws Exception {
        return BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(orgId, entity).stream().sorted().toList();
    }
}
