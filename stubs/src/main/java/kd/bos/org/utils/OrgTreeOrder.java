// Stand-in for the host platform: orders org rows ("id", "parentId") so that every parent comes before its children.
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrgTreeOrder {

    private final List<Map<String, Object>> orgs;

    public OrgTreeOrder(List<Map<String, Object>> orgs) {
        this.orgs = orgs == null ? new ArrayList<>() : orgs;
    }

    /** Rows keyed by id, in depth-first order from the roots (rows whose parent is not among the rows). */
    public Map<Object, Map<String, Object>> order() {
        Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
        for (Map<String, Object> org : orgs) {
            byId.putIfAbsent(org.get("id"), org);
        }
        Map<Object, List<Map<String, Object>>> children = new LinkedHashMap<>();
        List<Map<String, Object>> roots = new ArrayList<>();
        for (Map<String, Object> org : byId.values()) {
            Object parentId = org.get("parentId");
            if (parentId != null && !parentId.equals(org.get("id")) && byId.containsKey(parentId)) {
                children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(org);
            } else {
                roots.add(org);
            }
        }
        Map<Object, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map<String, Object> root : roots) {
            visit(root, children, result);
        }
        // rows caught in a parent cycle are never reached from a root; keep them at the end
        byId.forEach(result::putIfAbsent);
        return result;
    }

    private void visit(Map<String, Object> org, Map<Object, List<Map<String, Object>>> children,
            Map<Object, Map<String, Object>> result) {
        if (result.putIfAbsent(org.get("id"), org) != null) {
            return;
        }
        for (Map<String, Object> child : children.getOrDefault(org.get("id"), List.of())) {
            visit(child, children, result);
        }
    }
}
