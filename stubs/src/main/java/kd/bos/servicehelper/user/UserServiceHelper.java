// Stand-in for the host platform: user facts read from the bos_user entity.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** Keys id, number and name of the user; only id when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>(4);
        info.put("id", userId);
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,name",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (user != null) {
            info.put("number", user.get("number"));
            info.put("name", user.get("name"));
        }
        return info;
    }
}
