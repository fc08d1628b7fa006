/*
 * Checks that an LMDB store directory holds a consistent pair of values and triples environments
 * and writes what it finds into the StoreProperties it is given. discover and verify both go
 * through inspect, which opens both environments read-only and reads their named-database
 * catalogs. inspect then sorts out which statement and triple-term index databases physically
 * exist, reconciles them with any manifests in the namespaces and term_index_manifest databases,
 * and compares entry counts; verify also walks every dictionary, context, statement-index and
 * triple-term record through RecordVerifier. validateCurrentMetadata takes transactions the caller
 * has already opened and requires the complete current metadata layout, with none of the legacy
 * tolerance. A failed check throws IOException or SailException, while success leaves verified
 * transaction IDs, index descriptors and a cleanup flag on the properties.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.collection.factory.mapdb.MapDb3CollectionFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.eclipse.rdf4j.sail.lmdb.util.IndexKeyWriters;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.lmdb.LMDB;
import org.lwjgl.util.lmdb.MDBStat;
import org.lwjgl.util.lmdb.MDBVal;

/** Inspects and validates the native LMDB generation of a store directory through read-only transactions. */
final class LegacyStoreDiscovery {

	/**
	 * Passed to mdb_env_set_maxdbs for each environment, and also the cap on entries visited by
	 * the non-exhaustive catalog scan.
	 */
	private static final int MAX_DBS = 64;
	/**
	 * Lowest byte a database name may contain; together with DATABASE_NAME_LIMIT it restricts
	 * names to 0x20..0x7e. The dictionary tag bytes below (0 to 8) all fall under 0x20, so a range
	 * scan that starts here skips dictionary records in the values main database.
	 */
	private static final byte DATABASE_NAME_MIN = 0x20;
	private static final int DATABASE_NAME_LIMIT = 0x7f;
	/**
	 * Leading byte of each ValueStore main-database record, as dispatched in
	 * validateDictionaryEntry: 0, 1, 2 and 4 tag owner payloads and short reverse keys, 5 an ID
	 * key, 6 a hash key, 7 a hash-collision key and 8 the single allocation record.
	 */
	private static final byte URI_VALUE = 0;
	private static final byte LITERAL_VALUE = 1;
	private static final byte BNODE_VALUE = 2;
	private static final byte NAMESPACE_VALUE = 4;
	private static final byte ID_KEY = 5;
	private static final byte HASH_KEY = 6;
	private static final byte HASH_ID_KEY = 7;
	private static final byte NEXT_ID_KEY = 8;
	/**
	 * Reverse keys longer than this many bytes are looked up under a CRC32 hash key instead of the
	 * raw payload; isLiveOwner, validateReverseEntry and the hash validators all split on this
	 * length.
	 */
	private static final int MAX_SHORT_VALUE_KEY = 16;
	/**
	 * Threshold handed to the MapDB collection factory that holds triple-term retirement hints in
	 * validateTermIndexes.
	 */
	private static final int RETIREMENT_HINT_SPILL_THRESHOLD = 1024;
	/**
	 * Value metadata databases that validateKnownDatabases tolerates being missing from any
	 * generation.
	 */
	private static final Set<String> VALUE_METADATA_DBS = Set.of("free_ids", "gc_meta", "ref_counts", "unused_ids");
	/**
	 * Full value metadata set expected for a supported modern version; it adds the two
	 * retirement-queue databases to the base four.
	 */
	private static final Set<String> MODERN_VALUE_METADATA_DBS = Set.of("free_ids", "gc_meta", "ref_counts",
			"unused_ids", "retired_ids", "retired_ids_seq");
	/**
	 * All 24 orderings of the fields c, o, p and s, used to probe every possible statement and
	 * term index database name.
	 */
	private static final List<String> INDEX_SPECS = indexSpecs();
	/**
	 * Optional keys that may sit beside the index metadata; they are only size-capped at 4096
	 * bytes and counted, never decoded.
	 */
	private static final byte[] STATEMENT_BUILD_KEY = "triple-index-build".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] TERM_BUILD_KEY = "term-index-build".getBytes(StandardCharsets.US_ASCII);

	private LegacyStoreDiscovery() {
	}

	/**
	 * Catalog and metadata checks only, using the bounded catalog range scan rather than a walk of
	 * every record.
	 */
	static void discover(File directory, StoreProperties properties) throws IOException {
		inspect(directory, properties, false);
	}

	/**
	 * Same checks as discover, plus a full walk of every catalog key and record through
	 * RecordVerifier.
	 */
	static void verify(File directory, StoreProperties properties) throws IOException {
		inspect(directory, properties, true);
	}

	/**
	 * All checks read one read-only transaction per environment, so they see a single snapshot of
	 * each, and the IDs of those snapshots are what gets recorded on success.
	 */
	private static void inspect(File directory, StoreProperties properties, boolean exhaustive) throws IOException {
		LmdbStartupDiagnostics.observe(LmdbStartupDiagnostics.Operation.DISCOVERY);
		File values = new File(directory, "values/data.mdb");
		File triples = new File(directory, "triples/data.mdb");
		boolean valuesPresent = values.isFile();
		boolean triplesPresent = triples.isFile();
		// Values and triples must both exist or both be absent; one without the other is rejected
		// before any LMDB call.
		if (valuesPresent != triplesPresent) {
			throw new IOException("Incomplete LmdbStore native generation");
		}
		properties.setNativeGenerationPresent(valuesPresent);
		// No native data: the verified transaction IDs are reset to 0 and no environment is
		// opened.
		if (!valuesPresent) {
			properties.verifiedValueTransactionId = 0L;
			properties.verifiedTripleTransactionId = 0L;
			return;
		}

		// Decided before opening LMDB because it depends only on store.properties and the presence
		// of lmdbrdf.ver.
		boolean legacy = isLegacyGeneration(directory, properties);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// Opened outside the inner try because openReadOnlyEnvironment closes its own handle
			// on failure. The other handles stay 0 until opened, so the finally block releases
			// only what exists.
			long valuesEnv = openReadOnlyEnvironment(stack, values.getParentFile());
			long triplesEnv = 0;
			long valuesTxn = 0;
			long triplesTxn = 0;
			try {
				triplesEnv = openReadOnlyEnvironment(stack, triples.getParentFile());
				valuesTxn = beginReadOnly(stack, valuesEnv);
				triplesTxn = beginReadOnly(stack, triplesEnv);
				// Generation pairing and clean-property checks run before any catalog is read.
				PreparedBulkStore.validateGenerationPair(stack, valuesTxn, triplesTxn);
				PreparedBulkStore.validateCleanProperties(stack, valuesTxn, properties);

				int valuesMain = openMainDatabase(stack, valuesTxn);
				int triplesMain = openMainDatabase(stack, triplesTxn);
				// The values catalog passes false because its main database also holds dictionary
				// records, which exhaustive mode skips; the triple catalog passes true and may
				// contain only named databases.
				Map<String, Integer> valuesDatabases = readDatabaseCatalog(stack, valuesTxn, valuesMain, false,
						exhaustive);
				Map<String, Integer> triplesDatabases = readDatabaseCatalog(stack, triplesTxn, triplesMain, true,
						exhaustive);
				// Must run before validateKnownDatabases, whose expected set of values databases
				// depends on the queue state returned here.
				LegacyRetirementQueue retirementQueue = validateLegacyRetirementQueue(stack, valuesTxn, valuesDatabases,
						properties, legacy, exhaustive);
				// Physical sets come from which databases exist; the active sets below come from
				// manifests when present. Example: physical {spoc, posc} with a stored index list
				// of {spoc} makes spoc active and leaves posc physical only.
				Set<String> physicalStatementIndexes = classifyStatementIndexes(triplesDatabases);
				Set<String> physicalTermIndexes = classifyTermIndexes(valuesDatabases, properties, legacy);
				// Returns null when no index list is stored, and the physical set then stands in
				// as the active set.
				Set<String> activeStatementIndexes = validateNamespaceMetadata(stack, triplesTxn, triplesDatabases,
						physicalStatementIndexes, exhaustive);
				boolean statementManifest = activeStatementIndexes != null;
				Set<String> statementIndexes = statementManifest ? activeStatementIndexes : physicalStatementIndexes;
				Set<String> activeTermIndexes = validateTermIndexManifest(stack, valuesTxn, valuesDatabases,
						physicalTermIndexes);
				boolean termManifest = activeTermIndexes != null;
				Set<String> termIndexes = termManifest ? activeTermIndexes : physicalTermIndexes;
				// Checked against the physical sets because every existing database must be
				// accounted for, whether active or not.
				validateKnownDatabases(valuesDatabases, triplesDatabases, physicalStatementIndexes, physicalTermIndexes,
						properties, legacy, retirementQueue);
				// Counts are compared only across active indexes, since inactive physical ones
				// need not be in step.
				validateActiveIndexCounts(stack, valuesTxn, triplesTxn, valuesDatabases, triplesDatabases,
						statementIndexes, termIndexes);
				if (exhaustive) {
					RecordVerifier verifier = new RecordVerifier(directory, properties);
					// -1 tells the verifier that term-cspo is not active; hasTripleTerm and
					// hasLiveTripleTermMapping then report no mapping.
					int termCspoDatabase = termIndexes.contains("cspo") ? valuesDatabases
							.get(TripleIndex.nativeDatabaseName("term-cspo", true)) : -1;
					int termSpocDatabase = termIndexes.contains("spoc") ? valuesDatabases
							.get(TripleIndex.nativeDatabaseName("term-spoc", true)) : -1;
					verifier.validateDictionary(stack, valuesTxn, valuesMain, valuesDatabases);
					verifier.validateContexts(stack, triplesTxn, triplesDatabases.get("contexts"), valuesTxn, valuesMain,
							termCspoDatabase);
					// Walked twice, first over the explicit databases (true) and then over the
					// inferred ones (false).
					verifier.validateStatementIndexes(stack, triplesTxn, triplesDatabases, statementIndexes, valuesTxn,
							valuesMain, triplesDatabases.get("contexts"), termCspoDatabase, termSpocDatabase, true);
					verifier.validateStatementIndexes(stack, triplesTxn, triplesDatabases, statementIndexes, valuesTxn,
							valuesMain, triplesDatabases.get("contexts"), termCspoDatabase, termSpocDatabase, false);
					verifier.validateTermIndexes(stack, valuesTxn, valuesDatabases, termIndexes, valuesMain,
							valuesDatabases.get("unused_ids"), termCspoDatabase, termSpocDatabase);
					// The owner-graph check needs both forward term indexes, so it is skipped when
					// either is inactive.
					if (termCspoDatabase >= 0 && termSpocDatabase >= 0) {
						TermOwnerGraphVerifier.verify(valuesTxn, termSpocDatabase, termCspoDatabase);
					}
				}
				// Descriptor checks run only after the native layout has been accepted, and they
				// may rewrite blank or stale descriptors on the properties.
				validateDescriptors(properties, statementIndexes, termIndexes, legacy, statementManifest,
						termManifest);
				// True when some physical statement index is not in the active set.
				properties.statementIndexCleanupPending = !statementIndexes.containsAll(physicalStatementIndexes);
				// Reached only when every check above passed, so these IDs mark snapshots that
				// were fully validated.
				properties.verifiedValueTransactionId = LMDB.mdb_txn_id(valuesTxn);
				properties.verifiedTripleTransactionId = LMDB.mdb_txn_id(triplesTxn);
			} finally {
				// Transactions are aborted before their environments close, since LMDB expects no
				// open transactions at mdb_env_close; aborting is how a read-only transaction
				// ends.
				if (triplesTxn != 0) {
					LMDB.mdb_txn_abort(triplesTxn);
				}
				if (valuesTxn != 0) {
					LMDB.mdb_txn_abort(valuesTxn);
				}
				if (triplesEnv != 0) {
					LMDB.mdb_env_close(triplesEnv);
				}
				LMDB.mdb_env_close(valuesEnv);
			}
		}
	}

	/**
	 * Validates an environment pair the caller already has open against the full current layout.
	 * Every modern metadata database, term_index_manifest, contexts and namespaces must exist with
	 * zero flags, the triple catalog may hold only known names, and each key in namespaces and the
	 * manifest must be present, bounded and counted. Descriptors are then checked and rewritten
	 * from the native lists if they differ.
	 */
	static void validateCurrentMetadata(MemoryStack stack, long valuesTxn, long triplesTxn, StoreProperties properties)
			throws IOException {
		Map<String, Integer> valueDatabases = new HashMap<>();
		Map<String, Integer> tripleDatabases = new HashMap<>();
		int valuesMain = openMainDatabase(stack, valuesTxn);
		int triplesMain = openMainDatabase(stack, triplesTxn);
		// The unnamed main databases must also carry no flags.
		validateDatabaseFlags(stack, valuesTxn, valuesMain, "values main");
		validateDatabaseFlags(stack, triplesTxn, triplesMain, "triples main");

		for (String name : MODERN_VALUE_METADATA_DBS) {
			openKnownDatabase(stack, valuesTxn, name, valueDatabases, true);
		}
		openKnownDatabase(stack, valuesTxn, "term_index_manifest", valueDatabases, true);
		openKnownDatabase(stack, triplesTxn, "contexts", tripleDatabases, true);
		openKnownDatabase(stack, triplesTxn, "namespaces", tripleDatabases, true);
		// Index databases are optional here; classifyStatementIndexes and classifyTermIndexes
		// decide which exist.
		for (String spec : INDEX_SPECS) {
			openKnownDatabase(stack, triplesTxn, TripleIndex.nativeDatabaseName(spec, true), tripleDatabases, false);
			openKnownDatabase(stack, triplesTxn, TripleIndex.nativeDatabaseName(spec, false), tripleDatabases, false);
			openKnownDatabase(stack, valuesTxn, TripleIndex.nativeDatabaseName("term-" + spec, true), valueDatabases,
					false);
		}
		// Only the triple catalog is counted, because the values main database also holds
		// dictionary records. Example: contexts, namespaces and the explicit and inferred spoc
		// databases make 4 opened entries, so mdb_stat must report exactly 4.
		if (databaseEntries(stack, triplesTxn, triplesMain) != tripleDatabases.size()) {
			throw new IOException("Unrecognized entry in current LMDB triple database catalog");
		}

		Set<String> statementIndexes = classifyStatementIndexes(tripleDatabases);
		Set<String> termIndexes = classifyTermIndexes(valueDatabases, properties, false);
		// As the error messages state, gc_meta key {2} holds the retirement schema marker, {3} the
		// native format fence and {1} the boot epoch.
		int metadata = valueDatabases.get("gc_meta");
		// Schema and format values must each be exactly one byte.
		byte[] schema = getBoundedValue(valuesTxn, metadata, new byte[] { 2 }, 1, 1);
		if (schema[0] != 1) {
			throw new IOException("Unsupported ValueStore retirement metadata schema");
		}
		byte[] format = getBoundedValue(valuesTxn, metadata, new byte[] { 3 }, 1, 1);
		// The format byte must equal the numeric version from store.properties, and that version
		// must be one LmdbStoreFormat accepts as modern.
		int expectedVersion = parseVersion(properties.getVersion());
		if (!LmdbStoreFormat.isSupportedModernVersion(expectedVersion)
				|| format[0] != expectedVersion) {
			throw new IOException("ValueStore native format fence disagrees with persisted LmdbStore format");
		}
		// The epoch is 1 to 9 bytes long and must be a positive canonical varint with no bytes
		// left after it.
		ByteBuffer epoch = ByteBuffer
				.wrap(getBoundedValue(valuesTxn, metadata, new byte[] { 1 }, 1, 9));
		if (readCanonicalUnsigned(epoch) <= 0L || epoch.hasRemaining()) {
			throw new IOException("Malformed ValueStore retirement boot epoch");
		}

		int namespaces = tripleDatabases.get("namespaces");
		// Namespace format is a 4-byte big-endian integer that must equal 1.
		validateMetadataVersion(getBoundedValue(triplesTxn, namespaces, TripleStore.NAMESPACE_FORMAT_KEY, 4, 4), 1,
				"namespace");
		// The snapshot only has to exist with at least 4 bytes; its body is not decoded here.
		try (MemoryStack lookup = MemoryStack.stackPush()) {
			MDBVal key = MDBVal.calloc(lookup).mv_data(lookup.bytes(TripleStore.NAMESPACE_SNAPSHOT_KEY));
			MDBVal value = MDBVal.calloc(lookup);
			int result = LMDB.mdb_get(triplesTxn, namespaces, key, value);
			if (result != 0 || value.mv_size() < 4L) {
				throw new IOException("Missing or truncated namespace database snapshot metadata");
			}
		}
		validateMetadataVersion(getBoundedValue(triplesTxn, namespaces, TripleStore.INDEX_FORMAT_KEY, 4, 4), 1,
				"native triple index");
		// Upper bound 24 * 5 - 1 = 119 bytes is the length of all 24 four-letter specs joined by
		// single commas; the lower bound of 4 is one spec.
		byte[] specs = getBoundedValue(triplesTxn, namespaces, TripleStore.INDEX_SPECS_KEY, 4,
				INDEX_SPECS.size() * 5 - 1);
		validateUtf8(ByteBuffer.wrap(specs), "native triple index specifications");
		String descriptor = new String(specs, StandardCharsets.UTF_8);
		Set<String> activeStatements = TripleIndex.parseIndexSpecList(descriptor);
		// required=true and nativeManifest=false, so the stored list must parse, have no
		// duplicates and match its own parsed set.
		validateDescriptor("native triple index", descriptor, activeStatements, true, false);
		// The active list must be non-empty, and every index in it must physically exist.
		if (activeStatements.isEmpty() || !statementIndexes.containsAll(activeStatements)) {
			throw new IOException("Native triple index metadata disagrees with named index databases");
		}
		// Starts at 4 for the four required keys read above: namespace format, snapshot, index
		// format and index specs. Each optional key found below adds 1, so the final mdb_stat
		// comparison catches any key not on this list.
		long namespaceEntries = 4L;
		try (MemoryStack lookup = MemoryStack.stackPush()) {
			MDBVal key = MDBVal.calloc(lookup).mv_data(lookup.bytes(TripleStore.BACKUP_BOUNDARY_KEY));
			MDBVal value = MDBVal.calloc(lookup);
			int result = LMDB.mdb_get(triplesTxn, namespaces, key, value);
			// Absence is allowed, any other non-zero code is raised, and a present boundary must
			// be exactly 16 bytes before TripleStore checks its content.
			if (result != LMDB.MDB_NOTFOUND) {
				LmdbUtil.E(result);
				if (value.mv_size() != 16L) {
					throw new IOException("Malformed LMDB logical backup boundary");
				}
				TripleStore.validateBackupBoundary(copy(value.mv_data()));
				namespaceEntries++;
			}
		}
		try (MemoryStack lookup = MemoryStack.stackPush()) {
			MDBVal key = MDBVal.calloc(lookup).mv_data(lookup.bytes(PreparedBulkStore.GENERATION_KEY));
			MDBVal value = MDBVal.calloc(lookup);
			int result = LMDB.mdb_get(triplesTxn, namespaces, key, value);
			// The bulk generation identity is optional, but when present it must be exactly 16
			// bytes.
			if (result != LMDB.MDB_NOTFOUND) {
				LmdbUtil.E(result);
				if (value.mv_size() != 16L) {
					throw new IOException("Invalid native bulk generation identity");
				}
				namespaceEntries++;
			}
		}
		// The build marker's contents are not inspected beyond the 4096-byte cap; it only adds to
		// the expected key count.
		if (getOptionalBoundedValue(triplesTxn, namespaces, STATEMENT_BUILD_KEY, 4096) != null) {
			namespaceEntries++;
		}
		try (MemoryStack lookup = MemoryStack.stackPush()) {
			MDBVal key = MDBVal.calloc(lookup).mv_data(lookup.bytes(TripleStore.BACKUP_OUTBOX_HEAD_KEY));
			MDBVal value = MDBVal.calloc(lookup);
			int result = LMDB.mdb_get(triplesTxn, namespaces, key, value);
			if (result != LMDB.MDB_NOTFOUND) {
				LmdbUtil.E(result);
				if (value.mv_size() != 16L) {
					throw new IOException("Malformed LMDB backup outbox head");
				}
				TripleStore.validateBackupOutboxHead(copy(value.mv_data()));
				namespaceEntries++;
			}
		}
		// Example: the four required keys plus a backup boundary give 5; one more unrecognized key
		// makes mdb_stat report 6 and fails here.
		if (databaseEntries(stack, triplesTxn, namespaces) != namespaceEntries) {
			throw new IOException("Unrecognized namespace database metadata key");
		}

		int manifest = valueDatabases.get("term_index_manifest");
		// Manifest value length is bounded to 8 + 24 * 4 = 104 bytes.
		Set<String> activeTerms = ValueStore.decodeTermIndexManifest(ByteBuffer.wrap(getBoundedValue(valuesTxn, manifest,
				ValueStore.TERM_INDEX_MANIFEST_KEY, 8, 8 + INDEX_SPECS.size() * 4)));
		// The manifest database holds its manifest key plus, at most, the optional term build key.
		long manifestEntries = getOptionalBoundedValue(valuesTxn, manifest, TERM_BUILD_KEY, 4096) == null ? 1L : 2L;
		// spoc and cspo must always be active, and every active term index must physically exist.
		if (!activeTerms.contains("spoc") || !activeTerms.contains("cspo") || !termIndexes.containsAll(activeTerms)
				|| databaseEntries(stack, valuesTxn, manifest) != manifestEntries) {
			throw new IOException("Native triple-term manifest disagrees with named index databases");
		}
		validateActiveIndexCounts(stack, valuesTxn, triplesTxn, valueDatabases, tripleDatabases, activeStatements,
				activeTerms);
		// Both descriptors must be present. nativeManifest=true checks only syntax and duplicates
		// here; a disagreeing set is handled by the rewrite below.
		validateDescriptor("triple-indexes", properties.getTripleIndexes(), activeStatements, true, true);
		validateDescriptor("triple-term-indexes", properties.getTripleTermIndexes(), activeTerms, true, true);
		// When either descriptor parses to a set other than the native list, validateDescriptors
		// rewrites both from the native lists.
		if (!TripleIndex.parseIndexSpecList(properties.getTripleIndexes()).equals(activeStatements)
				|| !TripleIndex.parseIndexSpecList(properties.getTripleTermIndexes()).equals(activeTerms)) {
			validateDescriptors(properties, activeStatements, activeTerms, false, true, true);
		}
		// Cleanup is pending when some physical statement index is missing from the active list.
		properties.statementIndexCleanupPending = !activeStatements.containsAll(statementIndexes);
	}

	/**
	 * Opens a named database without create flags. A missing optional database is skipped, while a
	 * missing required one is passed to LmdbUtil.E. An opened handle must have zero flags before
	 * it is recorded under its name.
	 */
	private static void openKnownDatabase(MemoryStack stack, long transaction, String name,
			Map<String, Integer> databases, boolean required) throws IOException {
		// push and pop keep the handle buffer from piling up in the caller's stack frame across
		// the many calls made per validation.
		stack.push();
		try {
			IntBuffer handle = stack.mallocInt(1);
			int result = LMDB.mdb_dbi_open(transaction, name, 0, handle);
			if (result == LMDB.MDB_NOTFOUND && !required) {
				return;
			}
			LmdbUtil.E(result);
			validateDatabaseFlags(stack, transaction, handle.get(0), name);
			databases.put(name, handle.get(0));
		} finally {
			stack.pop();
		}
	}

	/**
	 * Zero flags means no per-database LMDB options such as duplicate-sorted or integer keys, so
	 * any layout other than plain keys and values is rejected.
	 */
	private static void validateDatabaseFlags(MemoryStack stack, long transaction, int database, String name)
			throws IOException {
		IntBuffer flags = stack.mallocInt(1);
		LmdbUtil.E(LMDB.mdb_dbi_flags(transaction, database, flags));
		if (flags.get(0) != 0) {
			throw new IOException("Unexpected flags on native database " + name);
		}
	}

	/**
	 * Entry count from mdb_stat; for a main database this includes both named-database records and
	 * ordinary records.
	 */
	private static long databaseEntries(MemoryStack stack, long transaction, int database) throws IOException {
		MDBStat stat = MDBStat.malloc(stack);
		LmdbUtil.E(LMDB.mdb_stat(transaction, database, stat));
		return stat.ms_entries();
	}

	/**
	 * Required lookup: an absent key, an LMDB error, or a size outside [minimum, maximum] all fail
	 * as malformed metadata. Returns a heap copy so the bytes stay valid after the transaction's
	 * mapped memory is released.
	 */
	private static byte[] getBoundedValue(long transaction, int database, byte[] keyBytes, int minimum, int maximum)
			throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBVal key = MDBVal.calloc(stack).mv_data(stack.bytes(keyBytes));
			MDBVal value = MDBVal.calloc(stack);
			int result = LMDB.mdb_get(transaction, database, key, value);
			if (result != 0 || value.mv_size() < minimum || value.mv_size() > maximum) {
				throw new IOException("Missing or malformed current LMDB metadata");
			}
			return copy(value.mv_data());
		}
	}

	/**
	 * Returns null only for MDB_NOTFOUND and raises other codes. There is no lower bound, so a
	 * present empty value comes back as an empty array rather than null.
	 */
	private static byte[] getOptionalBoundedValue(long transaction, int database, byte[] keyBytes, int maximum)
			throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBVal key = MDBVal.calloc(stack).mv_data(stack.bytes(keyBytes));
			MDBVal value = MDBVal.calloc(stack);
			int result = LMDB.mdb_get(transaction, database, key, value);
			if (result == LMDB.MDB_NOTFOUND) {
				return null;
			}
			LmdbUtil.E(result);
			if (value.mv_size() > maximum) {
				throw new IOException("Oversized native LMDB metadata record");
			}
			return copy(value.mv_data());
		}
	}

	/**
	 * Reports whether the snapshot key exists; a present value shorter than 4 bytes fails instead
	 * of returning true.
	 */
	private static boolean hasNamespaceSnapshot(long transaction, int database) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBVal key = MDBVal.calloc(stack).mv_data(stack.bytes(TripleStore.NAMESPACE_SNAPSHOT_KEY));
			MDBVal value = MDBVal.calloc(stack);
			int result = LMDB.mdb_get(transaction, database, key, value);
			if (result == LMDB.MDB_NOTFOUND) {
				return false;
			}
			LmdbUtil.E(result);
			if (value.mv_size() < 4L) {
				throw new IOException("Missing or truncated namespace database snapshot metadata");
			}
			return true;
		}
	}

	/**
	 * Active statement indexes must all hold the same count, checked separately for inferred
	 * (false) and explicit (true) databases. Each active triple-term index must match term-spoc,
	 * except term-cspo, which may hold more. Example: term-spoc 10 and term-cspo 12 pass;
	 * term-posc 11 fails.
	 */
	private static void validateActiveIndexCounts(MemoryStack stack, long valuesTxn, long triplesTxn,
			Map<String, Integer> values, Map<String, Integer> triples, Set<String> statements, Set<String> terms)
			throws IOException {
		for (boolean explicit : new boolean[] { false, true }) {
			// Null until the first index of this pass is counted, so the first index sets the
			// count the rest must match.
			Long expected = null;
			for (String spec : statements) {
				long count = databaseEntries(stack, triplesTxn,
						triples.get(TripleIndex.nativeDatabaseName(spec, explicit)));
				if (expected != null && count != expected.longValue()) {
					throw new IOException("Statement indexes contain different record counts");
				}
				expected = count;
			}
		}
		long forwardCount = databaseEntries(stack, valuesTxn,
				values.get(TripleIndex.nativeDatabaseName("term-spoc", true)));
		for (String spec : terms) {
			long count = databaseEntries(stack, valuesTxn,
					values.get(TripleIndex.nativeDatabaseName("term-" + spec, true)));
			// term-cspo may carry extra rows, which validateTermIndexes treats as retained owners
			// held only there.
			if (spec.equals("cspo") ? count < forwardCount : count != forwardCount) {
				throw new IOException("Triple-term indexes contain different record counts");
			}
		}
	}

	/**
	 * A store counts as legacy when no store.properties was loaded, which is allowed only if
	 * lmdbrdf.ver is absent, or when the version parses to exactly 2. A missing or non-numeric
	 * version returns false.
	 */
	private static boolean isLegacyGeneration(File directory, StoreProperties properties) throws IOException {
		if (!properties.isLoaded()) {
			if (new File(directory, "lmdbrdf.ver").exists()) {
				throw new IOException("Missing store.properties for a fenced LmdbStore");
			}
			return true;
		}
		String version = properties.getVersion();
		if (version == null) {
			return false;
		}
		try {
			return Integer.parseInt(version) == 2;
		} catch (NumberFormatException ignored) {
			return false;
		}
	}

	/**
	 * MDB_RDONLY opens the environment without write access, and MDB_NOTLS ties read transactions
	 * to their handle rather than the calling thread. Any failure after mdb_env_create closes the
	 * handle before rethrowing, so the caller never gets a partly opened environment.
	 */
	private static long openReadOnlyEnvironment(MemoryStack stack, File directory) throws IOException {
		PointerBuffer environment = stack.mallocPointer(1);
		LmdbUtil.E(LMDB.mdb_env_create(environment));
		long handle = environment.get(0);
		try {
			LmdbUtil.E(LMDB.mdb_env_set_maxdbs(handle, MAX_DBS));
			LmdbUtil.E(LMDB.mdb_env_open(handle, directory.getAbsolutePath(),
					LMDB.MDB_RDONLY | LMDB.MDB_NOTLS, 0664));
			return handle;
		} catch (IOException | RuntimeException | Error failure) {
			LMDB.mdb_env_close(handle);
			throw failure;
		}
	}

	private static long beginReadOnly(MemoryStack stack, long environment) throws IOException {
		PointerBuffer transaction = stack.mallocPointer(1);
		// The transaction handle is written into the stack buffer and read back as a raw pointer.
		LmdbUtil.E(LMDB.mdb_txn_begin(environment, 0, LMDB.MDB_RDONLY, transaction));
		return transaction.get(0);
	}

	/**
	 * A null name opens the unnamed main database, whose keys include the name of every named
	 * database.
	 */
	private static int openMainDatabase(MemoryStack stack, long transaction) throws IOException {
		IntBuffer handle = stack.mallocInt(1);
		LmdbUtil.E(LMDB.mdb_dbi_open(transaction, (String) null, 0, handle));
		return handle.get(0);
	}

	/**
	 * Builds a name-to-handle map of named databases listed in the main database. Non-exhaustive
	 * mode seeks from the first key at or after 0x20 and stops at an empty key or one starting at
	 * 0x7f or above, visiting at most 64 keys, each of which must open as a database. Exhaustive
	 * mode visits every key; keys that do not open are skipped in values and rejected in triples.
	 */
	private static Map<String, Integer> readDatabaseCatalog(MemoryStack stack, long transaction, int mainDatabase,
			boolean requireOnlyNamedEntries, boolean exhaustive) throws IOException {
		LmdbStartupDiagnostics.observe(LmdbStartupDiagnostics.Operation.CATALOG_SCAN);
		Map<String, Integer> databases = new HashMap<>();
		PointerBuffer cursorHandle = stack.mallocPointer(1);
		LmdbUtil.E(LMDB.mdb_cursor_open(transaction, mainDatabase, cursorHandle));
		long cursor = cursorHandle.get(0);
		try {
			MDBVal key = MDBVal.calloc(stack);
			MDBVal value = MDBVal.calloc(stack);
			if (!exhaustive) {
				key.mv_data(stack.bytes(DATABASE_NAME_MIN));
			}
			int rc = LMDB.mdb_cursor_get(cursor, key, value, exhaustive ? LMDB.MDB_FIRST : LMDB.MDB_SET_RANGE);
			int entries = 0;
			// && binds before ||, so the name-range test applies only in the non-exhaustive scan.
			while (rc == 0 && (exhaustive
					|| key.mv_size() != 0L && Byte.toUnsignedInt(key.mv_data().get(0)) < DATABASE_NAME_LIMIT)) {
				if (!exhaustive && ++entries > MAX_DBS) {
					throw new IOException("Native database catalog exceeds the supported schema limit");
				}
				byte[] rawName = copy(key.mv_data());
				// Null means the key does not open as a database, such as a dictionary record.
				Integer database = tryOpenCatalogEntry(stack, transaction, rawName);
				if (database != null) {
					String name = decodeDatabaseName(rawName);
					IntBuffer flags = stack.mallocInt(1);
					LmdbUtil.E(LMDB.mdb_dbi_flags(transaction, database, flags));
					if (flags.get(0) != 0) {
						throw new IOException("Unexpected flags on native database " + name);
					}
					databases.put(name, database);
				} else if (requireOnlyNamedEntries || !exhaustive) {
					throw new IOException("Unrecognized entry in LMDB "
							+ (requireOnlyNamedEntries ? "triple" : "values")
							+ " database catalog: " + printablePrefix(rawName));
				}
				rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_NEXT);
			}
			// MDB_NOTFOUND is the normal end of a cursor walk; any other code is an LMDB error.
			if (rc != LMDB.MDB_NOTFOUND) {
				LmdbUtil.E(rc);
			}
			return databases;
		} finally {
			// The cursor is closed on every path, including exceptions raised mid-walk.
			LMDB.mdb_cursor_close(cursor);
		}
	}

	/**
	 * Tests whether a main-database key names a sub-database by opening it without create flags.
	 * Empty keys and keys with an embedded zero byte cannot form a C name and are rejected before
	 * calling LMDB. MDB_NOTFOUND, MDB_INCOMPATIBLE, which LMDB returns when the key is an ordinary
	 * record, and MDB_BAD_VALSIZE all mean it is not a database.
	 */
	private static Integer tryOpenCatalogEntry(MemoryStack stack, long transaction, byte[] rawName)
			throws IOException {
		if (rawName.length == 0 || containsZero(rawName)) {
			return null;
		}
		stack.push();
		try {
			// An explicit terminating zero is appended because the ByteBuffer form of mdb_dbi_open
			// reads a C string.
			ByteBuffer name = stack.malloc(rawName.length + 1);
			name.put(rawName).put((byte) 0).flip();
			IntBuffer handle = stack.mallocInt(1);
			int rc = LMDB.mdb_dbi_open(transaction, name, 0, handle);
			if (rc == 0) {
				return handle.get(0);
			}
			if (rc == LMDB.MDB_NOTFOUND || rc == LMDB.MDB_INCOMPATIBLE || rc == LMDB.MDB_BAD_VALSIZE) {
				return null;
			}
			LmdbUtil.E(rc);
			return null;
		} finally {
			stack.pop();
		}
	}

	/**
	 * Returns, in INDEX_SPECS order, each spec whose explicit and inferred databases both exist. A
	 * contexts database must be present, a spec with only one of its pair fails, and a store with
	 * no complete pair fails. Example: both spoc databases but only the explicit posc database
	 * throws at posc.
	 */
	private static Set<String> classifyStatementIndexes(Map<String, Integer> databases) throws IOException {
		if (!databases.containsKey("contexts")) {
			throw new IOException("Missing contexts database in legacy LmdbStore");
		}
		Set<String> indexes = new LinkedHashSet<>();
		for (String spec : INDEX_SPECS) {
			boolean explicit = databases.containsKey(TripleIndex.nativeDatabaseName(spec, true));
			boolean inferred = databases.containsKey(TripleIndex.nativeDatabaseName(spec, false));
			if (explicit != inferred) {
				throw new IOException("Incomplete explicit/inferred index pair for statement index " + spec);
			}
			if (explicit) {
				indexes.add(spec);
			}
		}
		if (indexes.isEmpty()) {
			throw new IOException("No statement indexes found in legacy LmdbStore");
		}
		return indexes;
	}

	/**
	 * Term indexes have only an explicit-named database, named from "term-" plus the spec. Legacy
	 * stores must have both spoc and cspo; other generations are not constrained here.
	 */
	private static Set<String> classifyTermIndexes(Map<String, Integer> databases, StoreProperties properties,
			boolean legacy) throws IOException {
		Set<String> indexes = new LinkedHashSet<>();
		for (String spec : INDEX_SPECS) {
			if (databases.containsKey(TripleIndex.nativeDatabaseName("term-" + spec, true))) {
				indexes.add(spec);
			}
		}
		if (legacy && (!indexes.contains("spoc") || !indexes.contains("cspo"))) {
			throw new IOException("Legacy ValueStore requires term-spoc and term-cspo indexes");
		}
		return indexes;
	}

	/**
	 * Compares each catalog with the exact set the detected layout allows, reporting an unknown
	 * name before a missing one. Triples allow contexts, an optional namespaces database and both
	 * databases of each physical statement index. Values allow the base metadata set, the modern
	 * set for a supported non-legacy version, or the base set plus the queue pair for a legacy
	 * store with a queue, then an optional manifest and one database per term index.
	 */
	private static void validateKnownDatabases(Map<String, Integer> valueDatabases,
			Map<String, Integer> tripleDatabases,
			Set<String> statementIndexes, Set<String> termIndexes, StoreProperties properties, boolean legacy,
			LegacyRetirementQueue retirementQueue)
			throws IOException {
		Set<String> expectedTriples = new LinkedHashSet<>();
		expectedTriples.add("contexts");
		if (tripleDatabases.containsKey("namespaces")) {
			expectedTriples.add("namespaces");
		}
		for (String spec : statementIndexes) {
			expectedTriples.add(TripleIndex.nativeDatabaseName(spec, true));
			expectedTriples.add(TripleIndex.nativeDatabaseName(spec, false));
		}
		if (!tripleDatabases.keySet().equals(expectedTriples)) {
			Set<String> unknown = new TreeSet<>(tripleDatabases.keySet());
			unknown.removeAll(expectedTriples);
			if (!unknown.isEmpty()) {
				throw new IOException("Unrecognized named database in triples environment: " + unknown.iterator()
						.next());
			}
			throw new IOException("Incomplete named database set in triples environment");
		}

		Set<String> expectedValues = new LinkedHashSet<>(VALUE_METADATA_DBS);
		// The modern set replaces the base set only for a non-legacy store whose version parses to
		// a supported modern value.
		if (!legacy && LmdbStoreFormat.isSupportedModernVersion(parseVersion(properties.getVersion()))) {
			expectedValues = new LinkedHashSet<>(MODERN_VALUE_METADATA_DBS);
		} else if (legacy && retirementQueue != LegacyRetirementQueue.ABSENT) {
			expectedValues.add("retired_ids");
			expectedValues.add("retired_ids_seq");
		}
		if (valueDatabases.containsKey("term_index_manifest")) {
			expectedValues.add("term_index_manifest");
		}
		for (String spec : termIndexes) {
			expectedValues.add(TripleIndex.nativeDatabaseName("term-" + spec, true));
		}
		if (!valueDatabases.keySet().equals(expectedValues)) {
			Set<String> unknown = new TreeSet<>(valueDatabases.keySet());
			unknown.removeAll(expectedValues);
			if (!unknown.isEmpty()) {
				throw new IOException("Unrecognized named database in values environment: " + unknown.iterator()
						.next());
			}
			// The base metadata databases, and for an empty bootstrap queue the two retirement
			// databases, may be missing. Example: a legacy store with retired_ids but no
			// retired_ids_seq was classified EMPTY_BOOTSTRAP and passes.
			Set<String> missing = new TreeSet<>(expectedValues);
			missing.removeAll(valueDatabases.keySet());
			missing.removeAll(VALUE_METADATA_DBS);
			if (retirementQueue == LegacyRetirementQueue.EMPTY_BOOTSTRAP) {
				missing.remove("retired_ids");
				missing.remove("retired_ids_seq");
			}
			if (!missing.isEmpty()) {
				throw new IOException("Missing named database in values environment: " + missing.iterator().next());
			}
		}
	}

	/**
	 * Checks the triples namespaces database and returns the active statement index set it
	 * records, or null when there is no namespaces database or no index metadata. Format and
	 * snapshot must be both present or both absent, and so must index format and specs. Each key
	 * must be one of eight known keys.
	 */
	private static Set<String> validateNamespaceMetadata(MemoryStack stack, long transaction,
			Map<String, Integer> databases,
			Set<String> statementIndexes, boolean exhaustive) throws IOException {
		Integer database = databases.get("namespaces");
		if (database == null) {
			return null;
		}
		byte[] format = getOptionalBoundedValue(transaction, database, TripleStore.NAMESPACE_FORMAT_KEY, 4);
		boolean snapshotPresent = hasNamespaceSnapshot(transaction, database);
		if ((format != null) != snapshotPresent) {
			throw new IOException("Incomplete namespace database snapshot metadata");
		}
		if (format != null) {
			validateMetadataVersion(format, 1, "namespace");
			if (exhaustive) {
				// Only exhaustive verification decodes the snapshot body.
				NamespaceStore.decodeSnapshot(getValue(transaction, database, TripleStore.NAMESPACE_SNAPSHOT_KEY));
			}
		}
		byte[] indexFormat = getOptionalBoundedValue(transaction, database, TripleStore.INDEX_FORMAT_KEY, 4);
		byte[] indexSpecs = getOptionalBoundedValue(transaction, database, TripleStore.INDEX_SPECS_KEY,
				INDEX_SPECS.size() * 5 - 1);
		if ((indexFormat == null) != (indexSpecs == null)) {
			throw new IOException("Incomplete native triple index metadata");
		}
		Set<String> active = null;
		if (indexFormat != null) {
			validateMetadataVersion(indexFormat, 1, "native triple index");
			validateUtf8(ByteBuffer.wrap(indexSpecs), "native triple index specifications");
			active = TripleIndex.parseIndexSpecList(new String(indexSpecs, StandardCharsets.UTF_8));
			// A stored list must be non-empty, and every index in it must exist as a physical
			// pair.
			if (active.isEmpty() || !statementIndexes.containsAll(active)) {
				throw new IOException("Native triple index metadata disagrees with named index databases");
			}
		}
		// Backup boundary and outbox head are optional and are handed to the TripleStore
		// validators only when present.
		byte[] backupBoundary = getValue(transaction, database, TripleStore.BACKUP_BOUNDARY_KEY);
		if (backupBoundary != null) {
			TripleStore.validateBackupBoundary(backupBoundary);
		}
		byte[] outboxHead = getValue(transaction, database, TripleStore.BACKUP_OUTBOX_HEAD_KEY);
		if (outboxHead != null) {
			TripleStore.validateBackupOutboxHead(outboxHead);
		}

		PointerBuffer handle = stack.mallocPointer(1);
		LmdbUtil.E(LMDB.mdb_cursor_open(transaction, database, handle));
		long cursor = handle.get(0);
		try {
			MDBVal key = MDBVal.calloc(stack);
			MDBVal value = MDBVal.calloc(stack);
			int result = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_FIRST);
			int entries = 0;
			while (result == 0) {
				// Eight is the number of distinct keys accepted below, so a ninth entry must
				// repeat nothing and is rejected early.
				if (++entries > 8) {
					throw new IOException("Namespace database exceeds its supported metadata schema");
				}
				byte[] bytes = copy(key.mv_data());
				if (!Arrays.equals(bytes, TripleStore.NAMESPACE_FORMAT_KEY)
						&& !Arrays.equals(bytes, TripleStore.NAMESPACE_SNAPSHOT_KEY)
						&& !Arrays.equals(bytes, TripleStore.INDEX_FORMAT_KEY)
						&& !Arrays.equals(bytes, TripleStore.INDEX_SPECS_KEY)
						&& !Arrays.equals(bytes, PreparedBulkStore.GENERATION_KEY)
						&& !Arrays.equals(bytes, STATEMENT_BUILD_KEY)
						&& !Arrays.equals(bytes, TripleStore.BACKUP_BOUNDARY_KEY)
						&& !Arrays.equals(bytes, TripleStore.BACKUP_OUTBOX_HEAD_KEY)) {
					throw new IOException("Unrecognized namespace database metadata key: " + printablePrefix(bytes));
				}
				result = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_NEXT);
			}
			if (result != LMDB.MDB_NOTFOUND) {
				LmdbUtil.E(result);
			}
		} finally {
			LMDB.mdb_cursor_close(cursor);
		}
		return active;
	}

	/**
	 * Returns the active term indexes from term_index_manifest, or null when that database is
	 * absent. When it exists, the manifest key is required, the set must include spoc and cspo and
	 * exist physically, and at most two keys may be present.
	 */
	private static Set<String> validateTermIndexManifest(MemoryStack stack, long transaction,
			Map<String, Integer> databases, Set<String> physicalTermIndexes) throws IOException {
		Integer database = databases.get("term_index_manifest");
		if (database == null) {
			return null;
		}
		byte[] manifest = getOptionalBoundedValue(transaction, database, ValueStore.TERM_INDEX_MANIFEST_KEY,
				8 + INDEX_SPECS.size() * 4);
		if (manifest == null) {
			throw new IOException("Native triple-term manifest disagrees with named index databases");
		}
		Set<String> activeTermIndexes = ValueStore.decodeTermIndexManifest(ByteBuffer.wrap(manifest));
		if (!activeTermIndexes.contains("spoc") || !activeTermIndexes.contains("cspo")
				|| !physicalTermIndexes.containsAll(activeTermIndexes)) {
			throw new IOException("Native triple-term manifest disagrees with named index databases");
		}
		PointerBuffer handle = stack.mallocPointer(1);
		LmdbUtil.E(LMDB.mdb_cursor_open(transaction, database, handle));
		long cursor = handle.get(0);
		try {
			MDBVal key = MDBVal.calloc(stack);
			MDBVal value = MDBVal.calloc(stack);
			int result = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_FIRST);
			int entries = 0;
			while (result == 0) {
				byte[] bytes = copy(key.mv_data());
				// && binds before ||, so a third entry fails whatever its key, and each of the
				// first two must be the manifest key or the term build key.
				if (++entries > 2 || !Arrays.equals(bytes, ValueStore.TERM_INDEX_MANIFEST_KEY)
						&& !Arrays.equals(bytes, TERM_BUILD_KEY)) {
					throw new IOException("Unrecognized native triple-term manifest metadata key");
				}
				result = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_NEXT);
			}
			if (result != LMDB.MDB_NOTFOUND) {
				LmdbUtil.E(result);
			}
		} finally {
			LMDB.mdb_cursor_close(cursor);
		}
		return activeTermIndexes;
	}

	/**
	 * Big-endian 4-byte integer, the ByteBuffer default; bytes 00 00 00 01 decode to 1.
	 */
	private static void validateMetadataVersion(byte[] encoded, int expected, String description) throws IOException {
		if (encoded.length != 4 || ByteBuffer.wrap(encoded).getInt() != expected) {
			throw new IOException("Unsupported " + description + " database metadata version");
		}
	}

	/**
	 * Retirement-queue states. ABSENT covers a legacy store with no queue databases, and is also
	 * what a non-exhaustive non-legacy pass returns. EMPTY_BOOTSTRAP is a legacy store with at
	 * least one queue database present but empty and no schema marker. INITIALIZED means schema 1,
	 * both queue databases and a boot epoch.
	 */
	private enum LegacyRetirementQueue {
		ABSENT,
		EMPTY_BOOTSTRAP,
		INITIALIZED
	}

	/**
	 * Checks the native format fence first, then the retirement schema, queue databases and boot
	 * epoch. The returned state tells validateKnownDatabases which retirement databases to expect.
	 */
	private static LegacyRetirementQueue validateLegacyRetirementQueue(MemoryStack stack, long transaction,
			Map<String, Integer> namedDatabases, StoreProperties properties, boolean legacy, boolean exhaustive)
			throws IOException {
		boolean hasById = namedDatabases.containsKey("retired_ids");
		boolean hasSequence = namedDatabases.containsKey("retired_ids_seq");
		Integer metadataDatabase = namedDatabases.get("gc_meta");
		byte[] schema = metadataDatabase == null ? null
				: getOptionalBoundedValue(transaction, metadataDatabase, new byte[] { 2 }, 1);
		byte[] nativeFormat = metadataDatabase == null ? null
				: getOptionalBoundedValue(transaction, metadataDatabase, new byte[] { 3 }, 1);

		// A legacy store must not carry the native format byte.
		if (legacy && nativeFormat != null) {
			throw new IOException("ValueStore native format fence disagrees with LmdbStore format 2");
		}
		int expectedVersion = parseVersion(properties.getVersion());
		// Arrays.equals returns false against a null array, so a missing fence also fails for a
		// non-legacy store.
		if (!legacy && (!LmdbStoreFormat.isSupportedModernVersion(expectedVersion)
				|| !Arrays.equals(nativeFormat, new byte[] { (byte) expectedVersion }))) {
			throw new IOException("ValueStore native format fence disagrees with the persisted LmdbStore format");
		}
		// A non-exhaustive non-legacy pass stops after the fence check; the queue itself is
		// checked only for legacy stores or in verify.
		if (!legacy && !exhaustive) {
			return LegacyRetirementQueue.ABSENT;
		}

		// Without a schema marker, only a legacy store whose queue databases are absent or empty
		// passes; a boot epoch, if present, must still be well formed.
		if (schema == null) {
			if (!legacy) {
				throw new IOException("Missing ValueStore retirement schema marker");
			}
			validateRetirementBootEpoch(transaction, metadataDatabase, false);
			if (isEmptyDatabase(stack, transaction, namedDatabases.get("retired_ids"))
					&& isEmptyDatabase(stack, transaction, namedDatabases.get("retired_ids_seq"))) {
				// Example: an empty retired_ids with no retired_ids_seq gives EMPTY_BOOTSTRAP,
				// while neither database present gives ABSENT.
				return hasById || hasSequence ? LegacyRetirementQueue.EMPTY_BOOTSTRAP
						: LegacyRetirementQueue.ABSENT;
			}
			throw new IOException("Missing ValueStore retirement schema marker");
		}
		// Once a schema marker exists, both queue databases must exist together.
		if (hasById != hasSequence) {
			throw new IOException("Incomplete ValueStore retirement queue");
		}
		if (!hasById) {
			throw new IOException("Retirement schema metadata exists without a complete queue");
		}
		if (!Arrays.equals(schema, new byte[] { 1 })) {
			throw new IOException("Unsupported ValueStore retirement metadata schema");
		}
		validateRetirementBootEpoch(transaction, metadataDatabase, true);
		if (exhaustive) {
			validateRetirementQueueIndexes(stack, transaction, namedDatabases.get("retired_ids"),
					namedDatabases.get("retired_ids_seq"));
		}
		return LegacyRetirementQueue.INITIALIZED;
	}

	/**
	 * A null handle means the database does not exist and counts as empty.
	 */
	private static boolean isEmptyDatabase(MemoryStack stack, long transaction, Integer database) throws IOException {
		if (database == null) {
			return true;
		}
		MDBStat stat = MDBStat.malloc(stack);
		LmdbUtil.E(LMDB.mdb_stat(transaction, database, stat));
		return stat.ms_entries() == 0L;
	}

	/**
	 * The epoch at gc_meta key {1} must be a positive canonical varint of at most 9 bytes with
	 * nothing after it; required decides whether absence fails.
	 */
	private static void validateRetirementBootEpoch(long transaction, Integer metadataDatabase, boolean required)
			throws IOException {
		byte[] bootEpoch = metadataDatabase == null ? null
				: getOptionalBoundedValue(transaction, metadataDatabase, new byte[] { 1 }, 9);
		if (bootEpoch == null) {
			if (required) {
				throw new IOException("Missing ValueStore retirement boot epoch");
			}
			return;
		}
		ByteBuffer encodedEpoch = ByteBuffer.wrap(bootEpoch);
		if (readCanonicalUnsigned(encodedEpoch) <= 0L || encodedEpoch.hasRemaining()) {
			throw new IOException("Malformed ValueStore retirement boot epoch");
		}
	}

	/**
	 * Cross-checks the retirement sequence index against the by-ID retirement records and the by-ID records against
	 * the sequence index.
	 */
	private static void validateRetirementQueueIndexes(MemoryStack stack, long transaction, int byIdDatabase,
			int sequenceDatabase) throws IOException {
		validateRetirementSequenceEntries(stack, transaction, byIdDatabase, sequenceDatabase);
		validateRetirementIdEntries(stack, transaction, byIdDatabase, sequenceDatabase);
	}

	/**
	 * Each sequence key is three canonical varints: epoch above 0, revision at least 0 and id
	 * above 0, with an empty value. When a by-ID record for that id exists, it must decode as
	 * epoch and revision with no trailing bytes.
	 */
	private static void validateRetirementSequenceEntries(MemoryStack stack, long transaction, int byIdDatabase,
			int sequenceDatabase) throws IOException {
		PointerBuffer cursorHandle = stack.mallocPointer(1);
		LmdbUtil.E(LMDB.mdb_cursor_open(transaction, sequenceDatabase, cursorHandle));
		long cursor = cursorHandle.get(0);
		try {
			MDBVal key = MDBVal.calloc(stack);
			MDBVal value = MDBVal.calloc(stack);
			MDBVal idKey = MDBVal.calloc(stack);
			MDBVal retirement = MDBVal.calloc(stack);
			// 9 bytes holds the longest varint, matching the buffer size encodeUnsigned uses.
			ByteBuffer idBuffer = stack.malloc(9);
			int rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_FIRST);
			while (rc == 0) {
				// Decoding works on a duplicate so the MDBVal buffer positions are left intact.
				ByteBuffer encodedKey = key.mv_data().duplicate();
				long epoch = readCanonicalUnsigned(encodedKey);
				long revision = readCanonicalUnsigned(encodedKey);
				long id = readCanonicalUnsigned(encodedKey);
				if (epoch <= 0L || revision < 0L || id <= 0L || encodedKey.hasRemaining() || value.mv_size() != 0L) {
					throw new IOException("Malformed ValueStore retirement sequence index record");
				}
				idBuffer.clear();
				Varint.writeUnsigned(idBuffer, id);
				idKey.mv_data(idBuffer.flip());
				int current = LMDB.mdb_get(transaction, byIdDatabase, idKey, retirement);
				if (current != LMDB.MDB_NOTFOUND) {
					LmdbUtil.E(current);
					ByteBuffer encodedRetirement = retirement.mv_data().duplicate();
					long currentEpoch = readCanonicalUnsigned(encodedRetirement);
					long currentRevision = readCanonicalUnsigned(encodedRetirement);
					if (currentEpoch <= 0L || currentRevision < 0L || encodedRetirement.hasRemaining()) {
						throw new IOException("Malformed ValueStore retirement record");
					}
				}
				rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_NEXT);
			}
			if (rc != LMDB.MDB_NOTFOUND) {
				LmdbUtil.E(rc);
			}
		} finally {
			LMDB.mdb_cursor_close(cursor);
		}
	}

	/**
	 * The reverse check: each by-ID record (key is the id varint, value is the epoch and revision
	 * varints) must have a sequence key of epoch, revision and id with an empty value. Example: id
	 * 7 at epoch 3, revision 0 needs the sequence key varint(3) varint(0) varint(7).
	 */
	private static void validateRetirementIdEntries(MemoryStack stack, long transaction, int byIdDatabase,
			int sequenceDatabase) throws IOException {
		PointerBuffer cursorHandle = stack.mallocPointer(1);
		LmdbUtil.E(LMDB.mdb_cursor_open(transaction, byIdDatabase, cursorHandle));
		long cursor = cursorHandle.get(0);
		try {
			MDBVal key = MDBVal.calloc(stack);
			MDBVal value = MDBVal.calloc(stack);
			MDBVal sequenceKey = MDBVal.calloc(stack);
			MDBVal sequenceValue = MDBVal.calloc(stack);
			// 27 bytes is room for three 9-byte varints.
			ByteBuffer sequenceBuffer = stack.malloc(27);
			int rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_FIRST);
			while (rc == 0) {
				ByteBuffer encodedId = key.mv_data().duplicate();
				long id = readCanonicalUnsigned(encodedId);
				ByteBuffer encodedRetirement = value.mv_data().duplicate();
				long epoch = readCanonicalUnsigned(encodedRetirement);
				long revision = readCanonicalUnsigned(encodedRetirement);
				if (id <= 0L || encodedId.hasRemaining() || epoch <= 0L || revision < 0L
						|| encodedRetirement.hasRemaining()) {
					throw new IOException("Malformed ValueStore retirement record");
				}
				sequenceBuffer.clear();
				Varint.writeUnsigned(sequenceBuffer, epoch);
				Varint.writeUnsigned(sequenceBuffer, revision);
				Varint.writeUnsigned(sequenceBuffer, id);
				sequenceKey.mv_data(sequenceBuffer.flip());
				int found = LMDB.mdb_get(transaction, sequenceDatabase, sequenceKey, sequenceValue);
				if (found == LMDB.MDB_NOTFOUND) {
					throw new IOException(
							"Retirement queue primary record has no matching sequence entry");
				}
				LmdbUtil.E(found);
				if (sequenceValue.mv_size() != 0L) {
					throw new IOException("Malformed ValueStore retirement sequence index record");
				}
				rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_NEXT);
			}
			if (rc != LMDB.MDB_NOTFOUND) {
				LmdbUtil.E(rc);
			}
		} finally {
			LMDB.mdb_cursor_close(cursor);
		}
	}

	/**
	 * Returns -1 for a null or non-numeric version, which callers compare against supported
	 * versions.
	 */
	private static int parseVersion(String version) {
		try {
			return version == null ? -1 : Integer.parseInt(version);
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	/**
	 * Checks both descriptors, requiring them unless the store is legacy, then fills in blank ones
	 * from the native sets. When a native list exists and a descriptor parses to a different set,
	 * that descriptor is replaced with the native set.
	 */
	private static void validateDescriptors(StoreProperties properties, Set<String> statements, Set<String> terms,
			boolean legacy, boolean statementManifest, boolean termManifest) {
		validateDescriptor("triple-indexes", properties.getTripleIndexes(), statements, !legacy, statementManifest);
		validateDescriptor("triple-term-indexes", properties.getTripleTermIndexes(), terms, !legacy, termManifest);
		// && binds before ||. Output is sorted through a TreeSet, so {spoc, posc} is written as
		// "posc,spoc".
		if (properties.getTripleIndexes() == null || properties.getTripleIndexes().isBlank()
				|| statementManifest
						&& !TripleIndex.parseIndexSpecList(properties.getTripleIndexes()).equals(
								statements)) {
			properties.setTripleIndexes(String.join(",", new TreeSet<>(statements)));
		}
		if (properties.getTripleTermIndexes() == null || properties.getTripleTermIndexes().isBlank()
				|| termManifest
						&& !TripleIndex.parseIndexSpecList(properties.getTripleTermIndexes())
								.equals(terms)) {
			properties.setTripleTermIndexes(String.join(",", new TreeSet<>(terms)));
		}
	}

	/**
	 * A blank descriptor fails only when required. Otherwise it must parse, its token count must
	 * equal its parsed size, and without a native list it must equal the actual set. Example:
	 * "spoc,spoc" parses to one spec but has two tokens and is rejected.
	 */
	private static void validateDescriptor(String key, String descriptor, Set<String> actual, boolean required,
			boolean nativeManifest) {
		if (descriptor == null || descriptor.isBlank()) {
			if (required) {
				throw new SailException("Missing persisted " + key + " descriptor for an existing native generation");
			}
			return;
		}
		Set<String> parsed;
		try {
			parsed = TripleIndex.parseIndexSpecList(descriptor);
		} catch (SailException invalid) {
			throw new SailException("Invalid persisted " + key + " descriptor", invalid);
		}
		if (parsed.size() != tokenCount(descriptor) || (!nativeManifest && !parsed.equals(actual))) {
			throw new SailException("Persisted " + key + " descriptor disagrees with native indexes");
		}
	}

	/**
	 * Splits on runs of commas, tabs and spaces: "spoc, posc" gives 2. A leading separator yields
	 * an empty first token, which is not counted.
	 */
	private static int tokenCount(String descriptor) {
		int tokens = 0;
		for (String token : descriptor.split("[,\\t ]+")) {
			if (!token.isEmpty()) {
				tokens++;
			}
		}
		return tokens;
	}

	/**
	 * Walks record contents during verify, using the store format resolved from the directory and
	 * properties to decode inline literals and to decide whether core-datatype literal IDs are
	 * allowed.
	 */
	private static final class RecordVerifier {

		private final LmdbStoreFormat format;

		/**
		 * Inline literals are enabled unless the property is exactly "false", so a null property
		 * also enables them.
		 */
		private RecordVerifier(File directory, StoreProperties properties) {
			LmdbStoreConfig codecConfig = new LmdbStoreConfig().setInlineLiterals(
					!"false".equals(properties.inlineLiterals));
			this.format = LmdbStoreFormat.resolve(directory, properties, codecConfig);
		}

		/**
		 * Walks every key in the values main database. Keys that open as named databases must
		 * appear in the catalog; all others are dictionary records checked by their leading tag.
		 */
		private void validateDictionary(MemoryStack stack, long transaction, int mainDatabase,
				Map<String, Integer> namedDatabases) throws IOException {
			PointerBuffer cursorHandle = stack.mallocPointer(1);
			LmdbUtil.E(LMDB.mdb_cursor_open(transaction, mainDatabase, cursorHandle));
			long cursor = cursorHandle.get(0);
			try {
				MDBVal key = MDBVal.calloc(stack);
				MDBVal value = MDBVal.calloc(stack);
				int rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_FIRST);
				while (rc == 0) {
					byte[] encodedKey = copy(key.mv_data());
					Integer namedDatabase = tryOpenCatalogEntry(stack, transaction, encodedKey);
					if (namedDatabase != null) {
						String name = decodeDatabaseName(encodedKey);
						if (!namedDatabases.containsKey(name)) {
							throw new IOException("Unrecognized named database in values environment: " + name);
						}
					} else {
						validateDictionaryEntry(stack, transaction, mainDatabase, encodedKey,
								copy(value.mv_data()));
					}
					rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_NEXT);
				}
				if (rc != LMDB.MDB_NOTFOUND) {
					LmdbUtil.E(rc);
				}
			} finally {
				LMDB.mdb_cursor_close(cursor);
			}
		}

		/**
		 * Dispatches on the first byte: value-tag reverse keys, ID keys, hash keys, collision keys
		 * and the allocation record each have a validator, and any other tag fails.
		 */
		private void validateDictionaryEntry(MemoryStack stack, long transaction, int mainDatabase, byte[] key,
				byte[] value) throws IOException {
			if (key.length == 0) {
				throw new IOException("Empty key in ValueStore main database");
			}
			switch (Byte.toUnsignedInt(key[0])) {
				case URI_VALUE:
				case LITERAL_VALUE:
				case BNODE_VALUE:
				case NAMESPACE_VALUE:
					validateReverseEntry(stack, transaction, mainDatabase, key, value);
					break;
				case ID_KEY:
					validateIdEntry(stack, transaction, mainDatabase, key, value);
					break;
				case HASH_KEY:
					validateHashEntry(stack, transaction, mainDatabase, key, value);
					break;
				case HASH_ID_KEY:
					validateHashIdEntry(stack, transaction, mainDatabase, key, value);
					break;
				// The allocation record has a one-byte key and a positive canonical varint value,
				// and it is rejected when the resolved format is legacy.
				case NEXT_ID_KEY:
					if (format.isLegacy()) {
						throw new IOException("Format-6 allocation metadata is present in a legacy ValueStore");
					}
					ByteBuffer allocation = ByteBuffer.wrap(value);
					if (key.length != 1 || readCanonicalUnsigned(allocation) <= 0L
							|| allocation.hasRemaining()) {
						throw new IOException("Malformed ValueStore allocation metadata");
					}
					break;
				default:
					throw new IOException("Unrecognized record in ValueStore main database");
			}
		}

		/**
		 * A short reverse key is the owner payload itself, and its value is an ID key. The owner
		 * record stored under that ID must equal these key bytes, which closes the loop from
		 * payload to ID and back.
		 */
		private void validateReverseEntry(MemoryStack stack, long transaction, int mainDatabase, byte[] key,
				byte[] value) throws IOException {
			if (key.length > MAX_SHORT_VALUE_KEY) {
				throw new IOException("Long ValueStore values must use hashed reverse keys");
			}
			long id = decodeIdValue(value);
			byte[] owner = getValue(transaction, mainDatabase, encodeId(id));
			if (owner == null || !Arrays.equals(owner, key)) {
				throw new IOException("ValueStore reverse mapping has no matching owner record");
			}
			validateOwnerPayload(stack, transaction, mainDatabase, id, owner, true);
		}

		/**
		 * Forward record from ID key to payload. requireLive is false, so a forward record without
		 * a reverse mapping still passes here.
		 */
		private void validateIdEntry(MemoryStack stack, long transaction, int mainDatabase, byte[] key, byte[] value)
				throws IOException {
			long id = decodeIdKey(key);
			validateOwnerPayload(stack, transaction, mainDatabase, id, value, false);
		}

		/**
		 * The key is the tag followed by a CRC32 varint. The owner must be longer than 16 bytes
		 * and hash to that value, or it would have used a short reverse key.
		 */
		private void validateHashEntry(MemoryStack stack, long transaction, int mainDatabase, byte[] key,
				byte[] value)
				throws IOException {
			ByteBuffer encoded = ByteBuffer.wrap(key);
			encoded.get();
			long expectedHash = readCanonicalUnsigned(encoded);
			if (encoded.hasRemaining()) {
				throw new IOException("Malformed ValueStore hash key");
			}
			long id = decodeIdValue(value);
			byte[] owner = getValue(transaction, mainDatabase, encodeId(id));
			if (owner == null || owner.length <= MAX_SHORT_VALUE_KEY || hash(owner) != expectedHash) {
				throw new IOException("ValueStore hash mapping has no matching owner record");
			}
			validateOwnerPayload(stack, transaction, mainDatabase, id, owner, true);
		}

		/**
		 * The key is the tag, the hash varint, then an ID_KEY byte and the id varint, the same
		 * bytes isLiveOwner builds from the owner key. The value must be empty.
		 */
		private void validateHashIdEntry(MemoryStack stack, long transaction, int mainDatabase, byte[] key,
				byte[] value) throws IOException {
			ByteBuffer encoded = ByteBuffer.wrap(key);
			encoded.get();
			long expectedHash = readCanonicalUnsigned(encoded);
			// hasRemaining is tested before get so a key that ends after the hash fails as
			// malformed.
			if (!encoded.hasRemaining() || encoded.get() != ID_KEY) {
				throw new IOException("Malformed ValueStore collision key");
			}
			long id = readCanonicalUnsigned(encoded);
			if (encoded.hasRemaining() || value.length != 0) {
				throw new IOException("Malformed ValueStore collision key");
			}
			byte[] owner = getValue(transaction, mainDatabase, encodeId(id));
			if (owner == null || owner.length <= MAX_SHORT_VALUE_KEY || hash(owner) != expectedHash) {
				throw new IOException("ValueStore collision key has no matching owner record");
			}
			validateOwnerPayload(stack, transaction, mainDatabase, id, owner, true);
		}

		/**
		 * Checks that an owner record's tag matches its ID type and that its payload parses,
		 * returning the forward dependency ID, or 0 when there is none. Type 0 maps to namespace,
		 * 1 to URI, 2 and 5 to literal and 3 to blank node. Type 5 also needs format support and a
		 * core datatype. With requireLive, the owner and any non-zero dependency must both have
		 * live reverse mappings.
		 */
		private long validateOwnerPayload(MemoryStack stack, long transaction, int mainDatabase, long id, byte[] data,
				boolean requireLive) throws IOException {
			int idType = ValueIds.getIdType(id);
			if (id <= 0L || ValueIds.referenceOrdinal(id) <= 0L
					|| idType == 5 && (!format.usesCoreDatatypeLiteralReferences()
							|| ValueIds.coreDatatypeOfCoreLiteral(id) == CoreDatatype.NONE)) {
				throw new IOException("Unsupported ValueStore owner ID " + id);
			}
			byte expectedType;
			switch (idType) {
				case 0:
					expectedType = NAMESPACE_VALUE;
					break;
				case 1:
					expectedType = URI_VALUE;
					break;
				case 2:
				case 5:
					expectedType = LITERAL_VALUE;
					break;
				case 3:
					expectedType = BNODE_VALUE;
					break;
				default:
					throw new IOException("Unexpected legacy ValueStore owner ID type " + idType);
			}
			if (data.length == 0 || data[0] != expectedType) {
				throw new IOException("ValueStore owner record type disagrees with its ID");
			}
			ByteBuffer payload = ByteBuffer.wrap(data);
			payload.get();
			long dependency = 0L;
			int dependencyType = -1;
			switch (expectedType) {
				case URI_VALUE:
					dependency = readCanonicalUnsigned(payload);
					dependencyType = 0;
					validateUtf8(payload, "URI local name");
					break;
				case LITERAL_VALUE:
					dependency = readCanonicalUnsigned(payload);
					dependencyType = 1;
					if (idType == 5) {
						validateCoreDatatype(stack, transaction, mainDatabase, id, dependency);
					}
					if (!payload.hasRemaining()) {
						throw new IOException("Truncated ValueStore literal record");
					}
					// Top two bits hold the direction and the low six the language length.
					// Example: 0x45 gives direction 1 and length 5. 0xC2 has direction 3, so the
					// low bits become direction 2 and the length is read as a varint that must
					// exceed 63.
					int directionAndLength = Byte.toUnsignedInt(payload.get());
					int direction = directionAndLength >>> 6;
					int languageLength = directionAndLength & 0x3f;
					if (direction == 3) {
						direction = languageLength;
						languageLength = Math.toIntExact(readCanonicalUnsigned(payload));
						if (languageLength <= 0x3f) {
							throw new IOException("Noncanonical extended language length in ValueStore literal");
						}
					}
					if (direction > 2 || languageLength > payload.remaining()) {
						throw new IOException("Malformed ValueStore literal language metadata");
					}
					// The slice limited to languageLength confines the UTF-8 check to the tag,
					// then the position skips past it so the rest is checked as the label.
					ByteBuffer language = payload.slice();
					language.limit(languageLength);
					validateUtf8(language, "literal language tag");
					payload.position(payload.position() + languageLength);
					validateUtf8(payload, "literal label");
					break;
				case BNODE_VALUE:
				case NAMESPACE_VALUE:
					validateUtf8(payload, expectedType == BNODE_VALUE ? "blank node identifier" : "namespace");
					break;
				default:
					throw new IOException("Unexpected ValueStore owner record type");
			}
			if (requireLive && !isLiveOwner(stack, transaction, mainDatabase, id, data)) {
				throw new IOException("ValueStore forward dependency has no live reverse mapping");
			}
			// A URI's dependency must have ID type 0 and a literal's type 1; blank nodes and
			// namespaces read no dependency and stay at 0.
			if (dependency != 0L && ValueIds.getIdType(dependency) != dependencyType) {
				throw new IOException("ValueStore owner has an invalid forward dependency");
			}
			if (requireLive && dependency != 0L) {
				byte[] dependencyData = getValue(transaction, mainDatabase, encodeId(dependency));
				if (dependencyData == null || !isLiveOwner(stack, transaction, mainDatabase, dependency,
						dependencyData)) {
					throw new IOException("ValueStore owner references a missing or retired dependency");
				}
			}
			return dependency;
		}

		/**
		 * For payloads of 16 bytes or fewer, the reverse key is the payload and must map back to
		 * this owner's ID key. Longer payloads are live if the hash key maps to this owner, or
		 * failing that, if a collision key of tag, hash and owner key exists.
		 */
		private boolean isLiveOwner(MemoryStack stack, long transaction, int mainDatabase, long id, byte[] data)
				throws IOException {
			stack.push();
			try {
				byte[] ownerKey = encodeId(id);
				if (data.length <= MAX_SHORT_VALUE_KEY) {
					byte[] reverse = getValue(transaction, mainDatabase, data);
					return Arrays.equals(ownerKey, reverse);
				}
				// 10 bytes is the tag plus up to 9 varint bytes, enough for any CRC32 value.
				ByteBuffer hashKey = stack.malloc(10);
				hashKey.put(HASH_KEY);
				Varint.writeUnsigned(hashKey, hash(data));
				byte[] reverse = getValue(transaction, mainDatabase, copy(hashKey.flip()));
				if (Arrays.equals(ownerKey, reverse)) {
					return true;
				}
				// Only the presence of the collision key matters; its value is not read.
				ByteBuffer collisionKey = stack.malloc(10 + ownerKey.length);
				collisionKey.put(HASH_ID_KEY);
				Varint.writeUnsigned(collisionKey, hash(data));
				collisionKey.put(ownerKey);
				return getValue(transaction, mainDatabase, copy(collisionKey.flip())) != null;
			} finally {
				stack.pop();
			}
		}

		/**
		 * Each contexts record maps a canonical varint context ID of at least 0 to a non-zero
		 * reference count, with no trailing bytes on either side. Non-zero contexts must be live
		 * resources.
		 */
		private void validateContexts(MemoryStack stack, long transaction, int contextDatabase, long valuesTxn,
				int valuesMain, int termCspoDatabase) throws IOException {
			if (contextDatabase < 0) {
				throw new IOException("Missing contexts database in legacy LmdbStore");
			}
			PointerBuffer cursorHandle = stack.mallocPointer(1);
			LmdbUtil.E(LMDB.mdb_cursor_open(transaction, contextDatabase, cursorHandle));
			long cursor = cursorHandle.get(0);
			try {
				MDBVal key = MDBVal.calloc(stack);
				MDBVal value = MDBVal.calloc(stack);
				int rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_FIRST);
				while (rc == 0) {
					ByteBuffer contextKey = key.mv_data().duplicate();
					long context = readCanonicalUnsigned(contextKey);
					ByteBuffer count = value.mv_data().duplicate();
					long references = readCanonicalUnsigned(count);
					if (context < 0L || references == 0L || contextKey.hasRemaining() || count.hasRemaining()) {
						throw new IOException("Malformed context reference record");
					}
					// Context 0 is not looked up in the dictionary.
					if (context != 0L) {
						validateResourceId(stack, valuesTxn, valuesMain, context, termCspoDatabase);
					}
					rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_NEXT);
				}
				if (rc != LMDB.MDB_NOTFOUND) {
					LmdbUtil.E(rc);
				}
			} finally {
				LMDB.mdb_cursor_close(cursor);
			}
		}

		/**
		 * Takes the first active index as the base, requires all indexes of this explicit or
		 * inferred side to hold the same count, then re-encodes each base quad for every index and
		 * looks it up. Equal counts plus every base row found everywhere means the indexes hold
		 * the same quads. Each quad is also checked against the dictionary and contexts.
		 */
		private void validateStatementIndexes(MemoryStack stack, long transaction, Map<String, Integer> databases,
				Set<String> indexes, long valuesTxn, int valuesMain, int contextsDatabase, int termCspoDatabase,
				int termSpocDatabase, boolean explicit) throws IOException {
			String base = indexes.iterator().next();
			Map<String, ByteBuffer> scratchKeys = new HashMap<>();
			Map<String, IndexKeyWriters.KeyWriter> writers = new HashMap<>();
			Map<String, Long> counts = new HashMap<>();
			for (String spec : indexes) {
				int database = databases.get(TripleIndex.nativeDatabaseName(spec, explicit));
				MDBStat stat = MDBStat.malloc(stack);
				LmdbUtil.E(LMDB.mdb_stat(transaction, database, stat));
				counts.put(spec, stat.ms_entries());
				writers.put(spec, IndexKeyWriters.forFieldSeq(spec));
				// 36 bytes is room for four 9-byte varints.
				scratchKeys.put(spec, stack.malloc(36));
			}
			long expectedCount = counts.get(base);
			for (Map.Entry<String, Long> entry : counts.entrySet()) {
				if (entry.getValue() != expectedCount) {
					throw new IOException("Statement index entry counts disagree for " + entry.getKey());
				}
			}

			int baseDatabase = databases.get(TripleIndex.nativeDatabaseName(base, explicit));
			PointerBuffer cursorHandle = stack.mallocPointer(1);
			LmdbUtil.E(LMDB.mdb_cursor_open(transaction, baseDatabase, cursorHandle));
			long cursor = cursorHandle.get(0);
			try {
				MDBVal key = MDBVal.calloc(stack);
				MDBVal value = MDBVal.calloc(stack);
				MDBVal lookupKey = MDBVal.calloc(stack);
				MDBVal lookupValue = MDBVal.calloc(stack);
				int rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_FIRST);
				while (rc == 0) {
					// decodeIndexKey also rejects any key whose encoding is not canonical.
					long[] quad = decodeIndexKey(base, key.mv_data());
					if (value.mv_size() != 0L) {
						throw new IOException("Unexpected statement index value payload");
					}
					validateStatementQuad(stack, transaction, valuesTxn, valuesMain, contextsDatabase,
							termCspoDatabase, termSpocDatabase, quad);
					for (String spec : indexes) {
						ByteBuffer encoded = scratchKeys.get(spec);
						encoded.clear();
						writers.get(spec).write(encoded, quad[0], quad[1], quad[2], quad[3], false);
						encoded.flip();
						lookupKey.mv_data(encoded);
						int target = databases.get(TripleIndex.nativeDatabaseName(spec, explicit));
						int found = LMDB.mdb_get(transaction, target, lookupKey, lookupValue);
						if (found != 0) {
							if (found != LMDB.MDB_NOTFOUND) {
								LmdbUtil.E(found);
							}
							throw new IOException("Statement indexes contain different quads");
						}
						if (lookupValue.mv_size() != 0L) {
							throw new IOException("Unexpected statement index value payload");
						}
					}
					rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_NEXT);
				}
				if (rc != LMDB.MDB_NOTFOUND) {
					LmdbUtil.E(rc);
				}
			} finally {
				LMDB.mdb_cursor_close(cursor);
			}
		}

		/**
		 * Subject must be a live URI or blank node, predicate a live URI, and object an inline
		 * literal, live value or live triple term. A non-zero context must be a live resource with
		 * a non-zero count in contexts.
		 */
		private void validateStatementQuad(MemoryStack stack, long triplesTxn, long valuesTxn, int valuesMain,
				int contextsDatabase, int termCspoDatabase, int termSpocDatabase, long[] quad) throws IOException {
			validateResourceId(stack, valuesTxn, valuesMain, quad[0], termCspoDatabase);
			validateUriId(stack, valuesTxn, valuesMain, quad[1]);
			validateObjectId(stack, valuesTxn, valuesMain, quad[2], termCspoDatabase, termSpocDatabase);
			long context = quad[3];
			if (context != 0L) {
				validateResourceId(stack, valuesTxn, valuesMain, context, termCspoDatabase);
				stack.push();
				try {
					// Contexts are keyed by the bare varint of the context ID, with no ID_KEY tag
					// in front.
					MDBVal key = MDBVal.calloc(stack).mv_data(stack.bytes(encodeUnsigned(context)));
					MDBVal value = MDBVal.calloc(stack);
					int rc = LMDB.mdb_get(triplesTxn, contextsDatabase, key, value);
					if (rc == LMDB.MDB_NOTFOUND) {
						throw new IOException("Statement context is missing from the contexts database");
					}
					LmdbUtil.E(rc);
					ByteBuffer references = value.mv_data().duplicate();
					if (readCanonicalUnsigned(references) == 0L || references.hasRemaining()) {
						throw new IOException("Malformed context reference record");
					}
				} finally {
					stack.pop();
				}
			}
		}

		/**
		 * Walks term-cspo, whose context field holds the owner ID, and looks each row up in every
		 * active term index. A row found in all of them is checked as live. A row found in exactly
		 * one must be a retained owner with a retirement hint, and any other count is a partial
		 * mapping.
		 */
		private void validateTermIndexes(MemoryStack stack, long transaction, Map<String, Integer> databases,
				Set<String> indexes, int valuesMain, Integer unusedDatabase, int termCspoDatabase,
				int termSpocDatabase) throws IOException {
			String base = "cspo";
			Map<String, ByteBuffer> scratchKeys = new HashMap<>();
			Map<String, IndexKeyWriters.KeyWriter> writers = new HashMap<>();
			Map<String, Long> counts = new HashMap<>();
			Map<String, Long> matchedCounts = new HashMap<>();
			for (String spec : indexes) {
				int database = databases.get(TripleIndex.nativeDatabaseName("term-" + spec, true));
				MDBStat stat = MDBStat.malloc(stack);
				LmdbUtil.E(LMDB.mdb_stat(transaction, database, stat));
				counts.put(spec, stat.ms_entries());
				matchedCounts.put(spec, 0L);
				writers.put(spec, IndexKeyWriters.forFieldSeq(spec));
				scratchKeys.put(spec, stack.malloc(36));
			}

			int baseDatabase = databases.get(TripleIndex.nativeDatabaseName("term-" + base, true));
			try (CollectionFactory hintCollections = new MapDb3CollectionFactory(
					RETIREMENT_HINT_SPILL_THRESHOLD)) {
				Set<Long> retirementHints = hintCollections.createSet();
				// -1 stands for no unused_ids database, which leaves the hint set empty.
				readTripleTermRetirementHints(stack, transaction, unusedDatabase == null ? -1 : unusedDatabase,
						retirementHints);
				PointerBuffer cursorHandle = stack.mallocPointer(1);
				LmdbUtil.E(LMDB.mdb_cursor_open(transaction, baseDatabase, cursorHandle));
				long cursor = cursorHandle.get(0);
				long previousOwner = 0L;
				try {
					MDBVal key = MDBVal.calloc(stack);
					MDBVal value = MDBVal.calloc(stack);
					MDBVal lookupKey = MDBVal.calloc(stack);
					MDBVal lookupValue = MDBVal.calloc(stack);
					int rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_FIRST);
					while (rc == 0) {
						long[] quad = decodeIndexKey(base, key.mv_data());
						long owner = quad[3];
						// Each owner must be a type-4 ID greater than the previous one, so no
						// owner appears in two rows.
						if (value.mv_size() != 0L || owner <= previousOwner || owner <= 0L
								|| ValueIds.getIdType(owner) != 4) {
							throw new IOException(
									"Malformed or duplicate triple-term owner index row");
						}
						previousOwner = owner;
						int presentIndexes = 0;
						for (String spec : indexes) {
							ByteBuffer encoded = scratchKeys.get(spec);
							encoded.clear();
							writers.get(spec).write(encoded, quad[0], quad[1], quad[2], quad[3], false);
							encoded.flip();
							lookupKey.mv_data(encoded);
							int target = databases.get(TripleIndex.nativeDatabaseName("term-" + spec, true));
							int found = LMDB.mdb_get(transaction, target, lookupKey, lookupValue);
							if (found == LMDB.MDB_NOTFOUND) {
								continue;
							}
							LmdbUtil.E(found);
							if (lookupValue.mv_size() != 0L) {
								throw new IOException("Unexpected triple-term index value payload");
							}
							presentIndexes++;
							matchedCounts.merge(spec, 1L, Math::addExact);
						}
						// Example with cspo, spoc and posc active: found in all three is active;
						// found only in cspo is retained; found in two is a partial mapping and
						// fails.
						if (presentIndexes == indexes.size()) {
							validateActiveTripleTerm(stack, transaction, valuesMain, quad, termCspoDatabase,
									termSpocDatabase);
						} else if (presentIndexes == 1) {
							if (!retirementHints.contains(owner)) {
								throw new IOException(
										"Retained triple-term row has no authoritative retirement marker");
							}
							validateRetainedTripleTerm(stack, transaction, valuesMain, quad, termCspoDatabase,
									retirementHints);
						} else {
							throw new IOException(
									"Triple-term forward indexes contain "
											+ "a partial owner mapping");
						}
						rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_NEXT);
					}
					if (rc != LMDB.MDB_NOTFOUND) {
						LmdbUtil.E(rc);
					}
				} finally {
					LMDB.mdb_cursor_close(cursor);
				}
				// Each index's total must equal the rows matched from the term-cspo walk. Example:
				// term-spoc holding 11 rows when only 10 matched means it has a row term-cspo
				// lacks.
				for (Map.Entry<String, Long> entry : counts.entrySet()) {
					if (!entry.getValue().equals(matchedCounts.get(entry.getKey()))) {
						throw new IOException(
								"Triple-term indexes contain extra or missing rows for " + entry.getKey());
					}
				}
			}
		}

		/**
		 * Each unused_ids key is a revision varint, an ID_KEY byte and an ID varint. IDs of types
		 * 0 through 4 are added to the hint set, and other types are skipped.
		 */
		private void readTripleTermRetirementHints(MemoryStack stack, long transaction, int unusedDatabase,
				Set<Long> retirementHints) throws IOException {
			if (unusedDatabase < 0) {
				return;
			}
			PointerBuffer cursorHandle = stack.mallocPointer(1);
			LmdbUtil.E(LMDB.mdb_cursor_open(transaction, unusedDatabase, cursorHandle));
			long cursor = cursorHandle.get(0);
			try {
				MDBVal key = MDBVal.calloc(stack);
				MDBVal value = MDBVal.calloc(stack);
				int rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_FIRST);
				while (rc == 0) {
					ByteBuffer composite = key.mv_data().duplicate();
					long revision = readCanonicalUnsigned(composite);
					if (revision < 0L || !composite.hasRemaining() || composite.get() != ID_KEY) {
						throw new IOException("Malformed ValueStore unused-ID marker");
					}
					long id = readCanonicalUnsigned(composite);
					if (id <= 0L || composite.hasRemaining()) {
						throw new IOException("Malformed ValueStore unused-ID marker");
					}
					int type = ValueIds.getIdType(id);
					if (type == 0 || type == 1 || type == 2 || type == 3 || type == 4) {
						retirementHints.add(id);
					}
					rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_NEXT);
				}
				if (rc != LMDB.MDB_NOTFOUND) {
					LmdbUtil.E(rc);
				}
			} finally {
				LMDB.mdb_cursor_close(cursor);
			}
		}

		/**
		 * Same component checks as a statement quad, minus the context.
		 */
		private void validateActiveTripleTerm(MemoryStack stack, long transaction, int valuesMain, long[] quad,
				int termCspoDatabase, int termSpocDatabase)
				throws IOException {
			validateResourceId(stack, transaction, valuesMain, quad[0], termCspoDatabase);
			validateUriId(stack, transaction, valuesMain, quad[1]);
			validateObjectId(stack, transaction, valuesMain, quad[2], termCspoDatabase, termSpocDatabase);
		}

		/**
		 * Components of a retained row may be retired, but a retired one must then carry a
		 * retirement hint.
		 */
		private void validateRetainedTripleTerm(MemoryStack stack, long transaction, int valuesMain, long[] quad,
				int termCspoDatabase, Set<Long> retirementHints)
				throws IOException {
			validateRetainedResourceId(stack, transaction, valuesMain, quad[0], retirementHints);
			validateRetainedUriId(stack, transaction, valuesMain, quad[1], retirementHints);
			validateRetainedObjectId(stack, transaction, valuesMain, quad[2], termCspoDatabase, retirementHints);
		}

		private void validateRetainedResourceId(MemoryStack stack, long transaction, int valuesMain, long id,
				Set<Long> retirementHints)
				throws IOException {
			int type = ValueIds.getIdType(id);
			if (id <= 0L || type != 1 && type != 3) {
				throw new IOException("Invalid RDF resource ID in retained triple-term row");
			}
			validateRetainedDictionaryId(stack, transaction, valuesMain, id, retirementHints);
		}

		private void validateRetainedUriId(MemoryStack stack, long transaction, int valuesMain, long id,
				Set<Long> retirementHints)
				throws IOException {
			if (id <= 0L || ValueIds.getIdType(id) != 1) {
				throw new IOException("Invalid predicate ID in retained triple-term row");
			}
			validateRetainedDictionaryId(stack, transaction, valuesMain, id, retirementHints);
		}

		/**
		 * A nested triple term only needs a term-cspo row here, while validateObjectId also
		 * requires the term-spoc mapping.
		 */
		private void validateRetainedObjectId(MemoryStack stack, long transaction, int valuesMain, long id,
				int termCspoDatabase, Set<Long> retirementHints) throws IOException {
			int type = ValueIds.getIdType(id);
			if (validateInlineLiteral(id)) {
				return;
			}
			if (type == 4) {
				if (!hasTripleTerm(transaction, termCspoDatabase, id)) {
					throw new IOException(
							"Retained triple-term references a missing child term row");
				}
			} else if (type == 1 || type == 3
					|| ValueIds.isLiteralReference(id)) {
				validateRetainedDictionaryId(stack, transaction, valuesMain, id, retirementHints);
			} else {
				throw new IOException("Invalid object ID in retained triple-term row");
			}
		}

		/**
		 * Parses the payload without a liveness check first to get its dependency. A live value
		 * then gets the full live check; a non-live value must be hinted, and its dependency is
		 * checked the same way recursively, following a literal to its datatype URI and that URI
		 * to its namespace.
		 */
		private void validateRetainedDictionaryId(MemoryStack stack, long transaction, int valuesMain, long id,
				Set<Long> retirementHints)
				throws IOException {
			byte[] data = getValue(transaction, valuesMain, encodeId(id));
			if (data == null) {
				throw new IOException("Retained triple-term references a missing value payload");
			}
			long dependency = validateOwnerPayload(stack, transaction, valuesMain, id, data, false);
			if (isLiveOwner(stack, transaction, valuesMain, id, data)) {
				validateOwnerPayload(stack, transaction, valuesMain, id, data, true);
				return;
			}
			if (!retirementHints.contains(id)) {
				throw new IOException(
						"Retained triple-term references a non-live value without a retirement marker");
			}
			if (dependency != 0L) {
				int dependencyType;
				// Only URIs (type 1) and literals (types 2 and 5) carry a dependency, needing
				// types 0 and 1 respectively.
				switch (ValueIds.getIdType(id)) {
					case 1:
						dependencyType = 0;
						break;
					case 2:
					case 5:
						dependencyType = 1;
						break;
					default:
						throw new IOException("Unexpected retained ValueStore dependency");
				}
				if (ValueIds.getIdType(dependency) != dependencyType) {
					throw new IOException("Retained ValueStore owner has an invalid dependency type");
				}
				validateRetainedDictionaryId(stack, transaction, valuesMain, dependency, retirementHints);
			}
		}

		/**
		 * Resources must be URIs (type 1) or blank nodes (type 3) with a live dictionary owner.
		 */
		private void validateResourceId(MemoryStack stack, long transaction, int mainDatabase, long id,
				int termCspoDatabase) throws IOException {
			int type = ValueIds.getIdType(id);
			if (id <= 0L || type != 1 && type != 3) {
				throw new IOException("Invalid RDF resource ID in legacy index");
			}
			validateLiveDictionaryId(stack, transaction, mainDatabase, id);
		}

		private void validateUriId(MemoryStack stack, long transaction, int mainDatabase, long id) throws IOException {
			if (id <= 0L || ValueIds.getIdType(id) != 1) {
				throw new IOException("Invalid predicate ID in legacy index");
			}
			validateLiveDictionaryId(stack, transaction, mainDatabase, id);
		}

		/**
		 * An inline literal is checked by round trip alone. A triple term (type 4) needs live
		 * term-cspo and term-spoc rows, and URIs, blank nodes and literal references need a live
		 * dictionary owner.
		 */
		private void validateObjectId(MemoryStack stack, long transaction, int mainDatabase, long id,
				int termCspoDatabase, int termSpocDatabase)
				throws IOException {
			int type = ValueIds.getIdType(id);
			if (validateInlineLiteral(id)) {
				return;
			}
			if (type == 4) {
				if (!hasLiveTripleTermMapping(stack, transaction, termCspoDatabase, termSpocDatabase, id)) {
					throw new IOException(
							"Live index references a missing or retired triple-term owner");
				}
			} else if (type == 1 || type == 3
					|| ValueIds.isLiteralReference(id)) {
				validateLiveDictionaryId(stack, transaction, mainDatabase, id);
			} else {
				throw new IOException("Invalid object ID in legacy index");
			}
		}

		/**
		 * Live means the forward record exists and isLiveOwner finds its reverse mapping.
		 */
		private void validateLiveDictionaryId(MemoryStack stack, long transaction, int mainDatabase, long id)
				throws IOException {
			byte[] data = getValue(transaction, mainDatabase, encodeId(id));
			if (data == null || !isLiveOwner(stack, transaction, mainDatabase, id, data)) {
				throw new IOException("Legacy index references a missing or retired ValueStore owner");
			}
		}

		/**
		 * Returns false for non-inlined IDs. An inlined ID must unpack and re-inline to the same
		 * ID under the resolved format, and -1 is rejected outright; an IllegalArgumentException
		 * during unpacking becomes an IOException.
		 */
		private boolean validateInlineLiteral(long id) throws IOException {
			if (!ValueIds.isInlined(id)) {
				return false;
			}
			try {
				if (id == -1L || format.tryInline(
						format.unpackLiteral(id, SimpleValueFactory.getInstance())) != id) {
					throw new IOException("Inline literal ID disagrees with the persisted codec capabilities");
				}
				return true;
			} catch (IllegalArgumentException invalid) {
				throw new IOException("Malformed inline literal ID", invalid);
			}
		}

		/**
		 * With no dependency, only string, langString and dirLangString literals pass. Otherwise
		 * the dependency must be a URI owner whose namespace owner plus local name spell the core
		 * datatype's IRI exactly.
		 */
		private void validateCoreDatatype(MemoryStack stack, long transaction, int mainDatabase, long owner,
				long dependency) throws IOException {
			CoreDatatype datatype = ValueIds.coreDatatypeOfCoreLiteral(owner);
			if (dependency == 0L) {
				if (datatype != CoreDatatype.XSD.STRING
						&& datatype != CoreDatatype.RDF.LANGSTRING
						&& datatype != CoreDatatype.RDF.DIRLANGSTRING) {
					throw new IOException("Core literal has no matching datatype dependency");
				}
				return;
			}
			byte[] iri = getValue(transaction, mainDatabase, encodeId(dependency));
			if (iri == null || iri.length == 0 || iri[0] != URI_VALUE) {
				throw new IOException("Core literal references a missing datatype owner");
			}
			// The slice starts after the tag. Reading the namespace varint advances it, so the
			// remaining bytes are the local name that is decoded below.
			ByteBuffer localName = ByteBuffer.wrap(iri, 1, iri.length - 1).slice();
			long namespaceId = readCanonicalUnsigned(localName);
			byte[] namespace = getValue(transaction, mainDatabase, encodeId(namespaceId));
			if (namespace == null || namespace.length == 0 || namespace[0] != NAMESPACE_VALUE) {
				throw new IOException("Core literal datatype references a missing namespace owner");
			}
			String datatypeIri = new String(namespace, 1, namespace.length - 1, StandardCharsets.UTF_8)
					+ StandardCharsets.UTF_8.decode(localName);
			if (!datatype.getIri().stringValue().equals(datatypeIri)) {
				throw new IOException("Core literal ID disagrees with its datatype payload");
			}
		}

		/**
		 * Seeks term-cspo to the first key at or after one whose context field is id and whose
		 * other fields are 0, and reports a match when that key's leading varint, the context
		 * field, equals id.
		 */
		private boolean hasTripleTerm(long transaction, int termCspoDatabase, long id) throws IOException {
			if (termCspoDatabase < 0) {
				return false;
			}
			try (MemoryStack stack = MemoryStack.stackPush()) {
				PointerBuffer cursorHandle = stack.mallocPointer(1);
				LmdbUtil.E(LMDB.mdb_cursor_open(transaction, termCspoDatabase, cursorHandle));
				long cursor = cursorHandle.get(0);
				try {
					ByteBuffer start = stack.malloc(36);
					IndexKeyWriters.forFieldSeq("cspo").write(start, 0L, 0L, 0L, id, false);
					start.flip();
					MDBVal key = MDBVal.calloc(stack).mv_data(start);
					MDBVal value = MDBVal.calloc(stack);
					int rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_SET_RANGE);
					if (rc == LMDB.MDB_NOTFOUND) {
						return false;
					}
					LmdbUtil.E(rc);
					ByteBuffer candidate = key.mv_data().duplicate();
					return readCanonicalUnsigned(candidate) == id;
				} finally {
					LMDB.mdb_cursor_close(cursor);
				}
			}
		}

		/**
		 * Finds the term-cspo row for this owner the same way as hasTripleTerm. The mapping is
		 * live only if that row has an empty value and term-spoc holds the same quad with an empty
		 * value.
		 */
		private boolean hasLiveTripleTermMapping(MemoryStack stack, long transaction, int termCspoDatabase,
				int termSpocDatabase,
				long id) throws IOException {
			if (termCspoDatabase < 0 || termSpocDatabase < 0) {
				return false;
			}
			stack.push();
			long cursor = 0L;
			try {
				PointerBuffer cursorHandle = stack.mallocPointer(1);
				LmdbUtil.E(LMDB.mdb_cursor_open(transaction, termCspoDatabase, cursorHandle));
				cursor = cursorHandle.get(0);
				ByteBuffer start = stack.malloc(36);
				IndexKeyWriters.forFieldSeq("cspo").write(start, 0L, 0L, 0L, id, false);
				MDBVal key = MDBVal.calloc(stack).mv_data(start.flip());
				MDBVal value = MDBVal.calloc(stack);
				int rc = LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_SET_RANGE);
				if (rc == LMDB.MDB_NOTFOUND) {
					return false;
				}
				LmdbUtil.E(rc);
				long[] quad = decodeIndexKey("cspo", key.mv_data());
				if (quad[3] != id) {
					return false;
				}
				if (value.mv_size() != 0L) {
					throw new IOException("Unexpected triple-term index value payload");
				}

				ByteBuffer spoc = stack.malloc(36);
				IndexKeyWriters.forFieldSeq("spoc").write(spoc, quad[0], quad[1], quad[2], quad[3], false);
				MDBVal spocKey = MDBVal.calloc(stack).mv_data(spoc.flip());
				MDBVal spocValue = MDBVal.calloc(stack);
				rc = LMDB.mdb_get(transaction, termSpocDatabase, spocKey, spocValue);
				if (rc == LMDB.MDB_NOTFOUND) {
					return false;
				}
				LmdbUtil.E(rc);
				if (spocValue.mv_size() != 0L) {
					throw new IOException("Unexpected triple-term index value payload");
				}
				return true;
			} finally {
				if (cursor != 0L) {
					LMDB.mdb_cursor_close(cursor);
				}
				stack.pop();
			}
		}
	}

	/**
	 * Reads one canonical varint per letter of the field sequence into s, p, o, c slots; "posc"
	 * fills quad[1], quad[2], quad[0] and quad[3] in that order. The quad is then re-encoded with
	 * the key writer and compared with the source, so any encoding the writer would not produce is
	 * rejected.
	 */
	private static long[] decodeIndexKey(String fieldSequence, ByteBuffer source) throws IOException {
		ByteBuffer encoded = source.duplicate();
		long[] quad = new long[4];
		for (int i = 0; i < fieldSequence.length(); i++) {
			long value = readCanonicalUnsigned(encoded);
			int field = switch (fieldSequence.charAt(i)) {
			case 's' -> 0;
			case 'p' -> 1;
			case 'o' -> 2;
			case 'c' -> 3;
			default -> throw new IOException("Invalid persisted field sequence");
			};
			quad[field] = value;
		}
		if (encoded.hasRemaining()) {
			throw new IOException("Trailing bytes in native index key");
		}
		ByteBuffer canonical = ByteBuffer.allocate(36);
		IndexKeyWriters.forFieldSeq(fieldSequence).write(canonical, quad[0], quad[1], quad[2], quad[3], false);
		canonical.flip();
		if (!canonical.equals(source.duplicate())) {
			throw new IOException("Noncanonical native index key");
		}
		return quad;
	}

	/**
	 * An ID key is ID_KEY followed by one canonical varint, at least 2 bytes in all, and must
	 * equal encodeId of the decoded value.
	 */
	private static long decodeIdKey(byte[] key) throws IOException {
		if (key.length < 2 || key[0] != ID_KEY) {
			throw new IOException("Malformed ValueStore ID key");
		}
		ByteBuffer encoded = ByteBuffer.wrap(key, 1, key.length - 1).slice();
		long id = readCanonicalUnsigned(encoded);
		if (encoded.hasRemaining() || !Arrays.equals(key, encodeId(id))) {
			throw new IOException("Noncanonical ValueStore ID key");
		}
		return id;
	}

	/**
	 * Reverse-mapping values use the same ID_KEY-tagged form as ID keys, so they decode
	 * identically.
	 */
	private static long decodeIdValue(byte[] value) throws IOException {
		return decodeIdKey(value);
	}

	/**
	 * Decodes one varint, then re-encodes the value and requires the same length and bytes. A
	 * padded encoding of the same value is therefore rejected, so equal values always have equal
	 * bytes on disk.
	 */
	private static long readCanonicalUnsigned(ByteBuffer encoded) throws IOException {
		try {
			int start = encoded.position();
			long value = Varint.readUnsigned(encoded);
			ByteBuffer canonical = ByteBuffer.allocate(9);
			Varint.writeUnsigned(canonical, value);
			if (canonical.position() != encoded.position() - start) {
				throw new IOException("Noncanonical varint in LMDB native metadata");
			}
			for (int i = 0; i < canonical.position(); i++) {
				if (canonical.get(i) != encoded.get(start + i)) {
					throw new IOException("Noncanonical varint in LMDB native metadata");
				}
			}
			return value;
		} catch (IllegalArgumentException | IndexOutOfBoundsException malformed) {
			throw new IOException("Malformed varint in LMDB native metadata", malformed);
		}
	}

	/**
	 * 10 bytes is the one-byte tag plus at most 9 varint bytes; the result is trimmed to the bytes
	 * written.
	 */
	private static byte[] encodeId(long id) {
		ByteBuffer encoded = ByteBuffer.allocate(10);
		encoded.put(ID_KEY);
		Varint.writeUnsigned(encoded, id);
		return Arrays.copyOf(encoded.array(), encoded.position());
	}

	private static byte[] encodeUnsigned(long value) {
		ByteBuffer encoded = ByteBuffer.allocate(9);
		Varint.writeUnsigned(encoded, value);
		return Arrays.copyOf(encoded.array(), encoded.position());
	}

	/**
	 * Returns null only for MDB_NOTFOUND, raises other codes, and copies the value out of LMDB's
	 * mapped memory.
	 */
	private static byte[] getValue(long transaction, int database, byte[] key) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBVal lookupKey = MDBVal.calloc(stack).mv_data(stack.bytes(key));
			MDBVal value = MDBVal.calloc(stack);
			int rc = LMDB.mdb_get(transaction, database, lookupKey, value);
			if (rc == LMDB.MDB_NOTFOUND) {
				return null;
			}
			LmdbUtil.E(rc);
			return copy(value.mv_data());
		}
	}

	/**
	 * Works on a duplicate, so the source buffer's position and limit stay unchanged.
	 */
	private static byte[] copy(ByteBuffer source) {
		ByteBuffer bytes = source.duplicate();
		byte[] copy = new byte[bytes.remaining()];
		bytes.get(copy);
		return copy;
	}

	/**
	 * CRC32 yields an unsigned 32-bit value, 0 to 4294967295, held in a long.
	 */
	private static long hash(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}

	/**
	 * A strict decoder reports malformed or unmappable input instead of replacing it, and decoding
	 * a duplicate leaves the caller's position unchanged.
	 */
	private static void validateUtf8(ByteBuffer encoded, String description) throws IOException {
		try {
			StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(encoded.duplicate());
		} catch (CharacterCodingException malformed) {
			throw new IOException("Malformed UTF-8 in ValueStore " + description, malformed);
		}
	}

	/**
	 * Checks only the next length bytes, failing as truncated when fewer remain.
	 */
	private static void validateUtf8(ByteBuffer encoded, String description, int length) throws IOException {
		if (length < 0 || length > encoded.remaining()) {
			throw new IOException("Truncated " + description + " in ValueStore");
		}
		ByteBuffer part = encoded.slice();
		part.limit(length);
		validateUtf8(part, description);
	}

	/**
	 * Accepts only bytes from 0x20 to 0x7e, so the US-ASCII decoding below is exact.
	 */
	private static String decodeDatabaseName(byte[] rawName) throws IOException {
		for (byte value : rawName) {
			int character = Byte.toUnsignedInt(value);
			if (character < DATABASE_NAME_MIN || character >= DATABASE_NAME_LIMIT) {
				throw new IOException("Unrecognized non-ASCII native database name: "
						+ printablePrefix(rawName));
			}
		}
		return new String(rawName, StandardCharsets.US_ASCII);
	}

	/**
	 * At most the first 24 bytes, with anything outside printable ASCII shown as '?', to keep
	 * error messages readable.
	 */
	private static String printablePrefix(byte[] raw) {
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < Math.min(raw.length, 24); i++) {
			int character = Byte.toUnsignedInt(raw[i]);
			value.append(character >= 0x20 && character <= 0x7e ? (char) character : '?');
		}
		return value.toString();
	}

	private static boolean containsZero(byte[] bytes) {
		for (byte value : bytes) {
			if (value == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 4! = 24 orderings; the first generated is "cops", the array's starting order.
	 */
	private static List<String> indexSpecs() {
		List<String> result = new ArrayList<>(24);
		char[] fields = { 'c', 'o', 'p', 's' };
		permute(fields, 0, result);
		return List.copyOf(result);
	}

	/**
	 * Swaps each remaining field into this position, recurses, then swaps back so the array is
	 * restored before the next choice.
	 */
	private static void permute(char[] fields, int position, List<String> result) {
		if (position == fields.length) {
			result.add(new String(fields));
			return;
		}
		for (int i = position; i < fields.length; i++) {
			char value = fields[position];
			fields[position] = fields[i];
			fields[i] = value;
			permute(fields, position + 1, result);
			value = fields[position];
			fields[position] = fields[i];
			fields[i] = value;
		}
	}
}
