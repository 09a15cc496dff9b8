/*
 * Collects the SolidifyMessage entries for one entity and one use org. The entity and use org are
 * fixed at construction, and entries are appended with add. getMessageIds then projects the
 * gathered entries onto their ids.
 */
package kd.bos.bd.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BaseDataSolidifyMessage {

    private String entity;

    private Long useOrgId;

    /**
     * Starts as an empty list with zero capacity. add and getMessageIds both work on the list
     * installed by setMessages, so a replacement must be non-null and mutable.
     */
    private List<SolidifyMessage> messages = new ArrayList<>(0);

    public BaseDataSolidifyMessage(String entity, Long useOrgId) {
        this.entity = entity;
        this.useOrgId = useOrgId;
    }

    /**
     * Builds a new list of ids in message order, so duplicates and null ids come through as they
     * are. Changing the returned list does not affect the messages.
     */
    public List<Long> getMessageIds() {
        List<Long> msgIds = new ArrayList<>(messages.size());
        messages.forEach(e -> msgIds.add(e.getId()));
        return msgIds;
    }

    public void add(final SolidifyMessage msg) {
        messages.add(msg);
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public void setMessages(List<SolidifyMessage> messages) {
        this.messages = messages;
    }

    public List<SolidifyMessage> getMessages() {
        return this.messages;
    }
}
