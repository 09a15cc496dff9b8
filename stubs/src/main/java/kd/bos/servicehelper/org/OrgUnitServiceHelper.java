// Stand-in for the host platform: the org service, computed from the bos_org_structure rows (org, parent, control
// unit flag, long number) of an org view. Orgs count as disabled when bos_org.enable is false.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** Separator of the levels in bos_org_structure.longnumber. */
    public static final String LONG_NUMBER_SEP = "!";

    private OrgUnitServiceHelper() {
    }

    /** The separators of org numbers (only the long-number one is used). */
    public static class OrgSeparation {
        public String getLongNumberSep() {
            return LONG_NUMBER_SEP;
        }
    }

    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation();
    }

    /** Every org of the view, in long-number order. */
    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        ViewTree tree = ViewTree.load(viewId);
        List<Long> result = new ArrayList<>(tree.orgs.size());
        for (Long orgId : tree.orgs) {
            if (includeDisabled || tree.isEnabled(orgId)) {
                result.add(orgId);
            }
        }
        return result;
    }

    /** All orgs below the given ones (any level), disabled ones included. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(viewId, orgIds, includeSelf, true);
    }

    /**
     * All orgs below the given ones (any level), in depth-first long-number order, without duplicates; with
     * includeSelf the given orgs themselves too (when they are in the view). Disabled orgs are left out unless
     * includeDisabled, but the orgs below them are still visited.
     */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf,
            boolean includeDisabled) {
        if (viewId == null || orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        ViewTree tree = ViewTree.load(viewId);
        Set<Long> result = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            result.addAll(tree.subordinates(orgId, includeSelf, includeDisabled));
        }
        return new ArrayList<>(result);
    }

    /** For each given org, the orgs below it (any level, disabled ones included); a key for every given org. */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        if (viewId == null || orgIds == null) {
            return result;
        }
        ViewTree tree = ViewTree.load(viewId);
        for (Long orgId : orgIds) {
            if (orgId != null) {
                result.put(orgId, tree.subordinates(orgId, includeSelf, true));
            }
        }
        return result;
    }

    /** The superiors of the org in the view named by its number, from the root down to the direct parent. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        Long viewId = getViewId(viewNumber);
        if (viewId == null) {
            return new ArrayList<>();
        }
        return ViewTree.load(viewId).superiors(orgId);
    }

    /**
     * For each given org, its superiors from the root down to the direct parent (a modifiable list; empty for a root
     * or an org outside the view). Every given org is a key.
     */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        if (orgIds == null) {
            return result;
        }
        Long viewId = getViewId(viewNumber);
        ViewTree tree = viewId == null ? null : ViewTree.load(viewId);
        for (Long orgId : orgIds) {
            if (orgId != null) {
                result.put(orgId, tree == null ? new ArrayList<>() : tree.superiors(orgId));
            }
        }
        return result;
    }

    /** The superiors (any level) of all given orgs together, without duplicates. */
    public static List<Long> getSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Set<Long> result = new LinkedHashSet<>();
        getAllSuperiorOrgs(viewNumber, orgIds).values().forEach(result::addAll);
        return new ArrayList<>(result);
    }

    /** For each given org of the view, its direct parent (null for a root). */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> result = new LinkedHashMap<>();
        Long viewId = getViewId(viewNumber);
        if (viewId == null || orgIds == null) {
            return result;
        }
        ViewTree tree = ViewTree.load(viewId);
        for (Long orgId : orgIds) {
            if (orgId != null && tree.contains(orgId)) {
                result.put(orgId, tree.parentOf(orgId));
            }
        }
        return result;
    }

    /** Whether parentOrgId is a superior (any level) of orgId in the view. */
    public static boolean isParentOrg(String viewNumber, Long parentOrgId, Long orgId) {
        if (parentOrgId == null || orgId == null || parentOrgId.equals(orgId)) {
            return false;
        }
        Long viewId = getViewId(viewNumber);
        return viewId != null && ViewTree.load(viewId).superiors(orgId).contains(parentOrgId);
    }

    /**
     * The org tree of the view over the orgs in range (the whole view when no range is given); with
     * FILL_HIDDEN_PARENT_ALL every ancestor of an org in range is added. Returns the root node (the first one, in
     * long-number order, when the orgs form several trees), or null when no org of the range is in the view.
     */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        if (param == null || param.getOrgViewId() == null) {
            return null;
        }
        ViewTree tree = ViewTree.load(param.getOrgViewId());
        Set<Long> members = new HashSet<>();
        List<Long> range = param.getOrgRangeList();
        if (range == null || range.isEmpty()) {
            members.addAll(tree.orgs);
        } else {
            for (Long orgId : range) {
                if (orgId != null && tree.contains(orgId)) {
                    members.add(orgId);
                    if (param.getTreeBuildType() == OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL) {
                        members.addAll(tree.superiors(orgId));
                    }
                }
            }
        }
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        for (Long orgId : tree.orgs) {
            if (members.contains(orgId)) {
                Long parentId = tree.parentOf(orgId);
                nodes.put(orgId, new TreeNode(parentId == null ? "0" : parentId.toString(), orgId.toString(),
                        tree.longNumbers.get(orgId)));
            }
        }
        TreeNode root = null;
        for (Map.Entry<Long, TreeNode> entry : nodes.entrySet()) {
            Long parentId = tree.parentOf(entry.getKey());
            TreeNode parent = parentId == null ? null : nodes.get(parentId);
            if (parent != null) {
                parent.addChild(entry.getValue());
            } else if (root == null) {
                root = entry.getValue();
            }
        }
        return root;
    }

    /** Id of the org view with the given number, or null. */
    static Long getViewId(String viewNumber) {
        if (viewNumber == null || viewNumber.isEmpty()) {
            return null;
        }
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id",
                new QFilter[]{new QFilter("number", "=", viewNumber)});
        return view == null ? null : view.getLong("id");
    }

    /** The structure rows of one view, read once per call of the service. */
    static final class ViewTree {
        final List<Long> orgs = new ArrayList<>();
        final Map<Long, Long> parents = new HashMap<>();
        final Map<Long, List<Long>> children = new HashMap<>();
        final Map<Long, String> longNumbers = new HashMap<>();
        final Set<Long> disabled = new HashSet<>();

        static ViewTree load(long viewId) {
            ViewTree tree = new ViewTree();
            Collection<DynamicObject> rows = QueryServiceHelper.query("bos_org_structure",
                    "org.id, parent.id, longnumber, org.enable", new QFilter[]{new QFilter("view.id", "=", viewId)},
                    "longnumber");
            for (DynamicObject row : rows) {
                long orgId = row.getLong("org.id");
                if (orgId == 0 || tree.parents.containsKey(orgId)) {
                    continue;
                }
                tree.orgs.add(orgId);
                tree.parents.put(orgId, row.getLong("parent.id"));
                tree.longNumbers.put(orgId, row.getString("longnumber"));
                if (!row.getBoolean("org.enable")) {
                    tree.disabled.add(orgId);
                }
            }
            for (Long orgId : tree.orgs) {
                Long parentId = tree.parentOf(orgId);
                if (parentId != null) {
                    tree.children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(orgId);
                }
            }
            return tree;
        }

        boolean contains(Long orgId) {
            return parents.containsKey(orgId);
        }

        boolean isEnabled(Long orgId) {
            return !disabled.contains(orgId);
        }

        /** The parent inside the view, or null for a root. */
        Long parentOf(Long orgId) {
            Long parentId = parents.get(orgId);
            if (parentId == null || parentId == 0 || parentId.equals(orgId) || !parents.containsKey(parentId)) {
                return null;
            }
            return parentId;
        }

        /** From the root down to the direct parent; a new modifiable list. */
        List<Long> superiors(long orgId) {
            List<Long> chain = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            seen.add(orgId);
            Long parentId = contains(orgId) ? parentOf(orgId) : null;
            while (parentId != null && seen.add(parentId)) {
                chain.add(parentId);
                parentId = parentOf(parentId);
            }
            Collections.reverse(chain);
            return chain;
        }

        /** Depth-first below orgId (the org itself first when includeSelf); a new modifiable list. */
        List<Long> subordinates(Long orgId, boolean includeSelf, boolean includeDisabled) {
            List<Long> result = new ArrayList<>();
            if (orgId == null || !contains(orgId)) {
                return result;
            }
            Set<Long> seen = new HashSet<>();
            collect(orgId, includeSelf, includeDisabled, seen, result);
            return result;
        }

        private void collect(Long orgId, boolean self, boolean includeDisabled, Set<Long> seen, List<Long> result) {
            if (!seen.add(orgId)) {
                return;
            }
            if (self && (includeDisabled || isEnabled(orgId))) {
                result.add(orgId);
            }
            for (Long child : children.getOrDefault(orgId, List.of())) {
                collect(child, true, includeDisabled, seen, result);
            }
        }
    }
}
