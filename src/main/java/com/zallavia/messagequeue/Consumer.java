/*
 * Wraps one ActiveMQ queue consumer configured through a Builder. The constructor opens the
 * connection, a non-transacted session, the queue and the consumer, and attaches the listener, but
 * nothing is delivered until start() starts the connection. stop() pauses only the consumer while
 * the connection keeps running, and close() releases everything. The listener handles each
 * message; under the default client acknowledgement it must acknowledge messages itself.
 */
package com.zallavia.messagequeue;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQDestination;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Consumer {
    private final String brokerUrl;
    private final String queueName;
    private final boolean asyncEnabled;
    private final int acknowledgeMode;
    private final int deliveryMode;
    private final Logger logger = LoggerFactory.getLogger(Consumer.class);
    private final ActiveMQConnectionFactory connectionFactory;
    private final ActiveMQConnection connection;
    private final ActiveMQSession session;
    private final ActiveMQDestination destination;
    private ActiveMQMessageConsumer consumer;
    private final MessageListener messageListener;

    /**
     * Called by Builder.build. Builder values are copied once, so later changes to the builder do
     * not affect this consumer.
     */
    public Consumer(Builder builder) throws JMSException {
        this.brokerUrl = builder.brokerUrl;
        this.queueName = builder.queueName;
        this.asyncEnabled = builder.asyncEnabled;
        this.acknowledgeMode = builder.acknowledgeMode;
        this.deliveryMode = builder.deliveryMode;
        this.messageListener = builder.messageListener;

        this.logger.debug("Initializing ActiveMQ Consumer (" + this.brokerUrl + ") : [" + this.queueName + "] Async(" + this.asyncEnabled
                + ") ACK (" + this.acknowledgeMode + ")" + "Delivery Mode (" + this.deliveryMode + ")");

        this.connectionFactory = new ActiveMQConnectionFactory(this.brokerUrl);
        this.connection = (ActiveMQConnection) this.connectionFactory.createConnection();
        this.connection.setAlwaysSessionAsync(this.asyncEnabled);
        // false makes the session non-transacted, so acknowledgeMode alone decides how received
        // messages are acknowledged.
        this.session = (ActiveMQSession) this.connection.createSession(false, this.acknowledgeMode);
        this.destination = (ActiveMQDestination) this.session.createQueue(this.queueName);

        this.consumer = (ActiveMQMessageConsumer) this.session.createConsumer(this.destination);
        this.logger.debug("Consumer initialized");
        // The listener is set before start(), so it is in place when delivery begins.
        this.consumer.setMessageListener(this.messageListener);
    }

    /**
     * Starts the consumer and then the connection; message delivery begins only once the
     * connection is started.
     */
    public void start() throws JMSException {
        this.consumer.start();
        this.connection.start();
    }

    /**
     * Pauses delivery to this consumer only; the connection stays open and started, and start()
     * can resume it.
     */
    public void stop() throws JMSException {
        this.consumer.stop();
    }

    /** Closes the broker connection, and with it the session and the consumer. */
    public void close() throws JMSException {
        this.connection.close();
    }

    public String queueName() {
        return this.queueName;
    }

    public static class Builder {
        private String brokerUrl;
        private String queueName;
        private boolean asyncEnabled = false;
        /**
         * In client mode, a message counts as consumed only once acknowledge is called on it or on
         * a later message from the same session.
         */
        private int acknowledgeMode = Session.CLIENT_ACKNOWLEDGE;
        private int deliveryMode;
        private MessageListener messageListener;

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

        public Builder messageListener(MessageListener messageListener) {
            this.messageListener = messageListener;
            return this;
        }

        public Consumer build() throws JMSException {
            return new Consumer(this);
        }
    }

}
