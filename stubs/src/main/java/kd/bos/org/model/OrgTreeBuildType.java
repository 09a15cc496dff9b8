// Stand-in for the host platform: how an org tree is built from a range of orgs.
package kd.bos.org.model;

public enum OrgTreeBuildType {
    /** Add every missing ancestor of the orgs in range, up to the root of the view. */
    FILL_HIDDEN_PARENT_ALL
}
