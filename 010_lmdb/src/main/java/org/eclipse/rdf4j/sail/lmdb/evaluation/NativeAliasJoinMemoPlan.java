/*
 * Caches the right side of a join, keyed by the slot values that the left side binds and the right
 * side reads, so that a repeated key replays stored right rows instead of reopening the right
 * plan. Cursor walks the left rows and asks Memo for a right cursor for each one. Memo returns one
 * of four cursors: a Replay of a stored Entry, a Capture that streams the right plan while
 * recording it, an empty cursor once a full index sweep has filled the table, or the plain right
 * cursor when memory or key checks refuse caching. Every stored entry and buffer is charged to the
 * query ledger through one AggregateMemory. The row's probe observer is swapped in and restored
 * around right-side work so that scans can be measured for the sweep admission.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPeerCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Memoizes the right side of a join by the key slots bound on the left, replaying stored rows for repeated keys.
 */
final class NativeAliasJoinMemoPlan implements SlotPlan {
	final JoinPlan original;
	private final int[] keySlots;
	private final int[] replaySlots;

	/**
	 * Key slots are the right side's read slots that the left side produces. Replay slots are
	 * every slot the right side produces, so a stored row can restore all of its bindings.
	 */
	NativeAliasJoinMemoPlan(JoinPlan original) {
		this.original = original;
		this.keySlots = LmdbNativeAggregateCompiler.slotsOf(
				LmdbNativeAggregateCompiler.memoReadMask(original.right) & original.left.producedMask()
		);
		this.replaySlots = LmdbNativeAggregateCompiler.slotsOf(original.right.producedMask());
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		// The Memo lives as long as the cursor. If opening the left side throws, the Memo is
		// closed here, because no Cursor exists yet to own it.
		Memo memo = new Memo(row, original.left, original.right, keySlots, replaySlots);
		try {
			RowCursor left = original.left.open(row);
			return new Cursor(left, memo, row);
		} catch (IOException | RuntimeException | Error failure) {
			closeAfterFailure(memo, failure);
			throw failure;
		}
	}

	@Override
	public long producedMask() {
		return original.producedMask();
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		// The right side's cost is unknown, so it is charged as UNKNOWN work, multiplied by a
		// range from zero up to the left side's high row bound.
		LmdbNativeWork left = original.left.estimateWork(row, boundMask);
		LmdbNativeWork.RowBounds rows = LmdbNativeWork.rowBounds(original.left, row, boundMask);
		return left.plus(LmdbNativeWork.UNKNOWN
				.times(new LmdbNativeWork.RowBounds(0.0d, rows.high())));
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		return original.estimateRows(row, boundMask);
	}

	/**
	 * Emits each joined row as a bag with weight leftWeight times the right weight. A caller that
	 * reads multiplicity() takes the whole weight at once. A caller that only calls next() sees
	 * the same bindings repeated that many times.
	 */
	private static final class Cursor implements FactorizedRowCursor {
		private final RowCursor left;
		private final Memo memo;
		private final RowState row;
		private RowCursor right;
		private long leftWeight;
		private long remainingCopies;
		private int tick;
		private boolean current;
		private boolean weightClaimed;
		private boolean closed;

		private Cursor(RowCursor left, Memo memo, RowState row) {
			this.left = left;
			this.memo = memo;
			this.row = row;
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			try {
				while (true) {
					// Deadline and cancellation are polled on every pass, including passes that
					// replay copies, so a large weight cannot keep the loop from checking.
					LmdbNativeProbeDeadline.poll(++tick);
					row.cancellation.poll(tick);
					if (current) {
						// For example, with leftWeight 2 and right weight 3, remainingCopies is 6.
						// Without a claim, next() returns true five more times on the same
						// bindings before the right cursor is advanced.
						if (!weightClaimed && remainingCopies > 1L) {
							remainingCopies--;
							return true;
						}
						current = false;
						remainingCopies = 0L;
						weightClaimed = false;
					}
					if (right != null) {
						if (right.next()) {
							// multiplyExact throws on overflow instead of wrapping. The catch
							// below then closes everything.
							remainingCopies = Math.multiplyExact(leftWeight, weight(right));
							current = true;
							return true;
						}
						// The right cursor is closed before the next left row is read, so at most
						// one Memo cursor is open at a time. complete() depends on this.
						right.close();
						right = null;
					}
					if (!left.next()) {
						close();
						return false;
					}
					leftWeight = weight(left);
					right = memo.open();
				}
			} catch (IOException | RuntimeException | Error failure) {
				closeAfterFailure(this, failure);
				throw failure;
			}
		}

		/**
		 * Returns the copies still owed for the current row and marks them claimed. The next call
		 * to next() then advances, and does not repeat.
		 */
		@Override
		public long multiplicity() {
			if (!current) {
				throw new IllegalStateException("memoized row multiplicity requested without a current row");
			}
			long result = remainingCopies;
			weightClaimed = true;
			remainingCopies = 1L;
			return result;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			// Close order is right, then left, then memo. Each later close still runs if an
			// earlier one failed, and the first failure carries the rest.
			Throwable failure = KernelRuntime.closeResource(right, null);
			failure = KernelRuntime.closeResource(left, failure);
			failure = KernelRuntime.closeResource(memo, failure);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * Holds the per-key table of captured right rows. It owns the ledger reservations for the
	 * table and its entries, plus the forked row that the sweep uses.
	 */
	private static final class Memo implements AutoCloseable {
		private static final long OWNER_BYTES = 512L;
		private static final long ENTRY_BYTES = 256L;
		private final RowState row;
		private final SlotPlan right;
		private final int[] keySlots;
		private final int[] replaySlots;
		private final LmdbQueryMemoryManager.QueryLedger ledger;
		private final KernelRuntime.AggregateMemory memory;
		private Map<GroupKey, Entry> entries = new HashMap<>();
		private final GroupKey probe;
		private final boolean admitted;
		private final RuntimeBuildAdmission buildAdmission;
		private final RowState sweepRow;
		private NativeLmdbQuerySource.IndexAccessProfile sweepProfile;
		private boolean profileChecked;
		private boolean built;
		private boolean closed;

		private Memo(RowState row, SlotPlan left, SlotPlan right, int[] keySlots, int[] replaySlots) {
			this.row = row;
			this.right = right;
			this.keySlots = keySlots;
			this.replaySlots = replaySlots;
			ledger = row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory());
			memory = KernelRuntime.AggregateMemory.forLedger(ledger);
			boolean canSweep = canSweep(row, left, right, keySlots);
			// The sweep scratch reservation is 1024 bytes plus 160 per row slot. With 10 slots,
			// for example, that is 2624 bytes.
			long scratchBytes = canSweep ? 1024L + row.slots.length * 160L : 0L;
			// If even the fixed owner charge plus 8 bytes per key slot cannot be reserved, the
			// memo is not admitted and every open() goes straight to the right plan.
			admitted = memory.tryReserve(OWNER_BYTES + keySlots.length * (long) Long.BYTES);
			try {
				probe = new GroupKey(new long[keySlots.length]);
				buildAdmission = admitted && canSweep && memory.tryReserve(scratchBytes)
						? new RuntimeBuildAdmission(1L)
						: null;
				sweepRow = buildAdmission == null ? null : row.fork();
			} catch (RuntimeException | Error failure) {
				closeAfterFailure(memory, failure);
				throw failure;
			}
		}

		private RowCursor open() throws IOException {
			if (!admitted) {
				return right.open(row);
			}
			// Key checks apply only when a sweep is possible, because sweep entries are keyed by
			// store ids. Without a build admission, any key, including unbound ones, is memoized
			// by value.
			if (buildAdmission != null && !usableKey(row, keySlots)) {
				return right.open(row);
			}
			// probe is one reused key. refill overwrites it in place, and entries stores only
			// storedCopy() values, so later refills never change a stored key.
			probe.refill(row.slots, keySlots);
			Entry found = entries.get(probe);
			if (found != null) {
				return new Replay(row, replaySlots, found);
			}
			// After a successful sweep, the table holds every key the right side can produce, so a
			// missing key has no matches.
			if (built) {
				return EmptyCursor.INSTANCE;
			}
			if (tryBuild()) {
				found = entries.get(probe);
				return found == null ? EmptyCursor.INSTANCE : new Replay(row, replaySlots, found);
			}
			long bytes = ENTRY_BYTES + keySlots.length * (long) Long.BYTES;
			// If the entry charge is refused, the right side runs uncached and nothing is recorded
			// for this key.
			if (!memory.tryReserve(bytes)) {
				return right.open(row);
			}
			Entry pending = new Entry(probe.storedCopy(), bytes);
			try {
				ProbeMeasurement measurement = buildAdmission == null ? null : new ProbeMeasurement();
				// The measurement observer is combined in only while opening, so scans done by
				// open count toward the probe statistics. The previous observer is always
				// restored.
				NativeLmdbQuerySource.AdjacencyAccessObserver previous = row.probeWorkObserver;
				row.probeWorkObserver = PatternPlan.combineAccessObservers(previous, measurement);
				try {
					RowCursor source = right.open(row);
					return new Capture(source, this, pending, measurement);
				} finally {
					row.probeWorkObserver = previous;
				}
			} catch (IOException | RuntimeException | Error failure) {
				closeAfterFailure(() -> discard(pending), failure);
				throw failure;
			}
		}

		/**
		 * Appends one row: the replay slot values followed by its weight, in a flat long array
		 * with a stride of replaySlots.length + 1. It returns false, and does not throw, when the
		 * size overflows or the ledger refuses more memory, so callers can drop the entry.
		 */
		private boolean append(Entry entry, RowState input, long weight) {
			int width = replaySlots.length + 1;
			int required;
			try {
				required = Math.multiplyExact(Math.addExact(entry.rows, 1), width);
			} catch (ArithmeticException exhausted) {
				return false;
			}
			if (entry.data == null) {
				entry.data = LmdbAdaptiveLongArray.tryCreate(ledger, Math.max(1, required));
				if (entry.data == null) {
					return false;
				}
			} else if (required > entry.data.length()) {
				// Capacity at least doubles to amortize copying, and is clamped to
				// Integer.MAX_VALUE. For example, with width 3, 4 rows and length 12, required is
				// 15 and the array grows to 24.
				int grown = (int) Math.min(Integer.MAX_VALUE, Math.max(required, 2L * entry.data.length()));
				if (!entry.data.ensureCapacity(grown)) {
					return false;
				}
			}
			int offset = entry.rows * width;
			long[] values = entry.data.values();
			for (int i = 0; i < replaySlots.length; i++) {
				// Unbound replay slots are stored as -1. Replay later skips these slots when
				// binding.
				values[offset + i] = input.slots[replaySlots[i]];
			}
			values[offset + replaySlots.length] = weight;
			entry.rows++;
			return true;
		}

		private void completedProbe(ProbeMeasurement measurement) {
			// Probes that did no counted physical scans are not reported, so they do not weigh in
			// the admission's statistics.
			if (measurement != null && measurement.seeks > 0) {
				buildAdmission.recordProbeBatch(1L, measurement.seeks, measurement.rows, measurement.matches);
			}
		}

		/**
		 * Tries once to replace per-key capture with one sweep of the right plan that fills the
		 * whole table. It returns false to fall back to per-key capture, and returns true only
		 * after the new table is published.
		 */
		private boolean tryBuild() throws IOException {
			if (buildAdmission == null || buildAdmission.state() != RuntimeBuildAdmission.State.PROBING
					|| buildAdmission.probeSeeks() == 0L) {
				return false;
			}
			if (!profileChecked) {
				// The sweep profile is fetched at most once. A null result is also cached, so
				// later calls return false at once.
				sweepProfile = row.source.pinnedLmdbSweepProfile();
				profileChecked = true;
			}
			if (sweepProfile == null) {
				return false;
			}
			SweepBound bound = sweepBound(
					right, sweepRow, sweepProfile, keySlots.length, replaySlots.length
			);
			if (bound == null || bound.work() == Long.MAX_VALUE || bound.work() > buildAdmission
					.maximumBuildWorkUnits()) {
				return false;
			}
			if (!buildAdmission.tryStartBuild()) {
				return false;
			}
			if (!buildAdmission.canPayBuildWork(bound.seeks(), bound.rows())) {
				buildAdmission.refuse(RuntimeBuildAdmission.RefusalReason.WORK_LIMIT);
				return false;
			}
			// The estimated cost is charged up front with zero matches, before any sweep work.
			if (!buildAdmission.recordBuildBatch(bound.seeks(), bound.rows(), 0L)) {
				buildAdmission.refuse(RuntimeBuildAdmission.RefusalReason.WORK_LIMIT);
				return false;
			}
			// OWNER_BYTES is reserved for the whole build and always released in the finally
			// block, whether the build is published or not.
			if (!memory.tryReserve(OWNER_BYTES)) {
				buildAdmission.refuse(RuntimeBuildAdmission.RefusalReason.BUDGET);
				return false;
			}
			// A TreeMap ordered by compareKeys holds sweep entries. On publish it replaces the
			// HashMap, and lookups then go through compareKeys instead of hashing.
			Map<GroupKey, Entry> building = new TreeMap<>(NativeAliasJoinMemoPlan::compareKeys);
			boolean published = false;
			Throwable buildFailure = null;
			try {
				sweepRow.directLmdbSweep = true;
				LmdbNativeProbeDeadline.poll(0);
				sweepRow.cancellation.check();
				GroupKey sweepKey = new GroupKey(new long[keySlots.length]);
				NativeCancellationToken.Scope cancellationScope = sweepRow.cancellation.enter();
				RowCursor source = null;
				Throwable sweepFailure = null;
				try {
					source = openSweep(right, sweepRow);
					int tick = 0;
					while (source.next()) {
						LmdbNativeProbeDeadline.poll(++tick);
						sweepRow.cancellation.poll(tick);
						// A swept row with an unusable key makes the table incomplete, so the
						// build is refused rather than published with keys missing.
						if (!usableKey(sweepRow, keySlots)) {
							buildAdmission.refuse(RuntimeBuildAdmission.RefusalReason.FAILED);
							return false;
						}
						sweepKey.refill(sweepRow.slots, keySlots);
						GroupKey candidate = sweepKey.storedCopy();
						Entry target = building.computeIfAbsent(candidate, key -> {
							long bytes = ENTRY_BYTES + keySlots.length * (long) Long.BYTES;
							return memory.tryReserve(bytes) ? new Entry(key, bytes) : null;
						});
						if (target == null) {
							buildAdmission.refuse(RuntimeBuildAdmission.RefusalReason.BUDGET);
							return false;
						}
						if (!append(target, sweepRow, weight(source))) {
							buildAdmission.refuse(RuntimeBuildAdmission.RefusalReason.BUDGET);
							return false;
						}
					}
				} catch (IOException | RuntimeException | Error failure) {
					sweepFailure = failure;
					throw failure;
				} finally {
					Throwable cleanup = KernelRuntime.closeResource(source, sweepFailure);
					cleanup = KernelRuntime.closeResource(cancellationScope, cleanup);
					if (cleanup != null && cleanup != sweepFailure) {
						KernelRuntime.rethrowCloseFailure(cleanup);
					}
				}
				// Cancellation is checked again after the sweep, so an interrupted sweep is never
				// published.
				LmdbNativeProbeDeadline.poll(0);
				sweepRow.cancellation.check();
				Map<GroupKey, Entry> previous = entries;
				Throwable retirement = null;
				// Entries captured by earlier probes are released before the swap. The swept table
				// already holds the same keys.
				for (Entry entry : previous.values()) {
					retirement = KernelRuntime.closeResource(() -> discard(entry), retirement);
				}
				previous.clear();
				if (retirement != null) {
					NativeContextClosingIteration.throwFailure(retirement);
				}
				entries = building;
				published = true;
				built = true;
				buildAdmission.commit();
				return true;
			} catch (IOException | RuntimeException | Error failure) {
				buildFailure = failure;
				// Cancellation and deadline failures are recorded as CANCELLED. Every other
				// failure is recorded as FAILED.
				buildAdmission.refuse(
						failure instanceof KernelCancelledException
								|| failure instanceof KernelPeerCancelledException
								|| failure instanceof KernelQueryCancelledException
								|| failure instanceof LmdbNativeProbeDeadlineExceeded
								? RuntimeBuildAdmission.RefusalReason.CANCELLED
								: RuntimeBuildAdmission.RefusalReason.FAILED
				);
				throw failure;
			} finally {
				sweepRow.directLmdbSweep = false;
				Throwable cleanup = null;
				// Early returns inside the sweep loop also reach this point, so partly built
				// entries are released on every unpublished path.
				if (!published) {
					for (Entry entry : building.values()) {
						cleanup = KernelRuntime.closeResource(() -> discard(entry), cleanup);
					}
					building.clear();
				}
				cleanup = KernelRuntime.closeResource(() -> memory.release(OWNER_BYTES), cleanup);
				if (cleanup != null) {
					// A cleanup failure is thrown only when the build itself succeeded. Otherwise
					// closeAfterFailure decides whether it replaces the build failure.
					if (buildFailure == null) {
						NativeContextClosingIteration.throwFailure(cleanup);
					} else {
						Throwable finalCleanup = cleanup;
						closeAfterFailure(() -> NativeContextClosingIteration.throwFailure(finalCleanup),
								buildFailure);
					}
				}
			}
		}

		private void complete(Entry entry) {
			entries.put(entry.key, entry);
		}

		/**
		 * Releases the entry's array and its metadata charge. The released flag makes a second
		 * call a no-op, so Capture and the build cleanup may both call it.
		 */
		private void discard(Entry entry) {
			if (entry.released) {
				return;
			}
			entry.released = true;
			Throwable failure = KernelRuntime.closeResource(entry.data, null);
			entry.data = null;
			failure = KernelRuntime.closeResource(() -> memory.release(entry.metadataBytes), failure);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			// Only entry arrays are closed here. The per-entry metadata reservations are left to
			// the closing of memory below.
			for (Entry entry : entries.values()) {
				failure = KernelRuntime.closeResource(entry.data, failure);
			}
			entries.clear();
			if (buildAdmission != null) {
				buildAdmission.close();
			}
			if (sweepRow != null) {
				failure = KernelRuntime.closeResource(sweepRow::closeDecodedInputs, failure);
			}
			failure = KernelRuntime.closeResource(memory, failure);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * Decides whether a full sweep can stand in for per-key probes. The source must have canonical
	 * ids after unwrapping synthetic layers. The keys must be non-empty, and encounter order must
	 * not be required. The right side must read only its own slots, and exactly the keys from the
	 * left. No right slot may be bound yet, and the right plan must be a union of plain patterns.
	 */
	private static boolean canSweep(RowState row, SlotPlan left, SlotPlan right, int[] keys) {
		NativeLmdbQuerySource physical = row.source;
		while (physical instanceof SyntheticValueSource synthetic) {
			physical = synthetic.delegate;
		}
		if (physical == null || !physical.hasCanonicalIds() || keys.length == 0
				|| row.encounterOrderRequired) {
			return false;
		}
		long keyMask = 0L;
		for (int slot : keys) {
			keyMask |= 1L << slot;
		}
		long reads = LmdbNativeAggregateCompiler.memoReadMask(right);
		// A negative read mask is refused. The left-produced part of the reads must equal the key
		// mask, so the sweep key covers every left dependency.
		if (reads < 0L || (reads & ~right.producedMask()) != 0L || (reads & left.producedMask()) != keyMask
				|| ((row.boundMask() | row.baseBindingMask) & right.producedMask()) != 0L) {
			return false;
		}
		// `mask &= mask - 1` clears the lowest set bit, so the loop visits each right-produced
		// slot once.
		for (long mask = right.producedMask(); mask != 0L; mask &= mask - 1) {
			int slot = Long.numberOfTrailingZeros(mask);
			if (row.slots[slot] != -1L || row.summaryCell(slot) != null) {
				return false;
			}
		}
		return sweepShape(right, keyMask);
	}

	private static boolean sweepShape(SlotPlan plan, long keys) {
		if (plan instanceof UnionPlan union) {
			return sweepShape(union.left, keys) && sweepShape(union.right, keys);
		}
		// Only patterns with no range and no statement order qualify, and each one must produce
		// every key slot.
		if (!(plan instanceof PatternPlan pattern) || pattern.range != null
				|| pattern.statementOrder != null
				|| (pattern.producedMask() & keys) != keys) {
			return false;
		}
		for (long mask = keys; mask != 0L; mask &= mask - 1) {
			int position = pattern.quadPositionOfSlot(Long.numberOfTrailingZeros(mask));
			// Position 3 and unknown positions are refused, so every key slot must sit in one of
			// the first three quad positions.
			if (position < 0 || position == 3) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A key is usable only when every slot holds a bound id that is not 0 and not -1, has no
	 * summary cell, and, when a term authority exists, is a STORE id.
	 */
	private static boolean usableKey(RowState row, int[] keys) {
		var authority = row.termAuthority();
		for (int slot : keys) {
			long id = row.slots[slot];
			if (id == -1L || id == 0L || row.summaryCell(slot) != null
					|| (authority != null && authority.kind(id) != NativeIdKind.STORE)) {
				return false;
			}
		}
		return true;
	}

	private static SweepBound sweepBound(SlotPlan plan, RowState row, NativeLmdbQuerySource.IndexAccessProfile profile, int keyWidth, int replayWidth) {
		long total = maximumSweepRows(plan, profile);
		// height is twice the bit length of the total row bound. For example, 1000 rows has bit
		// length 10, giving a height of 20. An empty total gives 0.
		int height = total == 0L ? 0 : 2 * (64 - Long.numberOfLeadingZeros(total));
		return sweepBound(plan, row, profile, keyWidth, replayWidth, height);
	}

	private static long maximumSweepRows(SlotPlan plan, NativeLmdbQuerySource.IndexAccessProfile profile) {
		if (plan instanceof UnionPlan union) {
			return saturatedAdd(
					maximumSweepRows(union.left, profile),
					maximumSweepRows(union.right, profile)
			);
		}
		// The cast holds because canSweep has already checked that the plan is a union of
		// patterns.
		PatternPlan pattern = (PatternPlan) plan;
		// A pattern with fixed contexts is scanned once per listed context. Any other pattern
		// counts as one scan.
		long contexts = pattern.contexts.isFixed() ? pattern.contexts.ids.length : 1L;
		return saturatedMultiply(profile.entries(), contexts);
	}

	private static SweepBound sweepBound(SlotPlan plan, RowState row, NativeLmdbQuerySource.IndexAccessProfile profile, int keyWidth, int replayWidth, int height) {
		if (plan instanceof UnionPlan union) {
			SweepBound left = sweepBound(union.left, row, profile, keyWidth, replayWidth, height);
			SweepBound right = sweepBound(union.right, row, profile, keyWidth, replayWidth, height);
			return left == null || right == null ? null : new SweepBound(
					saturatedAdd(left.seeks(), right.seeks()),
					saturatedAdd(left.rows(), right.rows())
			);
		}
		if (!(plan instanceof PatternPlan pattern)) {
			return null;
		}
		long contexts = pattern.contexts.isFixed() ? pattern.contexts.ids.length : 1L;
		long entries = saturatedMultiply(profile.entries(), contexts);
		long seeks = saturatedMultiply(profile.sources(), contexts);
		int bindingMask = 0;
		long s = pattern.s.lookup(row.slots);
		long p = pattern.p.lookup(row.slots);
		long o = pattern.o.lookup(row.slots);
		if (s > 0L) {
			bindingMask |= 1;
		}
		if (p > 0L) {
			bindingMask |= 2;
		}
		if (o > 0L) {
			bindingMask |= 4;
		}
		// Bits 1, 2 and 4 mark s, p and o bound to a positive id. Bit 8 marks a bound context slot
		// or a fixed context list.
		if (pattern.c.lookup(row.slots) >= 0L || pattern.contexts.isFixed()) {
			bindingMask |= 8;
		}
		int prefix = profile.prefixMask(null, bindingMask);
		if (prefix < 0) {
			return null;
		}
		// If any of s, p or o looks up as 0, or the index prefix does not cover every bound
		// position, each entry is also charged one seek.
		if (s == 0L || p == 0L || o == 0L || prefix != bindingMask) {
			seeks = saturatedAdd(seeks, entries);
		}
		// Per-row cost grows with the key and replay widths and with height. For example, with
		// height 20, replayWidth 2 and keyWidth 1, the cost is 5 + 10 + 9 + 22 = 46.
		long perRow = 5L + height / 2L + 3L * (replayWidth + 1L) + (long) keyWidth * (height + 2L);
		long rows = saturatedMultiply(entries, perRow);
		return new SweepBound(seeks, rows);
	}

	private record SweepBound(long seeks, long rows) {
		/**
		 * Each seek counts as 8 row units. The sum saturates, so an unbounded estimate shows up as
		 * Long.MAX_VALUE, which tryBuild refuses.
		 */
		long work() {
			return saturatedAdd(rows, saturatedMultiply(seeks, 8L));
		}
	}

	private static long saturatedAdd(long left, long right) {
		// For non-negative operands, the result clamps at Long.MAX_VALUE instead of wrapping.
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	private static long saturatedMultiply(long left, long right) {
		// A zero left operand returns 0 without dividing. For non-negative operands, an
		// overflowing product becomes Long.MAX_VALUE.
		return left == 0L || right <= Long.MAX_VALUE / left ? left * right : Long.MAX_VALUE;
	}

	/**
	 * Compares keys id by id. All keys in one memo share keySlots.length, so both arrays have the
	 * same length.
	 */
	private static int compareKeys(GroupKey left, GroupKey right) {
		for (int i = 0; i < left.ids.length; i++) {
			int order = Long.compare(left.ids[i], right.ids[i]);
			if (order != 0) {
				return order;
			}
		}
		return 0;
	}

	private static RowCursor openSweep(SlotPlan plan, RowState row) throws IOException {
		return plan instanceof UnionPlan union ? new SweepUnion(union, row) : ((PatternPlan) plan).open(row);
	}

	/**
	 * Runs a union's left branch to the end, then opens its right branch once. Nested unions
	 * recurse through openSweep. Each branch's weight is passed through unchanged.
	 */
	private static final class SweepUnion implements FactorizedRowCursor {
		private final SlotPlan right;
		private final RowState row;
		private RowCursor current;
		private boolean rightOpened;

		SweepUnion(UnionPlan plan, RowState row) throws IOException {
			this.right = plan.right;
			this.row = row;
			this.current = openSweep(plan.left, row);
		}

		@Override
		public boolean next() throws IOException {
			if (current.next()) {
				return true;
			}
			if (!rightOpened) {
				current.close();
				current = openSweep(right, row);
				rightOpened = true;
				return current.next();
			}
			return false;
		}

		@Override public long multiplicity() { return weight(current); }
		/**
		 * Only the current branch is open at any time, because the left branch is closed before
		 * the right one opens.
		 */
		@Override public void close() { current.close(); }
	}

	/**
	 * Collects counts during probes. Access events are ignored, and only measurement events add to
	 * the totals.
	 */
	private static final class ProbeMeasurement implements NativeLmdbQuerySource.AdjacencyAccessObserver {
		long seeks;
		long rows;
		long matches;

		@Override
		public void access(
				boolean adjacency, String index, StatementOrder bindingOrder, long s, long p, long o, long c
		) {
		}

		@Override
		public void measurement(
				boolean adjacency, long scanned, long matched, long filtered, boolean censored, boolean physicalScanCount
		) {
			// Count only uncensored physical record scans, not adjacency lookups.
			if (!adjacency && !censored && physicalScanCount && scanned >= 0L) {
				seeks = saturatedAdd(seeks, 1L);
				rows = saturatedAdd(rows, scanned);
				matches = saturatedAdd(matches, Math.max(0L, matched));
			}
		}
	}

	/**
	 * data holds rows records of replay values plus a trailing weight. metadataBytes is the ledger
	 * charge that discard() releases.
	 */
	private static final class Entry {
		final GroupKey key;
		final long metadataBytes;
		LmdbAdaptiveLongArray data;
		int rows;
		boolean released;

		private Entry(GroupKey key, long metadataBytes) {
			this.key = key;
			this.metadataBytes = metadataBytes;
		}
	}

	/**
	 * Streams the right cursor to the caller while appending each row to a pending entry. The
	 * entry enters the table only after the source is fully read.
	 */
	private static final class Capture implements FactorizedRowCursor {
		private final RowCursor source;
		private final Memo memo;
		private final ProbeMeasurement measurement;
		private Entry pending;
		private long currentWeight;
		private boolean closed;

		private Capture(RowCursor source, Memo memo, Entry pending, ProbeMeasurement measurement) {
			this.source = source;
			this.memo = memo;
			this.pending = pending;
			this.measurement = measurement;
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			NativeLmdbQuerySource.AdjacencyAccessObserver previous = memo.row.probeWorkObserver;
			memo.row.probeWorkObserver = PatternPlan.combineAccessObservers(previous, measurement);
			try {
				if (!source.next()) {
					// Normal exhaustion is cooperative and must not publish a cancelled inner scan.
					LmdbNativeProbeDeadline.poll(0);
					memo.row.cancellation.check();
					source.close();
					memo.completedProbe(measurement);
					if (pending != null) {
						memo.complete(pending);
						pending = null;
					}
					closed = true;
					return false;
				}
				currentWeight = weight(source);
				// If the append is refused, the partial entry is dropped but rows keep flowing
				// from the source, so results stay complete and this key is simply not cached.
				if (pending != null && !memo.append(pending, memo.row, currentWeight)) {
					memo.discard(pending);
					pending = null;
				}
				return true;
			} catch (IOException | RuntimeException | Error failure) {
				closeAfterFailure(this, failure);
				throw failure;
			} finally {
				memo.row.probeWorkObserver = previous;
			}
		}

		@Override
		public long multiplicity() {
			return currentWeight;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			NativeLmdbQuerySource.AdjacencyAccessObserver previous = memo.row.probeWorkObserver;
			memo.row.probeWorkObserver = PatternPlan.combineAccessObservers(previous, measurement);
			Throwable failure;
			try {
				failure = KernelRuntime.closeResource(source, null);
			} finally {
				memo.row.probeWorkObserver = previous;
			}
			// A cursor closed before exhaustion still holds its pending entry, which is discarded
			// so that a partial row set is never published. Discard failures are merged into the
			// close failure.
			if (pending != null) {
				try {
					memo.discard(pending);
				} catch (RuntimeException | Error problem) {
					failure = KernelRuntime.closeResource(() -> {
						throw problem;
					}, failure);
				}
				pending = null;
			}
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * Re-binds stored rows into the shared row state. Before each row, it rolls back to the mark
	 * taken for the previous row.
	 */
	private static final class Replay implements FactorizedRowCursor {
		private final RowState row;
		private final int[] slots;
		private final Entry entry;
		private int next;
		private int mark = -1;
		private int tick;
		private long weight;

		private Replay(RowState row, int[] slots, Entry entry) {
			this.row = row;
			this.slots = slots;
			this.entry = entry;
		}

		@Override
		public boolean next() {
			release();
			while (next < entry.rows) {
				LmdbNativeProbeDeadline.poll(++tick);
				row.cancellation.poll(tick);
				int offset = next++ * (slots.length + 1);
				int candidate = row.mark();
				long[] data = entry.data.values();
				boolean compatible = true;
				for (int i = 0; i < slots.length; i++) {
					long value = data[offset + i];
					// A stored -1 leaves the slot as it is. A bind conflict with a value already
					// in the row rejects the record, and the loop moves on.
					if (value != -1L && !row.bind(slots[i], value)) {
						compatible = false;
						break;
					}
				}
				if (compatible) {
					mark = candidate;
					weight = data[offset + slots.length];
					return true;
				}
				row.rollback(candidate);
			}
			return false;
		}

		@Override
		public long multiplicity() {
			return weight;
		}

		@Override
		public void close() {
			release();
			// Moving next to the end makes later next() calls return false without reading the
			// data again.
			next = entry.rows;
		}

		private void release() {
			if (mark >= 0) {
				row.rollback(mark);
				mark = -1;
			}
		}
	}

	/**
	 * Plain cursors have weight 1. A factorized cursor must report a positive multiplicity,
	 * because zero or negative bag weights would corrupt the copy counts.
	 */
	private static long weight(RowCursor cursor) {
		long weight = cursor instanceof FactorizedRowCursor factor ? factor.multiplicity() : 1L;
		if (weight <= 0L) {
			throw new IllegalStateException("nonpositive memoized bag weight");
		}
		return weight;
	}

	/**
	 * Closes the resource while a failure is propagating. If closing yields a throwable other than
	 * the incoming failure, that one is thrown. Otherwise the caller rethrows the original.
	 */
	private static void closeAfterFailure(AutoCloseable resource, Throwable failure) {
		if (failure instanceof LmdbNativeProbeDeadlineExceeded) {
			// Cancellation raised during cleanup is dropped in favour of the deadline; other cleanup failures win.
			Throwable cleanup = KernelRuntime.closeResource(resource, null);
			if (cleanup != null && cleanup != failure
					&& !(cleanup instanceof LmdbNativeProbeDeadlineExceeded)
					&& !(cleanup instanceof KernelCancelledException)
					&& !(cleanup instanceof KernelPeerCancelledException)
					&& !(cleanup instanceof KernelQueryCancelledException)) {
				cleanup.addSuppressed(failure);
				NativeContextClosingIteration.throwFailure(cleanup);
			}
			return;
		}
		Throwable combined = KernelRuntime.closeResource(resource, failure);
		if (combined != failure) {
			NativeContextClosingIteration.throwFailure(combined);
		}
	}
}
