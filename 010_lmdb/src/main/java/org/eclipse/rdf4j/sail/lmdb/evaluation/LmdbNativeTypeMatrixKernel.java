/*
 * Counts pairs of types in an LMDB adjacency store and streams each pair with its count as output
 * rows. bind selects one type-matrix view and resets the run state, fill runs the scan once and
 * then pages out the counted pairs, and runBound may be called directly but only once per bind.
 * The scan walks source-type keys in windows of 8192 subjects, collapses each subject's types into
 * (type, count) runs, then merge-joins the window against every predicate's edge keys. In usage
 * mode a pair is (source type, predicate); in linkage mode it is (source type, target type), with
 * target types read either from a label synopsis or, batched, from the target-type store.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.TypeMatrixContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.TypeMatrixTargetBatch;

final class LmdbNativeTypeMatrixKernel implements JaninoKernel {
	/**
	 * Number of source-type key ordinals read per window; it also sizes the per-subject arrays,
	 * which a window fills at most once per key it spans.
	 */
	private static final int TYPE_ROOT_MORSEL = 8192;

	/**
	 * Size of the edge-root and multiplicity buffers and of the fiber batch.
	 */
	private static final int EDGE_BATCH = 256;

	private final int view;
	/**
	 * True selects the source-type to target-type scan; false counts source types per predicate.
	 */
	private final boolean linkage;
	/**
	 * 0 puts the subject type on the left of each emitted pair, any other value puts it on the
	 * right.
	 */
	private final int subjectPosition;
	/**
	 * How many output columns repeat the pair's count in each row.
	 */
	private final int outputCount;

	private TypeMatrixContext matrix;
	private KernelCancellation cancellation;
	/**
	 * Accumulated (left, right) to count table; it survives a rebind only when the context asks
	 * for accumulation.
	 */
	private KernelRuntime.LongPairCounts counts;
	private final long[] subjects = new long[TYPE_ROOT_MORSEL];
	/**
	 * typeOffsets and typeLengths give, per subject in the window, its slice of sourceTypeIds and
	 * sourceTypeCounts.
	 */
	private final int[] typeOffsets = new int[TYPE_ROOT_MORSEL];
	private final int[] typeLengths = new int[TYPE_ROOT_MORSEL];
	/**
	 * Flat per-window list of each subject's type runs; grown by ensureSourceCapacity, so these
	 * two arrays are not final.
	 */
	private long[] sourceTypeIds = new long[TYPE_ROOT_MORSEL];
	private long[] sourceTypeCounts = new long[TYPE_ROOT_MORSEL];
	private final long[] edgeRoots = new long[EDGE_BATCH];
	private final long[] edgeMultiplicities = new long[EDGE_BATCH];
	private final NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(EDGE_BATCH);
	private final NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice = new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice();
	private final TypeMatrixTargetBatch targetBatch = new TypeMatrixTargetBatch();
	private int subjectCount;
	private int typeCount;
	private int pollTick;
	/**
	 * Index of the next counts entry that fill will emit.
	 */
	private int emitted;
	private boolean ran;

	LmdbNativeTypeMatrixKernel(LmdbNativeKernelIr.TypeMatrixAggregate terminal) {
		view = terminal.view;
		linkage = terminal.linkage;
		subjectPosition = terminal.subjectTypeKeyPosition;
		outputCount = terminal.outputCount;
	}

	@Override
	public void bind(KernelContext context) {
		matrix = context.typeMatrices[view];
		cancellation = context.cancellation;
		// A fresh table is made unless accumulation is requested and one already exists, and
		// emitted is kept with it; the initial capacity is 8 per predicate with a floor of 16, so
		// 3 predicates give 24.
		if (!context.typeMatrixAccumulation || counts == null) {
			counts = new KernelRuntime.LongPairCounts(Math.max(16, matrix.predicateIds.length * 8));
			emitted = 0;
		}
		ran = false;
		pollTick = 0;
		targetBatch.clear();
	}

	@Override
	public int fill(long[] rowBuffer, int maxRows) {
		if (!ran) {
			runBound();
		}
		// Each row is left id, right id, then the count repeated outputCount times; with
		// outputCount 2 the stride is 4, so row 3 starts at index 12. A return of 0 means every
		// pair has been emitted.
		int stride = 2 + outputCount;
		int rows = 0;
		while (rows < maxRows && emitted < counts.size()) {
			int offset = rows * stride;
			rowBuffer[offset] = counts.leftAt(emitted);
			rowBuffer[offset + 1] = counts.rightAt(emitted);
			long count = counts.countAt(emitted++);
			for (int output = 0; output < outputCount; output++) {
				rowBuffer[offset + 2 + output] = count;
			}
			rows++;
		}
		return rows;
	}

	@Override
	public void runBound() {
		if (ran) {
			throw new IllegalStateException("bound type-matrix morsel already ran");
		}
		runMatrix();
		ran = true;
	}

	private void runMatrix() {
		long sourceCount = matrix.sourceTypes.keyCount();
		// A negative sourceToOrdinal means scan to the last source-type key.
		long to = matrix.sourceToOrdinal < 0L ? sourceCount : matrix.sourceToOrdinal;
		for (long from = matrix.sourceFromOrdinal; from < to; from += TYPE_ROOT_MORSEL) {
			long windowTo = Math.min(to, from + TYPE_ROOT_MORSEL);
			try (var typeRoots = matrix.sourceTypes.openKeyRunCursor(from, windowTo)) {
				readTypeWindow(typeRoots);
			}
			if (subjectCount == 0) {
				continue;
			}
			long firstSubject = subjects[0];
			// The first key after the window bounds the edge ranges; the last window has none, so
			// its edges run to their end.
			boolean hasUpperBound = windowTo < sourceCount;
			long upperSubject = hasUpperBound ? matrix.sourceTypes.keyAt(windowTo) : 0L;
			for (int predicateIndex = 0; predicateIndex < matrix.edges.length; predicateIndex++) {
				KernelRuntime.checkCancelled(cancellation);
				NativeLmdbQuerySource.NativeAdjacency edge = matrix.edges[predicateIndex];
				// Each edge is scanned only over keys from the first subject up to the next
				// window's first key, the only keys that can match this window.
				long edgeFrom = edge.lowerBoundKeyOrdinal(firstSubject);
				long edgeTo = hasUpperBound ? edge.lowerBoundKeyOrdinal(upperSubject) : edge.keyCount();
				try (var roots = edge.openKeyRunCursor(edgeFrom, edgeTo)) {
					if (linkage) {
						scanLinkage(roots);
					} else {
						scanUsage(roots, matrix.predicateIds[predicateIndex]);
					}
				}
			}
		}
		// With labels, linkage counts are added directly; on the batched path edges still pending
		// after the last window are counted only by this flush.
		if (linkage && matrix.targetTypeLabels == null) {
			flushTargetBatch();
		}
	}

	private void readTypeWindow(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor roots) {
		subjectCount = 0;
		typeCount = 0;
		while (roots.advance()) {
			subjects[subjectCount] = roots.key();
			typeOffsets[subjectCount] = typeCount;
			long runSize = roots.runSize();
			long offset = 0L;
			// Equal neighbours are merged only when adjacent: neighbours 5,5,9 give runs (5,2) and
			// (9,1).
			while (offset < runSize) {
				long type = roots.neighborAt(offset);
				long end = offset + 1L;
				while (end < runSize && roots.neighborAt(end) == type) {
					end++;
				}
				ensureSourceCapacity(typeCount + 1);
				sourceTypeIds[typeCount] = type;
				sourceTypeCounts[typeCount++] = end - offset;
				offset = end;
			}
			typeLengths[subjectCount] = typeCount - typeOffsets[subjectCount];
			subjectCount++;
		}
	}

	private void scanUsage(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor roots, long predicate) {
		int subjectIndex = 0;
		// fillRootCounts copies up to EDGE_BATCH roots with their multiplicities; a return of 0
		// ends the scan.
		for (int copied; (copied = roots.fillRootCounts(edgeRoots, 0, edgeMultiplicities, 0, EDGE_BATCH)) > 0; ) {
			checkCancelled();
			// Merge join of window subjects and edge roots, compared as unsigned longs;
			// subjectIndex only moves forward across batches, and once every subject is passed the
			// remaining edge keys are skipped.
			for (int edgeIndex = 0; edgeIndex < copied && subjectIndex < subjectCount; edgeIndex++) {
				long edgeRoot = edgeRoots[edgeIndex];
				while (subjectIndex < subjectCount && Long.compareUnsigned(subjects[subjectIndex], edgeRoot) < 0) {
					subjectIndex++;
				}
				if (subjectIndex == subjectCount) {
					return;
				}
				if (subjects[subjectIndex] != edgeRoot) {
					continue;
				}
				int typeEnd = typeOffsets[subjectIndex] + typeLengths[subjectIndex];
				for (int type = typeOffsets[subjectIndex]; type < typeEnd; type++) {
					// Example: a type run of count 2 and an edge multiplicity of 3 add 6 to (type,
					// predicate); multiplyExact throws ArithmeticException on overflow.
					add(sourceTypeIds[type], predicate,
							Math.multiplyExact(sourceTypeCounts[type], edgeMultiplicities[edgeIndex]));
				}
				subjectIndex++;
			}
		}
	}

	private void scanLinkage(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor roots) {
		int subjectIndex = 0;
		while (roots.advance()) {
			checkCancelled();
			long edgeRoot = roots.key();
			while (subjectIndex < subjectCount && Long.compareUnsigned(subjects[subjectIndex], edgeRoot) < 0) {
				subjectIndex++;
			}
			if (subjectIndex == subjectCount) {
				return;
			}
			if (subjects[subjectIndex] != edgeRoot) {
				continue;
			}
			int typeOffset = typeOffsets[subjectIndex];
			// subjectIndex moves past the match here, so the next cursor key starts from the
			// following subject.
			int sourceTypes = typeLengths[subjectIndex++];
			while (true) {
				// Fibers of the current root are read in batches until one comes back empty or the
				// batch reaches the end of the run.
				int fiberCount = roots.fillFibers(fibers, false);
				if (fiberCount == 0) {
					break;
				}
				if (matrix.targetTypeLabels != null) {
					for (int fiber = 0; fiber < fiberCount; fiber++) {
						long target = fibers.neighborIds()[fiber];
						if (resourceId(target)) {
							// targetTypeSlice is reused for every target, so its values are
							// consumed before the next borrowLabels call refills it.
							if (!matrix.targetTypeLabels.borrowLabels(target, targetTypeSlice)) {
								throw new IllegalStateException("target type synopsis declined a visible root");
							}
							accumulateTargetTypes(typeOffset, sourceTypes, fibers.contextMultiplicities()[fiber],
									targetTypeSlice.values(), targetTypeSlice.offset(), targetTypeSlice.length());
						}
					}
				} else {
					for (int fiber = 0; fiber < fiberCount; fiber++) {
						long target = fibers.neighborIds()[fiber];
						if (resourceId(target)) {
							long edgeMultiplicity = fibers.contextMultiplicities()[fiber];
							int sourceTypeEnd = typeOffset + sourceTypes;
							for (int sourceType = typeOffset; sourceType < sourceTypeEnd; sourceType++) {
								long sourceMultiplicity = Math.multiplyExact(sourceTypeCounts[sourceType],
										edgeMultiplicity);
								// When the batch is full it is flushed and the append retried
								// once; an empty batch refusing one entry is treated as an error.
								if (!targetBatch.append(sourceTypeIds[sourceType], sourceMultiplicity, target)) {
									flushTargetBatch();
									if (!targetBatch.append(sourceTypeIds[sourceType], sourceMultiplicity, target)) {
										throw new IllegalStateException("empty target batch declined one edge");
									}
								}
							}
						}
					}
				}
				if (fibers.nextRunOffset() >= roots.runSize()) {
					break;
				}
			}
		}
	}

	private void flushTargetBatch() {
		// prepare groups the pending edges by target and returns the group count; a handle of 0 or
		// less adds nothing for that group.
		int groups = targetBatch.prepare(matrix.targetTypes);
		for (int group = 0; group < groups; group++) {
			checkCancelled();
			long handle = targetBatch.targetHandle(group);
			if (handle > 0L) {
				long targetSize = matrix.targetTypes.size(handle);
				long offset = 0L;
				while (offset < targetSize) {
					long targetType = matrix.targetTypes.neighborAt(handle, offset);
					long end = offset + 1L;
					while (end < targetSize && matrix.targetTypes.neighborAt(handle, end) == targetType) {
						end++;
					}
					// Example: a target with types 7,7,8 and an edge of source multiplicity 3 add
					// 6 to (source, 7) and 3 to (source, 8).
					long targetMultiplicity = end - offset;
					for (int sorted = targetBatch.groupStart(group); sorted < targetBatch.groupEnd(group); sorted++) {
						int edge = targetBatch.edgeOrdinal(sorted);
						add(targetBatch.sourceType(edge), targetType,
								Math.multiplyExact(targetBatch.sourceMultiplicity(edge), targetMultiplicity));
					}
					offset = end;
				}
			}
		}
		targetBatch.clear();
	}

	/**
	 * Only ids whose term kind is 1, 3 or 4 are followed as link targets; any other target is
	 * skipped.
	 */
	private static boolean resourceId(long id) {
		int kind = ValueIds.termKind(id);
		return kind == 1 || kind == 3 || kind == 4;
	}

	private void accumulateTargetTypes(int sourceTypeOffset, int sourceTypes, long edgeMultiplicity,
			long[] targetValues, int targetOffset, int targetLength) {
		// Each run of equal adjacent target types counts once: with source count 2, edge
		// multiplicity 1 and target types 4,4, the pair (source, 4) gains 4.
		int targetEnd = targetOffset + targetLength;
		int offset = targetOffset;
		while (offset < targetEnd) {
			long type = targetValues[offset];
			int end = offset + 1;
			while (end < targetEnd && targetValues[end] == type) {
				end++;
			}
			long targetMultiplicity = end - offset;
			int sourceTypeEnd = sourceTypeOffset + sourceTypes;
			for (int sourceType = sourceTypeOffset; sourceType < sourceTypeEnd; sourceType++) {
				long multiplicity = Math.multiplyExact(sourceTypeCounts[sourceType], edgeMultiplicity);
				multiplicity = Math.multiplyExact(multiplicity, targetMultiplicity);
				add(sourceTypeIds[sourceType], type, multiplicity);
			}
			offset = end;
		}
	}

	/**
	 * Same product as the array overload, reading the target types from matrix.targetTypes by
	 * handle.
	 */
	private void accumulateTargetTypes(int sourceTypeOffset, int sourceTypes, long edgeMultiplicity,
			long targetHandle) {
		long targetSize = matrix.targetTypes.size(targetHandle);
		long offset = 0L;
		while (offset < targetSize) {
			long type = matrix.targetTypes.neighborAt(targetHandle, offset);
			long end = offset + 1L;
			while (end < targetSize && matrix.targetTypes.neighborAt(targetHandle, end) == type) {
				end++;
			}
			long targetMultiplicity = end - offset;
			int sourceTypeEnd = sourceTypeOffset + sourceTypes;
			for (int sourceType = sourceTypeOffset; sourceType < sourceTypeEnd; sourceType++) {
				long multiplicity = Math.multiplyExact(sourceTypeCounts[sourceType], edgeMultiplicity);
				multiplicity = Math.multiplyExact(multiplicity, targetMultiplicity);
				add(sourceTypeIds[sourceType], type, multiplicity);
			}
			offset = end;
		}
	}

	// Polls for cancellation only once every 1024 calls.
	private void checkCancelled() {
		// pollTick is reset by bind, so the first poll in a run happens on the 1024th call.
		if ((++pollTick & 1023) == 0) {
			KernelRuntime.checkCancelled(cancellation);
		}
	}

	// Orders the pair according to the key position of the subject type.
	private void add(long subjectType, long second, long count) {
		if (subjectPosition == 0) {
			counts.add(subjectType, second, count);
		} else {
			counts.add(second, subjectType, count);
		}
	}

	private void ensureSourceCapacity(int capacity) {
		if (capacity <= sourceTypeIds.length) {
			return;
		}
		// Doubles from the current length until it fits, so needing 8193 slots from 8192 gives
		// 16384; both arrays stay the same length, and multiplyExact throws rather than wrapping.
		int next = sourceTypeIds.length;
		while (next < capacity) {
			next = Math.multiplyExact(next, 2);
		}
		sourceTypeIds = Arrays.copyOf(sourceTypeIds, next);
		sourceTypeCounts = Arrays.copyOf(sourceTypeCounts, next);
	}
}
