// Stand-in for the host platform: creates publishers of the in-process message queue (StandInMQ).
package kd.bos.mq;

import kd.bos.mq.support.partition.PartitionStrategy;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
        return new StandInMQ.Publisher(region, queue);
    }
}
