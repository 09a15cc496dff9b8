package kd.bos.bd.pojo;

import java.sql.Blob;

import kd.sdk.annotation.SdkInternal;

/**
 * 组织位图表(&lt;alias&gt;_bit)未解码的一行：组织id及位图数据(Blob或字节数组，Blob为空时取字节数组)
 */
@SdkInternal
public class UseRelBitDTO {

    private final Long orgId;

    private final Blob blob;

    private final byte[] bytes;

    public UseRelBitDTO(Long orgId, Blob blob, byte[] bytes) {
        this.orgId = orgId;
        this.blob = blob;
        this.bytes = bytes;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Blob getBlob() {
        return blob;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
