package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

// Turns a kernel description into Java source text: a fixed template for type-matrix kernels, or a
// generic emission otherwise.
@Experimental
final class LmdbNativeKernelEmitter {

	private LmdbNativeKernelEmitter() {
	}

	static String emit(LmdbNativeKernelIr.Kernel kernel) {
		if (kernel.terminal instanceof LmdbNativeKernelIr.TypeMatrixAggregate typeMatrix) {
			return emitTypeMatrix(kernel, typeMatrix);
		}
		return new Emission(kernel).render();
	}

	/**
	 * The generated kernel walks source-type ordinals in windows of TYPE_ROOT_MORSEL. For each
	 * window it collapses each subject's type run into (type, count) pairs, then scans each
	 * predicate adjacency only between the window's first subject and the key at windowTo.
	 * Subjects are matched against edge roots by a merge, so both sides must be in ascending
	 * unsigned key order, or matches are skipped.
	 */
	private static String emitTypeMatrix(LmdbNativeKernelIr.Kernel kernel,
			LmdbNativeKernelIr.TypeMatrixAggregate terminal) {
		// Only the part after the last dot is used, because the template fixes the package. A name
		// with no dot gives -1 from lastIndexOf and is kept whole.
		String simpleName = kernel.className().substring(kernel.className().lastIndexOf('.') + 1);
		// The placeholders are filled in this order: class simple name, LINKAGE flag, index into
		// context.typeMatrices, row stride, number of count columns, and whether the subject type
		// is the left key. Each row is left key, right key, then outputCount copies of one count,
		// so stride must be at least 2 + outputCount or rows overwrite each other.
		return """
				package org.eclipse.rdf4j.sail.lmdb.gen;

				import org.eclipse.rdf4j.sail.lmdb.ValueIds;
				import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
				import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
				import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
				import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
				import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
				import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.TypeMatrixContext;
				import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.TypeMatrixTargetBatch;

				public final class %s implements JaninoKernel {
				    private static final int TYPE_ROOT_MORSEL = 8192;
				    private static final int EDGE_BATCH = 256;
				    private static final boolean LINKAGE = %s;
				    private TypeMatrixContext matrix;
				    private KernelCancellation cancellation;
				    private KernelRuntime.LongPairCounts counts;
				    private final long[] subjects = new long[TYPE_ROOT_MORSEL];
				    private final int[] typeOffsets = new int[TYPE_ROOT_MORSEL];
				    private final int[] typeLengths = new int[TYPE_ROOT_MORSEL];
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
				    private int emitted;
				    private boolean ran;

				    public void bind(KernelContext context) {
				        matrix = context.typeMatrices[%d];
				        cancellation = context.cancellation;
				        if (!context.typeMatrixAccumulation || counts == null) {
				            counts = new KernelRuntime.LongPairCounts(Math.max(16, matrix.predicateIds.length * 8));
				            emitted = 0;
				        }
				        ran = false; pollTick = 0; targetBatch.clear();
				    }

				    public int fill(long[] rowBuffer, int maxRows) {
				        if (!ran) runBound();
				        int rows = 0;
				        while (rows < maxRows && emitted < counts.size()) {
				            int offset = rows * %d;
				            rowBuffer[offset] = counts.leftAt(emitted);
				            rowBuffer[offset + 1] = counts.rightAt(emitted);
				            long count = counts.countAt(emitted++);
				            for (int output = 0; output < %d; output++) rowBuffer[offset + 2 + output] = count;
				            rows++;
				        }
				        return rows;
				    }

				    public void runBound() {
				        if (ran) throw new IllegalStateException("bound type-matrix morsel already ran");
				        runMatrix();
				        ran = true;
				    }

				    private void runMatrix() {
				        long sourceCount = matrix.sourceTypes.keyCount();
				        long to = matrix.sourceToOrdinal < 0L ? sourceCount : matrix.sourceToOrdinal;
				        for (long from = matrix.sourceFromOrdinal; from < to; from += TYPE_ROOT_MORSEL) {
				            long windowTo = Math.min(to, from + TYPE_ROOT_MORSEL);
				            NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor typeRoots = matrix.sourceTypes.openKeyRunCursor(from, windowTo);
				            try { readTypeWindow(typeRoots); } finally { if (typeRoots != null) typeRoots.close(); }
				            if (subjectCount == 0) continue;
				            long firstSubject = subjects[0];
				            boolean hasUpperBound = windowTo < sourceCount;
				            long upperSubject = hasUpperBound ? matrix.sourceTypes.keyAt(windowTo) : 0L;
				            for (int predicateIndex = 0; predicateIndex < matrix.edges.length; predicateIndex++) {
				                KernelRuntime.checkCancelled(cancellation);
				                NativeLmdbQuerySource.NativeAdjacency edge = matrix.edges[predicateIndex];
				                long edgeFrom = edge.lowerBoundKeyOrdinal(firstSubject);
				                long edgeTo = hasUpperBound ? edge.lowerBoundKeyOrdinal(upperSubject) : edge.keyCount();
				                NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor roots = edge.openKeyRunCursor(edgeFrom, edgeTo);
				                try {
				                    if (LINKAGE) scanLinkage(roots); else scanUsage(roots, matrix.predicateIds[predicateIndex]);
				                } finally { if (roots != null) roots.close(); }
				            }
				        }
				        if (LINKAGE && matrix.targetTypeLabels == null) flushTargetBatch();
				    }

				    private void readTypeWindow(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor roots) {
				        subjectCount = 0; typeCount = 0;
				        while (roots.advance()) {
				            subjects[subjectCount] = roots.key();
				            typeOffsets[subjectCount] = typeCount;
				            long runSize = roots.runSize();
				            for (long offset = 0L; offset < runSize;) {
				                long type = roots.neighborAt(offset);
				                long end = offset + 1L;
				                while (end < runSize && roots.neighborAt(end) == type) end++;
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
				        int copied;
				        while ((copied = roots.fillRootCounts(edgeRoots, 0, edgeMultiplicities, 0, EDGE_BATCH)) > 0) {
				            checkCancelled();
				            for (int edgeIndex = 0; edgeIndex < copied && subjectIndex < subjectCount; edgeIndex++) {
				                long edgeRoot = edgeRoots[edgeIndex];
				                while (subjectIndex < subjectCount && Long.compareUnsigned(subjects[subjectIndex], edgeRoot) < 0) subjectIndex++;
				                if (subjectIndex == subjectCount) return;
				                if (subjects[subjectIndex] != edgeRoot) continue;
				                int typeEnd = typeOffsets[subjectIndex] + typeLengths[subjectIndex];
				                for (int type = typeOffsets[subjectIndex]; type < typeEnd; type++) {
				                    add(sourceTypeIds[type], predicate, Math.multiplyExact(sourceTypeCounts[type], edgeMultiplicities[edgeIndex]));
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
				            while (subjectIndex < subjectCount && Long.compareUnsigned(subjects[subjectIndex], edgeRoot) < 0) subjectIndex++;
				            if (subjectIndex == subjectCount) return;
				            if (subjects[subjectIndex] != edgeRoot) continue;
				            int typeOffset = typeOffsets[subjectIndex];
				            int sourceTypes = typeLengths[subjectIndex++];
				            do {
				                int fiberCount = roots.fillFibers(fibers, false);
				                if (fiberCount == 0) break;
				                if (matrix.targetTypeLabels != null) {
				                    for (int fiber = 0; fiber < fiberCount; fiber++) {
				                        long target = fibers.neighborIds()[fiber];
				                        if (!resourceId(target)) continue;
				                        if (!matrix.targetTypeLabels.borrowLabels(target, targetTypeSlice)) throw new IllegalStateException("target type synopsis declined a visible root");
				                        accumulateTargetTypes(typeOffset, sourceTypes, fibers.contextMultiplicities()[fiber], targetTypeSlice.values(), targetTypeSlice.offset(), targetTypeSlice.length());
				                    }
				                    continue;
				                }
				                for (int fiber = 0; fiber < fiberCount; fiber++) {
				                    long target = fibers.neighborIds()[fiber];
				                    if (!resourceId(target)) continue;
				                    long edgeMultiplicity = fibers.contextMultiplicities()[fiber];
				                    int sourceTypeEnd = typeOffset + sourceTypes;
				                    for (int sourceType = typeOffset; sourceType < sourceTypeEnd; sourceType++) {
				                        long sourceMultiplicity = Math.multiplyExact(sourceTypeCounts[sourceType], edgeMultiplicity);
				                        if (!targetBatch.append(sourceTypeIds[sourceType], sourceMultiplicity, target)) {
				                            flushTargetBatch();
				                            if (!targetBatch.append(sourceTypeIds[sourceType], sourceMultiplicity, target)) throw new IllegalStateException("empty target batch declined one edge");
				                        }
				                    }
				                }
				            } while (fibers.nextRunOffset() < roots.runSize());
				        }
				    }

				    private void flushTargetBatch() {
				        int groups = targetBatch.prepare(matrix.targetTypes);
				        for (int group = 0; group < groups; group++) {
				            checkCancelled();
				            long handle = targetBatch.targetHandle(group);
				            if (handle <= 0L) continue;
				            long targetSize = matrix.targetTypes.size(handle);
				            for (long offset = 0L; offset < targetSize;) {
				                long targetType = matrix.targetTypes.neighborAt(handle, offset);
				                long end = offset + 1L;
				                while (end < targetSize && matrix.targetTypes.neighborAt(handle, end) == targetType) end++;
				                long targetMultiplicity = end - offset;
				                for (int sorted = targetBatch.groupStart(group); sorted < targetBatch.groupEnd(group); sorted++) {
				                    int edge = targetBatch.edgeOrdinal(sorted);
				                    add(targetBatch.sourceType(edge), targetType, Math.multiplyExact(targetBatch.sourceMultiplicity(edge), targetMultiplicity));
				                }
				                offset = end;
				            }
				        }
				        targetBatch.clear();
				    }

				    private static boolean resourceId(long id) {
				        int kind = ValueIds.termKind(id);
				        return kind == ValueIds.TERM_KIND_IRI || kind == ValueIds.TERM_KIND_BNODE || kind == ValueIds.TERM_KIND_TRIPLE;
				    }

				    private void accumulateTargetTypes(int sourceTypeOffset, int sourceTypes, long edgeMultiplicity, long[] targetValues, int targetOffset, int targetLength) {
				        int targetEnd = targetOffset + targetLength;
				        for (int offset = targetOffset; offset < targetEnd;) {
				            long targetType = targetValues[offset];
				            int end = offset + 1;
				            while (end < targetEnd && targetValues[end] == targetType) end++;
				            long targetMultiplicity = end - offset;
				            int sourceTypeEnd = sourceTypeOffset + sourceTypes;
				            for (int sourceType = sourceTypeOffset; sourceType < sourceTypeEnd; sourceType++) {
				                long multiplicity = Math.multiplyExact(sourceTypeCounts[sourceType], edgeMultiplicity);
				                multiplicity = Math.multiplyExact(multiplicity, targetMultiplicity);
				                add(sourceTypeIds[sourceType], targetType, multiplicity);
				            }
				            offset = end;
				        }
				    }

				    private void accumulateTargetTypes(int sourceTypeOffset, int sourceTypes, long edgeMultiplicity, long targetHandle) {
				        long targetSize = matrix.targetTypes.size(targetHandle);
				        for (long offset = 0L; offset < targetSize;) {
				            long targetType = matrix.targetTypes.neighborAt(targetHandle, offset);
				            long end = offset + 1L;
				            while (end < targetSize && matrix.targetTypes.neighborAt(targetHandle, end) == targetType) end++;
				            long targetMultiplicity = end - offset;
				            int sourceTypeEnd = sourceTypeOffset + sourceTypes;
				            for (int sourceType = sourceTypeOffset; sourceType < sourceTypeEnd; sourceType++) {
				                long multiplicity = Math.multiplyExact(sourceTypeCounts[sourceType], edgeMultiplicity);
				                multiplicity = Math.multiplyExact(multiplicity, targetMultiplicity);
				                add(sourceTypeIds[sourceType], targetType, multiplicity);
				            }
				            offset = end;
				        }
				    }

				    private void add(long subjectType, long second, long count) {
				        if (%s) counts.add(subjectType, second, count); else counts.add(second, subjectType, count);
				    }

				    private void checkCancelled() {
				        if ((++pollTick & 1023) == 0) KernelRuntime.checkCancelled(cancellation);
				    }

				    private void ensureSourceCapacity(int capacity) {
				        if (capacity <= sourceTypeIds.length) return;
				        int next = sourceTypeIds.length;
				        while (next < capacity) next = Math.multiplyExact(next, 2);
				        sourceTypeIds = java.util.Arrays.copyOf(sourceTypeIds, next);
				        sourceTypeCounts = java.util.Arrays.copyOf(sourceTypeCounts, next);
				    }
				}
				""".formatted(simpleName, terminal.linkage, terminal.view, terminal.stride(),
				terminal.outputCount, terminal.subjectTypeKeyPosition == 0);
	}

	/**
	 * One instance is created per emit call, so every id counter below starts at 0 for each kernel
	 * and grows in registration order.
	 */
	private static final class Emission {
		private final LmdbNativeKernelIr.Kernel kernel;
		private final int stride;
		private final List<String> methods = new ArrayList<>();
		private final List<String> expansionCursorTypes = new ArrayList<>();
		private int nextPipelineId;
		private int nextCleanupMethodId;
		private int synchronousPipelineDepth;
		private int nextStateId;
		private final BitSet tailmostStateIds = new BitSet();
		private int nextLeftGroupId;
		private final List<int[]> leftGroupRestoreColumns = new ArrayList<>();
		private final List<LmdbNativeKernelIr.LexicalFrameLeftJoin> lexicalFrames = new ArrayList<>();
		private int nextPredicateEnumId;
		private int nextKeyRunCursorId;
		/**
		 * Maps like this key on node identity, not equality, so two structurally equal nodes at
		 * different places in the plan get separate ids.
		 */
		private final IdentityHashMap<LmdbNativeKernelIr.Node, Integer> keyRunCursorIds = new IdentityHashMap<>();
		private int nextBoundRunCursorId;
		private final IdentityHashMap<LmdbNativeKernelIr.Node, Integer> boundRunCursorIds = new IdentityHashMap<>();
		private final List<LmdbNativeKernelIr.Node> boundRunCursorNodes = new ArrayList<>();
		private final IdentityHashMap<LmdbNativeKernelIr.FilterInConstants, Integer> sipFilterSiteIds
				= new IdentityHashMap<>();
		private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
		private final IdentityHashMap<LmdbNativeKernelIr.EnumerateDomain, Integer> sipDrivenSiteIds
				= new IdentityHashMap<>();
		private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
		private final IdentityHashMap<LmdbNativeKernelIr.EnumerateAdjKeys, Integer> implicitSipDrivenSiteIds
				= new IdentityHashMap<>();
		private final List<LmdbNativeKernelIr.EnumerateAdjKeys> implicitSipDrivenSites = new ArrayList<>();
		private final IdentityHashMap<LmdbNativeKernelIr.Node, Integer> sipBatchProbeSiteIds
				= new IdentityHashMap<>();
		private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();
		private final IdentityHashMap<LmdbNativeKernelIr.Node, Integer> runtimeFilterSiteIds
				= new IdentityHashMap<>();
		private final List<LmdbNativeKernelIr.Node> runtimeFilterSites = new ArrayList<>();
		private final List<ProjectionSite> projectionSites = new ArrayList<>();
		private final IdentityHashMap<LmdbNativeKernelIr.FilterValue, Integer> valueFilterMethodIds
				= new IdentityHashMap<>();
		private final List<LmdbNativeKernelIr.FilterValue> valueFilterMethods = new ArrayList<>();
		private final IdentityHashMap<LmdbNativeKernelIr.Aggregate, Boolean> marginalResolvers
				= new IdentityHashMap<>();
		private int nextProjectionMarginalId;
		private ProjectionSite activeProjectionSite;
		private FlatRootExists flatRootExistsShape;
		private static final int KEY_CHUNK = 256;

		private static final class FlatRootExists {
			final LmdbNativeKernelIr.EnumerateAdjKeys root;
			final LmdbNativeKernelIr.Exists exists;

			FlatRootExists(LmdbNativeKernelIr.EnumerateAdjKeys root, LmdbNativeKernelIr.Exists exists) {
				this.root = root;
				this.exists = exists;
			}
		}

		private static final class ProjectionSite {
			final int id;
			final LmdbNativeProducerSchedule schedule;
			final List<String> programs;

			ProjectionSite(int id, LmdbNativeProducerSchedule schedule) {
				this.id = id;
				this.schedule = schedule;
				programs = new ArrayList<>();
			}
		}

		/**
		 * Only Probe, ProbeVariable and EnumeratePredicates producers qualify. Any other producer,
		 * or a null one, gives false.
		 */
		private static boolean reusableProjection(LmdbNativeProducerSchedule schedule) {
			LmdbNativeKernelIr.Node producer = schedule.producer;
			return producer instanceof LmdbNativeKernelIr.Probe
					|| producer instanceof LmdbNativeKernelIr.ProbeVariable
					|| producer instanceof LmdbNativeKernelIr.EnumeratePredicates;
		}

		/**
		 * Filters without a page proof are left out. The order is first appearance across
		 * programs, and a filter reached from two programs is kept once because seen is
		 * identity-based.
		 */
		private static List<LmdbNativeKernelIr.FilterValue> projectionProofs(LmdbNativeProducerSchedule schedule) {
			List<LmdbNativeKernelIr.FilterValue> result = new ArrayList<>();
			IdentityHashMap<LmdbNativeKernelIr.FilterValue, Boolean> seen = new IdentityHashMap<>();
			for (List<LmdbNativeKernelIr.Node> program : schedule.programs) {
				for (LmdbNativeKernelIr.Node node : program) {
					if (node instanceof LmdbNativeKernelIr.FilterValue filter && filter.pageProof != null
							&& seen.put(filter, Boolean.TRUE) == null) {
						result.add(filter);
					}
				}
			}
			return result;
		}

		/**
		 * The proof list is rebuilt on every call, so the index always matches a position in
		 * projectionProofs for the same schedule. The result is -1 when the filter is absent or
		 * carries no page proof.
		 */
		private static int projectionProofIndex(LmdbNativeProducerSchedule schedule,
				LmdbNativeKernelIr.FilterValue filter) {
			List<LmdbNativeKernelIr.FilterValue> proofs = projectionProofs(schedule);
			for (int i = 0; i < proofs.size(); i++) {
				if (proofs.get(i) == filter) {
					return i;
				}
			}
			return -1;
		}

		// Collects the value filters only when every one of them carries a page proof and is an early
		// physical filter; otherwise the result is empty.
		private static List<LmdbNativeKernelIr.FilterValue> projectionEarlyProofs(
				LmdbNativeProducerSchedule schedule) {
			List<LmdbNativeKernelIr.FilterValue> result = new ArrayList<>();
			for (List<LmdbNativeKernelIr.Node> program : schedule.programs) {
				for (LmdbNativeKernelIr.Node node : program) {
					if (!(node instanceof LmdbNativeKernelIr.FilterValue filter)) {
						continue;
					}
					if (filter.pageProof == null || !earlyPhysicalFilter(schedule, filter)) {
						return List.of();
					}
					// Unlike projectionProofs, there is no identity de-duplication here, so a
					// filter present in two programs is added twice. A schedule with no value
					// filters also yields an empty list, so callers cannot tell that case apart
					// from a rejection.
					result.add(filter);
				}
			}
			return result;
		}

		// True when the filter has operands and each is of kind 2 referring to the root or predicate column.
		private static boolean earlyPhysicalFilter(LmdbNativeProducerSchedule schedule,
				LmdbNativeKernelIr.FilterValue filter) {
			int root = schedule.layout.rootCol();
			int predicate = schedule.layout.predicateCol();
			boolean hasPhysicalOperand = false;
			for (LmdbNativeKernelIr.Operand argument : filter.args) {
				// && binds tighter than ||, so an operand is rejected when its kind is not 2, or
				// when it is kind 2 but its index matches neither the root nor the predicate
				// column.
				if (argument.kind != 2
						|| argument.index != root && argument.index != predicate) {
					return false;
				}
				hasPhysicalOperand = true;
			}
			return hasPhysicalOperand;
		}

		/**
		 * The array is cloned so later writes by the caller do not change the stored restore
		 * columns. The returned id equals its position in leftGroupRestoreColumns as long as
		 * entries are added only here.
		 */
		private int registerLeftGroup(int[] restoreColumns) {
			int id = nextLeftGroupId++;
			leftGroupRestoreColumns.add(restoreColumns.clone());
			return id;
		}

	}
}
