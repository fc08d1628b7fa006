package org.eclipse.rdf4j.sail.lmdb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

/**
 * The {@code store.properties} file of a store: its format version, its writer capabilities and its statement
 * indexes.
 */
class StoreProperties {

	static final String FILE_NAME = "store.properties";

	private static final String VERSION_KEY = "version";
	private static final String TRIPLE_INDEXES_KEY = "triple-indexes";
	private static final String INLINE_LITERALS_KEY = "inline-literals";
	private static final String NUMERIC_ID_ENCODING_KEY = "numeric-id-encoding";
	private static final String LITERAL_REFERENCE_ENCODING_KEY = "literal-reference-encoding";
	private static final String CANONICAL_LANGUAGE_TAGS_KEY = "canonical-language-tags";
	private static final String DATE_TIME_ID_ENCODING_KEY = "date-time-id-encoding";

	final File propertiesFile;
	private final File directory;
	private final Properties properties = new Properties();
	private boolean loaded;

	StoreProperties(File directory) {
		this.directory = directory;
		this.propertiesFile = new File(directory, FILE_NAME);
	}

	/** Reads the file if it exists; {@link #isLoaded()} then tells whether it did. */
	void load() throws IOException {
		if (propertiesFile.isFile()) {
			try (InputStream in = Files.newInputStream(propertiesFile.toPath())) {
				properties.clear();
				properties.load(in);
			}
			loaded = true;
		}
	}

	/** Writes the file through a temporary file and an atomic rename. */
	void save() throws IOException {
		Files.createDirectories(directory.toPath());
		Path temporary = Files.createTempFile(directory.toPath(), FILE_NAME + "-", ".tmp");
		try {
			try (OutputStream out = Files.newOutputStream(temporary)) {
				properties.store(out, "LMDB store properties");
			}
			try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
				channel.force(true);
			}
			Files.move(temporary, propertiesFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
			temporary = null;
			forceParentDirectory(directory.toPath());
		} finally {
			if (temporary != null) {
				Files.deleteIfExists(temporary);
			}
		}
		loaded = true;
	}

	boolean isLoaded() {
		return loaded;
	}

	/** True when LMDB data lies in the directory or in a store's value or triple folder below it. */
	boolean hasNativeGeneration() {
		return new File(directory, "data.mdb").isFile() || new File(directory, "values/data.mdb").isFile()
				|| new File(directory, "triples/data.mdb").isFile();
	}

	/** True when a data directory belongs to a store root, which keeps its values and triples side by side. */
	static boolean hasOwningSail(File dataDirectory) {
		File root = dataDirectory.getAbsoluteFile().getParentFile();
		return root != null && new File(root, "values").isDirectory() && new File(root, "triples").isDirectory();
	}

	/** Forces a directory's entries (such as a renamed file) to disk. */
	static void forceParentDirectory(Path directory) throws IOException {
		try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
			channel.force(true);
		} catch (IOException e) {
			// some file systems cannot open a directory for reading; the rename itself stays valid
			if (!Files.isDirectory(directory)) {
				throw e;
			}
		}
	}

	String getRawProperty(String key) {
		return properties.getProperty(key);
	}

	private StoreProperties set(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		return this;
	}

	String getVersion() {
		return properties.getProperty(VERSION_KEY);
	}

	StoreProperties setVersion(String version) {
		return set(VERSION_KEY, version);
	}

	String getTripleIndexes() {
		return properties.getProperty(TRIPLE_INDEXES_KEY);
	}

	StoreProperties setTripleIndexes(String tripleIndexes) {
		return set(TRIPLE_INDEXES_KEY, tripleIndexes);
	}

	StoreProperties setInlineLiterals(boolean inlineLiterals) {
		return set(INLINE_LITERALS_KEY, Boolean.toString(inlineLiterals));
	}

	StoreProperties setNumericIdEncoding(String encoding) {
		return set(NUMERIC_ID_ENCODING_KEY, encoding);
	}

	StoreProperties setLiteralReferenceEncoding(String encoding) {
		return set(LITERAL_REFERENCE_ENCODING_KEY, encoding);
	}

	StoreProperties setCanonicalLanguageTags(String encoding) {
		return set(CANONICAL_LANGUAGE_TAGS_KEY, encoding);
	}

	StoreProperties setDateTimeIdEncoding(String encoding) {
		return set(DATE_TIME_ID_ENCODING_KEY, encoding);
	}

	boolean usesOrderedNumericIds() {
		return "ordered-v1".equals(getRawProperty(NUMERIC_ID_ENCODING_KEY));
	}

	boolean usesCoreDatatypeLiteralReferences() {
		return "core-v1".equals(getRawProperty(LITERAL_REFERENCE_ENCODING_KEY));
	}

	boolean usesCanonicalLanguageTags() {
		return "lowercase-v1".equals(getRawProperty(CANONICAL_LANGUAGE_TAGS_KEY));
	}

	boolean usesZeroFractionDateTimeIds() {
		return "zero-fraction-v1".equals(getRawProperty(DATE_TIME_ID_ENCODING_KEY));
	}
}
