/*
 * Mutable bean for one individualization sync to a target tenant. It holds the record id, uid,
 * entity, use org, app, data ids and tenant number. Unlike AssignSyncRecord, it has no org id set
 * and gives every field a setter.
 */
package kd.bos.bd.ctsy.pojo;

import java.util.Set;

public class IndividualizedSyncRecord {
    /**
    *主键ID
    */
    private Long id;
    /**
     * 唯一标识
     */
    private String uid;
    /**
     * 基础资料
     */
    private String entityId;
    /**
     * 当前组织
     */
    private Long useOrgId;
    /**
     * app id
     */
    private String appId;
    /**
     * 数据分配ID
     */
    private Set<Long> dataIds;
    /**
     * 目标租户编码
     */
    private String tenantNumber;

    /**
     * No field has a default, so the id stays null until setId is called.
     */
    public Long getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public String getAppId() {
        return appId;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    public String getTenantNumber() {
        return tenantNumber;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The set is stored by reference, not copied, so later changes to it show through getDataIds.
     */
    public void setDataIds(Set<Long> dataIds) {
        this.dataIds = dataIds;
    }

    public void setTenantNumber(String tenantNumber) {
        this.tenantNumber = tenantNumber;
    }
}
