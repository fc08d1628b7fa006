/*
 * Accumulates counts for pairs of type values. LinkageMorsel buffers up to 65,536 edges from typed
 * sources to target ids. On flush it resolves each distinct target's types in one batch lookup and
 * adds pair counts into a PairCountMap. It uses a dense table when target values lie close
 * together and a radix-sorted grouping otherwise. UsageAccumulator gives type values dense
 * ordinals, keeps one count plane per predicate and later emits non-zero cells as (type,
 * predicate, count). Long loops call pollCancellation with a rising tick, and loops given a shared
 * failure reference return early once peerStopped or the reference reports a failure.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * The nested LinkageMorsel is kept per thread through a ThreadLocal, so its large edge arrays are
 * allocated once per worker and reused by each acquire.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

	/**
	 * Maps type values to dense ordinals through an open-addressing index and keeps one count plane per predicate
	 * ordinal, indexed by type ordinal.
	 */
	private static final class UsageAccumulator {
		/**
		 * Indexed by predicate ordinal; emit pairs counts[i] with predicates[i], so both arrays
		 * share the same ordinal space.
		 */
		private final long[] predicates;
		private final long[] rootIds = new long[8_192];
		private final long[] rootMultiplicities = new long[8_192];
		/**
		 * Open-addressing index from type value to ordinal; the length must stay a power of two
		 * because slots are found with a bit mask.
		 */
		private long[] typeKeys = new long[256];
		private int[] typeOrdinals = new int[256];
		private boolean[] used = new boolean[256];
		/**
		 * Ordinal-to-type table, doubled when full; its length also sets how long a freshly
		 * created or extended count plane is.
		 */
		private long[] typeValues = new long[128];
		private long[][] counts;
		private int typeCount;
		/**
		 * Three quarters of the initial 256 slots, so the index is rebuilt before it can fill and
		 * the probe loops in ordinal always find a free slot.
		 */
		private int threshold = 192;

		private UsageAccumulator(long[] predicates) {
			this.predicates = predicates;
			this.counts = new long[predicates.length][];
		}

		/**
		 * Resolves every type in the window to its ordinal, adding unseen types, and writes the
		 * results in place into window.typeResultOrdinals.
		 */
		void bindTypes(TypeDomainWindow window) {
			int pollTick = 0;
			for (int index = 0; index < window.typeValueCount; index++) {
				pollCancellation(++pollTick);
				window.typeResultOrdinals[index] = ordinal(window.typeValues[index]);
			}
		}

		/**
		 * Creates the plane on first use, or extends it with zeros when types were added since it
		 * was made, so it is at least typeValues.length long when returned.
		 */
		long[] plane(int predicateOrdinal) {
			long[] plane = counts[predicateOrdinal];
			if (plane == null) {
				plane = new long[typeValues.length];
				counts[predicateOrdinal] = plane;
			} else if (plane.length < typeValues.length) {
				plane = Arrays.copyOf(plane, typeValues.length);
				counts[predicateOrdinal] = plane;
			}
			return plane;
		}

		/**
		 * Predicates whose plane was never requested are skipped, and zero cells are not emitted.
		 */
		void emit(PairCountMap target) {
			int pollTick = 0;
			for (int predicateOrdinal = 0; predicateOrdinal < counts.length; predicateOrdinal++) {
				pollCancellation(++pollTick);
				long[] plane = counts[predicateOrdinal];
				if (plane == null) {
					continue;
				}
				for (int typeOrdinal = 0; typeOrdinal < typeCount; typeOrdinal++) {
					pollCancellation(++pollTick);
					long count = plane[typeOrdinal];
					if (count != 0L) {
						target.add(typeValues[typeOrdinal], predicates[predicateOrdinal], count);
					}
				}
			}
		}

		/**
		 * Linear probing from the mixed hash; an existing key returns its ordinal, otherwise the
		 * type takes the next ordinal in insertion order.
		 */
		private int ordinal(long type) {
			int mask = typeKeys.length - 1;
			int slot = LongCountMap.mix(type) & mask;
			while (used[slot]) {
				if (typeKeys[slot] == type) {
					return typeOrdinals[slot];
				}
				slot = (slot + 1) & mask;
			}
			if (typeCount == typeValues.length) {
				typeValues = Arrays.copyOf(typeValues, typeValues.length << 1);
			}
			int ordinal = typeCount++;
			typeValues[ordinal] = type;
			used[slot] = true;
			typeKeys[slot] = type;
			typeOrdinals[slot] = ordinal;
			// Growth happens after insertion; for example the 192nd distinct type doubles the
			// index from 256 to 512 slots and raises the threshold to 384.
			if (typeCount >= threshold) {
				growIndex();
			}
			return ordinal;
		}

		/**
		 * Rehashes every used slot into a table twice as large, keeping each type's ordinal, so
		 * ordinals and count planes stay valid across growth.
		 */
		private void growIndex() {
			long[] oldKeys = typeKeys;
			int[] oldOrdinals = typeOrdinals;
			boolean[] oldUsed = used;
			typeKeys = new long[oldKeys.length << 1];
			typeOrdinals = new int[typeKeys.length];
			used = new boolean[typeKeys.length];
			int mask = typeKeys.length - 1;
			for (int index = 0; index < oldKeys.length; index++) {
				if (!oldUsed[index]) {
					continue;
				}
				int slot = LongCountMap.mix(oldKeys[index]) & mask;
				while (used[slot]) {
					slot = (slot + 1) & mask;
				}
				used[slot] = true;
				typeKeys[slot] = oldKeys[index];
				typeOrdinals[slot] = oldOrdinals[index];
			}
			threshold = typeKeys.length - (typeKeys.length >>> 2);
		}
	}

	/**
	 * Reusable per-thread linkage breaker. It collects edge fibers and their source type domains, then flushes them
	 * into pair counters through either a dense target table or a radix-sorted target grouping.
	 */
	private static final class LinkageMorsel implements AutoCloseable {
		/**
		 * Marks an edge whose source type is stored inline in edgeDirectSourceTypes rather than
		 * through a registered source ordinal.
		 */
		private static final int DIRECT_SOURCE_TYPE = -1;
		/**
		 * Sticky marker: once two edges in the morsel have different id types, the dense path is
		 * ruled out until the morsel is cleared.
		 */
		private static final int MIXED_TARGET_ID_TYPES = -1;
		private static final int EMPTY_TARGET_ID_TYPE = -2;
		private static final int UNIFORM_TARGET_RADIX_BITS = 11;
		private static final ThreadLocal<LinkageMorsel> REUSABLE = ThreadLocal.withInitial(LinkageMorsel::new);
		private PlaneMorselTelemetry telemetry;
		private boolean reverse;
		private boolean acquired;
		private final int[] edgeSources = new int[65_536];
		private final long[] edgeDirectSourceTypes = new long[65_536];
		private final long[] edgeDirectMultiplicities = new long[65_536];
		private final long[] edgeTargets = new long[65_536];
		private final long[] edgeMultiplicities = new long[65_536];
		private final int[] sortedEdgeOrdinals = new int[65_536];
		private final int[] radixScratchOrdinals = new int[65_536];
		private final long[] uniqueTargetIds = new long[65_536];
		private final long[] uniqueTargetHandles = new long[65_536];
		private final int[] targetGroupStarts = new int[65_537];
		private final int[] radixCounts = new int[1 << UNIFORM_TARGET_RADIX_BITS];
		/**
		 * Holds one slot per target value in the span, first as a seen flag and then as the
		 * target's ordinal; 131,072 slots bound the span the dense path accepts.
		 */
		private final char[] denseTargetOrdinals = new char[1 << 17];
		private final int[] denseTargetTypeOffsets = new int[65_536];
		private final int[] denseTargetTypeLengths = new int[65_536];
		private final int[] sourceTypeOffsets = new int[65_536];
		private final int[] sourceTypeLengths = new int[65_536];
		private final TypeScratch targetScratch = new TypeScratch();
		private long[] sourceTypeValues = new long[8_192];
		private long[] sourceTypeMultiplicities = new long[8_192];
		private long[] denseTargetTypeValues = new long[8_192];
		private long[] denseTargetTypeMultiplicities = new long[8_192];
		private TypeDomainWindow borrowedSourceTypes;
		private int sourceCount;
		private int sourceTypeValueCount;
		private int fiberCount;
		private int uniformTargetIdType = EMPTY_TARGET_ID_TYPE;
		private long minimumTargetValue = Long.MAX_VALUE;
		private long maximumTargetValue = Long.MIN_VALUE;

		/**
		 * Only one holder per thread at a time: a second acquire before the flag is reset throws
		 * instead of handing out arrays already in use.
		 */
		static LinkageMorsel acquire(PlaneMorselTelemetry telemetry, boolean reverse) {
			LinkageMorsel morsel = REUSABLE.get();
			if (morsel.acquired) {
				throw new IllegalStateException("linkage morsel is already acquired on this worker");
			}
			morsel.telemetry = Objects.requireNonNull(telemetry, "telemetry");
			morsel.reverse = reverse;
			morsel.acquired = true;
			morsel.clear();
			return morsel;
		}

		/**
		 * A negative count is reported as not fitting rather than letting the capacity check pass.
		 */
		boolean hasFiberCapacity(int count) {
			return count >= 0 && count <= edgeSources.length - fiberCount;
		}

		int remainingFiberCapacity() {
			return edgeSources.length - fiberCount;
		}

		/**
		 * Whether another source can be registered and at least one more fiber still fits.
		 */
		boolean canStartSource() {
			return sourceCount < sourceTypeOffsets.length && hasFiberCapacity(1);
		}

		int appendSource(TypeScratch sourceTypes) {
			return appendSource(sourceTypes.values, sourceTypes.multiplicities, 0, sourceTypes.size);
		}

		/**
		 * A morsel borrows at most one window at a time; mixing windows would make the
		 * complemented indexes ambiguous.
		 */
		int appendSource(TypeDomainWindow sourceTypes, int sourceIndex) {
			if (borrowedSourceTypes != null && borrowedSourceTypes != sourceTypes) {
				throw new IllegalStateException("linkage breaker crossed a borrowed type-domain window");
			}
			if (sourceCount == sourceTypeOffsets.length) {
				throw new IllegalStateException("linkage morsel contains more roots than fibers");
			}
			borrowedSourceTypes = sourceTypes;
			int ordinal = sourceCount++;
			// Borrowed sources store the complemented window index instead of an offset into the local type arrays.
			sourceTypeOffsets[ordinal] = ~sourceIndex;
			sourceTypeLengths[ordinal] = sourceTypes.typeLengths[sourceIndex];
			return ordinal;
		}

		/**
		 * Copies the type domain to the end of the local type arrays, so each source is one
		 * contiguous slice addressed by its offset and length.
		 */
		private int appendSource(long[] values, long[] multiplicities, int offset, int length) {
			if (sourceCount == sourceTypeOffsets.length) {
				throw new IllegalStateException("linkage morsel contains more roots than fibers");
			}
			// addExact throws on int overflow rather than letting a wrapped total skip the
			// capacity growth.
			ensureSourceTypeCapacity(Math.addExact(sourceTypeValueCount, length));
			int ordinal = sourceCount++;
			sourceTypeOffsets[ordinal] = sourceTypeValueCount;
			sourceTypeLengths[ordinal] = length;
			System.arraycopy(values, offset, sourceTypeValues, sourceTypeValueCount, length);
			System.arraycopy(multiplicities, offset, sourceTypeMultiplicities, sourceTypeValueCount, length);
			sourceTypeValueCount += length;
			return ordinal;
		}

		void appendFibers(int sourceOrdinal, NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, int count) {
			appendFibers(sourceOrdinal, fibers, count, null);
		}

		void appendFibers(int sourceOrdinal, NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, int count,
				AtomicReference<Throwable> workerFailure) {
			appendFibers(sourceOrdinal, fibers.neighborIds(), fibers.contextMultiplicities(), count, workerFailure);
		}

		/**
		 * Expands each fiber into one direct edge per source type, multiplying their
		 * multiplicities; for example a source type weighted 3 and a fiber weighted 2 give an edge
		 * weighted 6, and multiplyExact throws on overflow.
		 */
		void appendTypedFibers(TypeDomainWindow sourceTypes, int sourceIndex,
				NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, int count,
				NativeLmdbQuerySource.NativeAdjacency targetTypes, PairCountMap counters,
				AtomicReference<Throwable> workerFailure) {
			long[] targetIds = fibers.neighborIds();
			long[] targetMultiplicities = fibers.contextMultiplicities();
			int sourceOffset = sourceTypes.typeOffsets[sourceIndex];
			int sourceEnd = sourceOffset + sourceTypes.typeLengths[sourceIndex];
			int pollTick = 0;
			for (int fiber = 0; fiber < count; fiber++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				long target = targetIds[fiber];
				int termKind = ValueIds.termKind(target);
				// Only targets whose termKind is 1, 3 or 4 become edges; all other fibers are
				// dropped before any type work.
				if (termKind != 1 && termKind != 3 && termKind != 4) {
					continue;
				}
				for (int sourceType = sourceOffset; sourceType < sourceEnd; sourceType++) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					// The morsel is flushed mid-fiber when full, so one fiber's edges can end up
					// split across two flushes.
					if (fiberCount == edgeSources.length) {
						flush(targetTypes, counters, workerFailure);
						if (workerFailure != null && workerFailure.get() != null) {
							return;
						}
					}
					appendDirectEdge(sourceTypes.typeValues[sourceType],
							Math.multiplyExact(sourceTypes.typeMultiplicities[sourceType],
									targetMultiplicities[fiber]),
							target);
				}
			}
			telemetry.edgeFibers += count;
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
		}

		/**
		 * Appends direct edges for a single source type from a fiber run, copying fibers straight into the morsel's
		 * edge arrays and flushing whenever the morsel is full.
		 */
		void appendSingleTypedRun(long sourceType, long sourceMultiplicity,
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edgeRoots, long edgeRunSize,
				NativeLmdbQuerySource.NativeAdjacency targetTypes, PairCountMap counters,
				AtomicReference<Throwable> workerFailure) {
			long runOffset = 0L;
			int pollTick = 0;
			// Reads the run in chunks no larger than the free edge space, flushing first whenever
			// the morsel is full.
			while (runOffset < edgeRunSize) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				if (fiberCount == edgeSources.length) {
					telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
					flush(targetTypes, counters, workerFailure);
					if (workerFailure != null && workerFailure.get() != null) {
						return;
					}
				}
				int start = fiberCount;
				// Copies straight into edgeTargets and edgeDirectMultiplicities starting at
				// fiberCount; appendDirectEdge then writes each kept edge at an index no greater
				// than the one being read, so filtering compacts the chunk in place.
				int copied = edgeRoots.copyFibers(runOffset, edgeSources.length - start, edgeTargets, start,
						edgeDirectMultiplicities, start);
				// A chunk that copies nothing before the declared size is reached would otherwise
				// loop forever.
				if (copied <= 0) {
					throw new IllegalStateException("adjacency fiber run ended before its declared size");
				}
				long consumed = 0L;
				for (int input = start; input < start + copied; input++) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					long target = edgeTargets[input];
					long contextMultiplicity = edgeDirectMultiplicities[input];
					consumed = Math.addExact(consumed, contextMultiplicity);
					int termKind = ValueIds.termKind(target);
					if (termKind == 1 || termKind == 3 || termKind == 4) {
						appendDirectEdge(sourceType, Math.multiplyExact(sourceMultiplicity, contextMultiplicity),
								target);
					}
				}
				// The offset advances by the sum of context multiplicities, not by the fiber
				// count; three copied fibers weighted 1, 2 and 1 move it forward by 4.
				runOffset = Math.addExact(runOffset, consumed);
				telemetry.edgeFibers += copied;
			}
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
		}

		/**
		 * The combined weight lives in edgeDirectMultiplicities and edgeMultiplicities is fixed at
		 * 1, so direct edges carry their weight in one place.
		 */
		private void appendDirectEdge(long sourceType, long sourceAndEdgeMultiplicity, long target) {
			int idType = ValueIds.getIdType(target);
			if (uniformTargetIdType == EMPTY_TARGET_ID_TYPE) {
				uniformTargetIdType = idType;
			} else if (uniformTargetIdType != idType) {
				uniformTargetIdType = MIXED_TARGET_ID_TYPES;
			}
			edgeSources[fiberCount] = DIRECT_SOURCE_TYPE;
			edgeDirectSourceTypes[fiberCount] = sourceType;
			edgeDirectMultiplicities[fiberCount] = sourceAndEdgeMultiplicity;
			edgeTargets[fiberCount] = target;
			edgeMultiplicities[fiberCount] = 1L;
			// The running minimum and maximum target values feed the span test of the dense
			// breaker.
			long targetValue = ValueIds.getValue(target);
			minimumTargetValue = Math.min(minimumTargetValue, targetValue);
			maximumTargetValue = Math.max(maximumTargetValue, targetValue);
			fiberCount++;
		}

		void appendFibers(int sourceOrdinal, long[] targetIds, long[] multiplicities, int count) {
			appendFibers(sourceOrdinal, targetIds, multiplicities, count, null);
		}

		/**
		 * Capacity is checked for the whole batch up front because this variant never flushes;
		 * filtered fibers still count toward edgeFibers telemetry.
		 */
		void appendFibers(int sourceOrdinal, long[] targetIds, long[] multiplicities, int count,
				AtomicReference<Throwable> workerFailure) {
			if (!hasFiberCapacity(count)) {
				throw new IllegalStateException("linkage fiber morsel is full");
			}
			int pollTick = 0;
			for (int i = 0; i < count; i++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				int termKind = ValueIds.termKind(targetIds[i]);
				if (termKind == 1 || termKind == 3 || termKind == 4) {
					int idType = ValueIds.getIdType(targetIds[i]);
					if (uniformTargetIdType == EMPTY_TARGET_ID_TYPE) {
						uniformTargetIdType = idType;
					} else if (uniformTargetIdType != idType) {
						uniformTargetIdType = MIXED_TARGET_ID_TYPES;
					}
					edgeSources[fiberCount] = sourceOrdinal;
					edgeTargets[fiberCount] = targetIds[i];
					edgeMultiplicities[fiberCount] = multiplicities[i];
					long targetValue = ValueIds.getValue(targetIds[i]);
					minimumTargetValue = Math.min(minimumTargetValue, targetValue);
					maximumTargetValue = Math.max(maximumTargetValue, targetValue);
					fiberCount++;
				}
			}
			telemetry.edgeFibers += count;
			telemetry.peakMorselFibers = Math.max(telemetry.peakMorselFibers, fiberCount);
		}

		/**
		 * Sources are appended contiguously, so only the most recent one can be rolled back by
		 * resetting the value count to its start offset.
		 */
		void removeLastSourceIfEmpty(int sourceOrdinal) {
			if (sourceOrdinal != sourceCount - 1) {
				throw new IllegalStateException("only the last empty linkage source can be removed");
			}
			sourceTypeValueCount = sourceTypeOffsets[sourceOrdinal];
			sourceCount--;
		}

		void flush(NativeLmdbQuerySource.NativeAdjacency targetTypes, PairCountMap counters) {
			flush(targetTypes, counters, null);
		}

		/**
		 * An empty morsel is only cleared; otherwise the dense breaker is tried first and the
		 * radix path runs only when it declines.
		 */
		void flush(NativeLmdbQuerySource.NativeAdjacency targetTypes, PairCountMap counters,
				AtomicReference<Throwable> workerFailure) {
			if (fiberCount == 0) {
				clear();
				return;
			}
			if (tryDenseTargetBreaker(targetTypes, counters, workerFailure)) {
				telemetry.denseTargetBreakers++;
				clear();
				return;
			}
			// A failed dense attempt caused by a peer stop also returns false, so the failure is
			// checked before starting the radix work.
			if (workerFailure != null && workerFailure.get() != null) {
				return;
			}
			telemetry.radixTargetBreakers++;
			radixSortEdgeOrdinals(edgeTargets, fiberCount, uniformTargetIdType, sortedEdgeOrdinals,
					radixScratchOrdinals, radixCounts, workerFailure);
			if (workerFailure != null && workerFailure.get() != null) {
				return;
			}
			// Group the sorted edges by target, resolve all target type handles in one batch, then accumulate each
			// target group.
			int uniqueTargetCount = groupTargets(workerFailure);
			if (workerFailure != null && workerFailure.get() != null) {
				return;
			}
			targetTypes.findBatch(uniqueTargetIds, 0, uniqueTargetCount, uniqueTargetHandles, 0);
			telemetry.targetTypeBatchLookups++;
			telemetry.targetTypeLookups += uniqueTargetCount;
			telemetry.uniqueTargetsResolved += uniqueTargetCount;
			int pollTick = 0;
			for (int target = 0; target < uniqueTargetCount; target++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				long handle = uniqueTargetHandles[target];
				// A handle of -1 means the target has no type run and contributes nothing; any
				// other non-positive handle is treated as an error.
				if (handle == -1L) {
					continue;
				}
				if (handle <= 0L) {
					throw new IllegalStateException("complete outgoing type view declined target fiber");
				}
				targetScratch.read(targetTypes, handle, targetTypes.size(handle), telemetry);
				telemetry.targetTypeRunsDecoded++;
				// A target with exactly one type takes a single-type accumulation path; all others
				// go through the general group accumulation.
				if (targetScratch.size == 1) {
					accumulateSingleTargetTypeGroup(target, targetScratch.values[0],
							targetScratch.multiplicities[0], counters, workerFailure);
				} else {
					accumulateTargetGroup(target, counters, workerFailure);
				}
				if (workerFailure != null && workerFailure.get() != null) {
					return;
				}
			}
			clear();
		}

		private boolean tryDenseTargetBreaker(NativeLmdbQuerySource.NativeAdjacency targetTypes,
				PairCountMap counters, AtomicReference<Throwable> workerFailure) {
			// Requires all edges to share one id type and non-negative values, because ids are
			// rebuilt from the uniform id type plus a value offset.
			if (uniformTargetIdType < 0 || minimumTargetValue < 0L
					|| maximumTargetValue < minimumTargetValue) {
				return false;
			}
			long spanLong = maximumTargetValue - minimumTargetValue + 1L;
			// A span that is non-positive (max minus min overflowed), larger than the ordinal
			// table or above sixteen times the edge count is rejected; for example 1,000 edges
			// allow a span of at most 16,000.
			if (spanLong <= 0L || spanLong > denseTargetOrdinals.length || spanLong > (long) fiberCount * 16L) {
				return false;
			}
			int span = (int) spanLong;
			Arrays.fill(denseTargetOrdinals, 0, span, (char) 0);
			int uniqueTargetCount = 0;
			int pollTick = 0;
			for (int edge = 0; edge < fiberCount; edge++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return false;
				}
				int bit = (int) (ValueIds.getValue(edgeTargets[edge]) - minimumTargetValue);
				if (denseTargetOrdinals[bit] == 0) {
					denseTargetOrdinals[bit] = (char) 1;
					uniqueTargetCount++;
				}
			}
			// Rechecked against distinct targets; with a span of 4,001 and only 200 distinct
			// targets (limit 3,200) the dense path declines, leaving the counters untouched.
			if (spanLong > (long) uniqueTargetCount * 16L) {
				return false;
			}
			int target = 0;
			// Replaces each seen flag with the target's ordinal in ascending value order; ordinals
			// never exceed 65,535, so they fit in a char.
			for (int bit = 0; bit < span; bit++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return false;
				}
				if (denseTargetOrdinals[bit] != 0) {
					denseTargetOrdinals[bit] = (char) target;
					uniqueTargetIds[target++] = ValueIds.createId(uniformTargetIdType,
							minimumTargetValue + bit);
				}
			}
			targetTypes.findBatch(uniqueTargetIds, 0, uniqueTargetCount, uniqueTargetHandles, 0);
			telemetry.targetTypeBatchLookups++;
			telemetry.targetTypeLookups += uniqueTargetCount;
			telemetry.uniqueTargetsResolved += uniqueTargetCount;
			int targetTypeValueCount = 0;
			for (int ordinal = 0; ordinal < uniqueTargetCount; ordinal++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return false;
				}
				// Each target's types are copied into one contiguous slice; a target with handle
				// -1 keeps length 0 and adds no pairs.
				denseTargetTypeOffsets[ordinal] = targetTypeValueCount;
				denseTargetTypeLengths[ordinal] = 0;
				long handle = uniqueTargetHandles[ordinal];
				if (handle == -1L) {
					continue;
				}
				if (handle <= 0L) {
					throw new IllegalStateException("complete outgoing type view declined dense target");
				}
				targetScratch.read(targetTypes, handle, targetTypes.size(handle), telemetry);
				telemetry.targetTypeRunsDecoded++;
				ensureDenseTargetTypeCapacity(Math.addExact(targetTypeValueCount, targetScratch.size));
				System.arraycopy(targetScratch.values, 0, denseTargetTypeValues, targetTypeValueCount,
						targetScratch.size);
				System.arraycopy(targetScratch.multiplicities, 0, denseTargetTypeMultiplicities,
						targetTypeValueCount, targetScratch.size);
				denseTargetTypeLengths[ordinal] = targetScratch.size;
				targetTypeValueCount += targetScratch.size;
			}
			// The counters are touched only after every target type has been resolved, so an
			// earlier return of false leaves them unchanged.
			accumulateDenseTargets(counters, workerFailure);
			return true;
		}
	}

}
