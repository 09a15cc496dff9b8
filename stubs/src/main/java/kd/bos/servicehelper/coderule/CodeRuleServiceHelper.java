// Stand-in for the host platform: numbers for new data from a counter per entity, kept in table T_CR_NUMBERCOUNTER.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * The number is the entity number, a dash and the entity's counter padded to six digits ("bd_log-000001"). The counter
 * lives in the database (DB route "base"), so numbers stay unique across starts; it is advanced in a transaction of its
 * own. The data object and the org do not change the number.
 */
public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static synchronized String getNumber(String entity, DynamicObject data, String orgId) {
        long next;
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Long current = DB.query(DBRoute.base, "SELECT FCOUNT FROM T_CR_NUMBERCOUNTER WHERE FENTITY = ?",
                        new Object[]{entity}, rs -> rs.next() ? rs.getLong(1) : null);
                if (current == null) {
                    next = 1;
                    DB.execute(DBRoute.base, "INSERT INTO T_CR_NUMBERCOUNTER (FENTITY, FCOUNT) VALUES (?, ?)",
                            new Object[]{entity, next});
                } else {
                    next = current + 1;
                    DB.execute(DBRoute.base, "UPDATE T_CR_NUMBERCOUNTER SET FCOUNT = ? WHERE FENTITY = ?",
                            new Object[]{next, entity});
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return String.format("%s-%06d", entity, next);
    }
}
