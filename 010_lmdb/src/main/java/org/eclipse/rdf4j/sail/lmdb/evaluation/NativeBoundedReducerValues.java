/*
 * Holds one Value per slot under a byte budget. A value stays on the heap and is charged to
 * ledger-backed memory when it fits under the resident limit; otherwise it is written to a temp
 * file for that slot and decoded again on demand. The resident limit is the configured maximum
 * minus a fixed reservation of 4096 bytes plus 64 bytes per slot. get returns the resident value,
 * a cached decoded copy, or reads the spill file and charges its payload size until releaseDecoded
 * drops that copy. A failure in get or set closes the whole owner and is kept as a terminal
 * failure that later calls rethrow.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/** Owner for bounded resident payloads with one reusable, lazily decoded spill file per slot. */
final class NativeBoundedReducerValues implements AutoCloseable {
	/**
	 * These counters are static, so they total spill files created and deleted across every
	 * instance in the process.
	 */
	static final AtomicLong SPILL_FILES_CREATED = new AtomicLong();
	static final AtomicLong SPILL_FILES_DELETED = new AtomicLong();
	private static final long WORKSPACE = 4096;
	private static final long FILE_BYTES = 512;

	private final NativeCancellationToken cancellation;
	private final KernelRuntime.AggregateMemory memory;
	private final long residentLimit;
	private final Value[] resident;
	private final Value[] decoded;
	private final long[] residentCharges;
	private final long[] decodedCharges;
	private final long[] payloadBytes;
	private final Path[] paths;
	private final boolean[] fileClaims;
	private final NativeSpillValueCodec codec;
	private long residentBytes;
	private boolean closed;
	private Throwable terminalFailure;

	NativeBoundedReducerValues(int slots, AggContext context, NativeCancellationToken cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		this.cancellation = cancellation;
		memory = KernelRuntime.AggregateMemory.forLedger(ledger);
		// For 10 slots, fixed = 4096 + 640 = 4736. The limit is floored at 0, so with a very small
		// configured maximum every value of positive size spills.
		long fixed = WORKSPACE + 64L * slots;
		residentLimit = Math.max(0, NativeCountGroupStore.configuredMaxBytes() - fixed);
		try {
			memory.reserve(fixed);
			resident = new Value[slots];
			decoded = new Value[slots];
			residentCharges = new long[slots];
			decodedCharges = new long[slots];
			payloadBytes = new long[slots];
			paths = new Path[slots];
			fileClaims = new boolean[slots];
			UnaryOperator<Value> representative = context.source instanceof SyntheticValueSource synthetic
					&& synthetic.executionContext() != null
							? synthetic.executionContext()::authoritativeQueryScopedValue
							: UnaryOperator.identity();
			codec = new NativeSpillValueCodec(cancellation, representative);
		} catch (Throwable failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(memory, failure));
			throw new AssertionError("unreachable");
		}
	}

	Value get(int slot) {
		check();
		// A slot holding a resident value, or one with no spilled payload, returns the resident
		// entry, which is null for an empty slot.
		if (resident[slot] != null || payloadBytes[slot] == 0) {
			return resident[slot];
		}
		if (decoded[slot] != null) {
			return decoded[slot];
		}
		// The decoded size is reserved before the read and released if the read fails; fail then
		// closes the owner and throws.
		long bytes = payloadBytes[slot];
		memory.reserve(bytes);
		try (RandomAccessFile file = new RandomAccessFile(paths[slot].toFile(), "r")) {
			Value value = codec.read(file);
			decoded[slot] = value;
			decodedCharges[slot] = bytes;
			return value;
		} catch (Throwable failure) {
			memory.release(bytes);
			fail(failure);
			throw new AssertionError("unreachable");
		}
	}

	void set(int slot, Value value) {
		check();
		try {
			if (value == null) {
				clearHeap(slot);
				throwIfFailed(releaseFile(slot, null));
				return;
			}
			long bytes = ownedBytes(value);
			long previous = residentCharges[slot];
			// The slot's previous resident charge is excluded from the limit check and is also
			// netted against the reservation. For example, with limit 1000, residentBytes 600 of
			// which this slot holds 200, and a new value of 500 bytes: 500 <= 1000 - 400 passes,
			// 300 more bytes are reserved, and residentBytes becomes 900.
			long additional = Math.max(0, bytes - previous);
			if (bytes <= residentLimit - (residentBytes - previous) && memory.tryReserve(additional)) {
				// Going resident deletes any old spill file and releases its file claim. A
				// shrinking value gives back the difference, and any decoded copy is dropped.
				throwIfFailed(releaseFile(slot, null));
				resident[slot] = value;
				residentCharges[slot] = bytes;
				residentBytes = Math.addExact(residentBytes - previous, bytes);
				payloadBytes[slot] = 0;
				if (previous > bytes) {
					memory.release(previous - bytes);
				}
				releaseDecoded(slot);
				return;
			}
			try (NativeExecutionPhaseEvent.Span spill = NativeExecutionPhaseEvent.start("spill", cancellation)) {
				// Each slot creates its spill file once and reuses it for later spills; the
				// FILE_BYTES claim is reserved before the file exists, so releaseFile can release
				// it even if creation fails.
				if (paths[slot] == null) {
					memory.reserve(FILE_BYTES);
					fileClaims[slot] = true;
					paths[slot] = Files.createTempFile("rdf4j-lmdb-reducer-", ".spill");
					SPILL_FILES_CREATED.incrementAndGet();
				}
				try (RandomAccessFile file = new RandomAccessFile(paths[slot].toFile(), "rw")) {
					codec.write(file, value);
					// Truncating to the write position removes stale bytes left by a longer
					// earlier payload.
					file.setLength(file.getFilePointer());
				}
				cancellation.check();
				// clearHeap zeroes payloadBytes, so the spilled size has to be recorded after it.
				clearHeap(slot);
				payloadBytes[slot] = bytes;
				spill.complete();
			}
		} catch (Throwable failure) {
			fail(failure);
		}
	}

	/**
	 * Does nothing after close. It drops every cached decoded copy and its charge, and leaves
	 * resident values and spill files in place.
	 */
	void releaseDecoded() {
		if (closed) {
			return;
		}
		for (int slot = 0; slot < decoded.length; slot++) {
			releaseDecoded(slot);
		}
	}

	private void releaseDecoded(int slot) {
		decoded[slot] = null;
		long bytes = decodedCharges[slot];
		decodedCharges[slot] = 0;
		if (bytes != 0) {
			memory.release(bytes);
		}
	}

	private void clearHeap(int slot) {
		resident[slot] = null;
		long bytes = residentCharges[slot];
		residentCharges[slot] = 0;
		residentBytes -= bytes;
		if (bytes != 0) {
			memory.release(bytes);
		}
		releaseDecoded(slot);
		payloadBytes[slot] = 0;
	}

	private Throwable releaseFile(int slot, Throwable failure) {
		Path path = paths[slot];
		// The path is cleared before deletion so the slot never points at a deleted file. A
		// deletion IOException is folded into the returned failure rather than thrown, and the
		// file claim is released either way.
		paths[slot] = null;
		if (path != null) {
			try {
				if (Files.deleteIfExists(path)) {
					SPILL_FILES_DELETED.incrementAndGet();
				}
			} catch (IOException cleanup) {
				failure = KernelRuntime.closeResource(() -> { throw cleanup; }, failure);
			}
		}
		if (fileClaims[slot]) {
			fileClaims[slot] = false;
			memory.release(FILE_BYTES);
		}
		return failure;
	}

	private static void throwIfFailed(Throwable failure) {
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	static long ownedBytes(Value value) {
		long bytes = AggContext.ownedValueBytes(value);
		// A negative estimate from AggContext falls back to the value table's retained-size
		// estimate.
		return bytes < 0 ? NativeRuntimeValueTable.retainedValueBytes(value, 0) : bytes;
	}

	private void check() {
		// fail() always closes the owner, so the terminal failure is checked first; otherwise
		// callers would see only the generic closed error.
		if (terminalFailure != null) {
			NativeContextClosingIteration.throwFailure(terminalFailure);
		}
		if (closed) {
			throw new IllegalStateException("Reducer payload owner is closed");
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
	}

	private void fail(Throwable failure) {
		if (failure instanceof IOException io) {
			failure = new UncheckedIOException("Reducer payload spill failed", io);
		}
		// Closing this owner releases every charge and file, and the close failure is combined
		// with the original one.
		terminalFailure = KernelRuntime.closeResource(this, failure);
		NativeContextClosingIteration.throwFailure(terminalFailure);
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Resident state is cleared without per-slot releases because closing memory at the end
		// covers all reservations. Every spill file is still deleted, with failures accumulated.
		closed = true;
		Arrays.fill(resident, null);
		Arrays.fill(decoded, null);
		Arrays.fill(residentCharges, 0);
		Arrays.fill(decodedCharges, 0);
		Arrays.fill(payloadBytes, 0);
		residentBytes = 0;
		Throwable failure = null;
		for (int slot = 0; slot < paths.length; slot++) {
			failure = releaseFile(slot, failure);
		}
		failure = KernelRuntime.closeResource(memory, failure);
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}
}
