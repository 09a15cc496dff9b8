// Stand-in for the host platform: in-memory flags and maps of base-data control (ctrl plug-in name, global-share data
// flags and creator orgs, whether an org has use-range data), per entity.
package kd.bos.basedata.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataCtrlCache {

    private static final Map<String, String> CTRL_PLUGINS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> HAS_GLOBAL_SHARE_DATA = new ConcurrentHashMap<>();
    private static final Map<String, List<Long>> GLOBAL_SHARE_CREATE_ORGS = new ConcurrentHashMap<>();
    private static final Map<String, Map<Long, Boolean>> HAS_USE_RANGE = new ConcurrentHashMap<>();

    private BaseDataCtrlCache() {
    }

    public static String getBaseDataCtrlPlugin(String entity) {
        return CTRL_PLUGINS.get(entity);
    }

    public static void updateBaseDataCtrlPlugin(String entity, String pluginClassName) {
        if (pluginClassName == null) {
            CTRL_PLUGINS.remove(entity);
        } else {
            CTRL_PLUGINS.put(entity, pluginClassName);
        }
    }

    /** Cached flag, or null when nothing is cached for the entity. */
    public static Boolean hasGlobalShareData(String entity) {
        return HAS_GLOBAL_SHARE_DATA.get(entity);
    }

    public static void updateHasGlobalShareData(String entity, boolean hasGlobalShareData) {
        HAS_GLOBAL_SHARE_DATA.put(entity, hasGlobalShareData);
    }

    public static void cleanHasGlobalShareData(String entity) {
        HAS_GLOBAL_SHARE_DATA.remove(entity);
    }

    /** The cached creator orgs of global-share data (a copy; empty when none are cached). */
    public static List<Long> getGlobalShareDataCreateOrg(String entity) {
        List<Long> orgs = GLOBAL_SHARE_CREATE_ORGS.get(entity);
        if (orgs == null) {
            return new ArrayList<>();
        }
        synchronized (orgs) {
            return new ArrayList<>(orgs);
        }
    }

    /** Adds the given orgs to the cached creator orgs of the entity's global-share data. */
    public static void updateGlobalShareDataCreateOrg(String entity, List<Long> createOrgIds) {
        List<Long> orgs = GLOBAL_SHARE_CREATE_ORGS.computeIfAbsent(entity, k -> new ArrayList<>());
        synchronized (orgs) {
            for (Long orgId : createOrgIds) {
                if (orgId != null && !orgs.contains(orgId)) {
                    orgs.add(orgId);
                }
            }
        }
    }

    public static void updateIsHasBaseDataUseRange(String entity, long orgId, Boolean hasUseRange) {
        Map<Long, Boolean> flags = HAS_USE_RANGE.computeIfAbsent(entity, k -> new ConcurrentHashMap<>());
        if (hasUseRange == null) {
            flags.remove(orgId);
        } else {
            flags.put(orgId, hasUseRange);
        }
    }

    public static void updateIsHasBaseDataUseRangeBatch(String entity, Map<Long, Boolean> orgFlags) {
        if (orgFlags == null) {
            return;
        }
        orgFlags.forEach((orgId, flag) -> updateIsHasBaseDataUseRange(entity, orgId, flag));
    }

    /** Cached flag whether the org has use-range data of the entity, or null when nothing is cached. */
    public static Boolean isHasBaseDataUseRange(String entity, long orgId) {
        Map<Long, Boolean> flags = HAS_USE_RANGE.get(entity);
        return flags == null ? null : flags.get(orgId);
    }

    public static void clearBaseDataUseRange(String entity, Long orgId) {
        Map<Long, Boolean> flags = HAS_USE_RANGE.get(entity);
        if (flags != null && orgId != null) {
            flags.remove(orgId);
        }
    }

    public static void clearBaseDataUseRange(String entity, Set<Long> orgIds) {
        clearUseRange(entity, orgIds);
    }

    private static void clearUseRange(String entity, Collection<Long> orgIds) {
        Map<Long, Boolean> flags = HAS_USE_RANGE.get(entity);
        if (flags != null && orgIds != null) {
            orgIds.forEach(orgId -> {
                if (orgId != null) {
                    flags.remove(orgId);
                }
            });
        }
    }

    /** Clears the use-range entries of every org for the entity. */
    public static void clearWithPrefixBaseDataUseRange(String entity) {
        HAS_USE_RANGE.remove(entity);
    }

    /** Clears everything cached about the entity. */
    public static void clear(String entity) {
        CTRL_PLUGINS.remove(entity);
        HAS_GLOBAL_SHARE_DATA.remove(entity);
        GLOBAL_SHARE_CREATE_ORGS.remove(entity);
        HAS_USE_RANGE.remove(entity);
    }

    /** Clears everything (a host start or a test begins with an empty cache). */
    public static void clearAll() {
        CTRL_PLUGINS.clear();
        HAS_GLOBAL_SHARE_DATA.clear();
        GLOBAL_SHARE_CREATE_ORGS.clear();
        HAS_USE_RANGE.clear();
    }
}
