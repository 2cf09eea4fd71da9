/*
 * Checks the backup channel and the messagequeue Producer and Consumer against an embedded
 * ActiveMQ broker. The first test uses the in-process ChannelService singleton at its default
 * address. The others start a child JVM whose main prints isInit and the channel after "channel:
 * ", with CLOUDCONTROLLER_INSTALL naming a temp folder that may hold configs/config.properties.
 * The result then depends on that config and on whether a broker is listening.
 */
package com.zallavia.cloucontroller.channel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.cloudcontroller.backupengine.message.TranslateBackupMessage;
import com.zallavia.messagequeue.Consumer;
import com.zallavia.messagequeue.Producer;

/**
 * The channel against an embedded broker on ChannelService's default address (tcp://0.0.0.0:61640, which
 * reaches 127.0.0.1). The paths without a channel run in a JVM of their own, as ChannelService is set up
 * once per JVM and Config reads the folder named by $CLOUDCONTROLLER_INSTALL.
 */
class ChannelServiceTest {
	private static final String URI = "tcp://0.0.0.0:61640";
	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	void channelCarriesJsonOverTheBroker() throws Exception {
		// The broker is started before ChannelService.INSTANCE is first touched, so the singleton
		// can find it.
		BrokerService broker = broker("tcp://127.0.0.1:61640");
		Connection reader = new ActiveMQConnectionFactory(URI).createConnection();
		try {
			assertTrue(ChannelService.INSTANCE.isInit());
			BackupChannel channel = ChannelService.INSTANCE.getBackupChannel();
			// The channel's consumer reads BackupRequestQueue; what its producer sends is read
			// back from BackupResponseQueue below.
			assertEquals("BackupRequestQueue", channel.getMessageConsumer().queueName());
			Map<String, Object> item = Map.of("fileName", "item.txt", "size", 5);
			channel.getMessageProducer().sendMessageSync(item, Map.class);
			reader.start();
			Session session = reader.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Waits up to 30 s; a null result fails with an exception on getText.
			TextMessage sent = (TextMessage) session.createConsumer(session.createQueue("BackupResponseQueue")).receive(30000);
			// Compared as JSON trees, so the order of the map's fields does not matter.
			assertEquals(mapper.valueToTree(item), mapper.readTree(sent.getText()));
			assertNotNull(TranslateBackupMessage.GETINST.translateStringToResponseItem(sent.getText()));

			BlockingQueue<String> received = new LinkedBlockingQueue<>();
			// The listener adds each message's text to the queue the test polls.
			Consumer consumer = new Consumer.Builder(URI).queueName("TestQueue").deliveryMode(DeliveryMode.NON_PERSISTENT)
					.messageListener(m -> received.add(text(m))).build();
			consumer.start();
			Producer producer = new Producer.Builder(URI).queueName("TestQueue").deliveryMode(DeliveryMode.NON_PERSISTENT).build();
			producer.sendMessageSync(item, Map.class);
			// The async send's future completes with an empty Optional within 30 s.
			assertEquals(Optional.empty(), producer.sendMessageAsync(Map.of("n", 2)).get(30, TimeUnit.SECONDS));
			assertEquals(mapper.valueToTree(item), mapper.readTree(received.poll(30, TimeUnit.SECONDS)));
			String second = received.poll(30, TimeUnit.SECONDS);
			// The second message's text is compared as exact compact JSON.
			assertEquals("{\"n\":2}", second);
			assertNotNull(TranslateBackupMessage.GETINST.translateStringToItem(second));
			consumer.stop();

			// A producer built without a delivery mode sends (persistent, the JMS default); a closed one
			// gives its broker connection back.
			List<?> connections = broker.getTransportConnectors().get(0).getConnections();
			// Counted before plain opens; plain then opens and closes (net 0), producer and
			// consumer close (−2), so 5 open connections should fall to 3.
			int open = connections.size();
			Producer plain = new Producer.Builder(URI).queueName("TestQueue").build();
			plain.sendMessageSync(Map.of("n", 3), Map.class);
			plain.close();
			producer.close();
			consumer.close();
			// Closing is not immediate on the broker side; polls every 100 ms for up to 10 s.
			for (int i = 0; i < 100 && connections.size() > open - 2; i++) {
				Thread.sleep(100);
			}
			assertEquals(open - 2, connections.size());
		} finally {
			reader.close();
			broker.stop();
		}
	}

	@Test
	void noChannelForAControllerOrWithoutBroker() throws Exception {
		Path install = Files.createTempDirectory("cloudcontroller");
		try {
			// No config and no broker: isInit false and no channel.
			assertEquals("false null", runChannelService(install));
			Files.createDirectories(install.resolve("configs"));
			// Role=controller; even with a broker running, no channel is opened.
			Files.writeString(install.resolve("configs/config.properties"), "Role=controller\n");
			BrokerService broker = broker("tcp://127.0.0.1:61640");
			try {
				assertEquals("false null", runChannelService(install));
			} finally {
				broker.stop();
			}
		} finally {
			Files.deleteIfExists(install.resolve("configs/config.properties"));
			Files.deleteIfExists(install.resolve("configs"));
			Files.delete(install);
		}
	}

	/** A non-controller opens the channel at the broker port the config names. */
	@Test
	void theChannelTakesTheConfiguredBrokerPort() throws Exception {
		Path install = Files.createTempDirectory("cloudcontroller");
		Path config = install.resolve("configs/config.properties");
		Files.createDirectories(config.getParent());
		// Only the port is configured; a broker listens on 61641 and the default port stays
		// unused.
		Files.writeString(config, "ActiveMQPort=61641\n");
		BrokerService broker = broker("tcp://127.0.0.1:61641");
		try {
			assertTrue(runChannelService(install).startsWith("true "));
		} finally {
			broker.stop();
			Files.delete(config);
			Files.delete(config.getParent());
			Files.delete(install);
		}
	}

	private static BrokerService broker(String address) throws Exception {
		BrokerService broker = new BrokerService();
		// No persistence and no JMX, so the broker leaves no store behind and registers nothing.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(address);
		broker.start();
		return broker;
	}

	/** In a new JVM (assertions off, as in service) with CLOUDCONTROLLER_INSTALL = install: "isInit channel". */
	private static String runChannelService(Path install) throws Exception {
		// Same Java and class path as this JVM; the child runs this class's main.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ChannelServiceTest.class.getName());
		builder.environment().put("CLOUDCONTROLLER_INSTALL", install.toString());
		// Discarding stderr keeps a full error pipe from blocking the child.
		builder.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process process = builder.start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// stdout has been read to its end already; the wait only confirms the child exited within
		// 60 s.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// Strips the 9-character "channel: " prefix; without such a line the whole output is
		// returned, so a failing assert shows it.
		return out.lines().filter(l -> l.startsWith("channel: ")).map(l -> l.substring(9)).findFirst().orElse(out);
	}

	public static void main(String[] args) {
		System.out.println("channel: " + ChannelService.INSTANCE.isInit() + " " + ChannelService.INSTANCE.getBackupChannel());
		// Ends the child even if threads the channel started are still running.
		System.exit(0);
	}

	private static String text(javax.jms.Message message) {
		try {
			return ((TextMessage) message).getText();
		} catch (javax.jms.JMSException e) {
			// Rethrown unchecked because the message listener lambda cannot throw JMSException.
			throw new IllegalStateException(e);
		}
	}
}
