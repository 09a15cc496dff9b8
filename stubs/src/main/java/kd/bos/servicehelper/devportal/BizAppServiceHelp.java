// Stand-in for the host platform: app ids read from the app and entity design tables (DB route "meta").
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The id of the app whose number is appNumber (t_meta_bizapp), or null when there is none. */
    public static String getAppIdByAppNumber(String appNumber) {
        if (appNumber == null || appNumber.isEmpty()) {
            return null;
        }
        return DB.query(DBRoute.meta, "SELECT FID FROM t_meta_bizapp WHERE FNUMBER = ?", new Object[]{appNumber},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The id of the app the form (entity) number belongs to (t_meta_entitydesign), or null when there is none. */
    public static String getAppIdByFormNum(String formNumber) {
        if (formNumber == null || formNumber.isEmpty()) {
            return null;
        }
        return DB.query(DBRoute.meta, "SELECT FBIZAPPID FROM t_meta_entitydesign WHERE FNUMBER = ?",
                new Object[]{formNumber}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
