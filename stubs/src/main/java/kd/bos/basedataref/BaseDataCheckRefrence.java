// Stand-in for the host platform: reference check before deleting base data. There is no reference registry here,
// so no row counts as referenced (the result map is empty).
package kd.bos.basedataref;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.BasedataEntityType;

public class BaseDataCheckRefrence {

    private final Set<String> checkRefEntityIds = new HashSet<>();
    private final Set<String> ignoreRefEntityIds = new HashSet<>();

    /** Referenced pks mapped to how they are referenced; pks absent from the map are free to delete. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType entityType, Object[] pks) {
        return new HashMap<>(0);
    }

    public Set<String> getCheckRefEntityIds() {
        return checkRefEntityIds;
    }

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }
}
