// Stand-in for the host platform: the in-process message queue; hands each message to the consumer registered for its queue.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Consumers are registered in classpath resources named {@value #REGISTRY} (every one found by
 * ClassLoader.getResources counts): one line per queue, {@code <queue name>=<consumer class name>}.
 * A message goes to a new instance of its queue's consumer, on the publishing thread, with a fresh
 * {@link StandInMessageAcker}; every delivery is kept (see {@link #deliveries()}), consumer failures are logged
 * and kept, never thrown to the publisher. There is no redelivery.
 */
public final class StandInMQ {

    public static final String REGISTRY = "mq-consumers.properties";

    private static final Log LOG = LogFactory.getLog(StandInMQ.class);
    private static final Map<String, String> CONSUMERS = new ConcurrentHashMap<>();
    private static final List<Delivery> DELIVERIES = new CopyOnWriteArrayList<>();
    private static volatile boolean loaded;

    /** One message handed out: its consumer class (null when none is registered), the acker it got, its failure. */
    public record Delivery(String region, String queue, String messageId, Object message, String partitionKey,
                           String consumer, StandInMessageAcker acker, Throwable error) {

        /** "ack", "deny", "discard", "no answer", "failed" (consumer threw) or "no consumer". */
        public String outcome() {
            if (consumer == null) {
                return "no consumer";
            }
            if (error != null) {
                return "failed";
            }
            return acker.getLastAction() == null ? "no answer" : acker.getLastAction();
        }
    }

    private StandInMQ() {
    }

    /** Registers (or replaces) the consumer class of a queue, besides the registry resources. */
    public static void register(String queue, String consumerClass) {
        load();
        CONSUMERS.put(queue, consumerClass);
    }

    /** The consumer class name registered for queue, or null. */
    public static String consumerOf(String queue) {
        load();
        return CONSUMERS.get(queue);
    }

    public static List<Delivery> deliveries() {
        return new ArrayList<>(DELIVERIES);
    }

    public static List<Delivery> deliveries(String queue) {
        List<Delivery> result = new ArrayList<>();
        for (Delivery d : DELIVERIES) {
            if (d.queue().equals(queue)) {
                result.add(d);
            }
        }
        return result;
    }

    /** The last delivery of queue, or null. */
    public static Delivery lastDelivery(String queue) {
        List<Delivery> list = deliveries(queue);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static void clearDeliveries() {
        DELIVERIES.clear();
    }

    /** Hands message to a new instance of the queue's consumer on this thread and returns what happened. */
    public static Delivery deliver(String region, String queue, Object message, String partitionKey) {
        String messageId = UUID.randomUUID().toString();
        StandInMessageAcker acker = new StandInMessageAcker();
        String consumerClass = consumerOf(queue);
        Throwable error = null;
        if (consumerClass == null) {
            LOG.warn("no consumer registered for queue " + queue + "; message " + messageId + " is not delivered");
        } else {
            try {
                ClassLoader loader = StandInMQ.class.getClassLoader();
                MessageConsumer consumer = (MessageConsumer) Class.forName(consumerClass, true, loader)
                        .getDeclaredConstructor().newInstance();
                consumer.onMessage(message, messageId, false, acker);
            } catch (Throwable e) {
                error = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
                LOG.error("consumer " + consumerClass + " of queue " + queue + " failed on message " + messageId, error);
            }
        }
        Delivery delivery = new Delivery(region, queue, messageId, message, partitionKey, consumerClass, acker, error);
        DELIVERIES.add(delivery);
        return delivery;
    }

    private static void load() {
        if (loaded) {
            return;
        }
        synchronized (StandInMQ.class) {
            if (loaded) {
                return;
            }
            try {
                Enumeration<URL> urls = StandInMQ.class.getClassLoader().getResources(REGISTRY);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    Properties props = new Properties();
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        props.load(reader);
                    }
                    for (String queue : props.stringPropertyNames()) {
                        CONSUMERS.putIfAbsent(queue, props.getProperty(queue).trim());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + REGISTRY, e);
            }
            loaded = true;
        }
    }

    /** A publisher bound to one queue. */
    static final class Publisher implements MessagePublisher {

        private final String region;
        private final String queue;
        private volatile boolean closed;

        Publisher(String region, String queue) {
            this.region = region;
            this.queue = queue;
        }

        @Override
        public void publish(Object message, String partitionKey) {
            checkOpen();
            deliver(region, queue, message, partitionKey);
        }

        @Override
        public void publishInDbTranscation(String routeKey, Object message, String partitionKey) {
            checkOpen();
            TX.afterCommit(() -> deliver(region, queue, message, partitionKey));
        }

        @Override
        public void close() {
            closed = true;
        }

        private void checkOpen() {
            if (closed) {
                throw new IllegalStateException("publisher of queue " + queue + " is closed");
            }
        }
    }
}
