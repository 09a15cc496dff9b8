package kd.bos.bd.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.HostTest;
import kd.bos.mvc.list.AbstractListView;

/** The list's check before a transfer of the management right shows why it refuses. */
class BaseDataChangeOrgValidatorTest extends HostTest {

    @Test
    void privateDataIsRefusedWithATipAndSharedDataOfTheOrgPasses() {
        AbstractListView view = new AbstractListView(MATERIAL);
        BaseDataChangeOrgValidator validator = new BaseDataChangeOrgValidator(view);

        assertFalse(validator.validate(new ArrayList<>(List.of(WASHER)), COMPANY_A));
        assertTrue(validator.validate(new ArrayList<>(List.of(BOLT, NUT)), GROUP));
        assertEquals(List.of("M003：私有型数据不允许转让管理权。"), view.texts("showTipNotification"));
    }
}
