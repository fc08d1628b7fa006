/*
 * Works out which on-disk LMDB store format a directory holds and gives that format's capability
 * flags to the code that inlines literals and builds value IDs. resolve and resolveDictionary read
 * StoreProperties, check the compatibility marker file and each capability key against the
 * configuration, and fall back to the legacy format or a new-store format when no properties file
 * was loaded. initializeProperties writes a modern format's capabilities into fresh properties.
 * Instances never change after construction, and tryInline, unpackLiteral and referenceId pick
 * their codec from the legacy/modern split and the flags.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.eclipse.rdf4j.sail.lmdb.inlined.Values;

/** The persisted LMDB store format and its dependent capabilities. */
@InternalUseOnly
public final class LmdbStoreFormat {

	/** Existing stores whose locally assigned value IDs remain readable but are not bulk-compatible. */
	public static final int LEGACY_VERSION = 2;
	/** Complete ordered-ID, inline-literal, and canonical-ID format written by current store and bulk writers. */
	public static final int CANONICAL_IRI_VERSION = 7;
	/** The default format for newly initialized empty stores. */
	public static final int CURRENT_VERSION = CANONICAL_IRI_VERSION;

	/**
	 * An entry with this name, if it is a regular file, is allowed in an otherwise empty directory
	 * by requireEmptyDirectory.
	 */
	private static final String REPOSITORY_CONFIG_FILE = "config.ttl";

	/**
	 * Always 2 or 7, because every constructor call passes LEGACY_VERSION, a version checked by
	 * isSupportedModernVersion, or one accepted by supportedVersion.
	 */
	private final int version;
	private final boolean inlineLiterals;
	private final boolean orderedNumericIds;
	/**
	 * These three flags are all true for bulk-generated formats and all false for the legacy
	 * fallback in resolve; fromProperties takes them from the stored properties.
	 */
	private final boolean coreDatatypeLiteralReferences;
	private final boolean canonicalLanguageTags;
	private final boolean zeroFractionDateTimeIds;

	private LmdbStoreFormat(int version, boolean inlineLiterals, boolean orderedNumericIds,
			boolean coreDatatypeLiteralReferences, boolean canonicalLanguageTags, boolean zeroFractionDateTimeIds) {
		this.version = version;
		this.inlineLiterals = inlineLiterals;
		this.orderedNumericIds = orderedNumericIds;
		this.coreDatatypeLiteralReferences = coreDatatypeLiteralReferences;
		this.canonicalLanguageTags = canonicalLanguageTags;
		this.zeroFractionDateTimeIds = zeroFractionDateTimeIds;
	}

	/** Returns the format for a newly initialized empty store. */
	public static LmdbStoreFormat forNewStore(LmdbStoreConfig config) {
		return forBulkGeneration(CURRENT_VERSION, config);
	}

	/**
	 * Returns a format supported by the shared bulk resolver. The legacy format is rejected because its LMDB-local
	 * value IDs do not carry the ordered-ID, literal-reference, canonical language-tag, and date/time-ID capabilities
	 * required by bulk building.
	 */
	public static LmdbStoreFormat forBulkGeneration(int version, LmdbStoreConfig config) {
		if (!isSupportedModernVersion(version)) {
			throw new SailException("Unsupported bulk LmdbStore format: " + version);
		}
		// Literal references, canonical language tags and zero-fraction date/time IDs are forced
		// on; only inlining and ordered numeric IDs follow the configuration.
		return new LmdbStoreFormat(version, config.getInlineLiterals(), config.getOrderedNumericIds(), true, true,
				true);
	}

	/** Returns true when the value belongs to the persisted format range supported by this release. */
	public static boolean isSupportedVersion(int version) {
		return version == LEGACY_VERSION || isSupportedModernVersion(version);
	}

	/** Returns true when the value is a current canonical persisted LmdbStore format. */
	public static boolean isSupportedModernVersion(int version) {
		return version == CANONICAL_IRI_VERSION;
	}

	/** Resolves and validates an existing or empty directory against the configuration and binary format. */
	static LmdbStoreFormat resolve(File directory, StoreProperties properties, LmdbStoreConfig config) {
		if (!properties.isLoaded()) {
			if (properties.hasNativeGeneration()) {
				// A native generation with no properties file is treated as format 2 with every
				// capability off, and the configured inlining is taken without any check.
				return new LmdbStoreFormat(LEGACY_VERSION, config.getInlineLiterals(), false, false, false, false);
			}
			// Any entry other than "lock" or a regular config.ttl stops a new store from being
			// created over existing files.
			requireEmptyDirectory(directory);
			return forNewStore(config);
		}

		LmdbStoreFormat format = fromProperties(properties, config);
		// The marker must be absent for format 2, and for format 7 it must be a file holding
		// exactly the expected text, trailing newline included; a missing file, a directory or any
		// other content fails.
		File marker = new File(directory, "lmdbrdf.ver");
		if (format.isLegacy()) {
			if (marker.exists()) {
				throw new SailException("Compatibility marker is inconsistent with LmdbStore format 2");
			}
			return format;
		}
		try {
			if (!marker.isFile()
					|| !"rdf4j-lmdb-core-literal-reference-v1\n".equals(Files.readString(marker.toPath()))) {
				throw new SailException("Writer capabilities and LmdbStore compatibility marker do not agree");
			}
			return format;
		} catch (IOException exception) {
			throw new SailException("Unable to read LmdbStore compatibility marker", exception);
		}
	}

	/**
	 * Accepts only the canonical decimal form of 2 or 7: "07" or "+7" parse to 7 but differ from
	 * Integer.toString(7) and are rejected, and a null input fails inside parseInt and is reported
	 * the same way.
	 */
	private static int supportedVersion(String encodedVersion) {
		int version;
		try {
			version = Integer.parseInt(encodedVersion);
		} catch (NumberFormatException exception) {
			throw new SailException("Unsupported LmdbStore version: " + encodedVersion, exception);
		}
		if (isSupportedVersion(version) && Integer.toString(version).equals(encodedVersion)) {
			return version;
		}
		throw new SailException("Unsupported LmdbStore version: " + encodedVersion
				+ "; supported persisted formats are 2 and 7. Rebuild experimental stores.");
	}

	private static void validateCapabilities(StoreProperties properties, LmdbStoreConfig config, int version) {
		// An absent key passes these checks; a present key must hold exactly its one supported
		// value.
		validateCapability(properties, "numeric-id-encoding", "ordered-v1");
		validateCapability(properties, "literal-reference-encoding", "core-v1");
		validateCapability(properties, "canonical-language-tags", "lowercase-v1");
		validateCapability(properties, "date-time-id-encoding", "zero-fraction-v1");
		String inline = properties.getRawProperty("inline-literals");
		// Only lowercase "true" or "false" are accepted, although Boolean.parseBoolean would also
		// accept "TRUE".
		if (inline != null && !inline.equals("true") && !inline.equals("false")) {
			throw new SailException("Unsupported inline-literals: " + inline);
		}
		// A stored inlining setting must equal the configured one; an absent setting accepts
		// either.
		if (inline != null && Boolean.parseBoolean(inline) != config.getInlineLiterals()) {
			throw new SailException("This store was created with literal inlining " + inline
					+ " and must be opened with its original setting.");
		}
		// Format 2 must carry none of the four capability keys, since its IDs have none of those
		// capabilities.
		if (version == LEGACY_VERSION) {
			for (String key : new String[] {
					"numeric-id-encoding", "literal-reference-encoding", "canonical-language-tags",
					"date-time-id-encoding" }) {
				if (properties.getRawProperty(key) != null) {
					throw new SailException("Capability " + key + " is inconsistent with LmdbStore format "
							+ LEGACY_VERSION);
				}
			}
		} else if (properties.isLoaded() && (inline == null
				|| !properties.usesCoreDatatypeLiteralReferences()
				|| !properties.usesCanonicalLanguageTags()
				|| !properties.usesZeroFractionDateTimeIds())) {
			// A loaded modern store must record inline-literals and all three literal
			// capabilities; ordered numeric IDs stay optional.
			throw new SailException("Incomplete writer capabilities for LmdbStore format " + version);
		}
	}

	private static void validateCapability(StoreProperties properties, String key, String supported) {
		String value = properties.getRawProperty(key);
		if (value != null && !supported.equals(value)) {
			throw new SailException("Unsupported " + key + ": " + value);
		}
	}

	static void requireEmptyDirectory(File directory) {
		// listFiles returns null when the path is not a directory or cannot be read, so that case
		// fails instead of counting as empty.
		File[] entries = directory.listFiles();
		if (entries == null) {
			throw new SailException("Unable to inspect LmdbStore directory: " + directory);
		}
		for (File entry : entries) {
			// NOFOLLOW_LINKS makes a symbolic link named config.ttl count as a foreign entry;
			// "lock" is accepted whatever kind of entry it is.
			boolean ownerMetadata = entry.getName().equals(REPOSITORY_CONFIG_FILE)
					&& Files.isRegularFile(entry.toPath(), LinkOption.NOFOLLOW_LINKS);
			if (!entry.getName().equals("lock") && !ownerMetadata) {
				throw new SailException("Missing store.properties in a nonempty LmdbStore directory: " + directory);
			}
		}
	}

	static LmdbStoreFormat fromProperties(StoreProperties properties, LmdbStoreConfig config) {
		// CURRENT_VERSION is chosen only when no version was set and nothing was loaded; a loaded
		// file without a version reaches supportedVersion with null and is rejected.
		int version = properties.getVersion() == null && !properties.isLoaded() ? CURRENT_VERSION
				: supportedVersion(properties.getVersion());
		validateCapabilities(properties, config, version);
		// Inlining comes from the configuration, which validateCapabilities has already matched
		// against any stored value.
		return new LmdbStoreFormat(version, config.getInlineLiterals(), properties.usesOrderedNumericIds(),
				properties.usesCoreDatatypeLiteralReferences(), properties.usesCanonicalLanguageTags(),
				properties.usesZeroFractionDateTimeIds());
	}

	/**
	 * Tries to load the properties first; a loaded file is resolved against the directory that
	 * contains it, which may differ from the data directory.
	 */
	static LmdbStoreFormat resolveDictionary(File directory, StoreProperties properties, LmdbStoreConfig config)
			throws IOException {
		if (!properties.isLoaded()) {
			properties.load();
		}
		if (properties.isLoaded()) {
			File metadataDirectory = properties.propertiesFile == null ? directory
					: properties.propertiesFile.getParentFile();
			return resolve(metadataDirectory, properties, config);
		}
		// With no properties file, a marker left behind shows a modern store lost its properties,
		// so opening stops instead of treating the data as legacy.
		if (properties.getVersion() == null) {
			File metadataDirectory = properties.propertiesFile == null ? directory
					: properties.propertiesFile.getParentFile();
			if (Files.exists(new File(metadataDirectory, "lmdbrdf.ver").toPath(),
					LinkOption.NOFOLLOW_LINKS)) {
				throw new SailException("Missing store.properties for a fenced LmdbStore: " + metadataDirectory);
			}
			File nativeData = new File(directory, "data.mdb");
			if (nativeData.isFile()) {
				// The version read from data.mdb is stored in properties so that fromProperties
				// validates it; a modern version under an owning sail is refused because its
				// properties should exist.
				int version = RetiredValueIdStore.readNativeFormatVersion(directory);
				if (isSupportedModernVersion(version) && StoreProperties.hasOwningSail(directory)) {
					throw new SailException("Missing store.properties for an owning LmdbStore format " + version);
				}
				properties.setVersion(Integer.toString(version));
			} else if (directory.exists()) {
				// No data file: an existing directory must be empty apart from the allowed
				// entries, while a directory that does not exist passes and becomes
				// CURRENT_VERSION below.
				requireEmptyDirectory(directory);
			}
		}
		return fromProperties(properties, config);
	}

	/** Initializes a fresh properties file; existing or partial capability configurations are rejected. */
	void initializeProperties(StoreProperties properties) {
		// Checks run before any write, so a rejected call leaves the properties untouched.
		if (isLegacy()) {
			throw new IllegalStateException("Existing format " + LEGACY_VERSION + " capabilities cannot be rewritten");
		}
		// A version already set that equals this one, such as the one resolveDictionary stores
		// from native data, is allowed; a loaded file or a different version is not.
		if (properties.isLoaded() || (properties.getVersion() != null
				&& !Integer.toString(version).equals(properties.getVersion()))) {
			throw new IllegalStateException("Existing LmdbStore format properties cannot be rewritten");
		}
		if (!coreDatatypeLiteralReferences || !canonicalLanguageTags || !zeroFractionDateTimeIds) {
			throw new IllegalStateException(
					"Incomplete capabilities cannot be persisted as LmdbStore format " + version);
		}
		properties.setVersion(Integer.toString(version))
				.setInlineLiterals(inlineLiterals)
				.setLiteralReferenceEncoding("core-v1")
				.setCanonicalLanguageTags("lowercase-v1")
				.setDateTimeIdEncoding("zero-fraction-v1");
		// The numeric-ID key is written only for ordered IDs, so unordered stores carry no such
		// key.
		if (orderedNumericIds) {
			properties.setNumericIdEncoding("ordered-v1");
		}
	}

	public int getVersion() {
		return version;
	}

	public boolean isLegacy() {
		return version == LEGACY_VERSION;
	}

	public boolean usesCanonicalIriEncoding() {
		return version == CANONICAL_IRI_VERSION;
	}

	public boolean inlinesLiterals() {
		return inlineLiterals;
	}

	public boolean usesOrderedNumericIds() {
		return orderedNumericIds;
	}

	public boolean usesCoreDatatypeLiteralReferences() {
		return coreDatatypeLiteralReferences;
	}

	public boolean usesCanonicalLanguageTags() {
		return canonicalLanguageTags;
	}

	public boolean usesZeroFractionDateTimeIds() {
		return zeroFractionDateTimeIds;
	}

	/** Packs and immediately round-trips a literal using this format's capabilities, or returns {@code -1}. */
	public long tryInline(Literal literal) {
		// A null literal throws even when inlining is off.
		Objects.requireNonNull(literal);
		if (!inlineLiterals) {
			return -1;
		}
		try {
			// The legacy and modern packers produce different ID layouts, so the packer must match
			// the one unpackLiteral picks for this format.
			long id = isLegacy() ? Values.packLegacyLiteral(literal)
					: Values.packLiteral(literal, orderedNumericIds, zeroFractionDateTimeIds);
			// An ID of 0 or a round trip that yields a different literal means the packing lost
			// information, so the literal is stored by reference instead.
			return id != 0 && unpackLiteral(id, SimpleValueFactory.getInstance()).equals(literal) ? id : -1;
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	public Literal unpackLiteral(long id, ValueFactory valueFactory) {
		return isLegacy() ? Values.unpackLegacyLiteral(id, valueFactory) : Values.unpackLiteral(id, valueFactory);
	}

	public long referenceId(int type, long ordinal, CoreDatatype datatype) {
		// type 2 denotes a literal value
		if (coreDatatypeLiteralReferences && type == 2) {
			// A result of 0 means no core-datatype reference ID could be made for this ordinal and
			// datatype, so the generic ID below is used instead.
			long id = ValueIds.createCoreLiteralReferenceId(ordinal, datatype);
			if (id != 0) {
				return id;
			}
		}
		return ValueIds.createId(type, ordinal);
	}
}
