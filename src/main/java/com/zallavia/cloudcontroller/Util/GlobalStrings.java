/*
 * Holds the configuration keys, default paths and default queue names as enum constants whose
 * toString returns the stored text. A constant can therefore stand in for a string, as the channel
 * service does for its default queue names.
 */
package com.zallavia.cloudcontroller.Util;

public enum GlobalStrings
{
	CONFIG_PATH_ENV             ("CLOUDCONTROLLER_INSTALL"),
	ETC_DEFAULT_PARAMS			("/etc/default/CloudController"),
	DEFAULT_INSTALL_PATH        ("/var/lib/CloudController/"),
	CONFIG_PATH                 ("configs/config.properties"),
	LOG_FILE_CONFIG             ("LogFileConfig"),
	SERVICE_POLL_TIME           ("ServicePollTime"),
	SERVICE_ROLE                ("Role"),
	SERVICE_ROLE_CONTROLLER     ("controller"),
	TOKEN_PATH                  ("TokenPath"),
	CONTROLLER_NAME             ("ControllerName"),
	PRODUCT_VERSION             ("ProductVersion"),
	GATEWAY_NAME                ("GatewayName"),
	CLOUD_NAME                  ("CloudName"),
	ACTIVEMQ_PROTOCOL           ("ActiveMQProtocol"),
	ACTIVE_MQ_PORT              ("ActiveMQPort"),
	ACTIVE_MQ_REQUEST_QUEUE     ("ActiveMQRequestQueue"),
	ACTIVE_MQ_RESPONSE_QUEUE    ("ActiveMQResponseQueue"),
	ACTIVE_MQ_REQUEST_QUEUE_DEFAULT_NAME("BackupRequestQueue"),
	ACTIVE_MQ_RESPONSE_QUEUE_DEFAULT_NAME("BackupResponseQueue");
	
	private final String value;
	
	GlobalStrings(String name)
	{
		this.value = name;
	}
	
	/**
	 * Returns the stored text instead of the constant name, so ACTIVE_MQ_PORT prints as
	 * ActiveMQPort when concatenated.
	 */
	@Override
	public String toString()
	{
		return this.value;
	}

    
}
