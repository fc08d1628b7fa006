package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

@Experimental
final class LmdbNativePackedFtree {
	/**
	 * PackedLongBlocks masks lanes with VECTOR_SIZE - 1, so this must be a power of two.
	 */
	static final int VECTOR_SIZE = normalizedVectorSize(
			Integer.getInteger("rdf4j.lmdb.packedFtree.vectorRows", 2048));
	/**
	 * Clamped to between 64 and VECTOR_SIZE rows. Example: a property value of 10 gives 64, and
	 * the default gives VECTOR_SIZE. If VECTOR_SIZE is below 64, the minimum wins and the result
	 * is VECTOR_SIZE.
	 */
	static final int INITIAL_NODE_CAPACITY = Math.min(VECTOR_SIZE, Math.max(64,
			Integer.getInteger("rdf4j.lmdb.packedFtree.initialNodeRows", VECTOR_SIZE)));
	private static final int[] EMPTY_INT_ARRAY = new int[0];

	static final class NodePlan {
		final int ordinal;
		final int slot;

		NodePlan parent;
		NodePlan[] children = new NodePlan[0];
		EdgePlan primary;
		EdgePlan[] constraintEdges = new EdgePlan[0];
		UnaryPlan[] unary = new UnaryPlan[0];
		MaskedFilter[] filters = new MaskedFilter[0];
		WitnessPlan[] witnesses = new WitnessPlan[0];
		RootSeed seed;
		RootSeed[] seeds = new RootSeed[0];
		int depth;

		NodePlan(int ordinal, int slot) {
			this.ordinal = ordinal;
			this.slot = slot;
		}
	}

	static final class PackedDecline extends RuntimeException {
		private static final long serialVersionUID = 1L;

		PackedDecline(final String message) {
			// No suppression and no stack trace, so this exception is cheap to throw when a plan
			// is declined.
			super(message, null, false, false);
		}
	}

	static final class DistinctRun {
		static final int WINDOW = 256;

		final EdgeRuntime runtime;
		final long size;
		final boolean contextSensitive;
		final NativeLmdbQuerySource.RunView.ContextSpan span = new NativeLmdbQuerySource.RunView.ContextSpan();
		long spanStart = -1L;
		final boolean buffered;
		long[] neighborWindow;
		long[] contextWindow;
		long windowBase = -1L;
		int windowLength;
		long offset;
		long value;
		long multiplicity;
		boolean valid;

		DistinctRun(final EdgeRuntime runtime, final long size) {
			this.runtime = runtime;
			this.size = size;
			this.contextSensitive = !contextFree(runtime.pattern);
			this.buffered = bulkRunsEnabled();
		}

		private void ensureSpan(final long at) {
			if (contextSensitive && (at < spanStart || at >= span.end())) {
				runtime.contextSpan(at, size, span);
				spanStart = at;
			}
		}

		/**
		 * Skips whole spans whose shared context is rejected and stops at the first span that may
		 * hold accepted rows. Returns false once the run is exhausted.
		 */
		private boolean advanceAcceptedSpan() {
			while (offset < size) {
				ensureSpan(offset);
				if (!contextSensitive || !span.hasCommonContext()
						|| contextAccepted(runtime.pattern, span.commonContext())) {
					return true;
				}
				offset = Math.min(size, span.end());
				LmdbNativeProbeDeadline.poll(0);
			}
			return false;
		}

		private long neighborAtBuffered(final long at) {
			ensureSpan(at);
			if (!buffered) {
				return contextSensitive ? runtime.neighborInContextSpan(at) : runtime.neighborAt(at);
			}
			if (at < windowBase || at >= windowBase + windowLength) {
				fillWindow(at);
			}
			return neighborWindow[(int) (at - windowBase)];
		}

		private long contextAtBuffered(final long at) {
			ensureSpan(at);
			if (span.hasCommonContext()) {
				return span.commonContext();
			}
			if (!buffered) {
				return runtime.contextInContextSpan(at);
			}
			if (at < windowBase || at >= windowBase + windowLength) {
				fillWindow(at);
			}
			return contextWindow[(int) (at - windowBase)];
		}

		private void fillWindow(final long at) {
			ensureSpan(at);
			if (neighborWindow == null) {
				neighborWindow = new long[WINDOW];
			}
			// A context-sensitive window never crosses the end of the current span. Example: with
			// a span ending at 300 and at = 200, only 100 rows are buffered even though WINDOW is
			// 256.
			final int length = (int) Math.min(WINDOW, (contextSensitive ? Math.min(size, span.end()) : size) - at);
			if (contextSensitive && !span.hasCommonContext() && contextWindow == null) {
				contextWindow = new long[WINDOW];
			}
			final int copied = contextSensitive
					? runtime.copyContextSpan(at, length, neighborWindow, 0,
							!span.hasCommonContext() ? contextWindow : null, 0)
					: runtime.copyNeighbors(at, length, neighborWindow, 0);
			if (copied != length) {
				throw new IllegalStateException("native adjacency returned a short neighbour copy");
			}
			windowBase = at;
			windowLength = length;
		}

		/**
		 * Groups consecutive equal neighbours into one distinct value. Only rows whose context is
		 * accepted add to its multiplicity, and a group with no accepted row is skipped entirely.
		 */
		boolean advance() {
			valid = false;
			while (advanceAcceptedSpan()) {
				final long candidate = neighborAtBuffered(offset);
				long count = 0L;
				do {
					if (!contextSensitive || contextAccepted(runtime.pattern, contextAtBuffered(offset))) {
						count = FactorizedTail.addCounts(count, 1L);
					}
					offset++;
				} while (advanceAcceptedSpan() && neighborAtBuffered(offset) == candidate);
				if (count != 0L) {
					value = candidate;
					multiplicity = count;
					valid = true;
					return true;
				}
			}
			return false;
		}

		boolean seekAtLeast(final long target) {
			if (valid && Long.compareUnsigned(value, target) >= 0) {
				return true;
			}
			final long windowEnd = windowBase + windowLength;
			// Fast path: the current offset is inside the buffered window and either the window
			// reaches the end of the run or its last buffered value is already at least the
			// target. The match then lies within the window, so a linear advance is cheap.
			if (neighborWindow != null && offset >= windowBase && offset < windowEnd
					&& (windowEnd >= size || Long.compareUnsigned(neighborWindow[windowLength - 1], target) >= 0)) {
				while (advance()) {
					if (Long.compareUnsigned(value, target) >= 0) {
						return true;
					}
				}
				return false;
			}
			// In a context-sensitive run, each accepted span is binary-searched on unsigned order
			// for the first neighbour at or above the target. If the span holds none, the search
			// moves on to the next accepted span.
			if (contextSensitive) {
				while (advanceAcceptedSpan()) {
					final long end = Math.min(size, span.end());
					long low = offset;
					long high = end;
					while (low < high) {
						final long mid = (low + high) >>> 1;
						if (Long.compareUnsigned(runtime.neighborInContextSpan(mid), target) < 0) {
							low = mid + 1L;
						} else {
							high = mid;
						}
					}
					offset = low;
					if (offset < end) {
						return advance();
					}
				}
				valid = false;
				return false;
			}
			// A negative lower bound makes this fall back to a linear scan of distinct values.
			final long sought = runtime.lowerBound(offset, target);
			if (sought >= 0L) {
				offset = sought;
				return advance();
			}
			while (advance()) {
				if (Long.compareUnsigned(value, target) >= 0) {
					return true;
				}
			}
			return false;
		}
	}

	static long countNeighbor(final NativeLmdbQuerySource.NativeAdjacency adjacency, final long handle,
			final long neighbor, final PatternPlan pattern) {
		return countNeighbor(adjacency, handle, neighbor, pattern, new NativeLmdbQuerySource.RunView.ContextSpan());
	}

	private static long countNeighbor(final NativeLmdbQuerySource.NativeAdjacency adjacency, final long handle,
			final long neighbor, final PatternPlan pattern, final NativeLmdbQuerySource.RunView.ContextSpan span) {
		// A handle of -2 means the key is outside the index, so the packed plan is declined. Any
		// other handle at or below zero is an empty run and counts as 0.
		if (handle == -2L) {
			throw new PackedDecline("adjacency key not covered");
		}
		if (handle <= 0L) {
			return 0L;
		}
		final long size = adjacency.size(handle);
		long count = 0L;
		final boolean restricted = !contextFree(pattern);
		final boolean ordered = adjacency.runsNeighborOrdered();
		if (!restricted) {
			long from = ordered ? adjacency.lowerBound(handle, 0L, neighbor, 0L) : -1L;
			for (long at = Math.max(0L, from); at < size; at++) {
				final long value = adjacency.neighborAt(handle, at);
				final int comparison = Long.compareUnsigned(value, neighbor);
				if (ordered && comparison > 0) {
					break;
				}
				if (comparison == 0) {
					count = FactorizedTail.addCounts(count, 1L);
				}
			}
			return count;
		}
		for (long from = 0L; from < size; from = span.end()) {
			adjacency.contextSpan(handle, from, span);
			final boolean common = span.hasCommonContext();
			// A span whose common context is rejected is skipped whole, with a deadline poll on
			// each skip.
			if (restricted && common && !contextAccepted(pattern, span.commonContext())) {
				LmdbNativeProbeDeadline.poll(0);
				continue;
			}
			long at = from;
			if (ordered) {
				long high = span.end();
				while (at < high) {
					final long mid = (at + high) >>> 1;
					if (Long.compareUnsigned(adjacency.neighborInContextSpan(handle, mid), neighbor) < 0) {
						at = mid + 1L;
					} else {
						high = mid;
					}
				}
			}
			for (; at < span.end(); at++) {
				final long value = adjacency.neighborInContextSpan(handle, at);
				final int comparison = Long.compareUnsigned(value, neighbor);
				// In a neighbour-ordered run, a larger value means no later span can hold a match,
				// so counting stops early.
				if (ordered && comparison > 0) {
					return count;
				}
				if (comparison == 0 && (!restricted || common
						|| contextAccepted(pattern, adjacency.contextInContextSpan(handle, at)))) {
					count = FactorizedTail.addCounts(count, 1L);
				}
			}
		}
		return count;
	}

	/**
	 * True when no context rule applies, which lets callers skip per-row context checks.
	 */
	static boolean contextFree(final PatternPlan pattern) {
		return !pattern.namedContextScope && !pattern.contexts.isFixed() && !pattern.c.isConstant();
	}

	static boolean contextAccepted(final PatternPlan pattern, final long context) {
		// Under a named-context scope, context 0 (the default graph) is always rejected.
		if (pattern.namedContextScope && context == 0L) {
			return false;
		}
		if (pattern.c.isConstant() && pattern.c.constant != context) {
			return false;
		}
		return pattern.contexts.contains(context);
	}

	/**
	 * Bit selector over lanes, live only within the window [start, end). Lanes cleared through
	 * clear or clearRange are logged until takeInvalidated drains the log.
	 */
	static final class PackedState {
		long[] selector;
		int start;
		int end;
		int[] invalidated = new int[16];
		int invalidatedSize;

		PackedState(final int capacity) {
			// The + binds before >>>, so this is a ceiling division into 64-bit words. Example:
			// capacity 100 gives 2 words.
			selector = new long[Math.max(1, capacity) + 63 >>> 6];
		}

		void ensureCapacity(final int capacity) {
			if (capacity < 0) {
				throw new QueryEvaluationException("negative packed selector capacity");
			}
			// Computed in long so a capacity near Integer.MAX_VALUE does not overflow.
			final int words = (int) ((capacity + 63L) >>> 6);
			if (words > selector.length) {
				final int doubled = selector.length <= (Integer.MAX_VALUE >> 1) ? selector.length << 1 : words;
				selector = Arrays.copyOf(selector, Math.max(words, doubled));
			}
		}

		void reset(final int size) {
			ensureCapacity(size);
			// The whole array is zeroed first so that bits left from an earlier, larger reset do
			// not survive.
			Arrays.fill(selector, 0L);
			final int words = (int) ((size + 63L) >>> 6);
			Arrays.fill(selector, 0, words, -1L);
			if (size > 0) { // clear the bits past size in the last word
				selector[words - 1] &= lowMaskExclusive(size);
			}
			start = 0;
			end = size;
			invalidatedSize = 0;
		}

		boolean isSet(final int lane) {
			return lane >= start && lane < end && (selector[lane >>> 6] & bitMask(lane)) != 0L;
		}

		boolean clear(final int lane) {
			if (lane < start || lane >= end) {
				return false;
			}
			final long mask = bitMask(lane);
			final int word = lane >>> 6;
			// A lane that is already clear is not logged, so each lane is logged at most once per
			// clear.
			if ((selector[word] & mask) == 0L) {
				return false;
			}
			selector[word] &= ~mask;
			recordInvalidated(lane);
			return true;
		}

		int nextSetBit(final int from) {
			int fromWithinRange = Math.max(from, start);
			if (fromWithinRange >= end) {
				return -1;
			}
			int wordIndex = fromWithinRange >>> 6;
			long word = selector[wordIndex] & highMaskInclusive(fromWithinRange);
			while (true) {
				if (word != 0L) {
					final int bit = (wordIndex << 6) + Long.numberOfTrailingZeros(word);
					// Bits in the last word past end are ignored.
					return bit < end ? bit : -1;
				}
				wordIndex++;
				if (wordIndex << 6 >= end) {
					return -1;
				}
				word = selector[wordIndex];
			}
		}

		boolean anySet(final int from, final int to) {
			final int a = Math.max(from, start);
			final int b = Math.min(to, end);
			if (a >= b) {
				return false;
			}
			final int firstWord = a >>> 6;
			final int lastWord = (b - 1) >>> 6;
			final long firstMask = highMaskInclusive(a);
			final long lastMask = lowMaskExclusive(b);
			if (firstWord == lastWord) {
				return (selector[firstWord] & firstMask & lastMask) != 0L;
			}
			if ((selector[firstWord] & firstMask) != 0L) {
				return true;
			}
			for (int word = firstWord + 1; word < lastWord; word++) {
				if (selector[word] != 0L) {
					return true;
				}
			}
			return (selector[lastWord] & lastMask) != 0L;
		}

		int cardinality(final int from, final int to) {
			final int a = Math.max(from, start);
			final int b = Math.min(to, end);
			if (a >= b) {
				return 0;
			}
			final int firstWord = a >>> 6;
			final int lastWord = (b - 1) >>> 6;
			final long firstMask = highMaskInclusive(a);
			final long lastMask = lowMaskExclusive(b);
			if (firstWord == lastWord) {
				return Long.bitCount(selector[firstWord] & firstMask & lastMask);
			}
			int count = Long.bitCount(selector[firstWord] & firstMask);
			for (int word = firstWord + 1; word < lastWord; word++) {
				count += Long.bitCount(selector[word]);
			}
			return count + Long.bitCount(selector[lastWord] & lastMask);
		}

		void clearRange(final int from, final int to) {
			clearRange(from, to, true);
		}

		void clearRangeWithoutTrim(final int from, final int to) {
			clearRange(from, to, false);
		}

		private void clearRange(final int from, final int to, final boolean trimAfter) {
			final int a = Math.max(from, start);
			final int b = Math.min(to, end);
			if (a >= b) {
				return;
			}
			final int firstWord = a >>> 6;
			final int lastWord = (b - 1) >>> 6;
			for (int word = firstWord; word <= lastWord; word++) {
				long mask = -1L;
				if (word == firstWord) {
					mask &= highMaskInclusive(a);
				}
				if (word == lastWord) {
					mask &= lowMaskExclusive(b);
				}
				long removed = selector[word] & mask;
				selector[word] &= ~mask;
				while (removed != 0L) {
					final int lane = (word << 6) + Long.numberOfTrailingZeros(removed);
					recordInvalidated(lane);
					removed &= removed - 1L;
				}
			}
			if (trimAfter) {
				trim();
			}
		}

		/**
		 * Returns a copy and empties the log. The shared empty array is returned when nothing was
		 * cleared.
		 */
		int[] takeInvalidated() {
			if (invalidatedSize == 0) {
				return EMPTY_INT_ARRAY;
			}
			final int[] result = Arrays.copyOf(invalidated, invalidatedSize);
			invalidatedSize = 0;
			return result;
		}

		private void recordInvalidated(final int lane) {
			if (invalidatedSize == invalidated.length) {
				final int grown = invalidated.length <= (Integer.MAX_VALUE >> 1)
						? invalidated.length << 1
						: Integer.MAX_VALUE;
				if (grown == invalidated.length) {
					throw new QueryEvaluationException("too many packed selector invalidations");
				}
				invalidated = Arrays.copyOf(invalidated, grown);
			}
			invalidated[invalidatedSize++] = lane;
		}

		/**
		 * Shrinks the window to run from the first set bit to one past the last set bit. Example:
		 * with bits 5 and 70 set and end 128, this gives start 5 and end 71. An empty selector
		 * collapses the window to [0, 0).
		 */
		void trim() {
			final int first = nextSetBit(start);
			if (first < 0) {
				end = 0;
				start = 0;
				return;
			}
			start = first;
			int word = (end - 1) >>> 6;
			long bits = selector[word] & lowMaskExclusive(end);
			while (bits == 0L && word > (start >>> 6)) {
				bits = selector[--word];
			}
			end = (word << 6) + 64 - Long.numberOfLeadingZeros(bits);
		}
	}

	/**
	 * Values are stored in fixed blocks of VECTOR_SIZE, so growing the store only copies the block
	 * table and never moves existing values.
	 */
	static final class PackedLongBlocks {
		long[][] blocks = new long[1][];
		int blockCount;

		PackedLongBlocks(final int initialCapacity) {
			ensureCapacity(initialCapacity);
		}

		void ensureCapacity(final int required) {
			if (required <= 0) {
				if (required < 0) {
					throw new QueryEvaluationException("negative packed vector capacity");
				}
				return;
			}
			// Ceiling division. Example: with 2048-row blocks, 5000 lanes need 3 blocks.
			final int requiredBlocks = (int) (((long) required + VECTOR_SIZE - 1L) / VECTOR_SIZE);
			if (requiredBlocks > blocks.length) {
				int capacity = blocks.length;
				while (capacity < requiredBlocks) {
					final int next = capacity <= (Integer.MAX_VALUE >> 1) ? capacity << 1 : requiredBlocks;
					capacity = next > capacity ? next : requiredBlocks;
				}
				blocks = Arrays.copyOf(blocks, capacity);
			}
			while (blockCount < requiredBlocks) {
				blocks[blockCount++] = new long[VECTOR_SIZE];
			}
		}

		long get(final int lane) {
			return blocks[lane / VECTOR_SIZE][lane & (VECTOR_SIZE - 1)];
		}

		void set(final int lane, final long value) {
			blocks[lane / VECTOR_SIZE][lane & (VECTOR_SIZE - 1)] = value;
		}

		void copyFrom(final long[] source, final int sourceOffset, final int targetOffset, final int length) {
			ensureCapacity(checkedLaneEnd(targetOffset, length));
			int copied = 0;
			while (copied < length) {
				final int target = targetOffset + copied;
				final int blockOffset = target & (VECTOR_SIZE - 1);
				final int count = Math.min(length - copied, VECTOR_SIZE - blockOffset);
				System.arraycopy(source, sourceOffset + copied, blocks[target / VECTOR_SIZE], blockOffset, count);
				copied += count;
			}
		}

		int copyNeighbors(final EdgeRuntime source, final long sourceOffset, final int length,
				final int targetOffset) {
			ensureCapacity(checkedLaneEnd(targetOffset, length));
			int copied = 0;
			while (copied < length) {
				final int target = targetOffset + copied;
				final int blockOffset = target & (VECTOR_SIZE - 1);
				final int count = Math.min(length - copied, VECTOR_SIZE - blockOffset);
				// Stops at the first short copy and returns the total copied, so the caller can
				// detect a truncated source.
				final int actual = source.copyNeighbors(sourceOffset + copied, count,
						blocks[target / VECTOR_SIZE], blockOffset);
				copied += actual;
				if (actual != count) {
					break;
				}
			}
			return copied;
		}

		int segmentCount(final int size) {
			return size == 0 ? 0 : (int) (((long) size + VECTOR_SIZE - 1L) / VECTOR_SIZE);
		}
	}

	static final class NodeData {
		final NodePlan plan;
		PackedLongBlocks values = new PackedLongBlocks(INITIAL_NODE_CAPACITY);
		/**
		 * A null array means every weight is 1. A stored 0 also reads as 1.
		 */
		long[] weights;
		final PackedState ownedState = new PackedState(INITIAL_NODE_CAPACITY);
		PackedState state = ownedState;
		int[] offsets; // CSR row starts, allocated on demand
		int[] buildParentLane;
		int capacity = INITIAL_NODE_CAPACITY;
		int size;
		boolean sharedWithParent;
		boolean sliceValuesDistinct = true;
		long[] subtreeCounts;
		long[] outsideCounts;
		BorrowedFactorBatch borrowed;
		BorrowedFactorBatch retainedBorrowed;

		NodeData(final NodePlan plan) {
			this.plan = plan;
		}

		void resetForBuild() {
			borrowed = null;
			if (weights != null && size > 0) {
				// zeroed weights read back as 1
				Arrays.fill(weights, 0, size, 0L);
			}
			state = ownedState;
			ownedState.reset(0);
			size = 0;
			sharedWithParent = false;
			sliceValuesDistinct = true;
		}

		void ensureCapacity(final int required) {
			if (required < 0) {
				throw new QueryEvaluationException("negative packed node capacity");
			}
			if (required <= capacity) {
				return;
			}
			int grown = capacity;
			while (grown < required) {
				final int doubled = grown <= (Integer.MAX_VALUE >> 1) ? grown << 1 : required;
				grown = Math.max(required, doubled);
			}
			capacity = grown;
			values.ensureCapacity(grown);
			state.ensureCapacity(grown);
			if (weights != null) {
				weights = Arrays.copyOf(weights, grown);
			}
			if (buildParentLane != null) {
				buildParentLane = Arrays.copyOf(buildParentLane, grown);
			}
		}

		void ensureWeights() {
			if (weights == null) {
				weights = new long[capacity];
				Arrays.fill(weights, 0, size, 1L);
			}
		}

		long weight(final int lane) {
			return weights == null ? 1L : (weights[lane] == 0L ? 1L : weights[lane]);
		}

		void setWeight(final int lane, final long weight) {
			// A weight of 1 never allocates the array.
			if (weight != 1L) {
				ensureWeights();
				weights[lane] = weight;
			} else if (weights != null) {
				weights[lane] = 1L;
			}
		}

		void ensureOffsets(final int required) {
			if (required < 0) {
				throw new QueryEvaluationException("negative packed offset capacity");
			}
			if (offsets == null || offsets.length < required) {
				final int previous = offsets == null ? 64 : offsets.length;
				final int doubled = previous <= (Integer.MAX_VALUE >> 1) ? previous << 1 : required;
				// The old contents are discarded, not copied. Example: with no array yet and
				// required 10, 128 slots are allocated.
				offsets = new int[Math.max(required, doubled)];
			}
		}

		void ensureBuildParents() {
			if (buildParentLane == null) {
				buildParentLane = new int[capacity];
			}
		}

		/**
		 * Moves the single child row of each selected parent lane to that parent lane's own index,
		 * so the child can reuse the parent's selector. The walk goes from the highest lane down
		 * so that, while rows sit at or below their parent lane, a write never overwrites a row
		 * still to be read. If any selected lane has zero or several rows, it returns without
		 * switching to the shared state.
		 */
		void convertToShared(final NodeData parent) {
			ensureCapacity(parent.size);
			for (int parentLane = parent.size - 1; parentLane >= 0; parentLane--) {
				if (!parent.state.isSet(parentLane)) {
					continue;
				}
				final int from = offsets[parentLane];
				final int to = offsets[parentLane + 1];
				if (to - from != 1) {
					return;
				}
				setValue(parentLane, value(from));
				if (weights != null) {
					weights[parentLane] = weight(from);
				}
			}
			ownedState.ensureCapacity(parent.size);
			state = parent.state;
			size = parent.size;
			sharedWithParent = true;
			offsets = null;
			buildParentLane = null;
		}

		long value(final int lane) {
			return values.get(lane);
		}

		void setValue(final int lane, final long value) {
			values.set(lane, value);
		}

		void copyValues(final long[] source, final int sourceOffset, final int targetOffset, final int length) {
			ensureCapacity(checkedLaneEnd(targetOffset, length));
			values.copyFrom(source, sourceOffset, targetOffset, length);
		}

		int copyNeighbors(final EdgeRuntime source, final long sourceOffset, final int length,
				final int targetOffset) {
			ensureCapacity(checkedLaneEnd(targetOffset, length));
			return values.copyNeighbors(source, sourceOffset, length, targetOffset);
		}

		int segmentCount() {
			return values.segmentCount(size);
		}

		int startLane() {
			return state.start;
		}

		int endLane() {
			// The state may be the parent's, so its window is clamped to this node's size.
			return Math.min(size, state.end);
		}
	}
}
