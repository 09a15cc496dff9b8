// Stand-in for the host platform: the acker the in-process queue hands to a consumer; it keeps what the consumer said.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

/** Keeps every ack/deny/discard call ("ack:<id>", ...) and the last one. */
public class StandInMessageAcker implements MessageAcker {

    private final List<String> calls = new ArrayList<>();
    private volatile String lastAction;
    private volatile String lastMessageId;

    @Override
    public void ack(String messageId) {
        record("ack", messageId);
    }

    @Override
    public void deny(String messageId) {
        record("deny", messageId);
    }

    @Override
    public void discard(String messageId) {
        record("discard", messageId);
    }

    private synchronized void record(String action, String messageId) {
        calls.add(action + ":" + messageId);
        lastAction = action;
        lastMessageId = messageId;
    }

    /** "ack", "deny", "discard", or null when the consumer said nothing. */
    public String getLastAction() {
        return lastAction;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public boolean isAcked() {
        return "ack".equals(lastAction);
    }

    public boolean isDenied() {
        return "deny".equals(lastAction);
    }

    public boolean isDiscarded() {
        return "discard".equals(lastAction);
    }

    public synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    @Override
    public String toString() {
        return lastAction == null ? "no answer" : lastAction + ":" + lastMessageId;
    }
}
