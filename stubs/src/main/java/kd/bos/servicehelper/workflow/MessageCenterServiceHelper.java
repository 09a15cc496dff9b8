// Stand-in for the host platform: the message center; it keeps the messages sent, for the caller to read.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    public static void batchSendMessages(List<MessageInfo> messages) {
        if (messages == null) {
            return;
        }
        for (MessageInfo m : messages) {
            SENT.add(m);
            LOG.info("message to users " + m.getUserIds() + ": "
                    + (m.getMessageTitle() == null ? "" : m.getMessageTitle().getLocaleValue()));
        }
    }

    /** Every message sent so far, in order. */
    public static List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    public static void clearSentMessages() {
        SENT.clear();
    }
}
