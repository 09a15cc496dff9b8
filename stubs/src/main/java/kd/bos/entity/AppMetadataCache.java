// Stand-in for the host platform: applications looked up in t_meta_bizapp by number or id.
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The application with this number (or id), null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        if (appNumber == null || appNumber.isEmpty()) {
            return null;
        }
        String sql = "SELECT FID, FNUMBER, FBIZCLOUDID FROM T_META_BIZAPP WHERE FNUMBER = ? OR FID = ?";
        try {
            return DB.query(DBRoute.of("meta"), sql, new Object[] {appNumber, appNumber}, rs -> {
                AppInfo found = null;
                while (rs.next()) {
                    AppInfo app = new AppInfo(rs.getString(1), rs.getString(2), rs.getString(3));
                    if (found == null || appNumber.equals(app.getNumber())) {
                        found = app;
                    }
                }
                return found;
            });
        } catch (RuntimeException e) {
            return null;
        }
    }
}
