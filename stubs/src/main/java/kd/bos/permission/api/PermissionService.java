// Stand-in for the host platform: the permission service (data rules), looked up through ServiceFactory.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    /** The data-rule filter of the user on the entity and permission item in the orgs; null when no rule applies. */
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds);
}
