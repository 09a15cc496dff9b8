/*
 * Carries one data row of a control-strategy log. A row holds the data's number and name, the
 * owning organization before and after a change (each as id, number and name), the control
 * strategy, a status and a failure cause. It is a serializable value holder, built empty and
 * filled by setters or filled at once by the full constructor. No method validates or derives any
 * value.
 */
package kd.bos.bd.log.pojo;

import java.io.Serializable;

/**
 * 数据entry标识，失败原因数据entry、主数据日志单据数据entryentity对应的字段及标识
 */
public class BDCtrlLogDataEntry implements Serializable {

    /**
     * Fixed so serialized rows keep the same version id when fields are added or removed.
     */
    private static final long serialVersionUID = 1L;

    // 业务日志单据失败原因数据entry
    // 数据编码
    private String dataNumber;
    // 数据名称
    private String dataName;

    // 日志单据主数据日志单据数据entry：
    // 数据所属主组织
    private Long createOrgId;
    // 组织编码
    private String createOrgNumber;
    // 组织名称
    private String createOrgName;
    // 数据变更后的所属组织
    private Long newCreateOrgId;
    // 组织编码，数据变更后的所属组织编码
    private String newCreateOrgNumber;
    // 组织名称，数据变更后的所属组织
    private String newCreateOrgName;
    // 控制策略
    private String ctrlStrategy;
    // 数据状态
    private String dataStatus;
    /**
     * Unlike the organization fields, this has no paired id, number or name; it is null unless
     * given.
     */
    private String failureCause;

    /**
     * Leaves every field null, for code that fills the row step by step through setters.
     */
    public BDCtrlLogDataEntry() {}

    /**
     * Takes 11 values in field order; the last four arguments are all String, so swapping two of
     * them compiles without error. Check positions when adding a field.
     */
    public BDCtrlLogDataEntry(String dataNumber, String dataName, Long createOrgId, String createOrgNumber, String createOrgName, Long newCreateOrgId, String newCreateOrgNumber,
                              String newCreateOrgName, String ctrlStrategy,  String dataStatus, String failureCause) {
        super();
        this.dataNumber = dataNumber;
        this.dataName = dataName;
        this.createOrgId = createOrgId;
        this.createOrgNumber = createOrgNumber;
        this.createOrgName = createOrgName;
        // The before and after organization triples are independent: nothing checks that the new
        // organization differs from the old one or that all three parts are set together.
        this.newCreateOrgId = newCreateOrgId;
        this.newCreateOrgNumber = newCreateOrgNumber;
        this.newCreateOrgName = newCreateOrgName;
        this.ctrlStrategy = ctrlStrategy;
        this.dataStatus = dataStatus;
        this.failureCause = failureCause;
    }

    // 数据编码
    public String getDataNumber() {
        return dataNumber;
    }

    public void setDataNumber(String dataNumber) {
        this.dataNumber = dataNumber;
    }

    // 数据名称
    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    // 数据所属主组织id
    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    // 组织编码
    public String getCreateOrgNumber() {
        return createOrgNumber;
    }

    public void setCreateOrgNumber(String createOrgNumber) {
        this.createOrgNumber = createOrgNumber;
    }

    // 组织名称
    public String getCreateOrgName() {
        return createOrgName;
    }

    public void setCreateOrgName(String createOrgName) {
        this.createOrgName = createOrgName;
    }

    // 数据变更后的所属组织id。
    public Long getNewCreateOrgId() {
        return newCreateOrgId;
    }

    public void setNewCreateOrgId(Long newCreateOrgId) {
        this.newCreateOrgId = newCreateOrgId;
    }

    // 数据变更后的所属组织编码
    public String getNewCreateOrgNumber() {
        return newCreateOrgNumber;
    }

    public void setNewCreateOrgNumber(String newCreateOrgNumber) {
        this.newCreateOrgNumber = newCreateOrgNumber;
    }

    // 数据变更后的所属组织名称。
    public String getNewCreateOrgName() {
        return newCreateOrgName;
    }

    public void setNewCreateOrgName(String newCreateOrgName) {
        this.newCreateOrgName = newCreateOrgName;
    }

    // 控制策略
    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    // 数据状态
    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public String getFailureCause() {
        return failureCause;
    }

    public void setFailureCause(String failureCause) {
        this.failureCause = failureCause;
    }
}
