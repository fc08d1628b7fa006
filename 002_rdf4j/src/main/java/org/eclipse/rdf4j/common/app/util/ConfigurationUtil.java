package org.eclipse.rdf4j.common.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the configuration files that ship with the program.
 */
public final class ConfigurationUtil {

	private ConfigurationUtil() {
	}

	/**
	 * Loads the properties of a class path resource on top of the given defaults (which may be null); a missing
	 * resource gives just the defaults.
	 */
	public static Properties loadConfigurationProperties(String resourceName, Properties defaults)
			throws IOException {
		Properties result = new Properties(defaults);
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ConfigurationUtil.class.getClassLoader();
		}
		try (InputStream in = loader.getResourceAsStream(resourceName)) {
			if (in != null) {
				result.load(in);
			}
		}
		return result;
	}
}
