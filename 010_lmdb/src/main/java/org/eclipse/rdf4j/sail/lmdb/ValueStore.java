package org.eclipse.rdf4j.sail.lmdb;

import static org.lwjgl.util.lmdb.LMDB.MDB_CREATE;
import static org.lwjgl.util.lmdb.LMDB.MDB_FIRST;
import static org.lwjgl.util.lmdb.LMDB.MDB_MAP_FULL;
import static org.lwjgl.util.lmdb.LMDB.MDB_NEXT;
import static org.lwjgl.util.lmdb.LMDB.MDB_NOTFOUND;
import static org.lwjgl.util.lmdb.LMDB.MDB_SET_RANGE;
import static org.lwjgl.util.lmdb.LMDB.MDB_SUCCESS;
import static org.lwjgl.util.lmdb.LMDB.mdb_cursor_close;
import static org.lwjgl.util.lmdb.LMDB.mdb_cursor_get;
import static org.lwjgl.util.lmdb.LMDB.mdb_cursor_open;
import static org.lwjgl.util.lmdb.LMDB.mdb_del;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_info;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_close;
import static org.lwjgl.util.lmdb.LMDB.mdb_get;
import static org.lwjgl.util.lmdb.LMDB.mdb_put;
import static org.lwjgl.util.lmdb.LMDB.mdb_strerror;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_abort;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_begin;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_commit;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.DelegatingValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbBNode;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbIRI;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbLiteral;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbTripleTerm;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;
import org.eclipse.rdf4j.sail.lmdb.valueoverlay.ValueStoreRecordView;
import org.eclipse.rdf4j.sail.lmdb.valueoverlay.ValueStoreRecordVisitor;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.lmdb.MDBEnvInfo;
import org.lwjgl.util.lmdb.MDBVal;

/**
 * The dictionary of a store: each IRI, blank node, literal (with the id of its datatype IRI), triple term and IRI
 * namespace gets a value id (see {@link ValueIds}). The LMDB database {@code values} holds the records of
 * {@link ValueStoreRecordCodec}: {@code idKey(id) -> data}, and back from the data to the id through
 * {@code data -> idKey(id)} for data of up to 16 bytes, else through {@code hashKey(crc32) -> idKey(first id)} and
 * {@code collisionKey(crc32, id) -> empty}; the next free ordinal is kept under {@code [NEXT_ID_KEY]}. Triple terms
 * are keyed by their parts in {@code triple_terms_spoc} (subject, predicate, object, id) and by id in
 * {@code triple_terms_cspo}. Literals that fit are inlined into their ids and have no record.
 * <p>
 * Ids that the store no longer uses are retired at the revision that published their last use
 * ({@link #recordPublicationRetiredIds}, kept by {@link RetiredValueIdStore}); once no open {@link ReadSnapshot} is
 * older than that revision, the next write transaction removes their records and keeps their ordinals in
 * {@code free_ids}, from where new values take them again. A retired id whose value is stored again is revived.
 */
public class ValueStore extends DelegatingValueFactory {

	private static final byte[] NEXT_ID_KEY = { ValueStoreRecordCodec.NEXT_ID_KEY };
	/** The gc_meta key of the 16-byte identity that cleanup spools are bound to. */
	private static final byte[] CLEANUP_IDENTITY_KEY = { 4 };

	private final long env;
	private final int dbi;
	private final int tripleTermsSpocDbi;
	private final int tripleTermsCspoDbi;
	private final LmdbStoreFormat format;
	private final TxnManager txnManager;
	private final MapGrowthPolicy growthPolicy = new MapGrowthPolicy(
			Math.max(1, Math.min(99, LmdbUtil.PERCENTAGE_FULL_TRIGGERS_RESIZE)) / 100.0);
	private final ValueStoreRevision revision = new ValueStoreRevision.Default(this);
	private final List<WriteOp> pendingOps = new ArrayList<>();
	private final RetiredValueIdStore retired = new RetiredValueIdStore();
	private final int freeIdsDbi;
	/** The identity of this dictionary, kept in {@code gc_meta}; a fresh bulk load takes a new one. */
	private byte[] cleanupIdentity;
	private final long startupTransactionId;
	private volatile boolean closed;
	private final Object hashesLock = new Object();
	private ValueStoreHashFile hashes;
	private long writeTxn;
	private Thread writer;
	private long nextOrdinal;
	private long committedNextOrdinal;
	private volatile long epochSequence;

	/** A record of the value environment, key and value as stored. */
	public record BulkRecord(byte[] key, byte[] value) {
	}

	/** Records in key order for a bulk append; null ends them. */
	@FunctionalInterface
	public interface BulkRecordSource {
		BulkRecord next() throws IOException;
	}

	/** Four-long tuples in key order for a bulk append; false ends them. */
	@FunctionalInterface
	public interface BulkLongQuadSource {
		boolean next(long[] target) throws IOException;
	}

	/** Pairs of id and hash for a bulk append of the hash cache; false ends them. */
	@FunctionalInterface
	public interface BulkHashSource {
		boolean next(long[] target) throws IOException;
	}

	/** The epoch of the ids that a reader saw; ids of an older epoch stay readable in every later one. */
	public record ValueEpoch(long sequence) {
	}

	public ValueStore(File dir, LmdbStoreConfig config, LmdbStoreFormat format) throws IOException {
		this(dir, config, format, false);
	}

	public ValueStore(File dir, StoreProperties properties, LmdbStoreConfig config, boolean create,
			java.util.concurrent.Executor cleanupExecutor, LmdbStoreFormat format, boolean bulk) throws IOException {
		this(dir, config, format, create && bulk);
	}

	/**
	 * Opens the environment; a new store gets the format fence of {@code gc_meta}, an existing one must agree with
	 * it, and each opening takes a new boot epoch for the retired ids.
	 */
	private ValueStore(File dir, LmdbStoreConfig config, LmdbStoreFormat format, boolean freshBulkLoad)
			throws IOException {
		super(SimpleValueFactory.getInstance());
		this.directory = dir;
		this.format = format;
		this.env = LmdbUtil.openEnvironment(dir, config.getValueDBSize(), 16, config.getForceSync());
		try {
			this.startupTransactionId = lastTransactionId();
			this.dbi = LmdbUtil.openDatabase(env, "values", MDB_CREATE);
			this.tripleTermsSpocDbi = LmdbUtil.openDatabase(env, "triple_terms_spoc", MDB_CREATE);
			this.tripleTermsCspoDbi = LmdbUtil.openDatabase(env, "triple_terms_cspo", MDB_CREATE);
			this.freeIdsDbi = LmdbUtil.openDatabase(env, "free_ids", MDB_CREATE);
			this.txnManager = new TxnManager(env);
			byte[] next = LmdbUtil.writeTransaction(env, (stack, txn) -> openRetirement(txn, freshBulkLoad));
			retired.syncAfterTransaction(env);
			this.nextOrdinal = next == null ? 1L : Varint.readUnsigned(ByteBuffer.wrap(next));
			this.committedNextOrdinal = nextOrdinal;
		} catch (IOException | RuntimeException e) {
			mdb_env_close(env);
			throw e;
		}
	}

	/** Checks or writes the format fence, opens the retired ids and reads the cleanup identity; gives the next id. */
	private byte[] openRetirement(long txn, boolean freshBulkLoad) throws IOException {
		byte[] next = get(txn, NEXT_ID_KEY);
		RetiredValueIdStore.validateMetadataSchema(txn, format, next == null);
		if (next == null && !format.isLegacy()) {
			// An existing fence is kept (NOOVERWRITE).
			RetiredValueIdStore.authorFormatFenceWithTransaction(txn, format);
		}
		retired.openWithTransaction(env, txn, freshBulkLoad);
		int meta = LmdbUtil.openDatabaseWithTxn(txn, "gc_meta", MDB_CREATE);
		cleanupIdentity = get(txn, meta, CLEANUP_IDENTITY_KEY);
		if (cleanupIdentity == null || freshBulkLoad) {
			UUID uuid = UUID.randomUUID();
			cleanupIdentity = ByteBuffer.allocate(16)
					.putLong(uuid.getMostSignificantBits())
					.putLong(uuid.getLeastSignificantBits())
					.array();
			LmdbUtil.E(rawPut(txn, meta, CLEANUP_IDENTITY_KEY, cleanupIdentity));
		}
		return next;
	}

	private long lastTransactionId() {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBEnvInfo info = MDBEnvInfo.malloc(stack);
			mdb_env_info(env, info);
			return info.me_last_txnid();
		}
	}

	public LmdbStoreFormat getFormat() {
		return format;
	}

	public boolean inlinesLiterals() {
		return format.inlinesLiterals();
	}

	public boolean usesCanonicalLanguageTags() {
		return format.usesCanonicalLanguageTags();
	}

	TxnManager getTxnManager() {
		return txnManager;
	}

	public ValueStoreRevision getRevision() {
		return revision;
	}

	/** The epoch of the last commit; values read now carry it in their lazy revision. */
	ValueEpoch currentEpoch() {
		return new ValueEpoch(epochSequence);
	}

	// ---- writing ----

	/**
	 * Starts the write transaction that new values go into; it first frees the retired ids that no open reader may
	 * see any more.
	 */
	public synchronized void startTransaction() throws IOException {
		if (writeTxn == 0L) {
			txnManager.growMap(growthPolicy, 0L, false);
			writeTxn = beginWriteTxn();
			writer = Thread.currentThread();
			if (retired.hasPending()) {
				long limit = oldestPinnedRevision();
				apply(txn -> freeRetiredIds(txn, limit));
			}
		}
	}

	public synchronized void commit() throws IOException {
		if (writeTxn != 0L) {
			long txn = writeTxn;
			writeTxn = 0L;
			pendingOps.clear();
			LmdbUtil.E(mdb_txn_commit(txn));
			retired.transactionCommitted();
			committedNextOrdinal = nextOrdinal;
			epochSequence++;
		}
	}

	public synchronized void rollback() {
		if (writeTxn != 0L) {
			mdb_txn_abort(writeTxn);
			writeTxn = 0L;
			pendingOps.clear();
			retired.transactionRolledBack();
			nextOrdinal = committedNextOrdinal;
		}
	}

	private long beginWriteTxn() throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer pp = stack.mallocPointer(1);
			LmdbUtil.E(mdb_txn_begin(env, 0L, 0, pp));
			return pp.get(0);
		}
	}

	/** A write of the write transaction, run again in a new one when the map had to grow. */
	@FunctionalInterface
	private interface WriteOp {
		int apply(long txn) throws IOException;
	}

	private void put(byte[] key, byte[] value) throws IOException {
		put(dbi, key, value);
	}

	private void put(int db, byte[] key, byte[] value) throws IOException {
		apply(txn -> rawPut(txn, db, key, value));
	}

	/**
	 * Runs a write in the write transaction; when the map is full the transaction is aborted, the map grown and the
	 * writes of the transaction run again.
	 */
	private void apply(WriteOp op) throws IOException {
		pendingOps.add(op);
		if (mapFull(op, writeTxn)) {
			mdb_txn_abort(writeTxn);
			writeTxn = 0L;
			retired.transactionRolledBack();
			txnManager.growMap(growthPolicy, LmdbUtil.mapSize(env), true);
			writeTxn = beginWriteTxn();
			for (WriteOp pending : pendingOps) {
				if (mapFull(pending, writeTxn)) {
					throw new IOException(mdb_strerror(MDB_MAP_FULL));
				}
			}
		}
	}

	private static boolean mapFull(WriteOp op, long txn) throws IOException {
		try {
			int rc = op.apply(txn);
			if (rc != MDB_MAP_FULL) {
				LmdbUtil.E(rc);
			}
			return rc == MDB_MAP_FULL;
		} catch (IOException e) {
			// The retired-id writes report a full map as an error.
			if (mdb_strerror(MDB_MAP_FULL).equals(e.getMessage())) {
				return true;
			}
			throw e;
		}
	}

	private int rawPut(long txn, int db, byte[] key, byte[] value) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBVal keyVal = MDBVal.malloc(stack).mv_data(stack.bytes(key));
			MDBVal dataVal = MDBVal.malloc(stack).mv_data(stack.bytes(value));
			return mdb_put(txn, db, keyVal, dataVal, 0);
		}
	}

	/**
	 * The id of a value, stored (with its namespace, datatype or parts) when it is new; the write transaction must
	 * have been started.
	 */
	public synchronized long storeValue(Value value) throws IOException {
		long id = inlinedOrOwnId(value);
		if (id != LmdbValue.UNKNOWN_ID) {
			return ValueIds.isInlined(id) ? id : revive(id);
		}
		if (value instanceof TripleTerm triple) {
			return tripleTermId(writeTxn, triple, true);
		}
		byte[] data = data(writeTxn, value, true);
		id = findId(writeTxn, data);
		if (id != LmdbValue.UNKNOWN_ID) {
			return revive(id);
		}
		long ordinal = allocateOrdinal();
		id = switch (value) {
		case IRI iri -> ValueIds.createId(ValueIds.T_URI, ordinal);
		case Literal literal -> format.referenceId(ValueIds.T_LITERAL, ordinal, literal.getCoreDatatype());
		default -> ValueIds.createId(ValueIds.T_BNODE, ordinal);
		};
		storeRecord(id, data);
		return id;
	}

	private long storeNamespace(String namespace) throws IOException {
		byte[] data = ValueStoreRecordCodec.namespaceData(namespace);
		long id = findId(writeTxn, data);
		if (id == LmdbValue.UNKNOWN_ID) {
			id = ValueIds.createId(ValueIds.T_NAMESPACE, allocateOrdinal());
			storeRecord(id, data);
			return id;
		}
		return revive(id);
	}

	private void storeRecord(long id, byte[] data) throws IOException {
		byte[] idKey = ValueStoreRecordCodec.idKey(id);
		put(idKey, data);
		if (data.length <= ValueStoreRecordCodec.MAX_INLINE_KEY_BYTES) {
			put(data, idKey);
		} else {
			long hash = ValueStoreRecordCodec.hash(data);
			if (get(writeTxn, ValueStoreRecordCodec.hashKey(hash)) == null) {
				put(ValueStoreRecordCodec.hashKey(hash), idKey);
			} else {
				put(ValueStoreRecordCodec.collisionKey(hash, id), new byte[0]);
			}
		}
		storeNextOrdinal();
	}

	private void storeNextOrdinal() throws IOException {
		ByteBuffer next = ByteBuffer.allocate(Varint.calcLengthUnsigned(nextOrdinal));
		Varint.writeUnsigned(next, nextOrdinal);
		put(NEXT_ID_KEY, next.array());
	}

	/**
	 * The id of a triple term, from the triple-term index {@code triple_terms_spoc} (keys subject, predicate,
	 * object, id); a new one is also indexed by id in {@code triple_terms_cspo} (keys id, subject, predicate,
	 * object).
	 */
	private long tripleTermId(long txn, TripleTerm triple, boolean create) throws IOException {
		long[] parts = new long[3];
		Value[] values = { triple.getSubject(), triple.getPredicate(), triple.getObject() };
		for (int i = 0; i < 3; i++) {
			parts[i] = create ? storeValue(values[i]) : idIn(txn, values[i]);
			if (parts[i] == LmdbValue.UNKNOWN_ID) {
				return LmdbValue.UNKNOWN_ID;
			}
		}
		byte[] prefix = varints(parts[0], parts[1], parts[2]);
		byte[] key = firstKeyWithPrefix(txn, tripleTermsSpocDbi, prefix);
		if (key != null) {
			long id = Varint.readUnsigned(ByteBuffer.wrap(key, prefix.length, key.length - prefix.length));
			return create ? revive(id) : id;
		}
		if (!create) {
			return LmdbValue.UNKNOWN_ID;
		}
		long id = ValueIds.createId(ValueIds.T_TRIPLE, allocateOrdinal());
		put(tripleTermsSpocDbi, varints(parts[0], parts[1], parts[2], id), new byte[0]);
		put(tripleTermsCspoDbi, varints(id, parts[0], parts[1], parts[2]), new byte[0]);
		storeNextOrdinal();
		return id;
	}

	/** The lowest freed ordinal, else a new one. */
	private long allocateOrdinal() throws IOException {
		byte[] free = firstKey(writeTxn, freeIdsDbi);
		if (free == null) {
			return nextOrdinal++;
		}
		apply(txn -> rawDelete(txn, freeIdsDbi, free));
		return Varint.readUnsigned(ByteBuffer.wrap(free));
	}

	/** A retired id that is stored again keeps its record: its retirement is removed. */
	private long revive(long id) throws IOException {
		if (retired.hasPending()) {
			boolean current;
			try (MemoryStack stack = MemoryStack.stackPush()) {
				current = retired.hasCurrentRetirement(stack, writeTxn, id);
			}
			if (current) {
				apply(txn -> {
					try (MemoryStack stack = MemoryStack.stackPush()) {
						retired.removeCurrentRetirements(stack, txn, List.of(id));
					}
					return MDB_SUCCESS;
				});
			}
		}
		return id;
	}

	private static int rawDelete(long txn, int db, byte[] key) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			return mdb_del(txn, db, MDBVal.malloc(stack).mv_data(stack.bytes(key)), null);
		}
	}

	// ---- retired ids ----

	/** Revisions of open read snapshots, with their number: ids retired after the oldest stay. */
	private final TreeMap<Long, Integer> pinnedRevisions = new TreeMap<>();

	/**
	 * Records ids that the publication of {@code revision} no longer uses; they are freed once no read snapshot
	 * older than {@code revision} is open. Runs in the open write transaction, else in one of its own.
	 */
	public synchronized void recordPublicationRetiredIds(List<Long> ids, long revision) throws IOException {
		List<Long> stored = ids.stream().filter(id -> !ValueIds.isInlined(id)).toList();
		if (stored.isEmpty()) {
			return;
		}
		boolean own = writeTxn == 0L;
		startTransaction();
		try {
			apply(txn -> {
				try (MemoryStack stack = MemoryStack.stackPush()) {
					retired.recordRetirements(stack, txn, stored, revision);
				}
				return MDB_SUCCESS;
			});
			if (own) {
				commit();
			}
		} catch (IOException | RuntimeException e) {
			if (own) {
				rollback();
			}
			throw e;
		}
	}

	private long oldestPinnedRevision() {
		synchronized (pinnedRevisions) {
			return pinnedRevisions.isEmpty() ? Long.MAX_VALUE : pinnedRevisions.firstKey();
		}
	}

	/**
	 * Frees the retired ids of revisions up to {@code limit} (and those of earlier openings): removes their records
	 * and keeps their ordinals for reuse.
	 */
	private int freeRetiredIds(long txn, long limit) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			RetiredValueIdStore.DrainBatch batch;
			do {
				batch = retired.pollDrainable(stack, txn, limit, 1024);
				for (long id : batch.ids) {
					freeId(txn, id);
				}
				retired.removeDrained(stack, txn, batch);
			} while (batch.moreRemaining);
		}
		return MDB_SUCCESS;
	}

	private void freeId(long txn, long id) throws IOException {
		byte[] idKey = ValueStoreRecordCodec.idKey(id);
		if (ValueIds.getIdType(id) == ValueIds.T_TRIPLE) {
			byte[] byId = firstKeyWithPrefix(txn, tripleTermsCspoDbi, varints(id));
			if (byId == null) {
				return;
			}
			int idLength = varints(id).length;
			ByteBuffer bb = ByteBuffer.wrap(byId, idLength, byId.length - idLength);
			long[] parts = { Varint.readUnsigned(bb), Varint.readUnsigned(bb), Varint.readUnsigned(bb) };
			LmdbUtil.E(rawDelete(txn, tripleTermsCspoDbi, byId));
			LmdbUtil.E(rawDelete(txn, tripleTermsSpocDbi, varints(parts[0], parts[1], parts[2], id)));
		} else {
			byte[] data = get(txn, idKey);
			if (data == null) {
				return;
			}
			LmdbUtil.E(rawDelete(txn, dbi, idKey));
			if (data.length <= ValueStoreRecordCodec.MAX_INLINE_KEY_BYTES) {
				LmdbUtil.E(rawDelete(txn, dbi, data));
			} else {
				long hash = ValueStoreRecordCodec.hash(data);
				byte[] hashKey = ValueStoreRecordCodec.hashKey(hash);
				if (Arrays.equals(get(txn, hashKey), idKey)) {
					// Another value of the same hash, if any, takes over the hash key.
					byte[] collisions = ValueStoreRecordCodec.collisionKey(hash, 0);
					byte[] next = firstKeyWithPrefix(txn, dbi, Arrays.copyOf(collisions, collisions.length - 2));
					if (next == null) {
						LmdbUtil.E(rawDelete(txn, dbi, hashKey));
					} else {
						LmdbUtil.E(rawPut(txn, dbi, hashKey,
								Arrays.copyOfRange(next, collisions.length - 2, next.length)));
						LmdbUtil.E(rawDelete(txn, dbi, next));
					}
				} else {
					LmdbUtil.E(rawDelete(txn, dbi, ValueStoreRecordCodec.collisionKey(hash, id)));
				}
			}
		}
		long ordinal = ValueIds.getIdType(id) == ValueIds.T_CORE_LITERAL ? ValueIds.getValue(id) >>> 6
				: ValueIds.getValue(id);
		LmdbUtil.E(rawPut(txn, freeIdsDbi, varints(ordinal), new byte[0]));
		storeHash(id, 0);
	}

	/**
	 * The committed values as a reader of a revision of the store sees them: from its opening until it is closed,
	 * ids retired after that revision keep their records. Its read transaction is opened on the first read; ids
	 * that are freed before are not used at that revision.
	 */
	public final class ReadSnapshot implements AutoCloseable {

		private final long revision;
		private TxnManager.Txn txn;
		private boolean closed;

		private ReadSnapshot(long revision) {
			this.revision = revision;
			synchronized (pinnedRevisions) {
				pinnedRevisions.merge(revision, 1, Integer::sum);
			}
		}

		private <T> T read(LmdbUtil.Transaction<T> reader) throws IOException {
			long stamp = txnManager.acquireReadBarrier();
			try (MemoryStack stack = MemoryStack.stackPush()) {
				TxnManager.Txn current;
				synchronized (pinnedRevisions) {
					if (closed) {
						throw new IOException("The value snapshot is closed");
					}
					if (txn == null) {
						txn = txnManager.createReadTxn();
					}
					current = txn;
				}
				current.ensureSnapshotValid();
				return reader.exec(stack, current.get());
			} finally {
				txnManager.lockManager().unlockRead(stamp);
			}
		}

		@Override
		public void close() {
			synchronized (pinnedRevisions) {
				if (closed) {
					return;
				}
				closed = true;
				pinnedRevisions.computeIfPresent(revision, (key, count) -> count == 1 ? null : count - 1);
			}
			if (txn != null) {
				txn.close();
			}
		}
	}

	/** A read snapshot of the committed values, for a reader of the store's {@code revision}. */
	public ReadSnapshot openReadSnapshot(long revision) throws IOException {
		return new ReadSnapshot(revision);
	}

	/** The id of a value in a read snapshot, or {@link LmdbValue#UNKNOWN_ID}. */
	public long getStatementId(ReadSnapshot snapshot, Value value) throws IOException {
		long id = inlinedOrOwnId(value);
		return id != LmdbValue.UNKNOWN_ID ? id : snapshot.read((stack, txn) -> idIn(txn, value));
	}

	/** The value of an id in a read snapshot; null when the snapshot holds no such id. */
	public LmdbValue getValue(ReadSnapshot snapshot, long id) throws IOException {
		LmdbValue value = getLazyValue(id);
		return ValueIds.isInlined(id) || snapshot.read((stack, txn) -> resolve(txn, id, value)) ? value : null;
	}

	/**
	 * The authority of cleanup work over the dictionary of this store ({@link #cleanupStoreIdentity()}): current
	 * until it or the store is closed.
	 */
	final class CleanupReservation implements AutoCloseable {

		private boolean closed;

		private CleanupReservation() {
		}

		boolean isCurrent() {
			synchronized (ValueStore.this) {
				return !closed && !ValueStore.this.closed;
			}
		}

		@Override
		public void close() {
			synchronized (ValueStore.this) {
				closed = true;
			}
		}
	}

	CleanupReservation reserveCleanupIdentity() throws IOException {
		return reserveCleanupIdentity(true);
	}

	/** Reserves the cleanup identity; a closed store refuses. */
	synchronized CleanupReservation reserveCleanupIdentity(boolean mayWait) throws IOException {
		if (closed) {
			throw new IOException("The value store is closed");
		}
		return new CleanupReservation();
	}

	/** Reserves the cleanup identity without waiting; null when the store is closed. */
	synchronized CleanupReservation tryReserveCleanupIdentity() {
		return closed ? null : new CleanupReservation();
	}

	/** Reserves the cleanup identity for the admitted writer {@code transaction}. */
	CleanupReservation reserveCleanupIdentityForWriter(WriterTransaction transaction) throws IOException {
		return reserveCleanupIdentity(false);
	}

	/** The 16 bytes that cleanup spools of this store are bound to. */
	byte[] cleanupStoreIdentity() {
		return cleanupIdentity.clone();
	}

	/** The last LMDB transaction of the value environment when it was opened, before this opening wrote. */
	long cleanupStartupTransactionId() {
		return startupTransactionId;
	}

	/** The last LMDB transaction of the value environment now; a spool written at close is bound to it. */
	long cleanupFinalTransactionId() {
		return lastTransactionId();
	}

	private static byte[] varints(long... values) {
		ByteBuffer bb = ByteBuffer.allocate(values.length * 9);
		Varint.writeListUnsigned(bb, values);
		return Arrays.copyOf(bb.array(), bb.position());
	}

	// ---- bulk generation (LmdbNativeBulkStore) ----

	/** The value directory, where the hash cache of a bulk generation goes. */
	private final File directory;
	private long bulkValues;
	private long bulkMapGrowths;
	private long bulkTransactionId;

	void beginBulkOwnership() throws IOException {
		startTransaction();
	}

	/** Appends the records of a bulk generation; the next ordinal follows the highest id appended. */
	void appendBulkRecords(BulkRecordSource source, int maxTransactionRecords, long maxTransactionBytes)
			throws IOException {
		int records = 0;
		long bytes = 0L;
		for (BulkRecord record = source.next(); record != null; record = source.next()) {
			if (record.key().length > 1 && record.key()[0] == ValueStoreRecordCodec.ID_KEY) {
				noteBulkId(Varint.readUnsigned(ByteBuffer.wrap(record.key(), 1, record.key().length - 1)));
			}
			bulkPut(dbi, record.key(), record.value());
			bytes += record.key().length + record.value().length;
			if (++records >= maxTransactionRecords || bytes >= maxTransactionBytes) {
				commit();
				startTransaction();
				records = 0;
				bytes = 0L;
			}
		}
	}

	private void bulkPut(int db, byte[] key, byte[] value) throws IOException {
		long size = LmdbUtil.mapSize(env);
		put(db, key, value);
		if (LmdbUtil.mapSize(env) != size) {
			bulkMapGrowths++;
		}
	}

	private void noteBulkId(long id) {
		bulkValues++;
		long ordinal = ValueIds.getIdType(id) == ValueIds.T_CORE_LITERAL ? ValueIds.getValue(id) >>> 6
				: ValueIds.getValue(id);
		nextOrdinal = Math.max(nextOrdinal, ordinal + 1);
	}

	void completeBulkInitialization(LmdbStoreConfig config) throws IOException {
		storeNextOrdinal();
		commit();
		startTransaction();
	}

	/** Keeps the reference count of each value (idKey(id) -> varint count) in the database {@code refcounts}. */
	void appendBulkReferenceCounts(BulkRecordSource source, int maxTransactionRecords, long maxTransactionBytes)
			throws IOException {
		int refcounts = LmdbUtil.openDatabaseWithTxn(writeTxn, "refcounts", MDB_CREATE);
		int records = 0;
		long bytes = 0L;
		for (BulkRecord record = source.next(); record != null; record = source.next()) {
			bulkPut(refcounts, record.key(), record.value());
			bytes += record.key().length + record.value().length;
			if (++records >= maxTransactionRecords || bytes >= maxTransactionBytes) {
				commit();
				startTransaction();
				records = 0;
				bytes = 0L;
			}
		}
	}

	/** Stores triple terms given as (s, p, o, id) in both triple-term databases. */
	void appendBulkTripleTerms(BulkLongQuadSource source, int maxTransactionRecords) throws IOException {
		long[] term = new long[4];
		int records = 0;
		while (source.next(term)) {
			noteBulkId(term[3]);
			bulkPut(tripleTermsSpocDbi, varints(term[0], term[1], term[2], term[3]), new byte[0]);
			bulkPut(tripleTermsCspoDbi, varints(term[3], term[0], term[1], term[2]), new byte[0]);
			if (++records >= maxTransactionRecords) {
				commit();
				startTransaction();
				records = 0;
			}
		}
		storeNextOrdinal();
	}

	long appendBulkTripleTermIndex(String specification, BulkLongQuadSource source, int maxTransactionRecords)
			throws IOException {
		return appendBulkTripleTermIndex(specification, source, maxTransactionRecords, Long.MAX_VALUE);
	}

	/**
	 * Appends one triple-term index run: spoc tuples are (s, p, o, id), cspo tuples (id, s, p, o); runs of other
	 * orders are only counted, as this store keeps these two. Gives the number of entries.
	 */
	long appendBulkTripleTermIndex(String specification, BulkLongQuadSource source, int maxTransactionRecords,
			long maxTransactionBytes) throws IOException {
		int db = "spoc".equals(specification) ? tripleTermsSpocDbi
				: "cspo".equals(specification) ? tripleTermsCspoDbi : -1;
		long[] tuple = new long[4];
		long count = 0L;
		int records = 0;
		while (source.next(tuple)) {
			count++;
			if (db == -1) {
				continue;
			}
			if (db == tripleTermsSpocDbi) {
				noteBulkId(tuple[3]);
			}
			bulkPut(db, varints(tuple[0], tuple[1], tuple[2], tuple[3]), new byte[0]);
			if (++records >= maxTransactionRecords) {
				commit();
				startTransaction();
				records = 0;
			}
		}
		storeNextOrdinal();
		return count;
	}

	/** Writes the hash of each value into the hash cache {@code hashes.dat} of the value directory. */
	void appendBulkHashes(BulkHashSource source) throws IOException {
		// The file is shared with the hashes of prepared values, and closes with the store.
		ValueStoreHashFile hashes = hashes();
		long[] pair = new long[2];
		while (source.next(pair)) {
			hashes.put(pair[0], (int) pair[1]);
		}
		hashes.force();
	}

	long getBulkMapGrowthCount() {
		return bulkMapGrowths;
	}

	long bulkStoredValueCount() {
		return bulkValues;
	}

	/** Grows the map so that the given number of further values of up to the given size, or the minimum, fits. */
	void reserveBulkCompletionCapacity(long additionalValues, long additionalStatements, long minimumBytes,
			LmdbStoreConfig config, long maximumCanonicalBytes, int maximumTermDepth) throws IOException {
		long projected = Math.multiplyExact(additionalValues, Math.addExact(2L * maximumCanonicalBytes, 64L));
		long needed = Math.max(minimumBytes - LmdbUtil.usedBytes(env), projected);
		if (needed > 0L) {
			commit();
			txnManager.growMap(growthPolicy, needed, true);
			bulkMapGrowths++;
			startTransaction();
		}
	}

	/** Commits the generation; its LMDB transaction id binds the prepared store to this load. */
	void completeValidatedBulkGeneration(byte[] generation, LmdbStoreConfig config, long tripleTransactionId)
			throws IOException {
		startTransaction();
		storeNextOrdinal();
		bulkTransactionId = org.lwjgl.util.lmdb.LMDB.mdb_txn_id(writeTxn);
		commit();
	}

	long validatedBulkTransactionId() {
		return bulkTransactionId;
	}

	// ---- reading ----

	/**
	 * The id of a value, or {@link LmdbValue#UNKNOWN_ID} when the store does not hold it: the thread of the open write
	 * transaction sees its own new values, other threads the last commit.
	 */
	public long getId(Value value) throws IOException {
		long id = inlinedOrOwnId(value);
		if (id != LmdbValue.UNKNOWN_ID) {
			return id;
		}
		synchronized (this) {
			if (writeTxn != 0L && writer == Thread.currentThread()) {
				return idIn(writeTxn, value);
			}
		}
		return read((stack, txn) -> idIn(txn, value));
	}

	/** A value that reads its data from the store when first used. */
	public LmdbValue getLazyValue(long id) {
		return getLazyValue(id, 0);
	}

	/** A value for an id met at the given positions ({@link ValuePosition}); its revision carries the mask. */
	public LmdbValue getLazyValue(long id, int position) {
		ValuePosition.validateMask(position);
		if (ValueIds.isInlined(id)) {
			Literal literal = format.unpackLiteral(id, this);
			return new LmdbLiteral(revision, literal.getLabel(), literal.getDatatype(), id);
		}
		ValueStoreRevision lazy = new ValueStoreRevision.Lazy(revision, currentEpoch(), position);
		return switch (ValueIds.getIdType(id)) {
		case ValueIds.T_URI -> new LmdbIRI(lazy, id);
		case ValueIds.T_BNODE -> new LmdbBNode(lazy, id);
		case ValueIds.T_TRIPLE -> new LmdbTripleTerm(lazy, id);
		default -> new LmdbLiteral(lazy, id);
		};
	}

	/** The epoch that look-ups of ids by value see now. */
	public ValueEpoch valueLookupScope() throws IOException {
		return currentEpoch();
	}

	/** Reads a record in place, from its native address and size, while its transaction is open. */
	@FunctionalInterface
	public interface DataReader<R> {
		R read(long address, int size) throws IOException;
	}

	/**
	 * Reads the data record of an id: a committed one in place through {@code reader}, else one that the open write
	 * transaction of this thread holds through {@code uncommitted}; null when there is none.
	 */
	public <R> R withData(long id, DataReader<R> reader, ValueStoreRecordVisitor<R> uncommitted) throws IOException {
		byte[] idKey = ValueStoreRecordCodec.idKey(id);
		boolean[] found = new boolean[1];
		R result = read((stack, txn) -> {
			MDBVal keyVal = MDBVal.malloc(stack).mv_data(stack.bytes(idKey));
			MDBVal dataVal = MDBVal.malloc(stack);
			int rc = mdb_get(txn, dbi, keyVal, dataVal);
			if (rc == MDB_NOTFOUND) {
				return null;
			}
			LmdbUtil.E(rc);
			found[0] = true;
			return reader.read(MemoryUtil.memAddress(dataVal.mv_data()), (int) dataVal.mv_size());
		});
		if (found[0]) {
			return result;
		}
		byte[] data;
		synchronized (this) {
			data = writeTxn != 0L && writer == Thread.currentThread() ? get(writeTxn, idKey) : null;
		}
		ValueStoreRecordView record = data == null ? null : ValueStoreRecordView.takeOwnership(data);
		return record == null ? null : uncommitted.visit(record);
	}

	/**
	 * Writes the datatype id of each literal id of a range, -1 where the store holds no literal record for it (an
	 * inlined literal, say); gives the number of entries written.
	 */
	public int literalDatatypeIds(long[] ids, int offset, int length, long[] target, int targetOffset)
			throws IOException {
		Objects.checkFromIndexSize(offset, length, ids.length);
		Objects.checkFromIndexSize(targetOffset, length, target.length);
		return read((stack, txn) -> {
			for (int i = 0; i < length; i++) {
				long id = ids[offset + i];
				byte[] data = ValueIds.isInlined(id) ? null : get(txn, ValueStoreRecordCodec.idKey(id));
				target[targetOffset + i] = data != null && data.length > 1
						&& data[0] == ValueStoreRecordCodec.LITERAL_VALUE
								? Varint.readUnsigned(ByteBuffer.wrap(data, 1, data.length - 1))
								: -1L;
			}
			return length;
		});
	}

	/** The value of an id, read now; null when the store holds no such id. */
	public LmdbValue getValue(long id) throws IOException {
		LmdbValue value = getLazyValue(id);
		return ValueIds.isInlined(id) || resolveValue(id, value) ? value : null;
	}

	boolean resolveValue(long id, LmdbValue value) {
		try {
			synchronized (this) {
				if (writeTxn != 0L && writer == Thread.currentThread()) {
					return resolve(writeTxn, id, value);
				}
			}
			return read((stack, txn) -> resolve(txn, id, value));
		} catch (IOException e) {
			throw new SailException(e);
		}
	}

	/**
	 * Resolves {@code values[order[0]]} to {@code values[order[count - 1]]} in one read transaction; the writing
	 * thread, and a value that is not found, go through each value's own {@code init()}.
	 */
	void resolveValues(LmdbValue[] values, int[] order, int count) {
		boolean writes;
		synchronized (this) {
			writes = writeTxn != 0L && writer == Thread.currentThread();
		}
		if (!writes) {
			try {
				read((stack, txn) -> {
					for (int i = 0; i < count; i++) {
						LmdbValue value = values[order[i]];
						if (!value.isInitialized()) {
							resolve(txn, value.getInternalID(), value);
						}
					}
					return null;
				});
			} catch (IOException e) {
				throw new SailException(e);
			}
		}
		for (int i = 0; i < count; i++) {
			values[order[i]].init();
		}
	}

	// ---- resolution scopes ----

	/** Open reservations per epoch sequence: retained readers read the ids of reserved epochs. */
	private final TreeMap<Long, Integer> reservedEpochs = new TreeMap<>();
	/** For each retained reader, an epoch that its snapshot is at least as new as. */
	private final Map<TxnManager.Txn, Long> retainedEpochs = Collections.synchronizedMap(new WeakHashMap<>());
	private final Set<ValueResolutionScope> openScopes = ConcurrentHashMap.newKeySet();

	/** A retained reader whose snapshot is as new as the id epoch of a value does not find it. */
	static final class MissingRetainedValueException extends IOException {

		MissingRetainedValueException(long id) {
			super("Value " + id + " is missing from a retained reader");
		}
	}

	/** Keeps an epoch reserved until it is closed. */
	final class EpochReservation implements AutoCloseable {

		private final long sequence;
		private boolean closed;

		private EpochReservation(long sequence) {
			this.sequence = sequence;
		}

		@Override
		public void close() {
			synchronized (reservedEpochs) {
				if (!closed) {
					closed = true;
					reservedEpochs.computeIfPresent(sequence, (key, count) -> count == 1 ? null : count - 1);
				}
			}
		}
	}

	EpochReservation reserveValueEpoch(ValueStoreRevision.Lazy revision) {
		return reserve(revision.idEpoch());
	}

	private EpochReservation reserve(ValueEpoch epoch) {
		synchronized (reservedEpochs) {
			reservedEpochs.merge(epoch.sequence(), 1, Integer::sum);
			return new EpochReservation(epoch.sequence());
		}
	}

	/** A scope in which the values read from now on are resolved through retained readers. */
	ValueResolutionScope openValueResolutionScope() {
		ValueEpoch anchor = currentEpoch();
		ValueResolutionScope scope = new ValueResolutionScope(this, anchor, reserve(anchor));
		openScopes.add(scope);
		return scope;
	}

	/** The same, for the values of a query result. */
	ValueResolutionScope openResultValueResolutionScope() {
		return openValueResolutionScope();
	}

	void resolutionScopeClosed(ValueResolutionScope scope) {
		openScopes.remove(scope);
	}

	/**
	 * A read transaction for a scope to keep; null when the epoch of {@code revision} is not reserved, or when this
	 * thread writes, as only its write transaction sees its new values. The caller holds a read barrier.
	 */
	TxnManager.Txn tryRetainValueReader(ValueStoreRevision.Lazy revision) throws IOException {
		if (writeTxn != 0L && writer == Thread.currentThread()) {
			return null;
		}
		synchronized (reservedEpochs) {
			if (reservedEpochs.isEmpty() || reservedEpochs.firstKey() > revision.idEpoch().sequence()) {
				return null;
			}
		}
		long epoch = epochSequence;
		TxnManager.Txn txn = txnManager.createReadTxn();
		retainedEpochs.put(txn, epoch);
		return txn;
	}

	/** True when the snapshot of {@code txn} holds every id of the epoch of {@code revision}. */
	boolean retainedReaderCompatible(TxnManager.Txn txn, ValueStoreRevision.Lazy revision) {
		Long seen = retainedEpochs.get(txn);
		if (seen != null && seen >= revision.idEpoch().sequence()) {
			return true;
		}
		// The caller refreshes the reader next, to a snapshot at least as new as the epoch now.
		retainedEpochs.put(txn, epochSequence);
		return false;
	}

	/**
	 * Resolves a value through a retained reader: false when its snapshot is older than the epoch of the id, a
	 * {@link MissingRetainedValueException} when it should hold the value but does not.
	 */
	boolean resolveWithRetainedReader(TxnManager.Txn txn, long id, LmdbValue value,
			ValueStoreRevision.Lazy revision) throws IOException {
		if (resolve(txn.get(), id, value)) {
			return true;
		}
		if (retainedReaderCompatible(txn, revision)) {
			throw new MissingRetainedValueException(id);
		}
		return false;
	}

	/** The hash that the hash cache {@code hashes.dat} holds for the value of {@code id}; 0 when none. */
	int storedHash(long id) {
		try {
			return cachesHash(id) ? hashes().get(id) : 0;
		} catch (IOException e) {
			throw new SailException(e);
		}
	}

	void storeHash(long id, int hash) {
		try {
			if (cachesHash(id)) {
				hashes().put(id, hash);
			}
		} catch (IOException e) {
			throw new SailException(e);
		}
	}

	/** Only committed dictionary ids: those of a transaction that is rolled back are handed out again. */
	private boolean cachesHash(long id) {
		return !ValueIds.isInlined(id) && ValueIds.getValue(id) < committedNextOrdinal;
	}

	private ValueStoreHashFile hashes() throws IOException {
		synchronized (hashesLock) {
			if (hashes == null) {
				hashes = new ValueStoreHashFile(directory);
			}
			return hashes;
		}
	}

	/** An externally owned prepared value is decoded now, through {@code revision}, while its readers can. */
	void protectPreparedDecodeCapability(PreparedLmdbValue.Prepared value, ValueStoreRevision revision) {
		value.init();
	}

	// ---- records ----

	private <T> T read(LmdbUtil.Transaction<T> reader) throws IOException {
		long stamp = txnManager.acquireReadBarrier();
		try {
			return LmdbUtil.readTransaction(env, reader);
		} finally {
			txnManager.lockManager().unlockRead(stamp);
		}
	}

	private long inlinedOrOwnId(Value value) {
		if (value instanceof LmdbValue lmdbValue && lmdbValue.getValueStoreRevision() != null
				&& lmdbValue.getValueStoreRevision().getValueStore() == this
				&& lmdbValue.getInternalID() != LmdbValue.UNKNOWN_ID) {
			return lmdbValue.getInternalID();
		}
		if (value instanceof Literal literal) {
			long id = format.tryInline(literal);
			if (id != -1L) {
				return id;
			}
		}
		return LmdbValue.UNKNOWN_ID;
	}

	/** The record of a value; null when a part it refers to is not stored and {@code create} is false. */
	private byte[] data(long txn, Value value, boolean create) throws IOException {
		switch (value) {
		case IRI iri -> {
			String namespace = IriStorageEncoding.namespace(iri, format);
			byte[] nsData = ValueStoreRecordCodec.namespaceData(namespace);
			long nsId = create ? storeNamespace(namespace) : findId(txn, nsData);
			return nsId == LmdbValue.UNKNOWN_ID ? null : ValueStoreRecordCodec.iriData(iri, nsId, format);
		}
		case BNode bnode -> {
			return ValueStoreRecordCodec.bnodeData(bnode);
		}
		case Literal literal -> {
			long datatypeId = create ? storeValue(literal.getDatatype()) : idIn(txn, literal.getDatatype());
			if (datatypeId == LmdbValue.UNKNOWN_ID) {
				return null;
			}
			return ValueStoreRecordCodec.literalData(literal, datatypeId, format.usesCanonicalLanguageTags());
		}
		default -> throw new IllegalArgumentException("Unknown value " + value);
		}
	}

	private long idIn(long txn, Value value) throws IOException {
		long id = inlinedOrOwnId(value);
		if (id != LmdbValue.UNKNOWN_ID) {
			return id;
		}
		if (value instanceof TripleTerm triple) {
			return tripleTermId(txn, triple, false);
		}
		byte[] data = data(txn, value, false);
		return data == null ? LmdbValue.UNKNOWN_ID : findId(txn, data);
	}

	private long findId(long txn, byte[] data) throws IOException {
		if (data.length <= ValueStoreRecordCodec.MAX_INLINE_KEY_BYTES) {
			byte[] idKey = get(txn, data);
			return idKey == null ? LmdbValue.UNKNOWN_ID : idOfKey(idKey, 0);
		}
		long hash = ValueStoreRecordCodec.hash(data);
		byte[] first = get(txn, ValueStoreRecordCodec.hashKey(hash));
		if (first == null) {
			return LmdbValue.UNKNOWN_ID;
		}
		long id = idOfKey(first, 0);
		if (Arrays.equals(get(txn, first), data)) {
			return id;
		}
		byte[] prefix = Arrays.copyOf(ValueStoreRecordCodec.collisionKey(hash, 0),
				ValueStoreRecordCodec.collisionKey(hash, 0).length - 2);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer pp = stack.mallocPointer(1);
			LmdbUtil.E(mdb_cursor_open(txn, dbi, pp));
			long cursor = pp.get(0);
			try {
				MDBVal keyVal = MDBVal.malloc(stack).mv_data(stack.bytes(prefix));
				MDBVal dataVal = MDBVal.malloc(stack);
				int rc = mdb_cursor_get(cursor, keyVal, dataVal, MDB_SET_RANGE);
				while (rc == MDB_SUCCESS) {
					byte[] key = bytes(keyVal.mv_data());
					if (key.length < prefix.length || !Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length)) {
						break;
					}
					byte[] idKey = Arrays.copyOfRange(key, prefix.length, key.length);
					if (Arrays.equals(get(txn, idKey), data)) {
						return idOfKey(idKey, 0);
					}
					rc = mdb_cursor_get(cursor, keyVal, dataVal, MDB_NEXT);
				}
				if (rc != MDB_NOTFOUND && rc != MDB_SUCCESS) {
					LmdbUtil.E(rc);
				}
			} finally {
				mdb_cursor_close(cursor);
			}
		}
		return LmdbValue.UNKNOWN_ID;
	}

	/** The first key of a database, or null when it is empty. */
	private byte[] firstKey(long txn, int db) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer pp = stack.mallocPointer(1);
			LmdbUtil.E(mdb_cursor_open(txn, db, pp));
			long cursor = pp.get(0);
			try {
				MDBVal keyVal = MDBVal.malloc(stack);
				MDBVal dataVal = MDBVal.malloc(stack);
				return LmdbUtil.E(mdb_cursor_get(cursor, keyVal, dataVal, MDB_FIRST)) == MDB_SUCCESS
						? bytes(keyVal.mv_data())
						: null;
			} finally {
				mdb_cursor_close(cursor);
			}
		}
	}

	/** The first key of a database that starts with {@code prefix}, or null. */
	private byte[] firstKeyWithPrefix(long txn, int db, byte[] prefix) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer pp = stack.mallocPointer(1);
			LmdbUtil.E(mdb_cursor_open(txn, db, pp));
			long cursor = pp.get(0);
			try {
				MDBVal keyVal = MDBVal.malloc(stack).mv_data(stack.bytes(prefix));
				MDBVal dataVal = MDBVal.malloc(stack);
				int rc = LmdbUtil.E(mdb_cursor_get(cursor, keyVal, dataVal, MDB_SET_RANGE));
				if (rc != MDB_SUCCESS) {
					return null;
				}
				byte[] key = bytes(keyVal.mv_data());
				return key.length >= prefix.length && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length)
						? key
						: null;
			} finally {
				mdb_cursor_close(cursor);
			}
		}
	}

	private static long idOfKey(byte[] idKey, int offset) {
		return Varint.readUnsigned(ByteBuffer.wrap(idKey, offset + 1, idKey.length - offset - 1));
	}

	private byte[] get(long txn, byte[] key) throws IOException {
		return get(txn, dbi, key);
	}

	private byte[] get(long txn, int db, byte[] key) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBVal keyVal = MDBVal.malloc(stack).mv_data(stack.bytes(key));
			MDBVal dataVal = MDBVal.malloc(stack);
			int rc = mdb_get(txn, db, keyVal, dataVal);
			if (rc == MDB_NOTFOUND) {
				return null;
			}
			LmdbUtil.E(rc);
			return bytes(dataVal.mv_data());
		}
	}

	private static byte[] bytes(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	private boolean resolve(long txn, long id, LmdbValue value) throws IOException {
		if (ValueIds.isInlined(id)) {
			value.setFromInitializedValue(getLazyValue(id));
			return true;
		}
		if (ValueIds.getIdType(id) == ValueIds.T_TRIPLE) {
			byte[] prefix = varints(id);
			byte[] key = firstKeyWithPrefix(txn, tripleTermsCspoDbi, prefix);
			if (key == null) {
				return false;
			}
			ByteBuffer bb = ByteBuffer.wrap(key, prefix.length, key.length - prefix.length);
			Value[] parts = new Value[3];
			for (int i = 0; i < 3; i++) {
				long partId = Varint.readUnsigned(bb);
				LmdbValue part = getLazyValue(partId);
				if (!ValueIds.isInlined(partId) && !resolve(txn, partId, part)) {
					return false;
				}
				parts[i] = part;
			}
			((LmdbTripleTerm) value).setParts((Resource) parts[0], (IRI) parts[1], parts[2]);
			value.setInternalID(id, revision);
			return true;
		}
		byte[] data = get(txn, ValueStoreRecordCodec.idKey(id));
		if (data == null || data.length == 0) {
			return false;
		}
		ByteBuffer bb = ByteBuffer.wrap(data, 1, data.length - 1);
		switch (data[0]) {
		case ValueStoreRecordCodec.URI_VALUE -> {
			long nsId = Varint.readUnsigned(bb);
			byte[] ns = get(txn, ValueStoreRecordCodec.idKey(nsId));
			String namespace = ns == null ? "" : new String(ns, 1, ns.length - 1, StandardCharsets.UTF_8);
			((LmdbIRI) value).setIRIString(namespace + utf8(bb));
		}
		case ValueStoreRecordCodec.BNODE_VALUE -> ((LmdbBNode) value).setID(utf8(bb));
		case ValueStoreRecordCodec.LITERAL_VALUE -> {
			long datatypeId = Varint.readUnsigned(bb);
			int flags = bb.get() & 0xff;
			int direction;
			int languageLength;
			if ((flags >>> 6) == 3) {
				direction = flags & 0x3;
				languageLength = (int) Varint.readUnsigned(bb);
			} else {
				direction = flags >>> 6;
				languageLength = flags & 0x3f;
			}
			String language = null;
			if (languageLength > 0) {
				language = new String(data, bb.position(), languageLength, StandardCharsets.UTF_8);
				bb.position(bb.position() + languageLength);
			}
			IRI datatype = null;
			if (language == null && datatypeId != 0L) {
				LmdbIRI datatypeIri = new LmdbIRI(revision, datatypeId);
				if (!resolve(txn, datatypeId, datatypeIri)) {
					return false;
				}
				datatype = datatypeIri;
			}
			((LmdbLiteral) value).setData(utf8(bb), language, switch (direction) {
			case 1 -> Literal.BaseDirection.LTR;
			case 2 -> Literal.BaseDirection.RTL;
			default -> Literal.BaseDirection.NONE;
			}, datatype);
		}
		default -> {
			return false;
		}
		}
		value.setInternalID(id, revision);
		return true;
	}

	private static String utf8(ByteBuffer bb) {
		return new String(bb.array(), bb.position(), bb.remaining(), StandardCharsets.UTF_8);
	}

	public void close() throws IOException {
		closed = true;
		rollback();
		for (ValueResolutionScope scope : List.copyOf(openScopes)) {
			scope.close();
		}
		try {
			synchronized (hashesLock) {
				if (hashes != null) {
					hashes.close();
				}
			}
		} finally {
			txnManager.closeAll();
			mdb_env_close(env);
		}
	}
}
