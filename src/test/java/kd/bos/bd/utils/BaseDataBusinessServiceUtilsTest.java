package kd.bos.bd.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.IBaseDataFieldRuleExtService;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.IndividualizeBusinessService;
import kd.bos.host.Start;

/**
 * The extension SPI registry. The implementations below are registered in src/test/resources/META-INF/services
 * for the test entities of j30/entities.json only: bd_t6spi and bd_t6child inherit the template bd_t6tpl (design id
 * T6TPL0001), bd_t6plain inherits nothing.
 */
class BaseDataBusinessServiceUtilsTest extends HostTest {

    @BeforeAll
    static void entities() throws Exception {
        Start.load(Path.of("src/test/resources/ext/entities.json"));
    }

    @Test
    void anEntitysImplementationAnswersForThatEntityOnly() {
        assertTrue(BaseDataBusinessServiceUtils.isEnableVersion("bd_t6spi"));
        assertFalse(BaseDataBusinessServiceUtils.isEnableVersion("bd_t6child"));
        assertFalse(BaseDataBusinessServiceUtils.isEnableVersion(MATERIAL));
    }

    @Test
    void higherOrderComesFirstAndOnEqualOrderTheEntityBeforeTheTemplate() {
        assertEquals(List.of(HighRule.class, LowRule.class, TemplateRule.class),
                BaseDataBusinessServiceUtils.getFieldRuleExtService("bd_t6spi").stream().map(Object::getClass).toList());
        assertEquals(List.of(TemplateRule.class),
                BaseDataBusinessServiceUtils.getFieldRuleExtService("bd_t6child").stream().map(Object::getClass).toList());
        assertEquals(List.of(), BaseDataBusinessServiceUtils.getFieldRuleExtService("bd_t6plain"));
        assertNull(BaseDataBusinessServiceUtils.getBaseDataUseRangeExtService("bd_t6spi"));
    }

    @Test
    void aBusinessServiceOfTheEntityWinsOverTheTemplatesWhateverTheOrder() {
        assertInstanceOf(EntityIndividualize.class, BaseDataBusinessServiceUtils.getIndividualizeBusinessService("bd_t6spi"));
        assertInstanceOf(TemplateIndividualize.class, BaseDataBusinessServiceUtils.getIndividualizeBusinessService("bd_t6child"));
        IndividualizeBusinessService none = BaseDataBusinessServiceUtils.getIndividualizeBusinessService("bd_t6plain");
        assertFalse(none instanceof EntityIndividualize || none instanceof TemplateIndividualize);
    }

    @BaseDataCtrlBusinessSPIParam(entityIds = "bd_t6spi")
    public static class VersionedSubExt implements IBaseDataSubExtService {
        @Override
        public boolean isEnableVersion(String entityId) {
            return true;
        }
    }

    @BaseDataCtrlBusinessSPIParam(order = 5, entityIds = "bd_t6spi")
    public static class LowRule implements IBaseDataFieldRuleExtService {
    }

    @BaseDataCtrlBusinessSPIParam(order = 20, entityIds = "bd_t6spi")
    public static class HighRule implements IBaseDataFieldRuleExtService {
    }

    @BaseDataCtrlBusinessSPIParam(order = 5, isTemplate = true, templateNumbers = "bd_t6tpl")
    public static class TemplateRule implements IBaseDataFieldRuleExtService {
    }

    @BaseDataCtrlBusinessSPIParam(order = 1, entityIds = "bd_t6spi")
    public static class EntityIndividualize implements IndividualizeBusinessService {
    }

    @BaseDataCtrlBusinessSPIParam(order = 99, isTemplate = true, templateNumbers = "bd_t6tpl")
    public static class TemplateIndividualize implements IndividualizeBusinessService {
    }
}
