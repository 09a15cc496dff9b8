// Stand-in for the host platform: looks up platform services by their interface.
package kd.bos.service;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;

public final class ServiceFactory {

    /** No data rules are kept here, so none applies. */
    private static final class NoDataRules implements PermissionService {
        @Override
        public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
                List<Long> orgIds) {
            return null;
        }
    }

    private static final Map<Class<?>, Object> SERVICES = Map.of(PermissionService.class, new NoDataRules());

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        return type.cast(service);
    }
}
