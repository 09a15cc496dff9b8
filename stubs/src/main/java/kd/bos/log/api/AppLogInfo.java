// Stand-in for the host platform: one application (audit) log entry.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private Long userID;
    private Long orgID;
    private Date opTime;
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private String clientIP;
    private String clientType;
    private String clientName;
    private String language;
    private String accountId;
    private String tenantId;

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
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

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
