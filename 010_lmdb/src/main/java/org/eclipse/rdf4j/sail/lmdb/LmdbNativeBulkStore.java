/*
 * Creates a new format-7 LMDB store in an empty directory and exposes append methods that feed
 * bulk records straight into its value, triple and namespace stores. The constructor writes the
 * store properties and marker, opens the value store, then the triple store built on it, then the
 * namespace store built on that, and switches the value and triple stores into bulk ownership.
 * Callers append content, then call completeGeneration with a validation object, which reserves
 * capacity and commits both stores under a random 16-byte generation id. close releases the stores
 * and saves properties. The static seal and require methods then work on the finished directory by
 * comparing its recorded transaction ids with the validation.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkCapacityPolicy;
import org.eclipse.rdf4j.sail.lmdb.bulk.ValidatedBulkGeneration;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

/**
 * Builds a new LMDB-SAIL store generation in an empty directory from bulk-appended values, triples and namespaces.
 */
@Experimental
@InternalUseOnly
public final class LmdbNativeBulkStore implements AutoCloseable {

	/**
	 * Index orders used when neither the config nor the stored properties name any.
	 */
	private static final String DEFAULT_TRIPLE_INDEXES = "spoc,posc,ospc";

	private final StoreProperties properties;
	private final NamespaceStore namespaceStore;
	private final ValueStore valueStore;
	private final TripleStore tripleStore;
	private final LmdbStoreConfig config;
	private final LmdbStoreFormat format;
	private final Path directory;
	/**
	 * Set by close so a repeated close returns without closing the stores again.
	 */
	private boolean closed;

	/** Creates a bulk store in an empty directory using the format for a new store. */
	public LmdbNativeBulkStore(Path directory, LmdbStoreConfig config) throws IOException {
		this(directory, config, LmdbStoreFormat.forNewStore(config));
	}

	public LmdbNativeBulkStore(Path directory, LmdbStoreConfig config, LmdbStoreFormat format) throws IOException {
		this.config = config;
		this.format = format;
		// Any version other than 7 is rejected before the directory is created or written.
		if (format.getVersion() != 7) {
			throw new IllegalArgumentException("Bulk generations require LmdbStore format 7");
		}
		// Writes the default back into the caller's config, so the stores opened below see the
		// same index list.
		if (config.getTripleIndexes() == null || config.getTripleIndexes().isBlank()) {
			config.setTripleIndexes(DEFAULT_TRIPLE_INDEXES);
		}
		// The normalized absolute path is kept and later handed to validation.requireDirectory.
		Path normalized = directory.toAbsolutePath().normalize();
		this.directory = normalized;
		Files.createDirectories(normalized);
		File root = normalized.toFile();
		// The directory is created if missing and checked with requireEmptyDirectory before
		// properties, marker or store files are written into it.
		LmdbStoreFormat.requireEmptyDirectory(root);
		this.properties = new StoreProperties(root);
		format.initializeProperties(properties);
		LmdbStore.writeCoreLiteralReferenceMarker(normalized);
		NamespaceStore openedNamespaces = null;
		ValueStore openedValues = null;
		TripleStore openedTriples = null;
		// Each store takes the previous one as a dependency, so they must open in this order; if
		// any constructor throws, whatever already opened is closed and the original throwable is
		// rethrown.
		try {
			openedValues = new ValueStore(new File(root, "values"), properties, config, true, null, format, true);
			openedTriples = new TripleStore(new File(root, "triples"), properties, config, openedValues);
			openedNamespaces = new NamespaceStore(root, openedTriples);
		} catch (Throwable failure) {
			closeAfterConstructorFailure(openedTriples, openedValues, openedNamespaces, failure);
			throw failure;
		}
		this.namespaceStore = openedNamespaces;
		this.valueStore = openedValues;
		this.tripleStore = openedTriples;
		// After the fields are assigned, a failure while entering bulk ownership or saving
		// properties also closes all three stores before rethrowing.
		try {
			valueStore.beginBulkOwnership();
			tripleStore.beginBulkOwnership();
			// Covers the case where format initialization left the stored index list blank.
			if (properties.getTripleIndexes() == null || properties.getTripleIndexes().isBlank()) {
				properties.setTripleIndexes(DEFAULT_TRIPLE_INDEXES);
			}
			properties.save();
		} catch (Throwable failure) {
			closeAfterConstructorFailure(tripleStore, valueStore, namespaceStore, failure);
			throw failure;
		}
	}

	public void appendValueRecords(ValueStore.BulkRecordSource source, int maxTransactionRecords,
			long maxTransactionBytes) throws IOException {
		// Bulk initialization of the value store runs immediately after these records, once per
		// call to this method.
		valueStore.appendBulkRecords(source, maxTransactionRecords, maxTransactionBytes);
		valueStore.completeBulkInitialization(config);
	}

	public void appendReferenceCounts(ValueStore.BulkRecordSource source, int maxTransactionRecords,
			long maxTransactionBytes) throws IOException {
		valueStore.appendBulkReferenceCounts(source, maxTransactionRecords, maxTransactionBytes);
	}

	public void appendTripleTerms(ValueStore.BulkLongQuadSource source, int maxTransactionRecords) throws IOException {
		valueStore.appendBulkTripleTerms(source, maxTransactionRecords);
	}

	public long appendTripleTermIndex(String specification, ValueStore.BulkLongQuadSource source,
			int maxTransactionRecords) throws IOException {
		return valueStore.appendBulkTripleTermIndex(specification, source, maxTransactionRecords);
	}

	public long appendTripleTermIndex(String specification, ValueStore.BulkLongQuadSource source,
			int maxTransactionRecords, long maxTransactionBytes) throws IOException {
		return valueStore.appendBulkTripleTermIndex(specification, source, maxTransactionRecords, maxTransactionBytes);
	}

	public void appendValueHashes(ValueStore.BulkHashSource source) throws IOException {
		valueStore.appendBulkHashes(source);
	}

	public void setNamespace(String prefix, String namespace) {
		namespaceStore.setNamespace(prefix, namespace);
	}

	public void syncNamespaces() throws IOException {
		// Namespaces set through setNamespace are held by the namespace store; this commits a
		// snapshot of them through the triple store.
		tripleStore.commitNamespaceSnapshot(namespaceStore.snapshot());
	}

	public void appendContexts(ContextSource source, int maxTransactionRecords, long maxTransactionBytes)
			throws IOException {
		// The method reference adapts ContextSource to the source type the triple store expects;
		// appendExplicitIndex does the same for QuadSource.
		tripleStore.appendBulkContexts(source::next, maxTransactionRecords, maxTransactionBytes);
	}

	public long appendExplicitIndex(String specification, QuadSource source, int maxTransactionRecords,
			long maxTransactionBytes) throws IOException {
		return tripleStore.appendBulkIndex(specification, source::next, maxTransactionRecords, maxTransactionBytes);
	}

	public long appendExplicitEncodedIndex(String specification, ValueStore.BulkRecordSource source,
			int maxTransactionRecords, long maxTransactionBytes) throws IOException {
		return tripleStore.appendBulkEncodedIndex(specification, source, maxTransactionRecords, maxTransactionBytes);
	}

	public long mapGrowthCount() {
		// Total number of map growths both stores have performed during bulk loading.
		return valueStore.getBulkMapGrowthCount() + tripleStore.getBulkMapGrowthCount();
	}

	/** Completes the generation with default capacity headroom. */
	public void completeGeneration(ValidatedBulkGeneration validation) throws IOException {
		completeGeneration(validation, BulkCapacityPolicy.defaultHeadroom(), BulkCapacityPolicy.defaultHeadroom());
	}

	/** Completes the generation with the given capacity policies. */
	public void completeGeneration(ValidatedBulkGeneration validation, BulkCapacityPolicy valueCapacity,
			BulkCapacityPolicy tripleCapacity) throws IOException {
		completeGeneration(validation, valueCapacity, tripleCapacity, 0, Integer.MAX_VALUE);
	}

	/**
	 * Reserves the requested capacity in both stores, then commits the triple and value stores under a fresh random
	 * generation identifier and binds their transaction ids to the validation.
	 */
	public void completeGeneration(ValidatedBulkGeneration validation, BulkCapacityPolicy valueCapacity,
			BulkCapacityPolicy tripleCapacity, long maximumCanonicalBytes, int maximumTermDepth) throws IOException {
		// Checked first, so a validation for a different directory fails before any capacity is
		// reserved or anything is committed.
		validation.requireDirectory(directory);
		try {
			// Statement headroom is derived once from the validated statement count and passed to
			// both stores; value headroom comes from the current stored value count.
			long additionalStatements = tripleCapacity.additionalItems(validation.statements());
			valueStore.reserveBulkCompletionCapacity(
					valueCapacity.additionalItems(valueStore.bulkStoredValueCount()), additionalStatements,
					valueCapacity.minimumBytes(), config, maximumCanonicalBytes, maximumTermDepth);
			tripleStore.reserveBulkCompletionCapacity(additionalStatements, tripleCapacity.minimumBytes());
		} catch (ArithmeticException | IllegalArgumentException unrepresentable) {
			throw new IllegalArgumentException("Requested bulk capacity cannot be represented: values "
					+ valueCapacity + ", triples " + tripleCapacity, unrepresentable);
		}
		UUID identity = UUID.randomUUID();
		// The UUID's two halves are written in ByteBuffer's default big-endian order, most
		// significant first, giving a 16-byte generation id.
		byte[] generation = ByteBuffer.allocate(16).putLong(identity.getMostSignificantBits())
				.putLong(identity.getLeastSignificantBits()).array();
		// The triple store commits first because the value store's completion needs the triple
		// store's validated transaction id.
		tripleStore.completeValidatedBulkGeneration(generation, validation.statements());
		valueStore.completeValidatedBulkGeneration(generation, config, tripleStore.validatedBulkTransactionId());
		// These ids are what sealPreparedGeneration passes on and what requirePreparedGeneration
		// compares against.
		validation.bindNativeTransactions(valueStore.validatedBulkTransactionId(),
				tripleStore.validatedBulkTransactionId());
	}

	/** Seals the prepared generation with the validated transaction ids. */
	public static LmdbStoreConfig sealPreparedGeneration(Path directory, LmdbStoreConfig config,
			ValidatedBulkGeneration validation) throws IOException {
		validation.requireDirectory(directory);
		return PreparedBulkStore.seal(directory, config, validation.valueTransaction(),
				validation.tripleTransaction());
	}

	public static void requirePreparedGeneration(Path directory, LmdbStoreConfig config,
			ValidatedBulkGeneration validation) throws IOException {
		validation.requireDirectory(directory);
		// Properties are reloaded from disk; a missing sealed snapshot or a transaction id that
		// differs from either recorded in the validation raises IOException.
		StoreProperties properties = new StoreProperties(directory.toFile());
		properties.load();
		PreparedBulkStore.Snapshot snapshot = PreparedBulkStore.readSealed(directory, properties, config);
		if (snapshot == null || snapshot.values().transactionId() != validation.valueTransaction()
				|| snapshot.triples().transactionId() != validation.tripleTransaction()) {
			throw new IOException("Prepared bulk generation changed before publication");
		}
	}

	@Experimental
	@FunctionalInterface
	public interface QuadSource {
		boolean next(long[] quad) throws IOException;
	}

	@Experimental
	@FunctionalInterface
	public interface ContextSource {
		boolean next(long[] context) throws IOException;
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		IOException failure = null;
		try {
			// Triples close before values; an IOException from either is kept, and a second one is
			// attached as suppressed to the first.
			tripleStore.close();
		} catch (IOException e) {
			failure = e;
		}
		try {
			valueStore.close();
		} catch (IOException e) {
			failure = append(failure, e);
		}
		// Namespaces are closed and properties saved before any stored failure is thrown.
		namespaceStore.close();
		properties.save();
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Closes in the same order as close, but attaches every close failure to the constructor's
	 * original failure as suppressed, so the original is the one rethrown.
	 */
	private static void closeAfterConstructorFailure(TripleStore triples, ValueStore values, NamespaceStore namespaces,
			Throwable failure) {
		try {
			if (triples != null) {
				triples.close();
			}
		} catch (Throwable closeFailure) {
			failure.addSuppressed(closeFailure);
		}
		try {
			if (values != null) {
				values.close();
			}
		} catch (Throwable closeFailure) {
			failure.addSuppressed(closeFailure);
		}
		if (namespaces != null) {
			namespaces.close();
		}
	}

	private static IOException append(IOException existing, IOException added) {
		// The first failure stays primary; later ones are attached to it as suppressed.
		if (existing == null) {
			return added;
		}
		existing.addSuppressed(added);
		return existing;
	}
}
