// Stands in for the platform: the in-process queues behind MQ publishers and consumers.
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.host.Activity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

/**
 * Queues by region and name. A message is serialized at publish and read back on the consumer's
 * thread, which carries the publisher's RequestContext. Messages wait in a queue until a consumer
 * is bound. Static bindings come from classpath files "mqbindings.json":
 * {"region": {"queue": {"consumer": "class", "concurrency": n}}}.
 */
public final class InProcessQueues {

    private static final Log LOG = LogFactory.getLog(InProcessQueues.class);
    private static final Map<String, Queue> QUEUES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();
    private static Map<String, QueueDef> staticDefs;

    private InProcessQueues() {
    }

    /** Declares the queue if it does not exist; binds its consumers when bind is true. */
    public static synchronized String declare(String region, QueueDef def, boolean bind) {
        Queue q = QUEUES.computeIfAbsent(key(region, def.getName()), k -> new Queue(def.getName()));
        if (bind) {
            q.bind(def.getConsumers());
        }
        return def.getName();
    }

    public static synchronized boolean delete(String region, String name) {
        Queue q = QUEUES.remove(key(region, name));
        if (q == null) {
            return false;
        }
        q.close();
        return true;
    }

    static void publish(String region, String name, Object message) {
        Queue q;
        synchronized (InProcessQueues.class) {
            q = QUEUES.get(key(region, name));
            if (q == null) {
                QueueDef def = staticDefs().get(key(region, name));
                if (def == null) {
                    throw new IllegalStateException("MQ: no queue " + name + " in region " + region);
                }
                declare(region, def, true);
                q = QUEUES.get(key(region, name));
            }
        }
        q.put(new Message(String.valueOf(IDS.incrementAndGet()), serialize(message), RequestContext.get()));
    }

    private static String key(String region, String name) {
        return region + "/" + name;
    }

    private static byte[] serialize(Object message) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        } catch (IOException e) {
            throw new UncheckedIOException("MQ: cannot serialize " + message.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] body) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
            return in.readObject();
        }
    }

    private static synchronized Map<String, QueueDef> staticDefs() {
        if (staticDefs == null) {
            staticDefs = new LinkedHashMap<>();
            try {
                Enumeration<URL> files = InProcessQueues.class.getClassLoader().getResources("mqbindings.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        JSONObject regions = JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                        for (String region : regions.keySet()) {
                            JSONObject queues = regions.getJSONObject(region);
                            for (String name : queues.keySet()) {
                                JSONObject binding = queues.getJSONObject(name);
                                ConsumerDef consumer = new ConsumerDef();
                                consumer.setClassName(binding.getString("consumer"));
                                consumer.setConcurrency(binding.getIntValue("concurrency"));
                                QueueDef def = new QueueDef();
                                def.setName(name);
                                def.getConsumers().add(consumer);
                                staticDefs.put(key(region, name), def);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return staticDefs;
    }

    private static final class Message {
        final String id;
        final byte[] body;
        final RequestContext ctx;

        Message(String id, byte[] body, RequestContext ctx) {
            this.id = id;
            this.body = body;
            this.ctx = ctx;
        }
    }

    /** Acks and discards are recorded; a delivery that does neither is logged. */
    private static final class Acker implements MessageAcker {
        String state;

        @Override
        public void ack(String messageId) {
            state = "ack";
        }

        @Override
        public void discard(String messageId) {
            state = "discard";
        }
    }

    private static final class Queue {
        private static final Message STOP = new Message("stop", null, null);
        final String name;
        final LinkedBlockingQueue<Message> pending = new LinkedBlockingQueue<>();
        final List<Thread> workers = new ArrayList<>();
        final List<String> bound = new ArrayList<>();
        boolean closed;

        Queue(String name) {
            this.name = name;
        }

        /** A message counts as host activity from the moment a consumer can take it until it is done. */
        synchronized void put(Message m) {
            if (closed) {
                LOG.warn("MQ: queue {} was deleted; message {} dropped", name, m.id);
                return;
            }
            if (!workers.isEmpty()) {
                Activity.begin();
            }
            pending.add(m);
        }

        synchronized void bind(List<ConsumerDef> consumers) {
            List<ConsumerDef> added = new ArrayList<>();
            for (ConsumerDef c : consumers) {
                if (!bound.contains(c.getClassName())) {
                    bound.add(c.getClassName());
                    added.add(c);
                }
            }
            if (workers.isEmpty() && !added.isEmpty()) {
                pending.forEach(m -> Activity.begin());
            }
            for (ConsumerDef c : added) {
                for (int i = 0; i < Math.max(1, c.getConcurrency()); i++) {
                    Thread t = new Thread(() -> work(c.getClassName()), "mq-" + name + "-" + workers.size());
                    t.setDaemon(true);
                    workers.add(t);
                    t.start();
                }
            }
        }

        synchronized void close() {
            closed = true;
            List<Message> left = new ArrayList<>();
            pending.drainTo(left);
            if (!workers.isEmpty()) {
                left.forEach(m -> Activity.end());
            }
            workers.forEach(w -> pending.add(STOP));
        }

        private void work(String consumerClass) {
            MessageConsumer consumer = null;
            try {
                consumer = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                LOG.error("MQ: cannot create consumer {} of queue {}", consumerClass, name, e);
            }
            while (true) {
                Message m;
                try {
                    m = pending.take();
                } catch (InterruptedException e) {
                    return;
                }
                if (m == STOP) {
                    return;
                }
                Acker acker = new Acker();
                try {
                    RequestContext.copyAndSet(m.ctx);
                    if (consumer == null) {
                        throw new IllegalStateException("no consumer " + consumerClass);
                    }
                    // Every delivery passes resend as false, and a message that a consumer fails
                    // on or never acks is not delivered again; a broker-backed platform queue
                    // instead redelivers an unacknowledged message and flags it as resent.
                    consumer.onMessage(deserialize(m.body), m.id, false, acker);
                    if (acker.state == null) {
                        LOG.warn("MQ: message {} of queue {} was neither acked nor discarded", m.id, name);
                    }
                } catch (Throwable e) {
                    LOG.error("MQ: consumer {} of queue {} failed on message {}", consumerClass, name, m.id, e);
                } finally {
                    RequestContext.set(null);
                    Activity.end();
                }
            }
        }
    }
}
