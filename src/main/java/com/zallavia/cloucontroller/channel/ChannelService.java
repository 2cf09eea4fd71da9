package com.zallavia.cloucontroller.channel;

import com.zallavia.cloudcontroller.Util.Config;
import com.zallavia.cloudcontroller.Util.GlobalStrings;
import com.zallavia.messagequeue.Consumer;
import com.zallavia.messagequeue.Producer;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Backup channel is centralized place to get the object publish and subscribe message  
 */
@SuppressWarnings("unused")
public enum ChannelService 
{
	INSTANCE;
	
	private final Logger logger = LoggerFactory.getLogger(ChannelService.class);
	
	private final boolean isController;
	private final boolean initialized;
	private final String controllerName;
	private final String protocol;
	private final String port;
	private final String activeMQURI;
	private final String activeMQrequestQueue;
	private final String activeMQresponseQueue;	
	private BackupChannel backupChannel = null; 
	private MessageListener messageHandler;

	ChannelService()
	{
		logger.info ("&&& ChannelService Initializing channel service &&&");
		isController =  Config.GETINST.isController();
		// Without a configured controller name the host part falls back to 0.0.0.0.
		controllerName = Config.GETINST.getProperty(GlobalStrings.CONTROLLER_NAME).orElse("0.0.0.0");


		protocol = Config.GETINST.getProperty(GlobalStrings.ACTIVEMQ_PROTOCOL).orElse("tcp");
		port     = Config.GETINST.getProperty(GlobalStrings.ACTIVE_MQ_PORT).orElse("61640");
		
		activeMQURI = protocol + "://" + controllerName + ":" + port;
	
		// A missing setting falls back to the enum constant's text, which toString returns, such
		// as BackupRequestQueue.
		activeMQrequestQueue = Config.GETINST.getProperty(GlobalStrings.ACTIVE_MQ_REQUEST_QUEUE).orElse(GlobalStrings.ACTIVE_MQ_REQUEST_QUEUE_DEFAULT_NAME.toString()); 
		activeMQresponseQueue= Config.GETINST.getProperty(GlobalStrings.ACTIVE_MQ_RESPONSE_QUEUE).orElse(GlobalStrings.ACTIVE_MQ_RESPONSE_QUEUE_DEFAULT_NAME.toString());
		logger.info ("ChannelService() ActiveMQURI is "
		             + activeMQURI 
		             + " active MQ request Queue "
		             + activeMQrequestQueue   
		             + " ActiveMQResponseQueue "
		             + activeMQresponseQueue
		);
		
		
		if (isController)
		{
			initialized = false;
			assert false;
		}
		else
		{
			// The storage service produces on the response queue and consumes the request queue
			logger.info ("Initializing for StorageService ->" + activeMQresponseQueue + "[]" + activeMQrequestQueue);
			// The first argument is the queue written to and the second the queue read from.
			initialized = initializeChannel(activeMQresponseQueue,activeMQrequestQueue);
		}
		
	}
	
	/**
	 * Builds the producer first and then the consumer, and stores both in backupChannel before
	 * starting the consumer. It returns true only if no JMSException occurred. On a JMSException
	 * it resets backupChannel to null, so callers never get a half-built pair.
	 */
	private boolean initializeChannel (String producerQueue, String consumerQueue)
	{
		boolean result = false;
		
		try
		{
			logger.info ("&&& initializeChannel -- starting up");
			logger.info("Message requester " + activeMQURI);
			Producer producer = new Producer.Builder (activeMQURI)
					                                  .queueName(producerQueue)
					                                  .deliveryMode(DeliveryMode.NON_PERSISTENT)
					                                  .build();
			
			Consumer consumer = new Consumer.Builder(activeMQURI)
	 				                                  .queueName(consumerQueue)
	 				                                  .deliveryMode(DeliveryMode.NON_PERSISTENT)
	 				                                  .messageListener(messageHandler)
	 				                                  .build();
					                                  
			backupChannel = new BackupChannel(producer,consumer)	;
			consumer.start();
			logger.info ("&&& initializeChannel -- started!");

			result = true;
		}
		catch (JMSException jms)
		{
			logger.error("Failed to create backup channel " + jms.getMessage(),jms);
		    backupChannel = null;
		}
        return result;
	}

    /**
     * Returns null on controller nodes or after a failed setup, so callers should check isInit or
     * test for null first.
     */
    public BackupChannel getBackupChannel ()
	{
        return backupChannel;
	}

	/**
	 * This value is fixed at construction because the field is final, and setup is never retried.
	 */
	public boolean isInit()
	{
		return initialized;
	}
}
