package org.eclipse.rdf4j.common.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The settings of an application: its id, its long name and its data directory. The data directory is the
 * application id under the base directory named by the system property {@value #BASEDIR_PROPERTY}, or under
 * ".rdf4j" in the user's home directory.
 */
public class AppConfiguration {

	/** The system property that names the base directory of application data. */
	public static final String BASEDIR_PROPERTY = "rdf4j.appdata.basedir";

	private final String applicationId;
	private final String longName;
	private File dataDir;

	public AppConfiguration(String applicationId, String longName) {
		this.applicationId = applicationId;
		this.longName = longName;
	}

	/**
	 * Resolves and creates the data directory. The flag asks for logging to be configured too; logging here is
	 * configured by the host, so it only matters to the host.
	 */
	public void init(boolean loadLogConfig) throws IOException {
		String base = System.getProperty(BASEDIR_PROPERTY);
		Path baseDir = base != null ? Path.of(base) : Path.of(System.getProperty("user.home"), ".rdf4j");
		Path directory = baseDir.resolve(applicationId);
		Files.createDirectories(directory);
		dataDir = directory.toFile();
	}

	public String getLongName() {
		return longName;
	}

	/**
	 * The version of the build that runs, as its jar's manifest names it; null outside a jar.
	 */
	public String getVersion() {
		return AppConfiguration.class.getPackage().getImplementationVersion();
	}

	/**
	 * The data directory; null before {@link #init(boolean)}.
	 */
	public File getDataDir() {
		return dataDir;
	}

	@Override
	public String toString() {
		return longName + " (" + applicationId + ")";
	}
}
