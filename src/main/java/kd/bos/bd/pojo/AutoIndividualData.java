/*
 * Holds the working state of one record being individualized: the original id, the individual id
 * and the personalized flag are fixed at construction, and the rest is filled by setters. That
 * includes hierarchy facts (number, parent, leaf, update flag), bitmap and source indexes, the
 * source id and the record's DynamicObject.
 */
package kd.bos.bd.pojo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class AutoIndividualData {

    private Long originalId;
    private String number;
    private Long parentId;
    private Long individualId;
    /**
     * The primitive flags leaf, graduallyStrategy and updateHierarchy start as false, because the
     * constructor does not set them.
     */
    private boolean leaf;
    private boolean graduallyStrategy;
    private boolean personalized;
    private boolean updateHierarchy;
    /**
     * bitIndex and srcIndex are boxed and stay null until set, so callers that unbox them must set
     * them first.
     */
    private Integer bitIndex;
    private Integer srcIndex;
    private Long srcId;
    /**
     * The DynamicObject is held by reference, so changes made through getData are seen by every
     * holder of this object.
     */
    private DynamicObject data;

    /**
     * No no-argument constructor exists, so originalId, individualId and personalized must be
     * known when the object is created.
     */
    public AutoIndividualData(Long originalId, Long individualId, boolean personalized) {
        this.originalId = originalId;
        this.individualId = individualId;
        this.personalized = personalized;
    }

    public Long getOriginalId() {
        return originalId;
    }

    public void setOriginalId(Long originalId) {
        this.originalId = originalId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getIndividualId() {
        return individualId;
    }

    public void setIndividualId(Long individualId) {
        this.individualId = individualId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isGraduallyStrategy() {
        return graduallyStrategy;
    }

    public void setGraduallyStrategy(boolean graduallyStrategy) {
        this.graduallyStrategy = graduallyStrategy;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }

    public boolean isUpdateHierarchy() {
        return updateHierarchy;
    }

    public void setUpdateHierarchy(boolean updateHierarchy) {
        this.updateHierarchy = updateHierarchy;
    }

    public Integer getBitIndex() {
        return bitIndex;
    }

    public void setBitIndex(Integer bitIndex) {
        this.bitIndex = bitIndex;
    }

    public Integer getSrcIndex() {
        return srcIndex;
    }

    public void setSrcIndex(Integer srcIndex) {
        this.srcIndex = srcIndex;
    }

    public Long getSrcId() {
        return srcId;
    }

    public void setSrcId(Long srcId) {
        this.srcId = srcId;
    }

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }
}
