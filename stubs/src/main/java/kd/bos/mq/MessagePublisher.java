// Stand-in for the host platform: sends messages to one queue of the in-process message queue (StandInMQ).
package kd.bos.mq;

public interface MessagePublisher {

    /** Hands message to the queue's consumer now; partitionKey (the app id) only picks the partition. */
    void publish(Object message, String partitionKey);

    /** Hands message to the queue's consumer once the current database transaction has committed (never if it rolls back). */
    void publishInDbTranscation(String routeKey, Object message, String partitionKey);

    void close();
}
