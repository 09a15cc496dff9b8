// Stand-in for the host platform: a message for the message center: title, content, receivers, business data.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {

    private String type;
    private LocaleString messageTitle;
    private LocaleString messageTag;
    private LocaleString messageContent;
    private long senderId;
    private List<Long> userIds;
    private String entityNumber;
    private String nestEntityNumber;
    private long bizDataId;
    private long nestBillId;
    private String nestBillno;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public LocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getNestEntityNumber() {
        return nestEntityNumber;
    }

    public void setNestEntityNumber(String nestEntityNumber) {
        this.nestEntityNumber = nestEntityNumber;
    }

    public long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public long getNestBillId() {
        return nestBillId;
    }

    public void setNestBillId(long nestBillId) {
        this.nestBillId = nestBillId;
    }

    public String getNestBillno() {
        return nestBillno;
    }

    public void setNestBillno(String nestBillno) {
        this.nestBillno = nestBillno;
    }
}
