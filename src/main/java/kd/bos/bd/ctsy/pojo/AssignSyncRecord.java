/*
 * Carries one planned assignment sync to a single target tenant. The entity, assigning org, app,
 * data ids, org ids and target tenant number are fixed at construction. Only the id can change: it
 * is set after the record is saved, so a later failure can be marked against the saved row.
 */
package kd.bos.bd.ctsy.pojo;

import java.util.Set;

/**
 * 分配同步执行记录
 */
public class AssignSyncRecord {

    /**
     * 主键ID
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
    private Long assignOrgId;
    /**
     * app id
     */
    private String appId;
    /**
     * 数据分配ID
     */
    private Set<Long> dataIds;
    /**
     * 组织分配ID
     */
    private Set<Long> orgIds;
    /**
     * 目标租户编码
     */
    private String tenantNumber;

    /**
     * The given sets are stored by reference, so records built from the same sets share them.
     */
    public AssignSyncRecord(Long id, String uid, String entityId, Long assignOrgId, String appId, Set<Long> dataIds,
                            Set<Long> orgIds, String tenantNumber) {
        this.id = id;
        this.uid = uid;
        this.entityId = entityId;
        this.assignOrgId = assignOrgId;
        this.appId = appId;
        this.dataIds = dataIds;
        this.orgIds = orgIds;
        this.tenantNumber = tenantNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getAssignOrgId() {
        return assignOrgId;
    }

    public String getAppId() {
        return appId;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public String getTenantNumber() {
        return tenantNumber;
    }

    public Long getId() {
        return id;
    }

    /**
     * Receives the saved row's primary key; it is set to null when no saved row matched this
     * record's tenant number.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }
}
