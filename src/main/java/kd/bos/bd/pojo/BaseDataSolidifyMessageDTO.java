/*
 * Bundles many BaseDataSolidifyMessage groups under one operation time and one operator id. Both
 * are stamped when the object is constructed. Groups are appended with add or addAll, and the time
 * and user can be overridden later through setters.
 */
package kd.bos.bd.pojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BaseDataSolidifyMessageDTO {

    private Date unifyOpTime;

    /**
     * Set from RequestContext.get() in the constructor, so construction needs a request context on
     * the current thread.
     */
    private Long unifyOpUerId;

    private List<BaseDataSolidifyMessage> solidifyMessages;

    /**
     * size only sets the initial list capacity. The list starts empty, and the time is taken at
     * construction, not at use.
     */
    public BaseDataSolidifyMessageDTO(int size) {
        this.unifyOpTime = new Date();
        this.unifyOpUerId = RequestContext.get().getCurrUserId();
        this.solidifyMessages = new ArrayList<>(size);
    }

    public void add(final BaseDataSolidifyMessage solidifyMessage) {
        this.solidifyMessages.add(solidifyMessage);
    }

    /**
     * Appends in the iteration order of the given collection and keeps any duplicates.
     */
    public void addAll(Collection<BaseDataSolidifyMessage> messages) {
        this.solidifyMessages.addAll(messages);
    }

    public Date getUnifyOpTime() {
        return unifyOpTime;
    }

    public void setUnifyOpTime(Date unifyOpTime) {
        this.unifyOpTime = unifyOpTime;
    }

    public Long getUnifyOpUerId() {
        return unifyOpUerId;
    }

    public void setUnifyOpUerId(Long unifyOpUerId) {
        this.unifyOpUerId = unifyOpUerId;
    }

    public List<BaseDataSolidifyMessage> getSolidifyMessages() {
        return solidifyMessages;
    }

    public void setSolidifyMessages(List<BaseDataSolidifyMessage> solidifyMessages) {
        this.solidifyMessages = solidifyMessages;
    }
}
