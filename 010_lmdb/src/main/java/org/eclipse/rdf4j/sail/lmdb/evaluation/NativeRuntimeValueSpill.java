/*
 * Stores query-time Values in three temporary files and hands out numeric ids for them. Values are
 * appended to a payload file by the codec. A metadata file holds one 16-byte record per ordinal:
 * the payload offset plus one, then a word naming the canonical id and an unresolved flag. An
 * index file is an open-addressing hash table of 8-byte entries that uses linear probing. intern
 * looks a value up by its seeded content hash and reuses an id when the spelling matches.
 * Otherwise it takes a new id from the shared counter, and the table grows once it is
 * three-quarters full. close deletes every file, and CREATED/DELETED count file creations and
 * actual deletions across all instances.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;

final class NativeRuntimeValueSpill implements AutoCloseable {

	static final long WORKSPACE_BYTES = 8L * 1024;
	static final AtomicLong CREATED = new AtomicLong();
	static final AtomicLong DELETED = new AtomicLong();

	/**
	 * Ordinals must stay below 2^32-2 so that ordinal+1 fits the 32-bit low half of an index entry
	 * and is never 0, the free-slot marker.
	 */
	private static final long ORDINAL_LIMIT = (1L << 32) - 2;
	/**
	 * Shared with the caller; ids are taken with getAndIncrement, so they are unique across
	 * everything that uses this counter.
	 */
	private final AtomicLong nextId;
	private final AtomicInteger count;
	private final NativeCancellationToken cancellation;
	private final NativeSpillValueCodec codec;
	/**
	 * A per-instance seed mixed into the content hash, so each spill lays out its slots
	 * differently.
	 */
	private final long seed = ThreadLocalRandom.current().nextLong();
	private Path payloadPath;
	private Path metadataPath;
	private Path indexPath;
	private RandomAccessFile payload;
	private RandomAccessFile metadata;
	private RandomAccessFile index;
	/**
	 * Must stay a power of two, because slots are found by masking with capacity-1; grow doubles
	 * it.
	 */
	private long capacity = 64;
	/**
	 * Number of occupied index slots, which drives the 3/4 load check.
	 */
	private long entries;
	private boolean closed;

	NativeRuntimeValueSpill(AtomicLong nextId, AtomicInteger count, NativeCancellationToken cancellation,
			UnaryOperator<Value> representative) throws IOException {
		this.nextId = nextId;
		this.count = count;
		this.cancellation = cancellation;
		this.codec = new NativeSpillValueCodec(cancellation, representative);
		// If any step fails, close() releases whatever was opened and deletes the files created so
		// far; it skips fields that are still null.
		try {
			payloadPath = create("payload");
			metadataPath = create("metadata");
			indexPath = create("index");
			payload = new RandomAccessFile(payloadPath.toFile(), "rw");
			metadata = new RandomAccessFile(metadataPath.toFile(), "rw");
			index = new RandomAccessFile(indexPath.toFile(), "rw");
			// The index gets one 8-byte slot per capacity; a slot that reads 0 counts as free.
			index.setLength(capacity * Long.BYTES);
		} catch (Throwable failure) {
			try {
				close();
			} catch (Throwable cleanup) {
				failure.addSuppressed(cleanup);
			}
			throw failure;
		}
	}

	private static Path create(String kind) throws IOException {
		Path path = Files.createTempFile("rdf4j-lmdb-runtime-" + kind + "-", ".spill");
		CREATED.incrementAndGet();
		return path;
	}

	/**
	 * Probes from the hash's home slot until it reaches a 0 entry. Only entries whose high half
	 * equals the hash are decoded and compared. The same spelling returns the existing id. The
	 * first equal value with a different spelling supplies the canonical id for the new entry.
	 */
	synchronized long intern(Value value, boolean unresolved) {
		checkOpen();
		try {
			checkCancelled();
			int hash = NativeRuntimeValueTable.contentHash(value, seed);
			// Example: hash -1 gives 0xFFFFFFFF & 63 = slot 63 at capacity 64.
			long slot = Integer.toUnsignedLong(hash) & (capacity - 1);
			long canonical = 0;
			for (int ticks = 0;; ticks++) {
				// Lets the cancellation token interrupt long probe chains.
				poll(ticks);
				long entry = entryAt(index, slot);
				if (entry == 0) {
					break;
				}
				if ((int) (entry >>> 32) == hash) {
					long id = id(entry);
					Value candidate = valueOfUnmeasured(id);
					if (NativeRuntimeValueTable.sameSpelling(value, candidate)) {
						return id;
					}
					if (canonical == 0 && value.equals(candidate)) {
						// The canonical is taken from the candidate's own metadata word, so an
						// equal value always points at the first spelling. Example: word 10 means
						// 10>>>1 = 5, so the id is base+4, which is ordinal 4.
						canonical = -9223370937343147008L + (metadataUnmeasured(id) >>> 1) - 1;
					}
				}
				slot = (slot + 1) & (capacity - 1);
			}
			// With capacity 64, growth happens once 48 entries exist. The probed slot belongs to
			// the old table, so a slot is searched again in the new one.
			if (entries >= capacity - (capacity >>> 2)) {
				grow();
				slot = freeSlot(index, capacity, hash);
			}
			long id = nextId.getAndIncrement();
			long ordinal = id - -9223370937343147008L;
			// The unsigned compare also rejects ids below the base, because their difference wraps
			// to a huge value.
			if (Long.compareUnsigned(ordinal, ORDINAL_LIMIT) >= 0) {
				throw new QueryEvaluationException(
						"Runtime-value ordinal capacity exceeded; ID was not published");
			}
			long canonicalId = canonical == 0 ? id : canonical;
			// metadata word: (canonical ordinal + 1) shifted left, lowest bit flags an unresolved value
			long word = ((canonicalId - -9223370937343147008L + 1) << 1) | (unresolved ? 1 : 0);
			writePayload(id, value, word);
			// index entry: content hash in the high half, ordinal + 1 in the low half (0 marks a free slot)
			writeEntry(index, slot, ((long) hash << 32) | (ordinal + 1));
			// entries tracks this table's load, while count is the caller's shared tally.
			entries++;
			count.incrementAndGet();
			return id;
		} catch (IOException failure) {
			throw new UncheckedIOException("Runtime-value spill failed", failure);
		}
	}

	/**
	 * Inserts a value under an id and word the caller already has. It does no duplicate lookup and
	 * leaves nextId and count alone. Unlike intern, it is not synchronized and does not check
	 * whether the spill is closed.
	 */
	void copy(long id, Value value, long word) throws IOException {
		checkCancelled();
		if (entries >= capacity - (capacity >>> 2)) {
			grow();
		}
		int hash = NativeRuntimeValueTable.contentHash(value, seed);
		writePayload(id, value, word);
		writeEntry(index, freeSlot(index, capacity, hash),
				((long) hash << 32) | (id - -9223370937343147008L + 1));
		entries++;
	}

	/**
	 * The value is always appended at the end of payload. The metadata record sits at ordinal*16,
	 * and the stored offset is shifted by one so that 0 can mean no value.
	 */
	private void writePayload(long id, Value value, long word) throws IOException {
		long offset = payload.length();
		payload.seek(offset);
		codec.write(payload, value);
		metadata.seek((id - -9223370937343147008L) * 2 * Long.BYTES);
		metadata.writeLong(offset + 1);
		metadata.writeLong(word);
	}

	synchronized Value valueOf(long id) {
		checkOpen();
		try {
			checkCancelled();
			return valueOfUnmeasured(id);
		} catch (IOException failure) {
			throw new UncheckedIOException("Runtime-value payload read failed", failure);
		}
	}

	/**
	 * Returns null for an id outside the ordinal range, for a record past the end of the metadata
	 * file, or for a zero offset.
	 */
	private Value valueOfUnmeasured(long id) throws IOException {
		long position = metadataPosition(id);
		if (position < 0) {
			return null;
		}
		metadata.seek(position);
		long offset = metadata.readLong();
		if (offset == 0) {
			return null;
		}
		payload.seek(offset - 1);
		return codec.read(payload);
	}

	synchronized long metadata(long id) {
		checkOpen();
		try {
			return metadataUnmeasured(id);
		} catch (IOException failure) {
			throw new UncheckedIOException("Runtime-value metadata read failed", failure);
		}
	}

	private long metadataUnmeasured(long id) throws IOException {
		long position = metadataPosition(id);
		if (position < 0) {
			return 0;
		}
		metadata.seek(position);
		// The word is read only when the offset long is non-zero; otherwise the result is 0.
		return metadata.readLong() == 0 ? 0 : metadata.readLong();
	}

	/**
	 * Returns -1 unless the whole 16-byte record lies inside the file. Example: ordinal 3 is at
	 * position 48 and needs a length of at least 64.
	 */
	private long metadataPosition(long id) throws IOException {
		long ordinal = id - -9223370937343147008L;
		if (Long.compareUnsigned(ordinal, ORDINAL_LIMIT) >= 0) {
			return -1;
		}
		long position = ordinal * 2 * Long.BYTES;
		return position + 2 * Long.BYTES <= metadata.length() ? position : -1;
	}

	/**
	 * Rehashes every entry into a fresh file of twice the capacity, using the hash stored in each
	 * entry's high half. The fields switch to the new file only after the copy completes. If
	 * anything fails before that, the replacement is closed and deleted, and the old index stays
	 * in use.
	 */
	private void grow() throws IOException {
		long replacementCapacity = Math.multiplyExact(capacity, 2L);
		Path replacementPath = create("index");
		RandomAccessFile replacement = null;
		boolean published = false;
		try {
			replacement = new RandomAccessFile(replacementPath.toFile(), "rw");
			replacement.setLength(Math.multiplyExact(replacementCapacity, Long.BYTES));
			for (long slot = 0; slot < capacity; slot++) {
				poll((int) slot);
				long entry = entryAt(index, slot);
				if (entry != 0) {
					writeEntry(replacement, freeSlot(replacement, replacementCapacity, (int) (entry >>> 32)),
							entry);
				}
			}
			RandomAccessFile old = index;
			Path oldPath = indexPath;
			index = replacement;
			indexPath = replacementPath;
			capacity = replacementCapacity;
			// Once published, a failure while closing or deleting the old file no longer discards
			// the new index.
			published = true;
			old.close();
			delete(oldPath);
		} finally {
			if (!published) {
				try {
					if (replacement != null) {
						replacement.close();
					}
				} finally {
					delete(replacementPath);
				}
			}
		}
	}

	/**
	 * Linear probe to the first 0 slot. The 3/4 load limit keeps free slots available, so the loop
	 * ends.
	 */
	private long freeSlot(RandomAccessFile file, long capacity, int hash) throws IOException {
		long slot = Integer.toUnsignedLong(hash) & (capacity - 1);
		for (int ticks = 0; entryAt(file, slot) != 0; ticks++) {
			poll(ticks);
			slot = (slot + 1) & (capacity - 1);
		}
		return slot;
	}

	private static long entryAt(RandomAccessFile file, long slot) throws IOException {
		file.seek(slot * Long.BYTES);
		return file.readLong();
	}

	private static void writeEntry(RandomAccessFile file, long slot, long entry) throws IOException {
		file.seek(slot * Long.BYTES);
		file.writeLong(entry);
	}

	/**
	 * Reverses the ordinal+1 encoding held in an entry's low 32 bits.
	 */
	private static long id(long entry) {
		return -9223370937343147008L + (entry & 0xFFFF_FFFFL) - 1;
	}

	/**
	 * A null cancellation token turns both polling and checks into no-ops.
	 */
	private void poll(int ticks) {
		if (cancellation != null) {
			cancellation.poll(ticks);
		}
	}

	private void checkCancelled() {
		if (cancellation != null) {
			cancellation.check();
		}
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("runtime values belong to a closed evaluation");
		}
	}

	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = null;
		for (RandomAccessFile file : new RandomAccessFile[] { payload, metadata, index }) {
			if (file != null) {
				try {
					file.close();
				} catch (Throwable cleanup) {
					failure = retain(failure, cleanup);
				}
			}
		}
		for (Path path : new Path[] { payloadPath, metadataPath, indexPath }) {
			try {
				delete(path);
			} catch (Throwable cleanup) {
				failure = retain(failure, cleanup);
			}
		}
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	private static void delete(Path path) throws IOException {
		if (path != null && Files.deleteIfExists(path)) {
			DELETED.incrementAndGet();
		}
	}

	/**
	 * The identity check matters because Throwable.addSuppressed rejects a throwable suppressing
	 * itself.
	 */
	private static Throwable retain(Throwable first, Throwable later) {
		if (first == null) {
			return later;
		}
		if (first != later) {
			first.addSuppressed(later);
		}
		return first;
	}
}
