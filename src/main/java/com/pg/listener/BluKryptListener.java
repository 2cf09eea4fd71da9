/*
 * Tracks in MemoryStore whether the servlet container is running, under the key isTomcatRunning.
 * Startup stores true; shutdown replaces it with false and then holds the shutdown thread for 60
 * seconds before returning. The private version reader depends on PCHelperConstant's mount point,
 * which InitiateSettings sets.
 */
package com.pg.listener;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluKryptListener implements ServletContextListener {
	private static Logger logger = LoggerFactory.getLogger(BluKryptListener.class);
	/**
	 * Shared MemoryStore key that both callbacks write.
	 */
	private static final String IS_TOMCAT_RUNNING = "isTomcatRunning";

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		logger.debug("..............Tomact job has been strated........");
		MemoryStore.add(IS_TOMCAT_RUNNING, true);
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		// The old entry is deleted before false is added, so the key's value is stored fresh
		// rather than added beside the earlier true.
		MemoryStore.delete(IS_TOMCAT_RUNNING);
		MemoryStore.add(IS_TOMCAT_RUNNING, false);
		logger.debug("....In MemoryStore disable istomcatrunning..");
		logger.debug(".............. Tomact is going to stop after 60 seconds ........" + MemoryStore.get(IS_TOMCAT_RUNNING));
		try {
			logger.debug(Thread.currentThread().getName() + ".............start thread sleep.............for 60 seconds .." + System.currentTimeMillis());
			// TimeUnit turns 60 seconds into 60000 ms; contextDestroyed does not return until this
			// sleep ends.
			Thread.sleep(TimeUnit.SECONDS.toMillis(60));
			logger.debug(Thread.currentThread().getName() + "............. TomactTHREAD ENDED................." + System.currentTimeMillis());
		} catch (InterruptedException e) {
			logger.error(" exception in BlukryptJobStopHandle......." + e.getMessage());
			logger.trace("exception in BlukryptJobStopHandle......." + e);
		}
		logger.debug("Shutting down..... !");
	}

	/**
	 * Logs the first line of installed_version under the mount point, or "<N/A>" when the file is
	 * empty; a read failure is only logged.
	 */
	private void getServerVersion() {
		try (Stream<String> stream = Files.lines(Paths.get(PCHelperConstant.getPropertyFileValueParacloudMountPoint() + "installed_version"))) {
			logger.debug("The Product Version of Server :" + stream.findFirst().orElse("<N/A>"));
		} catch (IOException e) {
			logger.trace("Exception for failed to get Server Version..." + e);
			logger.error("error failed to get server version");
		}
	}

}
