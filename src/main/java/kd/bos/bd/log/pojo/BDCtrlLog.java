/*
 * Holds one control-strategy operation log record as a serializable value object. It records who
 * acted, in which organization, when, and with which operation type and source, plus client
 * details and two child entry lists. The only constructor fills every field at once; after that,
 * each getter and setter reads or replaces a single field with no checks or conversion. Dates and
 * lists are kept as the references passed in, so the object and whoever built it share them.
 */
package kd.bos.bd.log.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 基础资料控制策略操作日志POJO定义
 */
public class BDCtrlLog implements Serializable {

    /**
     * Pinned so that adding or removing fields does not change the version id checked during
     * deserialization; without it the id would be computed from the class shape and older
     * serialized records would be rejected.
     */
    private static final long serialVersionUID = 1L;
    // 日志单据编号
    private String number;
    // 存档策略ID
    private Long operateTypeId;
    // 存档策略编码
    private String operateTypeNumber;
    // 操作结果来源
    private String operateSource;
    // 操作结果来源ID
    private Long operateSourceId;
    // 存档策略名称
    private String operateTypeName;
    private String operateObj;
    private String operateObjName;
    /**
     * The operating organization is kept as id, number and name side by side, and nothing here
     * keeps the three consistent, so set them together.
     */
    private Long operateOrgId;
    private String operateOrgNumber;
    private String operateOrgName;
    private Date operateTime;
    /**
     * The operator is likewise split into id, name and number, with no link enforced between them.
     */
    private Long operatorId;
    private String operatorName;
    private String operatorNumber;
    private String operateInstruction;
    private Date archiveTime;
    /**
     * Primitive, so it is false unless set, while every other field starts as null.
     */
    private boolean fromBackup;
    //客户端IP
    private String clientIP;
    //客户端（终端）类型
    private String clientType;
    // 业务日志-控制策略日志-单据体entity对应的字段及标识
    private List<BDCtrlLogDataEntry> bdCtrlLogDataList;
    // 业务日志-控制策略日志-操作组织entity对应的字段及标识
    private List<BDCtrlLogOrgEntry> bdCtrlLogOrgList;

    /**
     * Takes all 22 values by position, in an order that differs from the field declarations:
     * clientIP and clientType come last, after the two lists. Many neighbouring parameters share
     * the type String or Long, so a swapped argument still compiles and silently lands in the
     * wrong field.
     */
    public BDCtrlLog(String number, Long operateTypeId, String operateTypeNumber,String operateSource,Long operateSourceId,String operateTypeName, String operateObj, String operateObjName, Long operateOrgId, String operateOrgNumber, String operateOrgName,
                     Date operateTime, Long operatorId, String operatorName, String operatorNumber,String operateInstruction, Date archiveTime, boolean fromBackup,
                     List<BDCtrlLogDataEntry> bdCtrlLogDataList, List<BDCtrlLogOrgEntry> bdCtrlLogOrgList,String clientIP,String clientType) {
        super();
        this.number = number;
        this.operateTypeId = operateTypeId;
        this.operateTypeNumber = operateTypeNumber;
        this.operateSource = operateSource;
        this.operateSourceId = operateSourceId;
        this.operateTypeName = operateTypeName;
        this.operateObj = operateObj;
        this.operateObjName = operateObjName;
        this.operateOrgId = operateOrgId;
        this.operateOrgNumber = operateOrgNumber;
        this.operateOrgName = operateOrgName;
        // Stores the caller's Date instance, not a copy, so a later change to that Date also
        // changes this log's operation time.
        this.operateTime = operateTime;
        this.operatorId = operatorId;
        this.operatorName = operatorName;
        this.operatorNumber = operatorNumber;
        this.operateInstruction = operateInstruction;
        this.archiveTime = archiveTime;
        this.fromBackup = fromBackup;
        // Both lists are kept by reference and may be null; nothing here replaces null with an
        // empty list, so readers must check.
        this.bdCtrlLogDataList = bdCtrlLogDataList;
        this.bdCtrlLogOrgList = bdCtrlLogOrgList;
        this.clientIP = clientIP;
        this.clientType = clientType;
    }

    /**
     * 日志单据编号
     *
     * @return
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
    /**
     * 存档策略ID
     * @return
     */
    public Long getOperateTypeId() {
        return operateTypeId;
    }
    public void setOperateTypeId(Long operateTypeId) {this.operateTypeId = operateTypeId;}
    /**
     * 存档策略编码
     *
     * @return
     */
    public String getOperateTypeNumber() {
        return operateTypeNumber;
    }

    public void setOperateTypeNumber(String operateTypeNumber) {
        this.operateTypeNumber = operateTypeNumber;
    }

    /**
     * 操作结果来源
     *
     * @return
     */
    public String getOperateSource() {
        return operateSource;
    }

    public void setOperateSource(String operateSource) {
        this.operateSource = operateSource;
    }

    /**
     * 操作结果来源ID
     * @return
     */
    public Long getOperateSourceId() {
        return operateSourceId;
    }

    public void setOperateSourceId(Long operateSourceId) {
        this.operateSourceId = operateSourceId;
    }


    /**
     * 存档策略名称
     *
     * @return
     */
    public String getOperateTypeName() {
        return operateTypeName;
    }

    public void setOperateTypeName(String operateTypeName) {
        this.operateTypeName = operateTypeName;
    }

    public String getOperateObj() {
        return operateObj;
    }

    public void setOperateObj(String operateObj) {
        this.operateObj = operateObj;
    }

    public String getOperateObjName() {
        return operateObjName;
    }

    public void setOperateObjName(String operateObjName) {
        this.operateObjName = operateObjName;
    }

    public Long getOperateOrgId() {
        return operateOrgId;
    }

    public void setOperateOrgId(Long operateOrgId) {
        this.operateOrgId = operateOrgId;
    }

    public String getOperateOrgNumber() {
        return operateOrgNumber;
    }

    public void setOperateOrgNumber(String operateOrgNumber) {
        this.operateOrgNumber = operateOrgNumber;
    }

    public String getOperateOrgName() {
        return operateOrgName;
    }

    public void setOperateOrgName(String operateOrgName) {
        this.operateOrgName = operateOrgName;
    }

    /**
     * Returns the stored Date itself; mutating the result alters this record.
     */
    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    /**
     * Boxed Long that may be null; unboxing it to long without a check throws
     * NullPointerException.
     */
    public Long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(Long operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorNumber() {
        return operatorNumber;
    }

    public void setOperatorNumber(String operatorNumber) {
        this.operatorNumber = operatorNumber;
    }

    /**
     * 操作说明
     *
     * @return
     */
    public String getOperateInstruction() {
        return operateInstruction;
    }

    public void setOperateInstruction(String operateInstruction) {
        this.operateInstruction = operateInstruction;
    }

    /**
     * 存档时间
     *
     * @return
     */
    public Date getArchiveTime() {
        return archiveTime;
    }

    public void setArchiveTime(Date archiveTime) {
        this.archiveTime = archiveTime;
    }

    /**
     * 是否备份
     *
     * @return
     */
    public boolean isFromBackup() {
        return fromBackup;
    }

    public void setFromBackup(boolean fromBackup) {
        this.fromBackup = fromBackup;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * 控制策略日志业务日志-数据日志
     *
     * @return
     */
    public List<BDCtrlLogDataEntry> getBdCtrlLogDataList() {
        // Returns the stored list itself, so adding or removing entries through it changes this
        // log's data entries; null if never set.
        return bdCtrlLogDataList;
    }

    public void setBdCtrlLogDataList(List<BDCtrlLogDataEntry> bdCtrlLogDataList) {
        this.bdCtrlLogDataList = bdCtrlLogDataList;
    }

    /**
     * 业务日志-操作组织
     *
     * @return
     */
    public List<BDCtrlLogOrgEntry> getBdCtrlLogOrgList() {
        // Same sharing rule as the data list: the returned list is the one held here, or null.
        return bdCtrlLogOrgList;
    }

    public void setBdCtrlLogOrgList(List<BDCtrlLogOrgEntry> bdCtrlLogOrgList) {
        this.bdCtrlLogOrgList = bdCtrlLogOrgList;
    }

}
