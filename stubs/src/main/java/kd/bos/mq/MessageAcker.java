// Stand-in for the host platform: how a consumer reports the outcome of a message (done, refused, dropped).
package kd.bos.mq;

public interface MessageAcker {

    /** The message was consumed. */
    void ack(String messageId);

    /** The message was refused; the queue may hand it out again. */
    void deny(String messageId);

    /** The message is dropped for good. */
    void discard(String messageId);
}
