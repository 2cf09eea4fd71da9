/*
 * Wraps one ActiveMQ queue producer that sends payloads as JSON text messages. The private
 * constructor, reached only through Builder.build, opens the connection, a non-transacted session,
 * the queue and the producer with its delivery mode, then starts the connection. If any of those
 * steps throws, the connection is closed before the exception is rethrown. Both send methods
 * serialize with the same Jackson ObjectMapper and share one session, which JMS expects to be used
 * by one thread at a time. close() releases the connection.
 */
package com.zallavia.messagequeue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQMessageProducer;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.AsyncCallback;
import org.apache.activemq.command.ActiveMQDestination;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Producer {

    private final String brokerUrl;

    private final String queueName;

    private final boolean asyncEnabled;

    private final int acknowledgeMode;

    private final int deliveryMode;

    private final ActiveMQConnectionFactory connectionFactory;

    private final ActiveMQConnection connection;

    private final ActiveMQSession session;

    private final ActiveMQDestination destination;

    private final ActiveMQMessageProducer producer;

    private final ObjectMapper mapper;

    private final Logger logger = LoggerFactory.getLogger(Producer.class);

    private Producer(Builder builder) throws JMSException {
        this.brokerUrl = builder.brokerUrl;
        this.queueName = builder.queueName;
        this.asyncEnabled = builder.asyncEnabled;
        this.acknowledgeMode = builder.acknowledgeMode;
        this.deliveryMode = builder.deliveryMode;
        this.logger.info("Initializing ActiveMQ producer (" + this.brokerUrl + ") : [" + this.queueName + "] Async(" + this.asyncEnabled
                + ") ACK (" + this.acknowledgeMode + ")" + "Delivery Mode (" + this.deliveryMode + ")");

        this.mapper = new ObjectMapper();
        this.connectionFactory = new ActiveMQConnectionFactory(this.brokerUrl);
        this.connection = (ActiveMQConnection) this.connectionFactory.createConnection();
        // From here on a failure would otherwise leave the connection open, so a JMSException
        // closes it before being rethrown.
        try {
            // This sets Async
            this.connection.setAlwaysSessionAsync(this.asyncEnabled);
            this.session = (ActiveMQSession) this.connection.createSession(false, this.acknowledgeMode);
            this.destination = (ActiveMQDestination) this.session.createQueue(this.queueName);
            this.producer = (ActiveMQMessageProducer) this.session.createProducer(this.destination);
            // Every message sent through this producer uses this delivery mode, which is
            // persistent unless the builder changed it.
            this.producer.setDeliveryMode(this.deliveryMode);
            this.logger.info("Producer initialized");
            this.connection.start();
        } catch (JMSException e) {
            this.connection.close();
            throw e;
        }
    }

    /**
     * Serializes the payload to JSON with Jackson and sends it as a text message. A serialization
     * failure throws JsonProcessingException before anything is sent.
     */
    public <T> void sendMessageSync(T payload, Class<T> type) throws JMSException, JsonProcessingException {
        String text = this.mapper.writeValueAsString(payload);
        this.logger.info("Sending message! " + text);
        TextMessage message = this.session.createTextMessage(text);
        this.producer.send(message);
    }

    /**
     * Returns a future that completes with an empty Optional when the send is confirmed, or with
     * the JMSException when it is reported as failed. The future itself is never completed
     * exceptionally. Serialization and message-creation errors are thrown directly instead of
     * going into the future.
     */
    public <T> CompletableFuture<Optional<JMSException>> sendMessageAsync(T payload) throws JsonProcessingException, JMSException {
        String text = this.mapper.writeValueAsString(payload);
        this.logger.info("Sending message! " + text);
        TextMessage message = this.session.createTextMessage(text);
        final CompletableFuture<Optional<JMSException>> result = new CompletableFuture<>();
        // The callback may run later on another thread, so the future can complete after this
        // method has returned.
        this.producer.send(message, new AsyncCallback() {
            @Override
            public void onException(JMSException e) {
                logger.error("Exception happened for the message!" + e.getMessage());
                result.complete(Optional.of(e));
            }

            @Override
            public void onSuccess() {
                result.complete(Optional.empty());
            }
        });
        return result;
    }

    public String getQueueName() {
        return this.queueName;
    }

    /** Closes the broker connection, and with it the session and the producer. */
    public void close() throws JMSException {
        this.connection.close();
    }

    public static class Builder {
        private String brokerUrl;
        private String queueName;
        private boolean asyncEnabled = false;
        private int acknowledgeMode = Session.CLIENT_ACKNOWLEDGE;
        /**
         * Defaults are persistent delivery, client acknowledgement and asyncEnabled false;
         * queueName has no default.
         */
        private int deliveryMode = DeliveryMode.PERSISTENT;

        public Builder(String brokerUrl) {
            this.brokerUrl = brokerUrl;
        }

        public Builder queueName(String queueName) {
            this.queueName = queueName;
            return this;
        }

        public Builder acknowledgeMode(int acknowledgeMode) {
            this.acknowledgeMode = acknowledgeMode;
            return this;
        }

        public Builder deliveryMode(int deliveryMode) {
            this.deliveryMode = deliveryMode;
            return this;
        }

        public Builder asyncEnabled(boolean asyncEnabled) {
            this.asyncEnabled = asyncEnabled;
            return this;
        }

        public Producer build() throws JMSException {
            return new Producer(this);
        }
    }
}
