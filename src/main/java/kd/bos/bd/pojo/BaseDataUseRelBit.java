/*
 * Pairs an org id with a RoaringBitmap, held by reference, so a caller can keep a bitmap of
 * indexes for each org.
 */
package kd.bos.bd.pojo;

import kd.sdk.annotation.SdkPublic;

import org.roaringbitmap.RoaringBitmap;

@SdkPublic
public class BaseDataUseRelBit {

    private Long orgId;

    private RoaringBitmap bit;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public RoaringBitmap getBit() {
        return bit;
    }

    public void setBit(RoaringBitmap bit) {
        this.bit = bit;
    }
}
