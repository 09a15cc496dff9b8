// Stand-in for the host platform: parameters of an org tree request (view, org range, build type).
package kd.bos.org.model;

import java.util.List;

public class OrgTreeParam {

    private Long orgViewId;
    private List<Long> orgRangeList;
    private OrgTreeBuildType treeBuildType;

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}
