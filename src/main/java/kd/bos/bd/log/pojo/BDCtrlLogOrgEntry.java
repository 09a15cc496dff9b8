package kd.bos.bd.log.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 组织entry标识，主数据日志单据组织明细entry(orgentry)对应的字段及其失败原因明细
 */
public class BDCtrlLogOrgEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    // 组织id
    private Long orgId;
    // 组织编码
    private String orgNumber;
    // 组织名称
    private String orgName;
    // 组织状态："1"成功，"0"失败
    private String orgStatus;
    // 详情，如"3条失败"
    private String details;
    // 失败原因明细(failurecausedetail)，没有失败原因时为null
    private List<BDCtrlLogFailCause> bdCtrlBDCtrlLogFailCauseList;

    public BDCtrlLogOrgEntry(Long orgId, String orgNumber, String orgName, String orgStatus, String details,
                             List<BDCtrlLogFailCause> bdCtrlBDCtrlLogFailCauseList) {
        super();
        this.orgId = orgId;
        this.orgNumber = orgNumber;
        this.orgName = orgName;
        this.orgStatus = orgStatus;
        this.details = details;
        this.bdCtrlBDCtrlLogFailCauseList = bdCtrlBDCtrlLogFailCauseList;
    }

    // 组织id
    public Long getOrgId() {
        return orgId;
    }

    // 组织编码
    public String getOrgNumber() {
        return orgNumber;
    }

    // 组织名称
    public String getOrgName() {
        return orgName;
    }

    // 组织状态
    public String getOrgStatus() {
        return orgStatus;
    }

    // 详情
    public String getDetails() {
        return details;
    }

    // 失败原因明细，可能为null
    public List<BDCtrlLogFailCause> getBdCtrlBDCtrlLogFailCauseList() {
        return bdCtrlBDCtrlLogFailCauseList;
    }
}
