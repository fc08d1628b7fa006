/*
 * getPolicy returns the policy held in a ServletContext attribute, or builds it under a lock on
 * the context. It merges the packaged defaults with the data directory's
 * conf/workbench.properties, where the file's values win. A load failure is stored in a second
 * attribute and rethrown on every later call, so a bad file keeps being reported for the life of
 * the context. The AppConfiguration used to locate the data directory is also cached on the
 * context, and a caller-supplied one replaces it.
 */
package org.eclipse.rdf4j.workbench.proxy.config;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import org.eclipse.rdf4j.common.app.AppConfiguration;
import org.eclipse.rdf4j.common.app.util.ConfigurationUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads the Workbench policy once for a ServletContext and caches the policy or its load failure. */
public final class WorkbenchPolicyLoader {

	public static final String POLICY_ATTRIBUTE = WorkbenchPolicyLoader.class.getName() + ".policy";

	private static final String POLICY_FAILURE_ATTRIBUTE = WorkbenchPolicyLoader.class.getName() + ".failure";

	private static final Logger LOGGER = LoggerFactory.getLogger(WorkbenchPolicyLoader.class);

	private static final String APP_CONFIGURATION_ATTRIBUTE = WorkbenchPolicyLoader.class.getName()
			+ ".appConfiguration";

	private WorkbenchPolicyLoader() {
	}

	public static WorkbenchPolicy getPolicy(ServletContext context, AppConfiguration appConfiguration)
			throws ServletException {
		if (context == null) {
			throw new ServletException("Workbench policy requires a ServletContext");
		}

		// Unlocked fast path; the check is repeated inside the lock so that only one thread builds
		// the policy.
		Object existingPolicy = context.getAttribute(POLICY_ATTRIBUTE);
		if (existingPolicy instanceof WorkbenchPolicy policy) {
			return policy;
		}

		synchronized (context) {
			existingPolicy = context.getAttribute(POLICY_ATTRIBUTE);
			if (existingPolicy instanceof WorkbenchPolicy policy) {
				return policy;
			}

			Object existingFailure = context.getAttribute(POLICY_FAILURE_ATTRIBUTE);
			if (existingFailure instanceof Throwable failure) {
				// The stored raw cause is wrapped anew on each call, so every caller gets the same
				// problem text.
				throw new InvalidWorkbenchPolicyException(failure);
			}

			// Stays null until the data directory is known, so the log reports "unknown data
			// directory" if the configuration step fails.
			Path dataDirectory = null;
			try {
				AppConfiguration config = getAppConfiguration(context, appConfiguration);
				dataDirectory = config.getDataDir().toPath();
				Properties properties = loadProperties(dataDirectory);
				WorkbenchPolicy policy = WorkbenchPolicy.fromProperties(properties, Set.of());
				context.setAttribute(POLICY_ATTRIBUTE, policy);
				return policy;
			} catch (IOException | IllegalArgumentException e) {
				var error = new InvalidWorkbenchPolicyException(e);
				LOGGER.error("The RDF4J Workbench policy is invalid: {}. The Workbench answers its pages " +
						"with 503 Service Unavailable until workbench.properties is fixed and the Workbench " +
						"is restarted (external file: {}).",
						error.getProblem(), externalFile(dataDirectory), e);
				context.setAttribute(POLICY_FAILURE_ATTRIBUTE, e);
				throw error;
			}
		}
	}

	private static Object externalFile(Path dataDirectory) {
		return dataDirectory == null ? "unknown data directory"
				: dataDirectory.resolve("conf").resolve("workbench.properties");
	}

	private static AppConfiguration getAppConfiguration(ServletContext context, AppConfiguration supplied)
			throws IOException {
		// A supplied configuration overwrites any cached one.
		if (supplied != null) {
			context.setAttribute(APP_CONFIGURATION_ATTRIBUTE, supplied);
			return supplied;
		}

		Object existing = context.getAttribute(APP_CONFIGURATION_ATTRIBUTE);
		if (existing instanceof AppConfiguration appConfiguration) {
			return appConfiguration;
		}

		AppConfiguration created = new AppConfiguration("Workbench", "RDF4J Workbench");
		created.init(false);
		context.setAttribute(APP_CONFIGURATION_ATTRIBUTE, created);
		return created;
	}

	private static Properties loadProperties(Path dataDirectory) throws IOException {
		Properties packagedDefaults = ConfigurationUtil.loadConfigurationProperties("workbench.properties", null);
		// The packaged defaults are chained as fallback: keys in the external file override them,
		// and all other keys come from the defaults.
		Properties effective = new Properties(packagedDefaults);
		Path externalFile = dataDirectory.resolve("conf").resolve("workbench.properties");
		if (Files.isRegularFile(externalFile)) {
			loadExternalProperties(externalFile, effective);
		}
		// Copies every effective key into a Properties object that has no defaults. Example:
		// defaults a=1, b=2 with an external b=3 give a=1, b=3.
		Properties target = new Properties();
		for (String name : effective.stringPropertyNames()) {
			target.setProperty(name, effective.getProperty(name));
		}
		return target;
	}

	/** UTF-8 is tried strictly; otherwise ISO-8859-1, the legacy Properties encoding, is used. */
	private static void loadExternalProperties(Path externalFile, Properties target) throws IOException {
		byte[] bytes = Files.readAllBytes(externalFile);
		String text;
		try {
			// The strict decoder throws on any invalid sequence instead of substituting
			// characters. ISO-8859-1 maps every byte to a character, so the fallback cannot fail.
			text = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes))
					.toString();
		} catch (CharacterCodingException notUtf8) {
			text = new String(bytes, StandardCharsets.ISO_8859_1);
		}
		// The text is already decoded, so a Reader is used; load(InputStream) would force
		// ISO-8859-1 again.
		target.load(new StringReader(text));
	}
}
