/*
 * Groups the identifying facts of one base data record: its id, source id, bitmap index, creating
 * org, control strategy code, master id and entity name. It has no constructor beyond the default,
 * so every field is null until its setter runs.
 */
package kd.bos.bd.pojo;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BaseDataBaseInfo {

    private Long id;

    private Long sourceId;

    /**
     * Boxed, so an unset index reads as null rather than 0.
     */
    private Integer bitIndex;

    private Long createOrgId;

    /**
     * Kept as the raw code string, with no check against any set of allowed values.
     */
    private String ctrlStrategy;

    /**
     * 主干id
     */
    private Long masterId;

    /**
     * The entity name is kept as a plain string.
     */
    private String entity;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Integer getBitIndex() {
        return bitIndex;
    }

    public void setBitIndex(Integer bitIndex) {
        this.bitIndex = bitIndex;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
