package org.eclipse.rdf4j.sail.lmdb;

import static org.lwjgl.util.lmdb.LMDB.MDB_CREATE;
import static org.lwjgl.util.lmdb.LMDB.MDB_MAP_FULL;
import static org.lwjgl.util.lmdb.LMDB.MDB_NEXT;
import static org.lwjgl.util.lmdb.LMDB.MDB_NOOVERWRITE;
import static org.lwjgl.util.lmdb.LMDB.MDB_NOTFOUND;
import static org.lwjgl.util.lmdb.LMDB.MDB_SET_RANGE;
import static org.lwjgl.util.lmdb.LMDB.MDB_SUCCESS;
import static org.lwjgl.util.lmdb.LMDB.mdb_cursor_close;
import static org.lwjgl.util.lmdb.LMDB.mdb_cursor_get;
import static org.lwjgl.util.lmdb.LMDB.mdb_cursor_open;
import static org.lwjgl.util.lmdb.LMDB.mdb_del;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_close;
import static org.lwjgl.util.lmdb.LMDB.mdb_get;
import static org.lwjgl.util.lmdb.LMDB.mdb_put;
import static org.lwjgl.util.lmdb.LMDB.mdb_stat;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_abort;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_begin;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_commit;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.eclipse.rdf4j.sail.lmdb.estimate.LmdbPageCardinalityEstimator;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.lmdb.MDBStat;
import org.lwjgl.util.lmdb.MDBVal;

/**
 * The statements of a store, as quads of value ids, in the LMDB databases of its indexes (one explicit and one
 * inferred database per index, see {@link TripleIndex}), with the statement count of each context in the database
 * {@code contexts} and the namespaces in the database {@code namespaces}. Writes go into one write transaction from
 * {@link #startTransaction()} to {@link #commit()}; when the map fills up, the transaction is written again into a
 * grown map.
 */
class TripleStore {

	private static final int MAX_KEY_LENGTH = 4 * 9;

	private final long env;
	private final List<TripleIndex> indexes = new ArrayList<>();
	private final int contextsDbi;
	private final int namespacesDbi;
	private final TxnManager txnManager;
	private final MapGrowthPolicy growthPolicy = new MapGrowthPolicy(
			Math.max(1, Math.min(99, LmdbUtil.PERCENTAGE_FULL_TRIGGERS_RESIZE)) / 100.0);
	/** The writes of the open transaction: database, key and value (null for a delete). */
	private final List<Object[]> pendingWrites = new ArrayList<>();
	private final File dir;
	private long writeTxn;
	private volatile long dataRevision;
	private LmdbPageCardinalityEstimator estimator;
	private AdjacencyCommitLog adjacencyCommitLog;
	/** Captures the statements that each transaction really adds and removes, for the commit log; or null. */
	private LmdbDirectAdjacencyCommitDelta adjacencyDelta;

	TripleStore(File dir, LmdbStoreConfig config) throws IOException {
		this.dir = dir;
		this.env = LmdbUtil.openEnvironment(dir, config.getTripleDBSize(), 64, config.getForceSync());
		try {
			for (String spec : config.getTripleIndexes().split("[,\\s]+")) {
				String fieldSeq = spec.trim().toLowerCase();
				if (fieldSeq.isEmpty()) {
					continue;
				}
				TripleIndex probe = new TripleIndex(fieldSeq, 0, 0);
				indexes.add(new TripleIndex(fieldSeq, LmdbUtil.openDatabase(env, probe.getName(false), MDB_CREATE),
						LmdbUtil.openDatabase(env, probe.getName(true), MDB_CREATE)));
			}
			if (indexes.isEmpty()) {
				throw new IllegalArgumentException("No triple index in: " + config.getTripleIndexes());
			}
			this.contextsDbi = LmdbUtil.openDatabase(env, "contexts", MDB_CREATE);
			this.namespacesDbi = LmdbUtil.openDatabase(env, "namespaces", MDB_CREATE);
			this.txnManager = new TxnManager(env);
		} catch (IOException | RuntimeException e) {
			mdb_env_close(env);
			throw e;
		}
	}

	TripleStore(File dir, StoreProperties properties, LmdbStoreConfig config, ValueStore valueStore)
			throws IOException {
		this(dir, config);
	}

	TxnManager getTxnManager() {
		return txnManager;
	}

	/** Changes with every commit. */
	long getDataRevision() {
		return dataRevision;
	}

	List<TripleIndex> getIndexes() {
		return indexes;
	}

	/** The index whose key order serves the bound ids of a pattern best. */
	TripleIndex getBestIndex(long subj, long pred, long obj, long context) {
		TripleIndex best = indexes.get(0);
		int bestScore = -1;
		for (TripleIndex index : indexes) {
			int score = index.getPatternScore(subj, pred, obj, context);
			if (score > bestScore) {
				best = index;
				bestScore = score;
			}
		}
		return best;
	}

	// ---- writing ----

	/**
	 * Grows the map when the growth policy asks for it for {@code projectedBytes} more, or always when {@code force};
	 * not while a write transaction of this store is open.
	 */
	synchronized void growMap(long projectedBytes, boolean force) throws IOException {
		if (writeTxn == 0L) {
			txnManager.growMap(growthPolicy, projectedBytes, force);
		}
	}

	synchronized void startTransaction() throws IOException {
		if (writeTxn == 0L) {
			txnManager.growMap(growthPolicy, 0L, false);
			writeTxn = beginWriteTxn();
			if (adjacencyDelta != null) {
				adjacencyDelta.begin(dataRevision);
			}
		}
	}

	synchronized void commit() throws IOException {
		if (writeTxn != 0L) {
			long txn = writeTxn;
			writeTxn = 0L;
			pendingWrites.clear();
			long revision = dataRevision + 1;
			boolean staged = adjacencyCommitLog != null && adjacencyDelta != null && adjacencyDelta.begun();
			if (staged) {
				// the changed statements are sealed while LMDB commits, and the record is published after it
				adjacencyCommitLog.stage(revision, adjacencyDelta.sealAsync(revision));
			}
			try {
				LmdbUtil.E(mdb_txn_commit(txn));
			} catch (IOException | RuntimeException e) {
				if (staged) {
					adjacencyCommitLog.retract();
				}
				throw e;
			}
			dataRevision = revision;
			if (staged) {
				adjacencyCommitLog.confirm();
			} else if (adjacencyCommitLog != null) {
				// the rows of a commit that nothing captured must not be applied
				adjacencyCommitLog.appendOverflowed(revision);
			}
		}
	}

	/** Receives the statements of each commit for the direct adjacency indexes. */
	interface DirectAdjacencyCommitListener {
	}

	/** The log of the commits after its creation, for the direct adjacency indexes. */
	synchronized AdjacencyCommitLog adjacencyCommitLog() {
		if (adjacencyCommitLog == null) {
			adjacencyCommitLog = new AdjacencyCommitLog(dataRevision);
		}
		return adjacencyCommitLog;
	}

	/** Records the statements that each following transaction really adds and removes into the given delta. */
	synchronized void captureAdjacencyDeltas(LmdbDirectAdjacencyCommitDelta delta) {
		this.adjacencyDelta = delta;
	}

	synchronized void rollback() {
		if (writeTxn != 0L) {
			mdb_txn_abort(writeTxn);
			writeTxn = 0L;
			pendingWrites.clear();
		}
		if (adjacencyDelta != null && adjacencyDelta.begun()) {
			adjacencyDelta.reset();
		}
	}

	private long beginWriteTxn() throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer pp = stack.mallocPointer(1);
			LmdbUtil.E(mdb_txn_begin(env, 0L, 0, pp));
			return pp.get(0);
		}
	}

	/** Adds a statement; false when it was there already. */
	synchronized boolean storeTriple(long subj, long pred, long obj, long context, boolean explicit)
			throws IOException {
		boolean added = false;
		for (TripleIndex index : indexes) {
			byte[] key = index.toKey(subj, pred, obj, context);
			int rc = write(index.getDb(explicit), key, new byte[0], MDB_NOOVERWRITE);
			added = rc == MDB_SUCCESS;
			if (!added) {
				break;
			}
		}
		if (added) {
			countContext(context, 1);
			if (adjacencyDelta != null) {
				adjacencyDelta.recordAdd(subj, pred, obj, context, explicit);
			}
		}
		return added;
	}

	/** Removes a statement; false when it was not there. */
	synchronized boolean removeTriple(long subj, long pred, long obj, long context, boolean explicit)
			throws IOException {
		boolean removed = false;
		for (TripleIndex index : indexes) {
			removed = write(index.getDb(explicit), index.toKey(subj, pred, obj, context), null, 0) == MDB_SUCCESS;
		}
		if (removed) {
			countContext(context, -1);
			if (adjacencyDelta != null) {
				adjacencyDelta.recordRemove(subj, pred, obj, context, explicit);
			}
		}
		return removed;
	}

	/** Removes every statement that matches a pattern (-1 for any id); gives how many. */
	synchronized long removeTriples(long subj, long pred, long obj, long context, boolean explicit)
			throws IOException {
		List<long[]> matches = new ArrayList<>();
		try (RecordIterator it = new Records(null, getBestIndex(subj, pred, obj, context), subj, pred, obj,
				context, explicit)) {
			for (long[] quad = it.next(); quad != null; quad = it.next()) {
				matches.add(quad.clone());
			}
		}
		for (long[] quad : matches) {
			removeTriple(quad[0], quad[1], quad[2], quad[3], explicit);
		}
		return matches.size();
	}

	private void countContext(long context, long delta) throws IOException {
		byte[] key = varint(context);
		byte[] old = get(writeTxn, contextsDbi, key);
		long count = (old == null ? 0L : Varint.readUnsigned(ByteBuffer.wrap(old))) + delta;
		write(contextsDbi, key, count <= 0 ? null : varint(count), 0);
	}

	/** Replaces the stored namespaces with the given prefix to namespace map, in the write transaction. */
	synchronized void commitNamespaceSnapshot(Map<String, String> namespaces) throws IOException {
		for (String prefix : readNamespaces(writeTxn).keySet()) {
			if (!namespaces.containsKey(prefix)) {
				write(namespacesDbi, prefix.getBytes(StandardCharsets.UTF_8), null, 0);
			}
		}
		for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
			write(namespacesDbi, namespace.getKey().getBytes(StandardCharsets.UTF_8),
					namespace.getValue().getBytes(StandardCharsets.UTF_8), 0);
		}
	}

	/** The stored namespaces, by prefix. */
	Map<String, String> readNamespaces() throws IOException {
		long stamp = txnManager.acquireReadBarrier();
		try {
			return LmdbUtil.readTransaction(env, (stack, txn) -> readNamespaces(txn));
		} finally {
			txnManager.lockManager().unlockRead(stamp);
		}
	}

	private Map<String, String> readNamespaces(long txn) throws IOException {
		Map<String, String> namespaces = new LinkedHashMap<>();
		scan(txn, namespacesDbi, new byte[0], (key, value) -> namespaces.put(new String(key, StandardCharsets.UTF_8),
				new String(value, StandardCharsets.UTF_8)));
		return namespaces;
	}

	/**
	 * Writes into the write transaction; on a full map it aborts, grows the map and writes the transaction again.
	 * Gives LMDB's result: success, or for an insert without overwrite {@code MDB_KEYEXIST}, for a delete
	 * {@code MDB_NOTFOUND}.
	 */
	private int write(int dbi, byte[] key, byte[] value, int flags) throws IOException {
		int rc = rawWrite(writeTxn, dbi, key, value, flags);
		if (rc == MDB_MAP_FULL) {
			mdb_txn_abort(writeTxn);
			writeTxn = 0L;
			txnManager.growMap(growthPolicy, LmdbUtil.mapSize(env), true);
			writeTxn = beginWriteTxn();
			for (Object[] pending : pendingWrites) {
				LmdbUtil.E(rawWrite(writeTxn, (Integer) pending[0], (byte[]) pending[1], (byte[]) pending[2],
						(Integer) pending[3]));
			}
			rc = rawWrite(writeTxn, dbi, key, value, flags);
		}
		LmdbUtil.E(rc);
		if (rc == MDB_SUCCESS) {
			pendingWrites.add(new Object[] { dbi, key, value, flags });
		}
		return rc;
	}

	private static int rawWrite(long txn, int dbi, byte[] key, byte[] value, int flags) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBVal keyVal = MDBVal.malloc(stack).mv_data(stack.bytes(key));
			if (value == null) {
				return mdb_del(txn, dbi, keyVal, null);
			}
			MDBVal dataVal = MDBVal.malloc(stack).mv_data(stack.bytes(value));
			return mdb_put(txn, dbi, keyVal, dataVal, flags);
		}
	}

	// ---- bulk generation (LmdbNativeBulkStore) ----

	/** Tuples of ids for a bulk append, in the order they are stored; false ends them. */
	@FunctionalInterface
	interface LongTupleSource {
		boolean next(long[] tuple) throws IOException;
	}

	private long bulkMapGrowths;
	private long bulkTransactionId;

	void beginBulkOwnership() throws IOException {
		startTransaction();
	}

	/** Appends sorted explicit statements, given in the field order of the index; gives the distinct count. */
	long appendBulkIndex(String specification, LongTupleSource source, int maxTransactionRecords,
			long maxTransactionBytes) throws IOException {
		long[] tuple = new long[4];
		return appendBulkKeys(specification, () -> {
			if (!source.next(tuple)) {
				return null;
			}
			ByteBuffer bb = ByteBuffer.allocate(MAX_KEY_LENGTH);
			for (long id : tuple) {
				Varint.writeUnsigned(bb, id);
			}
			return Arrays.copyOf(bb.array(), bb.position());
		}, maxTransactionRecords, maxTransactionBytes);
	}

	/** Appends sorted explicit statements given as their index keys; gives the distinct count. */
	long appendBulkEncodedIndex(String specification, ValueStore.BulkRecordSource source, int maxTransactionRecords,
			long maxTransactionBytes) throws IOException {
		return appendBulkKeys(specification, () -> {
			ValueStore.BulkRecord record = source.next();
			return record == null ? null : record.key();
		}, maxTransactionRecords, maxTransactionBytes);
	}

	private interface KeySource {
		byte[] next() throws IOException;
	}

	private long appendBulkKeys(String specification, KeySource keys, int maxTransactionRecords,
			long maxTransactionBytes) throws IOException {
		TripleIndex index = indexes.stream()
				.filter(candidate -> new String(candidate.getFieldSeq()).equals(specification))
				.findFirst()
				.orElseThrow(() -> new IOException("No statement index " + specification));
		byte[] previous = null;
		long count = 0L;
		int records = 0;
		long bytes = 0L;
		for (byte[] key = keys.next(); key != null; key = keys.next()) {
			// equal statements are adjacent in a sorted run and stored once
			if (Arrays.equals(key, previous)) {
				continue;
			}
			bulkWrite(index.getDb(true), key, new byte[0]);
			previous = key;
			count++;
			bytes += key.length;
			if (++records >= maxTransactionRecords || bytes >= maxTransactionBytes) {
				commit();
				startTransaction();
				records = 0;
				bytes = 0L;
			}
		}
		return count;
	}

	/** Appends the statement count of each context, as (context, count) pairs. */
	void appendBulkContexts(LongTupleSource source, int maxTransactionRecords,
			long maxTransactionBytes) throws IOException {
		long[] pair = new long[2];
		int records = 0;
		while (source.next(pair)) {
			bulkWrite(contextsDbi, varint(pair[0]), varint(pair[1]));
			if (++records >= maxTransactionRecords) {
				commit();
				startTransaction();
				records = 0;
			}
		}
	}

	private void bulkWrite(int dbi, byte[] key, byte[] value) throws IOException {
		long size = LmdbUtil.mapSize(env);
		write(dbi, key, value, 0);
		if (LmdbUtil.mapSize(env) != size) {
			bulkMapGrowths++;
		}
	}

	long getBulkMapGrowthCount() {
		return bulkMapGrowths;
	}

	/** Grows the map so that the given number of further statements, or the minimum size, fits. */
	void reserveBulkCompletionCapacity(long additionalStatements, long minimumBytes) throws IOException {
		long projected = Math.multiplyExact(additionalStatements, (long) indexes.size() * 2L * MAX_KEY_LENGTH);
		long needed = Math.max(minimumBytes - LmdbUtil.usedBytes(env), projected);
		if (needed > 0L) {
			commit();
			txnManager.growMap(growthPolicy, needed, true);
			bulkMapGrowths++;
			startTransaction();
		}
	}

	/** Commits the generation; its LMDB transaction id binds the prepared store to this load. */
	void completeValidatedBulkGeneration(byte[] generation, long statements) throws IOException {
		startTransaction();
		bulkTransactionId = org.lwjgl.util.lmdb.LMDB.mdb_txn_id(writeTxn);
		commit();
	}

	long validatedBulkTransactionId() {
		return bulkTransactionId;
	}

	// ---- reading ----

	/** The statements that match a pattern (-1 for any id), read in the snapshot of {@code txn}. */
	RecordIterator getTriples(TxnManager.Txn txn, long subj, long pred, long obj, long context, boolean explicit) {
		return new Records(txn, getBestIndex(subj, pred, obj, context), subj, pred, obj, context, explicit);
	}

	/** The field sequence of the index that serves a pattern best, such as {@code spoc}. */
	String getIndexName(long subj, long pred, long obj, long context) {
		return getBestIndex(subj, pred, obj, context).toString();
	}

	/** The field sequence of the index that reads a pattern in the given order, else of the best one. */
	String getIndexName(StatementOrder order, long subj, long pred, long obj, long context) {
		TripleIndex index = getOrderedIndex(order, subj, pred, obj, context);
		return (index != null ? index : getBestIndex(subj, pred, obj, context)).toString();
	}

	/** Whether the leading key fields of the best index are exactly the bound fields of a pattern. */
	boolean indexPrefixCoversBoundFields(long subj, long pred, long obj, long context) {
		int bound = 0;
		for (long id : new long[] { subj, pred, obj, context }) {
			if (id != -1L) {
				bound++;
			}
		}
		return getBestIndex(subj, pred, obj, context).getPatternScore(subj, pred, obj, context) == bound;
	}

	/** The orders that some index reads a pattern in: the field that follows the bound leading fields. */
	Set<StatementOrder> getSupportedOrders(long subj, long pred, long obj, long context) {
		Set<StatementOrder> orders = EnumSet.noneOf(StatementOrder.class);
		for (TripleIndex index : indexes) {
			int score = index.getPatternScore(subj, pred, obj, context);
			if (score < 4) {
				orders.add(order(index.getFieldSeq()[score]));
			}
		}
		return orders;
	}

	/** The statements that match a pattern, in the given order of {@link #getSupportedOrders}. */
	RecordIterator getTriples(TxnManager.Txn txn, StatementOrder order, long subj, long pred, long obj, long context,
			boolean explicit) {
		TripleIndex index = getOrderedIndex(order, subj, pred, obj, context);
		if (index == null) {
			throw new IllegalArgumentException("No index reads the pattern in order " + order);
		}
		return new Records(txn, index, subj, pred, obj, context, explicit);
	}

	/** The index with the most bound leading fields whose next field is that of the order; null when none. */
	private TripleIndex getOrderedIndex(StatementOrder order, long subj, long pred, long obj, long context) {
		TripleIndex best = null;
		int bestScore = -1;
		for (TripleIndex index : indexes) {
			int score = index.getPatternScore(subj, pred, obj, context);
			if (score < 4 && order(index.getFieldSeq()[score]) == order && score > bestScore) {
				best = index;
				bestScore = score;
			}
		}
		return best;
	}

	private static StatementOrder order(char field) {
		return switch (field) {
		case 's' -> StatementOrder.S;
		case 'p' -> StatementOrder.P;
		case 'o' -> StatementOrder.O;
		default -> StatementOrder.C;
		};
	}

	/**
	 * The statements that match a pattern within a key range of the index that the range names, in key order.
	 */
	RecordIterator getTriplesRangeUsingIndex(TxnManager.Txn txn, long subj, long pred, long obj, long context,
			boolean explicit, LmdbKeyRange range) {
		TripleIndex index = indexes.stream()
				.filter(candidate -> candidate.toString().equals(range.indexFieldSeq()))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No statement index " + range.indexFieldSeq()));
		return new Records(txn, index, subj, pred, obj, context, explicit, range.lowKey(), range.highKeyExclusive());
	}

	/**
	 * A plan over the index whose leading key fields are the given quad fields (0 s, 1 p, 2 o, 3 c) and hold the
	 * bound fields of the pattern; null when no index does, or when prefix runs are off.
	 */
	LmdbPrefixRunPlan prefixRunPlan(int[] prefixFields, long subj, long pred, long obj, long context) {
		if (!LmdbPrefixRunPlan.isEnabled()) {
			return null;
		}
		long[] pattern = { subj, pred, obj, context };
		int bound = 0;
		for (long id : pattern) {
			if (id != -1L) {
				bound++;
			}
		}
		for (TripleIndex index : indexes) {
			boolean leading = bound <= prefixFields.length
					&& index.getPatternScore(subj, pred, obj, context) >= bound;
			for (int i = 0; leading && i < prefixFields.length; i++) {
				leading = slot(index.getFieldSeq()[i]) == prefixFields[i];
			}
			if (leading) {
				return new LmdbPrefixRunPlan(index, prefixFields, prefixFields.length);
			}
		}
		return null;
	}

	private static int slot(char field) {
		return order(field).ordinal();
	}

	/**
	 * The runs of statements of a pattern that share the plan's leading key fields, one row each in key order;
	 * {@code countRunRows} has each run count its rows.
	 */
	LmdbPrefixRunCursor getPrefixRuns(TxnManager.Txn txn, LmdbPrefixRunPlan plan, long subj, long pred, long obj,
			long context, boolean explicit, boolean countRunRows) throws IOException {
		TripleIndex index = plan.index();
		byte[] lower = index.prefix(subj, pred, obj, context);
		byte[] upper = lower.length == 0 ? null : LmdbExactPrefixRunCursor.successor(lower);
		String database = index.getName(!explicit);
		LmdbPageCardinalityEstimator.ReadView view;
		try {
			view = estimator().readTransaction(txn.get());
		} catch (IOException e) {
			// the data file no longer holds the meta page of an older snapshot: read it through LMDB
			return new PrefixRuns(txn, plan, subj, pred, obj, context, explicit, countRunRows);
		}
		try {
			LmdbPageCardinalityEstimator.ExactPrefixCursor cursor = view.prefixRunsExact(database,
					lower.length == 0 ? null : lower, lower.length, true, upper, upper == null ? 0 : upper.length,
					false, plan.prefixLength(), () -> false);
			if (cursor == null) {
				view.close();
				return new PrefixRuns(txn, plan, subj, pred, obj, context, explicit, countRunRows);
			}
			return new LmdbExactPrefixRunCursor(plan, txn, view, database, lower.length == 0 ? null : lower, upper,
					() -> false, cursor, countRunRows);
		} catch (IOException | RuntimeException e) {
			view.close();
			throw e;
		}
	}

	/**
	 * Prefix runs read through LMDB cursors: each run is found by a seek past the prefix of the run before it.
	 */
	private final class PrefixRuns implements LmdbPrefixRunCursor {

		private final TxnManager.Txn txn;
		private final LmdbPrefixRunPlan plan;
		private final long[] pattern;
		private final boolean explicit;
		private final boolean countRunRows;
		private final byte[] rangeLower;
		private final byte[] rangeUpper;
		private final long[] quad = new long[4];
		private byte[] lower;
		private byte[] stop;
		private long rowCount;
		private long emitted;
		private boolean done;

		PrefixRuns(TxnManager.Txn txn, LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
				boolean explicit, boolean countRunRows) {
			this.txn = txn;
			this.plan = plan;
			this.pattern = new long[] { subj, pred, obj, context };
			this.explicit = explicit;
			this.countRunRows = countRunRows;
			this.rangeLower = plan.index().prefix(subj, pred, obj, context);
			this.rangeUpper = rangeLower.length == 0 ? null : LmdbExactPrefixRunCursor.successor(rangeLower);
			this.lower = rangeLower;
			LmdbPrefixRunPlan.OPENED.incrementAndGet();
		}

		@Override
		public boolean next() {
			if (done) {
				return false;
			}
			byte[] upper = stop == null || rangeUpper != null && Arrays.compareUnsigned(rangeUpper, stop) < 0
					? rangeUpper
					: stop;
			try (Records rows = new Records(txn, plan.index(), pattern[0], pattern[1], pattern[2], pattern[3],
					explicit, lower, upper)) {
				long[] row = rows.next();
				if (row == null) {
					done = true;
					return false;
				}
				System.arraycopy(row, 0, quad, 0, 4);
				byte[] run = LmdbExactPrefixRunCursor.encodePrefix(prefixValues(plan, row, plan.prefixLength()));
				rowCount = 1L;
				while (countRunRows && (row = rows.next()) != null && Arrays.equals(run,
						LmdbExactPrefixRunCursor.encodePrefix(prefixValues(plan, row, plan.prefixLength())))) {
					rowCount++;
				}
				lower = LmdbExactPrefixRunCursor.successor(run);
				done = lower == null;
				emitted++;
				return true;
			}
		}

		@Override
		public boolean seekTo(long value) {
			long[] prefix = new long[plan.prefixLength()];
			ByteBuffer initial = ByteBuffer.wrap(rangeLower);
			for (int i = 0; i < prefix.length - 1; i++) {
				prefix[i] = initial.hasRemaining() ? Varint.readUnsigned(initial) : 0L;
			}
			prefix[prefix.length - 1] = value;
			return seekTo(prefix);
		}

		@Override
		public boolean seekTo(long[] prefixValues) {
			byte[] target = LmdbExactPrefixRunCursor.encodePrefix(prefixValues);
			if (!done && Arrays.compareUnsigned(target, lower) > 0) {
				lower = target;
			}
			return !done;
		}

		@Override
		public void stopBefore(long[] prefixValues) {
			stop = prefixValues == null ? null : LmdbExactPrefixRunCursor.encodePrefix(prefixValues);
		}

		@Override
		public long[] quad() {
			return quad;
		}

		@Override
		public long runRowCount() {
			return rowCount;
		}

		@Override
		public long getSourceRowsScannedActual() {
			return emitted;
		}

		@Override
		public long getSourceRowsMatchedActual() {
			return emitted;
		}

		@Override
		public long getSourceRowsFilteredActual() {
			return 0L;
		}

		@Override
		public String getIndexName() {
			return plan.index().toString();
		}

		@Override
		public void close() {
			done = true;
			LmdbPrefixRunPlan.PREFIXES_EMITTED.addAndGet(emitted);
			emitted = 0L;
		}
	}

	private synchronized LmdbPageCardinalityEstimator estimator() throws IOException {
		if (estimator == null) {
			estimator = new LmdbPageCardinalityEstimator(new File(dir, "data.mdb"), env);
		}
		return estimator;
	}

	/**
	 * Up to {@code splitCount} ascending values of the plan's leading {@code prefixLength} key fields that cut the
	 * statements of a pattern into parts of about equal size; each cut starts a run. Null when the pattern holds
	 * fewer statements than parts.
	 */
	long[][] planPrefixRunSplitValues(TxnManager.Txn txn, LmdbPrefixRunPlan plan, long subj, long pred, long obj,
			long context, boolean explicit, int splitCount, int prefixLength) throws IOException {
		List<long[]> cuts = new ArrayList<>();
		long[][] rows = cutRows(txn, plan, subj, pred, obj, context, explicit, splitCount);
		for (int cut = 0; cut < rows.length; cut += 2) {
			long[] values = prefixValues(plan, rows[cut], prefixLength);
			// a cut inside a run is no run start
			if (!Arrays.equals(values, prefixValues(plan, rows[cut + 1], prefixLength))
					&& (cuts.isEmpty() || !Arrays.equals(cuts.get(cuts.size() - 1), values))) {
				cuts.add(values);
			}
		}
		return cuts.isEmpty() ? null : cuts.toArray(long[][]::new);
	}

	private static long[] prefixValues(LmdbPrefixRunPlan plan, long[] quad, int prefixLength) {
		long[] values = new long[prefixLength];
		for (int i = 0; i < prefixLength; i++) {
			values[i] = quad[slot(plan.index().getFieldSeq()[i])];
		}
		return values;
	}

	/** A cut between two statements of an index: the key of the first statement after it. */
	record OrderedSplit(byte[] key, boolean startsWithContinuation, long continuationPredicate,
			long continuationRow) {
	}

	List<OrderedSplit> planOrderedSplits(TxnManager.Txn txn, LmdbPrefixRunPlan plan, boolean explicit, int splitCount,
			int firstRowField) throws IOException {
		return planOrderedSplits(txn, plan, -1L, -1L, -1L, -1L, explicit, splitCount, firstRowField);
	}

	/**
	 * Up to {@code splitCount} cuts of the statements of a pattern, in the plan's index, into parts of about equal
	 * size. A cut inside a row, the statements with one predicate and one value of {@code firstRowField}, starts
	 * with its continuation.
	 */
	List<OrderedSplit> planOrderedSplits(TxnManager.Txn txn, LmdbPrefixRunPlan plan, long subj, long pred, long obj,
			long context, boolean explicit, int splitCount, int firstRowField) throws IOException {
		List<OrderedSplit> splits = new ArrayList<>();
		TripleIndex index = plan.index();
		long[][] cuts = cutRows(txn, plan, subj, pred, obj, context, explicit, splitCount);
		for (int i = 0; i < cuts.length; i += 2) {
			long[] quad = cuts[i];
			long[] before = cuts[i + 1];
			boolean continuation = before[1] == quad[1] && before[firstRowField] == quad[firstRowField];
			splits.add(new OrderedSplit(index.toKey(quad[0], quad[1], quad[2], quad[3]), continuation, quad[1],
					quad[firstRowField]));
		}
		return splits;
	}

	/**
	 * The statements at the cuts of the matching statements into {@code splitCount + 1} parts; with
	 * {@code splitCount} pairs, for the ordered splits, each statement followed by the one before it.
	 */
	private long[][] cutRows(TxnManager.Txn txn, LmdbPrefixRunPlan plan, long subj, long pred, long obj,
			long context, boolean explicit, int splitCount) throws IOException {
		long total = 0L;
		try (RecordIterator it = new Records(txn, plan.index(), subj, pred, obj, context, explicit)) {
			while (it.next() != null) {
				total++;
			}
		}
		List<long[]> cuts = new ArrayList<>();
		if (splitCount <= 0 || total <= splitCount) {
			return new long[0][];
		}
		try (RecordIterator it = new Records(txn, plan.index(), subj, pred, obj, context, explicit)) {
			long[] previous = null;
			int next = 1;
			long position = 0L;
			for (long[] quad = it.next(); quad != null && next <= splitCount; quad = it.next(), position++) {
				if (position == next * total / (splitCount + 1)) {
					cuts.add(quad.clone());
					cuts.add(previous);
					next++;
				}
				previous = quad.clone();
			}
		}
		return cuts.toArray(long[][]::new);
	}

	/** The number of statements of each predicate, in the order given. */
	long[] approximatePredicateStatementCounts(TxnManager.Txn txn, boolean explicit, long[] sortedPredicates) {
		long[] counts = new long[sortedPredicates.length];
		for (int i = 0; i < counts.length; i++) {
			try (RecordIterator it = getTriples(txn, -1L, sortedPredicates[i], -1L, -1L, explicit)) {
				while (it.next() != null) {
					counts[i]++;
				}
			}
		}
		return counts;
	}

	/** Whether the store holds no statement, explicit or inferred. */
	boolean isEmpty() throws IOException {
		return cardinality(-1L, -1L, -1L, -1L) == 0;
	}

	/**
	 * The contexts (ids, 0 for the default graph) that hold statements, in id order: each row holds the context id
	 * and its statement count.
	 */
	RecordIterator getContexts(TxnManager.Txn txn) throws IOException {
		List<long[]> contexts = new ArrayList<>();
		pinned(txn, () -> scan(txn.get(), contextsDbi, new byte[0], (key, value) -> contexts.add(new long[] {
				Varint.readUnsigned(ByteBuffer.wrap(key)), Varint.readUnsigned(ByteBuffer.wrap(value)), -1L, -1L })));
		Iterator<long[]> rows = contexts.iterator();
		return new RecordIterator() {
			@Override
			public long[] next() {
				return rows.hasNext() ? rows.next() : null;
			}

			@Override
			public void close() {
			}
		};
	}

	/** Whether any statement matches a pattern. */
	boolean hasTriples(TxnManager.Txn txn, long subj, long pred, long obj, long context, boolean explicit)
			throws IOException {
		try (RecordIterator it = getTriples(txn, subj, pred, obj, context, explicit)) {
			return it.next() != null;
		}
	}

	/** The number of statements (explicit and inferred) that match a pattern, counted in the current snapshot. */
	double cardinality(long subj, long pred, long obj, long context) throws IOException {
		try (TxnManager.Txn txn = txnManager.createReadTxn()) {
			if (subj == -1L && pred == -1L && obj == -1L && context == -1L) {
				TripleIndex index = indexes.get(0);
				long[] total = new long[1];
				pinned(txn, () -> {
					try (MemoryStack stack = MemoryStack.stackPush()) {
						MDBStat stat = MDBStat.malloc(stack);
						for (boolean explicit : new boolean[] { true, false }) {
							LmdbUtil.E(mdb_stat(txn.get(), index.getDb(explicit), stat));
							total[0] += stat.ms_entries();
						}
					}
				});
				return total[0];
			}
			long count = 0;
			for (boolean explicit : new boolean[] { true, false }) {
				try (RecordIterator it = getTriples(txn, subj, pred, obj, context, explicit)) {
					while (it.next() != null) {
						count++;
					}
				}
			}
			return count;
		}
	}

	private interface NativeRead {
		void run() throws IOException;
	}

	/** Runs a read under the read lock, on a snapshot renewed if the map was resized. */
	private void pinned(TxnManager.Txn txn, NativeRead read) throws IOException {
		long stamp = txnManager.acquireReadBarrier();
		try {
			txn.ensureSnapshotValid();
			read.run();
		} finally {
			txnManager.lockManager().unlockRead(stamp);
		}
	}

	private interface RecordVisitor {
		void visit(byte[] key, byte[] value) throws IOException;
	}

	private static void scan(long txn, int dbi, byte[] prefix, RecordVisitor visitor) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer pp = stack.mallocPointer(1);
			LmdbUtil.E(mdb_cursor_open(txn, dbi, pp));
			long cursor = pp.get(0);
			try {
				MDBVal keyVal = MDBVal.malloc(stack);
				MDBVal dataVal = MDBVal.malloc(stack);
				int rc;
				if (prefix.length == 0) {
					rc = mdb_cursor_get(cursor, keyVal, dataVal, org.lwjgl.util.lmdb.LMDB.MDB_FIRST);
				} else {
					keyVal.mv_data(stack.bytes(prefix));
					rc = mdb_cursor_get(cursor, keyVal, dataVal, MDB_SET_RANGE);
				}
				while (rc == MDB_SUCCESS) {
					byte[] key = bytes(keyVal.mv_data());
					if (!startsWith(key, prefix)) {
						break;
					}
					visitor.visit(key, bytes(dataVal.mv_data()));
					rc = mdb_cursor_get(cursor, keyVal, dataVal, MDB_NEXT);
				}
				if (rc != MDB_NOTFOUND && rc != MDB_SUCCESS) {
					LmdbUtil.E(rc);
				}
			} finally {
				mdb_cursor_close(cursor);
			}
		}
	}

	private byte[] get(long txn, int dbi, byte[] key) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBVal keyVal = MDBVal.malloc(stack).mv_data(stack.bytes(key));
			MDBVal dataVal = MDBVal.malloc(stack);
			int rc = mdb_get(txn, dbi, keyVal, dataVal);
			if (rc == MDB_NOTFOUND) {
				return null;
			}
			LmdbUtil.E(rc);
			return bytes(dataVal.mv_data());
		}
	}

	private static boolean startsWith(byte[] key, byte[] prefix) {
		return key.length >= prefix.length && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length);
	}

	private static byte[] bytes(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	private static byte[] varint(long value) {
		ByteBuffer bb = ByteBuffer.allocate(Varint.calcLengthUnsigned(value));
		Varint.writeUnsigned(bb, value);
		return bb.array();
	}

	/**
	 * Statements of one index database in key order from the prefix of the bound leading fields, filtered on the
	 * other bound fields. Each step holds the read lock; after a map resize the cursor is opened again on the renewed
	 * snapshot and moved past the last key returned. Without a read transaction it reads in the write transaction.
	 */
	private final class Records implements RecordIterator {

		private final TxnManager.Txn txn;
		private final TripleIndex index;
		private final int dbi;
		private final long[] pattern;
		private final byte[] prefix;
		private final byte[] low;
		private final byte[] high;
		private final long[] quad = new long[4];
		private long cursor;
		private long cursorVersion = -1L;
		private byte[] lastKey;
		private boolean done;

		Records(TxnManager.Txn txn, TripleIndex index, long subj, long pred, long obj, long context,
				boolean explicit) {
			this(txn, index, subj, pred, obj, context, explicit, null, null);
		}

		/** Only the keys from {@code low} (inclusive) to {@code high} (exclusive); null bounds are open. */
		Records(TxnManager.Txn txn, TripleIndex index, long subj, long pred, long obj, long context,
				boolean explicit, byte[] low, byte[] high) {
			this.txn = txn;
			this.low = low;
			this.high = high;
			this.index = index;
			this.dbi = index.getDb(explicit);
			this.pattern = new long[] { subj, pred, obj, context };
			this.prefix = index.prefix(subj, pred, obj, context);
		}

		@Override
		public long[] next() {
			if (done) {
				return null;
			}
			long stamp = txn == null ? 0L : lock();
			try {
				if (txn != null) {
					txn.ensureSnapshotValid();
				}
				try (MemoryStack stack = MemoryStack.stackPush()) {
					MDBVal keyVal = MDBVal.malloc(stack);
					MDBVal dataVal = MDBVal.malloc(stack);
					int rc;
					long version = txn == null ? 0L : txn.version();
					if (cursor == 0L || version != cursorVersion) {
						closeCursor();
						PointerBuffer pp = stack.mallocPointer(1);
						LmdbUtil.E(mdb_cursor_open(txn == null ? writeTxn : txn.get(), dbi, pp));
						cursor = pp.get(0);
						cursorVersion = version;
						byte[] start = lastKey != null ? lastKey
								: low != null && Arrays.compareUnsigned(low, prefix) > 0 ? low : prefix;
						if (start.length == 0) {
							rc = mdb_cursor_get(cursor, keyVal, dataVal, org.lwjgl.util.lmdb.LMDB.MDB_FIRST);
						} else {
							keyVal.mv_data(stack.bytes(start));
							rc = mdb_cursor_get(cursor, keyVal, dataVal, MDB_SET_RANGE);
						}
						if (rc == MDB_SUCCESS && lastKey != null && Arrays.equals(bytes(keyVal.mv_data().duplicate()),
								lastKey)) {
							rc = mdb_cursor_get(cursor, keyVal, dataVal, MDB_NEXT);
						}
					} else {
						rc = mdb_cursor_get(cursor, keyVal, dataVal, MDB_NEXT);
					}
					while (rc == MDB_SUCCESS) {
						byte[] key = bytes(keyVal.mv_data());
						if (!startsWith(key, prefix) || high != null && Arrays.compareUnsigned(key, high) >= 0) {
							break;
						}
						lastKey = key;
						index.keyToQuad(ByteBuffer.wrap(key), quad);
						if (matches()) {
							return quad;
						}
						rc = mdb_cursor_get(cursor, keyVal, dataVal, MDB_NEXT);
					}
					if (rc != MDB_NOTFOUND && rc != MDB_SUCCESS) {
						LmdbUtil.E(rc);
					}
					done = true;
					closeCursor();
					return null;
				}
			} catch (IOException e) {
				throw new org.eclipse.rdf4j.sail.SailException(e);
			} finally {
				if (txn != null) {
					txnManager.lockManager().unlockRead(stamp);
				}
			}
		}

		private long lock() {
			try {
				return txnManager.acquireReadBarrier();
			} catch (IOException e) {
				throw new org.eclipse.rdf4j.sail.SailException(e);
			}
		}

		private boolean matches() {
			for (int i = 0; i < 4; i++) {
				if (pattern[i] != -1L && pattern[i] != quad[i]) {
					return false;
				}
			}
			return true;
		}

		private void closeCursor() {
			if (cursor != 0L) {
				mdb_cursor_close(cursor);
				cursor = 0L;
			}
		}

		@Override
		public String getIndexName() {
			return index.toString();
		}

		@Override
		public void close() {
			done = true;
			closeCursor();
		}
	}

	void close() throws IOException {
		rollback();
		if (estimator != null) {
			estimator.close();
		}
		txnManager.closeAll();
		mdb_env_close(env);
	}
}
