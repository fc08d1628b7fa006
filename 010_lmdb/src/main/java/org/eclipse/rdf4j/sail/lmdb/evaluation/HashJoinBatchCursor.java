/*
 * On its first fill the cursor builds a primitive hash table from the build side, either by
 * sweeping raw quads of a pattern or by running a sub-plan row by row, and only then opens the
 * probe pattern as batches. Each probe batch is hashed and bucketed in one pass, and each selected
 * row is looked up; a match is emitted by copying the probe row and merging its payload columns.
 * If the build is refused for memory, hits the row cap or meets a sub-plan row with an unbound
 * key, fills delegate to a row cursor over fallbackPlan; cancellation closes the cursor instead.
 * The reservation, probe cursor and table are shared state that close releases.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;

/** Builds one primitive table from a scan or native subplan, then streams a second scan as probe batches. */
@Experimental
final class HashJoinBatchCursor implements BatchCursor {
	/**
	 * Returned by the probe helpers when the probe side is exhausted; any other negative lookup
	 * result is treated as a miss and skipped.
	 */
	static final int END_OF_PROBE = -2;

	final SlotPlan fallbackPlan;
	final PatternPlan probe;
	final SlotPlan build;
	final RowState row;
	final int[] keySlots;
	final int[] payloadSlots;
	final int capacity;
	final int maxBuildRows;
	PrimitiveHashJoinTable table;
	BatchCursor probeCursor;
	NativeBatch probeBatch;
	final long[] probeHashState;
	final int[] probeHashes;
	final int[] probeBuckets;
	int probeCount;
	int probeIndex;
	int currentProbeRow;
	/**
	 * A value of -1 means fillChained has no chain in progress; otherwise it holds the next
	 * payload row to emit for currentProbeRow.
	 */
	int currentPayload = -1;
	BatchCursor fallback;
	boolean initialized;
	boolean closed;
	boolean buildCancelled;
	private int buildTick;
	/* Optimizer estimate of the build scan's row count. It is known before any row is materialized, enabling a
	 * preflight refusal before the sweep ever starts. */
	final double buildRowsEstimate;
	/* Lazy query-ledger reservation, opened only when admission is active. It grows as the primitive table does. */
	LmdbQueryMemoryManager.Reservation reservation;
	/* Copies of the current probe row still owed by a counted chain. */
	private int remainingChainCopies;

	HashJoinBatchCursor(SlotPlan fallbackPlan, PatternPlan probe, SlotPlan build, RowState row, int[] keySlots,
			int capacity, int maxBuildRows, double buildRowsEstimate) {
		this.fallbackPlan = fallbackPlan;
		this.probe = probe;
		this.build = build;
		this.row = row;
		this.keySlots = keySlots;
		// Payload columns are the build's produced slots minus the key slots, e.g. produced mask
		// 0b1011 and keySlots {0} give 0b1011 & ~0b0001 = 0b1010.
		this.payloadSlots = LmdbNativeAggregateCompiler.slotsOf(build.producedMask() & ~maskOf(keySlots));
		this.capacity = capacity;
		// Clamped to at least one, so the cap check in addTableRow always admits the first row.
		this.maxBuildRows = Math.max(1, maxBuildRows);
		this.buildRowsEstimate = buildRowsEstimate;
		// Per-row hash state, hash and bucket arrays are indexed by position in the probe
		// selection, so they are sized to the batch capacity.
		this.probeHashState = new long[capacity];
		this.probeHashes = new int[capacity];
		this.probeBuckets = new int[capacity];
	}

	@Override
	public int fill(NativeBatch output) throws IOException {
		output.clear();
		if (closed) {
			return 0;
		}
		// initialized is set before build runs, so a build that throws is not attempted again on a
		// later fill.
		if (!initialized) {
			initialized = true;
			if (!build()) {
				if (buildCancelled) {
					close();
					return 0;
				}
				// Once set, every later fill delegates to this row-at-a-time cursor and the table
				// is never used.
				fallback = new RowBatchCursor(fallbackPlan.open(row), row);
			}
		}
		if (fallback != null) {
			return fallback.fill(output);
		}
		// An empty table can match nothing, so the cursor closes at once, which also closes the
		// probe cursor that build opened.
		if (table.payloadCount == 0) {
			close();
			return 0;
		}
		// Unique keys give at most one payload per probe row; without payload columns every chain
		// row is identical, so only its count matters; otherwise the chain is walked row by row.
		return table.uniqueKeys ? fillUnique(output) : (payloadSlots.length == 0 ? fillCountedChains(output)
				: fillChained(output));
	}

	private int fillUnique(NativeBatch output) throws IOException {
		int outputRows = 0;
		while (outputRows < output.capacity) {
			final int payload = nextProbePayload();
			if (payload == END_OF_PROBE) {
				break;
			}
			if (payload < 0) {
				continue;
			}
			copyBatchRow(probeBatch, currentProbeRow, output, outputRows);
			// When a payload slot already holds a different id in the probe row, the row is not
			// counted and the next copy overwrites it.
			if (mergePayload(output, outputRows, payload)) {
				outputRows++;
			}
		}
		return finishOutput(output, outputRows);
	}

	private int fillChained(NativeBatch output) throws IOException {
		int outputRows = 0;
		while (outputRows < output.capacity) {
			// currentPayload outlives the call, so a chain longer than the remaining output space
			// resumes on the next fill.
			if (currentPayload < 0) {
				currentPayload = nextProbePayload();
				if (currentPayload == END_OF_PROBE) {
					currentPayload = -1;
					break;
				}
				if (currentPayload < 0) {
					continue;
				}
			}
			copyBatchRow(probeBatch, currentProbeRow, output, outputRows);
			if (mergePayload(output, outputRows, currentPayload)) {
				outputRows++;
			}
			// next links payload rows that share a key; a negative link ends the chain and makes
			// the loop fetch the next probe row.
			currentPayload = table.next[currentPayload];
		}
		return finishOutput(output, outputRows);
	}

	/* Streams zero-column chains without walking their payload rows. The pending copy count survives across fill
	 * calls, so output resumes exactly where it stopped. */
	private int fillCountedChains(NativeBatch output) throws IOException {
		int outputRows = 0;
		while (outputRows < output.capacity) {
			if (remainingChainCopies <= 0) {
				final int count = nextProbeChainCount();
				if (count == END_OF_PROBE) {
					break;
				}
				if (count <= 0) {
					continue;
				}
				remainingChainCopies = count;
				// E.g. a count of 3 with two output rows left emits two copies and carries
				// remainingChainCopies = 1 into the next fill.
				LmdbNativeHashJoin.COUNTED_CHAIN_PROBES.incrementAndGet();
			}
			copyBatchRow(probeBatch, currentProbeRow, output, outputRows);
			outputRows++;
			remainingChainCopies--;
		}
		return finishOutput(output, outputRows);
	}

	/* Same refill protocol as nextProbePayload, but consults only the per-bucket chain count. With no payload columns
	 * every row of a chain is identical, so the payload walk is unnecessary. */
	private int nextProbeChainCount() throws IOException {
		while (probeIndex >= probeCount) {
			if (probeCursor.fill(probeBatch) == 0) {
				return END_OF_PROBE;
			}
			probeCount = probeBatch.selectedCount;
			probeIndex = 0;
			// The whole batch is hashed and bucketed before any lookup, so each per-row lookup
			// only reads the prepared arrays.
			table.hashBatch(probeBatch, probeBatch.selection, probeCount, keySlots, probeHashState,
					probeHashes);
			table.entryBatch(probeHashes, probeCount, probeBuckets, probeHashState);
			if (probeCount == 0) {
				break;
			}
		}
		// Reached only through the break above, when a refilled batch selected no rows.
		if (probeIndex >= probeCount) {
			return END_OF_PROBE;
		}
		final int currentProbe = probeIndex++;
		currentProbeRow = probeBatch.selection[currentProbe];
		return table.lookupPreparedChainCount(probeBatch, currentProbeRow, keySlots,
				probeHashes[currentProbe], probeBuckets[currentProbe], probeHashState[currentProbe]);
	}

	private int finishOutput(NativeBatch output, int outputRows) {
		output.finishRows(outputRows);
		// A fill that yields no rows means the probe side is exhausted, so the cursor closes and
		// every later fill returns 0 through the closed check.
		if (outputRows > 0) {
			LmdbNativeHashJoin.PROBE_BATCHES.incrementAndGet();
		} else {
			close();
		}
		return outputRows;
	}

	private int nextProbePayload() throws IOException {
		while (probeIndex >= probeCount) {
			if (probeCursor.fill(probeBatch) == 0) {
				return END_OF_PROBE;
			}
			probeCount = probeBatch.selectedCount;
			probeIndex = 0;
			table.hashBatch(probeBatch, probeBatch.selection, probeCount, keySlots, probeHashState,
					probeHashes);
			table.entryBatch(probeHashes, probeCount, probeBuckets, probeHashState);
			if (probeCount == 0) {
				break;
			}
		}
		if (probeIndex >= probeCount) {
			return END_OF_PROBE;
		}
		final int currentProbe = probeIndex++;
		currentProbeRow = probeBatch.selection[currentProbe];
		return table.lookupPrepared(probeBatch, currentProbeRow, keySlots, probeHashes[currentProbe],
				probeBuckets[currentProbe], probeHashState[currentProbe]);
	}

	/**
	 * Unlike the two helpers above, this loop keeps refilling past batches with no selected rows
	 * and returns the lookupPreparedBucket result for the current row.
	 */
	int nextProbeBucket() throws IOException {
		while (probeIndex >= probeCount) {
			if (probeCursor.fill(probeBatch) == 0) {
				return END_OF_PROBE;
			}
			probeCount = probeBatch.selectedCount;
			probeIndex = 0;
			table.hashBatch(probeBatch, probeBatch.selection, probeCount, keySlots, probeHashState,
					probeHashes);
			table.entryBatch(probeHashes, probeCount, probeBuckets, probeHashState);
		}
		final int currentProbe = probeIndex++;
		currentProbeRow = probeBatch.selection[currentProbe];
		return table.lookupPreparedBucket(probeBatch, currentProbeRow, keySlots, probeHashes[currentProbe],
				probeBuckets[currentProbe], probeHashState[currentProbe]);
	}

	boolean build() throws IOException {
		// With admission off, reservation stays null and addTableRow skips the byte check.
		if (LmdbNativeHashJoin.byteAdmissionEnabled() && !preflight()) {
			LmdbNativeHashJoin.PREFLIGHT_REFUSALS.incrementAndGet();
			return false;
		}
		table = new PrimitiveHashJoinTable(keySlots.length, payloadSlots.length);
		final boolean swept = build instanceof PatternPlan ? sweepPattern((PatternPlan) build) : sweepSubplan();
		if (!swept) {
			return false;
		}
		LmdbNativeHashJoin.BUILDS.incrementAndGet();
		if (!(build instanceof PatternPlan)) {
			LmdbNativeHashJoin.BUSHY_BUILDS.incrementAndGet();
		}
		// The probe cursor opens only after a complete sweep, so a fallback or cancelled build
		// never opens it.
		probeCursor = probe.openBatch(row, capacity);
		probeBatch = new NativeBatch(row.slots.length, capacity);
		return true;
	}

	/* Columnar sweep: build side straight from the pattern, no per-row BindingSet. The build seed still needs the row's
	 * outer slots, so each raw row copies it before binding. */
	private boolean sweepPattern(PatternPlan pattern) throws IOException {
		/* Key slots are cleared in the seed so each quad binds them afresh. */
		final long[] seed = Arrays.copyOf(row.slots, row.slots.length);
		for (final int keySlot : keySlots) {
			seed[keySlot] = -1L;
		}
		final long[] scratch = new long[seed.length];
		// Room for 16384 quads of four ids each (s, p, o, c), matching the fill limit and the i *
		// 4 offsets below.
		final long[] quads = new long[65536];
		try (PatternCursor cursor = pattern.openRawUnbinding(row, maskOf(keySlots), null)) {
			for (;;) {
				final int count = cursor.fill(quads, 16384);
				if (count == 0) {
					return true;
				}
				for (int i = 0; i < count; i++) {
					// scratch is reset from the seed before every quad because bind may write some
					// slots and then fail.
					System.arraycopy(seed, 0, scratch, 0, seed.length);
					// A quad that does not bind is skipped; only a refused add ends the sweep
					// early, and try-with-resources still closes the cursor.
					if (bind(pattern, quads, i * 4, scratch) && !addTableRow(scratch)) {
						return false;
					}
				}
			}
		}
	}

	/* Bushy build (sub-plans): every build row must bind all key slots, otherwise the build aborts to the fallback.
	 * mark/rollback restores the row once the sweep ends. */
	private boolean sweepSubplan() throws IOException {
		final int mark = row.mark();
		try (RowCursor cursor = build.open(row)) {
			while (cursor.next()) {
				for (final int keySlot : keySlots) {
					// -1L marks an unbound slot; the whole table is dropped because a build row
					// without its full key cannot be probed.
					if (row.slots[keySlot] == -1L) {
						table = null;
						releaseLedger();
						LmdbNativeHashJoin.BUSHY_ABORTS.incrementAndGet();
						return false;
					}
				}
				if (!addTableRow(row.slots)) {
					return false;
				}
			}
		} finally {
			// Rolling back in finally restores the row after a normal end, an abort or an
			// exception.
			row.rollback(mark);
		}
		return true;
	}

	/** Cancellation-polled, byte-accounted table add shared by the pattern and sub-plan sweeps. */
	private boolean addTableRow(long[] slots) {
		// Every added row advances buildTick, which the cancellation check receives.
		if (LmdbNativeFactorRows.cancelled(row, ++buildTick)) {
			buildCancelled = true;
			table = null;
			releaseLedger();
			return false;
		}
		/* Over the row cap means fall back to the exact path. */
		if (table.payloadCount >= maxBuildRows) {
			table = null;
			releaseLedger();
			LmdbNativeHashJoin.CAP_FALLBACKS.incrementAndGet();
			return false;
		}
		// The cap is checked before adding, so the table never exceeds maxBuildRows rows; with a
		// cap of 2 the third call sees payloadCount 2 and falls back.
		table.add(slots, keySlots, payloadSlots);
		// Bytes are measured after the row is in, and a refused growth discards the whole table
		// rather than just that row.
		if (reservation != null && !coverTableBytes()) {
			table = null;
			releaseLedger();
			LmdbNativeHashJoin.LATE_REFUSALS.incrementAndGet();
			return false;
		}
		return true;
	}

	private boolean preflight() {
		/* The row estimate is rounded up and never below one row, so the reservation is never zero. */
		final long estimatedRows = (long) Math.ceil(Math.max(1.0, buildRowsEstimate));
		// E.g. an estimate of 7.2 becomes 8 rows and 0.3 becomes 1 before the byte estimate is
		// taken.
		final long bytes = LmdbNativeHashJoin.estimateBuildBytes(estimatedRows, keySlots.length,
				payloadSlots.length);
		final LmdbQueryMemoryManager.QueryLedger ledger =
				row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory());
		reservation = ledger.reserve(bytes, null);
		// A null reservation is the ledger's refusal; preflight leaves reservation null then, so
		// nothing needs releasing.
		return reservation != null;
	}

	private boolean coverTableBytes() {
		final long actual = table.byteSize();
		final long reserved = reservation.bytes();
		// E.g. 1000 reserved and 1200 used asks tryGrow for 200 more bytes; usage within the
		// reservation needs no call.
		return actual <= reserved || reservation.tryGrow(actual - reserved);
	}

	private void releaseLedger() {
		if (reservation != null) {
			reservation.close();
			// Clearing the field lets abort paths and close all call this while the reservation is
			// closed at most once.
			reservation = null;
		}
	}

	boolean mergePayload(NativeBatch output, int row, int payload) {
		for (int i = 0; i < payloadSlots.length; i++) {
			final int slot = payloadSlots[i];
			final long value = table.payload(payload, i);
			final long current = output.get(slot, row);
			// -1L in the output means unbound, so the payload fills it; an equal id is consistent,
			// while a different one rejects the row.
			if (current != -1L && current != value) {
				return false;
			}
			output.set(slot, row, value);
		}
		return true;
	}

	static void copyBatchRow(NativeBatch source, int sourceRow, NativeBatch target, int targetRow) {
		// Copies every slot of the source, unbound -1L values included.
		for (int slot = 0; slot < source.slotCount; slot++) {
			target.set(slot, targetRow, source.get(slot, sourceRow));
		}
	}

	static boolean bind(PatternPlan pattern, long[] quad, int offset, long[] slots) {
		if (!pattern.matchesRangeAndContext(quad, offset)) {
			return false;
		}
		// Terms map to quad offsets 0 to 3 in s, p, o, c order, and the chain stops at the first
		// conflict, leaving earlier slots already written.
		return bindTerm(pattern.s, quad[offset + 0], slots)
				&& bindTerm(pattern.p, quad[offset + 1], slots)
				&& bindTerm(pattern.o, quad[offset + 2], slots)
				&& bindTerm(pattern.c, quad[offset + 3], slots);
	}

	static boolean bindTerm(Term term, long id, long[] slots) {
		if (term.isConstant()) {
			// A constant must equal the quad id, and with bindConstant it is also written into its
			// slot; a variable with a negative slot matches anything without binding.
			return term.constant == id && (!term.bindConstant || bindSlot(term.slot, id, slots));
		}
		return term.slot < 0 || bindSlot(term.slot, id, slots);
	}

	static boolean bindSlot(int slot, long id, long[] slots) {
		final long current = slots[slot];
		// A bound slot must agree: a slot holding 5 accepts id 5 and rejects 7.
		if (current != -1L) {
			return current == id;
		}
		slots[slot] = id;
		return true;
	}

	static long maskOf(int[] slots) {
		long mask = 0;
		for (int slot : slots) {
			// Java shifts a long by slot mod 64, so slots must be below 64 to get distinct bits.
			mask |= 1L << slot;
		}
		return mask;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// closed is set first, so a close reached again during cleanup returns at once.
		closed = true;
		Throwable failure = null;
		// Each resource is closed in its own try, so one failure cannot stop the later steps; the
		// first failure is rethrown and later ones are added as suppressed.
		try {
			if (fallback != null) {
				fallback.close();
			}
		} catch (RuntimeException | Error problem) {
			failure = problem;
		} finally {
			fallback = null;
		}
		try {
			if (probeCursor != null) {
				probeCursor.close();
			}
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else if (failure != problem) {
				failure.addSuppressed(problem);
			}
		} finally {
			probeCursor = null;
			// The table and batch are dropped even when closing the probe cursor throws.
			table = null;
			probeBatch = null;
		}
		try {
			releaseLedger();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else if (failure != problem) {
				failure.addSuppressed(problem);
			}
		}
		// Only unchecked failures can arise here, since each catch takes only RuntimeException or
		// Error.
		if (failure instanceof RuntimeException problem) {
			throw problem;
		}
		if (failure instanceof Error problem) {
			throw problem;
		}
	}
}
