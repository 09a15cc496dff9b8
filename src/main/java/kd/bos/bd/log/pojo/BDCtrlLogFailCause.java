/*
 * Records one failed data item for a control-strategy log: the data's number and name, the owning
 * organization as id, number and name, and the failure reason. It is a serializable holder, filled
 * field by field after the no-argument constructor or all at once by the full one. It has plain
 * getters and setters and no checks.
 */
package kd.bos.bd.log.pojo;

import java.io.Serializable;

/**
*数据entry标识，失败原因数据entry、主数据日志单据数据entryentity对应的字段及标识
*/
public class BDCtrlLogFailCause implements Serializable {

    /**
     * Pinned so the serialized form keeps one version id as fields change.
     */
    private static final long serialVersionUID = 1L;

    // 业务日志单据失败原因数据entry
    // 数据编码
    private String failDataNumber;
    // 数据名称
    private String failDataName;
    // 数据所属主组织id
    private Long failCreateOrgId;
    // 组织编码
    private String failCreateOrgNumber;
    // 组织名称
    private String failCreateOrgName;
    //失败原因
    private String orgFailureCause;

    /**
     * Leaves all six fields null until setters run.
     */
    public BDCtrlLogFailCause() {}

    /**
     * Six arguments in field order; every argument except the third is a String, so a swapped
     * position compiles unnoticed and stores text under the wrong field.
     */
    public BDCtrlLogFailCause(String failDataNumber, String failDataName, Long failCreateOrgId, String failCreateOrgNumber, String failCreateOrgName, String orgFailureCause) {
        super();
        this.failDataNumber = failDataNumber;
        this.failDataName = failDataName;
        this.failCreateOrgId = failCreateOrgId;
        this.failCreateOrgNumber = failCreateOrgNumber;
        this.failCreateOrgName = failCreateOrgName;
        this.orgFailureCause = orgFailureCause;
    }

    // 数据编码
    public String getFailDataNumber() {
        return failDataNumber;
    }

    public void setFailDataNumber(String failDataNumber) {
        this.failDataNumber = failDataNumber;
    }

    // 数据名称
    public String getFailDataName() {
        return failDataName;
    }

    public void setFailDataName(String failDataName) {
        this.failDataName = failDataName;
    }

    // 数据所属主组织id
    public Long getFailCreateOrgId() {
        // Boxed Long that may be null; unboxing it without a check throws NullPointerException.
        return failCreateOrgId;
    }

    public void setFailCreateOrgId(Long failCreateOrgId) {
        this.failCreateOrgId = failCreateOrgId;
    }

    // 组织编码
    public String getFailCreateOrgNumber() {
        return failCreateOrgNumber;
    }

    public void setFailCreateOrgNumber(String failCreateOrgNumber) {
        this.failCreateOrgNumber = failCreateOrgNumber;
    }

    // 组织名称
    public String getFailCreateOrgName() {
        return failCreateOrgName;
    }

    public void setFailCreateOrgName(String failCreateOrgName) {
        this.failCreateOrgName = failCreateOrgName;
    }

    /**
     * Holds the reason text for this one item, and is null unless set through the constructor or
     * setter.
     */
    public String getOrgFailureCause() {
        return orgFailureCause;
    }

    public void setOrgFailureCause(String orgFailureCause) {
        this.orgFailureCause = orgFailureCause;
    }
}
