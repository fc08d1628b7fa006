package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.LongUnaryOperator;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

@Experimental
final class LmdbNativePackedFtree {

	static final class UnaryPlan {
		final PatternPlan pattern;
		final int slot;
		final long constantNeighbor;
		final boolean variableIsSubject;

		UnaryPlan(PatternPlan pattern, int slot, long constantNeighbor, boolean variableIsSubject) {
			this.pattern = pattern;
			this.slot = slot;
			this.constantNeighbor = constantNeighbor;
			this.variableIsSubject = variableIsSubject;
		}
	}

	static final class EdgePlan {
		final PatternPlan pattern;
		final int keySlot;
		final int valueSlot;
		final boolean keyIsSubject;

		EdgePlan(PatternPlan pattern, int keySlot, int valueSlot, boolean keyIsSubject) {
			this.pattern = pattern;
			this.keySlot = keySlot;
			this.valueSlot = valueSlot;
			this.keyIsSubject = keyIsSubject;
		}
	}

	static final class ConstantPattern {
		final PatternPlan pattern;
		final long subject;
		final long object;

		ConstantPattern(PatternPlan pattern, long subject, long object) {
			this.pattern = pattern;
			this.subject = subject;
			this.object = object;
		}
	}

	static final class WitnessPlan {
		final long predicate;
		final boolean keyIsSubject;
		final long otherConstant;
		final boolean negated;
		final StatementPatternExistsFilter fallback;

		WitnessPlan(long predicate, boolean keyIsSubject, long otherConstant, boolean negated,
				StatementPatternExistsFilter fallback) {
			this.predicate = predicate;
			this.keyIsSubject = keyIsSubject;
			this.otherConstant = otherConstant;
			this.negated = negated;
			this.fallback = fallback;
		}
	}

	/**
	 * Defaults: no covered pattern, and keys are assumed distinct.
	 */
	interface RootProducer extends AutoCloseable {
		int fill(NodeData target, int maximum);

		default PatternPlan coveredPattern() {
			return null;
		}

		default boolean distinctKeys() {
			return true;
		}

		@Override
		default void close() {
		}
	}

	/**
	 * Thrown when a worker's snapshot differs from the one the root partitions were planned on.
	 */
	static final class PackedParallelDecline extends RuntimeException {
		private static final long serialVersionUID = 1L;

		PackedParallelDecline(String message) {
			super(message);
		}
	}

	static final class ScanRootProducer implements RootProducer {
		final long[] values;
		final long[] multiplicities;
		final PatternPlan coveredPattern;
		final int limit;
		int offset;

		private ScanRootProducer(long[] values, long[] multiplicities, PatternPlan coveredPattern) {
			this(values, multiplicities, coveredPattern, 0, values.length);
		}

		ScanRootProducer(long[] values, long[] multiplicities, PatternPlan coveredPattern, int from, int to) {
			this.values = values;
			this.multiplicities = multiplicities;
			this.coveredPattern = coveredPattern;
			offset = from;
			limit = to;
		}

		static RootProducer open(Runtime runtime, RootSeed seed) throws IOException {
			LongMultiplicityMap domain = new LongMultiplicityMap();
			try (PatternCursor cursor = seed.pattern.openRaw(runtime.row, runtime.probe)) {
				long[] quad;
				while ((quad = cursor.next()) != null) {
					// A variable key yields a distinct domain with no weights. A constant key
					// counts how often each value occurs, and those counts become row weights.
					if (seed.variableIsKey) {
						long value = seed.bySubjectForVariableKey ? quad[0] : quad[2];
						domain.putOne(value);
					} else {
						long value = seed.bySubjectForConstantKey ? quad[2] : quad[0];
						domain.increment(value);
					}
				}
			}
			long[] values = domain.keysSortedUnsigned();
			long[] multiplicities = seed.variableIsKey ? null : new long[values.length];
			if (multiplicities != null) {
				for (int i = 0; i < values.length; i++) {
					multiplicities[i] = domain.get(values[i]);
				}
			}
			// The pattern is reported as covered only when its multiplicities are carried in the
			// weights.
			return new ScanRootProducer(values, multiplicities, seed.variableIsKey ? null : seed.pattern);
		}

		@Override
		public PatternPlan coveredPattern() {
			return coveredPattern;
		}

		@Override
		public int fill(NodeData target, int maximum) {
			int count = Math.min(maximum, limit - offset);
			// Returning 0 signals exhaustion. A non-positive maximum also returns 0.
			if (count <= 0) {
				return 0;
			}
			target.copyValues(values, offset, 0, count);
			if (multiplicities != null) {
				for (int i = 0; i < count; i++) {
					long weight = multiplicities[offset + i];
					if (weight != 1L) {
						target.ensureWeights();
						target.weights[i] = weight;
					} else if (target.weights != null) {
						target.weights[i] = 1L;
					}
				}
			} else if (target.weights != null) {
				Arrays.fill(target.weights, 0, count, 1L);
			}
			offset += count;
			return count;
		}
	}

	/**
	 * A range of the root domain: over adjacency keys, over one adjacency run, or over a materialized array.
	 * Partitions hold no worker-local cursors; each worker opens its own producer.
	 */
	static final class RootPartition {
		private static final int KEY_RANGE = 0;
		private static final int RUN_RANGE = 1;
		private static final int ARRAY_RANGE = 2;

		final int kind;
		final RootSeed seed;
		final long from;
		final long to;
		final long expectedTotal;
		final long[] values;
		final long[] multiplicities;
		final PatternPlan coveredPattern;

		private RootPartition(int kind, RootSeed seed, long from, long to, long expectedTotal, long[] values,
				long[] multiplicities, PatternPlan coveredPattern) {
			this.kind = kind;
			this.seed = seed;
			this.from = from;
			this.to = to;
			this.expectedTotal = expectedTotal;
			this.values = values;
			this.multiplicities = multiplicities;
			this.coveredPattern = coveredPattern;
		}

		static RootPartition keyRange(RootSeed seed, long from, long to, long expectedTotal) {
			return new RootPartition(KEY_RANGE, seed, from, to, expectedTotal, null, null, null);
		}

		static RootPartition runRange(RootSeed seed, long from, long to, long expectedTotal) {
			return new RootPartition(RUN_RANGE, seed, from, to, expectedTotal, null, null, null);
		}

		static RootPartition arrayRange(ScanRootProducer scan, int from, int to) {
			return new RootPartition(ARRAY_RANGE, null, from, to, scan.values.length, scan.values,
					scan.multiplicities, scan.coveredPattern);
		}

		/**
		 * Each worker opens its own producer and rechecks its snapshot against the planned totals.
		 * A mismatch throws PackedParallelDecline instead of producing rows from a different
		 * domain.
		 */
		RootProducer openFor(Runtime worker) throws IOException {
			if (kind == ARRAY_RANGE) {
				// ARRAY_RANGE bounds come from int indices, so the casts cannot truncate.
				return new ScanRootProducer(values, multiplicities, coveredPattern, (int) from, (int) to);
			}
			if (kind == KEY_RANGE) {
				NativeLmdbQuerySource.NativeAdjacency adjacency =
						worker.adjacency(seed.pattern.p.constant, seed.bySubjectForVariableKey);
				if (adjacency == null || !adjacency.supportsKeyEnumeration()
						|| adjacency.keyCount() != expectedTotal) {
					throw new PackedParallelDecline("worker key domain diverged from the partition plan");
				}
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = adjacency.openKeyRunCursor(from, to);
				if (cursor == null) {
					throw new PackedParallelDecline("worker key-run cursor unavailable");
				}
				return new KeyRootProducer(cursor);
			}
			NativeLmdbQuerySource.NativeAdjacency adjacency =
					worker.adjacency(seed.pattern.p.constant, seed.bySubjectForConstantKey);
			if (adjacency == null) {
				throw new PackedParallelDecline("worker run adjacency unavailable");
			}
			long handle = adjacency.find(seed.constantNeighbor);
			// Handles of 0 or below are treated as absent, and a run of a different length means
			// the snapshot moved.
			if (handle <= 0L || adjacency.size(handle) != expectedTotal) {
				throw new PackedParallelDecline("worker run diverged from the partition plan");
			}
			return new RunRootProducer(adjacency, handle, seed.pattern, from, to);
		}
	}

	static final class RootMorsels {
		final RootPartition domain;
		final LmdbNativeMorselRange ranges;
		final boolean ordered;

		RootMorsels(RootPartition domain, long rows, boolean ordered) {
			this.domain = domain;
			ranges = new LmdbNativeMorselRange(domain.expectedTotal, rows);
			this.ordered = ordered;
		}

		RootProducer claim(Runtime worker) throws IOException {
			Claim claim = claimWithOrdinal(worker);
			return claim == null ? null : claim.producer;
		}

		/**
		 * Claims the next range and returns its start together with a producer for it. When ordered, range cuts
		 * are moved past duplicate neighbors so equal values stay in one range.
		 */
		Claim claimWithOrdinal(Runtime worker) throws IOException {
			// Ordering reads the run adjacency through constantNeighbor, so ordered morsels
			// require a seed with a constant key.
			LongUnaryOperator boundary = null;
			if (ordered) {
				NativeLmdbQuerySource.NativeAdjacency adjacency =
						worker.adjacency(domain.seed.pattern.p.constant, domain.seed.bySubjectForConstantKey);
				if (adjacency == null) {
					throw new PackedParallelDecline("worker root adjacency unavailable");
				}
				long handle = adjacency.find(domain.seed.constantNeighbor);
				if (handle <= 0L || adjacency.size(handle) != domain.expectedTotal) {
					throw new PackedParallelDecline("worker root snapshot differs from the morsel domain");
				}
				// A cut is pushed past positions that repeat the neighbor before it. For example,
				// neighbors [5, 7, 7, 7, 9] cut at 2 move to 4, keeping all 7s in one range.
				boundary = cut -> LmdbNativeMorselRange.afterDuplicates(
						position -> adjacency.neighborAt(handle, position), cut, domain.expectedTotal);
			}
			LmdbNativeMorselRange.Range range = ranges.claim(boundary);
			// Null means every range has been claimed. Each claim validates the snapshot again for
			// the claiming worker.
			return range == null ? null : new Claim(range.from(), new RootPartition(domain.kind, domain.seed, range.from(), range.to(),
					domain.expectedTotal, domain.values, domain.multiplicities, domain.coveredPattern).openFor(worker));
		}

		record Claim(long from, RootProducer producer) {
		}
	}

	/**
	 * Small open-addressed long-keyed counters for root-domain construction. Keeping a live bitset allows key 0
	 * to be represented without a sentinel.
	 */
	static final class LongMultiplicityMap {
		/**
		 * Capacity stays a power of two, so `& mask` is a valid modulo in every probe loop.
		 */
		long[] keys = new long[64];
		long[] values = new long[64];
		/**
		 * One bit per slot marks occupancy, so key 0 and value 0 need no sentinel.
		 */
		long[] used = new long[1];
		int size;

		void putOne(long key) {
			int slot = findOrInsert(key);
			// Duplicates stay at 1, so this map records a distinct set rather than counts.
			if (values[slot] == 0L) {
				values[slot] = 1L;
			}
		}

		void increment(long key) {
			int slot = findOrInsert(key);
			values[slot] = FactorizedTail.addCounts(values[slot], 1L);
		}

		long get(long key) {
			int mask = keys.length - 1;
			for (int slot = mixLong(key) & mask; isUsed(slot); slot = slot + 1 & mask) {
				if (keys[slot] == key) {
					return values[slot];
				}
			}
			return 0L;
		}

		long[] keysSortedUnsigned() {
			long[] result = new long[size];
			int at = 0;
			for (int i = 0; i < keys.length; i++) {
				if (isUsed(i)) {
					result[at++] = keys[i];
				}
			}
			// Sorts in unsigned order, matching Long.compareUnsigned elsewhere. An empty map gives
			// high = -1, and the sort loop does not run.
			sortUnsigned(result, 0, result.length - 1);
			return result;
		}

		private int findOrInsert(long key) {
			// Grows at a 3/4 load factor before inserting, so probing always finds a free slot.
			// With 64 slots the 49th distinct key triggers growth (49 * 4 = 196 > 192).
			if ((size + 1) * 4 > keys.length * 3) {
				grow();
			}
			int mask = keys.length - 1;
			int slot = mixLong(key) & mask;
			while (isUsed(slot)) {
				if (keys[slot] == key) {
					return slot;
				}
				slot = slot + 1 & mask;
			}
			markUsed(slot);
			keys[slot] = key;
			size++;
			return slot;
		}

		private void grow() {
			long[] oldKeys = keys;
			long[] oldValues = values;
			long[] oldUsed = used;
			keys = new long[oldKeys.length << 1];
			values = new long[keys.length];
			used = new long[keys.length + 63 >>> 6];
			int oldSize = size;
			// Size is recounted by reinserting, and the check below confirms no entry was lost.
			size = 0;
			for (int i = 0; i < oldKeys.length; i++) {
				if ((oldUsed[i >>> 6] & bitMask(i)) != 0L) {
					int slot = findOrInsert(oldKeys[i]);
					values[slot] = oldValues[i];
				}
			}
			if (size != oldSize) {
				throw new IllegalStateException("root-domain map lost an entry while growing");
			}
		}

		private boolean isUsed(int slot) {
			return (used[slot >>> 6] & bitMask(slot)) != 0L;
		}

		private void markUsed(int slot) {
			used[slot >>> 6] |= bitMask(slot);
		}
	}

	/** 64-bit Murmur3 finalizer, truncated to an int hash. */
	private static int mixLong(long value) {
		// The final xor-shift folds high bits into the low bits that the table mask keeps.
		value ^= value >>> 33;
		value *= 0xff51afd7ed558ccdL;
		value ^= value >>> 33;
		value *= 0xc4ceb9fe1a85ec53L;
		value ^= value >>> 33;
		return (int) value;
	}

	private static void sortUnsigned(long[] values, int low, int high) {
		while (low < high) {
			int i = low;
			int j = high;
			long pivot = values[(low + high) >>> 1];
			while (i <= j) {
				while (Long.compareUnsigned(values[i], pivot) < 0) {
					i++;
				}
				while (Long.compareUnsigned(values[j], pivot) > 0) {
					j--;
				}
				if (i <= j) {
					long swap = values[i];
					values[i++] = values[j];
					values[j--] = swap;
				}
			}
			// Recurses into the smaller side and loops on the larger, keeping stack depth
			// logarithmic even on skewed input.
			if (j - low < high - i) {
				if (low < j) {
					sortUnsigned(values, low, j);
				}
				low = i;
			} else {
				if (i < high) {
					sortUnsigned(values, i, high);
				}
				high = j;
			}
		}
	}

	static class PatternRuntime {
		final NativeLmdbQuerySource.NativeAdjacency adjacency;
		final PatternPlan pattern;
		final boolean bySubject;
		final NativeLmdbQuerySource.RunView.ContextSpan countSpan = new NativeLmdbQuerySource.RunView.ContextSpan();

		PatternRuntime(NativeLmdbQuerySource.NativeAdjacency adjacency, PatternPlan pattern, boolean bySubject) {
			this.adjacency = adjacency;
			this.pattern = pattern;
			this.bySubject = bySubject;
		}

		long countConstant(Runtime runtime, ConstantPattern constant) throws IOException {
			if (adjacency != null) {
				long key = bySubject ? constant.subject : constant.object;
				long neighbor = bySubject ? constant.object : constant.subject;
				long handle = adjacency.find(key);
				// Any handle except -2 is answered from the adjacency. -2 falls back to counting a
				// store scan.
				if (handle != -2L) {
					return countNeighbor(adjacency, handle, neighbor, pattern);
				}
			}
			long count = 0L;
			try (PatternCursor cursor = pattern.openRaw(runtime.row, runtime.lookupProbe())) {
				while (cursor.next() != null) {
					count = FactorizedTail.addCounts(count, 1L);
				}
			}
			return count;
		}
	}

	static final class UnaryRuntime extends PatternRuntime {
		final UnaryPlan plan;

		UnaryRuntime(NativeLmdbQuerySource.NativeAdjacency adjacency, UnaryPlan plan) {
			super(adjacency, plan.pattern, plan.variableIsSubject);
			this.plan = plan;
		}

		static UnaryRuntime open(Runtime runtime, UnaryPlan plan) throws IOException {
			NativeLmdbQuerySource.NativeAdjacency adjacency =
					runtime.adjacency(plan.pattern.p.constant, plan.variableIsSubject);
			return new UnaryRuntime(adjacency, plan);
		}

		long count(Runtime runtime, long variable) throws IOException {
			if (adjacency != null) {
				long handle = adjacency.find(variable);
				if (handle != -2L) {
					return countNeighbor(adjacency, handle, plan.constantNeighbor, pattern, countSpan);
				}
			}
			// The row is shared, so the slot is temporarily overwritten and always restored, even
			// if the scan throws.
			long previous = runtime.row.replaceSlot(plan.slot, variable);
			try (PatternCursor cursor = pattern.openRaw(runtime.row, runtime.lookupProbe())) {
				long count = 0L;
				while (cursor.next() != null) {
					count = FactorizedTail.addCounts(count, 1L);
				}
				return count;
			} finally {
				runtime.row.replaceSlot(plan.slot, previous);
			}
		}
	}

	static final class EdgeRuntime extends PatternRuntime {
		final EdgePlan plan;
		final NativeLmdbQuerySource.RunView.ContextSpan scanSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		final NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor;
		final boolean ordered;
		BorrowedFactorBatch.Source borrowedSource;
		boolean borrowedSourceOpened;
		BorrowedFactorBatch packedGroups;
		BorrowedFactorBatch.Cursor packedReader;

		/**
		 * Returns one reused cursor bound to group 0. Each call resets the batch and rebinds,
		 * which invalidates the previous result. Null means no factor source or nothing to borrow.
		 */
		BorrowedFactorBatch.Cursor packedFibers() {
			BorrowedFactorBatch.Source source = factorSource();
			if (source == null) {
				return null;
			}
			if (packedGroups == null) {
				packedGroups = new BorrowedFactorBatch(source, 1);
			}
			packedGroups.reset(1);
			if (!cursor.borrow(packedGroups, 0)) {
				return null;
			}
			if (packedReader == null) {
				packedReader = packedGroups.cursor(4096);
			}
			packedReader.bind(0);
			return packedReader;
		}

		BorrowedFactorBatch.Source factorSource() {
			// The flag also remembers a null result, so a missing factor source is not requested
			// again.
			if (!borrowedSourceOpened) {
				borrowedSourceOpened = true;
				borrowedSource = adjacency == null ? null : adjacency.openFactorSource();
			}
			return borrowedSource;
		}

		EdgeRuntime(NativeLmdbQuerySource.NativeAdjacency adjacency, EdgePlan plan) {
			super(adjacency, plan.pattern, plan.keyIsSubject);
			this.plan = plan;
			cursor = adjacency == null ? null : adjacency.openBoundRunCursor();
			ordered = adjacency != null && adjacency.runsNeighborOrdered();
		}

		static EdgeRuntime open(Runtime runtime, EdgePlan plan) throws IOException {
			NativeLmdbQuerySource.NativeAdjacency adjacency =
					runtime.adjacency(plan.pattern.p.constant, plan.keyIsSubject);
			return new EdgeRuntime(adjacency, plan);
		}

		long bind(long parent) {
			// -2 matches the adjacency's fallback handle when no bound cursor exists.
			return cursor == null ? -2L : cursor.bind(parent);
		}

		void contextSpan(long offset, long size, NativeLmdbQuerySource.RunView.ContextSpan target) {
			// Without context information the whole run becomes one span, with context -1.
			// Requires a non-null cursor.
			if (!cursor.contextSpan(offset, target)) {
				target.set(size, -1L);
			}
		}

		long neighborInContextSpan(long offset) {
			return cursor.neighborInContextSpan(offset);
		}

		long contextInContextSpan(long offset) {
			return cursor.contextInContextSpan(offset);
		}

		int copyContextSpan(long offset, int length, long[] neighbors, int neighborOffset, long[] contexts,
				int contextOffset) {
			return cursor.copyContextSpan(offset, length, neighbors, neighborOffset, contexts, contextOffset);
		}

		long neighborAt(long offset) {
			return cursor.neighborAt(offset);
		}

		long contextAt(long offset) {
			return cursor.contextAt(offset);
		}

		int copyNeighbors(long offset, int length, long[] target, int targetOffset) {
			return cursor.copyNeighbors(offset, length, target, targetOffset);
		}

		long lowerBound(long fromOffset, long neighbor) {
			// -1 signals that no bound cursor is available.
			return cursor == null ? -1L : cursor.lowerBound(fromOffset, neighbor, 0L);
		}

		int copyContexts(long offset, int length, long[] target, int targetOffset) {
			return cursor.copyContexts(offset, length, target, targetOffset);
		}

		long count(Runtime runtime, long parent, long child) throws IOException {
			if (adjacency != null) {
				long handle = adjacency.find(parent);
				if (handle != -2L) {
					return countNeighbor(adjacency, handle, child, pattern, countSpan);
				}
			}
			long count = 0L;
			try (PatternCursor scan = openStore(runtime, parent, child, runtime.lookupProbe())) {
				while (scan.next() != null) {
					count = FactorizedTail.addCounts(count, 1L);
				}
			}
			return count;
		}

		PatternCursor openStore(Runtime runtime, long key, long value, NativeLmdbQuerySource.NativeProbe probe)
				throws IOException {
			// The slots are restored in finally before the cursor is used, so openRaw must take
			// the bound values when it opens. A value of -1 leaves the value slot untouched.
			long previousKey = runtime.row.replaceSlot(plan.keySlot, key);
			long previousValue = -1L;
			boolean valueReplaced = value != -1L;
			try {
				if (valueReplaced) {
					previousValue = runtime.row.replaceSlot(plan.valueSlot, value);
				}
				return pattern.openRaw(runtime.row, probe);
			} finally {
				if (valueReplaced) {
					runtime.row.replaceSlot(plan.valueSlot, previousValue);
				}
				// Restores run in reverse order of replacement.
				runtime.row.replaceSlot(plan.keySlot, previousKey);
			}
		}

		/**
		 * Nested finally blocks close each resource even if an earlier close throws.
		 */
		void close() {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} finally {
				try {
					if (packedReader != null) {
						packedReader.close();
					}
				} finally {
					if (borrowedSource != null) {
						borrowedSource.close();
					}
				}
			}
		}
	}

	static final class WitnessRuntime {
		final WitnessPlan plan;
		final NativeLmdbQuerySource.NativeAdjacency adjacency;
		final NativeLmdbQuerySource source;

		private WitnessRuntime(WitnessPlan plan, NativeLmdbQuerySource.NativeAdjacency adjacency,
				NativeLmdbQuerySource source) {
			this.plan = plan;
			this.adjacency = adjacency;
			this.source = source;
		}

		static WitnessRuntime open(Runtime runtime, WitnessPlan plan) throws IOException {
			return new WitnessRuntime(plan,
					runtime.adjacency(plan.predicate, plan.keyIsSubject),
					runtime.row.source);
		}

		boolean accept(long key) {
			if (adjacency != null) {
				long handle = adjacency.find(key);
				if (handle != -2L) {
					// An otherConstant of -1 means any neighbor counts as a witness.
					boolean exists = plan.otherConstant == -1L
							? handle > 0L && adjacency.size(handle) > 0L
							: neighborPresent(adjacency, handle, plan.otherConstant);
					// XOR with negated turns an existence test into a not-exists test.
					return exists != plan.negated;
				}
			}
			long subj = plan.keyIsSubject ? key : plan.otherConstant;
			long obj = plan.keyIsSubject ? plan.otherConstant : key;
			// The store fallback passes -1 as the context.
			boolean exists = plan.fallback.evaluate(source, subj, plan.predicate, obj, -1L);
			return exists != plan.negated;
		}

		private static boolean neighborPresent(NativeLmdbQuerySource.NativeAdjacency adjacency, long handle,
				long neighbor) {
			if (handle <= 0L) {
				return false;
			}
			long size = adjacency.size(handle);
			// For neighbor-ordered runs, the scan starts at the lower bound and stops at the first
			// larger neighbor, using unsigned order. A negative lower bound falls through to the
			// full linear scan.
			if (adjacency.runsNeighborOrdered()) {
				long start = adjacency.lowerBound(handle, 0L, neighbor, 0L);
				if (start >= 0L) {
					for (long i = start; i < size; i++) {
						int cmp = Long.compareUnsigned(adjacency.neighborAt(handle, i), neighbor);
						if (cmp > 0) {
							return false;
						}
						if (cmp == 0) {
							return true;
						}
					}
					return false;
				}
			}
			for (long i = 0L; i < size; i++) {
				if (adjacency.neighborAt(handle, i) == neighbor) {
					return true;
				}
			}
			return false;
		}
	}

}
