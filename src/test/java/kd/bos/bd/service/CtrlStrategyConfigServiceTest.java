package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.Start;

/** Export and import of the control-strategy configuration of the sample's bd_taxrate. */
class CtrlStrategyConfigServiceTest extends HostTest {

    private static final Object[] TAX = {"bd_taxrate"};

    @BeforeEach
    void sampleConfig() throws Exception {
        Start.load(Path.of("stubs/sample/data.json"));
    }

    @Test
    void anExportedConfigurationImportsBack() {
        CtrlStrategyConfigService service = new CtrlStrategyConfigService();
        Map<String, String> exported = service.exportStrategyConfigOnMap(TAX);
        assertEquals(Set.of("bd_bddefctrlstrtgy", "bd_ctrlstgyfieldcfg", "bd_basedataview", "bd_bdctrlstrtgy"), exported.keySet());
        deleteConfig();

        service.importStrategyConfig(new HashMap<>(exported));

        assertEquals(List.of(1, 1, 1, 1), configRows());
        assertEquals("0", upgradeStatus());
    }

    @Test
    void theExportedScriptRecreatesTheConfiguration() {
        String script = new CtrlStrategyConfigService().exportStrategyConfigSql(TAX);
        deleteConfig();

        for (String statement : script.split(";\n")) {
            DB.execute(DBRoute.basedata, statement.replaceAll(";$", ""));
        }

        assertEquals(List.of(1, 1, 1, 1), configRows());
    }

    @Test
    void aFailingImportChangesNothing() {
        Map<String, String> config = new HashMap<>(new CtrlStrategyConfigService().exportStrategyConfigOnMap(TAX));
        config.put("bd_bddefctrlstrtgy", config.get("bd_bddefctrlstrtgy").replace("\"upgradestatus\":\"0\"", "\"upgradestatus\":\"2\""));
        config.put("bd_basedataview", "not json");

        assertThrows(KDBizException.class, () -> new CtrlStrategyConfigService().importStrategyConfig(config));

        assertEquals("0", upgradeStatus());
        assertEquals(List.of(1, 1, 1, 1), configRows());
    }

    @Test
    void onlyAnAdministratorMayExportAndAtMost500Rows() {
        assertThrows(KDBizException.class, () -> new CtrlStrategyConfigService().exportStrategyConfig(new Object[501]));
        assertThrows(KDBizException.class, () -> new CtrlStrategyConfigService().exportStrategyConfig(new Object[0]));
        System.setProperty("kd.permission.deny", "true");
        try {
            assertThrows(KDBizException.class, () -> new CtrlStrategyConfigService().exportStrategyConfig(TAX));
        } finally {
            System.clearProperty("kd.permission.deny");
        }
    }

    private static void deleteConfig() {
        DB.execute(DBRoute.base, "delete from T_BD_DefaultCtrlStrategy where fid = 'bd_taxrate'");
        DB.execute(DBRoute.basedata, "delete from T_BD_CTRLSTGYFIELDCFG where fid = 310001");
        DB.execute(DBRoute.basedata, "delete from T_BD_BASEDATAVIEW where fid = 310002");
        DB.execute(DBRoute.basedata, "delete from T_BD_BDCTRLSTRTGY where fid = 310003");
    }

    private static String upgradeStatus() {
        return DB.query(DBRoute.base, "select fupgradestatus from T_BD_DefaultCtrlStrategy where fid = 'bd_taxrate'",
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Rows of the four configuration tables for bd_taxrate. */
    private static List<Integer> configRows() {
        return List.of(count("T_BD_DefaultCtrlStrategy where fid = 'bd_taxrate'"), count("T_BD_CTRLSTGYFIELDCFG where fid = 310001"),
                count("T_BD_BASEDATAVIEW where fid = 310002"), count("T_BD_BDCTRLSTRTGY where fid = 310003"));
    }

    private static int count(String tableAndWhere) {
        return DB.query(DBRoute.base, "select count(*) from " + tableAndWhere, rs -> rs.next() ? rs.getInt(1) : 0);
    }
}
