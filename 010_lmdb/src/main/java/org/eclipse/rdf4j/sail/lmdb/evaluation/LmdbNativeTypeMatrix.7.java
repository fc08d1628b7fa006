package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

	private static final class UsageAccumulator {
		private final long[] predicates;
		private final long[] rootIds = new long[8192];
		private final long[] rootMultiplicities = new long[8192];
		private long[] typeKeys = new long[256];
		private int[] typeOrdinals = new int[256];
		private boolean[] used = new boolean[256];
		private long[] typeValues = new long[128];
		private long[][] counts;
		private int typeCount;
		private int threshold = 192;

		private UsageAccumulator(final long[] predicates) {
			this.predicates = predicates;
			this.counts = new long[predicates.length][];
		}

		void bindTypes(final TypeDomainWindow types) {
			int pollTick = 0;
			for (int slot = 0; slot < types.typeValueCount; slot++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				// Each distinct type id gets a stable ordinal in first-seen order. These ordinals
				// index the count planes.
				types.typeResultOrdinals[slot] = ordinal(types.typeValues[slot]);
			}
		}

		long[] plane(final int predicateOrdinal) {
			long[] result = counts[predicateOrdinal];
			if (result == null) {
				result = new long[typeValues.length];
				counts[predicateOrdinal] = result;
			} else if (result.length < typeValues.length) {
				// Arrays.copyOf pads with zeros, so the counts already stored keep their type
				// ordinals.
				result = Arrays.copyOf(result, typeValues.length);
				counts[predicateOrdinal] = result;
			}
			return result;
		}

		void emit(final PairCountMap target) {
			int pollTick = 0;
			for (int predicate = 0; predicate < counts.length; predicate++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				final long[] row = counts[predicate];
				if (row != null) {
					for (int type = 0; type < typeCount; type++) {
						LmdbNativeProbeDeadline.poll(++pollTick);
						final long multiplicity = row[type];
						if (multiplicity != 0L) {
							// Only nonzero cells are emitted. Rows for predicates that were never
							// touched stay null and are skipped.
							target.add(typeValues[type], predicates[predicate], multiplicity);
						}
					}
				}
			}
		}

		private int ordinal(final long typeId) {
			final int mask = typeKeys.length - 1;
			// The mask relies on typeKeys.length staying a power of two, which doubling preserves.
			int slot = LongCountMap.mix(typeId) & mask;
			while (used[slot]) {
				if (typeKeys[slot] == typeId) {
					return typeOrdinals[slot];
				}
				slot = (slot + 1) & mask;
			}
			// typeValues doubles on its own schedule. plane() pads older rows with zeros up to the
			// new length on access.
			if (typeCount == typeValues.length) {
				typeValues = Arrays.copyOf(typeValues, typeValues.length << 1);
			}
			final int result = typeCount++;
			typeValues[result] = typeId;
			used[slot] = true;
			typeKeys[slot] = typeId;
			typeOrdinals[slot] = result;
			// Growing after the insert keeps the load at or below three quarters, so the probe
			// loop always reaches a free slot. Existing ordinals are kept.
			if (typeCount >= threshold) {
				growIndex();
			}
			return result;
		}

		private void growIndex() {
			final long[] oldKeys = typeKeys;
			final int[] oldOrdinals = typeOrdinals;
			final boolean[] oldUsed = used;
			typeKeys = new long[oldKeys.length << 1];
			typeOrdinals = new int[typeKeys.length];
			used = new boolean[typeKeys.length];
			final int mask = typeKeys.length - 1;
			for (int slot = 0; slot < oldKeys.length; slot++) {
				if (!oldUsed[slot]) {
					continue;
				}
				int target = LongCountMap.mix(oldKeys[slot]) & mask;
				while (used[target]) {
					target = (target + 1) & mask;
				}
				used[target] = true;
				typeKeys[target] = oldKeys[slot];
				typeOrdinals[target] = oldOrdinals[slot];
			}
			// This is three quarters of capacity. At 512 slots the next growth happens at 384
			// types.
			threshold = typeKeys.length - (typeKeys.length >>> 2);
		}
	}

	private static final class LinkageMorsel implements AutoCloseable {
		private static final int DIRECT_SOURCE_TYPE = -1;
		private static final int MIXED_TARGET_ID_TYPES = -1;
		private static final int EMPTY_TARGET_ID_TYPE = -2;
		private static final int UNIFORM_TARGET_RADIX_BITS = 11;
		private static final ThreadLocal<LinkageMorsel> REUSABLE = ThreadLocal.withInitial(LinkageMorsel::new);

		private PlaneMorselTelemetry telemetry;
		private boolean reverse;
		private boolean acquired;
		private final int[] edgeSources = new int[65536];
		private final long[] edgeDirectSourceTypes = new long[65536];
		private final long[] edgeDirectMultiplicities = new long[65536];
		private final long[] edgeTargets = new long[65536];
		private final long[] edgeMultiplicities = new long[65536];
		private final int[] sortedEdgeOrdinals = new int[65536];
		private final int[] radixScratchOrdinals = new int[65536];
		private final long[] uniqueTargetIds = new long[65536];
		private final long[] uniqueTargetHandles = new long[65536];
		private final int[] targetGroupStarts = new int[65537];
		private final int[] radixCounts = new int[1 << UNIFORM_TARGET_RADIX_BITS];
		private final char[] denseTargetOrdinals = new char[131072];
		private final int[] denseTargetTypeOffsets = new int[65536];
		private final int[] denseTargetTypeLengths = new int[65536];
		private final int[] sourceTypeOffsets = new int[65536];
		private final int[] sourceTypeLengths = new int[65536];
		private final TypeScratch targetScratch = new TypeScratch();
		private long[] sourceTypeValues = new long[8192];
		private long[] sourceTypeMultiplicities = new long[8192];
		private long[] denseTargetTypeValues = new long[8192];
		private long[] denseTargetTypeMultiplicities = new long[8192];
		private TypeDomainWindow borrowedSourceTypes;
		private int sourceCount;
		private int sourceTypeValueCount;
		private int fiberCount;
		private int uniformTargetIdType = EMPTY_TARGET_ID_TYPE;
		private long minimumTargetValue = Long.MAX_VALUE;
		private long maximumTargetValue = Long.MIN_VALUE;

		static LinkageMorsel acquire(final PlaneMorselTelemetry telemetry, final boolean reverse) {
			final LinkageMorsel result = REUSABLE.get();
			// The morsel is reused per thread. This guard rejects a second acquire on the same
			// worker while one is still held.
			if (result.acquired) {
				throw new IllegalStateException("linkage morsel is already acquired on this worker");
			}
			result.telemetry = Objects.requireNonNull(telemetry, "telemetry");
			result.reverse = reverse;
			result.acquired = true;
			// clear() runs on every acquire, so no state from a previous use leaks into this one.
			result.clear();
			return result;
		}

		boolean hasFiberCapacity(final int additional) {
			// A negative request is rejected, not treated as always fitting.
			return additional >= 0 && additional <= edgeSources.length - fiberCount;
		}

		int remainingFiberCapacity() {
			return edgeSources.length - fiberCount;
		}

		boolean canStartSource() {
			return sourceCount < sourceTypeOffsets.length && hasFiberCapacity(1);
		}

		int appendSource(final TypeScratch types) {
			return appendSource(types.values, types.multiplicities, 0, types.size);
		}

		int appendSource(final TypeDomainWindow types, final int ordinal) {
			// A morsel may borrow from only one type-domain window, because the complemented
			// offsets hold no reference to their window.
			if (borrowedSourceTypes != null && borrowedSourceTypes != types) {
				throw new IllegalStateException("linkage breaker crossed a borrowed type-domain window");
			}
			if (sourceCount == sourceTypeOffsets.length) {
				throw new IllegalStateException("linkage morsel contains more roots than fibers");
			}
			borrowedSourceTypes = types;
			final int result = sourceCount++;
			// A complemented offset marks types that stay in the borrowed window.
			sourceTypeOffsets[result] = ~ordinal;
			sourceTypeLengths[result] = types.typeLengths[ordinal];
			return result;
		}

		private int appendSource(final long[] types, final long[] multiplicities, final int offset,
				final int length) {
			if (sourceCount == sourceTypeOffsets.length) {
				throw new IllegalStateException("linkage morsel contains more roots than fibers");
			}
			ensureSourceTypeCapacity(Math.addExact(sourceTypeValueCount, length));
			final int result = sourceCount++;
			sourceTypeOffsets[result] = sourceTypeValueCount;
			sourceTypeLengths[result] = length;
			System.arraycopy(types, offset, sourceTypeValues, sourceTypeValueCount, length);
			System.arraycopy(multiplicities, offset, sourceTypeMultiplicities, sourceTypeValueCount, length);
			sourceTypeValueCount += length;
			return result;
		}

		void appendFibers(final int source, final NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers,
				final int count) {
			appendFibers(source, fibers, count, null);
		}

		void appendFibers(final int source, final NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers,
				final int count, final AtomicReference<Throwable> failure) {
			appendFibers(source, fibers.neighborIds(), fibers.contextMultiplicities(), count, failure);
		}

		void appendTypedFibers(final TypeDomainWindow types, final int sourceOrdinal,
				final NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, final int count,
				final NativeLmdbQuerySource.NativeAdjacency targetAdjacency, final PairCountMap output,
				final AtomicReference<Throwable> failure) {
			final long[] targets = fibers.neighborIds();
			final long[] multiplicities = fibers.contextMultiplicities();
			final int typeOffset = types.typeOffsets[sourceOrdinal];
			final int typeLimit = typeOffset + types.typeLengths[sourceOrdinal];
			int pollTick = 0;

			for (int targetOrdinal = 0; targetOrdinal < count; targetOrdinal++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return;
				}
				final long target = targets[targetOrdinal];
				final int targetKind = ValueIds.termKind(target);
				// Only targets of term kind 1, 3 or 4 become edges. The others are still counted
				// in edgeFibers below.
				final boolean resource = targetKind == 1
						|| targetKind == 3
						|| targetKind == 4;

				if (resource) {
					for (int typeOrdinal = typeOffset; typeOrdinal < typeLimit; typeOrdinal++) {
						LmdbNativeProbeDeadline.poll(++pollTick);
						if (peerStopped(failure, pollTick)) {
							return;
						}
						// When the morsel is full, it is flushed before appending. A successful
						// flush clears fiberCount; a failure recorded by a peer stops the append.
						if (fiberCount == edgeSources.length) {
							flush(targetAdjacency, output, failure);
							if (failure != null && failure.get() != null) {
								return;
							}
						}
						// multiplyExact throws ArithmeticException when the product overflows,
						// rather than wrapping.
						final long fiberMultiplicity = Math.multiplyExact(types.typeMultiplicities[typeOrdinal],
								multiplicities[targetOrdinal]);
						appendDirectEdge(types.typeValues[typeOrdinal], fiberMultiplicity, target);
					}
				}
			}
			telemetry.edgeFibers += count;
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
		}

		void appendSingleTypedRun(final long sourceType, final long sourceMultiplicity,
				final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor fibers, final long fiberCount,
				final NativeLmdbQuerySource.NativeAdjacency targetAdjacency, final PairCountMap output,
				final AtomicReference<Throwable> failure) {
			long remaining = 0L;
			int pollTick = 0;
			while (remaining < fiberCount) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return;
				}
				// The peak is recorded before the flush resets fiberCount.
				if (this.fiberCount == edgeSources.length) {
					telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, this.fiberCount);
					flush(targetAdjacency, output, failure);
					if (failure != null && failure.get() != null) {
						return;
					}
				}
				final int destination = this.fiberCount;
				// Rows are copied straight into the edge arrays at the current fill position,
				// capped by the free space left.
				final int copied = fibers.copyFibers(remaining, edgeSources.length - destination, edgeTargets,
						destination, edgeDirectMultiplicities, destination);
				if (copied <= 0) {
					throw new IllegalStateException("adjacency fiber run ended before its declared size");
				}
				long consumed = 0L;
				// This compacts in place: appendDirectEdge writes at this.fiberCount, which never
				// passes the slot being read. Each target and multiplicity is therefore read
				// before its slot can be overwritten.
				for (int ordinal = destination; ordinal < destination + copied; ordinal++) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (peerStopped(failure, pollTick)) {
						return;
					}
					final long target = edgeTargets[ordinal];
					final long contextMultiplicity = edgeDirectMultiplicities[ordinal];
					consumed = Math.addExact(consumed, contextMultiplicity);
					final int targetKind = ValueIds.termKind(target);
					if (targetKind == 1
							|| targetKind == 3
							|| targetKind == 4) {
						appendDirectEdge(sourceType,
								Math.multiplyExact(sourceMultiplicity, contextMultiplicity), target);
					}
				}
				// Progress is counted in summed context multiplicities, not in copied rows, so
				// fiberCount is measured in that unit. A copy of zero rows throws rather than
				// looping forever.
				remaining = Math.addExact(remaining, consumed);
				telemetry.edgeFibers += copied;
			}
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, this.fiberCount);
		}

		private void appendDirectEdge(final long sourceType, final long fiberMultiplicity, final long target) {
			final int targetIdType = ValueIds.getIdType(target);
			if (uniformTargetIdType == EMPTY_TARGET_ID_TYPE) {
				uniformTargetIdType = targetIdType;
			} else if (uniformTargetIdType != targetIdType) {
				uniformTargetIdType = MIXED_TARGET_ID_TYPES;
			}
			// The -1 source marks an edge that carries its own source type and multiplicity. For
			// that reason edgeMultiplicities is fixed at 1.
			edgeSources[fiberCount] = DIRECT_SOURCE_TYPE;
			edgeDirectSourceTypes[fiberCount] = sourceType;
			edgeDirectMultiplicities[fiberCount] = fiberMultiplicity;
			edgeTargets[fiberCount] = target;
			edgeMultiplicities[fiberCount] = 1L;
			final long targetOrdinal = ValueIds.getValue(target);
			minimumTargetValue = Math.min(minimumTargetValue, targetOrdinal);
			maximumTargetValue = Math.max(maximumTargetValue, targetOrdinal);
			fiberCount++;
		}

		void appendFibers(final int source, final long[] targets, final long[] multiplicities, final int count) {
			appendFibers(source, targets, multiplicities, count, null);
		}

		void appendFibers(final int source, final long[] targets, final long[] multiplicities, final int count,
				final AtomicReference<Throwable> failure) {
			if (!hasFiberCapacity(count)) {
				throw new IllegalStateException("linkage fiber morsel is full");
			}
			int pollTick = 0;
			for (int i = 0; i < count; i++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return;
				}
				final int targetKind = ValueIds.termKind(targets[i]);
				if (targetKind == 1
						|| targetKind == 3
						|| targetKind == 4) {
					final int targetIdType = ValueIds.getIdType(targets[i]);
					if (uniformTargetIdType == EMPTY_TARGET_ID_TYPE) {
						uniformTargetIdType = targetIdType;
					} else if (uniformTargetIdType != targetIdType) {
						uniformTargetIdType = MIXED_TARGET_ID_TYPES;
					}
					edgeSources[fiberCount] = source;
					edgeTargets[fiberCount] = targets[i];
					edgeMultiplicities[fiberCount] = multiplicities[i];
					final long targetOrdinal = ValueIds.getValue(targets[i]);
					minimumTargetValue = Math.min(minimumTargetValue, targetOrdinal);
					maximumTargetValue = Math.max(maximumTargetValue, targetOrdinal);
					fiberCount++;
				}
			}
			telemetry.edgeFibers += count;
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
		}

		void removeLastSourceIfEmpty(final int source) {
			if (source != sourceCount - 1) {
				throw new IllegalStateException("only the last empty linkage source can be removed");
			}
			sourceTypeValueCount = sourceTypeOffsets[source];
			sourceCount--;
		}

		void flush(final NativeLmdbQuerySource.NativeAdjacency targetAdjacency, final PairCountMap output) {
			flush(targetAdjacency, output, null);
		}

		void flush(final NativeLmdbQuerySource.NativeAdjacency targetAdjacency, final PairCountMap output,
				final AtomicReference<Throwable> failure) {
			// An empty morsel only resets its state, and no lookup is made.
			if (fiberCount == 0) {
				clear();
				return;
			}
			if (tryDenseTargetBreaker(targetAdjacency, output, failure)) {
				telemetry.denseTargetBreakers++;
				clear();
				return;
			}
			// A false result may come from a peer failure and not from a rejected shape. The radix
			// path is not started in that case.
			if (failure != null && failure.get() != null) {
				return;
			}
			telemetry.radixTargetBreakers++;
			radixSortEdgeOrdinals(edgeTargets, fiberCount, uniformTargetIdType, sortedEdgeOrdinals,
					radixScratchOrdinals, radixCounts, failure);
			if (failure != null && failure.get() != null) {
				return;
			}
			final int groupCount = groupTargets(failure);
			if (failure != null && failure.get() != null) {
				return;
			}
			targetAdjacency.findBatch(uniqueTargetIds, 0, groupCount, uniqueTargetHandles, 0);
			telemetry.targetTypeBatchLookups++;
			telemetry.targetTypeLookups += groupCount;
			telemetry.uniqueTargetsResolved += groupCount;
			int pollTick = 0;
			for (int group = 0; group < groupCount; group++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return;
				}
				final long handle = uniqueTargetHandles[group];
				// A handle of -1 means the target has no type run and contributes nothing. Any
				// other non-positive handle is treated as a broken view.
				if (handle == -1L) {
					continue;
				}
				if (handle <= 0L) {
					throw new IllegalStateException("complete outgoing type view declined target fiber");
				}
				targetScratch.read(targetAdjacency, handle, targetAdjacency.size(handle), telemetry);
				telemetry.targetTypeRunsDecoded++;
				if (targetScratch.size == 1) {
					accumulateSingleTargetTypeGroup(group, targetScratch.values[0], targetScratch.multiplicities[0],
							output, failure);
				} else {
					accumulateTargetGroup(group, output, failure);
				}
				if (failure != null && failure.get() != null) {
					return;
				}
			}
			// State is cleared only after every group is accumulated. An early return on failure
			// leaves the edges in place.
			clear();
		}

		// Resolves targets through a dense ordinal table when their values span a narrow range.
		private boolean tryDenseTargetBreaker(final NativeLmdbQuerySource.NativeAdjacency targetAdjacency,
				final PairCountMap output, final AtomicReference<Throwable> failure) {
			// createId needs one shared id type, so a mixed or empty id type falls back to radix
			// grouping. A negative minimum also rules out offset indexing.
			if (uniformTargetIdType < 0 || minimumTargetValue < 0L || maximumTargetValue < minimumTargetValue) {
				return false;
			}
			final long domain = maximumTargetValue - minimumTargetValue + 1L;
			// Dense mode needs a domain that fits the char table and is at most 16 times the fiber
			// count. For example, 1,000 fibers with values from 100 to 16,099 give a domain of
			// 16,000, which passes; one more value fails and the radix path is used.
			if (domain <= 0L || domain > denseTargetOrdinals.length || domain > (long) fiberCount * 16L) {
				return false;
			}
			final int cells = (int) domain;
			// Only the cells in the current domain are zeroed. Cells beyond it are never read.
			Arrays.fill(denseTargetOrdinals, 0, cells, (char) 0);
			int groups = 0;
			int pollTick = 0;
			for (int i = 0; i < fiberCount; i++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return false;
				}
				// This cannot overflow the int cast, because the domain was bounded above.
				final int cell = (int) (ValueIds.getValue(edgeTargets[i]) - minimumTargetValue);
				// This first pass only marks which cells are present with a nonzero value. The
				// second pass overwrites each marked cell with its group ordinal, so ordinal 0 is
				// never confused with an absent cell.
				if (denseTargetOrdinals[cell] == 0) {
					denseTargetOrdinals[cell] = (char) 1;
					groups++;
				}
			}
			// The range must also be dense in distinct targets. With 100 groups, the domain may
			// span at most 1,600 values.
			if (domain > (long) groups * 16L) {
				return false;
			}
			int group = 0;
			for (int cell = 0; cell < cells; cell++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return false;
				}
				if (denseTargetOrdinals[cell] != 0) {
					// Ordinals run from 0 to 65535 and fit in a char, because groups never exceed
					// fiberCount and fiberCount never exceeds 65536.
					denseTargetOrdinals[cell] = (char) group;
					uniqueTargetIds[group++] = ValueIds.createId(uniformTargetIdType,
							minimumTargetValue + cell);
				}
			}
			targetAdjacency.findBatch(uniqueTargetIds, 0, groups, uniqueTargetHandles, 0);
			telemetry.targetTypeBatchLookups++;
			telemetry.targetTypeLookups += groups;
			telemetry.uniqueTargetsResolved += groups;
			int denseTypeValues = 0;
			for (int denseGroup = 0; denseGroup < groups; denseGroup++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(failure, pollTick)) {
					return false;
				}
				// The offset and length are set before the -1 skip, so targets without types keep
				// an empty slice.
				denseTargetTypeOffsets[denseGroup] = denseTypeValues;
				denseTargetTypeLengths[denseGroup] = 0;
				final long handle = uniqueTargetHandles[denseGroup];
				if (handle == -1L) {
					continue;
				}
				if (handle <= 0L) {
					throw new IllegalStateException("complete outgoing type view declined dense target");
				}
				targetScratch.read(targetAdjacency, handle, targetAdjacency.size(handle), telemetry);
				telemetry.targetTypeRunsDecoded++;
				ensureDenseTargetTypeCapacity(Math.addExact(denseTypeValues, targetScratch.size));
				System.arraycopy(targetScratch.values, 0, denseTargetTypeValues, denseTypeValues,
						targetScratch.size);
				System.arraycopy(targetScratch.multiplicities, 0, denseTargetTypeMultiplicities,
						denseTypeValues, targetScratch.size);
				denseTargetTypeLengths[denseGroup] = targetScratch.size;
				denseTypeValues += targetScratch.size;
			}
			accumulateDenseTargets(output, failure);
			return true;
		}


	}

}
