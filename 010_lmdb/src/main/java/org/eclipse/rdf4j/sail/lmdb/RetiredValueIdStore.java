/*
 * Keeps a durable record of retired value ids in three LMDB databases: one keyed by id, one keyed
 * by the sequence (boot epoch, retirement revision, id), and a metadata database that holds the
 * boot epoch, schema marker and native format fence. One of the open methods must run first; it
 * bumps and persists the boot epoch and loads the committed pending count. recordRetirements
 * writes both index entries for each id. Draining is two-phase: pollDrainable scans the sequence
 * index in a read transaction, and removeDrained deletes what was found in a write transaction.
 * Pending counts are split into a committed part and an in-transaction delta, which the commit and
 * rollback hooks reconcile.
 */
package org.eclipse.rdf4j.sail.lmdb;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.util.lmdb.LMDB.MDB_CREATE;
import static org.lwjgl.util.lmdb.LMDB.MDB_FIRST;
import static org.lwjgl.util.lmdb.LMDB.MDB_KEYEXIST;
import static org.lwjgl.util.lmdb.LMDB.MDB_NEXT;
import static org.lwjgl.util.lmdb.LMDB.MDB_NOOVERWRITE;
import static org.lwjgl.util.lmdb.LMDB.MDB_NOTFOUND;
import static org.lwjgl.util.lmdb.LMDB.MDB_NOTLS;
import static org.lwjgl.util.lmdb.LMDB.MDB_RDONLY;
import static org.lwjgl.util.lmdb.LMDB.MDB_SUCCESS;
import static org.lwjgl.util.lmdb.LMDB.mdb_dbi_open;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_close;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_create;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_open;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_set_maxdbs;
import static org.lwjgl.util.lmdb.LMDB.mdb_get;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.lmdb.LMDB;
import org.lwjgl.util.lmdb.MDBStat;
import org.lwjgl.util.lmdb.MDBVal;

/**
 * Owns the durable retired value-id metadata for a {@link ValueStore}.
 *
 * <p>
 * This class is intentionally package-private. It encapsulates the LMDB databases and transactional bookkeeping used to
 * record retired ids by id and by sequence key (boot epoch, retirement revision, id).
 */
final class RetiredValueIdStore {

	private static final byte BOOT_EPOCH_KEY = 1;
	private static final byte SCHEMA_KEY = 2;
	private static final byte SCHEMA_VERSION = 1;
	private static final byte FORMAT_KEY = 3;
	/**
	 * Upper bound on the bytes of one unsigned varint; buffers are sized 9, 18 or 27 bytes for
	 * one, two or three varints.
	 */
	private static final int MAX_VARINT = 9;

	/**
	 * LMDB handles set by whichever open method runs; every other instance method relies on them.
	 */
	private int retiredByIdDbi;
	private int retiredSeqDbi;
	private int metaDbi;

	/**
	 * Stamped into every new retirement record, so records from earlier sessions can be told apart
	 * from this one's.
	 */
	private long bootEpoch;
	/**
	 * Number of sequence entries known to be committed, loaded from mdb_stat at open.
	 */
	private volatile long pendingCount;
	/**
	 * Net sequence entries added (or, after deletes, removed) in the current write transaction; it
	 * can go negative when committed entries are deleted, which is why checks use the sum with
	 * pendingCount.
	 */
	private volatile long pendingChangeCount;

	// Diagnostic counters for native delete calls
	private volatile boolean nativeDeleteMetricsEnabled;
	/**
	 * Counted only while metrics are enabled; read through the two accessors below.
	 */
	private volatile long nativeDeleteAttempts;
	private volatile long nativeDeleteSuccesses;

	void enableNativeDeleteMetrics() {
		this.nativeDeleteMetricsEnabled = true;
	}

	long nativeDeleteAttempts() {
		return nativeDeleteAttempts;
	}

	long nativeDeleteSuccesses() {
		return nativeDeleteSuccesses;
	}

	/**
	 * Wraps mdb_del and counts attempts and zero-return successes when metrics are on; the return
	 * code is passed through unchanged so callers still decide what a miss means.
	 */
	private int trackedDelete(long txnPtr, int dbi, MDBVal key, MDBVal value) {
		boolean tracking = nativeDeleteMetricsEnabled;
		if (tracking) {
			nativeDeleteAttempts++;
		}
		int rc = LMDB.mdb_del(txnPtr, dbi, key, value);
		if (tracking && rc == 0) {
			nativeDeleteSuccesses++;
		}
		return rc;
	}

	/**
	 * Reads the stored epoch (0 when absent), increments it, and writes it back. For example, a
	 * stored 4 becomes 5. The sequence database's entry count becomes the committed pending count.
	 */
	void open(long envPtr) throws IOException {
		openDatabases(envPtr);

		LmdbUtil.writeTransaction(envPtr, (stack, txnPtr) -> {
			MDBVal keyVal = MDBVal.calloc(stack);
			MDBVal dataVal = MDBVal.calloc(stack);

			ByteBuffer keyBb = stack.malloc(1);
			keyBb.put(BOOT_EPOCH_KEY);
			keyBb.flip();
			keyVal.mv_data(keyBb);

			long previousEpoch = 0L;
			int rc = LMDB.mdb_get(txnPtr, metaDbi, keyVal, dataVal);
			if (rc == MDB_SUCCESS) {
				ByteBuffer data = dataVal.mv_data();
				previousEpoch = Varint.readUnsigned(data);
			}

			bootEpoch = previousEpoch + 1;
			writeBootEpoch(stack, txnPtr, keyVal, dataVal);

			MDBStat stat = MDBStat.malloc(stack);
			LmdbUtil.E(LMDB.mdb_stat(txnPtr, retiredSeqDbi, stat));
			pendingCount = stat.ms_entries();
			pendingChangeCount = 0L;

			return null;
		});

		// Forces the environment to disk so the new epoch is durable before any retirement is
		// stamped with it.
		syncBootEpoch(envPtr);
	}

	/**
	 * Skips reading old state: the epoch starts at 1 and both counters at 0, on the premise that
	 * the databases hold nothing yet.
	 */
	void openFresh(long envPtr) throws IOException {
		openDatabases(envPtr);

		bootEpoch = 1L;
		pendingCount = 0L;
		pendingChangeCount = 0L;

		LmdbUtil.writeTransaction(envPtr, (stack, txnPtr) -> {
			MDBVal keyVal = MDBVal.calloc(stack);
			MDBVal dataVal = MDBVal.calloc(stack);

			ByteBuffer keyBb = stack.malloc(1);
			keyBb.put(BOOT_EPOCH_KEY);
			keyBb.flip();
			keyVal.mv_data(keyBb);
			writeBootEpoch(stack, txnPtr, keyVal, dataVal);

			return null;
		});

		syncBootEpoch(envPtr);
	}

	/**
	 * Same work as open or openFresh, but it runs inside the caller's write transaction and does
	 * not sync. When freshBulkLoad is set, both the epoch read and the pending count are ignored.
	 * Any mdb_get error other than not-found is raised.
	 */
	void openWithTransaction(long envPtr, long writeTxnPtr, boolean freshBulkLoad) throws IOException {
		retiredByIdDbi = LmdbUtil.openDatabaseWithTxn(writeTxnPtr, "retired_ids",
				MDB_CREATE);
		retiredSeqDbi = LmdbUtil.openDatabaseWithTxn(writeTxnPtr, "retired_ids_seq",
				MDB_CREATE);
		metaDbi = LmdbUtil.openDatabaseWithTxn(writeTxnPtr, "gc_meta", MDB_CREATE);

		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBVal keyVal = MDBVal.calloc(stack);
			MDBVal dataVal = MDBVal.calloc(stack);

			ByteBuffer keyBb = stack.malloc(1);
			keyBb.put(BOOT_EPOCH_KEY);
			keyBb.flip();
			keyVal.mv_data(keyBb);

			if (freshBulkLoad) {
				bootEpoch = 1L;
				pendingCount = 0L;
				pendingChangeCount = 0L;
			} else {
				long previousEpoch = 0L;
				int rc = LMDB.mdb_get(writeTxnPtr, metaDbi, keyVal, dataVal);
				if (rc == MDB_SUCCESS) {
					ByteBuffer data = dataVal.mv_data();
					previousEpoch = Varint.readUnsigned(data);
				} else if (rc != MDB_NOTFOUND) {
					LmdbUtil.E(rc);
				}
				bootEpoch = previousEpoch + 1;
			}
			writeBootEpoch(stack, writeTxnPtr, keyVal, dataVal);

			MDBStat stat = MDBStat.malloc(stack);
			LmdbUtil.E(LMDB.mdb_stat(writeTxnPtr, retiredSeqDbi, stat));
			pendingCount = freshBulkLoad ? 0L : stat.ms_entries();
			pendingChangeCount = 0L;
		}
	}

	/**
	 * openWithTransaction performs no sync itself; this supplies the mdb_env_sync step that the
	 * other open paths run for themselves.
	 */
	void syncAfterTransaction(long envPtr) throws IOException {
		syncBootEpoch(envPtr);
	}

	private void openDatabases(long envPtr) throws IOException {
		retiredByIdDbi = LmdbUtil.openDatabase(envPtr, "retired_ids", MDB_CREATE);
		retiredSeqDbi = LmdbUtil.openDatabase(envPtr, "retired_ids_seq", MDB_CREATE);
		metaDbi = LmdbUtil.openDatabase(envPtr, "gc_meta", MDB_CREATE);
	}

	/**
	 * Expects keyVal to already point at BOOT_EPOCH_KEY. Afterwards keyVal points at SCHEMA_KEY,
	 * so callers must not reuse it for the epoch key.
	 */
	private void writeBootEpoch(MemoryStack stack, long txnPtr, MDBVal keyVal, MDBVal dataVal) throws IOException {
		ByteBuffer bootEpochBb = stack.malloc(MAX_VARINT);
		Varint.writeUnsigned(bootEpochBb, bootEpoch);
		dataVal.mv_data(bootEpochBb.flip());
		LmdbUtil.E(LMDB.mdb_put(txnPtr, metaDbi, keyVal, dataVal, 0));

		// Also write the retirement metadata schema marker.
		keyVal.mv_data(stack.bytes(SCHEMA_KEY));
		dataVal.mv_data(stack.bytes(SCHEMA_VERSION));
		LmdbUtil.E(LMDB.mdb_put(txnPtr, metaDbi, keyVal, dataVal, 0));
	}

	/**
	 * Reads the ValueStore's native format fence from the given directory.
	 *
	 * <p>
	 * Returns 2 when there is no metadata database or no fence; throws if the fence is malformed or unsupported.
	 * </p>
	 */
	static int readNativeFormatVersion(File dataDir) throws IOException {
		// Kept outside the try block so the finally clause closes the environment only if
		// mdb_env_create produced one.
		long envPtr = 0L;
		try (MemoryStack stack = stackPush()) {
			PointerBuffer pp = stack.mallocPointer(1);
			LmdbUtil.E(mdb_env_create(pp));
			envPtr = pp.get(0);
			// A named database such as gc_meta can only be opened when maxdbs is set above zero.
			LmdbUtil.E(mdb_env_set_maxdbs(envPtr, 128));
			// Opened read-only with MDB_NOTLS as a separate, short-lived environment, so an
			// inspection never takes write locks on the store.
			LmdbUtil.E(mdb_env_open(envPtr, dataDir.getAbsolutePath(), MDB_NOTLS | MDB_RDONLY, 0664));
			return LmdbUtil.readTransaction(envPtr, (inner, txnPtr) -> {
				IntBuffer pi = inner.mallocInt(1);
				int rc = mdb_dbi_open(txnPtr, "gc_meta", 0, pi);
				if (rc == MDB_NOTFOUND) {
					return 2;
				}
				LmdbUtil.E(rc);
				MDBVal keyVal = MDBVal.calloc(inner).mv_data(inner.bytes(FORMAT_KEY));
				MDBVal dataVal = MDBVal.calloc(inner);
				rc = mdb_get(txnPtr, pi.get(0), keyVal, dataVal);
				if (rc == MDB_NOTFOUND) {
					return 2;
				}
				LmdbUtil.E(rc);
				ByteBuffer data = dataVal.mv_data();
				// The fence must be exactly one byte and a version LmdbStoreFormat accepts as
				// modern; the byte is read as unsigned, matching the narrowing cast used when it
				// is written.
				if (data.remaining() != 1
						|| !org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat.isSupportedModernVersion(
								Byte.toUnsignedInt(data.get(data.position())))) {
					throw new IOException("Unsupported ValueStore native format fence");
				}
				return Byte.toUnsignedInt(data.get(data.position()));
			});
		} finally {
			if (envPtr != 0L) {
				mdb_env_close(envPtr);
			}
		}
	}

	/**
	 * Validates the ValueStore schema and LmdbStore format fence inside the caller's write transaction.
	 */
	static void validateMetadataSchema(long writeTxnPtr, org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat format,
			boolean newNativeGeneration) throws IOException {
		try (MemoryStack stack = stackPush()) {
			IntBuffer pi = stack.mallocInt(1);
			// With flags 0, the open fails with MDB_NOTFOUND instead of creating gc_meta, so a
			// store that never had metadata takes the missing-fence path.
			int rc = mdb_dbi_open(writeTxnPtr, "gc_meta", 0, pi);
			if (rc == MDB_NOTFOUND) {
				validateMissingFormatFence(format, newNativeGeneration);
				return;
			}
			LmdbUtil.E(rc);
			MDBVal keyVal = MDBVal.calloc(stack).mv_data(stack.bytes(SCHEMA_KEY));
			MDBVal dataVal = MDBVal.calloc(stack);
			rc = mdb_get(writeTxnPtr, pi.get(0), keyVal, dataVal);
			if (rc == MDB_NOTFOUND) {
				// A missing schema marker is accepted.
			} else {
				LmdbUtil.E(rc);
				ByteBuffer data = dataVal.mv_data();
				// Only when a marker is present must it be exactly the single byte SCHEMA_VERSION.
				if (data.remaining() != 1 || data.get(data.position()) != SCHEMA_VERSION) {
					throw new IOException("Unsupported ValueStore retirement metadata schema");
				}
			}
			// dataVal is reused here; it is simply overwritten by the next mdb_get.
			keyVal.mv_data(stack.bytes(FORMAT_KEY));
			rc = mdb_get(writeTxnPtr, pi.get(0), keyVal, dataVal);
			if (rc == MDB_NOTFOUND) {
				validateMissingFormatFence(format, newNativeGeneration);
				return;
			}
			LmdbUtil.E(rc);
			ByteBuffer data = dataVal.mv_data();
			// A present fence is rejected for a legacy format, and otherwise it must equal the
			// format's version byte for byte.
			if (format.isLegacy() || data.remaining() != 1 || data.get(data.position()) != format.getVersion()) {
				throw new IOException("ValueStore native format fence does not agree with LmdbStore format "
						+ format.getVersion());
			}
		}
	}

	/** A missing fence is only valid for the legacy format or a new native generation. */
	private static void validateMissingFormatFence(org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat format,
			boolean newNativeGeneration) throws IOException {
		if (!format.isLegacy() && !newNativeGeneration) {
			throw new IOException("Missing ValueStore native format fence for existing LmdbStore format "
					+ format.getVersion());
		}
	}

	/** Writes the native format fence for the given format in the caller's transaction. */
	static void authorFormatFenceWithTransaction(long writeTxnPtr, org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat format)
			throws IOException {
		// Refuses to write a fence that readNativeFormatVersion would later reject as unsupported.
		if (!org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat.isSupportedModernVersion(format.getVersion())) {
			throw new IOException("Cannot author a native format fence for LmdbStore format " + format.getVersion());
		}
		int dbi = LmdbUtil.openDatabaseWithTxn(writeTxnPtr, "gc_meta", MDB_CREATE);
		try (MemoryStack stack = stackPush()) {
			MDBVal keyVal = MDBVal.calloc(stack).mv_data(stack.bytes(FORMAT_KEY));
			// The version is narrowed to one byte, which keeps only its low 8 bits.
			MDBVal dataVal = MDBVal.calloc(stack).mv_data(stack.bytes((byte) format.getVersion()));
			// MDB_NOOVERWRITE keeps an already-authored fence from being replaced.
			LmdbUtil.E(LMDB.mdb_put(writeTxnPtr, dbi, keyVal, dataVal, MDB_NOOVERWRITE));
		}
	}

	private static void syncBootEpoch(long envPtr) throws IOException {
		LmdbUtil.E(LMDB.mdb_env_sync(envPtr, true));
	}

	long bootEpoch() {
		return bootEpoch;
	}

	boolean hasPending() {
		return (pendingCount + pendingChangeCount) > 0;
	}

	/** Returns whether {@code id} has a current retirement record in the given transaction. */
	boolean hasCurrentRetirement(MemoryStack stack, long txnPtr, long id) throws IOException {
		// Fast path: with nothing pending, committed or in-transaction, no by-id record can exist,
		// so LMDB is not touched.
		if (!hasPending()) {
			return false;
		}
		// The push/pop pair frees the scratch allocations on the caller's stack when the method
		// returns.
		stack.push();
		try {
			MDBVal keyVal = MDBVal.calloc(stack);
			MDBVal dataVal = MDBVal.calloc(stack);
			ByteBuffer idBb = stack.malloc(MAX_VARINT);
			Varint.writeUnsigned(idBb, id);
			keyVal.mv_data(idBb.flip());
			int rc = LMDB.mdb_get(txnPtr, retiredByIdDbi, keyVal, dataVal);
			if (rc == MDB_NOTFOUND) {
				return false;
			}
			LmdbUtil.E(rc);
			return true;
		} finally {
			stack.pop();
		}
	}

	boolean hasTransactionChanges() {
		return pendingChangeCount > 0;
	}

	void transactionCommitted() {
		// Folds the transaction's net delta into the committed count. For example, 10 committed
		// plus +3 gives 13, and plus -2 gives 8.
		pendingCount += pendingChangeCount;
		pendingChangeCount = 0L;
	}

	void transactionRolledBack() {
		pendingChangeCount = 0L;
	}

	int retiredByIdDbi() {
		return retiredByIdDbi;
	}

	int retiredSequenceDbi() {
		return retiredSeqDbi;
	}

	/**
	 * Requires an open write transaction and the epoch set by an open method. For example, with
	 * epoch 3 and revision 7, id 42 gets by-id key varint(42) with value varint(3)varint(7), and
	 * sequence key varint(3)varint(7)varint(42) with an empty value.
	 */
	void recordRetirements(MemoryStack stack, long writeTxnPtr, Collection<Long> ids, long retirementRevision)
			throws IOException {
		MDBVal keyVal = MDBVal.calloc(stack);
		MDBVal dataVal = MDBVal.calloc(stack);
		MDBVal emptyVal = MDBVal.calloc(stack);
		ByteBuffer idBb = stack.malloc(MAX_VARINT);
		ByteBuffer seqValue = stack.malloc(MAX_VARINT * 2);
		ByteBuffer seqKey = stack.malloc(MAX_VARINT * 3);

		// The epoch and revision prefix is the same for every id in the call, so it is encoded
		// once and shared.
		Varint.writeUnsigned(seqValue, bootEpoch);
		Varint.writeUnsigned(seqValue, retirementRevision);
		seqValue.flip();

		for (Long id : ids) {
			idBb.clear();
			Varint.writeUnsigned(idBb, id);
			keyVal.mv_data(idBb.flip());
			// A duplicate is handed to each put so the shared buffer's position and limit are
			// never disturbed.
			dataVal.mv_data(seqValue.duplicate());
			// Overwrites any earlier by-id record for the id. A sequence entry left by an older
			// retirement then no longer matches, and pollDrainable treats it as stale.
			LmdbUtil.E(LMDB.mdb_put(writeTxnPtr, retiredByIdDbi, keyVal, dataVal, 0));

			seqKey.clear();
			Varint.writeUnsigned(seqKey, bootEpoch);
			Varint.writeUnsigned(seqKey, retirementRevision);
			Varint.writeUnsigned(seqKey, id);
			keyVal.mv_data(seqKey.flip());
			int rc = LmdbUtil.E(LMDB.mdb_put(writeTxnPtr, retiredSeqDbi, keyVal, emptyVal, MDB_NOOVERWRITE));
			// Only a put that did not report MDB_KEYEXIST raises the delta, so retiring the same
			// id twice at the same epoch and revision is not counted twice.
			if (rc != MDB_KEYEXIST) {
				pendingChangeCount++;
			}
		}
	}

	/**
	 * Walks the sequence index from its first key and collects at most batchSize entries. It stops
	 * at the first entry of the current epoch whose revision is past maxRetiredRevisionInclusive;
	 * entries from other epochs are not held back by the revision limit.
	 */
	DrainBatch pollDrainable(MemoryStack stack, long readTxnPtr, long maxRetiredRevisionInclusive, int batchSize)
			throws IOException {
		DrainBatch batch = new DrainBatch();
		// Returns an empty batch when nothing is pending or the batch size is zero or negative.
		if ((pendingCount + pendingChangeCount) <= 0 || batchSize <= 0) {
			return batch;
		}

		MDBVal keyVal = MDBVal.calloc(stack);
		MDBVal dataVal = MDBVal.calloc(stack);
		MDBVal recordKeyVal = MDBVal.calloc(stack);
		MDBVal recordDataVal = MDBVal.calloc(stack);
		ByteBuffer idBb = stack.malloc(MAX_VARINT);

		PointerBuffer pc = stack.mallocPointer(1);
		LmdbUtil.E(LMDB.mdb_cursor_open(readTxnPtr, retiredSeqDbi, pc));
		long cursor = pc.get(0);
		try {
			int rc = LMDB.mdb_cursor_get(cursor, keyVal, dataVal, MDB_FIRST);
			int count = 0;

			while (rc == MDB_SUCCESS) {
				// moreRemaining is set only when the size limit is hit with another entry still
				// present, not when the scan stops on the revision limit.
				if (count >= batchSize) {
					batch.moreRemaining = true;
					break;
				}
				ByteBuffer readKey = keyVal.mv_data();
				// The whole key length, taken before the varint reads advance readKey's position.
				int startPos = readKey.remaining();
				long bootEpochVal = Varint.readUnsigned(readKey);
				long retiredRevisionVal = Varint.readUnsigned(readKey);
				long id = Varint.readUnsigned(readKey);

				if (bootEpochVal == bootEpoch && retiredRevisionVal > maxRetiredRevisionInclusive) {
					break;
				}

				byte[] seqKey = new byte[startPos];
				// mv_data is called again to get a view starting at the key's first byte; the
				// bytes are copied because LMDB memory is only valid while the transaction lives.
				keyVal.mv_data().get(seqKey);

				boolean ready = false;
				idBb.clear();
				Varint.writeUnsigned(idBb, id);
				recordKeyVal.mv_data(idBb.flip());
				int getRc = LMDB.mdb_get(readTxnPtr, retiredByIdDbi, recordKeyVal, recordDataVal);
				if (getRc == MDB_SUCCESS) {
					ByteBuffer value = recordDataVal.mv_data();
					long recordBootEpoch = Varint.readUnsigned(value);
					long recordRetiredRevision = Varint.readUnsigned(value);
					// An entry is ready only if the by-id record still carries this exact epoch
					// and revision. A later re-retirement or a removed record makes the entry
					// stale.
					ready = recordBootEpoch == bootEpochVal && recordRetiredRevision == retiredRevisionVal;
				} else if (getRc != MDB_NOTFOUND) {
					LmdbUtil.E(getRc);
				}

				if (ready) {
					batch.ids.add(id);
					batch.matchedSeqKeys.add(seqKey);
				} else {
					batch.staleSeqKeys.add(seqKey);
				}

				count++;
				rc = LMDB.mdb_cursor_get(cursor, keyVal, dataVal, MDB_NEXT);
			}

			LmdbUtil.E(rc);
		} finally {
			LMDB.mdb_cursor_close(cursor);
		}

		return batch;
	}

	/**
	 * Sequence entries are deleted first and each successful delete lowers the delta. The by-id
	 * record is then deleted only if it still matches the drained epoch and revision, so a
	 * retirement recorded after the poll survives.
	 */
	void removeDrained(MemoryStack stack, long writeTxnPtr, DrainBatch batch) throws IOException {
		MDBVal keyVal = MDBVal.calloc(stack);
		ByteBuffer seqKey = stack.malloc(MAX_VARINT * 3);

		for (byte[] sequenceKey : batch.matchedSeqKeys) {
			deleteSeqKey(writeTxnPtr, keyVal, seqKey, sequenceKey);
		}
		for (byte[] sequenceKey : batch.staleSeqKeys) {
			deleteSeqKey(writeTxnPtr, keyVal, seqKey, sequenceKey);
		}

		ByteBuffer idBb = stack.malloc(MAX_VARINT);
		MDBVal dataVal = MDBVal.calloc(stack);
		for (byte[] sequenceKey : batch.matchedSeqKeys) {
			ByteBuffer readKey = ByteBuffer.wrap(sequenceKey);
			long bootEpochVal = Varint.readUnsigned(readKey);
			long retiredRevisionVal = Varint.readUnsigned(readKey);
			long id = Varint.readUnsigned(readKey);
			idBb.clear();
			Varint.writeUnsigned(idBb, id);
			keyVal.mv_data(idBb.flip());
			int rc = LMDB.mdb_get(writeTxnPtr, retiredByIdDbi, keyVal, dataVal);
			if (rc == MDB_SUCCESS) {
				// Decoded from a duplicate, which leaves the buffer LMDB returned untouched for
				// the delete that may follow.
				ByteBuffer value = dataVal.mv_data().duplicate();
				long recordBootEpoch = Varint.readUnsigned(value);
				long recordRetiredRevision = Varint.readUnsigned(value);
				if (recordBootEpoch == bootEpochVal && recordRetiredRevision == retiredRevisionVal) {
					LmdbUtil.E(trackedDelete(writeTxnPtr, retiredByIdDbi, keyVal, null));
				}
			} else if (rc != MDB_NOTFOUND) {
				LmdbUtil.E(rc);
			}
		}
	}

	/** Removes the current retirement records, and their sequence entries, for the given ids. */
	void removeCurrentRetirements(MemoryStack stack, long writeTxnPtr, Collection<Long> ids) throws IOException {
		// The sequence key is rebuilt from the stored record: its value bytes (epoch and revision
		// varints) followed by the id varint.
		MDBVal keyVal = MDBVal.calloc(stack);
		MDBVal dataVal = MDBVal.calloc(stack);
		MDBVal sequenceKeyVal = MDBVal.calloc(stack);
		ByteBuffer idBb = stack.malloc(MAX_VARINT);
		ByteBuffer seqKey = stack.malloc(MAX_VARINT * 3);

		for (Long id : ids) {
			idBb.clear();
			Varint.writeUnsigned(idBb, id);
			keyVal.mv_data(idBb.flip());
			int rc = LMDB.mdb_get(writeTxnPtr, retiredByIdDbi, keyVal, dataVal);
			if (rc == MDB_NOTFOUND) {
				continue;
			}
			LmdbUtil.E(rc);
			ByteBuffer value = dataVal.mv_data();
			// The record must fit in the two-varint space left in the 27-byte key buffer after
			// reserving room for the id.
			if (value.remaining() > MAX_VARINT * 2) {
				throw new IOException("Malformed current retirement record for value " + id);
			}

			seqKey.clear();
			seqKey.put(value);
			Varint.writeUnsigned(seqKey, id);
			sequenceKeyVal.mv_data(seqKey.flip());
			// Only a delete returning 0 lowers the delta; the by-id record is then removed
			// regardless.
			if (LmdbUtil.E(trackedDelete(writeTxnPtr, retiredSeqDbi, sequenceKeyVal, null)) == 0) {
				pendingChangeCount--;
			}
			LmdbUtil.E(trackedDelete(writeTxnPtr, retiredByIdDbi, keyVal, null));
		}
	}

	/**
	 * Copies the saved key bytes into native stack memory, because LMDB reads the key from the
	 * MDBVal's pointer.
	 */
	private void deleteSeqKey(long writeTxnPtr, MDBVal keyVal, ByteBuffer seqKey, byte[] sequenceKey)
			throws IOException {
		seqKey.clear();
		seqKey.put(sequenceKey);
		keyVal.mv_data(seqKey.flip());
		if (LmdbUtil.E(trackedDelete(writeTxnPtr, retiredSeqDbi, keyVal, null)) == 0) {
			pendingChangeCount--;
		}
	}

	/**
	 * Carries the result of pollDrainable to removeDrained. ids and matchedSeqKeys are filled in
	 * parallel, and staleSeqKeys holds entries whose by-id record no longer matches.
	 */
	static final class DrainBatch {
		final List<Long> ids = new ArrayList<>();
		final List<byte[]> matchedSeqKeys = new ArrayList<>();
		final List<byte[]> staleSeqKeys = new ArrayList<>();
		boolean moreRemaining;

		/**
		 * matchedSeqKeys is not checked because it always grows together with ids.
		 */
		boolean isEmpty() {
			return ids.isEmpty() && staleSeqKeys.isEmpty();
		}
	}
}
