// Stand-in for the host platform: a queue consumer; the in-process queue creates one per message and calls onMessage.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
