/*
 * Carries one detail of an automatic assignment plan: its own and entry ids, whether subordinates
 * are included, the filter condition and org filter scheme ids, a remark, the target org and an
 * ordering number. It can be built empty and filled by setters, or built with every field except
 * orgFilterSchemeId.
 */
package kd.bos.bd.pojo;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class AutoAssignPlanDetail {

    private Long id;
    private Long entryId;
    private Boolean containSubordinate;
    private Long filterConditionId;
    private Long orgFilterSchemeId;
    private String remark;
    private Long assignOrgId;
    /**
     * Primitive, so an object made with the no-argument constructor reads 0 rather than null,
     * unlike the boxed fields.
     */
    private int seq;

    public AutoAssignPlanDetail() {
    }

    /**
     * orgFilterSchemeId is not a parameter here, so it stays null until setOrgFilterSchemeId is
     * called.
     */
    public AutoAssignPlanDetail(Long id, Long entryId, Boolean containSubordinate,
                                Long filterConditionId, String remark, Long assignOrgId,
                                int seq) {
        this.id = id;
        this.entryId = entryId;
        this.containSubordinate = containSubordinate;
        this.filterConditionId = filterConditionId;
        this.remark = remark;
        this.assignOrgId = assignOrgId;
        this.seq = seq;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * Returns the boxed Boolean as stored, so callers that unbox it must handle null from an unset
     * field.
     */
    public Boolean isContainSubordinate() {
        return containSubordinate;
    }

    public void setContainSubordinate(Boolean containSubordinate) {
        this.containSubordinate = containSubordinate;
    }

    public Long getFilterConditionId() {
        return filterConditionId;
    }

    /**
     * Writes filterConditionId, the field read by getFilterConditionId, although the setter's name
     * lacks the Id suffix.
     */
    public void setFilterCondition(Long filterConditionId) {
        this.filterConditionId = filterConditionId;
    }

    public Long getOrgFilterSchemeId() {
        return orgFilterSchemeId;
    }

    public void setOrgFilterSchemeId(Long orgFilterSchemeId) {
        this.orgFilterSchemeId = orgFilterSchemeId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getAssignOrgId() {
        return assignOrgId;
    }

    public void setAssignOrgId(Long assignOrgId) {
        this.assignOrgId = assignOrgId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
