/*
 * Holds one message-queue producer and one consumer as a single unchangeable pair, so the channel
 * service can hand both out together through one object.
 */
package com.zallavia.cloucontroller.channel;

import com.zallavia.messagequeue.Consumer;
import com.zallavia.messagequeue.Producer;

/**
 * Backup channel wraps two messageQueue producer and consumer
 * 
 *
 */
public class BackupChannel 
{
	private final Producer messageProducer;
	private final Consumer messageConsumer;
	
	public BackupChannel(Producer bpp, Consumer bpc)
	{
		messageProducer = bpp;
		messageConsumer = bpc;
	}

	public Producer getMessageProducer() 
	{
		return messageProducer;
	}

	public Consumer getMessageConsumer() 
	{
		return messageConsumer;
	}
	
}
