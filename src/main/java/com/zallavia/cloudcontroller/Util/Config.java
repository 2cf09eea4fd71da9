package com.zallavia.cloudcontroller.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * The controller's configuration: configs/config.properties under the install folder named by
 * $CLOUDCONTROLLER_INSTALL, else /var/lib/CloudController/. A missing file gives no properties.
 */
public enum Config {

	GETINST;

	private final Properties properties = new Properties();

	Config() {
		String installPath = System.getenv(GlobalStrings.CONFIG_PATH_ENV.toString());
		if (installPath == null || installPath.trim().isEmpty()) {
			installPath = GlobalStrings.DEFAULT_INSTALL_PATH.toString();
		} else if (!installPath.endsWith("/")) {
			installPath = installPath + "/";
		}
		Path file = Paths.get(installPath + GlobalStrings.CONFIG_PATH);
		if (Files.isReadable(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				// static fields are not yet set while an enum constant is built
				LoggerFactory.getLogger(Config.class).error("Cannot read " + file, e);
			}
		}
	}

	/** True when property Role is "controller". */
	public boolean isController() {
		return GlobalStrings.SERVICE_ROLE_CONTROLLER.toString()
				.equalsIgnoreCase(getProperty(GlobalStrings.SERVICE_ROLE).orElse(""));
	}

	public Optional<String> getProperty(GlobalStrings key) {
		return Optional.ofNullable(properties.getProperty(key.toString()));
	}
}
