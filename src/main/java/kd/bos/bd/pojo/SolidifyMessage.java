package kd.bos.bd.pojo;

import java.util.Date;

import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * 位图固化消息(t_bd_solidify_msg的一行)：消息id、操作类型、消费状态、位图及操作时间。
 * 基础资料与使用组织在{@link BaseDataSolidifyMessage}上，统一的操作时间与操作人在{@link BaseDataSolidifyMessageDTO}上。
 */
@SdkInternal
public class SolidifyMessage {

    /**
     * 未消费(与固化消费者的UN_CONSUME相同)；消费者只处理该状态的消息
     */
    private static final String UN_CONSUME = "0";

    private Long id;

    /**
     * 操作类型："1"新增，"0"移除
     */
    private String opType;

    /**
     * 消费状态，新消息为未消费
     */
    private String status = UN_CONSUME;

    private RoaringBitmap bit;

    private Date opTime;

    public SolidifyMessage(Long id, String opType) {
        this.id = id;
        this.opType = opType;
    }

    public Long getId() {
        return id;
    }

    public String getOpType() {
        return opType;
    }

    public String getStatus() {
        return status;
    }

    public RoaringBitmap getBit() {
        return bit;
    }

    public void setBit(RoaringBitmap bit) {
        this.bit = bit;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
