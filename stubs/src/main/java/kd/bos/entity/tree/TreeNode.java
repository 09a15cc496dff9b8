// Stand-in for the host platform: a node of a tree (org tree, base-data tree) with its children.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private String type;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The children in the order they were added; empty for a leaf. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    @Override
    public String toString() {
        return "TreeNode{id=" + id + ", parentid=" + parentid + ", type=" + type + ", children=" + children + "}";
    }
}
