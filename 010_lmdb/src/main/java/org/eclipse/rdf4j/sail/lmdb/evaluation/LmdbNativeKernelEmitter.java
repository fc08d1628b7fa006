package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateAdjKeys;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterCompareId;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterDateCompare;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterEntryCompatible;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterFragmentCompare;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterInConstants;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterRangeUnsigned;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterValue;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.LeftProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Probe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ProbeVariable;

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
		/**
		 * Holds the kernel being emitted and the generated method sources, which each emit method
		 * appends to methods.
		 */
		private final LmdbNativeKernelIr.Kernel kernel;
		private final int stride;
		private final List<String> methods = new ArrayList<>();
		/** cursor class name per expansion cursor field, indexed by its field id */
		private final List<String> expansionCursorTypes = new ArrayList<>();
		private int nextPipelineId;
		// Suffix that keeps the names of generated plan cleanup methods unique.
		private int nextCleanupMethodId;
		private int synchronousPipelineDepth;
		/** resume-state slot allocator */
		private int nextStateId;
		/**
		 * Bit i marks state site i as tailmost. Where checked below, a tailmost site records
		 * progress past the current row before returning on full, so a resume does not hand that
		 * row on again.
		 */
		private final BitSet tailmostStateIds = new BitSet();
		/** left group allocator */
		private int nextLeftGroupId;
		/** saved restore columns per left group */
		private final List<int[]> leftGroupRestoreColumns = new ArrayList<>();
		/**
		 * The list index is the frame id used in the generated lfj<id> names, so entries are only
		 * appended.
		 */
		private final List<LmdbNativeKernelIr.LexicalFrameLeftJoin> lexicalFrames = new ArrayList<>();
		/**
		 * Gives each non-wildcard predicate enumeration its own epC<n> field; it grows by one per
		 * emitted site.
		 */
		private int nextPredicateEnumId;
		/** key-run cursor allocator */
		private int nextKeyRunCursorId;
		/**
		 * Maps like this key on node identity, not equality, so two structurally equal nodes at
		 * different places in the plan get separate ids.
		 */
		private final IdentityHashMap<LmdbNativeKernelIr.Node, Integer> keyRunCursorIds = new IdentityHashMap<>();
		/** bound-run cursor allocator */
		private int nextBoundRunCursorId;
		private final IdentityHashMap<LmdbNativeKernelIr.Node, Integer> boundRunCursorIds = new IdentityHashMap<>();
		private final List<LmdbNativeKernelIr.Node> boundRunCursorNodes = new ArrayList<>();
		private final IdentityHashMap<LmdbNativeKernelIr.FilterInConstants, Integer> sipFilterSiteIds
				= new IdentityHashMap<>();
		/** SIP filter sites, each with test and reject counters */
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
		/** runtime filter sites, each with test and accept counters */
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

        /**
         * Holds one scheduled projection. The id is its index in projectionSites and names its
         * generated fields and methods. programs holds the five level-program names in grain
         * order.
         */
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

        Emission(LmdbNativeKernelIr.Kernel kernel) {
            this.kernel = kernel;
            this.stride = kernel.stride();
        }

        private boolean telemetryEnabled() {
            return kernel.telemetryMode == LmdbNativeKernelIr.Kernel.TelemetryMode.FULL;
        }

        private boolean streamingGroups() {
            return kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.STREAMING_GROUPS;
        }

        String render() {
            String simpleName = kernel.className().substring(kernel.className().lastIndexOf('.') + 1);
            boolean aggregate = kernel.terminal instanceof LmdbNativeKernelIr.Aggregate;
            String terminalCall = aggregate ? "update();" : "emitRow();";
            if (kernel.aggregateProjections != null) {
                // Marginal projection ids start one past the layout's column count. For a 3-column
                // layout the first id is 4.
                nextProjectionMarginalId = kernel.aggregateProjections.layout.columns().length + 1;
            }
            // With a factor plan, each terminal hit carries a weight instead of counting as one
            // row. The weight is the cursor's multiplicity when it is grouped, else fw.
            LmdbNativeKernelIr.PlanFactors factorPlan = LmdbNativeKernelIr.factorPlan(kernel);
            if (factorPlan != null) {
                LmdbNativeKernelIr.Aggregate counts = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
                BitSet counted = new BitSet();
                boolean countStar = false;
                for (LmdbNativeKernelIr.AggregateOutput output : counts.outputs) {
                    // kind 0 is COUNT(*)
                    if (output.kind == 0) {
                        countStar = true;
                    } else {
                        counted.set(output.col);
                    }
                }
                String weight = "(fc" + factorPlan.plan + ".grouped() ? fc" + factorPlan.plan
                        + ".multiplicity() : fw" + factorPlan.plan + ")";
                // Without COUNT(*), the factor weight only applies when at least one counted
                // column is bound. Otherwise the row counts once. For counted columns {2, 5} this
                // yields "(KernelHooks.isBoundValue(hooks, v2) || KernelHooks.isBoundValue(hooks,
                // v5)) ? <weight> : 1L".
                if (!countStar) {
                    StringBuilder bound = new StringBuilder();
                    for (int col = counted.nextSetBit(
                            0); col >= 0; col = counted.nextSetBit(col
                                    + 1)) {
                        if (!bound.isEmpty()) {
                            bound.append(" || ");
                        }
                        bound.append("KernelHooks.isBoundValue(hooks, v").append(col).append(")");
                    }
                    weight = "(" + bound + ") ? " + weight + " : 1L";
                }
                // In folding mode, grouped multiplicities are summed into fa with Math.addExact,
                // so an overflow throws ArithmeticException rather than wrapping.
                terminalCall = LmdbNativeKernelIr.foldFactorCounts(kernel)
                        ? "if (fc" + factorPlan.plan + ".grouped()) { fa" + factorPlan.plan + " = Math.addExact(fa"
                                + factorPlan.plan + ", fc" + factorPlan.plan + ".openedMultiplicity()); }"
                                + " else { updateBy(fw" + factorPlan.plan + "); }"
                        : "updateBy(" + weight + ");";
            }
            FlatRootExists flatRootExists = flatRootExists();
            this.flatRootExistsShape = flatRootExists;
            // The pipeline is emitted before the header is written because emission fills the site
            // lists. The import check below reads sipBatchProbeSites, which would still be empty
            // if this ran later.
            String firstMethod = flatRootExists == null ? emitPipeline(kernel.pipeline, terminalCall, false)
                    : emitFlatRootExists(flatRootExists);
            if (kernel.aggregateProjections != null) {
                firstMethod = emitAggregateProjections(firstMethod);
            }
            StringBuilder source = new StringBuilder(8 * 1024);
            source.append("package org.eclipse.rdf4j.sail.lmdb.gen;\n\n");
            // The decoded-adjacency import is only added when a flat EXISTS method or a SIP batch
            // probe site was generated.
            if (flatRootExists != null || !sipBatchProbeSites.isEmpty()) {
                source.append("import org.eclipse.rdf4j.sail.lmdb.LmdbDecodedNativeAdjacency;\n");
            }
            source.append("import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorCursor;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorPredicate;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelIdMasks;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQuadCursor;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelScanner;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelProjectionCursor;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelAdjacencyCursor;\n\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;\n\n")
                    .append("public final class ").append(simpleName).append(
                            kernel.factorCountGuards == null ? " implements JaninoKernel {\n"
                                    : " implements JaninoKernel, KernelFactorPredicate {\n");
            emitFields(source);
            emitBind(source);
            emitValueFilterMethods();
            emitFill(source);
            emitClose(source);
            source.append("    private void run() {\n")
                    .append("        ").append(firstMethod).append("();\n")
                    .append("    }\n\n");
            // The flat EXISTS shape writes its result straight into flatCount, so it needs no
            // flush, row sink or aggregate support.
            if (flatRootExists == null) {
                emitFlush(source);
                emitRowSink(source);
                if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate) {
                    emitAggregateSupport(source);
                }
            }
            for (String m : methods) {
                source.append(m);
            }
            if (kernel.factorCountGuards != null) {
                emitFactorPredicate(source);
                if (kernel.compiledCountSpecialization) {
                    emitFusedFactorSums(source);
                }
            }
            source.append("}\n");
            return LmdbNativeGeneratedSourceOptimizer.optimize(source.toString(), telemetryEnabled());
        }

        /**
         * Returns the key-run cursor id bound to {@code producer}, allocating a new id if this producer hasn't been
         * seen before. Identity-based so two distinct nodes on the same adjacency get distinct cursor ids.
         */
        private int keyRunCursorId(LmdbNativeKernelIr.Node producer) {
            Integer existing = keyRunCursorIds.get(producer);
            if (existing != null) {
                return existing;
            }
            int id = nextKeyRunCursorId++;
            keyRunCursorIds.put(producer, id);
            return id;
        }

        private int boundRunCursorId(LmdbNativeKernelIr.Node probe) {
            Integer existing = boundRunCursorIds.get(probe);
            if (existing != null) {
                return existing;
            }
            int id = nextBoundRunCursorId++;
            boundRunCursorIds.put(probe, id);
            boundRunCursorNodes.add(probe);
            return id;
        }

        /**
         * Only Probe and LeftProbe carry a bound adjacency. Any other node type throws.
         */
        private static int boundRunAdjacency(LmdbNativeKernelIr.Node node) {
            if (node instanceof LmdbNativeKernelIr.Probe) {
                return ((LmdbNativeKernelIr.Probe) node).adjacency;
            }
            if (node instanceof LmdbNativeKernelIr.LeftProbe) {
                return ((LmdbNativeKernelIr.LeftProbe) node).adjacency;
            }
            throw new IllegalArgumentException(
                    "node has no bound adjacency: " + node.getClass().getSimpleName());
        }

        /**
         * Returns -1, meaning no counters, when telemetry is off or the filter has no domain
         * (domain < 0). Otherwise ids are dense, in order of first sight.
         */
        private int sipFilterSite(LmdbNativeKernelIr.FilterInConstants filter) {
            if (!telemetryEnabled() || filter.domain < 0) {
                return -1;
            }
            Integer existing = sipFilterSiteIds.get(filter);
            if (existing != null) {
                return existing;
            }
            int id = sipFilterSites.size();
            sipFilterSiteIds.put(filter, id);
            sipFilterSites.add(filter);
            return id;
        }

        /**
         * Returns -1 unless telemetry is on and the enumeration is SIP-driven.
         */
        private int sipDrivenSite(LmdbNativeKernelIr.EnumerateDomain enumerate) {
            if (!telemetryEnabled() || !enumerate.sipDriven) {
                return -1;
            }
            Integer existing = sipDrivenSiteIds.get(enumerate);
            if (existing != null) {
                return existing;
            }
            int id = sipDrivenSites.size();
            sipDrivenSiteIds.put(enumerate, id);
            sipDrivenSites.add(enumerate);
            return id;
        }

        private int implicitSipDrivenSite(LmdbNativeKernelIr.EnumerateAdjKeys enumerate) {
            if (!telemetryEnabled() || !enumerate.sipDriven) {
                return -1;
            }
            Integer existing = implicitSipDrivenSiteIds.get(enumerate);
            if (existing != null) {
                return existing;
            }
            int id = implicitSipDrivenSites.size();
            implicitSipDrivenSiteIds.put(enumerate, id);
            implicitSipDrivenSites.add(enumerate);
            return id;
        }

        /**
         * Any filter node gets a site once telemetry is on. -1 means emit no counters.
         */
        private int runtimeFilterSite(LmdbNativeKernelIr.Node filter) {
            if (!telemetryEnabled()) {
                return -1;
            }
            Integer existing = runtimeFilterSiteIds.get(filter);
            if (existing != null) {
                return existing;
            }
            int id = runtimeFilterSites.size();
            runtimeFilterSiteIds.put(filter, id);
            runtimeFilterSites.add(filter);
            return id;
        }

        /**
         * Unlike the other site allocators, this one does not depend on telemetry, because batch
         * probe sites are needed for the generated code itself.
         */
        private int sipBatchProbeSite(LmdbNativeKernelIr.Node probe) {
            Integer existing = sipBatchProbeSiteIds.get(probe);
            if (existing != null) {
                return existing;
            }
            int id = sipBatchProbeSites.size();
            sipBatchProbeSiteIds.put(probe, id);
            sipBatchProbeSites.add(probe);
            return id;
        }

        /**
         * Anything that is not a SipDomainProbe must be a SipKeyProbe. Any other node type fails
         * the cast.
         */
        private static int sipBatchProbeAdjacency(LmdbNativeKernelIr.Node node) {
            if (node instanceof LmdbNativeKernelIr.SipDomainProbe) {
                return ((LmdbNativeKernelIr.SipDomainProbe) node).probeAdjacency;
            }
            return ((LmdbNativeKernelIr.SipKeyProbe) node).probeAdjacency;
        }

        /**
         * This is 32-bit FNV-1a over the UTF-16 chars of the filter's key string. Equal key
         * strings always give equal hashes, but different strings may collide.
         */
        private static int filterKey(LmdbNativeKernelIr.Node filter) {
            StringBuilder shape = new StringBuilder();
            filter.key(shape);
            int hash = 0x811c9dc5;
            for (int i = 0; i < shape.length(); i++) {
                hash ^= shape.charAt(i);
                hash *= 0x01000193;
            }
            return hash;
        }

        private static String filterLabel(LmdbNativeKernelIr.Node filter) {
            StringBuilder shape = new StringBuilder();
            filter.key(shape);
            // Labels are capped at 160 chars: 157 chars of the key plus "...".
            return shape.length() <= 160 ? shape.toString() : shape.substring(0, 157) + "...";
        }

        /**
         * Escapes a value for use inside a generated Java string literal. Backslashes must be
         * replaced first, or the backslashes added by the later replacements would be doubled. A
         * null value yields an empty literal body.
         */
        private static String javaString(String value) {
            if (value == null) {
                return "";
            }
            return value
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");
        }

        /**
         * Matches only a plain ungrouped COUNT(*) with no HAVING, ORDER BY, LIMIT (limit >= 0
         * means one is set) or OFFSET. The pipeline must be exactly a key enumeration with no
         * value column or context, followed by a non-negated EXISTS. Anything else returns null
         * and takes the general pipeline path.
         */
        private FlatRootExists flatRootExists() {
            if (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
                return null;
            }
            LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
            if (aggregate.groupCols.length != 0 || aggregate.outputs.length != 1
                    || aggregate.outputs[0].kind != 0
                    || aggregate.having != null || aggregate.mods.orderKeys != null || aggregate.mods.limit >= 0
                    || aggregate.mods.offset != 0 || kernel.pipeline.size() != 2
                    || !(kernel.pipeline.get(0) instanceof LmdbNativeKernelIr.EnumerateAdjKeys)) {
                return null;
            }
            LmdbNativeKernelIr.EnumerateAdjKeys root = (LmdbNativeKernelIr.EnumerateAdjKeys) kernel.pipeline.get(0);
            if (root.valueCol >= 0 || root.ctxActive() || !(kernel.pipeline.get(1) instanceof LmdbNativeKernelIr.Exists)) {
                return null;
            }
            LmdbNativeKernelIr.Exists exists = (LmdbNativeKernelIr.Exists) kernel.pipeline.get(1);
            if (exists.negated) {
                return null;
            }
            // The EXISTS body may hold only context-free probes, aliases and filters, and at least
            // one probe. A probe-free body would count every root.
            boolean hasProbe = false;
            for (LmdbNativeKernelIr.Node node : exists.pipeline) {
                if (node instanceof LmdbNativeKernelIr.Probe) {
                    LmdbNativeKernelIr.Probe probe = (LmdbNativeKernelIr.Probe) node;
                    if (probe.ctxActive()) {
                        return null;
                    }
                    hasProbe = true;
                } else if (!(node instanceof LmdbNativeKernelIr.BindAlias)
                        && !LmdbNativeKernelIr.isFilter(node)) {
                    return null;
                }
            }
            return hasProbe ? new FlatRootExists(root, exists) : null;
        }

        private String emitFlatRootExists(FlatRootExists shape) {
            int pipelineId = nextPipelineId++;
            String methodName = "fx" + pipelineId;
            // Bound-run cursor ids are registered before either variant is emitted. Both the
            // decoded and generic methods then reuse the same id, differing only in the dr/ar
            // prefix.
            for (LmdbNativeKernelIr.Node node : shape.exists.pipeline) {
                if (node instanceof LmdbNativeKernelIr.Probe) {
                    boundRunCursorId(node);
                }
            }
            String decodedMethod = methodName + "d";
            String genericMethod = methodName + "g";
            // The dispatcher picks the decoded variant at run time from flatDecoded. Both bodies
            // are always generated.
            methods.add("    private void " + methodName + "() {\n"
                    + "        if (flatDecoded) {\n"
                    + "            " + decodedMethod + "();\n"
                    + "        } else {\n"
                    + "            " + genericMethod + "();\n"
                    + "        }\n"
                    + "    }\n\n");
            methods.add(emitFlatRootExistsMethod(shape, decodedMethod, true));
            methods.add(emitFlatRootExistsMethod(shape, genericMethod, false));
            return methodName;
        }

        private String emitFlatRootExistsMethod(FlatRootExists shape, String methodName, boolean decoded) {
            int keyCursorId = keyRunCursorId(shape.root);
            String cursor = "ak" + keyCursorId;
            StringBuilder body = new StringBuilder(2 * 1024);
            // A null key-run cursor means there are no roots, so flatCount ends at 0.
            body.append("    private void ").append(methodName).append("() {\n")
                    .append("        long matchedRoots = 0L;\n")
                    .append("        ").append(cursor).append(" = a")
                    .append(shape.root.adjacency).append(".openKeyRunCursor();\n")
                    .append("        if (").append(cursor).append(" != null) {\n")
                    .append("            long v").append(shape.root.keyCol).append(";\n")
                    .append("            roots: while ((v").append(shape.root.keyCol).append(" = ")
                    .append(cursor).append(".nextKey()) != -1L) {\n")
                    .append("                if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
            BitSet bound = new BitSet();
            // The root key column is the only column known to be bound on entry to the EXISTS
            // body.
            bound.set(shape.root.keyCol);
            emitFlatExistsNodesDirect(body, shape.exists.pipeline, 0,
                    "                ", decoded, bound);
            body.append("            }\n")
                    .append("            ").append(cursor).append(".close();\n")
                    .append("            ").append(cursor).append(" = null;\n")
                    .append("        }\n")
                    .append("        flatCount = matchedRoots;\n")
                    .append("    }\n\n");
            return body.toString();
        }

        private void emitFlatExistsNodesDirect(StringBuilder body,
                List<LmdbNativeKernelIr.Node> nodes, int index, String indent,
                boolean decoded, BitSet boundColumns) {
            // Reaching the end of the body means the root has at least one match. It is counted
            // once, and `continue roots` skips its remaining matches, giving EXISTS semantics
            // rather than a join count.
            if (index == nodes.size()) {
                body.append(indent).append("matchedRoots++;\n")
                        .append(indent).append("continue roots;\n");
                return;
            }
            LmdbNativeKernelIr.Node node = nodes.get(index);
            if (node instanceof LmdbNativeKernelIr.Probe) {
                LmdbNativeKernelIr.Probe probe = (LmdbNativeKernelIr.Probe) node;
                int cursorId = boundRunCursorId(probe);
                String cursor = (decoded ? "dr" : "ar") + cursorId;
                String suffix = Integer.toString(index);
                boolean keyBound = operandGuaranteedBound(probe.key, boundColumns);
                String key = probe.key.token();
                // A key that is not provably bound may hold -1L, the unbound marker, and must not
                // be probed. The extra guard adds one indent level, which is removed after the
                // loop.
                if (!keyBound) {
                    body.append(indent).append("if (").append(key).append(" != -1L) {\n");
                    indent = indent + "    ";
                }
                // The decoded cursor exposes int sizes and indexes (bindSize, neighborAtInt). The
                // generic cursor uses long (bind, neighborAt). A size of 0 or less skips the loop.
                if (decoded) {
                    body.append(indent).append("int end").append(suffix).append(" = ").append(cursor)
                            .append(".bindSize(").append(key).append(");\n")
                            .append(indent).append("if (end").append(suffix).append(" > 0) {\n")
                            .append(indent).append("    for (int row").append(suffix).append(" = 0; row")
                            .append(suffix).append(" < end").append(suffix).append("; row")
                            .append(suffix).append("++) {\n")
                            .append(indent).append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
                            .append(indent).append("        long v").append(probe.valueCol).append(" = ")
                            .append(cursor).append(".neighborAtInt(row").append(suffix).append(");\n");
                } else {
                    body.append(indent).append("long end").append(suffix).append(" = ").append(cursor)
                            .append(".bind(").append(key).append(");\n")
                            .append(indent).append("if (end").append(suffix).append(" > 0L) {\n")
                            .append(indent).append("    for (long row").append(suffix).append(" = 0L; row")
                            .append(suffix).append(" < end").append(suffix).append("; row")
                            .append(suffix).append("++) {\n")
                            .append(indent).append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
                            .append(indent).append("        long v").append(probe.valueCol).append(" = ")
                            .append(cursor).append(".neighborAt(row").append(suffix).append(");\n");
                }
                // The set is cloned so the probe's value column counts as bound only inside this
                // loop, not for siblings or callers.
                BitSet nested = (BitSet) boundColumns.clone();
                nested.set(probe.valueCol);
                emitFlatExistsNodesDirect(body, nodes, index + 1, indent + "        ",
                        decoded, nested);
                body.append(indent).append("    }\n")
                        .append(indent).append("}\n");
                if (!keyBound) {
                    indent = indent.substring(0, indent.length() - 4);
                    body.append(indent).append("}\n");
                }
                return;
            }
            if (node instanceof LmdbNativeKernelIr.BindAlias) {
                LmdbNativeKernelIr.BindAlias alias = (LmdbNativeKernelIr.BindAlias) node;
                body.append(indent).append("long v").append(alias.dstCol).append(" = ")
                        .append(alias.source.token()).append(";\n");
                // An alias makes its target column provably bound only if its source is. An alias
                // of an unbound column stays unguaranteed, so a later probe keyed on it keeps its
                // -1L guard.
                BitSet nested = (BitSet) boundColumns.clone();
                if (operandGuaranteedBound(alias.source, boundColumns)) {
                    nested.set(alias.dstCol);
                }
                emitFlatExistsNodesDirect(body, nodes, index + 1, indent, decoded, nested);
                return;
            }
            // Every other node is treated as a scalar filter. Filters bind no columns, so the
            // bound set passes through unchanged.
            int filterSite = runtimeFilterSite(node);
            int sipSite = node instanceof LmdbNativeKernelIr.FilterInConstants
                    ? sipFilterSite((LmdbNativeKernelIr.FilterInConstants) node) : -1;
            // Telemetry counters track tests, accepts and rejects per site. A negative site id
            // means no counters are emitted.
            if (filterSite >= 0) {
                body.append(indent).append("rfTest").append(filterSite).append("++;\n")
                        .append(indent).append("factorCandidates++;\n");
            }
            if (sipSite >= 0) {
                body.append(indent).append("sipTest").append(sipSite).append("++;\n");
            }
            body.append(indent).append("if (").append(scalarFilterCondition(node)).append(") {\n");
            if (filterSite >= 0) {
                body.append(indent).append("    rfAccept").append(filterSite).append("++;\n");
            }
            emitFlatExistsNodesDirect(body, nodes, index + 1, indent + "    ",
                    decoded, boundColumns);
            body.append(indent).append("} else {\n");
            if (filterSite >= 0) {
                body.append(indent).append("    factorRejected++;\n");
            }
            if (sipSite >= 0) {
                body.append(indent).append("    sipReject").append(sipSite).append("++;\n");
            }
            body.append(indent).append("}\n");
        }

        // Operand kind 0 is always bound; kind 2 is bound when its column is.
        private static boolean operandGuaranteedBound(LmdbNativeKernelIr.Operand operand,
                BitSet boundColumns) {
            // `&&` binds tighter than `||`, so this reads as kind 0, or (kind 2 and its column
            // bound).
            return operand.kind == 0
                    || operand.kind == 2
                            && boundColumns.get(operand.index);
        }

		/**
		 * Declares every field of the generated kernel class. Generated code refers to these
		 * fields by prefix plus index, so each loop bound must match the counter or list used when
		 * the method bodies were emitted. Index i here is the same id handed out by the matching
		 * allocator.
		 */
		private void emitFields(StringBuilder sb) {
			for (int i = 0; i < expansionCursorTypes.size(); i++) {
				sb.append("    private org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors.")
						.append(expansionCursorTypes.get(i)).append(" xc").append(i).append(";\n");
			}
			for (int i = 0; i < kernel.requirements.adjacencies; i++)
				sb.append("    private NativeLmdbQuerySource.NativeAdjacency a").append(i).append(";\n");
			for (int i = 0; i < nextBoundRunCursorId; i++) {
				sb.append("    private NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor ar").append(i).append(";\n");
				// The decoded twin of each bound-run cursor exists only in the flat root-exists
				// shape, and the key-run buffer below exists only outside it. The two shapes use
				// disjoint field sets.
				if (flatRootExistsShape != null)
					sb.append(
							"    private LmdbDecodedNativeAdjacency.DecodedBoundRunCursor dr").append(i).append(";\n");
			}
			if (flatRootExistsShape != null)
				sb.append("    private boolean flatDecoded;\n");
			for (int i = 0; i < nextKeyRunCursorId; i++) {
				sb.append("    private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor ak").append(i).append(";\n");
				if (flatRootExistsShape == null)
					sb.append("    private final long[] akb").append(i).append(" = new long[").append(
							KEY_CHUNK).append("];\n");
			}
			for (int i = 0; i < sipBatchProbeSites.size(); i++) {
				sb.append("    private final long[] sipK").append(i).append(" = new long[").append(
						KEY_CHUNK).append(
						"];\n").append("    private final long[] sipH").append(i).append(" = new long[").append(
						KEY_CHUNK).append(
						"];\n").append("    private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor sipC").append(
						i).append(";\n").append("    private boolean sipDecoded").append(i).append(";\n").append(
						"    private LmdbDecodedNativeAdjacency.DecodedBoundRunCursor sipDR").append(i).append(";\n");
				// The per-batch probe counters exist only when telemetry is enabled at emission
				// time.
				if (telemetryEnabled()) {
					sb.append("    private long sipBatchTests").append(i).append(";\n").append(
							"    private long sipBatchRejects").append(i).append(";\n");
				}
			}
			for (int i = 0; i < kernel.requirements.nodePredicateViews; i++)
				sb.append("    private NativeLmdbQuerySource.NodePredicates np").append(i).append(";\n");
			for (int i = 0; i < kernel.requirements.dynamicViews; i++)
				sb.append("    private NativeLmdbQuerySource.DynamicAdjacency dy").append(i).append(";\n");
			for (int i = 0; i < kernel.requirements.wildcardViews; i++)
				sb.append("    private NativeLmdbQuerySource.WildcardAdjacency wa").append(i).append(";\n").append(
						"    private final long[] waK").append(i).append(" = new long[").append(
						KEY_CHUNK).append(
						"];\n").append("    private final long[] waR").append(i).append(" = new long[").append(
						KEY_CHUNK).append(
						"];\n");
			for (int i = 0; i < kernel.requirements.nodeDomainIntersections; i++)
				sb.append("    private NativeLmdbQuerySource.NodeDomainIntersection ndi").append(i).append(";\n");
			if (kernel.resumable) {
				for (int i = 0; i < nextPredicateEnumId; i++)
					sb.append(
							"    private NativeLmdbQuerySource.NodePredicates.PredicateRowCursor epC").append(i).append(
									";\n");
			}
			for (int i = 0; i < kernel.requirements.constants; i++)
				sb.append("    private long c").append(i).append(";\n");
			for (int i = 0; i < kernel.requirements.entries; i++)
				sb.append("    private long e").append(i).append(";\n");
			for (int i = 0; i < kernel.requirements.domains; i++)
				sb.append("    private long[] dom").append(i).append(";\n").append("    private int domO").append(i).append(
						";\n").append("    private int domL").append(i).append(";\n");
			for (int i = 0; i < sipFilterSites.size(); i++)
				sb.append("    private long sipTest").append(i).append(";\n").append("    private long sipReject").append(
						i).append(";\n");
			for (int i = 0; i < sipDrivenSites.size(); i++)
				sb.append("    private long sipDriven").append(i).append(";\n");
			for (int i = 0; i < implicitSipDrivenSites.size(); i++)
				sb.append("    private long implicitSipDriven").append(i).append(";\n");
			for (int i = 0; i < runtimeFilterSites.size(); i++)
				sb.append("    private long rfTest").append(i).append(";\n").append("    private long rfAccept").append(
						i).append(";\n");
			// A single pair of factor counters is shared by all runtime filter sites.
			if (!runtimeFilterSites.isEmpty())
				sb.append("    private long factorCandidates;\n").append("    private long factorRejected;\n");
			for (int i = 0; i < nextLeftGroupId; i++) {
				sb.append("    private boolean lg").append(i).append(";\n");
				int[] restoreColumns = leftGroupRestoreColumns.get(i);
				// The save array is emitted only when the left group has restore columns.
				// Generated code must not touch lgs for a group with none.
				if (restoreColumns.length > 0)
					sb.append("    private final long[] lgs").append(i).append(" = new long[").append(
							restoreColumns.length).append("];\n");
			}
			for (int frame = 0; frame < lexicalFrames.size(); frame++) {
				sb.append("    private boolean lfj").append(frame).append("Exists;\n");
				for (int problem = 0; problem < lexicalFrames.get(frame).problemCols.length; problem++)
					sb.append("    private long lfj").append(frame).append('s').append(problem).append(";\n");
			}
			sb.append("    private KernelHooks hooks;\n")
					.append("    private KernelHooks keyHooks;\n")
					.append("    private KernelContext context;\n")
					.append("    private KernelRuntime.AggregateMemory aggregateMemory;\n")
					.append("    private long aggregateArrayBytes;\n")
					.append("    private final KernelWorkCounters workCounters = new KernelWorkCounters();\n");
			for (ProjectionSite site : projectionSites) {
				sb.append("    private KernelProjectionCursor ppCursor").append(site.id).append(";\n")
						.append("    private KernelProjectionCursor.Owner ppOwner").append(site.id).append(";\n")
						.append("    private KernelProjectionCursor.Program ppProgram").append(site.id).append(";\n")
						.append("    private boolean ppPending").append(site.id).append(";\n")
						.append("    private boolean ppFallback").append(site.id).append(";\n");
				// Exactly five saved-column arrays are emitted per site, so schedule.savedColumns
				// must have at least five entries. Each array is sized to its level's column
				// count, which may be zero.
				for (int level = 0; level < 5; level++)
					sb.append("    private final long[] ppSaved").append(site.id).append('_').append(level)
							.append(" = new long[").append(site.schedule.savedColumns[level].length)
							.append("];\n");
				List<LmdbNativeKernelIr.FilterValue> proofs = projectionProofs(site.schedule);
				for (int proof = 0; proof < proofs.size(); proof++) {
					// Each proof starts with ALL_OUTCOMES. The reader maps an argument position to
					// a term-kind mask, and any position beyond filter.args falls to the default
					// ALL_TERM_KINDS. For example, a filter with two args yields case 0 and case
					// 1, and every other position answers ALL_TERM_KINDS.
					sb.append("    private int ppFact").append(site.id).append('_').append(proof)
							.append(" = KernelTermKindProof.ALL_OUTCOMES;\n")
							.append("    private final KernelTermKindProof ppIdProof").append(site.id).append('_')
							.append(proof).append(" = ").append(proofs.get(proof).pageProof.javaExpression())
							.append(";\n")
							.append("    private final long[] ppIdArgs").append(site.id).append('_').append(proof)
							.append(" = new long[3];\n")
							.append("    private final java.util.function.IntUnaryOperator ppIdReader")
							.append(site.id).append('_').append(proof)
							.append(" = new java.util.function.IntUnaryOperator() {\n")
							.append("        @Override public int applyAsInt(int argument) {\n")
							.append("            switch (argument) {\n");
					LmdbNativeKernelIr.FilterValue filter = proofs.get(proof);
					for (int argument = 0; argument < filter.args.length; argument++)
						sb.append("            case ").append(argument).append(": return ")
								.append(projectionIdArgumentMask(site.schedule,
										filter.args[argument], site.id, proof, argument))
								.append(";\n");
					sb.append("            default: return KernelTermKindProof.ALL_TERM_KINDS;\n")
							.append("            }\n")
							.append("        }\n")
							.append("    };\n");
				}
			}
			sb.append("    private KernelCancellation cancel;\n");
			sb.append("    private int pollTick;\n");
			sb.append(
					"    private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();\n");
			if (kernel.requirements.scans > 0) {
				sb.append("    private KernelScanner scanner;\n");
				for (int i = 0; i < kernel.requirements.scans; i++) {
					sb.append("    private long[] qb").append(i).append(";\n");
					sb.append("    private KernelQuadCursor sc").append(i).append(";\n");
				}
			}
			if (kernel.requirements.plans > 0) {
				for (int i = 0; i < kernel.requirements.plans; i++) {
					sb.append("    private KernelPlan p").append(i).append(";\n");
					sb.append("    private KernelPlan.Cursor pc").append(i).append(";\n");
					sb.append("    private long[] pb").append(i).append(";\n");
				}
			}
			// factorPlan may return null, in which case no factor fields are emitted. The fields
			// are suffixed with the plan index, not a running counter.
			LmdbNativeKernelIr.PlanFactors factors = LmdbNativeKernelIr.factorPlan(kernel);
			if (factors != null)
				sb.append("    private KernelFactorCursor fc").append(factors.plan).append(";\n    private long fw").append(
						factors.plan).append(";\n    private long fa").append(factors.plan).append(";\n");
			// A negative vectorTailIndex means there is no vector tail. cvec is added only when
			// that tail node has an active context.
			if (kernel.vectorTailIndex >= 0) {
				sb.append("    private long[] tvec;\n");
				sb.append("    private int[] tsel;\n");
				if (ctxActive(kernel.pipeline.get(kernel.vectorTailIndex)))
					sb.append("    private long[] cvec;\n");
			}
			for (Map.Entry<Integer, int[]> entry : LmdbNativeKernelIr.hashScratchLayouts(kernel.pipeline).entrySet()) {
				int table = entry.getKey();
				int[] layout = entry.getValue();
				sb.append("    private KernelRuntime.LongRowMap t").append(table).append(";\n");
				// layout[0] sizes the tk array and layout[1] sizes the tp array for the same table
				// id.
				sb.append("    private long[] tk").append(table).append(" = new long[").append(layout[0]).append(
						"];\n");
				sb.append("    private long[] tp").append(table).append(" = new long[").append(layout[1]).append(
						"];\n");
			}
			sb.append("    private boolean closed;\n");
			// The flat root-exists shape stops here. It gets no per-column v fields, no row
			// buffers, no resume slots and no aggregate state, so its generated body must not
			// reference them.
			if (flatRootExistsShape != null) {
				sb.append("    private boolean ran;\n")
						.append("    private boolean flatReturned;\n")
						.append("    private long flatCount;\n\n");
				return;
			}
			for (int i = 0; i < kernel.columnCount; i++)
				sb.append("    private long v").append(i).append(" = -1L;\n");
			sb.append(
					"    private long[] rowScratch = new long[")
					.append(stride)
					.append("];\n")
					.append("    private long[] out;\n")
					.append("    private int outCount;\n")
					.append("    private int outPos;\n")
					.append("    private boolean ran;\n");
			if (kernel.boundedOrder)
				sb.append("    private org.eclipse.rdf4j.sail.lmdb.evaluation.KernelOrderSink orderedRows;\n");
			if (kernel.boundedGroups)
				sb.append(
						"    private org.eclipse.rdf4j.sail.lmdb.evaluation.KernelGroupSink groupSink;\n    private long[] boundedGroupInput, boundedCountInput;\n");
			if (kernel.resumable) {
				sb.append("    private long[] sink;\n")
						.append("    private int sinkRows;\n")
						.append("    private int cap;\n")
						.append("    private boolean full;\n")
						.append("    private boolean done;\n");
				// Stream counters exist only when an offset or limit applies. A negative limit
				// means no limit.
				if (kernel.terminal.mods.offset != 0 || kernel.terminal.mods.limit >= 0)
					sb.append("    private long streamSkipped;\n    private long streamReturned;\n");
				// Each resume-state id owns four slots, A to D, all starting at -1L.
				for (int i = 0; i < nextStateId; i++) {
					sb.append("    private long stA").append(i).append(" = -1L;\n");
					sb.append("    private long stB").append(i).append(" = -1L;\n");
					sb.append("    private long stC").append(i).append(" = -1L;\n");
					sb.append("    private long stD").append(i).append(" = -1L;\n");
				}
			}
			if (isDistinct()) {
				LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) kernel.terminal;
				// The dedup set is needed only when some emitted columns are not aligned. The
				// aligned prefix is compared against the dal fields, and dseen marks that a
				// previous row exists.
				if (emit.alignedCount < emit.cols.length)
					sb.append("    private KernelRuntime.RowSet dedup;\n");
				for (int i = 0; i < emit.alignedCount; i++)
					sb.append("    private long dal").append(i).append(";\n");
				if (emit.alignedCount > 0)
					sb.append("    private boolean dseen;\n");
			}
			if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate && flatRootExistsShape == null) {
				LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
				// Streaming groups emit their own scalar fields and return early. The return skips
				// the final newline below, so it is appended here.
				if (streamingGroups()) {
					emitStreamingAggregateFields(sb, aggregate);
					sb.append('\n');
					return;
				}
				// With no group columns there is neither a map nor a key set. With one column a
				// LongIntMap is used, and with more a RowSet plus scratch row is used.
				if (aggregate.groupCols.length == 1)
					sb.append("    private KernelRuntime.LongIntMap groups;\n");
				else if (aggregate.groupCols.length > 1)
					sb.append("    private KernelRuntime.RowSet groupKeys;\n").append("    private long[] groupScratch;\n");
				sb.append("    private int accCap;\n");
				if (hasDistinctAggregate(aggregate)) {
					sb.append("    private int distinctExpected;\n");
				}
				for (int i = 0; i < aggregate.outputs.length; i++) {
					LmdbNativeKernelIr.AggregateOutput out = aggregate.outputs[i];
					switch (out.kind) {
					case 0:
					case 1:
						sb.append("    private long[] agC").append(i).append(";\n");
						break;
					case 2:
					case 9:
					case 10:
						// When hookDistinct is set, kinds 2, 9 and 10 get no hash-set field at
						// all.
						if (out.hookDistinct)
							break;
						sb.append("    private KernelRuntime.LongHashSet[] agD").append(i).append(";\n");
						if (out.kind == 2 && out.orderedDomain >= 0)
							sb.append("    private long[] agC").append(i).append(";\n")
									.append("    private long[] agL").append(i).append(";\n")
									.append("    private boolean[] agB").append(i).append(";\n")
									.append("    private boolean agO").append(i).append(";\n");
						break;
					// These kinds need no per-group array.
					case 3:
					case 6:
					case 11:
						break;
					case 7:
					case 8:
						sb.append("    private long[] agW").append(i).append(";\n");
						sb.append("    private boolean[] agB").append(i).append(";\n");
						break;
					default:
						sb.append("    private double[] agM").append(i).append(";\n");
						sb.append("    private boolean[] agB").append(i).append(";\n");
						break;
					}
				}
			}
			sb.append('\n');
		}

		/**
		 * A streaming group holds one key at a time, so each output is a scalar rather than a
		 * per-group array. sgSeen and sgKey track the current key.
		 */
		private void emitStreamingAggregateFields(StringBuilder sb, LmdbNativeKernelIr.Aggregate aggregate) {
			sb.append("    private boolean sgSeen;\n").append("    private long sgKey;\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				sb.append("    private long agC").append(i).append(";\n");
				if (output.kind == 2)
					sb.append("    private long agL").append(i).append(";\n")
							.append("    private boolean agB").append(i).append(";\n");
			}
		}

		/**
		 * Emits the call that creates the bounded group sink. When the terminal is not an
		 * Aggregate it must be an Emit, since the cast below fails otherwise, and its columns form
		 * the key width.
		 */
		private void emitBoundedGroupBind(StringBuilder sb) {
			LmdbNativeKernelIr.Aggregate aggregate = kernel.terminal instanceof LmdbNativeKernelIr.Aggregate
					? (LmdbNativeKernelIr.Aggregate) kernel.terminal
					: null;
			int width = aggregate == null
					? ((LmdbNativeKernelIr.Emit) kernel.terminal).cols.length
					: aggregate.groupCols.length;
			LmdbNativeKernelIr.OutputMods mods = kernel.terminal.mods;
			// This holds one flag per output that is true for kind 2. For example, output kinds
			// {0, 2} yield "new boolean[]{false,true}".
			String flags = aggregate == null
					? "new boolean[0]"
					: "new boolean[]{" + Arrays.stream(aggregate.outputs).map(
							o -> Boolean.toString(o.kind == 2)).collect(
									Collectors.joining(",")) + "}";
			// Absent order keys or directions are passed as a literal null, not an empty array.
			String keys = mods.orderKeys == null
					? "null"
					: "new int[]{" + Arrays.stream(mods.orderKeys).mapToObj(Integer::toString).collect(
							Collectors.joining(",")) + "}";
			String reverse = mods.descending == null
					? "null"
					: "new boolean[]{" + IntStream.range(0, mods.descending.length).mapToObj(
							i -> Boolean.toString(mods.descending[i])).collect(Collectors.joining(",")) + "}";
			// Without a HAVING clause, -1, 0 and 0L are passed. Offset and limit get an L suffix
			// so they compile as long literals. tryCreate may return null, so the input arrays are
			// allocated only for a non-null sink.
			sb.append(
					"        groupSink = org.eclipse.rdf4j.sail.lmdb.evaluation.KernelGroupSink.tryCreate(context, ").append(
							width).append(", ").append(flags).append(", ").append(keys).append(", ").append(
									reverse).append(", ").append(mods.valueOrder).append(", ").append(mods.offset).append(
											"L, ").append(mods.limit).append("L, ").append(
													aggregate != null && aggregate.having != null ? aggregate.having.outputIndex : -1).append(
															", ").append(
																	aggregate != null && aggregate.having != null ? aggregate.having.op : 0).append(
																			", ").append(
																					aggregate != null && aggregate.having != null ? aggregate.having.threshold : 0L).append(
																							"L);\n").append(
																									"        if (groupSink != null) { boundedGroupInput = new long[").append(
																											width).append("]; boundedCountInput = new long[").append(
																													aggregate == null ? 0 : aggregate.outputs.length).append("]; }\n");
		}

		/**
		 * Routes a row to the bounded sink and returns from the generated method, so the code that
		 * follows handles the row only when groupSink is null. This relies on the input arrays
		 * allocated in the bind step.
		 */
		private void emitBoundedCountUpdate(StringBuilder sb, LmdbNativeKernelIr.Aggregate aggregate, String weight) {
			if (!kernel.boundedGroups)
				return;
			// Fast path for one group column with a single output that is not kind 2. It passes
			// the values directly instead of filling the input arrays.
			if (aggregate.groupCols.length == 1 && aggregate.outputs.length == 1 && aggregate.outputs[0].kind != 2) {
				sb.append("        if (groupSink != null) { groupSink.addSingleCount(v").append(
						aggregate.groupCols[0]).append(", ").append(aggregateInputValue(aggregate.outputs[0])).append(", ").append(
								weight).append("); return; }\n");
				return;
			}
			sb.append("        if (groupSink != null) {\n");
			for (int i = 0; i < aggregate.groupCols.length; i++)
				sb.append("            boundedGroupInput[").append(i).append("] = v").append(
						aggregate.groupCols[i]).append(";\n");
			for (int i = 0; i < aggregate.outputs.length; i++)
				sb.append("            boundedCountInput[").append(i).append("] = ").append(
						aggregateInputValue(aggregate.outputs[i])).append(";\n");
			sb.append("            groupSink.add(boundedGroupInput, boundedCountInput, ").append(weight).append(
					"); return;\n        }\n");
		}

		/**
		 * Appends the generated bind method, which copies the kernel context into the kernel's fields and sets up
		 * its output, dedup and aggregate state.
		 */
		private void emitBind(StringBuilder source) {
			// Rebinding releases any earlier context, cursors or aggregate memory through close()
			// before the new context is installed. After that, closed is reset so the kernel can
			// run again.
			source.append("    public void bind(KernelContext context) {\n")
					.append("        if (this.context != null || aggregateMemory != null) close();\n")
					.append("        closed = false;\n").append("        try {\n");
			// The context is assigned inside the try, so a failure while binding still reaches
			// closeAfterFailure.
			source.append("        this.context = context;\n");
			source.append(
					"        aggregateMemory = KernelRuntime.AggregateMemory.forLedger(context.groupMemoryLedger());\n")
					.append("        aggregateArrayBytes = 0L;\n").append("        ran = false;\n");
			if (flatRootExistsShape == null) {
				source.append("        outCount = 0;\n").append("        outPos = 0;\n");
				if (!kernel.resumable && !kernel.boundedOrder
						&& (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate) || streamingGroups())) {
					// For stride 3 this buffer holds 192 longs. A stride of 0 still gets 64.
					source.append("        out = new long[")
							.append(!kernel.resumable && !kernel.boundedOrder ? Math.max(stride * 64, 64) : 0)
							.append("];\n");
				}
			}
			if (flatRootExistsShape == null && kernel.resumable) {
				source.append("        done = false;\n").append("        full = false;\n")
						.append("        sinkRows = 0;\n");
			}
			// The cancel field must be set here, before the order sink, the dedup set and the
			// group maps are built below, because they read cancel when they are created.
			source.append("        cancel = context.cancellation;\n");
			// Every projection site's fallback flag starts false on each bind.
			for (ProjectionSite s : projectionSites) {
				source.append("        ppFallback").append(s.id).append(" = false;\n");
			}
			if (kernel.boundedGroups) {
				emitBoundedGroupBind(source);
			}
			if (flatRootExistsShape == null && kernel.terminal instanceof LmdbNativeKernelIr.Aggregate
					&& !streamingGroups() && !kernel.boundedOrder && !kernel.resumable) {
				// With bounded groups, the output buffer is reserved against the ledger only when
				// there is no groupSink. Otherwise out is an empty array.
				if (kernel.boundedGroups) {
					source.append("        if (groupSink == null) {\n");
				}
				source.append("        int outputCapacity = KernelRuntime.aggregateOutputCapacity(").append(stride)
						.append(");\n").append("        reserveAggregateArray(outputCapacity, Long.BYTES);\n")
						.append("        out = new long[outputCapacity];\n");
				if (kernel.boundedGroups) {
					source.append("        } else { out = new long[0]; }\n");
				}
			}
			if (kernel.boundedOrder) {
				LmdbNativeKernelIr.OutputMods m = kernel.terminal.mods;
				// For example, order keys {2,0} are emitted as "new int[]{2,0}". A null descending
				// array is passed on as null.
				String keys = "new int[]{" + Arrays.stream(m.orderKeys).mapToObj(Integer::toString)
						.collect(Collectors.joining(",")) + "}";
				String desc;
				if (m.descending == null) {
					desc = "null";
				} else {
					desc = "new boolean[]{" + IntStream.range(0, m.descending.length)
							.mapToObj(i -> Boolean.toString(m.descending[i]))
							.collect(Collectors.joining(",")) + "}";
				}
				// This reads context.hooks directly because the hooks field is only assigned
				// further down. The offset and limit are written as long literals, for example
				// offset 10 and limit 5 become "10L, 5L".
				source.append("        orderedRows = new org.eclipse.rdf4j.sail.lmdb.evaluation.KernelOrderSink(")
						.append(stride).append(", ").append(keys).append(", ").append(desc).append(", ")
						.append(m.valueOrder ? "context.hooks" : "null").append(", cancel, ").append(m.offset)
						.append("L, ").append(m.limit).append("L);\n");
			}
			if (telemetryEnabled()) {
				source.append(
						"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.markNestedKernelFactorization();\n");
			}
			// The adjacency fields must be assigned before the cursor openings below, which read
			// them.
			for (int i = 0; i < kernel.requirements.adjacencies; i++) {
				source.append("        a").append(i).append(" = context.adjacencies[").append(i).append("];\n");
			}
			// sipDR is opened only when the probed adjacency is decoded. Otherwise the field keeps
			// its previous value.
			for (int index = 0; index < sipBatchProbeSites.size(); index++) {
				int probeAdjacency = sipBatchProbeAdjacency(sipBatchProbeSites.get(index));
				source.append("        sipDecoded").append(index).append(" = a").append(probeAdjacency)
						.append(" instanceof LmdbDecodedNativeAdjacency;\n").append("        if (sipDecoded")
						.append(index).append(") {\n").append("            sipDR").append(index)
						.append(" = ((LmdbDecodedNativeAdjacency) a").append(probeAdjacency)
						.append(").openDecodedBoundRunCursor();\n").append("        }\n");
			}
			// In the flat root EXISTS shape, decoded cursors are used only when every bound-run
			// adjacency is decoded. For example, with cursors on a0 and a2 the test is "a0
			// instanceof ... && a2 instanceof ...". If any adjacency is not decoded, every cursor
			// falls back to openBoundRunCursor.
			if (flatRootExistsShape != null && !boundRunCursorNodes.isEmpty()) {
				source.append("        flatDecoded = ");
				for (int cursor = 0; cursor < boundRunCursorNodes.size(); cursor++) {
					LmdbNativeKernelIr.Node node = boundRunCursorNodes.get(cursor);
					source.append(cursor == 0 ? "" : " && ").append("a").append(boundRunAdjacency(node))
							.append(" instanceof LmdbDecodedNativeAdjacency");
				}
				source.append(";\n").append("        if (flatDecoded) {\n");
				for (int cursor = 0; cursor < boundRunCursorNodes.size(); cursor++) {
					LmdbNativeKernelIr.Node node = boundRunCursorNodes.get(cursor);
					source.append("            dr").append(cursor).append(" = ((LmdbDecodedNativeAdjacency) a")
							.append(boundRunAdjacency(node)).append(").openDecodedBoundRunCursor();\n");
				}
				source.append("        } else {\n");
				for (int cursor = 0; cursor < boundRunCursorNodes.size(); cursor++) {
					LmdbNativeKernelIr.Node node = boundRunCursorNodes.get(cursor);
					source.append("            ar").append(cursor).append(" = a")
							.append(boundRunAdjacency(node)).append(".openBoundRunCursor();\n");
				}
				source.append("        }\n");
			} else {
				for (int cursor = 0; cursor < boundRunCursorNodes.size(); cursor++) {
					LmdbNativeKernelIr.Node node = boundRunCursorNodes.get(cursor);
					source.append("        ar").append(cursor).append(" = a")
							.append(boundRunAdjacency(node)).append(".openBoundRunCursor();\n");
				}
			}
			for (int i = 0; i < kernel.requirements.nodePredicateViews; i++) {
				source.append("        np").append(i).append(" = context.nodePredicates[").append(i)
						.append("];\n");
			}
			for (int i = 0; i < kernel.requirements.dynamicViews; i++) {
				source.append("        dy").append(i).append(" = context.dynamicAdjacencies[").append(i)
						.append("];\n");
			}
			for (int i = 0; i < kernel.requirements.wildcardViews; i++) {
				source.append("        wa").append(i).append(" = context.wildcardAdjacencies[").append(i)
						.append("];\n");
			}
			for (int i = 0; i < kernel.requirements.nodeDomainIntersections; i++) {
				source.append("        ndi").append(i).append(" = context.nodeDomainIntersections[").append(i)
						.append("];\n");
			}
			for (int i = 0; i < kernel.requirements.constants; i++) {
				source.append("        c").append(i).append(" = context.constants[").append(i).append("];\n");
			}
			for (int i = 0; i < kernel.requirements.entries; i++) {
				source.append("        e").append(i).append(" = context.entrySlots[").append(i).append("];\n");
			}
			for (int i = 0; i < kernel.requirements.domains; i++) {
				source.append("        dom").append(i).append(" = context.keyDomains[").append(i).append("];\n")
						.append("        domO").append(i).append(" = context.keyDomainOffsets[").append(i)
						.append("];\n").append("        domL").append(i)
						.append(" = context.keyDomainLengths[").append(i).append("];\n");
				if (telemetryEnabled()) {
					source.append(
							"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.installExactDomain(")
							.append(i).append(", \"keyDomain[").append(i).append("]\", ")
							.append("\"KernelContext.keyDomains[").append(i).append("]\", dom").append(i)
							.append(", domO").append(i).append(", domL").append(i).append(");\n");
				}
			}
			for (LmdbNativeKernelIr.FilterInConstants filter : sipFilterSites) {
				source.append(
						"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.registerDomainConsumer(")
						.append(filter.domain).append(", \"")
						.append(javaString(filter.consumer == null ? "exact-membership" : filter.consumer))
						.append("\");\n");
			}
			for (LmdbNativeKernelIr.EnumerateDomain enumerate : sipDrivenSites) {
				source.append(
						"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.registerDomainConsumer(")
						.append(enumerate.domain).append(", \"")
						.append(javaString(enumerate.consumer == null ? "domain-driven" : enumerate.consumer))
						.append("\");\n");
			}
			if (telemetryEnabled()) {
				for (LmdbNativeKernelIr.Node execution : sipBatchProbeSites) {
					if (execution instanceof LmdbNativeKernelIr.SipDomainProbe probe) {
						source.append(
								"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.registerDomainConsumer(")
								.append(probe.domain).append(", \"BatchProbe(adjacency=")
								.append(probe.probeAdjacency).append(")\");\n");
					}
				}
			}
			for (int site = 0; site < runtimeFilterSites.size(); site++) {
				LmdbNativeKernelIr.Node filter = runtimeFilterSites.get(site);
				// A negative stage means none was recorded. The selected stage then falls back to
				// the site index, and the original stage falls back to the selected one. For
				// example, at site 2 with both stages at -1, the placement is recorded as 2, 2.
				int selected = filter.selectedFilterStage >= 0 ? filter.selectedFilterStage : site;
				int original = filter.originalFilterStage >= 0 ? filter.originalFilterStage : selected;
				source.append(
						"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordGeneratedFilterPlacement(")
						.append(filterKey(filter)).append(", \"")
						.append(javaString(filterLabel(filter))).append("\", ").append(original).append(", ")
						.append(selected).append(");\n");
			}
			// keyHooks depends on hooks, and both must be set before the dedup set and the group
			// maps below, which take keyHooks.
			source.append("        hooks = context.hooks;\n")
					.append("        keyHooks = hooks == null ? null : hooks.keySemantics();\n");
			if (kernel.requirements.scans > 0) {
				source.append("        scanner = context.scanner;\n");
			}
			for (int i = 0; i < kernel.requirements.plans; i++) {
				source.append("        p").append(i).append(" = context.plans[").append(i).append("];\n");
			}
			// This guard wraps both the dedup setup and the aggregate setup. Its closing brace is
			// emitted further down and must stay paired with it.
			if (kernel.boundedGroups) {
				source.append("        if (groupSink == null) {\n");
			}
			if (isDistinct()) {
				LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) kernel.terminal;
				// Aligned columns are tracked by dseen alone, and only the remaining columns go
				// into the RowSet. For example, 5 columns with 2 aligned give a RowSet of width 3.
				int residual = emit.cols.length - emit.alignedCount;
				if (residual > 0) {
					source.append("        dedup = new KernelRuntime.RowSet(").append(residual)
							.append(", 16, ")
							.append(kernel.requirements.semanticKeys ? "keyHooks"
									: "keyHooks == hooks ? null : keyHooks")
							.append(", null, KernelRuntime.cancellationPoll(cancel));\n");
				}
				if (emit.alignedCount > 0) {
					source.append("        dseen = false;\n");
				}
			}
			if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate && flatRootExistsShape == null) {
				LmdbNativeKernelIr.Aggregate agg = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
				if (streamingGroups()) {
					// sgSeen false marks that no group key has been seen yet, so the sgKey value
					// of -1 is never compared as a real key.
					source.append("        sgSeen = false;\n").append("        sgKey = -1L;\n");
					for (int i = 0; i < agg.outputs.length; i++) {
						source.append("        agC").append(i).append(" = 0L;\n");
						if (agg.outputs[i].kind == 2) {
							source.append("        agL").append(i).append(" = -1L;\n")
									.append("        agB").append(i).append(" = false;\n");
						}
					}
				} else {
					if (hasDistinctAggregate(agg)) {
						source.append(
								"        distinctExpected = context.distinctExpected;\n");
					}
					// A single group column uses a LongIntMap, and several columns use a RowSet
					// plus a scratch row. With no group columns, neither is created.
					if (agg.groupCols.length == 1) {
						source.append(
								"        groups = new KernelRuntime.LongIntMap(16, keyHooks, aggregateMemory, KernelRuntime.cancellationPoll(cancel));\n");
					} else if (agg.groupCols.length > 1) {
						source.append(
								"        groupKeys = new KernelRuntime.RowSet(").append(agg.groupCols.length)
								.append(", 16, keyHooks, aggregateMemory, KernelRuntime.cancellationPoll(cancel));\n")
								.append("        groupScratch = newLongAggregateArray(")
								.append(agg.groupCols.length).append(");\n");
					}
					// accCap must match the initial length of 16 used for every per-group array
					// allocated below.
					source.append("        accCap = 16;\n");
					for (int i = 0; i < agg.outputs.length; i++) {
						LmdbNativeKernelIr.AggregateOutput o = agg.outputs[i];
						switch (o.kind) {
						case 0:
						case 1:
							source.append("        agC").append(i).append(" = newLongAggregateArray(16);\n");
							break;
						case 2:
						case 9:
						case 10:
							// Hook-driven distinct outputs get no per-group hash sets here.
							if (o.hookDistinct) {
								break;
							}
							source.append(
									"        reserveAggregateArray(16, Long.BYTES);\n")
									.append("        agD").append(i)
									.append(" = new KernelRuntime.LongHashSet[16];\n");
							// An ordered domain adds count, last-value and flag arrays, plus a
							// check of whether the domain is in unsigned nondecreasing order.
							if (o.kind == 2 && o.orderedDomain >= 0) {
								source.append("        agC").append(i)
										.append(" = newLongAggregateArray(16);\n")
										.append("        agL").append(i)
										.append(" = newLongAggregateArray(16);\n")
										.append("        agB").append(i)
										.append(" = newBooleanAggregateArray(16);\n")
										.append("        agO").append(i)
										.append(" = KernelRuntime.unsignedNondecreasing(dom")
										.append(o.orderedDomain).append(", domO").append(o.orderedDomain)
										.append(", domL").append(o.orderedDomain).append(");\n");
							}
							break;
						case 3:
						case 6:
						case 11:
							break;
						case 7:
						case 8:
							source.append("        agW").append(i).append(" = newLongAggregateArray(16);\n")
									.append("        agB").append(i)
									.append(" = newBooleanAggregateArray(16);\n");
							break;
						default:
							source.append("        agM").append(i).append(" = newDoubleAggregateArray(16);\n")
									.append("        agB").append(i)
									.append(" = newBooleanAggregateArray(16);\n");
						}
					}
				}
			}
			if (kernel.boundedGroups) {
				source.append("        }\n");
			}
			// Both runtime exceptions and errors release whatever was already opened, then the
			// original failure is rethrown.
			source.append("        } catch (RuntimeException failure) {\n")
					.append("            KernelRuntime.closeAfterFailure(this, failure);\n")
					.append("            throw failure;\n").append("        } catch (Error failure) {\n")
					.append("            KernelRuntime.closeAfterFailure(this, failure);\n")
					.append("            throw failure;\n").append("        }\n").append("    }\n\n")
					.append("    @Override\n")
					.append("    public KernelWorkCounters workCounters() { return workCounters; }\n\n");
		}

        private void emitClose(final StringBuilder source) {
            source.append("    public void close() {\n")
                    .append("        if (closed) return;\n")
                    .append("        closed = true;\n");
            // Telemetry calls run inside one try that catches RuntimeException and Error, so a
            // failing recorder cannot stop the cursors and buffers below from being released. The
            // first failure is kept, later ones are added as suppressed, and it is rethrown only
            // at the end.
            source.append("        Throwable closeFailure = null;\n")
                    .append("        try {\n");
            for (int i = 0; i < sipFilterSites.size(); i++) {
                final LmdbNativeKernelIr.FilterInConstants filter = sipFilterSites.get(i);
                source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordSipBatch(")
                        .append(filter.domain).append(", \"")
                        .append(javaString(filter.consumer == null ? "exact-membership" : filter.consumer))
                        .append("\", sipTest").append(i).append(", sipReject").append(i)
                        .append(");\n");
            }
            for (int i = 0; i < sipDrivenSites.size(); i++) {
                final LmdbNativeKernelIr.EnumerateDomain enumerate = sipDrivenSites.get(i);
                source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordDomainDriven(")
                        .append(enumerate.domain).append(", \"")
                        .append(javaString(enumerate.consumer == null ? "domain-driven" : enumerate.consumer))
                        .append("\", sipDriven").append(i).append(");\n");
            }
            for (int i = 0; i < implicitSipDrivenSites.size(); i++) {
                final LmdbNativeKernelIr.EnumerateAdjKeys enumerate = implicitSipDrivenSites.get(i);
                source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordImplicitDomainDriven(\"")
                        .append("adjacency-key-domain[a=").append(enumerate.adjacency)
                        .append("]\", \"physical adjacency key cursor\", \"")
                        .append(javaString(enumerate.sipConsumer == null ? "domain-driven probe"
                                : enumerate.sipConsumer))
                        .append("\", \"ADJACENCY_KEY_DOMAIN\", true, Long.MAX_VALUE, implicitSipDriven").append(i)
                        .append(");\n");
            }
            // Batch-probe counters are reported only when telemetry is enabled. The SIP filter,
            // domain-driven and runtime-filter counters above are always reported.
            if (telemetryEnabled()) {
                for (int i = 0; i < sipBatchProbeSites.size(); i++) {
                    final LmdbNativeKernelIr.Node batch = sipBatchProbeSites.get(i);
                    if (batch instanceof LmdbNativeKernelIr.SipDomainProbe) {
                        final LmdbNativeKernelIr.SipDomainProbe probe = (LmdbNativeKernelIr.SipDomainProbe) batch;
                        source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordSipBatch(")
                                .append(probe.domain)
                                .append(", \"BatchProbe(adjacency=").append(probe.probeAdjacency).append(")\", sipBatchTests")
                                .append(i).append(", sipBatchRejects").append(i).append(");\n");
                    } else {
                        // Every entry that is not a SipDomainProbe is cast to SipKeyProbe, so any
                        // other node type in sipBatchProbeSites fails here with
                        // ClassCastException.
                        final LmdbNativeKernelIr.SipKeyProbe probe = (LmdbNativeKernelIr.SipKeyProbe) batch;
                        source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordImplicitSip(\"")
                                .append("adjacency-key-batch[a=").append(probe.domainAdjacency).append("]\", \"physical adjacency key cursor\", \"")
                                .append("BatchProbe(adjacency=").append(probe.probeAdjacency)
                                .append(")\", \"ADJACENCY_BATCH_SEMIJOIN\", true, Long.MAX_VALUE, sipBatchTests")
                                .append(i).append(", sipBatchRejects").append(i).append(");\n");
                    }
                }
            }
            for (int i = 0; i < runtimeFilterSites.size(); i++) {
                final LmdbNativeKernelIr.Node filter = runtimeFilterSites.get(i);
                // A site with no selected stage reports its own index, and a missing original
                // stage falls back to the selected one. For example, site 2 with both stages at -1
                // reports original 2 and selected 2.
                final int sel = filter.selectedFilterStage >= 0 ? filter.selectedFilterStage : i;
                final int orig = filter.originalFilterStage >= 0 ? filter.originalFilterStage : sel;
                // The reject count is computed in the generated code as rfTest - rfAccept. For
                // example, 100 tests and 30 accepts report 70 rejects.
                source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.observeGeneratedFilter(")
                        .append(filterKey(filter)).append(", \"").append(javaString(filterLabel(filter))).append("\", ")
                        .append(orig).append(", ").append(sel).append(", rfTest").append(i)
                        .append(", rfAccept").append(i).append(", 0L, rfTest").append(i).append(" - rfAccept").append(i)
                        .append(");\n");
            }
            if (!runtimeFilterSites.isEmpty()) {
                // Factorized counts are recorded only when runtime filter sites exist. The passed
                // count is factorCandidates - factorRejected.
                source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordFactorizedLevel(0L, 0L, factorCandidates, factorCandidates - factorRejected, factorRejected, 0L, factorCandidates, 0L);\n");
            }
            source.append("        } catch (RuntimeException failure) { closeFailure = failure; }\n")
                    .append("        catch (Error failure) { closeFailure = failure; }\n");
            for (final ProjectionSite site : projectionSites) {
                source.append("        try { closeProjection").append(site.id)
                        .append("(); } catch (RuntimeException cleanup) { if (closeFailure == null) closeFailure = cleanup; else closeFailure.addSuppressed(cleanup); }\n")
                        .append("        catch (Error cleanup) { if (closeFailure == null) closeFailure = cleanup; else closeFailure.addSuppressed(cleanup); }\n");
                emitCloseResource(source, "ppOwner" + site.id);
                source.append("        ppProgram").append(site.id).append(" = null;\n");
            }
            if (kernel.boundedOrder) {
                emitCloseResource(source, "orderedRows");
            }
            if (kernel.boundedGroups) {
                emitCloseResource(source, "groupSink");
            }
            // The cast assumes that a distinct kernel has an Emit terminal. dedup is released only
            // when fewer columns are aligned than emitted.
            if (isDistinct() && ((LmdbNativeKernelIr.Emit) kernel.terminal).alignedCount
                    < ((LmdbNativeKernelIr.Emit) kernel.terminal).cols.length) {
                emitCloseResource(source, "dedup");
            }
            // Per-group aggregate state is released only for a materialized aggregate: not the
            // flat-root-exists shape and not streaming groups.
            if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate && flatRootExistsShape == null
                    && !streamingGroups()) {
                final LmdbNativeKernelIr.Aggregate agg = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
                for (int i = 0; i < agg.outputs.length; i++) {
                    if (isGeneratedDistinct(agg.outputs[i])) {
                        // Each generated-distinct output holds one resource per set. Every element
                        // is closed and nulled, and a null array is skipped.
                        source.append("        if (agD").append(i).append(" != null) {\n")
                                .append("            for (int set = 0; set < agD").append(i).append(".length; set++) {\n")
                                .append("                closeFailure = KernelRuntime.closeResource(agD")
                                .append(i).append("[set], closeFailure);\n")
                                .append("                agD").append(i).append("[set] = null;\n")
                                .append("            }\n")
                                .append("        }\n")
                                .append("        agD").append(i).append(" = null;\n");
                    }
                }
                // A single group column keys groups directly, more than one uses groupKeys, and
                // zero group columns has neither to close.
                if (agg.groupCols.length == 1) {
                    emitCloseResource(source, "groups");
                } else if (agg.groupCols.length > 1) {
                    emitCloseResource(source, "groupKeys");
                }
                // Reserved bytes are released before aggregateMemory is closed. The counter is
                // zeroed even if the release throws, so the reservation is never handed back
                // twice.
                source.append("        if (aggregateArrayBytes > 0L) {\n")
                        .append("            try { releaseAggregateBytes(aggregateArrayBytes); }\n")
                        .append("            catch (RuntimeException cleanup) { if (closeFailure == null) closeFailure = cleanup; else closeFailure.addSuppressed(cleanup); }\n")
                        .append("            catch (Error cleanup) { if (closeFailure == null) closeFailure = cleanup; else closeFailure.addSuppressed(cleanup); }\n")
                        .append("        }\n")
                        .append("        aggregateArrayBytes = 0L;\n")
                        .append("        closeFailure = KernelRuntime.closeResource(aggregateMemory, closeFailure);\n")
                        .append("        aggregateMemory = null;\n");
                if (agg.groupCols.length > 1) {
                    source.append("        groupScratch = null;\n");
                }
                for (int i = 0; i < agg.outputs.length; i++) {
                    final LmdbNativeKernelIr.AggregateOutput output = agg.outputs[i];
                    // Kinds 3, 6 and 11 have no per-output arrays to clear here. Every kind not
                    // listed falls to the agM/agB default.
                    switch (output.kind) {
                    case 0:
                    case 1:
                        source.append("        agC").append(i).append(" = null;\n");
                        break;
                    case 2:
                    case 9:
                    case 10:
                        // Outputs marked hookDistinct skip these nulls. A kind-2 output with an
                        // ordered domain also drops agC, agL and agB.
                        if (!output.hookDistinct) {
                            source.append("        agD").append(i).append(" = null;\n");
                            if (output.kind == 2
                                    && output.orderedDomain >= 0) {
                                source.append("        agC").append(i).append(" = null;\n")
                                        .append("        agL").append(i).append(" = null;\n")
                                        .append("        agB").append(i).append(" = null;\n");
                            }
                        }
                        break;
                    case 3:
                    case 6:
                    case 11:
                        break;
                    case 7:
                    case 8:
                        source.append("        agW").append(i).append(" = null;\n")
                                .append("        agB").append(i).append(" = null;\n");
                        break;
                    default:
                        source.append("        agM").append(i).append(" = null;\n")
                                .append("        agB").append(i).append(" = null;\n");
                        break;
                    }
                }
            }
            // This is the exact complement of the materialized-aggregate condition above, so
            // aggregateMemory is closed once on every shape: either inside that block or here.
            if (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate) || flatRootExistsShape != null
                    || streamingGroups()) {
                source.append("        closeFailure = KernelRuntime.closeResource(aggregateMemory, closeFailure);\n")
                        .append("        aggregateMemory = null;\n");
            }
            for (int i = 0; i < kernel.requirements.scans; i++) {
                emitCloseResource(source, "sc" + i);
            }
            for (int i = 0; i < expansionCursorTypes.size(); i++) {
                emitCloseResource(source, "xc" + i);
            }
            // ar and dr share the bound-run cursor count, but dr cursors exist only in the
            // flat-root-exists shape.
            for (int i = 0; i < nextBoundRunCursorId; i++) {
                emitCloseResource(source, "ar" + i);
                if (flatRootExistsShape != null) {
                    emitCloseResource(source, "dr" + i);
                }
            }
            for (int i = 0; i < nextKeyRunCursorId; i++) {
                emitCloseResource(source, "ak" + i);
            }
            // Each batch-probe site owns two cursors, sipC and sipDR, and both are released.
            for (int i = 0; i < sipBatchProbeSites.size(); i++) {
                emitCloseResource(source, "sipC" + i);
                emitCloseResource(source, "sipDR" + i);
            }
            // Predicate enumeration cursors are released only for resumable kernels.
            if (kernel.resumable) {
                for (int i = 0; i < nextPredicateEnumId; i++) {
                    emitCloseResource(source, "epC" + i);
                }
            }
            // The factor-plan cursor is named after its plan index. It is released only when the
            // kernel has a factor plan.
            final LmdbNativeKernelIr.PlanFactors closeFactors = LmdbNativeKernelIr.factorPlan(kernel);
            if (closeFactors != null) {
                emitCloseResource(source, "fc" + closeFactors.plan);
            }
            // For each plan, pc is closed before p.
            for (int i = 0; i < kernel.requirements.plans; i++) {
                emitCloseResource(source, "pc" + i);
                emitCloseResource(source, "p" + i);
            }
            // out is nulled only when not in the flat-root-exists shape.
            if (flatRootExistsShape == null) {
                source.append("        out = null;\n");
            }
            // The first close failure is rethrown only after every resource has been released and
            // nulled.
            source.append("        KernelRuntime.rethrowCloseFailure(closeFailure);\n")
                    .append("    }\n\n");
        }

        /**
         * Each resource is closed through closeResource, which carries the accumulated failure
         * forward, and the field is nulled even when the close throws.
         */
        private static void emitCloseResource(final StringBuilder source, final String field) {
            source.append("        closeFailure = KernelRuntime.closeResource(")
                    .append(field).append(", closeFailure); ").append(field).append(" = null;\n");
        }

        private void emitFill(final StringBuilder source) {
            // maxRows of 0 or less returns 0 before any work. Any failure closes the kernel before
            // it propagates, so a failed fill leaves no cursor open.
            source.append("    public int fill(long[] rowBuffer, int maxRows) {\n")
            .append("        if (maxRows <= 0) return 0;\n")
            .append("        try { return fillOpen(rowBuffer, maxRows); }\n")
            .append("        catch (RuntimeException failure) { KernelRuntime.closeAfterFailure(this, failure); throw failure; }\n")
            .append("        catch (Error failure) { KernelRuntime.closeAfterFailure(this, failure); throw failure; }\n")
            .append("    }\n\n");
            if (flatRootExistsShape != null) {
                source.append("    private int fillOpen(long[] rowBuffer, int maxRows) {\n");
                if (kernel.boundedGroups) {
                    // While groupSink is set, it takes precedence over the shape-specific path
                    // below. The size check widens to long so a large maxRows cannot overflow; for
                    // example, 2^30 rows times stride 4 would wrap as an int.
                    source.append("        if (groupSink != null) { if (closed || maxRows <= 0) return 0;")
                            .append(" if ((long)maxRows * ").append(stride)
                            .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");")
                            .append(kernel.terminal.mods.limit == 0L ? " return 0;"
                                    : " if (!ran) { ran = true; run(); flush(); } return groupSink.fill(rowBuffer, maxRows);")
                            .append(" }\n");
                }
                // The flat-root-exists shape yields exactly one row holding flatCount.
                // flatReturned makes every later call return 0.
                source.append("        if (flatReturned || maxRows <= 0) {\n")
                        .append("            return 0;\n")
                        .append("        }\n")
                        .append("        if (!ran) {\n")
                        .append("            ran = true;\n")
                        .append("            run();\n")
                        .append("        }\n")
                        .append("        rowBuffer[0] = flatCount;\n")
                        .append("        flatReturned = true;\n")
                        .append("        return 1;\n")
                        .append("    }\n\n");
                return;
            }
            if (kernel.resumable) {
                source.append("    private int fillOpen(long[] rowBuffer, int maxRows) {\n");
                if (kernel.boundedGroups) {
                    source.append("        if (groupSink != null) { if (closed || maxRows <= 0) return 0;")
                            .append(" if ((long)maxRows * ").append(stride)
                            .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");")
                            .append(kernel.terminal.mods.limit == 0L ? " return 0;"
                                    : " if (!ran) { ran = true; run(); flush(); } return groupSink.fill(rowBuffer, maxRows);")
                            .append(" }\n");
                }
                // run() fills at most cap rows and sets full when it stops early. A call that ends
                // with full still false has exhausted the input, so done is set.
                source.append("        if (done || maxRows <= 0) {\n")
                        .append("            return 0;\n")
                        .append("        }\n")
                        .append("        if ((long)maxRows * ").append(stride)
                        .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");\n")
                        .append(kernel.terminal.mods.limit == 0L
                                ? "        done = true; if (done) return 0;\n"
                                : "")
                        .append("        sink = rowBuffer;\n")
                        .append("        cap = maxRows;\n")
                        .append("        sinkRows = 0;\n")
                        .append("        full = false;\n")
                        .append("        run();\n")
                        .append("        if (!full) {\n")
                        .append("            done = true;\n")
                        .append("        }\n")
                        .append("        return sinkRows;\n")
                        .append("    }\n\n");
                return;
            }
            if (kernel.boundedOrder) {
                source.append("    private int fillOpen(long[] rowBuffer, int maxRows) {\n");
                if (kernel.boundedGroups) {
                    source.append("        if (groupSink != null) { if (closed || maxRows <= 0) return 0;")
                            .append(" if ((long)maxRows * ").append(stride)
                            .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");")
                            .append(kernel.terminal.mods.limit == 0L ? " return 0;"
                                    : " if (!ran) { ran = true; run(); flush(); } return groupSink.fill(rowBuffer, maxRows);")
                            .append(" }\n");
                }
                // Bounded ordering runs and flushes once, then pages the remaining rows out of
                // orderedRows.
                source.append("        if (closed || maxRows <= 0) return 0;\n")
                        .append("        if ((long)maxRows * ").append(stride)
                        .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");\n")
                        .append(kernel.terminal.mods.limit == 0L
                                ? "        return 0;\n"
                                : "        if (!ran) { ran = true; run(); flush(); }\n        return orderedRows.fill(rowBuffer, maxRows);\n")
                        .append("    }\n\n");
                return;
            }
            source.append("    private int fillOpen(long[] rowBuffer, int maxRows) {\n");
            if (kernel.boundedGroups) {
                source.append("        if (groupSink != null) { if (closed || maxRows <= 0) return 0;")
                        .append(" if ((long)maxRows * ").append(stride)
                        .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");")
                        .append(kernel.terminal.mods.limit == 0L ? " return 0;"
                                : " if (!ran) { ran = true; run(); flush(); } return groupSink.fill(rowBuffer, maxRows);")
                        .append(" }\n");
            }
            // The default path materializes every row into out on the first call, then copies
            // successive pages from outPos. For example, outCount 10, outPos 8 and maxRows 5 copy
            // 2 rows.
            source.append("        if (!ran) {\n").append("            ran = true;\n")
                    .append("            run();\n")
                    .append("            flush();\n")
                    .append("        }\n")
                    .append("        int remaining = outCount - outPos;\n")
                    .append("        int rows = remaining < maxRows ? remaining : maxRows;\n")
                    .append("        if (rows <= 0) {\n")
                    .append("            return 0;\n")
                    .append("        }\n")
                    .append("        System.arraycopy(out, outPos * ").append(stride)
                    .append(", rowBuffer, 0, rows * ").append(stride).append(");\n")
                    .append("        outPos += rows;\n")
                    .append("        return rows;\n")
                    .append("    }\n\n");
        }
        private void emitFlush(final StringBuilder source) {
            source.append("    private void flush() {\n");
            if (kernel.boundedGroups) {
                // A group sink finishes on its own, and the modifier pass over out is skipped.
                source.append("        if (groupSink != null) { groupSink.finish(); return; }\n");
            }
            // Aggregate terminal: emit each group, then apply the same modifier pass as the row path.
            if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate) {
                final LmdbNativeKernelIr.Aggregate agg = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
                if (streamingGroups()) {
                    // With streaming groups, a row is emitted only if a group was seen, so empty
                    // input yields no row.
                    source.append("        if (sgSeen) {\n")
                            .append("            emitGroup(0);\n")
                            .append("        }\n");
                } else if (agg.groupCols.length == 0) {
                    // Without group columns, the single group is emitted unconditionally, so even
                    // empty input yields one row.
                    source.append("        ensure(0);\n").append("        emitGroup(0);\n");
                } else if (agg.groupCols.length == 1) {
                    source.append("        int n = groups.size();\n")
                            .append("        for (int g = 0; g < n; g++) {\n")
                            .append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
                            .append("            emitGroup(g);\n")
                            .append("        }\n");
                } else {
                    source.append("        int n = groupKeys.size();\n")
                            .append("        for (int g = 0; g < n; g++) {\n")
                            .append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
                            .append("            emitGroup(g);\n")
                            .append("        }\n");
                }
            }
            // With bounded ordering, rows go to orderedRows, so the sort, offset and limit over
            // out below are skipped.
            if (kernel.boundedOrder) {
                source.append("        orderedRows.finish();\n")
                        .append("    }\n\n");
                return;
            }
            final LmdbNativeKernelIr.OutputMods mods = kernel.terminal.mods;
            if (mods.orderKeys != null) {
                final StringBuilder keys = new StringBuilder("new int[]{");
                for (int p = 0; p < mods.orderKeys.length; p++) {
                    keys.append(p == 0 ? "" : ", ").append(mods.orderKeys[p]);
                }
                keys.append('}');
                final String desc;
                if (mods.descending == null) {
                    // The cast keeps the null argument typed as boolean[] in the generated call.
                    // The hooks argument is typed the same way.
                    desc = "(boolean[]) null";
                } else {
                    final StringBuilder d = new StringBuilder("new boolean[]{");
                    for (int p = 0; p < mods.descending.length; p++) {
                        d.append(p == 0 ? "" : ", ").append(mods.descending[p]);
                    }
                    d.append('}');
                    desc = d.toString();
                }
                final String hooks = mods.valueOrder ? "hooks" : "(KernelHooks) null";
                if (mods.limit >= 0L) {
                    // With a limit only limit+offset rows can be emitted, so a top-k pass replaces the full sort.
                    final int bound = NativeSliceMath
                            .boundedInt(NativeSliceMath.limitPlusOffset(mods.limit, mods.offset));
                    source.append("        outCount = KernelRuntime.topKRows(out, outCount, ")
                            .append(stride).append(", ").append(keys).append(", ").append(desc)
                            .append(", ").append(hooks).append(", ").append(bound).append(");\n");
                } else {
                    source.append("        KernelRuntime.sortRows(out, outCount, ").append(stride)
                            .append(", ").append(keys).append(", ").append(desc)
                            .append(", ").append(hooks).append(");\n");
                }
            }
            // The offset is applied after sorting and before the limit. drop is capped at
            // outCount, so offset 5 over 3 rows leaves 0 rows rather than a negative count.
            if (mods.offset > 0L) {
                final int skip = NativeSliceMath.boundedInt(mods.offset);
                source.append("        int drop = outCount < ").append(skip).append(" ? outCount : ").append(skip)
                        .append(";\n")
                        .append("        System.arraycopy(out, drop * ").append(stride)
                        .append(", out, 0, (outCount - drop) * ").append(stride).append(");\n")
                        .append("        outCount -= drop;\n");
            }
            // The limit is applied last, to rows that have already had the offset removed.
            if (mods.limit >= 0L) {
                final int cap = NativeSliceMath.boundedInt(mods.limit);
                source.append("        if (outCount > ").append(cap).append(") {\n")
                        .append("            outCount = ").append(cap).append(";\n").append("        }\n");
            }
            source.append("    }\n\n");
        }

		private void emitRowSink(StringBuilder source) {
			if (kernel.resumable) {
				LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) kernel.terminal;
				source.append("    private void emitRow() {\n");
				// rowScratch is filled only for the distinct guard, which reads it; the sink is
				// written straight from the variables.
				if (emit.distinct) {
					for (int i = 0; i < emit.cols.length; i++) {
						source.append("        rowScratch[").append(i)
								.append("] = v").append(emit.cols[i]).append(";\n");
					}
					emitDistinctGuard(source, emit);
				}
				// The offset is checked before the limit, so skipped rows never count toward the
				// limit.
				if (emit.mods.offset > 0) {
					source.append("        if (streamSkipped < ").append(emit.mods.offset)
							.append("L) { streamSkipped++; return; }\n");
				}
				// Once the limit is reached, the row is dropped and the stream ends.
				if (emit.mods.limit >= 0) {
					source.append("        if (streamReturned >= ").append(emit.mods.limit)
							.append("L) { done = full = true; return; }\n");
				}
				source.append("        int base = sinkRows * ").append(stride).append(";\n");
				for (int i = 0; i < emit.cols.length; i++) {
					source.append("        sink[base + ").append(i)
							.append("] = v").append(emit.cols[i]).append(";\n");
				}
				// The row that reaches the limit is still stored; done and full end the stream
				// after it.
				if (emit.mods.limit >= 0) {
					source.append("        if (++streamReturned >= ").append(emit.mods.limit)
							.append("L) { done = full = true; }\n");
				}
				// full is set once the sink holds cap rows of stride longs each.
				source.append("        sinkRows++;\n")
						.append("        if (sinkRows >= cap) {\n")
						.append("            full = true;\n")
						.append("        }\n")
						.append("    }\n\n");
				return;
			}
			if (kernel.terminal instanceof LmdbNativeKernelIr.Emit) {
				LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) kernel.terminal;
				source.append("    private void emitRow() {\n");
				for (int i = 0; i < emit.cols.length; i++) {
					source.append("        rowScratch[").append(i).append("] = v").append(emit.cols[i]).append(";\n");
				}
				// Bounded groups take the row before the distinct and limit checks, and nothing
				// reaches appendRow.
				if (kernel.boundedGroups) {
					source.append("        if (groupSink != null) { groupSink.addDistinct(rowScratch); return; }\n");
				}
				if (emit.distinct) {
					emitDistinctGuard(source, emit);
				}
				LmdbNativeKernelIr.OutputMods mods = emit.mods;
				// With order keys every row must be kept for sorting, so the early cut at limit
				// plus offset applies only to unordered output.
				if (mods.limit >= 0 && mods.orderKeys == null) {
					source.append("        if ((long) outCount >= ").append(NativeSliceMath.limitPlusOffset(
														mods.limit,
														mods.offset))
							.append("L) {\n")
							.append("            return;\n")
							.append("        }\n");
				}
				source.append("        appendRow();\n")
						.append("    }\n\n");
			}
			if (kernel.boundedOrder) {
				source.append("    private void appendRow() { orderedRows.add(rowScratch); }\n\n");
				return;
			}
			// The materialization capacity check runs before every appended row, including the
			// first.
			source.append("    private void appendRow() {\n")
					.append("        KernelRuntime.checkMaterializationCapacity(cancel, outCount);\n")
					.append("        if (").append(stride).append(" != 0 && (long) outCount + 1L > out.length / ")
					.append(stride).append(") {\n");
			if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate && flatRootExistsShape == null
					&& !streamingGroups() && !kernel.boundedOrder && !kernel.resumable) {
				source.append("            growAggregateOutput();\n");
			} else {
				// Doubling keeps the first outCount * stride longs, which are the only filled
				// ones.
				source.append("            long[] bigger = new long[out.length * 2];\n")
						.append("            System.arraycopy(out, 0, bigger, 0, outCount * ").append(stride)
						.append(");\n")
						.append("            out = bigger;\n");
			}
			source.append("        }\n")
					.append("        for (int i = 0; i < ").append(stride).append("; i++) {\n")
					.append("            out[outCount * ").append(stride).append(" + i] = rowScratch[i];\n")
					.append("        }\n")
					.append("        outCount++;\n")
					.append("    }\n\n");
		}

		/**
		 * True if any output needs a generated distinct set, meaning it is a distinct kind not
		 * handled by hooks.
		 */
		private static boolean hasDistinctAggregate(LmdbNativeKernelIr.Aggregate aggregate) {
			for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
				if (isGeneratedDistinct(output)) {
					return true;
				}
			}
			return false;
		}

		private static boolean isDistinctAggregate(LmdbNativeKernelIr.AggregateOutput output) {
			return output.kind == 2
					|| output.kind == 9
					|| output.kind == 10;
		}

		private static boolean isGeneratedDistinct(LmdbNativeKernelIr.AggregateOutput output) {
			return isDistinctAggregate(output) && !output.hookDistinct;
		}

		private static String distinctCountExpression(LmdbNativeKernelIr.AggregateOutput output, int index) {
			// A group whose set is still null counts 0.
			String hashCount = "(agD" + index + "[g] == null ? 0L : (long) agD" + index + "[g].size())";
			return output.orderedDomain >= 0
					? "(agO" + index + " ? agC" + index + "[g] : " + hashCount + ")"
					: hashCount;
		}

		private static String aggregateInputValue(LmdbNativeKernelIr.AggregateOutput output) {
			if (output.kind == 0) {
				return "0L";
			}
			String value = "v" + output.col;
			// Unbound inputs are passed as -1L. Kind 0 has no input column and always passes 0L.
			return "KernelHooks.isBoundValue(hooks, " + value + ") ? " + value + " : -1L";
		}

		private static String aggregateInputPresent(String value) {
			return "KernelHooks.isBoundValue(hooks, " + value + ")";
		}

		private static void emitCountDistinctUpdate(StringBuilder source,
				LmdbNativeKernelIr.AggregateOutput output, int index, String value) {
			source.append("        if (KernelHooks.isBoundValue(hooks, ").append(value).append(")) {\n");
			if (output.hookDistinct) {
				source.append("            hooks.accumulateDistinct(").append(index)
						.append(", g, ").append(value).append(");\n")
						.append("        }\n");
				return;
			}
			if (output.orderedDomain >= 0) {
				// This counts a value whenever it differs from the last one seen for the group.
				// That equals the distinct count only when equal terms arrive adjacent. agB marks
				// that agL holds a value.
				source.append("            if (agO").append(index).append(") {\n")
						.append("                if (!agB").append(index)
						.append("[g] || !keyHooks.sameRdfTerm(agL").append(index)
						.append("[g], ").append(value).append(")) {\n")
						.append("                    agL").append(index).append("[g] = ").append(value).append(";\n")
						.append("                    agB").append(index).append("[g] = true;\n")
						.append("                    agC").append(index).append("[g]++;\n")
						.append("                }\n")
						.append("            } else {\n")
						.append("                agD").append(index).append("[g].add(").append(value).append(");\n")
						.append("            }\n");
			} else {
				source.append("            agD").append(index).append("[g].add(").append(value).append(");\n");
			}
			source.append("        }\n");
		}

		private String emitAggregateProjections(String fallback) {
			LmdbNativeKernelIr.AggregateProjections spec = kernel.aggregateProjections;
			LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
			LmdbNativeKernelIr.PlanRows plan = spec.input;
			int[][] projections = spec.layout.columns();
			boolean[] exact = spec.layout.exactWeights();
			StringBuilder body = new StringBuilder("    private void runMarginals() {\n");
			// Weighted numeric projections need hook support; without it, the whole run is
			// delegated to the fallback method.
			if (spec.weightedNumeric) {
				body.append("        if (!hooks.supportsWeightedNumericAggregates()) { ")
						.append(fallback).append("(); return; }\n");
			}
			emitPlanInputs(body, "        ", plan);
			body.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelMarginalCursor m = ")
					.append("org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelMarginalCursor.open(p")
					.append(plan.plan).append(", ").append(plan.outCols.length).append(", new int[][] {");
			for (int[] projection : projections) {
				body.append("new int[] {");
				for (int c : projection) {
					body.append(c).append(',');
				}
				body.append("},");
			}
			body.append("}, new boolean[] {");
			for (boolean e : exact) {
				body.append(e).append(',');
			}
			// A body exception is recorded so that a close failure is rethrown only when the body
			// succeeded; otherwise the body exception propagates, and closeResource receives it.
			body.append("}, cancel);\n        Throwable failure = null;\n        try {\n");
			boolean countPartitions = LmdbNativeKernelIr.permitsPrefixPartitions(aggregate);
			// Prefix partitions are enabled only when the aggregate permits them.
			if (countPartitions) {
				body.append("            m.permitPrefixPartitions();\n");
			}
			body.append("            while (m.nextBatch()) {\n");
			int[] allChannels = new int[aggregate.outputs.length];
			for (int i = 0; i < allChannels.length; i++) {
				allChannels[i] = i;
			}
			// Index projections.length lies past every request index, so the flat update never
			// clashes with updateMarginal0 through updateMarginal(n-1).
			int flatMethod = projections.length;
			emitMarginalUpdate(aggregate, flatMethod, allChannels);
			// Flat batches are replayed row by row through an update covering every aggregate channel.
			body.append("                int flatCount = m.flatRowCount();\n")
					.append("                if (flatCount != 0) {\n")
					.append("                    long[] flatValues = m.flatValues(), flatWeights = m.flatWeights();\n")
					.append("                    for (int row = 0; row < flatCount; row++) {\n")
					.append("                        int base = row * ").append(plan.outCols.length).append(";\n");
			// Column indexes must stay below 64, because 1L << c shifts by c mod 64 and column 64
			// would alias column 0.
			long demanded = 0L;
			for (int[] projection : projections) {
				for (int c : projection) {
					demanded |= 1L << c;
				}
			}
			// Walks the set bits lowest first, clearing one per step; for example, a demanded mask
			// of 0b1010 copies columns 1 and then 3. Only columns that some projection reads are
			// loaded from a flat row.
			for (long rest = demanded; rest != 0; rest &= rest - 1) {
				int c = Long.numberOfTrailingZeros(rest);
				body.append("                        v").append(plan.outCols[c])
						.append(" = flatValues[base + ").append(c).append("];\n");
			}
			body.append("                        updateMarginal").append(flatMethod)
					.append("(flatWeights[row]);\n")
					.append("                    }\n")
					.append("                    m.finishFlat();\n")
					.append("                    continue;\n")
					.append("                }\n");
			// Bit mask of the plan output columns that hold group keys.
			long groupColumns = 0L;
			for (int c = 0; c < plan.outCols.length; c++) {
				for (int group : aggregate.groupCols) {
					if (plan.outCols[c] == group) {
						groupColumns |= 1L << c;
					}
				}
			}
			// When the cursor reports every group column constant for the batch, a traversal can
			// resolve the group once and reuse it. With no group columns the mask is 0, so this is
			// always true.
			body.append("                boolean constantGroups = (m.constantColumns() & ").append(groupColumns)
					.append("L) == ").append(groupColumns).append("L;\n");
			for (int request = 0; request < projections.length; request++) {
				body.append("                runMarginal").append(request).append("(m, constantGroups);\n");
				emitMarginalTraversal(spec, aggregate, request, groupColumns);
				emitMarginalUpdate(aggregate, request, spec.layout.channels(request));
			}
			emitMarginalGroupResolver(aggregate);
			body.append(
					"            }\n        } catch (RuntimeException problem) { failure = problem; throw problem; }\n")
					.append("        catch (Error problem) { failure = problem; throw problem; }\n")
					.append("        finally {\n")
					.append("            Throwable closing = KernelRuntime.closeResource(m, failure);\n");
			// The plan restore sits in finally so it runs whether the batch loop completes or
			// throws.
			emitPlanRestore(body, "            ", plan);
			body.append(
					"            if (failure == null) KernelRuntime.rethrowCloseFailure(closing);\n        }\n    }\n\n");
			methods.add(body.toString());
			return "runMarginals";
		}

		private void emitMarginalTraversal(LmdbNativeKernelIr.AggregateProjections spec,
				LmdbNativeKernelIr.Aggregate aggregate, int request, long groupColumns) {
			LmdbNativeKernelIr.PlanRows plan = spec.input;
			int[] projected = spec.layout.columns(request);
			int[] channels = spec.layout.channels(request);
			boolean exact = spec.layout.exactWeights()[request];
			// Rows where no channel of this request sees a bound input get weight 1 instead of
			// their multiplicity. A kind 0 channel always counts as observed.
			String observed = "false";
			if (exact) {
				List<String> terms = new ArrayList<>();
				for (int channel : channels) {
					LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[channel];
					terms.add(output.kind == 0
							? "true"
							: aggregateInputPresent("v" + output.col));
				}
				observed = "(" + String.join(" || ", terms) + ")";
			}
			// The only projected column outside the group keys, or -1 if there is none or more than one.
			int argument = -1;
			for (int column : projected) {
				if ((groupColumns & (1L << column)) == 0) {
					// A second non-group column disables the window path.
					if (argument != -1) {
						argument = -1;
						break;
					}
					argument = column;
				}
			}
			StringBuilder code = new StringBuilder("    private void runMarginal" + request
					+ "(org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelMarginalCursor m, boolean constantGroups) {\n"
					+
					"        int group = -1;\n");
			// This fast path applies only when the cursor windows over exactly this request's
			// single non-group column; otherwise the generic row loop below runs.
			if (argument >= 0) {
				code.append("        if (m.windowColumn(").append(request).append(") == ")
						.append(argument).append(") {\n")
						.append("            long scale = 0L;\n")
						.append("            int size;\n")
						.append("            while ((size = m.nextWindow(").append(request).append(")) != 0) {\n")
						.append("                long[] ids = m.windowValues(), weights = m.windowWeights();\n")
						.append("                int start = m.windowStart(), end = start + size;\n");
				// A new prefix means new group keys, so the key variables are reloaded and both
				// the cached group and the scale are dropped.
				code.append("                if (m.windowPrefixChanged()) {\n")
						.append("                    group = -1; scale = 0L;\n");
				for (int column : projected) {
					if (column != argument) {
						code.append("                    v").append(plan.outCols[column])
								.append(" = m.value(").append(column).append(");\n");
					}
				}
				code.append("                }\n");
				code.append("                if (group < 0) group = marginalGroup();\n")
						.append("                for (int position = start; position < end; position++) {\n")
						.append("                    v").append(plan.outCols[argument])
						.append(" = ids[position];\n");
				if (exact) {
					code.append("                    long weight = 1L;\n")
							.append("                    if (").append(observed).append(") {\n")
							.append("                        if (scale == 0L) scale = m.windowScale();\n")
							.append("                        weight = Math.multiplyExact(scale, weights[position]);\n")
							.append("                    }\n");
				}
				code.append("                    updateMarginal").append(request).append("(")
						.append(exact ? "weight" : "1L").append(", group);\n")
						.append("                }\n")
						.append("            }\n")
						.append("            return;\n")
						.append("        }\n");
			}
			code.append("        while (m.next(").append(request).append(")) {\n");
			for (int column : projected) {
				code.append("            v").append(plan.outCols[column])
						.append(" = m.value(").append(column).append(");\n");
			}
			code.append(
					"            if (group < 0 || !constantGroups) group = marginalGroup();\n")
					.append("            updateMarginal").append(request).append("(")
					.append(exact ? observed + " ? m.multiplicity() : 1L" : "1L").append(", group);\n")
					.append("        }\n    }\n\n");
			methods.add(code.toString());
		}

		private void emitMarginalGroupResolver(LmdbNativeKernelIr.Aggregate aggregate) {
			// The identity map ensures marginalGroup is emitted once per aggregate instance. put
			// returns non-null on a repeat call, and a second method with the same name would not
			// compile.
			if (marginalResolvers.put(aggregate, Boolean.TRUE) != null) {
				return;
			}
			StringBuilder code = new StringBuilder("    private int marginalGroup() {\n");
			if (kernel.boundedGroups) {
				code.append("        if (groupSink != null) return -1;\n");
			}
			if (aggregate.groupCols.length == 0) {
				code.append("        int g = 0;\n");
			} else if (aggregate.groupCols.length == 1) {
				code.append("        int g = groups.getOrInsert(v").append(aggregate.groupCols[0])
						.append(");\n");
			} else {
				for (int i = 0; i < aggregate.groupCols.length; i++) {
					code.append("        groupScratch[").append(i).append("] = v")
							.append(aggregate.groupCols[i]).append(";\n");
				}
				code.append("        int g = groupKeys.internOrGet(groupScratch, 0);\n");
			}
			// ensure(g) runs before any update indexes per-group state with g.
			code.append("        ensure(g);\n        return g;\n    }\n\n");
			methods.add(code.toString());
		}

		private void emitMarginalUpdate(LmdbNativeKernelIr.Aggregate aggregate, int request, int[] channels) {
			// The one-argument overload passes -1 so that the group is resolved lazily inside.
			StringBuilder source = new StringBuilder(
					"    private void updateMarginal" + request
							+ "(long n) {\n        updateMarginal" + request
							+ "(n, -1);\n    }\n\n    private void updateMarginal" + request
							+ "(long n, int g) {\n");
			if (kernel.boundedGroups) {
				source.append("        if (groupSink != null) {\n");
				for (int i = 0; i < aggregate.groupCols.length; i++) {
					source.append("            boundedGroupInput[").append(i).append("] = v")
							.append(aggregate.groupCols[i]).append(";\n");
				}
				// With no channels, a single call with channel -1 still hands the row's group keys
				// to the sink.
				if (channels.length == 0) {
					source.append("            groupSink.addChannel(boundedGroupInput, -1, -1L, 1L);\n");
				}
				for (int channel : channels) {
					source.append("            groupSink.addChannel(boundedGroupInput, ").append(channel)
							.append(", ").append(aggregateInputValue(aggregate.outputs[channel]))
							.append(", n);\n");
				}
				source.append("            return;\n        }\n");
			}
			// A negative g means the caller has not resolved the group yet.
			source.append("        if (g < 0) g = marginalGroup();\n");
			for (int i : channels) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				String value = "v" + output.col;
				switch (output.kind) {
				case 0:
					source.append("        agC").append(i).append("[g] = Math.addExact(agC").append(i)
							.append("[g], n);\n");
					break;
				case 1:
					source.append("        if (").append(aggregateInputPresent(value))
							.append(") agC").append(i).append("[g] = Math.addExact(agC").append(i)
							.append("[g], n);\n");
					break;
				case 2:
					// Count distinct also ignores n; each bound value counts at most once per
					// group.
					emitCountDistinctUpdate(source, output, i, value);
					break;
				case 3:
				case 6:
					source.append("        if (").append(aggregateInputPresent(value))
							.append(") hooks.accumulateNumericWeighted(").append(i).append(", g, ")
							.append(value).append(", n);\n");
					break;
				case 7:
				case 8:
					// Kind 7 passes true to replacesWinner and kind 8 passes false. Until agB is
					// set, the first bound value wins unconditionally.
					source.append("        if (").append(aggregateInputPresent(value)).append(" && (!agB")
							.append(i)
							.append("[g] || hooks.replacesWinner(").append(value).append(", agW").append(i)
							.append("[g], ").append(output.kind == 7)
							.append(", hooks.aggregatePositionMask(").append(i).append(")))) { agW").append(i)
							.append("[g] = ").append(value).append("; agB").append(i).append("[g] = true; }\n");
					break;
				case 9:
				case 10:
					if (output.hookDistinct) {
						source.append("        if (").append(aggregateInputPresent(value))
								.append(") hooks.accumulateDistinct(").append(i).append(", g, ")
								.append(value).append(");\n");
					} else {
						// The value is accumulated only when the set reports it new for the group.
						// The weight n is ignored, so a duplicate contributes once.
						source.append("        if (").append(aggregateInputPresent(value)).append(" && agD")
								.append(i).append("[g].add(").append(value)
								.append(")) hooks.accumulateNumeric(").append(i).append(", g, ")
								.append(value).append(");\n");
					}
					break;
				default:
					// Marginal evaluation supports only the kinds above, and any other kind fails
					// while emitting.
					throw new IllegalStateException("unsupported marginal aggregate");
				}
			}
			source.append("    }\n\n");
			methods.add(source.toString());
		}

		private void emitAggregateSupport(StringBuilder source) {
			LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
			if (streamingGroups()) {
				emitStreamingAggregateSupport(source, aggregate);
				return;
			}
			// reserveAggregateBytes computes the new total before reserving, so an overflowing
			// total fails before any memory is taken, and the field changes only after reserve
			// succeeds. growAggregateOutput reserves the doubled size before copying and releases
			// the old size after, so the budget covers both arrays while they coexist; if the
			// reservation throws, out is left unchanged.
			source.append("    private void reserveAggregateArray(long elements, long elementBytes) {\n")
					.append("        reserveAggregateBytes(KernelRuntime.aggregateArrayBytes(elements, elementBytes));\n")
					.append("    }\n\n")
					.append("    private void reserveAggregateBytes(long bytes) {\n")
					.append(
							"        long total = KernelRuntime.aggregateTotalBytes(aggregateArrayBytes, bytes);\n")
					.append("        if (aggregateMemory != null) aggregateMemory.reserve(bytes);\n")
					.append("        aggregateArrayBytes = total;\n")
					.append("    }\n\n")
					.append("    private void releaseAggregateBytes(long bytes) {\n")
					.append(
							"        if (bytes < 0L || bytes > aggregateArrayBytes) throw new IllegalArgumentException(\"invalid aggregate array release\");\n")
					.append("        if (aggregateMemory != null) aggregateMemory.release(bytes);\n")
					.append("        aggregateArrayBytes -= bytes;\n")
					.append("    }\n\n")
					.append("    private long[] newLongAggregateArray(int length) {\n")
					.append("        reserveAggregateArray(length, Long.BYTES);\n")
					.append("        return new long[length];\n")
					.append("    }\n\n")
					.append("    private boolean[] newBooleanAggregateArray(int length) {\n")
					.append("        reserveAggregateArray(length, 1L);\n")
					.append("        return new boolean[length];\n")
					.append("    }\n\n")
					.append("    private double[] newDoubleAggregateArray(int length) {\n")
					.append("        reserveAggregateArray(length, Long.BYTES);\n")
					.append("        return new double[length];\n")
					.append("    }\n\n")
					.append("    private void growAggregateOutput() {\n")
					.append("        int oldLength = out.length;\n")
					.append("        int newLength = KernelRuntime.checkedDoubleCapacity(oldLength);\n")
					.append("        long oldBytes = KernelRuntime.aggregateArrayBytes(oldLength, Long.BYTES);\n")
					.append("        long newBytes = KernelRuntime.aggregateArrayBytes(newLength, Long.BYTES);\n")
					.append("        reserveAggregateBytes(newBytes);\n")
					.append("        long[] bigger = java.util.Arrays.copyOf(out, newLength);\n")
					.append("        out = bigger;\n")
					.append("        releaseAggregateBytes(oldBytes);\n")
					.append("    }\n\n");
			// Group index: 0 with no group columns, a single-key lookup for one column, or an
			// interned tuple for several. ensure(g) must run before any per-group array is
			// indexed.
			source.append("    private void update() {\n");
			emitBoundedCountUpdate(source, aggregate, "1L");
			if (aggregate.groupCols.length == 0) {
				source.append("        int g = 0;\n");
			} else if (aggregate.groupCols.length == 1) {
				source
						.append("        int g = groups.getOrInsert(v")
						.append(aggregate.groupCols[0])
						.append(");\n");
			} else {
				for (int i = 0; i < aggregate.groupCols.length; i++) {
					source
							.append("        groupScratch[")
							.append(i)
							.append("] = v")
							.append(aggregate.groupCols[i])
							.append(";\n");
				}
				source.append("        int g = groupKeys.internOrGet(groupScratch, 0);\n");
			}
			source.append("        ensure(g);\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				String value = "v" + output.col;
				switch (output.kind) {
				case 0:
					source.append("        agC").append(i).append("[g]++;\n");
					break;
				case 1: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(") {\n")
							.append("            agC")
							.append(i)
							.append("[g]++;\n")
							.append("        }\n");
					break;
				}
				case 2: {
					emitCountDistinctUpdate(source, output, i, value);
					break;
				}
				case 3: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(") {\n")
							.append("            hooks.accumulateNumeric(")
							.append(i)
							.append(", g, ")
							.append(value)
							.append(");\n")
							.append("        }\n");
					break;
				}
				// Keeps the smallest numeric value; the default case keeps the largest. agB
				// records whether any value has been seen yet.
				case 4: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(" && hooks.isNumeric(")
							.append(value)
							.append(", hooks.aggregatePositionMask(")
							.append(i)
							.append("))) {\n")
							.append("            double t")
							.append(i)
							.append(" = hooks.doubleValue(")
							.append(value)
							.append(", hooks.aggregatePositionMask(")
							.append(i)
							.append("));\n")
							.append("            if (!agB")
							.append(i)
							.append("[g] || t")
							.append(i)
							.append(" < agM")
							.append(i)
							.append("[g]) {\n")
							.append("                agM")
							.append(i)
							.append("[g] = t")
							.append(i)
							.append(";\n")
							.append("                agB")
							.append(i)
							.append("[g] = true;\n")
							.append("            }\n")
							.append("        }\n");
					break;
				}
				case 6: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(") {\n")
							.append("            hooks.accumulateNumeric(")
							.append(i)
							.append(", g, ")
							.append(value)
							.append(");\n")
							.append("        }\n");
					break;
				}
				// Kinds 7 and 8 differ only in the flag passed to replacesWinner.
				case 7:
				case 8: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(") {\n")
							.append("            if (!agB")
							.append(i)
							.append("[g] || hooks.replacesWinner(")
							.append(value)
							.append(", agW")
							.append(i)
							.append("[g], ")
							.append(output.kind == 7 ? "true" : "false")
							.append(", hooks.aggregatePositionMask(")
							.append(i)
							.append("))) {\n")
							.append("                agW")
							.append(i)
							.append("[g] = ")
							.append(value)
							.append(";\n")
							.append("                agB")
							.append(i)
							.append("[g] = true;\n")
							.append("            }\n")
							.append("        }\n");
					break;
				}
				case 9:
				case 10: {
					if (output.hookDistinct) {
						source
								.append("        if (")
								.append(aggregateInputPresent(value))
								.append(") {\n")
								.append("            hooks.accumulateDistinct(")
								.append(i)
								.append(", g, ")
								.append(value)
								.append(");\n")
								.append("        }\n");
					} else {
						// A value reaches accumulateNumeric only the first time the group's set
						// accepts it, so duplicates contribute once.
						source
								.append("        if (")
								.append(aggregateInputPresent(value))
								.append(" && agD")
								.append(i)
								.append("[g].add(")
								.append(value)
								.append(")) {\n")
								.append("            hooks.accumulateNumeric(")
								.append(i)
								.append(", g, ")
								.append(value)
								.append(");\n")
								.append("        }\n");
					}
					break;
				}
				// Every row column is handed to the hooks before accumulateRow reads them.
				case 11: {
					for (int column : output.rowCols) {
						source
								.append("        hooks.setAggregateInput(")
								.append(column)
								.append(", v")
								.append(column)
								.append(");\n");
					}
					source
							.append("        hooks.accumulateRow(")
							.append(i)
							.append(", g);\n");
					break;
				}
				default: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(" && hooks.isNumeric(")
							.append(value)
							.append(", hooks.aggregatePositionMask(")
							.append(i)
							.append("))) {\n")
							.append("            double t")
							.append(i)
							.append(" = hooks.doubleValue(")
							.append(value)
							.append(", hooks.aggregatePositionMask(")
							.append(i)
							.append("));\n")
							.append("            if (!agB")
							.append(i)
							.append("[g] || t")
							.append(i)
							.append(" > agM")
							.append(i)
							.append("[g]) {\n")
							.append("                agM")
							.append(i)
							.append("[g] = t")
							.append(i)
							.append(";\n")
							.append("                agB")
							.append(i)
							.append("[g] = true;\n")
							.append("            }\n")
							.append("        }\n");
					break;
				}
				}
			}
			source.append("    }\n\n");
			if (bulkCountTail()) {
				emitBulkCountUpdate(source, aggregate);
			}
			// Capacity doubles until it exceeds g. For example, accCap 16 and g 40 give 32 and
			// then 64. accCap is assigned only after every array has grown, and each copy uses the
			// old accCap.
			source
					.append("    private void ensure(int g) {\n")
					.append("        if (g >= accCap) {\n")
					.append("            int cap = accCap;\n")
					.append("            while (cap <= g) {\n")
					.append("                cap = KernelRuntime.checkedDoubleCapacity(cap);\n")
					.append("            }\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				switch (output.kind) {
				case 0:
				case 1:
					emitArrayGrow(source, "agC" + i, "long");
					break;
				case 2:
				case 9:
				case 10:
					if (output.hookDistinct) {
						break;
					}
					emitArrayGrow(source, "agD" + i, "KernelRuntime.LongHashSet");
					if (output.kind == 2 && output.orderedDomain >= 0) {
						emitArrayGrow(source, "agC" + i, "long");
						emitArrayGrow(source, "agL" + i, "long");
						emitArrayGrow(source, "agB" + i, "boolean");
					}
					break;
				case 3:
				case 6:
				case 11:
					break;
				case 7:
				case 8:
					emitArrayGrow(source, "agW" + i, "long");
					emitArrayGrow(source, "agB" + i, "boolean");
					break;
				default:
					emitArrayGrow(source, "agM" + i, "double");
					emitArrayGrow(source, "agB" + i, "boolean");
					break;
				}
			}
			source.append("            accCap = cap;\n").append("        }\n");
			// Distinct sets are created per group only on first use, after any growth. For ordered
			// distinct counts, a set is created only while agO for that output is false.
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				if (isGeneratedDistinct(output)) {
					source
							.append("        if (")
							.append((output.kind == 2
									&& output.orderedDomain >= 0) ? "!agO" + i + " && " : "")
							.append("agD")
							.append(i)
							.append("[g] == null) {\n")
							.append("            agD")
							.append(i)
							.append("[g] = new KernelRuntime.LongHashSet(distinctExpected, keyHooks, aggregateMemory, KernelRuntime.cancellationPoll(cancel));\n")
							.append("        }\n");
				}
			}
			source.append("    }\n\n");
			source.append("    private void emitGroup(int g) {\n");
			// The threshold is emitted with an L suffix, so the comparison is done on longs.
			if (aggregate.having != null) {
				String acc = "agC" + aggregate.having.outputIndex + "[g]";
				if (aggregate.outputs[aggregate.having.outputIndex].kind == 2) {
					acc = distinctCountExpression(aggregate.outputs[aggregate.having.outputIndex],
							aggregate.having.outputIndex);
				}
				source
						.append("        if (!(")
						.append(acc)
						.append(' ')
						.append(opSymbol(aggregate.having.op))
						.append(' ')
						.append(aggregate.having.threshold)
						.append("L)) {\n")
						.append("            return;\n")
						.append("        }\n");
			}
			if (aggregate.groupCols.length == 1) {
				source.append("        rowScratch[0] = groups.keyAt(g);\n");
			} else if (aggregate.groupCols.length > 1) {
				for (int i = 0; i < aggregate.groupCols.length; i++) {
					source
							.append("        rowScratch[")
							.append(i)
							.append("] = groupKeys.value(g, ")
							.append(i)
							.append(");\n");
				}
			}
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				String target = "rowScratch[" + aggregate.outputOffset(i) + "]";
				switch (output.kind) {
				case 0:
				case 1:
					source
							.append("        ")
							.append(target)
							.append(" = agC")
							.append(i)
							.append("[g];\n");
					break;
				case 2:
					source
							.append("        ")
							.append(target)
							.append(" = ")
							.append(output.hookDistinct ? "g" : distinctCountExpression(output, i))
							.append(";\n");
					break;
				// For hook-computed outputs the group index is stored, not a value.
				case 3:
				case 6:
				case 9:
				case 10:
				case 11:
					source
							.append("        ")
							.append(target)
							.append(" = g;\n");
					break;
				case 7:
				case 8:
					source
							.append("        ")
							.append(target)
							.append(" = agB")
							.append(i)
							.append("[g] ? agW")
							.append(i)
							.append("[g] : -1L;\n");
					break;
				// -1L marks a group with no value. Double.doubleToLongBits collapses every NaN to
				// one canonical pattern, so a stored minimum or maximum can never equal the
				// all-ones -1L.
				default:
					source
							.append("        ")
							.append(target)
							.append(" = agB")
							.append(i)
							.append("[g] ? Double.doubleToLongBits(agM")
							.append(i)
							.append("[g]) : -1L;\n");
					break;
				}
			}
			source.append("        appendRow();\n").append("    }\n\n");
		}

		private void emitStreamingAggregateSupport(StringBuilder source,
				LmdbNativeKernelIr.Aggregate aggregate) {
			source
					.append("    private void update() {\n")
					.append("        beginGroup();\n");
			emitStreamingAggregateUpdates(source, aggregate, false);
			source.append("    }\n\n");
			if (bulkCountTail()) {
				source
						.append("    private void updateBy(long n) {\n")
						.append("        beginGroup();\n");
				emitStreamingAggregateUpdates(source, aggregate, true);
				source.append("    }\n\n");
			}
			// Streaming grouping looks only at the first group column and relies on rows with the
			// same key being adjacent. A key change emits the finished group and resets the
			// accumulators before the new key is recorded.
			source
					.append("    private void beginGroup() {\n")
					.append("        long key = v")
					.append(aggregate.groupCols[0])
					.append(";\n")
					.append("        if (!sgSeen) {\n")
					.append("            sgSeen = true;\n")
					.append("            sgKey = key;\n")
					.append("        } else if (!keyHooks.sameRdfTerm(sgKey, key)) {\n")
					.append("            emitGroup(0);\n")
					.append("            resetGroup();\n")
					.append("            sgKey = key;\n")
					.append("        }\n")
					.append("    }\n\n")
					.append("    private void resetGroup() {\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				// Every output's count is reset. Kind 2 also clears its seen flag and last value.
				source.append("        agC").append(i).append(" = 0L;\n");
				if (aggregate.outputs[i].kind == 2) {
					source
							.append("        agB")
							.append(i)
							.append(" = false;\n")
							.append("        agL")
							.append(i)
							.append(" = -1L;\n");
				}
			}
			source
					.append("    }\n\n")
					.append("    private void emitGroup(int g) {\n");
			if (aggregate.having != null) {
				source
						.append("        if (!(agC")
						.append(aggregate.having.outputIndex)
						.append(' ')
						.append(opSymbol(aggregate.having.op))
						.append(' ')
						.append(aggregate.having.threshold)
						.append("L)) {\n")
						.append("            return;\n")
						.append("        }\n");
			}
			source.append("        rowScratch[0] = sgKey;\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				source
						.append("        rowScratch[")
						.append(aggregate.outputOffset(i))
						.append("] = agC")
						.append(i)
						.append(";\n");
			}
			source.append("        appendRow();\n").append("    }\n\n");
		}

		private void emitStreamingAggregateUpdates(StringBuilder source,
				LmdbNativeKernelIr.Aggregate aggregate, boolean weighted) {
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				String value = "v" + output.col;
				switch (output.kind) {
				// Weighted updates use Math.addExact, so a count that overflows throws
				// ArithmeticException instead of wrapping.
				case 0:
					source
							.append("        agC")
							.append(i)
							.append(weighted ? " = Math.addExact(agC" + i + ", n);\n"
									: "++;\n");
					break;
				case 1:
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(") {\n")
							.append("            agC")
							.append(i)
							.append(weighted ? " = Math.addExact(agC" + i + ", n);\n"
									: "++;\n")
							.append("        }\n");
					break;
				// A value is counted only when it differs from the last counted value in the
				// group. This equals a distinct count only if equal values arrive next to each
				// other. In weighted mode, n copies of one row still add at most one.
				case 2:
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(" && (!agB")
							.append(i)
							.append(" || !keyHooks.sameRdfTerm(agL")
							.append(i)
							.append(", ")
							.append(value)
							.append(")))")
							.append(" {\n")
							.append("            agB")
							.append(i)
							.append(" = true;\n")
							.append("            agL")
							.append(i)
							.append(" = ")
							.append(value)
							.append(";\n")
							.append("            agC")
							.append(i)
							.append("++;\n")
							.append("        }\n");
					break;
				default:
					// Any other kind fails when the source is generated, not when the kernel runs.
					throw new IllegalStateException(
							"unsupported streaming aggregate kind " + output.kind);
				}
			}
		}

		/**
		 * The grown array's bytes are reserved before the copy and the old array's bytes are
		 * released after it, so accounting never drops below what is live. Booleans count one byte
		 * and every other element eight, so hash-set slots count as eight-byte references. The
		 * first accCap entries are copied, so existing groups keep their state.
		 */
		private static void emitArrayGrow(StringBuilder source, String field, String elementType) {
			String scratch = "n" + field;
			String elementBytes = "boolean".equals(elementType) ? "1L" : "Long.BYTES";
			source
					.append("            long oldBytes")
					.append(field)
					.append(" = KernelRuntime.aggregateArrayBytes(accCap, ")
					.append(elementBytes)
					.append(");\n")
					.append("            long newBytes")
					.append(field)
					.append(" = KernelRuntime.aggregateArrayBytes(cap, ")
					.append(elementBytes)
					.append(");\n")
					.append("            reserveAggregateBytes(newBytes")
					.append(field)
					.append(");\n")
					.append("            ")
					.append(elementType)
					.append("[] ")
					.append(scratch)
					.append(" = new ")
					.append(elementType)
					.append("[cap];\n")
					.append("            System.arraycopy(")
					.append(field)
					.append(", 0, ")
					.append(scratch)
					.append(", 0, accCap);\n")
					.append("            ")
					.append(field)
					.append(" = ")
					.append(scratch)
					.append(";\n")
					.append("            releaseAggregateBytes(oldBytes")
					.append(field)
					.append(");\n");
		}

		// Maps a comparison operator code to its Java operator.
		private static String opSymbol(int op) {
			switch (op) {
			case 0:
				return "==";
			case 1:
				return "!=";
			case 2:
				return "<";
			case 3:
				return "<=";
			case 4:
				return ">";
			// Any code other than 0 to 4 maps to >=.
			default:
				return ">=";
			}
		}

		private boolean isDistinct() {
			return this.kernel.terminal instanceof LmdbNativeKernelIr.Emit
					&& ((LmdbNativeKernelIr.Emit) this.kernel.terminal).distinct;
		}

		/**
		 * The first alignedCount columns are compared with the previous row. A change there clears
		 * the residual dedup set, so the set holds only one prefix run. With no residual columns,
		 * a row equal in every aligned column to the previous one is dropped. Rows with equal
		 * prefixes must therefore be adjacent.
		 */
		private void emitDistinctGuard(StringBuilder source, LmdbNativeKernelIr.Emit emit) {
			int aligned = emit.alignedCount;
			int residual = emit.cols.length - aligned;
			if (aligned > 0) {
				source
						.append("        boolean dadv = !dseen;\n")
						.append("        if (!dadv) {\n")
						.append("            dadv = ");
				for (int i = 0; i < aligned; i++) {
					source.append(i == 0 ? "" : " || ");
					// With semantic keys, ids are compared as RDF terms. Otherwise raw ids are
					// compared.
					if (this.kernel.requirements.semanticKeys) {
						source
								.append("!keyHooks.sameRdfTerm(rowScratch[")
								.append(i)
								.append("], dal")
								.append(i)
								.append(')');
					} else {
						source
								.append("rowScratch[")
								.append(i)
								.append("] != dal")
								.append(i);
					}
				}
				source.append(";\n").append("        }\n");
				source
						.append("        if (dadv) {\n")
						.append("            dseen = true;\n");
				for (int i = 0; i < aligned; i++) {
					source
							.append("            dal")
							.append(i)
							.append(" = rowScratch[")
							.append(i)
							.append("];\n");
				}
				if (residual > 0) {
					source.append("            dedup.clear();\n");
				}
				source.append("        }");
				if (residual == 0) {
					source
							.append(" else {\n")
							.append("            return;\n")
							.append("        }\n");
				} else {
					source.append('\n');
				}
			}
			// A negative result from addIfAbsent drops the row as a duplicate.
			if (residual > 0) {
				source
						.append("        if (dedup.addIfAbsent(rowScratch, ")
						.append(aligned)
						.append(") < 0) {\n")
						.append("            return;\n")
						.append("        }\n");
			}
		}

		private String emitPipeline(List<LmdbNativeKernelIr.Node> nodes, String terminalStatement,
				boolean booleanMode) {
			return emitPipeline(nodes, terminalStatement, booleanMode, false);
		}

        /**
         * This emits one method per node, each calling the next, and returns the name of the
         * first. In boolean mode a method returns true as soon as a later one does.
         */
        private String emitPipeline(
                List<LmdbNativeKernelIr.Node> nodes,
                String terminalStatement,
                boolean booleanMode,
                boolean statefulTerminal) {
            int pipelineId = nextPipelineId++;
            String prefix = (booleanMode ? "q" : "m") + pipelineId + "_";
            // An empty list still yields one method, prefix0, that only runs the terminal
            // statement, so the returned name always exists.
            if (nodes.isEmpty()) {
                StringBuilder body = new StringBuilder();
                body.append("        ").append(terminalStatement).append('\n');
                methods.add(wrapMethod(prefix + "0", body.toString(), booleanMode, booleanMode));
                return prefix + "0";
            }
            // Only the top-level non-boolean pipeline may end in a vector tail. The tail node
            // receives all remaining nodes as one sublist, so emission stops right after it. For
            // example, 6 nodes with vectorTailIndex 3 give methods 0 to 3, and nodes 4 and 5 are
            // handled inside method 3.
            int tail = nodes == kernel.pipeline && !booleanMode
                    ? kernel.vectorTailIndex
                    : -1;
            int emitted = tail >= 0 ? tail + 1 : nodes.size();
            int i = 0;
            while (i < emitted) {
                String next;
                if (i + 1 < emitted) {
                    next = booleanMode
                            ? "if (" + prefix + (i + 1) + "()) {\n%I%    return true;\n%I%}"
                            : prefix + (i + 1) + "();";
                } else {
                    next = terminalStatement;
                }
                LmdbNativeProducerSchedule schedule = kernel.producerSchedules.get(nodes, nodes.get(i));
                // A schedule is used only when its range ends within the emitted nodes. A schedule
                // that reaches past the vector tail is ignored, and the node is emitted normally.
                if (schedule != null && schedule.nextIndex <= emitted) {
                    String continuationMethod = null;
                    String scheduledNext;
                    if (schedule.nextIndex < emitted) {
                        continuationMethod = prefix + schedule.nextIndex;
                        scheduledNext = booleanMode
                                ? "if (" + continuationMethod + "()) {\n%I%    return true;\n%I%}"
                                : continuationMethod + "();";
                    } else {
                        scheduledNext = terminalStatement;
                    }
                    // The site is registered before the recursive calls, so its id is smaller than
                    // that of any site nested in its fallback or level programs.
                    // activeProjectionSite points at it only while those are emitted, and finally
                    // restores it even if emission throws.
                    ProjectionSite site = new ProjectionSite(projectionSites.size(), schedule);
                    projectionSites.add(site);
                    ProjectionSite previous = activeProjectionSite;
                    activeProjectionSite = site;
                    String fallback;
                    try {
                        // The fallback runs the same node range without the projection and ends in
                        // the same continuation. List.copyOf yields a list that is not
                        // kernel.pipeline, so the fallback never gets a vector tail.
                        fallback = emitPipeline(
                                List.copyOf(nodes.subList(i, schedule.nextIndex)),
                                scheduledNext,
                                booleanMode,
                                statefulTerminal);
                        // This builds one boolean program per grain, 0 to 4. enter() dispatches to
                        // them by index, so exactly five are needed, and they must exist before
                        // emitProjectionSupport runs.
                        for (int level = 0; level < 5; level++) {
                            site.programs.add(emitPipeline(schedule.programs.get(level), "return true;", true));
                        }
                    } finally {
                        activeProjectionSite = previous;
                    }
                    emitProjectionSupport(site);
                    StringBuilder body = new StringBuilder();
                    // Rows must be kept across a pause when the terminal is stateful or the last
                    // scheduled node is not tailmost in this list. Only a stateless tailmost end
                    // lets a paused row count as consumed.
                    boolean retainOnPause = kernel.resumable && !booleanMode
                            && (statefulTerminal || !tailmost(nodes, schedule.nextIndex - 1));
                    emitScheduledProjection(
                            body,
                            site,
                            fallback,
                            scheduledNext,
                            continuationMethod,
                            booleanMode,
                            retainOnPause);
                    methods.add(wrapMethod(prefix + i, body.toString(), booleanMode, booleanMode));
                    // continue with the first node after the scheduled projection
                    i = schedule.nextIndex;
                    continue;
                }
                StringBuilder body = new StringBuilder();
                // Resume state is numbered only for resumable, non-boolean code outside a
                // synchronous pipeline. A value of -1 means the node keeps no state.
                int stateIndex = kernel.resumable && !booleanMode && synchronousPipelineDepth == 0
                        ? nextStateId++
                        : -1;
                if (stateIndex >= 0 && !statefulTerminal && tailmost(nodes, i)) {
                    tailmostStateIds.set(stateIndex);
                }
                if (i == tail) {
                    emitVectorTail(body, nodes.get(i), nodes.subList(i + 1, nodes.size()), next, stateIndex);
                } else {
                    emitNode(body, nodes.get(i), next, booleanMode, stateIndex);
                }
                boolean completes = booleanMode
                        && i + 1 == emitted
                        && "return true;".equals(terminalStatement)
                        && stateIndex < 0
                        && completesBooleanNode(nodes.get(i));
                methods.add(wrapMethod(prefix + i, body.toString(), booleanMode, completes));
                i++;
            }
            return prefix + "0";
        }

        private void emitScheduledProjection(
                StringBuilder body,
                ProjectionSite site,
                String fallback,
                String continuation,
                String continuationMethod,
                boolean booleanMode,
                boolean retainOnPause) {
            LmdbNativeProducerSchedule schedule = site.schedule;
            int siteId = site.id;
            String indent = "        ";
            if (kernel.resumable && !booleanMode) {
                // The cursor is opened lazily on first entry and stays open across pauses. A null
                // open switches this site to the fallback until the fallback completes.
                body.append(indent).append("if (ppCursor").append(siteId)
                        .append(" == null && !ppFallback").append(siteId).append(") {\n");
                body.append(indent).append("    ppCursor").append(siteId)
                        .append(" = openProjection").append(siteId).append("();\n");
                body.append(indent).append("    if (ppCursor").append(siteId)
                        .append(" == null) ppFallback").append(siteId).append(" = true;\n");
                body.append(indent).append("}\n");
                body.append(indent).append("if (ppFallback").append(siteId).append(") {\n");
                body.append(indent).append("    ").append(fallback).append("();\n");
                // Only a fallback that ran to completion clears the flag. If full is set, the
                // fallback paused, so the flag stays and the next call goes back into the fallback
                // instead of trying to open the projection again.
                body.append(indent).append("    if (!full) ppFallback").append(siteId).append(" = false;\n");
                body.append(indent).append("    return;\n");
                body.append(indent).append("}\n");
            } else {
                body.append(indent).append("if (ppCursor").append(siteId).append(" == null) {\n");
                body.append(indent).append("    ppCursor").append(siteId)
                        .append(" = openProjection").append(siteId).append("();\n");
                body.append(indent).append("    if (ppCursor").append(siteId).append(" == null) {\n");
                if (booleanMode) {
                    // In boolean mode the fallback's answer is this method's answer.
                    body.append(indent).append("        return ").append(fallback).append("();\n");
                } else {
                    body.append(indent).append("        ").append(fallback).append("();\n");
                    body.append(indent).append("        return;\n");
                }
                body.append(indent).append("    }\n");
                body.append(indent).append("}\n");
            }
            if (schedule.aggregate) {
                // Aggregate sites drain the cursor into ppUpdate and never call the continuation.
                // Boolean mode then returns false because no row is delivered.
                body.append(indent).append("while (ppCursor").append(siteId).append(".advance()) {\n");
                body.append(indent).append("    ppUpdate").append(siteId)
                        .append("(ppCursor").append(siteId).append(".grain(), ppCursor")
                        .append(siteId).append(".weight());\n");
                body.append(indent).append("}\n");
                body.append(indent).append("closeProjection").append(siteId).append("();\n");
                if (booleanMode) {
                    body.append(indent).append("return false;\n");
                }
            } else if (kernel.resumable && !booleanMode) {
                body.append(indent).append("for (;;) {\n");
                body.append(indent).append("    if (!ppPending").append(siteId).append(") {\n");
                body.append(indent).append("        if (!ppCursor").append(siteId).append(".advance()) {\n");
                body.append(indent).append("            closeProjection").append(siteId).append("();\n");
                body.append(indent).append("            return;\n");
                body.append(indent).append("        }\n");
                body.append(indent).append("        ppPending").append(siteId).append(" = true;\n");
                body.append(indent).append("    } else {\n");
                // A pending row was delivered, but its continuation paused on full. Restoring the
                // saved columns replays that same row instead of advancing past it.
                body.append(indent).append("        ppCursor").append(siteId).append(".restore();\n");
                body.append(indent).append("    }\n");
                if (continuationMethod != null) {
                    body.append(indent).append("    ").append(continuationMethod).append("();\n");
                } else {
                    body.append(next(continuation, indent + "    "));
                }
                body.append(indent).append("    if (full) {\n");
                // With retainOnPause the row stays pending across the pause, so resuming reruns
                // the continuation on it. Otherwise the row counts as consumed and the next call
                // advances. Either way the cursor is not closed on a pause.
                if (!retainOnPause) {
                    body.append(indent).append("        ppPending").append(siteId).append(" = false;\n");
                }
                body.append(indent).append("        return;\n");
                body.append(indent).append("    }\n");
                body.append(indent).append("    ppPending").append(siteId).append(" = false;\n");
                body.append(indent).append('}').append('\n');
            } else {
                body.append(indent).append("while (ppCursor").append(siteId).append(".advance()) {\n");
                if (booleanMode) {
                    if (continuationMethod != null) {
                        // The first accepted continuation ends the search, and the cursor is
                        // closed before returning true so it is not left open.
                        body.append(indent).append("    if (").append(continuationMethod).append("()) {\n");
                        body.append(indent).append("        closeProjection").append(siteId).append("();\n");
                        body.append(indent).append("        return true;\n");
                        body.append(indent).append("    }\n");
                    } else {
                        body.append(indent).append("    closeProjection").append(siteId).append("();\n");
                        body.append(next(continuation, indent + "    "));
                    }
                } else {
                    body.append(next(continuation, indent + "    "));
                }
                body.append(indent).append("}\n");
                body.append(indent).append("closeProjection").append(siteId).append("();\n");
                if (booleanMode) {
                    body.append(indent).append("return false;\n");
                }
            }
        }

        /**
         * Emits openProjection, closeProjection, the per-grain aggregate updates and the per-proof
         * filter methods for one site.
         */
        private void emitProjectionSupport(ProjectionSite site) {
            LmdbNativeProducerSchedule schedule = site.schedule;
            List<LmdbNativeKernelIr.FilterValue> proofs = projectionProofs(schedule);
            int id = site.id;
            StringBuilder open = new StringBuilder();
            open.append("    private KernelProjectionCursor openProjection").append(id).append("() {\n");
            // Opening is idempotent. An open cursor is returned as is, so the saved inputs and
            // facts below are not reset mid-iteration.
            open.append("        if (ppCursor").append(id)
                    .append(" != null) return ppCursor").append(id).append(";\n");
            // The grain 0 snapshot is taken from the current columns at open. Deeper snapshots are
            // written in enter() as each grain is accepted.
            int[] inputColumns = schedule.savedColumns[0];
            for (int i = 0; i < inputColumns.length; i++) {
                open.append("        ppSaved").append(id).append("_0[").append(i).append("] = v")
                        .append(inputColumns[i]).append(";\n");
            }
            // Facts start at ALL_OUTCOMES, which makes ppFilter test each row until acceptsPage
            // proves something narrower.
            for (int i = 0; i < proofs.size(); i++) {
                open.append("        ppFact").append(id).append('_').append(i)
                        .append(" = KernelTermKindProof.ALL_OUTCOMES;\n");
            }
            if (schedule.weightedNumeric) {
                // A null return sends the caller to the fallback pipeline, as does a failed owner
                // open below.
                open.append("        if (!hooks.supportsWeightedNumericAggregates()) return null;\n");
            }
            boolean reusable = reusableProjection(schedule);
            if (reusable) {
                // The owner is opened once per site and kept; each open only activates a cursor on
                // it.
                open.append("        if (ppOwner").append(id).append(" == null) {\n");
                open.append("            ppOwner").append(id)
                        .append(" = KernelProjectionCursor.Owner.open(context.groupMemoryLedger(), ")
                        .append(schedule.retainedColumns()).append(");\n");
                open.append("            if (ppOwner").append(id).append(" == null) return null;\n");
                open.append("        }\n");
            }
            // The program object is built once and reused by every later open.
            open.append("        if (ppProgram").append(id).append(" == null) {\n");
            open.append("            ppProgram").append(id)
                    .append(" = new KernelProjectionCursor.Program() {\n");
            String adjacencyPage = "NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor";
            if (!proofs.isEmpty()) {
                open.append("                private ").append(adjacencyPage).append(" ppPage").append(id)
                        .append(";\n\n");
            }
            open.append("                @Override\n");
            open.append("                public boolean enter(int grain, long predicate, "
                    + "KernelAdjacencyCursor physical) {\n");
            open.append("                    switch (grain) {\n");
            open.append("                    case KernelProjectionCursor.PLANE:\n");
            // Entering a new plane drops facts proven for an earlier page.
            for (int i = 0; i < proofs.size(); i++) {
                open.append("                        ppFact").append(id).append('_').append(i)
                        .append(" = KernelTermKindProof.ALL_OUTCOMES;\n");
            }
            if (schedule.layout.predicateCol() >= 0) {
                open.append("                        v").append(schedule.layout.predicateCol())
                        .append(" = predicate;\n");
            }
            open.append("                        break;\n");
            open.append("                    case KernelProjectionCursor.ROOT:\n");
            // The root, fiber and quad grains need a physical cursor to read ids from, so an entry
            // without one is rejected.
            open.append("                        if (physical == null) return false;\n");
            if (schedule.layout.rootCol() >= 0) {
                open.append("                        v").append(schedule.layout.rootCol())
                        .append(" = physical.rootId();\n");
            }
            open.append("                        break;\n");
            open.append("                    case KernelProjectionCursor.FIBER:\n");
            open.append("                        if (physical == null) return false;\n");
            if (schedule.layout.neighborCol() >= 0) {
                open.append("                        v").append(schedule.layout.neighborCol())
                        .append(" = physical.neighborId();\n");
            }
            open.append("                        break;\n");
            open.append("                    case KernelProjectionCursor.QUAD:\n");
            open.append("                        if (physical == null) return false;\n");
            if (schedule.layout.contextCol() >= 0) {
                open.append("                        v").append(schedule.layout.contextCol())
                        .append(" = physical.contextId();\n");
            }
            open.append("                        break;\n");
            open.append("                    case KernelProjectionCursor.INPUT:\n");
            open.append("                        break;\n");
            open.append("                    default:\n");
            open.append("                        return false;\n");
            open.append("                    }\n");
            open.append("                    boolean accepted;\n");
            open.append("                    switch (grain) {\n");
            for (int depth = 0; depth < 5; depth++) {
                open.append("                    case ").append(depth)
                        .append(": accepted = ").append(site.programs.get(depth))
                        .append("(); break;\n");
            }
            open.append("                    default: return false;\n");
            open.append("                    }\n");
            // Columns are saved only after the level program accepts, so a rejected entry never
            // overwrites the snapshot of the last accepted row.
            open.append("                    if (!accepted) return false;\n");
            for (int depth = 0; depth < 5; depth++) {
                int[] depthColumns = schedule.savedColumns[depth];
                if (depthColumns.length == 0) {
                    continue;
                }
                open.append("                    if (grain == ").append(depth).append(") {\n");
                for (int i = 0; i < depthColumns.length; i++) {
                    open.append("                        ppSaved").append(id).append('_').append(depth)
                            .append('[').append(i).append("] = v")
                            .append(depthColumns[i]).append(";\n");
                }
                open.append("                    }\n");
            }
            open.append("                    return true;\n");
            open.append("                }\n\n");
            open.append("                @Override\n");
            open.append("                public void restore(int grain) {\n");
            for (int depth = 0; depth < 5; depth++) {
                int[] depthColumns = schedule.savedColumns[depth];
                if (depthColumns.length == 0) {
                    continue;
                }
                // Restoring grain g reloads the snapshots of depths 0 to g, since deeper columns
                // are bound on top of shallower ones. For example, restore(2) writes back depths
                // 0, 1 and 2.
                open.append("                    if (grain >= ").append(depth).append(") {\n");
                for (int i = 0; i < depthColumns.length; i++) {
                    open.append("                        v").append(depthColumns[i])
                            .append(" = ppSaved").append(id).append('_').append(depth)
                            .append('[').append(i).append("];\n");
                }
                open.append("                    }\n");
            }
            open.append("                }\n\n");
            for (int i = 0; i < proofs.size(); i++) {
                LmdbNativeKernelIr.FilterValue filter = proofs.get(i);
                open.append("                private final KernelTermKindProof ppProof").append(i)
                        .append(" = ").append(filter.pageProof.javaExpression()).append(";\n");
                open.append("                private final java.util.function.IntUnaryOperator ppReader")
                        .append(i).append(" = new java.util.function.IntUnaryOperator() {\n");
                open.append("                    @Override public int applyAsInt(int argument) {\n");
                open.append("                        switch (argument) {\n");
                for (int argument = 0; argument < filter.args.length; argument++) {
                    open.append("                        case ").append(argument).append(": return ")
                            .append(projectionArgumentMask(schedule, filter.args[argument], id))
                            .append(";\n");
                }
                // An argument index without a mask reads as any term kind, so the proof cannot
                // rule anything out through it.
                open.append("                        default: return KernelTermKindProof.ALL_TERM_KINDS;\n");
                open.append("                        }\n");
                open.append("                    }\n");
                open.append("                };\n");
            }
            if (!proofs.isEmpty()) {
                open.append("\n                @Override\n");
                open.append("                public boolean acceptsPage(long predicate, ").append(adjacencyPage)
                        .append(" page) {\n");
                open.append("                    restore(KernelProjectionCursor.PLANE);\n");
                if (schedule.layout.predicateCol() >= 0) {
                    open.append("                    v").append(schedule.layout.predicateCol())
                            .append(" = predicate;\n");
                }
                open.append("                    ppPage").append(id).append(" = page;\n");
                open.append("                    try {\n");
                for (int i = 0; i < proofs.size(); i++) {
                    open.append("                        ppFact").append(id).append('_').append(i)
                            .append(" = ppProof").append(i).append(".evaluate(ppReader").append(i)
                            .append(");\n");
                    // A fact lacking TRUE_BIT means the filter cannot hold for any row of the
                    // page, so the whole page is skipped.
                    open.append("                        if ((ppFact").append(id).append('_').append(i)
                            .append(" & KernelTermKindProof.TRUE_BIT) == 0) return false;\n");
                }
                open.append("                        return true;\n");
                open.append("                    } finally {\n");
                for (int i = 0; i < proofs.size(); i++) {
                    // A fact of 0 would make ppFilter reject every row, so it is widened back to
                    // ALL_OUTCOMES.
                    open.append("                        if (ppFact").append(id).append('_').append(i)
                            .append(" == 0) ppFact").append(id).append('_').append(i)
                            .append(" = KernelTermKindProof.ALL_OUTCOMES;\n");
                }
                // The page is cleared so the readers never see it after acceptsPage returns.
                open.append("                        ppPage").append(id).append(" = null;\n");
                open.append("                    }\n");
                open.append("                }\n");
            }
            open.append("            };\n");
            open.append("        }\n");
            open.append("        ppCursor").append(id);
            if (reusable) {
                open.append(" = ppOwner").append(id).append(".activate(")
                        .append(projectionSourceExpression(schedule, id)).append(", ppProgram")
                        .append(id).append(", ");
            } else {
                open.append(" = KernelProjectionCursor.open(")
                        .append(projectionSourceExpression(schedule, id)).append(", ppProgram")
                        .append(id).append(", ");
            }
            // Reusable sites already passed the ledger and retained column count to Owner.open, so
            // only the shared arguments follow here. Without a context match the token is -1L and
            // the flag before it is false.
            open.append(schedule.outputMask).append(", ").append(schedule.programMask())
                    .append(", ").append(schedule.layout.deliveryGrain()).append(", ")
                    .append(schedule.layout.neighborCol() < 0).append(", ")
                    .append(schedule.contextObserved).append(", ")
                    .append(schedule.layout.contextMatch() != null).append(", ")
                    .append(schedule.layout.contextMatch() == null
                            ? "-1L"
                            : schedule.layout.contextMatch().token())
                    .append(", ")
                    .append(schedule.layout.excludeDefault())
                    .append(reusable ? ", cancel);\n" : ", cancel, context.groupMemoryLedger(), ")
                    .append(reusable ? "" : Integer.toString(schedule.retainedColumns()))
                    .append(reusable ? "" : ");\n");
            open.append("        return ppCursor").append(id).append(";\n");
            open.append("    }\n\n");
            methods.add(open.toString());

            StringBuilder close = new StringBuilder();
            close.append("    private void closeProjection").append(id).append("() {\n");
            close.append("        KernelProjectionCursor owned = ppCursor").append(id).append(";\n");
            // The field is cleared and the pending flag dropped before close, so a close that
            // throws still leaves the site ready to reopen. The finally block counts the cursor's
            // work even then.
            close.append("        ppCursor").append(id).append(" = null;\n");
            close.append("        ppPending").append(id).append(" = false;\n");
            close.append("        if (owned != null) {\n");
            close.append("            try { owned.close(); } finally { workCounters.addProjection(owned); }\n");
            close.append("        }\n");
            close.append("    }\n\n");
            methods.add(close.toString());

            if (schedule.aggregate) {
                // An aggregate schedule feeds weights to update methods instead of rows to a
                // continuation, so it is valid only under an aggregate terminal.
                if (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate)) {
                    throw new IllegalStateException("aggregate producer schedule without aggregate terminal");
                }
                emitMarginalGroupResolver(aggregate);
                for (int grain = 0; grain < 5; grain++) {
                    if (schedule.channels[grain].length > 0) {
                        emitProjectionAggregateUpdate(site, aggregate, grain, schedule.channels[grain]);
                    }
                }
                StringBuilder dispatch = new StringBuilder();
                dispatch.append("    private void ppUpdate").append(id)
                        .append("(int grain, long weight) {\n");
                dispatch.append("        switch (grain) {\n");
                for (int grain = 0; grain < 5; grain++) {
                    if (schedule.channels[grain].length == 0) {
                        continue;
                    }
                    dispatch.append("        case ").append(grain).append(": ppUpdate")
                            .append(id).append('_').append(grain)
                            .append("(weight); return;\n");
                }
                // Grains without channels land here, and their weights are dropped.
                dispatch.append("        default: return;\n");
                dispatch.append("    }\n}\n\n");
                methods.add(dispatch.toString());
            }

            for (int i = 0; i < proofs.size(); i++) {
                LmdbNativeKernelIr.FilterValue filter = proofs.get(i);
                StringBuilder idMethod = new StringBuilder();
                idMethod.append("    private int ppIdFact").append(id).append('_').append(i)
                        .append("(long a0, long a1, long a2) {\n");
                idMethod.append("        ppIdArgs").append(id).append('_').append(i)
                        .append("[0] = a0;\n");
                idMethod.append("        ppIdArgs").append(id).append('_').append(i)
                        .append("[1] = a1;\n");
                idMethod.append("        ppIdArgs").append(id).append('_').append(i)
                        .append("[2] = a2;\n");
                idMethod.append("        return ppIdProof").append(id).append('_').append(i)
                        .append(".evaluate(ppIdReader").append(id).append('_').append(i)
                        .append(");\n");
                idMethod.append("    }\n\n");
                methods.add(idMethod.toString());

                StringBuilder filterMethod = new StringBuilder();
                filterMethod.append("    private boolean ppFilter").append(id).append('_').append(i)
                        .append("(long a0, long a1, long a2) {\n");
                filterMethod.append("        int fact = ppFact").append(id).append('_').append(i)
                        .append(";\n");
                // A fact of exactly TRUE_BIT means every row on the page passes, so no per-row
                // test is needed.
                filterMethod.append("        if (fact == KernelTermKindProof.TRUE_BIT) return true;\n");
                filterMethod.append("        if ((fact & KernelTermKindProof.TRUE_BIT) == 0) return false;\n");
                // Next comes the id-level proof over the three arguments. Only when that proof
                // still leaves both outcomes open is the value test through hooks run and counted.
                filterMethod.append("        int idFact = ppIdFact").append(id).append('_').append(i)
                        .append("(a0, a1, a2);\n");
                filterMethod.append("        if ((idFact & KernelTermKindProof.TRUE_BIT) == 0) ")
                        .append("return false;\n");
                filterMethod.append("        if (idFact == KernelTermKindProof.TRUE_BIT) return true;\n");
                filterMethod.append("        workCounters.recordValueFilter();\n");
                filterMethod.append("        return hooks.testFilter(").append(filter.filterId)
                        .append(", a0, a1, a2);\n");
                filterMethod.append("    }\n\n");
                methods.add(filterMethod.toString());
            }
        }

		/**
		 * Maps the scheduled producer to a KernelProjectionCursor factory call. Reusable
		 * projections pass ppOwner<siteId> as the first argument. Key and wildcard enumerations
		 * never take an owner. Any other producer type throws here.
		 */
		private String projectionSourceExpression(LmdbNativeProducerSchedule schedule, int siteId) {
			LmdbNativeKernelIr.Node producer = schedule.producer;
			if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
				return keys.wildcard
						? "KernelProjectionCursor.wildcardKeys(wa" + keys.adjacency + ", "
								+ keys.runtimePredicate.token() + ")"
						: "KernelProjectionCursor.fixed(a" + keys.adjacency + ")";
			}
			if (producer instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard) {
				return "KernelProjectionCursor.wildcard(wa" + wildcard.view + ")";
			}
			if (producer instanceof LmdbNativeKernelIr.Probe probe) {
				if (reusableProjection(schedule)) {
					return "KernelProjectionCursor.probe(ppOwner" + siteId + ", "
							+ boundRunCursorExpression(probe) + ", " + probe.key.token() + ")";
				}
				return "KernelProjectionCursor.probe(a" + probe.adjacency + ", " + probe.key.token() + ")";
			}
			if (producer instanceof LmdbNativeKernelIr.ProbeVariable variableProbe) {
				return reusableProjection(schedule)
						? "KernelProjectionCursor.dynamic(ppOwner" + siteId + ", dy" + variableProbe.view + ", "
								+ variableProbe.key.token() + ", " + variableProbe.predicate.token() + ")"
						: "KernelProjectionCursor.dynamic(dy" + variableProbe.view + ", "
								+ variableProbe.key.token() + ", " + variableProbe.predicate.token() + ")";
			}
			if (producer instanceof LmdbNativeKernelIr.EnumeratePredicates predicates) {
				if (predicates.wildcard) {
					return reusableProjection(schedule)
							? "KernelProjectionCursor.predicates(ppOwner" + siteId + ", wa"
									+ predicates.view + ", " + predicates.key.token() + ")"
							: "KernelProjectionCursor.predicates(wa" + predicates.view + ", "
									+ predicates.key.token() + ")";
				}
				return reusableProjection(schedule)
						? "KernelProjectionCursor.predicates(ppOwner" + siteId + ", np" + predicates.view
								+ ", " + predicates.key.token() + ")"
						: "KernelProjectionCursor.predicates(np" + predicates.view + ", "
								+ predicates.key.token() + ")";
			}
			throw new IllegalStateException("scheduled producer has no physical source: "
					+ producer.getClass().getSimpleName());
		}

		private String boundRunCursorExpression(LmdbNativeKernelIr.Node probe) {
			String cursor = "ar" + boundRunCursorId(probe);
			// With a flat root-exists shape, the generated code picks the decoded cursor dr<id> or
			// the raw cursor ar<id> at runtime from flatDecoded.
			return flatRootExistsShape == null ? cursor
					: "(flatDecoded ? dr" + boundRunCursorId(probe) + " : " + cursor + ")";
		}

		private String projectionArgumentMask(
				LmdbNativeProducerSchedule schedule,
				LmdbNativeKernelIr.Operand argument,
				int siteId) {
			LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			// Only kind-2 operands that name a layout column get a narrowed mask. Every other
			// operand falls back to ALL_TERM_KINDS, which never excludes anything.
			if (argument.kind != 2) {
				return "KernelTermKindProof.ALL_TERM_KINDS";
			}
			if (argument.index == layout.rootCol()) {
				return "ppPage" + siteId + ".headerTermKindMask("
						+ "NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn.ROW)";
			}
			if (argument.index == layout.neighborCol()) {
				return "ppPage" + siteId + ".headerTermKindMask("
						+ "NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn.NEIGHBOR)";
			}
			// The context mask can only be narrowed when the page reports a common context.
			// Otherwise every term kind stays possible.
			if (argument.index == layout.contextCol()) {
				return "(ppPage" + siteId + ".hasCommonContext() ? "
						+ "KernelTermKindProof.maskForId(ppPage" + siteId + ".commonContext()) : "
						+ "KernelTermKindProof.ALL_TERM_KINDS)";
			}
			if (argument.index == layout.predicateCol()) {
				return "KernelTermKindProof.maskForId(v" + argument.index + ")";
			}
			return "KernelTermKindProof.ALL_TERM_KINDS";
		}

		private String projectionIdArgumentMask(
				LmdbNativeProducerSchedule schedule,
				LmdbNativeKernelIr.Operand argument, int siteId, int proof, int argumentPosition) {
			LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			if (argument.kind != 2 || (argument.index != layout.rootCol()
					&& argument.index != layout.neighborCol()
					&& argument.index != layout.predicateCol()
					&& argument.index != layout.contextCol())) {
				return "KernelTermKindProof.ALL_TERM_KINDS";
			}
			// Unlike projectionArgumentMask, this reads the id from the per-proof argument array
			// ppIdArgs<site>_<proof> at the given position.
			return "KernelTermKindProof.maskForId(ppIdArgs" + siteId + "_" + proof
					+ "[" + argumentPosition + "])";
		}

		private void emitEarlyPhysicalProofGuards(StringBuilder body, String indent) {
			if (activeProjectionSite == null) {
				return;
			}
			ProjectionSite site = activeProjectionSite;
			for (LmdbNativeKernelIr.FilterValue filter : projectionEarlyProofs(site.schedule)) {
				int proof = projectionProofIndex(site.schedule, filter);
				// A negative index means the filter has no proof slot at this site, so no guard is
				// emitted for it.
				if (proof < 0) {
					continue;
				}
				// Unused positions are padded with -1L so the fact method always gets three
				// arguments. A filter with more than three args would overflow this array.
				String[] args = { "-1L", "-1L", "-1L" };
				for (int index = 0; index < filter.args.length; index++) {
					args[index] = filter.args[index].token();
				}
				// The emitted continue skips the current row in the generated loop when the fact
				// lacks TRUE_BIT.
				body.append(indent).append("if ((ppIdFact").append(site.id).append('_').append(proof)
						.append('(').append(args[0]).append(", ").append(args[1]).append(", ")
						.append(args[2])
						.append(") & KernelTermKindProof.TRUE_BIT) == 0) continue;\n");
			}
		}

		private void emitProjectionAggregateUpdate(
				ProjectionSite site, LmdbNativeKernelIr.Aggregate aggregate, int grain, int[] channels) {
			// Each aggregate update takes a fresh marginal id. The ppUpdate wrapper is keyed by
			// site and grain, while updateMarginal is keyed by that id.
			int request = nextProjectionMarginalId++;
			emitMarginalUpdate(aggregate, request, channels);
			methods.add("    private void ppUpdate" + site.id + "_" + grain + "(long n) {\n"
					+ "        updateMarginal" + request + "(n);\n    }\n\n");
		}

		private void emitVectorTail(
				StringBuilder body,
				LmdbNativeKernelIr.Node producer, List<LmdbNativeKernelIr.Node> filters, String nextTemplate,
				int stateIndex) {
			// A negative stateIndex selects the non-resumable form, which keeps no stA/stB/stC
			// slots.
			if (stateIndex >= 0) {
				emitResumableVectorTail(body, producer, filters, nextTemplate, stateIndex);
				return;
			}
			emitVectorTail(body, producer, filters, nextTemplate);
		}

		private void emitResumableVectorTail(
				StringBuilder body,
				LmdbNativeKernelIr.Node producer, List<LmdbNativeKernelIr.Node> filters, String nextTemplate,
				int stateIndex) {
			int keyCol = -1;
			String keyToken = null;
			String predicateToken = null;
			boolean dynamic = false;
			LmdbNativeKernelIr.EnumerateAdjKeys keyEnumeration = null;
			int adjacency;
			int valueCol;
			if (producer instanceof LmdbNativeKernelIr.Probe probe) {
				adjacency = probe.adjacency;
				valueCol = probe.valueCol;
				keyToken = probe.key.token();
			} else if (producer instanceof LmdbNativeKernelIr.ProbeVariable probe) {
				adjacency = probe.view;
				valueCol = probe.valueCol;
				keyToken = probe.key.token();
				predicateToken = probe.predicate.token();
				dynamic = true;
			} else {
				// Anything that is not a Probe or ProbeVariable must be an EnumerateAdjKeys, or
				// this cast throws.
				keyEnumeration = (LmdbNativeKernelIr.EnumerateAdjKeys) producer;
				adjacency = keyEnumeration.adjacency;
				valueCol = keyEnumeration.valueCol;
				keyCol = keyEnumeration.keyCol;
			}
			String a = (dynamic ? "dy" : "a") + adjacency;
			String keyRunCursor = keyEnumeration == null ? null
					: "ak" + keyRunCursorId(keyEnumeration);
			// Probes have no key state slot, so run and slice state start one slot earlier.
			String keyState = "stA" + stateIndex;
			String runState = keyToken != null ? "stA" + stateIndex : "stB" + stateIndex;
			String sliceState = keyToken != null ? "stB" + stateIndex : "stC" + stateIndex;
			List<LmdbNativeKernelIr.Node> vectorized = new ArrayList<>();
			List<LmdbNativeKernelIr.Node> residual = new ArrayList<>();
			// Only the leading run of vectorizable filters is vectorized. After the first filter
			// without a vector form, all later ones stay residual so that filter order is kept.
			boolean vectorPrefix = true;
			for (LmdbNativeKernelIr.Node filter : filters) {
				if (vectorPrefix && vectorFilterCall(filter, valueCol, false) != null) {
					vectorized.add(filter);
				} else {
					vectorPrefix = false;
					residual.add(filter);
				}
			}
			String indent = "        ";
			String open;
			String runSizeExpression;
			if (keyToken != null) {
				body.append(indent).append("long key = ").append(keyToken).append(";\n");
				if (dynamic) {
					body.append(indent).append("long pred = ").append(predicateToken).append(";\n");
				}
				// A key of -1L, or a dynamic predicate of -1L, skips the whole probe and emits
				// nothing.
				body.append(indent).append("if (key != -1L").append(dynamic ? " && pred != -1L" : "")
						.append(") {\n");
				body.append(indent).append("    long rh = ").append(a)
						.append(dynamic ? ".runFor(key, pred);\n" : ".find(key);\n");
				if (dynamic) {
					body.append(indent)
							.append("    if (rh == NativeLmdbQuerySource.DynamicAdjacency.NOT_COVERED) {\n");
					body.append(indent)
							.append("        throw new IllegalStateException(\"dynamic adjacency refused a runtime predicate after kernel bind\");\n");
					body.append(indent).append("    }\n");
				}
				// Only a positive run handle denotes a run. Zero or negative handles skip the
				// block.
				body.append(indent).append("    if (rh > 0L) {\n");
				open = indent + "        ";
				runSizeExpression = a + ".size(rh)";
			} else {
				// The key-run cursor is a field kept across resumptions, so it is opened only when
				// null. The check that follows skips the block if it is still null.
				body.append(indent).append("if (").append(keyRunCursor).append(" == null) {\n");
				body.append(indent).append("    ").append(keyRunCursor).append(" = ").append(a)
						.append(".openKeyRunCursor();\n");
				body.append(indent).append("}\n");
				body.append(indent).append("if (").append(keyRunCursor).append(" != null) {\n");
				body.append(indent).append("    while (true) {\n");
				// Cancellation is polled once every 1024 increments of pollTick, when the low ten
				// bits are zero.
				body.append(
						"if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// A negative run state means the previous key's run is finished or this is a fresh
				// start, so the cursor advances. On resume with a non-negative state, the same key
				// continues.
				body.append(indent).append("        if (").append(runState).append(" < 0) {\n");
				body.append(indent).append("            if (!").append(keyRunCursor)
						.append(".advance()) {\n");
				body.append(indent).append("                break;\n");
				body.append(indent).append("            }\n");
				body.append(indent).append("            ").append(runState).append(" = 0;\n");
				body.append(indent).append("        }\n");
				body.append(indent).append("        v").append(keyCol).append(" = ")
						.append(keyRunCursor).append(".key();\n");
				open = indent + "        ";
				runSizeExpression = keyRunCursor + ".runSize()";
			}
			boolean ctx = ctxActive(producer);
			body.append(open).append("long rend = ").append(runSizeExpression).append(";\n");
			if (keyToken != null) {
				body.append(open).append("if (").append(runState).append(" < 0) {\n");
				body.append(open).append("    ").append(runState).append(" = 0;\n");
				body.append(open).append("}\n");
			}
			body.append(open).append("while (").append(runState).append(" < rend) {\n");
			String loop = open + "    ";
			// A chunk is the rest of the run capped at the vector size. For example, rend 2500,
			// state 2000 and a vector size of 1024 give rn = 500.
			body.append(loop).append("int rn = (int) Math.min(rend - ")
					.append(runState).append(", (long) KernelRuntime.VECTOR_SIZE);\n");
			// Buffers only grow. tsel is needed only when a vectorized filter writes a selection,
			// and cvec only when a context span is active.
			body.append(loop).append("if (tvec == null || tvec.length < rn) {\n");
			body.append(loop).append("    tvec = new long[rn];\n");
			if (!vectorized.isEmpty()) {
				body.append(loop).append("    tsel = new int[rn];\n");
			}
			if (ctx) {
				body.append(loop).append("    cvec = new long[rn];\n");
			}
			body.append(loop).append("}\n");
			if (ctx) {
				body.append(loop).append("KernelRuntime.checkCancelled(cancel);\n");
				body.append(loop).append("rn = contextSpan.copyAccepted(")
						.append(keyRunCursor == null ? a + ", rh, " : keyRunCursor + ", ")
						.append(runState).append(", rend, rn, tvec, 0, cvec, 0, ")
						.append(contextCopyArguments(producer)).append(");\n");
				body.append(loop)
						.append("KernelRuntime.checkCancelled(cancel);\n");
				// When the context span accepts nothing, the run state jumps to the span end
				// instead of retrying the same positions.
				body.append(loop).append("if (rn == 0) { ").append(runState)
						.append(" = contextSpan.end(); continue; }\n");
			} else if (keyRunCursor == null) {
				body.append(loop).append(a).append(".copyNeighbors(rh, ").append(runState)
						.append(", rn, tvec, 0);\n");
			} else {
				body.append(loop).append(keyRunCursor).append(".copyNeighbors(")
						.append(runState).append(", rn, tvec, 0);\n");
			}
			body.append(loop).append("int cnt = rn;\n");
			boolean selected = false;
			for (LmdbNativeKernelIr.Node filter : vectorized) {
				// vb<filterSite> holds the candidate count before the filter. The sip counters
				// reuse it, so a sip site assumes the filter also has a runtime filter site.
				int filterSite = runtimeFilterSite(filter);
				int sipSite = filter instanceof LmdbNativeKernelIr.FilterInConstants
						? sipFilterSite((LmdbNativeKernelIr.FilterInConstants) filter) : -1;
				if (filterSite >= 0) {
					body.append(loop).append("int vb").append(filterSite).append(" = cnt;\n")
							.append(loop).append("rfTest").append(filterSite).append(" += vb")
							.append(filterSite).append(";\n").append(loop)
							.append("factorCandidates += vb").append(filterSite).append(";\n");
				}
				if (sipSite >= 0) {
					body.append(loop).append("sipTest").append(sipSite).append(" += vb")
							.append(filterSite).append(";\n");
				}
				// The first vectorized filter reads tvec directly. Later filters refine the tsel
				// selection left by earlier ones.
				body.append(loop).append("cnt = ")
						.append(vectorFilterCall(filter, valueCol, selected)).append(";\n");
				if (filterSite >= 0) {
					body.append(loop).append("rfAccept").append(filterSite).append(" += cnt;\n")
							.append(loop).append("factorRejected += vb").append(filterSite)
							.append(" - cnt;\n");
				}
				if (sipSite >= 0) {
					body.append(loop).append("sipReject").append(sipSite).append(" += vb")
							.append(filterSite).append(" - cnt;\n");
				}
				selected = true;
			}
			// A negative slice state marks a fresh chunk. A non-negative one resumes mid-chunk
			// after a pause.
			body.append(loop).append("if (").append(sliceState).append(" < 0) {\n");
			body.append(loop).append("    ").append(sliceState).append(" = 0;\n");
			body.append(loop).append("}\n");
			body.append(loop).append("for (; ").append(sliceState).append(" < cnt; ")
					.append(sliceState).append("++) {\n");
			body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			String inner = loop + "    ";
			// Once any filter has run, surviving rows are addressed through tsel and not by
			// position.
			String index = selected ? "tsel[(int) " + sliceState + "]" : "(int) " + sliceState;
			String guarded = emitCtxSliceEntry(body, inner, ctx ? producer : null, index);
			body.append(guarded).append("v").append(valueCol)
					.append(" = tvec[").append(index).append("];\n");
			if (residual.isEmpty()) {
				body.append(next(nextTemplate, guarded));
			} else {
				// Residual filters go into a separate pipeline method that ends in the same
				// continuation.
				String filtersMethod = emitPipeline(residual, next(nextTemplate, ""),
						false);
				body.append(guarded).append(filtersMethod).append("();\n");
			}
			closeCtxSliceEntry(body, inner, ctx ? producer : null);
			emitPause(body, inner, sliceState, tailmostStateIds.get(stateIndex));
			body.append(loop).append("}\n");
			// After a chunk, the slice resets and the run state advances by rn, the number of
			// positions copied in this chunk.
			body.append(loop).append(sliceState).append(" = -1;\n");
			body.append(loop).append(runState).append(" = ")
					.append(runState).append(" + rn;\n");
			body.append(open).append("}\n");
			// -1 marks the run as done, so the next loop turn advances to the next key.
			body.append(open).append(runState).append(" = -1;\n");
			if (keyToken != null) {
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
			} else {
				body.append(indent).append("    }\n");
				// Once keys are exhausted, the cursor is closed and nulled and all three state
				// slots are reset, so a later call starts from scratch.
				body.append(indent).append("    ").append(keyRunCursor).append(".close();\n");
				body.append(indent).append("    ").append(keyRunCursor).append(" = null;\n");
				body.append(indent).append("}\n");
				body.append(indent).append(keyState).append(" = -1;\n");
				body.append(indent).append(runState).append(" = -1;\n");
				body.append(indent).append(sliceState).append(" = -1;\n");
			}
		}

		/**
		 * Emits the vectorized loop over the neighbor runs of a probe or key enumeration: a leading run of dense
		 * filters on the value column narrows each chunk through vector selections, and the remaining filters run
		 * as a scalar pipeline for every surviving row.
		 */
		private void emitVectorTail(StringBuilder body, Node producer, List<Node> filters, String nextTemplate) {
			int key = -1;
			String keyExpr = null;
			boolean leftProbe = producer instanceof LeftProbe;
			boolean dynamic = producer instanceof ProbeVariable;
			String predExpr = null;
			EnumerateAdjKeys enumerate = null;
			int view;
			int valueCol;
			if (producer instanceof Probe probe) {
				view = probe.adjacency;
				valueCol = probe.valueCol;
				keyExpr = probe.key.token();
			} else if (dynamic) {
				ProbeVariable probe = (ProbeVariable) producer;
				view = probe.view;
				valueCol = probe.valueCol;
				keyExpr = probe.key.token();
				predExpr = probe.predicate.token();
			} else if (leftProbe) {
				LeftProbe probe = (LeftProbe) producer;
				view = probe.adjacency;
				valueCol = probe.valueCol;
				keyExpr = probe.key.token();
			} else {
				enumerate = (EnumerateAdjKeys) producer;
				view = enumerate.adjacency;
				valueCol = enumerate.valueCol;
				key = enumerate.keyCol;
			}
			String viewName = (dynamic ? "dy" : "a") + view;
			String keyCursor = enumerate == null ? null : "ak" + keyRunCursorId(enumerate);
			List<Node> vector = new ArrayList<>();
			List<Node> scalar = new ArrayList<>();
			boolean allVector = true;
			for (Node filter : filters) {
				// Only a leading run of vectorizable filters goes to the vector path. After the
				// first filter that cannot vectorize, every later filter runs scalar, even a dense
				// one, so the filters keep their order.
				if (allVector && vectorFilterCall(filter, valueCol, false) != null) {
					vector.add(filter);
				} else {
					allVector = false;
					scalar.add(filter);
				}
			}
			String one = "        ";
			if (leftProbe) {
				body.append(one).append("boolean matched = false;\n");
			}
			String loop;
			String rangeEnd;
			if (keyExpr != null) {
				body.append(one).append("long key = ").append(keyExpr).append(";\n");
				if (dynamic) {
					body.append(one).append("long pred = ").append(predExpr).append(";\n");
				}
				// -1 is the unbound sentinel. An unbound key, or an unbound predicate for a
				// dynamic view, skips the probe, so the run stays empty.
				body.append(one).append("if (key != -1L").append(dynamic ? " && pred != -1L" : "").append(") {\n");
				body.append(one).append("    long rh = ").append(viewName).append(dynamic
						? ".runFor(key, pred);\n" : ".find(key);\n");
				// NOT_COVERED means the dynamic view cannot serve this predicate. The generated
				// code throws instead of treating that as an empty run.
				if (dynamic) {
					body.append(one).append("    if (rh == NativeLmdbQuerySource.DynamicAdjacency"
							+ ".NOT_COVERED) {\n");
					body.append(one).append("        throw new IllegalStateException(\"dynamic adjacency"
							+ " refused a runtime predicate after kernel bind\");\n");
					body.append(one).append("    }\n");
				}
				// Only a positive handle has a neighbor run. Zero and negative handles skip the
				// loop.
				body.append(one).append("    if (rh > 0L) {\n");
				loop = one + "        ";
				rangeEnd = viewName + ".size(rh)";
			} else {
				body.append(one).append(keyCursor).append(" = ").append(viewName).append(".openKeyRunCursor();\n");
				body.append(one).append("if (").append(keyCursor).append(" != null) {\n");
				body.append(one).append("    while (").append(keyCursor).append(".advance()) {\n");
				// The mask polls for cancellation once every 1024 keys rather than on every key.
				body.append(one).append("        if ((++pollTick & 1023) == 0) { KernelRuntime"
						+ ".checkCancelled(cancel); }\n");
				body.append(one).append("        v").append(key).append(" = ").append(keyCursor)
						.append(".key();\n");
				loop = one + "        ";
				rangeEnd = keyCursor + ".runSize()";
			}
			body.append(loop).append("long rend = ").append(rangeEnd).append(";\n");
			body.append(loop).append("long rpos = 0L;\n");
			if (leftProbe) {
				// For a left-outer probe, a non-empty run counts as a match before any filter
				// runs. The miss arm fires only when the run is absent or empty, never when the
				// filters reject every row.
				body.append(loop).append("if (").append("rpos").append(" < rend) {\n");
				body.append(loop).append("    matched = true;\n");
				body.append(loop).append("}\n");
			}
			// without vector filters the whole run is counted in one update
			if (bulkCountTail() && vector.isEmpty()) {
				body.append(loop).append("if (rend > ").append("rpos").append(") {\n");
				body.append(loop).append("    updateBy(rend - ").append("rpos").append(");\n");
				body.append(loop).append("}\n");
				closeVectorTail(body, one, keyExpr != null, keyCursor, leftProbe, valueCol, filters, nextTemplate);
				return;
			}
			boolean context = ctxActive(producer);
			body.append(loop).append("while (").append("rpos").append(" < rend) {\n");
			String chunk = loop + "    ";
			body.append(chunk).append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			// A chunk is the rest of the run, capped at VECTOR_SIZE. For example, 3 remaining
			// slots with a larger VECTOR_SIZE give rn = 3. The int cast is in range because the
			// cap bounds the result.
			body.append(chunk).append("int rn = (int) Math.min(rend - ").append("rpos").append(", (long) KernelRuntime.VECTOR_SIZE);\n");
			// The scratch arrays are reused across chunks and grow only when a chunk needs more
			// room. tsel and cvec are resized together with tvec, so they are at least as long as
			// any chunk that follows.
			body.append(chunk).append("if (tvec == null || tvec.length < rn) {\n");
			body.append(chunk).append("    tvec = new long[rn];\n");
			if (!vector.isEmpty()) {
				body.append(chunk).append("    tsel = new int[rn];\n");
			}
			if (context) {
				body.append(chunk).append("    cvec = new long[rn];\n");
			}
			body.append(chunk).append("}\n");
			if (context) {
				// copies only the accepted slots together with their context values
				body.append(chunk).append("KernelRuntime.checkCancelled(cancel);\n");
				body.append(chunk).append("rn = contextSpan.copyAccepted(")
						.append(keyCursor == null ? viewName + ", rh, " : keyCursor + ", ")
						.append("rpos").append(", rend, rn, tvec, 0, cvec, 0, ")
						.append(contextCopyArguments(producer)).append(");\n");
				body.append(chunk).append("KernelRuntime.checkCancelled(cancel);\n");
				// When no slot in the span is accepted, rpos jumps to the end of the context span
				// instead of stepping by rn, which is 0 here.
				body.append(chunk).append("if (rn == 0) { ").append("rpos").append(" = contextSpan.end(); continue; }\n");
			} else if (keyCursor == null) {
				body.append(chunk).append(viewName).append(".copyNeighbors(rh, ").append("rpos").append(", rn, tvec, 0);\n");
			} else {
				body.append(chunk).append(keyCursor).append(".copyNeighbors(")
						.append("rpos").append(", rn, tvec, 0);\n");
			}
			body.append(chunk).append("int cnt = rn;\n");
			// The first vector filter reads the dense chunk (tvec, rn). Each later one narrows the
			// selection already in tsel (tsel, cnt).
			boolean rewritten = false;
			for (Node filter : vector) {
				int factorSite = runtimeFilterSite(filter);
				int sipSite = filter instanceof FilterInConstants
						? sipFilterSite((FilterInConstants) filter) : -1;
				if (factorSite >= 0) {
					// vb holds the row count before this filter, so the number rejected is vb
					// minus the count afterwards.
					body.append(chunk).append("int vb").append(factorSite).append(" = cnt;\n");
					body.append(chunk).append("rfTest").append(factorSite).append(" += vb")
							.append(factorSite).append(";\n");
					body.append(chunk).append("factorCandidates += vb").append(factorSite).append(";\n");
				}
				if (sipSite >= 0) {
					body.append(chunk).append("sipTest").append(sipSite).append(" += vb")
							.append(factorSite).append(";\n");
				}
				body.append(chunk).append("cnt = ").append(vectorFilterCall(filter, valueCol, rewritten))
						.append(";\n");
				if (factorSite >= 0) {
					body.append(chunk).append("rfAccept").append(factorSite).append(" += cnt;\n");
					body.append(chunk).append("factorRejected += vb").append(factorSite).append(" - cnt;\n");
				}
				if (sipSite >= 0) {
					body.append(chunk).append("sipReject").append(sipSite).append(" += vb")
							.append(factorSite).append(" - cnt;\n");
				}
				rewritten = true;
			}
			if (bulkCountTail()) {
				body.append(chunk).append("if (cnt > 0) {\n");
				body.append(chunk).append("    updateBy(cnt);\n");
				body.append(chunk).append("}\n");
				// With vector filters, the bulk path adds only the survivors of each chunk.
				body.append(chunk).append("rpos = rpos + rn;\n");
				body.append(loop).append("}\n");
				closeVectorTail(body, one, keyExpr != null, keyCursor, leftProbe, valueCol, filters,
						nextTemplate);
				return;
			}
			body.append(chunk).append("for (int ti = 0; ti < cnt; ti++) {\n");
			String arm = chunk + "    ";
			Node ctxNode = context ? producer : null;
			// After any vector filter, the surviving rows are tsel[ti], not ti.
			String slot = rewritten ? "tsel[ti]" : "ti";
			arm = emitCtxSliceEntry(body, arm, ctxNode, slot);
			body.append(arm).append("v").append(valueCol).append(" = tvec[").append(slot).append("];\n");
			if (scalar.isEmpty()) {
				body.append(next(nextTemplate, arm));
			} else {
				// The remaining scalar filters become a separate method. The continuation is built
				// without indentation and inlined into that method.
				String method = emitPipeline(scalar, next(nextTemplate, ""), false);
				body.append(arm).append(method).append("();\n");
			}
			closeCtxSliceEntry(body, chunk + "    ", ctxNode);
			body.append(chunk).append("}\n");
			body.append(chunk).append("rpos").append(" = ").append("rpos").append(" + rn;\n");
			body.append(loop).append("}\n");
			closeVectorTail(body, one, keyExpr != null, keyCursor, leftProbe, valueCol, filters, nextTemplate);
		}

		/**
		 * Binds one staged span element's context value and opens the producer's context condition when it has
		 * one; a null producer emits nothing.
		 */
		private static String emitCtxSliceEntry(StringBuilder body, String arm,
				Node producer, String slot) {
			if (producer == null) {
				return arm;
			}
			body.append(arm).append("long ctx = cvec[").append(slot).append("];\n");
			String condition = ctxCondition(producer);
			if (condition != null) {
				body.append(arm).append("if (").append(condition).append(") {\n");
				arm = arm + "    ";
			}
			int ctxCol = ctxColOf(producer);
			if (ctxCol >= 0) {
				body.append(arm).append("v").append(ctxCol).append(" = ctx;\n");
			}
			return arm;
		}

		private static void closeCtxSliceEntry(StringBuilder body, String arm, Node producer) {
			if (producer != null && ctxCondition(producer) != null) {
				body.append(arm).append("}\n");
			}
		}

		/**
		 * Closes a {@link #emitVectorTail} loop nest and, for a left-outer producer, emits the arm for a probe
		 * without matches.
		 */
		private void closeVectorTail(StringBuilder body, String one, boolean keyProbe, String keyCursor,
				boolean leftProbe, int valueCol, List<Node> filters, String nextTemplate) {
			// The closing braces mirror the opening nest: while and if for a key cursor, if (rh >
			// 0) and if (key != -1) for a keyed probe, and one brace otherwise. The cursor is
			// closed and cleared after its loop.
			if (keyCursor != null) {
				body.append(one).append("    }\n");
				body.append(one).append("    ").append(keyCursor).append(".close();\n");
				body.append(one).append("    ").append(keyCursor).append(" = null;\n");
				body.append(one).append("}\n");
			} else if (keyProbe) {
				body.append(one).append("    }\n");
				body.append(one).append("}\n");
			} else {
				body.append(one).append("}\n");
			}
			if (!leftProbe) {
				return;
			}
			body.append(one).append("if (!matched) {\n");
			String arm = one + "    ";
			// The miss row binds the value column to the -1 sentinel. No vector chunk exists for
			// it, so all filters run scalar.
			body.append(arm).append("v").append(valueCol).append(" = -1L;\n");
			if (filters.isEmpty()) {
				body.append(next(nextTemplate, arm));
			} else {
				// the miss row leaves the value column unbound and runs all filters scalar
				String method = emitPipeline(filters, next(nextTemplate, ""), false);
				body.append(arm).append(method).append("();\n");
			}
			body.append(one).append("}\n");
		}

		/**
		 * The vector selection call for a dense filter over the producer's value column, or {@code null} when the
		 * filter cannot run as one.
		 */
		private String vectorFilterCall(Node filter, int valueCol, boolean selective) {
			if (!LmdbNativeProducerSchedule.isDenseVectorFilter(filter, valueCol)) {
				return null;
			}
			// A non-selective call scans the first rn slots of tvec. A selective call rescans only
			// the cnt slots listed in tsel.
			String head = selective ? "tvec, tsel, cnt, " : "tvec, rn, ";
			if (filter instanceof FilterCompareId) {
				FilterCompareId f = (FilterCompareId) filter;
				String token = null;
				// Vectorizing needs exactly one side to be the value column. Comparing the column
				// with itself, or two other terms, returns null and the filter runs scalar.
				if (isColumn(f.left, valueCol) && !isColumn(f.right, valueCol)) {
					token = f.right.token();
				} else if (isColumn(f.right, valueCol) && !isColumn(f.left, valueCol)) {
					token = f.left.token();
				}
				if (token == null) {
					return null;
				}
				return "KernelRuntime." + (f.negated ? "selectNe(" : "selectEq(") + head + token + ", tsel)";
			}
			if (filter instanceof FilterRangeUnsigned) {
				FilterRangeUnsigned f = (FilterRangeUnsigned) filter;
				if (!isColumn(f.value, valueCol)) {
					return null;
				}
				return "KernelRuntime.selectRangeUnsigned(" + head + "c" + f.lowConstant + ", c"
						+ f.highConstant + ", tsel)";
			}
			return null;
		}

		/**
		 * The condition that tests one filter node against the current row.
		 */
		private String scalarFilterCondition(Node guard) {
			if (guard instanceof FilterCompareId) {
				FilterCompareId f = (FilterCompareId) guard;
				return f.left.token() + (f.negated ? " != " : " == ") + f.right.token();
			}
			if (guard instanceof FilterEntryCompatible) {
				FilterEntryCompatible f = (FilterEntryCompatible) guard;
				// -1 is the unbound sentinel, which passes
				return "(" + f.value.token() + " == -1L || " + f.value.token() + " == c" + f.constant + ")";
			}
			if (guard instanceof FilterInConstants) {
				FilterInConstants f = (FilterInConstants) guard;
				StringBuilder test = new StringBuilder("(");
				for (int i = 0; i < f.constantIndices.length; i++) {
					test.append(i == 0 ? "" : " || ").append(f.value.token()).append(" == c")
							.append(f.constantIndices[i]);
				}
				return test.append(')').toString();
			}
			if (guard instanceof FilterRangeUnsigned) {
				FilterRangeUnsigned f = (FilterRangeUnsigned) guard;
				String column = f.value.token();
				return "(Long.compareUnsigned(" + column + ", c" + f.lowConstant
						+ ") >= 0 && Long.compareUnsigned(" + column + ", c" + f.highConstant + ") <= 0)";
			}
			if (guard instanceof FilterDateCompare) {
				FilterDateCompare f = (FilterDateCompare) guard;
				return "KernelRuntime.testDateCompare(" + f.value.token() + ", c" + f.constantIndex
						+ ", " + f.op + ", " + f.constantOnLeft + ", " + f.checkBound + ", hooks, "
						+ f.filterId + ")";
			}
			if (guard instanceof FilterFragmentCompare) {
				FilterFragmentCompare f = (FilterFragmentCompare) guard;
				return "KernelRuntime.testOrderedCompare(" + f.value.token() + ", c" + f.constantIndex
						+ ", " + f.op + ", " + f.constantOnLeft + ", hooks, " + f.filterId + ")";
			}
			FilterValue f = (FilterValue) guard;
			// Value filter methods always take three arguments, and unused ones are padded with
			// -1L. A filter with more than three args would overflow this array.
			String[] args = { "-1L", "-1L", "-1L" };
			for (int i = 0; i < f.args.length; i++) {
				args[i] = f.args[i].token();
			}
			// The projection-site method is used only while a site is active and the filter
			// carries a pageProof that the site's schedule proves.
			if (activeProjectionSite != null && f.pageProof != null) {
				int proof = projectionProofIndex(activeProjectionSite.schedule, f);
				if (proof >= 0) {
					// a filter proven for the active projection site runs through that site's method
					return "ppFilter" + activeProjectionSite.id + "_" + proof + "(" + args[0] + ", "
							+ args[1] + ", " + args[2] + ")";
				}
			}
			return valueFilterCondition(f, args);
		}

		private String valueFilterCondition(FilterValue guard, String[] args) {
			return "vf" + valueFilterMethodId(guard) + "(" + args[0] + ", " + args[1] + ", " + args[2] + ")";
		}

		/**
		 * Method ids are keyed by node identity. Reusing the same node reuses its vf method, while
		 * equal but distinct nodes get separate methods.
		 */
		private int valueFilterMethodId(FilterValue guard) {
			Integer existing = valueFilterMethodIds.get(guard);
			if (existing != null) {
				return existing;
			}
			// Ids are dense and follow first use, so vf<i> matches valueFilterMethods.get(i).
			int id = valueFilterMethods.size();
			valueFilterMethodIds.put(guard, id);
			valueFilterMethods.add(guard);
			return id;
		}

		private void emitValueFilterMethods() {
			for (int i = 0; i < valueFilterMethods.size(); i++) {
				FilterValue guard = valueFilterMethods.get(i);
				// one method per distinct filter node, dispatching to the runtime hook with its filterId
				methods.add("    private boolean vf" + i + "(long a0, long a1, long a2) {\n"
						+ "        workCounters.recordValueFilter();\n"
						+ "        return hooks.testFilter(" + guard.filterId + ", a0, a1, a2);\n"
						+ "    }\n\n");
			}
		}

		/**
		 * Guards the emitted continuation on a scalar test over the current row, counting tests, accepts and
		 * rejections for the filter's runtime and SIP sites.
		 */
		private void emitScalarFilterGuard(StringBuilder body, Node guard,
				String nextTemplate, String source) {
			int factorSite = runtimeFilterSite(guard);
			int sipSite = guard instanceof FilterInConstants
					? sipFilterSite((FilterInConstants) guard) : -1;
			if (factorSite >= 0) {
				// a scalar test is a batch of one row
				body.append(source).append("rfTest").append(factorSite).append("++;\n");
				body.append(source).append("factorCandidates++;\n");
			}
			if (sipSite >= 0) {
				body.append(source).append("sipTest").append(sipSite).append("++;\n");
			}
			body.append(source).append("if (").append(scalarFilterCondition(guard)).append(") {\n");
			if (factorSite >= 0) {
				body.append(source).append("    rfAccept").append(factorSite).append("++;\n");
			}
			body.append(next(nextTemplate, source + "    "));
			body.append(source).append("} else {\n");
			// A scalar rejection is counted in factorRejected but has no per-site reject counter.
			// rfAccept already records the site's accepts.
			if (factorSite >= 0) {
				body.append(source).append("    factorRejected++;\n");
			}
			if (sipSite >= 0) {
				body.append(source).append("    sipReject").append(sipSite).append("++;\n");
			}
			body.append(source).append("}\n");
		}

		/**
		 * The {@code updateBy(long n)} method of a bulk count: it resolves the current group slot once and adds
		 * {@code n} to every count output.
		 */
		private void emitBulkCountUpdate(StringBuilder body, LmdbNativeKernelIr.Aggregate
				aggregate) {
			body.append("    private void updateBy(long n) {\n");
			emitBoundedCountUpdate(body, aggregate, "n");
			// With no group columns, every row shares group slot 0.
			if (aggregate.groupCols.length == 0) {
				body.append("        int g = 0;\n");
			} else if (aggregate.groupCols.length == 1) {
				body.append("        int g = groups.getOrInsert(v")
						.append(aggregate.groupCols[0]).append(");\n");
			} else {
				for (int i = 0; i < aggregate.groupCols.length; i++) {
					body.append("        groupScratch[").append(i).append("] = v")
							.append(aggregate.groupCols[i]).append(";\n");
				}
				// A multi-column group key is staged in groupScratch and interned as a whole.
				body.append("        int g = groupKeys.internOrGet(groupScratch, 0);\n");
			}
			// The group slot must exist in the aggregate arrays before any output is updated.
			body.append("        ensure(g);\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				String value = "v" + output.col;
				switch (output.kind) {
					// Kind 0 adds n unconditionally. Math.addExact throws ArithmeticException on
					// overflow instead of wrapping the count.
					case 0:
						body.append("        agC").append(i).append("[g] = Math.addExact(agC").append(i)
								.append("[g], n);\n");
						break;
					// Kind 1 adds n only when the output's input column holds a present value.
					case 1:
						body.append("        if (").append(aggregateInputPresent(value)).append(") {\n")
								.append("            agC").append(i)
								.append("[g] = Math.addExact(agC").append(i).append("[g], n);\n")
								.append("        }\n");
						break;
					default:
						emitCountDistinctUpdate(body, output, i, value);
						break;
				}
			}
			body.append("    }\n\n");
		}

		/**
		 * True when every node after position is a stateless row node. A position at or past the
		 * last node yields true.
		 */
		private static boolean tailmost(List<Node> pipeline, int position) {
			for (int i = position + 1; i < pipeline.size(); i++) {
				if (!LmdbNativeKernelIr.isStatelessRowNode(pipeline.get(i))) {
					return false;
				}
			}
			return true;
		}

		/**
		 * True when any node keeps state between rows. An empty pipeline yields false.
		 */
		private static boolean hasResumableState(List<Node> pipeline) {
			for (Node node : pipeline) {
				if (!LmdbNativeKernelIr.isStatelessRowNode(node)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * A null match means no equality test, and exclude rejects context 0L.
		 */
		private record ContextDemand(LmdbNativeKernelIr.Operand match, boolean exclude) {
		}

		/**
		 * Returns -1 for node kinds without a context column.
		 */
		private static int ctxColOf(final LmdbNativeKernelIr.Node node) {
			if (node instanceof LmdbNativeKernelIr.Probe)
				return ((LmdbNativeKernelIr.Probe) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.SipDomainProbe)
				return ((LmdbNativeKernelIr.SipDomainProbe) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.SipKeyProbe)
				return ((LmdbNativeKernelIr.SipKeyProbe) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.SipDomainWildcard)
				return ((LmdbNativeKernelIr.SipDomainWildcard) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.SipKeyWildcard)
				return ((LmdbNativeKernelIr.SipKeyWildcard) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.EnumeratePredicates)
				return ((LmdbNativeKernelIr.EnumeratePredicates) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.EnumerateWildcard)
				return ((LmdbNativeKernelIr.EnumerateWildcard) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.ProbeVariable)
				return ((LmdbNativeKernelIr.ProbeVariable) node).ctxCol;
			return node instanceof LmdbNativeKernelIr.EnumerateAdjKeys
					? ((LmdbNativeKernelIr.EnumerateAdjKeys) node).ctxCol : -1;
		}

		/**
		 * Node kinds not listed are never context-active, so no context code is emitted for them.
		 */
		private static boolean ctxActive(final LmdbNativeKernelIr.Node node) {
			if (node instanceof LmdbNativeKernelIr.Probe)
				return ((LmdbNativeKernelIr.Probe) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.SipDomainProbe)
				return ((LmdbNativeKernelIr.SipDomainProbe) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.SipKeyProbe)
				return ((LmdbNativeKernelIr.SipKeyProbe) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.SipDomainWildcard)
				return ((LmdbNativeKernelIr.SipDomainWildcard) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.SipKeyWildcard)
				return ((LmdbNativeKernelIr.SipKeyWildcard) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys)
				return ((LmdbNativeKernelIr.EnumerateAdjKeys) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.EnumeratePredicates)
				return ((LmdbNativeKernelIr.EnumeratePredicates) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.EnumerateWildcard)
				return ((LmdbNativeKernelIr.EnumerateWildcard) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.ProbeVariable)
				return ((LmdbNativeKernelIr.ProbeVariable) node).ctxActive();
			return false;
		}

		private static ContextDemand contextDemand(final LmdbNativeKernelIr.Node node) {
			final LmdbNativeKernelIr.Operand match;
			final boolean exclude;
			if (node instanceof LmdbNativeKernelIr.Probe) {
				match = ((LmdbNativeKernelIr.Probe) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.Probe) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.SipDomainProbe) {
				match = ((LmdbNativeKernelIr.SipDomainProbe) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.SipDomainProbe) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.SipKeyProbe) {
				match = ((LmdbNativeKernelIr.SipKeyProbe) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.SipKeyProbe) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.SipDomainWildcard) {
				match = ((LmdbNativeKernelIr.SipDomainWildcard) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.SipDomainWildcard) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.SipKeyWildcard) {
				match = ((LmdbNativeKernelIr.SipKeyWildcard) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.SipKeyWildcard) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.EnumeratePredicates) {
				match = ((LmdbNativeKernelIr.EnumeratePredicates) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.EnumeratePredicates) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard) {
				match = ((LmdbNativeKernelIr.EnumerateWildcard) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.EnumerateWildcard) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.ProbeVariable) {
				match = ((LmdbNativeKernelIr.ProbeVariable) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.ProbeVariable) node).ctxExcludeDefault;
			} else {
				// Any node kind not listed above reaches this cast and throws ClassCastException,
				// so callers pass only the nine kinds handled here.
				match = ((LmdbNativeKernelIr.EnumerateAdjKeys) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.EnumerateAdjKeys) node).ctxExcludeDefault;
			}
			return new ContextDemand(match, exclude);
		}

		private static String contextCopyArguments(final LmdbNativeKernelIr.Node node) {
			final ContextDemand demand = contextDemand(node);
			// A missing match becomes -1L. With a match token t and exclusion, the arguments read
			// "t, null, true"; with neither, they read "-1L, null, false".
			return (demand.match() == null ? "-1L" : demand.match().token())
					+ ", null, "
					+ demand.exclude();
		}

		/**
		 * Returns null when nothing constrains the context, and callers then emit no guard.
		 * Exclusion plus a match token t gives "ctx != 0L && ctx == t".
		 */
		private static String ctxCondition(final LmdbNativeKernelIr.Node node) {
			final ContextDemand demand = contextDemand(node);
			final LmdbNativeKernelIr.Operand match = demand.match();
			final boolean exclude = demand.exclude();
			final StringBuilder condition = new StringBuilder();
			if (exclude) {
				condition.append("ctx != 0L");
			}
			if (match != null) {
				condition.append(condition.length() > 0 ? " && " : "")
						.append("ctx == ")
						.append(match.token());
			}
			return condition.length() == 0 ? null : condition.toString();
		}

		private static void emitHeaderContextGuard(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node, final String view, final String index) {
			if (!ctxActive(node)) {
				return;
			}
			final String condition = ctxCondition(node);
			if (condition == null) {
				return;
			}
			// The emitted code tests a whole span once. If every entry shares one context that
			// fails the condition, index becomes end - 1 and continue skips the rest. The
			// enclosing loop must increment index for this to land past the span. Spans without a
			// common context fall through to the per-entry check.
			body.append(indent)
					.append(view)
					.append(".contextSpan(rh, ")
					.append(index)
					.append(", contextSpan);\n");
			body.append(indent)
					.append("if (contextSpan.hasCommonContext()) {\n")
					.append(indent)
					.append("    long ctx = contextSpan.commonContext();\n")
					.append(indent)
					.append("    if (!(")
					.append(condition)
					.append(")) { ")
					.append(index)
					.append(" = contextSpan.end() - 1L; continue; }\n")
					.append(indent)
					.append("}\n");
		}

		private static String emitCtxEntry(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node, final String view, final String index) {
			// An inactive node emits nothing and gets its indent back unchanged. Otherwise long
			// ctx is declared in the current scope, which allows one entry per block.
			if (!ctxActive(node)) {
				return indent;
			}
			String local = indent;
			body.append(local)
					.append("long ctx = KernelRuntime.contextInSpan(")
					.append(view)
					.append(", rh, ")
					.append(index)
					.append(", contextSpan);\n");
			final String condition = ctxCondition(node);
			if (condition != null) {
				// When the whole span shares one context and it fails the condition, the index
				// jumps to end - 1 so the loop's own increment lands just past the span. Math.max
				// keeps the index from moving backwards. With a span ending at 14 and index 11,
				// the index becomes 13 and the next iteration reads 14.
				body.append(local)
						.append("if (!(")
						.append(condition)
						.append(") && contextSpan.hasCommonContext()) { ")
						.append(index)
						.append(" = Math.max(")
						.append(index)
						.append(", contextSpan.end() - 1L); }\n");
				// This opens a block that only closeCtxEntry for the same node closes. The
				// returned indent is one level deeper, so nested code sits inside the block.
				body.append(local)
						.append("if (")
						.append(condition)
						.append(") {\n");
				local += "    ";
			}
			final int ctxCol = ctxColOf(node);
			// ctx is bound inside the guarded block, so the context column only receives contexts
			// that pass the condition. A negative column means the node binds none.
			if (ctxCol >= 0)
				body.append(local).append("v").append(ctxCol).append(" = ctx;\n");
			return local;
		}

		private static String emitBoundCtxEntry(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node, final String cursor, final String index) {
			return emitBoundCtxEntry(body, indent, node, cursor, index, false);
		}

		private static String emitBoundCtxEntry(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node, final String cursor, final String index,
				final boolean intOffset) {
			if (!ctxActive(node)) {
				return indent;
			}
			String local = indent;
			body.append(local)
					.append("long ctx = KernelRuntime.contextInSpan(")
					.append(cursor)
					.append(", ")
					.append(index)
					.append(", contextSpan);\n");
			final String condition = ctxCondition(node);
			if (condition != null) {
				// This is the same span skip. With intOffset the index is an int, so
				// Math.toIntExact narrows the long result and throws ArithmeticException if end -
				// 1 does not fit.
				body.append(local)
						.append("if (!(")
						.append(condition)
						.append(") && contextSpan.hasCommonContext()) { ")
						.append(index)
						.append(intOffset ? " = Math.toIntExact(Math.max(" : " = Math.max(")
						.append(index)
						.append(intOffset
								? ", contextSpan.end() - 1L)); }\n"
								: ", contextSpan.end() - 1L); }\n");
				body.append(local)
						.append("if (")
						.append(condition)
						.append(") {\n");
				local += "    ";
			}
			final int ctxCol = ctxColOf(node);
			if (ctxCol >= 0)
				body.append(local).append("v").append(ctxCol).append(" = ctx;\n");
			return local;
		}

		/** Like {@link #emitBoundCtxEntry} for a key-run cursor, always with a {@code long} index. */
		private static String emitKeyRunCtxEntry(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node, final String cursor, final String index) {
			if (!ctxActive(node)) {
				return indent;
			}
			String local = indent;
			body.append(local)
					.append("long ctx = KernelRuntime.contextInSpan(")
					.append(cursor)
					.append(", ")
					.append(index)
					.append(", contextSpan);\n");
			final String condition = ctxCondition(node);
			if (condition != null) {
				body.append(local)
						.append("if (!(")
						.append(condition)
						.append(") && contextSpan.hasCommonContext()) { ")
						.append(index)
						.append(" = Math.max(")
						.append(index)
						.append(", contextSpan.end() - 1L); }\n");
				body.append(local)
						.append("if (")
						.append(condition)
						.append(") {\n");
				local += "    ";
			}
			final int ctxCol = ctxColOf(node);
			if (ctxCol >= 0)
				body.append(local).append("v").append(ctxCol).append(" = ctx;\n");
			return local;
		}

		/** Opens the key-run cursor. On the wildcard form the view is first bound to the runtime predicate,
		 * and no cursor is opened when that predicate has no ordinal. */
		private static void emitOpenKeyCursor(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.EnumerateAdjKeys enumerate, final String view,
				final String cursor) {
			if (enumerate.wildcard) {
				body.append(indent).append("long rawPredicate = ")
						.append(enumerate.runtimePredicate.token())
						.append(";\n");
				// A rawPredicate of -1L is never looked up and yields ordinal -1.
				body.append(indent).append("int predicateOrdinal = rawPredicate != -1L ? ")
						.append(view)
						.append(".predicateOrdinal(rawPredicate) : -1;\n");
				// With a negative ordinal no cursor is assigned, and the cursor keeps whatever
				// value it held before.
				body.append(indent).append("if (predicateOrdinal >= 0) {\n");
				body.append(indent).append("    ").append(view).append(".bind(predicateOrdinal);\n");
				body.append(indent).append("    ").append(cursor).append(" = ").append(view)
						.append(".openKeyRunCursor();\n");
				body.append(indent).append("}\n");
			} else {
				body.append(indent).append(cursor).append(" = ").append(view).append(".openKeyRunCursor();\n");
			}
		}

		private static void closeCtxEntry(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node) {
			// This is the same test the entry emitters use to open their block. Changing either
			// side alone leaves the braces in the generated source unbalanced.
			if (ctxActive(node) && ctxCondition(node) != null) {
				body.append(indent).append("}\n");
			}
		}

		/**
		 * The generated code returns as soon as the output is full. With advance, the counter
		 * first steps past the current element so a resumed call does not produce it again;
		 * without it, the resumed call starts at the same element.
		 */
		private static void emitPause(final StringBuilder body, final String indent, final String counter,
				final boolean advance) {
			body.append(indent).append("if (full) {\n");
			if (advance)
				body.append(indent).append("    ").append(counter).append("++;\n");
			body.append(indent).append("    return;\n");
			body.append(indent).append("}\n");
		}

		/**
		 * batchState, laneState and runState are long variables kept across calls, and a negative
		 * value means not started. When sipDecoded is set, keys are bound one at a time through
		 * the decoded cursor. Otherwise they are looked up in batches through findBatch.
		 */
		private void emitResumableSipDomainProbe(final StringBuilder body,
				final LmdbNativeKernelIr.SipDomainProbe probe, final String nextTemplate,
				final String batchState, final String laneState, final String runState, final boolean tailmost) {
			final String indent = "        ";
			// The generated code refers to dom, domO, domL, sipDecoded, sipDR and sipH with these
			// suffixes, plus pollTick and cancel, so the surrounding kernel must declare them.
			final int site = sipBatchProbeSite(probe);
			final String adjacency = "a" + probe.probeAdjacency;
			final String decodedCursor = "sipDR" + site;
			// A negative batch state starts a fresh scan of the domain with reset lane and run state.
			body.append(indent)
					.append("long[] sipDomain = dom")
					.append(probe.domain)
					.append(";\n");
			body.append(indent)
					.append("int sipDomainOffset = domO")
					.append(probe.domain)
					.append(";\n");
			body.append(indent)
					.append("int sipDomainLength = domL")
					.append(probe.domain)
					.append(";\n");
			body.append(indent).append("if (").append(batchState).append(" < 0L) {\n");
			body.append(indent).append("    ").append(batchState).append(" = 0L;\n");
			body.append(indent).append("    ").append(laneState).append(" = -1L;\n");
			body.append(indent).append("    ").append(runState).append(" = -1L;\n");
			body.append(indent).append("}\n");
			body.append(indent).append("if (sipDecoded").append(site).append(") {\n");
			body.append(indent)
					.append("    for (; ")
					.append(batchState)
					.append(" < sipDomainLength; ")
					.append(batchState)
					.append("++) {\n");
			body.append(indent)
					.append("        long sipKey = sipDomain[sipDomainOffset + (int) ")
					.append(batchState)
					.append("];\n");
			// A negative laneState means the current key is not yet bound. On resume with
			// laneState >= 0, bindSize is skipped, so the decoded cursor must still hold that key.
			// A negative bindSize result skips the key.
			body.append(indent).append("        if (").append(laneState).append(" < 0L) {\n");
			if (telemetryEnabled()) {
				body.append(indent).append("            sipBatchTests").append(site).append("++;\n");
			}
			body.append(indent)
					.append("            ")
					.append(laneState)
					.append(" = ")
					.append(decodedCursor)
					.append(".bindSize(sipKey);\n");
			body.append(indent).append("            ").append(runState).append(" = 0L;\n");
			if (telemetryEnabled()) {
				body.append(indent)
						.append("            if (")
						.append(laneState)
						.append(" < 0L) {\n");
				body.append(indent).append("                sipBatchRejects").append(site).append("++;\n");
				body.append(indent).append("            }\n");
			}
			body.append(indent).append("        }\n");
			body.append(indent).append("        if (").append(laneState).append(" >= 0L) {\n");
			body.append(indent).append("            v").append(probe.keyCol).append(" = sipKey;\n");
			body.append(indent)
					.append("            for (; ")
					.append(runState)
					.append(" < ")
					.append(laneState)
					.append("; ")
					.append(runState)
					.append("++) {\n");
			// Poll for cancellation every 1024 inner iterations.
			body.append(
					"if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			final String decodedInner = emitBoundCtxEntry(body, indent + "                ", probe,
					decodedCursor, runState);
			body.append(decodedInner)
					.append("v")
					.append(probe.valueCol)
					.append(" = ")
					.append(decodedCursor)
					.append(".neighborAtInt((int) ")
					.append(runState)
					.append(");\n");
			// Downstream code goes in at the inner indent, inside any context guard.
			body.append(next(nextTemplate, decodedInner));
			closeCtxEntry(body, indent + "                ", probe);
			emitPause(body, indent + "                ", runState, tailmost);
			body.append(indent).append("            }\n");
			body.append(indent).append("        }\n");
			// Resetting after each key makes the next key bind afresh.
			body.append(indent).append("        ").append(laneState).append(" = -1L;\n");
			body.append(indent).append("        ").append(runState).append(" = -1L;\n");
			body.append(indent).append("    }\n");
			body.append(indent).append("} else {\n");
			body.append(indent).append("    while (").append(batchState).append(" < sipDomainLength) {\n");
			// Batches are capped at 256 keys. With 600 domain keys and batchState 512, sipCount is
			// 88.
			body.append(indent)
					.append("        int sipCount = Math.min(")
					.append(KEY_CHUNK)
					.append(", sipDomainLength - (int) ")
					.append(batchState)
					.append(");\n");
			// findBatch runs only when no lane is in progress. A resumed call reuses the handles
			// left in sipH from the earlier call. sipFound feeds telemetry only.
			body.append(indent).append("        if (").append(laneState).append(" < 0L) {\n");
			body.append(indent)
					.append("            int sipFound = ")
					.append(adjacency)
					.append(".findBatch(sipDomain, sipDomainOffset + (int) ")
					.append(batchState)
					.append(", sipCount, sipH")
					.append(site)
					.append(", 0);\n");
			if (telemetryEnabled()) {
				body.append(indent).append("            sipBatchTests").append(site).append(" += sipCount;\n");
				body.append(indent)
						.append("            sipBatchRejects")
						.append(site)
						.append(" += sipCount - sipFound;\n");
			}
			body.append(indent).append("            ").append(laneState).append(" = 0L;\n");
			body.append(indent).append("        }\n");
			body.append(indent)
					.append("        for (; ")
					.append(laneState)
					.append(" < sipCount; ")
					.append(laneState)
					.append("++) {\n");
			body.append(indent)
					.append("            long rh = sipH")
					.append(site)
					.append("[(int) ")
					.append(laneState)
					.append("];\n");
			// Only positive handles count as found, so lanes with rh <= 0 are skipped.
			body.append(indent).append("            if (rh > 0L) {\n");
			body.append(indent)
					.append("                v")
					.append(probe.keyCol)
					.append(" = sipDomain[sipDomainOffset + (int) ")
					.append(batchState)
					.append(" + (int) ")
					.append(laneState)
					.append("];\n");
			body.append(indent).append("                long end = ").append(adjacency).append(".size(rh);\n");
			body.append(indent)
					.append("                if (")
					.append(runState)
					.append(" < 0L) { ")
					.append(runState)
					.append(" = 0L; }\n");
			body.append(indent)
					.append("                for (; ")
					.append(runState)
					.append(" < end; ")
					.append(runState)
					.append("++) {\n");
			// This is the same cancellation poll as the decoded path. The mask works because 1024
			// is a power of two.
			body.append(
					"if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			final String genericInner = emitCtxEntry(body, indent + "                    ", probe, adjacency,
					runState);
			body.append(genericInner)
					.append("v")
					.append(probe.valueCol)
					.append(" = ")
					.append(adjacency)
					.append(ctxActive(probe)
							? ".neighborInContextSpan(rh, "
							: ".neighborAt(rh, ")
					.append(runState)
					.append(");\n");
			body.append(next(nextTemplate, genericInner));
			closeCtxEntry(body, indent + "                    ", probe);
			emitPause(body, indent + "                    ", runState, tailmost);
			body.append(indent).append("                }\n");
			body.append(indent).append("                ").append(runState).append(" = -1L;\n");
			body.append(indent).append("            }\n");
			body.append(indent).append("        }\n");
			body.append(indent).append("        ").append(batchState).append(" += sipCount;\n");
			body.append(indent).append("        ").append(laneState).append(" = -1L;\n");
			body.append(indent).append("    }\n");
			body.append(indent).append("}\n");
			// All three states return to -1 once the domain is exhausted, so the next entry starts
			// a fresh scan through the reset at the top.
			body.append(indent).append(batchState).append(" = -1L;\n");
			body.append(indent).append(laneState).append(" = -1L;\n");
			body.append(indent).append(runState).append(" = -1L;\n");
		}

		/**
		 * The resumable SIP key probe.
		 * <p>
		 * Keys are pulled in batches from the domain adjacency's key-run cursor and looked up in the probe adjacency,
		 * either one at a time through the decoded cursor or through the run handles of one batched lookup. All state
		 * lives in the given state slots, so a paused frame re-enters mid-run.
		 */
		private void emitResumableSipKeyProbe(StringBuilder body, LmdbNativeKernelIr.SipKeyProbe probe,
				String nextTemplate, String laneState, String countState, String runState, String endState, boolean tailmost) {
			String indent = "        ";
			int site = sipBatchProbeSite(probe);
			String da = "a" + probe.domainAdjacency;
			String adjacency = "a" + probe.probeAdjacency;
			String cursor = "sipC" + site;
			String decoded = "sipDR" + site;
			// A null cursor means no probe is in flight, so every state slot restarts at -1. A
			// non-null cursor means a paused frame re-enters the while loop with its lane, count,
			// run and end untouched.
			body.append(indent).append("if (").append(cursor).append(" == null) {\n")
					.append(indent).append("    ").append(cursor).append(" = ").append(da)
					.append(".openKeyRunCursor();\n")
					.append(indent).append("    ").append(laneState).append(" = -1L;\n")
					.append(indent).append("    ").append(countState).append(" = -1L;\n")
					.append(indent).append("    ").append(runState).append(" = -1L;\n")
					.append(indent).append("    ").append(endState).append(" = -1L;\n")
					.append(indent).append("}\n")
					.append(indent).append("while (").append(cursor).append(" != null) {\n")
					.append(indent).append("    if (").append(countState).append(" < 0L) {\n")
					.append(indent).append("        ").append(countState).append(" = ").append(cursor)
					.append(".fillKeys(sipK").append(site).append(", 0, sipK").append(site)
					.append(".length);\n")
					.append(indent).append("        if (").append(countState).append(" <= 0L) {\n")
					.append(indent).append("            ").append(cursor).append(".close();\n")
					.append(indent).append("            ").append(cursor).append(" = null;\n")
					.append(indent).append("            break;\n")
					.append(indent).append("        }\n")
					.append(indent).append("        ").append(laneState).append(" = 0L;\n")
					// one batched lookup finds the run handle of every key in the batch
					.append(indent).append("        if (!sipDecoded").append(site).append(") {\n")
					.append(indent).append("            int sipFound = ").append(adjacency)
					.append(".findBatch(sipK").append(site)
					.append(", 0, (int) ").append(countState).append(", sipH").append(site)
					.append(", 0);\n");
			// The batch counts every key as a test and every key that findBatch did not report as
			// found as a reject. For example, 64 keys with 60 found add 64 tests and 4 rejects.
			if (telemetryEnabled()) {
				body.append(indent).append("            sipBatchTests").append(site).append(" += ")
						.append(countState).append(";\n")
						.append(indent).append("            sipBatchRejects").append(site).append(" += ")
						.append(countState).append(" - sipFound;\n");
			}
			// A negative count means the current batch is used up. Only then is the key buffer
			// refilled; a resumed frame keeps its lane position inside the batch. A fill of zero
			// or less closes the cursor and ends the probe.
			body.append(indent).append("        }\n")
					.append(indent).append("    }\n")
					.append(indent).append("    for (; ").append(laneState).append(" < ").append(countState)
					.append("; ").append(laneState).append("++) {\n")
					.append(indent).append("        long sipKey = sipK").append(site)
					.append("[(int) ").append(laneState).append("];\n")
					.append(indent).append("        if (sipDecoded").append(site).append(") {\n")
					// the decoded cursor is bound once per key and held across the key's whole run
					.append(indent).append("            if (").append(endState).append(" < 0L) {\n");
			// On the decoded path each bind counts as one test, and a negative size from the bind
			// counts as one reject.
			if (telemetryEnabled()) {
				body.append(indent).append("                sipBatchTests").append(site).append("++;\n");
			}
			// The bind happens only while endState is negative. A frame paused mid-run keeps its
			// end and run values and does not bind the same key twice.
			body.append(indent).append("                ").append(endState).append(" = ").append(decoded)
					.append(".bindSize(sipKey);\n")
					.append(indent).append("                ").append(runState).append(" = 0L;\n");
			if (telemetryEnabled()) {
				body.append(indent).append("                if (").append(endState).append(" < 0L) {\n")
						.append(indent).append("                    sipBatchRejects").append(site).append("++;\n")
						.append(indent).append("                }\n");
			}
			body.append(indent).append("            }\n")
					.append(indent).append("            if (").append(endState).append(" >= 0L) {\n")
					.append(indent).append("                v").append(probe.keyCol).append(" = sipKey;\n")
					.append(indent).append("                for (; ").append(runState).append(" < ")
					.append(endState).append("; ").append(runState).append("++) {\n")
					.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			String decodedInner = emitBoundCtxEntry(body, indent + "                    ", probe, decoded, runState);
			body.append(decodedInner)
					.append("v").append(probe.valueCol).append(" = ").append(decoded)
					.append(".neighborAtInt((int) ").append(runState).append(");\n")
					.append(next(nextTemplate, decodedInner));
			// The context entry is closed before the pause point, so a paused frame never holds an
			// open entry.
			closeCtxEntry(body, indent + "                    ", probe);
			emitPause(body, indent + "                    ", runState, tailmost);
			// The handle path recomputes end from the run handle on every entry. Only a negative
			// runState is reset to 0, so a resumed run continues at its saved offset. Handles of 0
			// or less are skipped as not found.
			body.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("        } else {\n")
					.append(indent).append("            long rh = sipH").append(site)
					.append("[(int) ").append(laneState).append("];\n")
					.append(indent).append("            if (rh > 0L) {\n")
					.append(indent).append("                v").append(probe.keyCol).append(" = sipKey;\n")
					.append(indent).append("                long end = ").append(adjacency).append(".size(rh);\n")
					.append(indent).append("                if (").append(runState).append(" < 0L) { ")
					.append(runState).append(" = 0L; }\n")
					.append(indent).append("                for (; ").append(runState).append(" < end; ")
					.append(runState).append("++) {\n")
					.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			String genericInner = emitCtxEntry(body, indent + "                    ", probe, adjacency, runState);
			body.append(genericInner)
					.append("v").append(probe.valueCol).append(" = ").append(adjacency)
					.append(ctxActive(probe) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ")
					.append(runState).append(");\n")
					.append(next(nextTemplate, genericInner));
			closeCtxEntry(body, indent + "                    ", probe);
			emitPause(body, indent + "                    ", runState, tailmost);
			// Run and end return to -1 after each key, so the next key starts a new run. On the
			// decoded path this forces a fresh bind.
			body.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("        }\n")
					.append(indent).append("        ").append(runState).append(" = -1L;\n")
					.append(indent).append("        ").append(endState).append(" = -1L;\n")
					.append(indent).append("    }\n")
					.append(indent).append("    ").append(laneState).append(" = -1L;\n")
					.append(indent).append("    ").append(countState).append(" = -1L;\n")
					.append(indent).append("}\n")
					.append(indent).append(laneState).append(" = -1L;\n")
					.append(indent).append(countState).append(" = -1L;\n")
					.append(indent).append(runState).append(" = -1L;\n")
					.append(indent).append(endState).append(" = -1L;\n");
		}

		/**
		 * Walks every wildcard predicate against a fixed slice of the domain array, in batches of
		 * up to 256 keys. State is kept in the given slots so a paused frame resumes at the same
		 * predicate, batch, lane and run. A negative predicate slot means a fresh start.
		 */
		private void emitResumableSipDomainWildcard(StringBuilder body, LmdbNativeKernelIr.SipDomainWildcard probe,
				String nextTemplate, String predicateState, String batchState, String laneState, String runState, boolean tailmost) {
			String indent = "        ";
			String view = "wa" + probe.wildcardView;
			String runs = "waR" + probe.wildcardView;
			// Each predicate covers the domain slice in steps of at most 256. A length of 600
			// gives batches of 256, 256 and 88; a length of 0 runs no batches and moves straight
			// to the next predicate.
			body.append(indent).append("long[] sipDomain = dom").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainOffset = domO").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainLength = domL").append(probe.domain).append(";\n")
					.append(indent).append("if (").append(predicateState).append(" < 0L) {\n")
					.append(indent).append("    ").append(predicateState).append(" = 0L;\n")
					.append(indent).append("    ").append(batchState).append(" = 0L;\n")
					.append(indent).append("    ").append(laneState).append(" = -1L;\n")
					.append(indent).append("    ").append(runState).append(" = -1L;\n")
					.append(indent).append("}\n")
					.append(indent).append("while (").append(predicateState).append(" < ").append(view)
					.append(".predicateCount()) {\n")
					.append(indent).append("    while (").append(batchState).append(" < sipDomainLength) {\n")
					.append(indent).append("        int sipCount = Math.min(").append(KEY_CHUNK)
					.append(", sipDomainLength - (int) ").append(batchState).append(");\n")
					.append(indent).append("        if (").append(laneState).append(" < 0L) {\n")
					.append(indent).append("            KernelRuntime.checkCancelled(cancel);\n")
					.append(indent).append("            ").append(view).append(".bind((int) ").append(predicateState)
					.append(");\n")
					.append(indent).append("            ").append(view)
					.append(".findBatch(sipDomain, sipDomainOffset + (int) ").append(batchState).append(", sipCount, ")
					.append(runs).append(", 0);\n")
					.append(indent).append("            ").append(laneState).append(" = 0L;\n")
					.append(indent).append("        }\n")
					.append(indent).append("        for (; ").append(laneState).append(" < sipCount; ").append(laneState)
					.append("++) {\n")
					.append(indent).append("            long rh = ").append(runs).append("[(int) ").append(laneState)
					.append("];\n")
					.append(indent).append("            if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n")
					.append(indent).append("                throw new IllegalStateException(\"wildcard adjacency refused a SIP plane after kernel bind\");\n")
					.append(indent).append("            }\n")
					.append(indent).append("            if (rh > 0L) {\n")
					.append(indent).append("                long end = ").append(view).append(".size(rh);\n")
					.append(indent).append("                if (").append(runState).append(" < 0L) { ").append(runState)
					.append(" = 0L; }\n")
					.append(indent).append("                v").append(probe.keyCol)
					.append(" = sipDomain[sipDomainOffset + (int) ").append(batchState).append(" + (int) ")
					.append(laneState).append("];\n")
					.append(indent).append("                v").append(probe.predicateCol).append(" = ").append(view)
					.append(".predicateAt((int) ").append(predicateState).append(");\n")
					.append(indent).append("                for (; ").append(runState).append(" < end; ").append(runState)
					.append("++) {\n")
					.append(indent).append("                    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			// The key and predicate columns are set once per run, before the value loop. A resumed
			// run therefore sees the same bindings as when it paused.
			String inner = emitCtxEntry(body, indent + "                    ", probe, view, runState);
			body.append(inner)
					.append("v").append(probe.valueCol).append(" = ").append(view)
					.append(ctxActive(probe) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ")
					.append(runState).append(");\n")
					.append(next(nextTemplate, inner));
			closeCtxEntry(body, indent + "                    ", probe);
			emitPause(body, indent + "                    ", runState, tailmost);
			// A negative lane marks the batch as not yet looked up. The next batch then binds the
			// predicate and runs findBatch again before reading the handles.
			body.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("            ").append(runState).append(" = -1L;\n")
					.append(indent).append("        }\n")
					.append(indent).append("        ").append(laneState).append(" = -1L;\n")
					.append(indent).append("        ").append(batchState).append(" += sipCount;\n")
					.append(indent).append("    }\n")
					.append(indent).append("    ").append(batchState).append(" = 0L;\n")
					.append(indent).append("    ").append(laneState).append(" = -1L;\n")
					.append(indent).append("    ").append(runState).append(" = -1L;\n")
					.append(indent).append("    ").append(predicateState).append("++;\n")
					.append(indent).append("}\n")
					.append(indent).append(predicateState).append(" = -1L;\n")
					.append(indent).append(batchState).append(" = -1L;\n")
					.append(indent).append(laneState).append(" = -1L;\n")
					.append(indent).append(runState).append(" = -1L;\n");
		}

		/**
		 * Like the domain wildcard, but keys come from a key-run cursor over the domain adjacency.
		 * The cursor is reopened for every predicate, and closed and nulled when that predicate is
		 * done.
		 */
		private void emitResumableSipKeyWildcard(StringBuilder body, LmdbNativeKernelIr.SipKeyWildcard probe,
				String nextTemplate, String predicateState, String laneState, String countState, String runState, boolean tailmost) {
			String indent = "        ";
			String view = "wa" + probe.wildcardView;
			String runs = "waR" + probe.wildcardView;
			int cursorId = keyRunCursorId(probe);
			String cursor = "ak" + cursorId;
			String keys = "akb" + cursorId;
			// Here the lane starts at 0 and the count at -1. A negative count alone triggers a
			// fill, and the lane is simply reset to 0 after every batch.
			body.append(indent).append("if (").append(predicateState).append(" < 0L) {\n")
					.append(indent).append("    ").append(predicateState).append(" = 0L;\n")
					.append(indent).append("    ").append(laneState).append(" = 0L;\n")
					.append(indent).append("    ").append(countState).append(" = -1L;\n")
					.append(indent).append("    ").append(runState).append(" = -1L;\n")
					.append(indent).append("}\n")
					.append(indent).append("while (").append(predicateState).append(" < ").append(view)
					.append(".predicateCount()) {\n")
					.append(indent).append("    if (").append(cursor).append(" == null) {\n")
					.append(indent).append("        ").append(cursor).append(" = a").append(probe.domainAdjacency)
					.append(".openKeyRunCursor();\n")
					.append(indent).append("        if (").append(cursor).append(" == null) {\n")
					.append(indent).append("            ").append(predicateState).append(" = ").append(view)
					.append(".predicateCount();\n")
					.append(indent).append("            break;\n")
					.append(indent).append("        }\n")
					.append(indent).append("    }\n")
					.append(indent).append("    while (true) {\n")
					.append(indent).append("        if (").append(countState).append(" < 0L) {\n")
					.append(indent).append("            KernelRuntime.checkCancelled(cancel);\n")
					.append(indent).append("            ").append(countState).append(" = ").append(cursor)
					.append(".fillKeys(").append(keys).append(", 0, ").append(keys).append(".length);\n")
					.append(indent).append("            if (").append(countState).append(" <= 0L) { break; }\n")
					.append(indent).append("            ").append(view).append(".bind((int) ").append(predicateState)
					.append(");\n")
					.append(indent).append("            ").append(view).append(".findBatch(").append(keys)
					.append(", 0, (int) ").append(countState).append(", ").append(runs).append(", 0);\n")
					.append(indent).append("            ").append(laneState).append(" = 0L;\n")
					.append(indent).append("        }\n")
					.append(indent).append("        for (; ").append(laneState).append(" < ").append(countState)
					.append("; ").append(laneState).append("++) {\n")
					.append(indent).append("            long rh = ").append(runs).append("[(int) ").append(laneState)
					.append("];\n")
					.append(indent).append("            if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n")
					.append(indent).append("                throw new IllegalStateException(\"wildcard adjacency refused a SIP plane after kernel bind\");\n")
					.append(indent).append("            }\n")
					.append(indent).append("            if (rh > 0L) {\n")
					.append(indent).append("                long end = ").append(view).append(".size(rh);\n")
					.append(indent).append("                if (").append(runState).append(" < 0L) { ").append(runState)
					.append(" = 0L; }\n")
					.append(indent).append("                v").append(probe.keyCol).append(" = ").append(keys)
					.append("[(int) ").append(laneState).append("];\n")
					.append(indent).append("                v").append(probe.predicateCol).append(" = ").append(view)
					.append(".predicateAt((int) ").append(predicateState).append(");\n")
					.append(indent).append("                for (; ").append(runState).append(" < end; ")
					.append(runState).append("++) {\n")
					.append(indent).append("                    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			// If openKeyRunCursor returns null, the predicate slot jumps to predicateCount. This
			// ends the whole scan instead of retrying each predicate.
			String inner = emitCtxEntry(body, indent + "                    ", probe, view, runState);
			body.append(inner)
					.append("v").append(probe.valueCol).append(" = ").append(view)
					.append(ctxActive(probe) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ")
					.append(runState).append(");\n")
					.append(next(nextTemplate, inner));
			closeCtxEntry(body, indent + "                    ", probe);
			emitPause(body, indent + "                    ", runState, tailmost);
			body.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("            ").append(runState).append(" = -1L;\n")
					.append(indent).append("        }\n")
					.append(indent).append("        ").append(laneState).append(" = 0L;\n")
					.append(indent).append("        ").append(countState).append(" = -1L;\n")
					.append(indent).append("    }\n")
					.append(indent).append("    ").append(cursor).append(".close();\n")
					.append(indent).append("    ").append(cursor).append(" = null;\n")
					.append(indent).append("    ").append(laneState).append(" = 0L;\n")
					.append(indent).append("    ").append(countState).append(" = -1L;\n")
					.append(indent).append("    ").append(runState).append(" = -1L;\n")
					.append(indent).append("    ").append(predicateState).append("++;\n")
					.append(indent).append("}\n")
					.append(indent).append(predicateState).append(" = -1L;\n")
					.append(indent).append(laneState).append(" = -1L;\n")
					.append(indent).append(countState).append(" = -1L;\n")
					.append(indent).append(runState).append(" = -1L;\n");
		}

		/**
		 * Emits a resumable loop over one expansion cursor for terms, node-domain intersections,
		 * path expansion or multi-adjacency intersection. Any other node type returns false and
		 * appends nothing to the body.
		 */
		private boolean emitExpansionCursor(StringBuilder body, LmdbNativeKernelIr.Node node, String nextTemplate, int stateIndex) {
			String type;
			String arguments;
			int column;
			if (node instanceof LmdbNativeKernelIr.EnumerateTerms terms) {
				type = "Terms";
				arguments = "scanner, " + terms.scan + ", cancel";
				column = terms.col;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection domain) {
				type = "Domains";
				arguments = "ndi" + domain.view + ", cancel";
				column = domain.col;
			} else if (node instanceof LmdbNativeKernelIr.PathExpand path) {
				type = "Path";
				column = path.dstCol;
				// The contexts become an array literal. Two contexts give "new long[]{t0, t1}" and
				// none give "new long[]{}".
				StringBuilder contexts = new StringBuilder("new long[]{");
				for (int i = 0; i < path.contexts.length; i++) {
					contexts.append(i == 0 ? "" : ", ").append(path.contexts[i].token());
				}
				contexts.append('}');
				arguments = "a" + path.adjacency + ", " + path.source.token() + ", "
						+ path.minHops + ", " + contexts + ", cancel";
			} else if (node instanceof LmdbNativeKernelIr.Intersect intersection) {
				type = "Intersection";
				column = intersection.valueCol;
				// Adjacencies and keys are paired by index, so keys must have at least as many
				// entries as adjacencies.
				StringBuilder views = new StringBuilder("new NativeLmdbQuerySource.NativeAdjacency[]{");
				StringBuilder keys = new StringBuilder("new long[]{");
				for (int i = 0; i < intersection.adjacencies.length; i++) {
					views.append(i == 0 ? "" : ", ").append("a").append(intersection.adjacencies[i]);
					keys.append(i == 0 ? "" : ", ").append(intersection.keys[i].token());
				}
				arguments = views.append('}').toString() + ", " + keys.append('}') + ", cancel";
			} else {
				return false;
			}
			// The slot name is taken from the list size before the add. This keeps xcN matched to
			// the Nth entry of expansionCursorTypes.
			String cursor = "xc" + expansionCursorTypes.size();
			expansionCursorTypes.add(type);
			String state = "stA" + stateIndex;
			// The state slot values mean the following. 0 means call next() before reading. 1
			// means the current value is taken but its downstream work may be unfinished. -1 means
			// the cursor was exhausted and closed.
			body.append("        if (").append(cursor).append(" == null) {\n")
					.append("            ").append(cursor)
					.append(" = new org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors.")
					.append(type).append('(').append(arguments).append(");\n")
					.append("            ").append(state).append(" = 0L;\n")
					.append("        }\n")
					.append("        while (true) {\n")
					.append("            if ((++pollTick & 1023) == 0) KernelRuntime.checkCancelled(cancel);\n")
					.append("            if (").append(state).append(" == 0L) {\n")
					.append("                if (!").append(cursor).append(".next()) break;\n")
					.append("                ").append(state).append(" = 1L;\n")
					.append("            }\n")
					.append("            v").append(column).append(" = ").append(cursor).append(".value();\n")
					.append(next(nextTemplate, "            "))
					.append("            if (full) {\n");
			// When the downstream fills the output, a tailmost slot is reset to 0 so the resume
			// moves to the next value. Otherwise it stays at 1, and the same value is fed again so
			// inner states can finish their work.
			if (tailmostStateIds.get(stateIndex)) {
				body.append("                ").append(state).append(" = 0L;\n");
			}
			// Returning without closing the cursor keeps its position for the next call. Only
			// exhaustion closes it and nulls the slot.
			body.append("                return;\n")
					.append("            }\n")
					.append("            ").append(state).append(" = 0L;\n")
					.append("        }\n")
					.append("        ").append(cursor).append(".close();\n")
					.append("        ").append(cursor).append(" = null;\n")
					.append("        ").append(state).append(" = -1L;\n");
			return true;
		}

		/**
		 * Emit resumable producer entry/state logic for {@code node} into {@code body}. {@code stateIndex} selects the
		 * state slots ({@code stA}..{@code stD}) of this site. Returns {@code false} when the node is not handled here.
		 */
		private boolean emitResumableProducer(StringBuilder body, LmdbNativeKernelIr.Node node, String nextTemplate,
				int stateIndex) {
			// In the generated code a slot below 0 means the site has not been entered in the
			// current activation. Each branch sets its slots back to -1 when it finishes, and a
			// return on full leaves them for the resume. Loops poll cancellation whenever the
			// incremented pollTick has its low ten bits clear, once per 1024 iterations.
			String indent = "        ";
			String stA = "stA" + stateIndex;
			String stB = "stB" + stateIndex;
			String stC = "stC" + stateIndex;
			String stD = "stD" + stateIndex;
			boolean tailmost = tailmostStateIds.get(stateIndex);
			// Expansion cursors are tried first; the node kinds below are only considered when
			// that emitter declines.
			if (emitExpansionCursor(body, node, nextTemplate, stateIndex)) {
				return true;
			} else if (node instanceof LmdbNativeKernelIr.ProbeVariable probeVar) {
				// Variable-pin index probe: resolve the run once per (key, predicate) bind, then emit one row per
				// neighbour.
				String view = "dy" + probeVar.view;
				// stC keeps the run handle across pauses, and rh is reloaded from it on every
				// entry. An unbound key or predicate gives handle 0, so stB is 0 and no row is
				// produced. NOT_COVERED is raised as an error, not treated as empty.
				body.append(indent).append("if (").append(stA).append(" < 0L) {\n")
						.append(indent).append("    long key = ").append(probeVar.key.token()).append(";\n")
						.append(indent).append("    long predicate = ").append(probeVar.predicate.token())
						.append(";\n")
						.append(indent).append("    ").append(stC).append(" = key == -1L || predicate == -1L")
						.append(" ? 0L : ").append(view).append(".runFor(key, predicate);\n")
						.append(indent).append("    if (").append(stC).append(" == NativeLmdbQuerySource.DynamicAdjacency.NOT_COVERED) ")
						.append("throw new IllegalStateException(\"dynamic adjacency refused a runtime predicate after kernel bind\");\n")
						.append(indent).append("    ").append(stB).append(" = ").append(stC).append(" > 0L ? ")
						.append(view).append(".size(").append(stC).append(") : 0L;\n")
						.append(indent).append("    ").append(stA).append(" = 0L;\n")
						.append(indent).append("}\n")
						.append(indent).append("long rh = ").append(stC).append(";\n")
						.append(indent).append("for (; ").append(stA).append(" < ").append(stB).append("; ")
						.append(stA).append("++) {\n")
						.append(indent).append("    if ((++pollTick & 1023) == 0) KernelRuntime.checkCancelled(cancel);\n");
				// The returned prefix is the indent for the row body, and closeCtxEntry after the
				// continuation closes what emitCtxEntry opened.
				String neighborInner = emitCtxEntry(body, indent + "    ", probeVar, view, stA);
				body.append(neighborInner).append("v").append(probeVar.valueCol).append(" = ").append(view)
						.append(ctxActive(node) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ")
						.append(stA).append(");\n")
						.append(next(nextTemplate, neighborInner));
				closeCtxEntry(body, indent + "    ", probeVar);
				emitPause(body, indent + "    ", stA, tailmost);
				body.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1L;\n");
				return true;
			} else if (LmdbNativeKernelIr.isSingleActivationNode(node)) {
				// Single-activation node: evaluated once on entry, the continuation runs at most once.
				body.append(indent).append("if (").append(stA).append(" < 0L) {\n")
						.append(indent).append("    ").append(stA).append(" = 1L;\n");
				// stA is set to 1 before the node is evaluated and its continuation sets it to 0.
				// The block below therefore runs only when the node let the row through; a
				// rejected row leaves 1 and falls through to the reset.
				emitNode(body, node, stA + " = 0L;", false, -1);
				body.append(indent).append("}\n")
						.append(indent).append("if (").append(stA).append(" == 0L) {\n");
				// On resume stA is still 0, so the continuation is re-entered without evaluating
				// the node again.
				body.append(next(nextTemplate, indent + "    "));
				emitPause(body, indent + "    ", stA, tailmost);
				body.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1L;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.HashProbe hashProbe) {
				String t = "t" + hashProbe.tableId;
				// Key slots are copied into tk<id> and looked up only on first entry; a resume
				// continues the chain from the saved match.
				body.append(indent).append("if (").append(stA).append(" < 0L) {\n");
				for (int slot = 0; slot < hashProbe.keys.length; slot++) {
					body.append(indent).append("    tk").append(hashProbe.tableId).append('[').append(slot)
							.append("] = ").append(hashProbe.keys[slot].token()).append(";\n");
				}
				// Match indexes are stored plus one, so 0 means the chain is exhausted and a
				// negative value means not entered. Only a non-negative index from lookup or next
				// keeps the loop running; match 4 is kept as 5.
				body.append(indent).append("    ").append(stA).append(" = (long)").append(t)
						.append(".lookup(tk").append(hashProbe.tableId).append(") + 1L;\n")
						.append(indent).append("}\n")
						.append(indent).append("while (").append(stA).append(" > 0L) {\n")
						.append(indent).append("    if ((++pollTick & 1023) == 0) KernelRuntime.checkCancelled(cancel);\n")
						.append(indent).append("    int match = (int)(").append(stA).append(" - 1L);\n");
				for (int slot = 0; slot < hashProbe.dstCols.length; slot++) {
					body.append(indent).append("    v").append(hashProbe.dstCols[slot]).append(" = ").append(t)
							.append(".payload(match, ").append(slot).append(");\n");
				}
				body.append(next(nextTemplate, indent + "    "))
						.append(indent).append("    if (full) {\n");
				// A tailmost site steps to the next match before returning, so the resume does not
				// repeat this match. Otherwise stA stays on it, and the resume reloads the same
				// payload and re-enters the continuation.
				if (tailmost) {
					body.append(indent).append("        ").append(stA).append(" = (long)").append(t)
							.append(".next(match) + 1L;\n");
				}
				body.append(indent).append("        return;\n")
						.append(indent).append("    }\n")
						.append(indent).append("    ").append(stA).append(" = (long)").append(t)
						.append(".next(match) + 1L;\n")
						.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1L;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.SipDomainProbe sipDomainProbe) {
				emitResumableSipDomainProbe(body, sipDomainProbe, nextTemplate, stA, stB, stC, tailmost);
				return true;
			} else if (node instanceof LmdbNativeKernelIr.SipKeyProbe sipKeyProbe) {
				emitResumableSipKeyProbe(body, sipKeyProbe, nextTemplate, stA, stB, stC, stD,
						tailmost);
				return true;
			} else if (node instanceof LmdbNativeKernelIr.SipDomainWildcard siw
					&& siw.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				emitResumableSipDomainWildcard(body, siw, nextTemplate, stA, stB, stC, stD,
						tailmost);
				return true;
			} else if (node instanceof LmdbNativeKernelIr.SipKeyWildcard skw
					&& skw.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				emitResumableSipKeyWildcard(body, skw, nextTemplate, stA, stB, stC, stD,
						tailmost);
				return true;
			} else if (node instanceof LmdbNativeKernelIr.LeftProbe lp) {
				int leftRunIx = boundRunCursorId(lp);
				String lar = "ar" + leftRunIx;
				// The hit flag decides whether the null row is emitted once the run is drained.
				int leftGroupIx = registerLeftGroup(new int[0]);
				// A left group with no saved columns is registered only to obtain a hit flag
				// field.
				String hitFlag = "lg" + leftGroupIx;
				// stC is the phase: -1 not entered, 0 walking the run, 1 run drained with the null
				// row still due, 2 (tailmost only) null row already handed on. An unbound key
				// gives stB 0, so the run is empty and the hit flag stays false.
				body.append(indent).append("if (").append(stC).append(" < 0) {\n");
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("    long key = ").append(lp.key.token()).append(";\n");
				body.append(indent).append("    ").append(stB).append(" = key != -1L ? ")
						.append(lar).append(".bind(key) : 0L;\n");
				body.append(indent).append("    ").append(stC).append(" = 0;\n");
				body.append(indent).append("    ").append(hitFlag).append(" = false;\n");
				body.append(indent).append("}\n");
				body.append(indent).append("if (").append(stC).append(" == 0) {\n");
				body.append(indent).append("    for (; ").append(stA).append(" < ").append(stB)
						.append("; ").append(stA).append("++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				body.append(indent).append("        v").append(lp.valueCol).append(" = ").append(lar)
						.append(ctxActive(node) ? ".neighborInContextSpan(" : ".neighborAt(").append(stA)
						.append(");\n")
						.append(indent).append("        ").append(hitFlag).append(" = true;\n");
				body.append(next(nextTemplate, indent + "        "));
				emitPause(body, indent + "        ", stA, tailmost);
				body.append(indent).append("    }\n");
				body.append(indent).append("    ").append(stC).append(" = 1;\n");
				body.append(indent).append("}\n");
				body.append(indent).append("if (").append(stC).append(" == 1) {\n");
				body.append(indent).append("    if (!").append(hitFlag).append(") {\n");
				// No run row matched, so the optional value is left unbound for the single null
				// row.
				body.append(indent).append("        v").append(lp.valueCol).append(" = -1L;\n");
				body.append(next(nextTemplate, indent + "        "));
				body.append(indent).append("        if (full) {\n");
				// A tailmost site marks the null row as done so the resume skips it. Otherwise stC
				// stays 1 and the resume re-enters the continuation for that row.
				if (tailmost) {
					body.append(indent).append("            ").append(stC).append(" = 2;\n");
				}
				body.append(indent).append("            return;\n");
				body.append(indent).append("        }\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
				// All three slots are reset so the next activation binds the key again.
				body.append(indent).append(stA).append(" = -1;\n");
				body.append(indent).append(stB).append(" = -1;\n");
				body.append(indent).append(stC).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin frame) {
				// The problem columns are saved on entry and cleared while the join runs; the right side only
				// continues when its values are compatible with the saved ones, and the saved values are restored
				// afterwards.
				int frameId = lexicalFrames.size();
				lexicalFrames.add(frame);
				String prefix = "lfj" + frameId;
				StringBuilder compatible = new StringBuilder();
				StringBuilder clear = new StringBuilder();
				StringBuilder restore = new StringBuilder();
				for (int i = 0; i < frame.problemCols.length; i++) {
					int col = frame.problemCols[i];
					if (i != 0) {
						compatible.append(" && ");
					}
					// A problem column is compatible when the saved value or the current value is
					// unbound (-1), or when both are equal. For example, saved 7 with current -1
					// passes, and saved 7 with current 8 does not.
					compatible.append('(').append(prefix).append('s').append(i).append(" == -1L || v").append(col)
							.append(" == -1L || v").append(col).append(" == ").append(prefix).append('s').append(i)
							.append(')');
					// %I% is the indent marker that next expands, so each statement of these
					// fragments lands on its own indented line.
					clear.append("v").append(col).append(" = -1L;\n%I%");
					restore.append("v").append(col).append(" = ").append(prefix).append('s').append(i)
							.append(";\n%I%");
				}
				// Exists is set before the compatibility test. A right row that is found but
				// rejected as incompatible still suppresses the left-only row.
				String rightTerminal = prefix + "Exists = true;\n%I%if (" + compatible + ") {\n%I%" + restore
						+ nextTemplate + "\n%I%}";
				String rightFirst = emitPipeline(frame.right, rightTerminal, false, !tailmost);
				// stB is the frame's inner phase: -1 not entered, 0 right side running, 1 right
				// side finished, 2 (tailmost only) left-only row already handed on. Problem
				// columns are cleared again before the right side runs, so it binds them from its
				// own data.
				StringBuilder leftTerminal = new StringBuilder("if (").append(stB).append(" < 0) { ").append(stB)
						.append(" = 0; ").append(prefix).append("Exists = false; }\n%I%").append(clear)
						.append("if (").append(stB).append(" == 0) {\n%I%    ").append(rightFirst)
						.append("();\n%I%    if (full) { ");
				// The right side is skipped on resume only when it has no resumable state of its
				// own. Otherwise stB stays 0 and the right side is re-entered to continue its own
				// cursors.
				if (tailmost && !hasResumableState(frame.right)) {
					leftTerminal.append(stB).append(" = 1; ");
				}
				leftTerminal.append("return; }\n%I%    ").append(stB).append(" = 1;\n%I%}\n%I%").append("if (")
						.append(stB).append(" == 1 && !").append(prefix).append("Exists) {\n%I%");
				// Reached only when no right row existed: reset columns are unbound and the saved
				// problem values restored before the left-only row.
				for (int col : frame.resetColumns()) {
					leftTerminal.append("v").append(col).append(" = -1L;\n%I%");
				}
				leftTerminal.append(restore).append(nextTemplate).append("\n%I%if (full) { ");
				if (tailmost) {
					leftTerminal.append(stB).append(" = 2; ");
				}
				leftTerminal.append("return; }\n%I%}\n%I%").append(stB).append(" = -1;");
				String leftFirst = emitPipeline(frame.left, leftTerminal.toString(), false, true);
				// Problem columns are saved once per activation; on resume stA is already 0 and
				// the saved values are kept.
				body.append(indent).append("if (").append(stA).append(" < 0) {\n");
				for (int i = 0; i < frame.problemCols.length; i++) {
					body.append(indent).append("    ").append(prefix).append('s').append(i).append(" = v")
							.append(frame.problemCols[i]).append(";\n");
				}
				body.append(indent).append("    ").append(stA).append(" = 0; ").append(stB).append(" = -1;\n")
						.append(indent).append("}\n");
				// Clearing is emitted outside the first-entry guard so it runs again on every
				// resume. The finally block below put the saved values back when the last call
				// paused, so they must be cleared before the left side re-enters.
				body.append(next(clear.toString(), indent));
				// The finally block restores the saved problem values on every exit: normal
				// completion, a return on full, or an exception. Operators outside the frame
				// therefore always see their own bindings.
				body.append(indent).append("try {\n")
						.append(indent).append("    ").append(leftFirst).append("();\n")
						.append(indent).append("    if (full) return;\n")
						.append(indent).append("    ").append(stA).append(" = -1; ").append(stB).append(" = -1;\n")
						.append(indent).append("} finally {\n");
				body.append(next(restore.toString(), indent + "    "));
				body.append(indent).append("}\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.Union union) {
				// UNION: branches run in order; the reset columns are unbound before each branch runs.
				List<String> branchMethods = new ArrayList<>(union.branches.size());
				for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
					branchMethods.add(emitPipeline(branch, nextTemplate, false, !tailmost));
				}
				// stA is the index of the branch to run next. It reaches the branch count once
				// every branch has finished and is then reset to -1.
				body.append(indent).append("if (").append(stA).append(" < 0) {\n");
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("}\n");
				int[] pendingCols = union.resetColumns();
				for (int i = 0; i < union.branches.size(); i++) {
					body.append(indent).append("if (").append(stA).append(" == ").append(i).append(") {\n");
					// Reset columns are unbound before a branch runs, also when resuming into it,
					// so bindings left by an earlier branch do not carry into the next one.
					for (int col : pendingCols) {
						body.append(indent).append("    v").append(col).append(" = -1L;\n");
					}
					body.append(indent).append("    ").append(branchMethods.get(i)).append("();\n")
							.append(indent).append("    if (full) {\n");
					// On a pause, stA advances past branch i only when that branch has no
					// resumable state. Otherwise stA stays at i so the branch resumes its own
					// cursors. With three branches, a pause in stateless branch 1 leaves stA at 2.
					if (tailmost && !hasResumableState(union.branches.get(i))) {
						body.append(indent).append("        ").append(stA).append(" = ").append(i + 1).append(";\n");
					}
					body.append(indent).append("        return;\n")
							.append(indent).append("    }\n")
							.append(indent).append("    ").append(stA).append(" = ").append(i + 1).append(";\n")
							.append(indent).append("}\n");
				}
				body.append(indent).append(stA).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.LeftGroup group) {
				// OPTIONAL group: runs the arm, then emits one row with the saved columns restored and the reset
				// columns unbound when no arm row matched.
				int[] snapshotRestoreCols = group.restoreColumns();
				int groupIx = registerLeftGroup(snapshotRestoreCols);
				String hitFlag = "lg" + groupIx;
				// The hit flag is set before the continuation, so any arm row that reaches the end
				// counts as a match.
				String armContinuation = hitFlag + " = true;\n%I%" + nextTemplate;
				String armEntry = emitPipeline(group.arm, armContinuation, false, !tailmost);
				// The snapshot is taken once per activation, before the arm can rebind those
				// columns.
				body.append(indent).append("if (").append(stA).append(" < 0) {\n");
				for (int i = 0; i < snapshotRestoreCols.length; i++) {
					body.append(indent).append("    lgs").append(groupIx).append('[').append(i).append("] = v")
							.append(snapshotRestoreCols[i]).append(";\n");
				}
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("    ").append(hitFlag).append(" = false;\n");
				body.append(indent).append("}\n");
				body.append(indent).append("if (").append(stA).append(" == 0) {\n");
				// A return on full from inside the arm leaves stA at 0, so the arm is always
				// re-entered and resumes its own state.
				body.append(indent).append("    ").append(armEntry).append("();\n");
				body.append(indent).append("    if (full) {\n");
				body.append(indent).append("        return;\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("    ").append(stA).append(" = 1;\n");
				body.append(indent).append("}\n");
				// Only when the arm produced no row: the snapshot is restored, reset columns are
				// unbound, and exactly one row is handed on.
				body.append(indent).append("if (").append(stA).append(" == 1 && !").append(hitFlag).append(") {\n");
				for (int i = 0; i < snapshotRestoreCols.length; i++) {
					body.append(indent).append("    v").append(snapshotRestoreCols[i]).append(" = lgs")
							.append(groupIx).append('[').append(i).append("];\n");
				}
				for (int col : group.resetColumns()) {
					body.append(indent).append("    v").append(col).append(" = -1L;\n");
				}
				body.append(next(nextTemplate, indent + "    "));
				body.append(indent).append("    if (full) {\n");
				if (tailmost) {
					body.append(indent).append("        ").append(stA).append(" = 2;\n");
				}
				body.append(indent).append("        return;\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
				body.append(indent).append(stA).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateDomain enumerateDomain) {
				// The domain array, offset and length are reread on every entry. Value i is
				// dom[domO + i]; for example, domO 10 and stA 3 read dom[13].
				int sipDriven = sipDrivenSite(enumerateDomain);
				body.append(indent).append("long[] dom = dom").append(enumerateDomain.domain).append(";\n")
						.append(indent).append("int domO = domO").append(enumerateDomain.domain).append(";\n")
						.append(indent).append("int domL = domL").append(enumerateDomain.domain).append(";\n");
				body.append(indent).append("if (").append(stA).append(" < 0) {\n");
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("}\n");
				body.append(indent).append("for (; ").append(stA).append(" < domL; ").append(stA).append("++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// Counts every domain value visited at a site driven this way.
				if (sipDriven >= 0) {
					body.append(indent).append("    sipDriven").append(sipDriven).append("++;\n");
				}
				body.append(indent).append("    v").append(enumerateDomain.col)
						.append(" = dom[domO + (int) ").append(stA).append("];\n");
				body.append(next(nextTemplate, indent + "    "));
				emitPause(body, indent + "    ", stA, tailmost);
				body.append(indent).append("}\n");
				body.append(indent).append(stA).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.Probe probe) {
				// The cursor is bound once per activation; resumes continue from the saved position.
				int probeRunIx = boundRunCursorId(probe);
				String ar = "ar" + probeRunIx;
				// The key is read on every entry, resumes included; if it is unbound (-1) no rows
				// are produced and the state is reset.
				body.append(indent).append("long key = ").append(probe.key.token()).append(";\n");
				body.append(indent).append("if (key != -1L) {\n");
				// The cursor is bound only on first entry. stB holds the run length returned by
				// bind, and stA the position in that run.
				body.append(indent).append("    if (").append(stA).append(" < 0) {\n");
				body.append(indent).append("        ").append(stA).append(" = 0;\n");
				body.append(indent).append("        ").append(stB).append(" = ").append(ar).append(".bind(key);\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("    for (; ").append(stA).append(" < ").append(stB)
						.append("; ").append(stA).append("++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				String probeCtxInner = emitBoundCtxEntry(body, indent + "        ", probe, ar, stA);
				body.append(probeCtxInner).append("v").append(probe.valueCol).append(" = ").append(ar)
						.append(ctxActive(node) ? ".neighborInContextSpan(" : ".neighborAt(").append(stA)
						.append(");\n");
				body.append(next(nextTemplate, probeCtxInner));
				closeCtxEntry(body, indent + "        ", probe);
				emitPause(body, indent + "        ", stA, tailmost);
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
				body.append(indent).append(stA).append(" = -1;\n");
				body.append(indent).append(stB).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.ProbeClose probe) {
				// Both-pinned pair probe: counts the target in the key's run; reps is the number of rows emitted.
				String adjIx = (probe.dynamic ? "dy" : "a") + probe.adjacency;
				body.append(indent).append("long key = ").append(probe.key.token()).append(";\n")
						.append(indent).append("long target = ").append(probe.target.token()).append(";\n");
				if (probe.dynamic) {
					body.append(indent).append("long pred = ").append(probe.predicate.token()).append(";\n");
				}
				// reps is a local, so the count is recomputed on every entry, resumes included;
				// stA counts how many of the reps rows were already handed on.
				body.append(indent).append("long reps = 0L;\n");
				// An unbound key or target, or an unbound predicate for a dynamic view, leaves
				// reps at 0 and no row is produced.
				body.append(indent).append("if (key != -1L && target != -1L")
						.append(probe.dynamic ? " && pred != -1L" : "").append(") {\n");
				body.append(indent).append("    long rh = ").append(adjIx)
						.append(probe.dynamic ? ".runFor(key, pred);\n" : ".find(key);\n");
				if (probe.dynamic) {
					body.append(indent).append("    if (rh == NativeLmdbQuerySource.DynamicAdjacency.NOT_COVERED) {\n")
							.append(indent).append("        throw new IllegalStateException(\"dynamic adjacency refused a runtime predicate after kernel bind\");\n")
							.append(indent).append("    }\n");
				}
				body.append(indent).append("    if (rh > 0L) {\n");
				body.append(indent).append("        long m = 0L;\n");
				body.append(indent).append("        long end = ").append(adjIx).append(".size(rh);\n");
				// When lowerBound returns a position, equal neighbours are counted from there
				// until the first different one. A negative result falls back to a linear scan of
				// the whole run.
				if (probe.seek) {
					// Sorted run: locate the target by binary search, scanning the whole run when it is not found.
					body.append(indent).append("        long off = ").append(adjIx)
							.append(".lowerBound(rh, 0L, target, 0L);\n");
					body.append(indent).append("        if (off >= 0L) {\n")
							.append(indent).append("            for (long i = off; i < end && ").append(adjIx)
							.append(ctxActive(node) ? ".neighborInContextSpan(rh, i) == target; i++) {\n"
									: ".neighborAt(rh, i) == target; i++) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
							.append(indent).append("                m++;\n")
							.append(indent).append("            }\n")
							.append(indent).append("        } else {\n")
							.append(indent).append("            for (long i = 0L; i < end; i++) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
							.append(indent).append("                if (").append(adjIx)
							.append(ctxActive(node) ? ".neighborInContextSpan(rh, i) == target) {\n"
									: ".neighborAt(rh, i) == target) {\n")
							.append(indent).append("                    m++;\n")
							.append(indent).append("                }\n")
							.append(indent).append("            }\n")
							.append(indent).append("        }\n");
				} else {
					body.append(indent).append("        for (long i = 0L; i < end; i++) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
							.append(indent).append("            if (").append(adjIx)
							.append(ctxActive(node) ? ".neighborInContextSpan(rh, i) == target) {\n"
									: ".neighborAt(rh, i) == target) {\n")
							.append(indent).append("                m++;\n")
							.append(indent).append("            }\n")
							.append(indent).append("        }\n");
				}
				// With multiplicity every occurrence yields a row, so 3 matches give 3 rows;
				// otherwise at most one row is produced.
				if (probe.multiplicity) {
					body.append(indent).append("        reps = m;\n");
				} else {
					body.append(indent).append("        reps = m > 0L ? 1L : 0L;\n");
				}
				body.append(indent).append("    }\n")
						.append(indent).append("}\n")
						.append(indent).append("if (").append(stA).append(" < 0) {\n")
						.append(indent).append("    ").append(stA).append(" = 0;\n")
						.append(indent).append("}\n")
						.append(indent).append("for (; ").append(stA).append(" < reps; ").append(stA).append("++) {\n")
						.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				body.append(next(nextTemplate, indent + "    "));
				emitPause(body, indent + "    ", stA, tailmost);
				body.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.ScanQuad scan) {
				// Batched scan: the cursor is opened once and stays open across pauses until it is drained.
				String cursor = "sc" + scan.scan;
				String buf = "qb" + scan.scan;
				// A null cursor field means not open. The cursor stays open across pauses and is
				// closed and nulled only after the last batch, so the next activation opens a new
				// one.
				body.append(indent).append("if (").append(cursor).append(" == null) {\n");
				body.append(indent).append("    ").append(cursor).append(" = scanner.open(")
						.append(scan.scan).append(", ").append(scanTerms(scan)).append(");\n");
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("    ").append(stB).append(" = 0;\n");
				body.append(indent).append("}\n");
				emitScanBuffer(body, indent, buf);
				body.append(indent).append("while (true) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// stA is the position in the current batch and stB its row count. A new batch is
				// filled only when the current one is used up, and a fill of 0 or fewer rows ends
				// the scan, so a resume continues inside the buffered batch.
				body.append(indent).append("    if (").append(stA).append(" >= ").append(stB).append(") {\n")
						.append(indent).append("        ").append(stB).append(" = ").append(cursor)
						.append(".fill(").append(buf).append(", KernelRuntime.SCAN_BATCH_ROWS);\n")
						.append(indent).append("        ").append(stA).append(" = 0;\n")
						.append(indent).append("        if (").append(stB).append(" <= 0) {\n")
						.append(indent).append("            break;\n")
						.append(indent).append("        }\n")
						.append(indent).append("    }\n")
						.append(indent).append("    for (; ").append(stA).append(" < ").append(stB)
						.append("; ").append(stA).append("++) {\n")
						.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				emitScanColumns(body, indent + "        ", scan, buf, stA);
				body.append(next(nextTemplate, indent + "        "));
				emitPause(body, indent + "        ", stA, tailmost);
				body.append(indent).append("    }\n")
						.append(indent).append("}\n")
						.append(indent).append(cursor).append(".close();\n")
						.append(indent).append(cursor).append(" = null;\n")
						.append(indent).append(stA).append(" = -1;\n")
						.append(indent).append(stB).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.PlanRows payload) {
				// Plan rows are read in batches like a scan; the input columns are bound once at open.
				String cur = "pc" + payload.plan;
				String buf = "pb" + payload.plan;
				body.append(indent).append("if (").append(cur).append(" == null) {\n");
				// Plan inputs are bound only when the cursor is opened, not on a resume.
				emitPlanInputs(body, indent + "    ", payload);
				body.append(indent).append("    ").append(cur).append(" = p").append(payload.plan)
						.append(".open();\n")
						.append(indent).append("    ").append(stA).append(" = 0;\n")
						.append(indent).append("    ").append(stB).append(" = 0;\n")
						.append(indent).append("}\n");
				emitPlanBuffer(body, indent, buf, payload.outCols.length);
				body.append(indent).append("while (true) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// Same batch rule as the scan: refill only when stA has reached stB, and stop on
				// an empty fill.
				body.append(indent).append("    if (").append(stA).append(" >= ").append(stB).append(") {\n")
						.append(indent).append("        ").append(stB).append(" = ").append(cur)
						.append(".fill(").append(buf).append(", KernelRuntime.SCAN_BATCH_ROWS);\n")
						.append(indent).append("        ").append(stA).append(" = 0;\n")
						.append(indent).append("        if (").append(stB).append(" <= 0) {\n")
						.append(indent).append("            break;\n")
						.append(indent).append("        }\n")
						.append(indent).append("    }\n")
						.append(indent).append("    for (; ").append(stA).append(" < ").append(stB)
						.append("; ").append(stA).append("++) {\n")
						.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				emitPlanColumns(body, indent + "        ", payload, buf, stA);
				body.append(next(nextTemplate, indent + "        "));
				emitPause(body, indent + "        ", stA, tailmost);
				body.append(indent).append("    }\n")
						.append(indent).append("}\n")
						.append(indent).append(cur).append(".close();\n")
						.append(indent).append(cur).append(" = null;\n");
				emitPlanRestore(body, indent, payload);
				body.append(indent).append(stA).append(" = -1;\n")
						.append(indent).append(stB).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.EnumeratePredicates enumPreds) {
				// Only payload demand is handled here; any other demand returns false so the node
				// is handled elsewhere.
				if (enumPreds.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					return false;
				}
				String np = (enumPreds.wildcard ? "wa" : "np") + enumPreds.view;
				body.append(indent).append("long key = ").append(enumPreds.key.token()).append(";\n");
				if (enumPreds.target != null) {
					body.append(indent).append("long target = ").append(enumPreds.target.token()).append(";\n");
				}
				// An unbound key, or an unbound target when one is given, skips the whole site and
				// resets its state.
				body.append(indent).append("if (key != -1L")
						.append(enumPreds.target == null ? "" : " && target != -1L").append(") {\n");
				if (enumPreds.wildcard) {
					// Wildcard planes: stA walks the predicate planes, stB the key's run in the bound plane.
					String wkeys = "waK" + enumPreds.view;
					String wruns = "waR" + enumPreds.view;
					// stA is the predicate plane and stB the position in the key's run within that
					// plane. The plane is bound again on every loop pass, resumes included, before
					// the single-key findBatch lookup.
					body.append(indent).append("    if (").append(stA).append(" < 0) {\n")
							.append(indent).append("        ").append(stA).append(" = 0L;\n")
							.append(indent).append("    }\n")
							.append(indent).append("    ").append(wkeys).append("[0] = key;\n")
							.append(indent).append("    while (").append(stA).append(" < ").append(np).append(".predicateCount()) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
							.append(indent).append("        ").append(np).append(".bind((int) ").append(stA).append(");\n")
							.append(indent).append("        ").append(np).append(".findBatch(").append(wkeys).append(", 0, 1, ").append(wruns).append(", 0);\n")
							.append(indent).append("        long rh = ").append(wruns).append("[0];\n")
							.append(indent).append("        if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n")
							.append(indent).append("            throw new IllegalStateException(\"wildcard adjacency refused a bound plane after kernel bind\");\n")
							.append(indent).append("        }\n")
							.append(indent).append("        if (rh > 0L) {\n")
							.append(indent).append("            v").append(enumPreds.predicateCol).append(" = ").append(np).append(".predicateAt((int) ").append(stA).append(");\n")
							.append(indent).append("            long end = ").append(np).append(".size(rh);\n")
							.append(indent).append("            if (").append(stB).append(" < 0) {\n")
							.append(indent).append("                ").append(stB).append(" = 0L;\n")
							.append(indent).append("            }\n")
							.append(indent).append("            for (; ").append(stB).append(" < end; ").append(stB).append("++) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					String neighbourInner;
					// Both ends pinned: only the neighbour equal to the target passes, and the
					// value column takes that neighbour.
					if (enumPreds.target != null) {
						// Both ends pinned: only the neighbour equal to the target passes.
						emitHeaderContextGuard(body, indent + "                ", enumPreds, np, stB);
						body.append(indent).append("                long neighbor = ").append(np)
								.append(ctxActive(node) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ").append(stB).append(");\n")
								.append(indent).append("                if (neighbor == target) {\n");
						neighbourInner = emitCtxEntry(body, indent + "                    ", enumPreds, np, stB);
					} else {
						neighbourInner = emitCtxEntry(body, indent + "                ", enumPreds, np, stB);
					}
					// When valueCol is negative no value column is bound.
					if (enumPreds.valueCol >= 0) {
						body.append(neighbourInner).append("v").append(enumPreds.valueCol).append(" = ").append(enumPreds.target == null ? np
								+ (ctxActive(node) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ") + stB + ")" : "neighbor").append(";\n");
					}
					body.append(next(nextTemplate, neighbourInner));
					closeCtxEntry(body, indent + "                ", enumPreds);
					if (enumPreds.target != null) {
						body.append(indent).append("                }\n");
					}
					emitPause(body, indent + "                ", stB, tailmost);
					body.append(indent).append("            }\n")
							.append(indent).append("        }\n")
							.append(indent).append("        ").append(stB).append(" = -1L;\n")
							.append(indent).append("        ").append(stA).append("++;\n")
							.append(indent).append("    }\n");
				} else {
					// Each such site gets its own cursor field epC<n>, opened once per activation
					// and kept across pauses. stB below 0 means advance to the next predicate row,
					// and stC is the position in that row's run.
					String pc = "epC" + (nextPredicateEnumId++);
					body.append(indent).append("    if (").append(pc).append(" == null) {\n")
							.append(indent).append("        ").append(pc).append(" = ").append(np).append(".openRow(key);\n")
							.append(indent).append("    }\n")
							.append(indent).append("    if (").append(pc).append(" == null) {\n")
							.append(indent).append("        throw new IllegalStateException(\"node-predicate projection refused a node after kernel bind\");\n")
							.append(indent).append("    }\n")
							.append(indent).append("    while (true) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
							.append(indent).append("        if (").append(stB).append(" < 0L) {\n")
							.append(indent).append("            if (!").append(pc).append(".advance()) { break; }\n")
							.append(indent).append("            ").append(stB).append(" = 0L;\n")
							.append(indent).append("        }\n")
							.append(indent).append("        v").append(enumPreds.predicateCol).append(" = ").append(pc).append(".predicate();\n")
							.append(indent).append("        long rh = ").append(pc).append(".runHandle();\n")
							.append(indent).append("        long end = ").append(np).append(".size(rh);\n")
							.append(indent).append("        if (").append(stC).append(" < 0) { ").append(stC).append(" = 0L; }\n")
							.append(indent).append("        for (; ").append(stC).append(" < end; ").append(stC).append("++) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					String npInner = emitCtxEntry(body, indent + "            ", enumPreds, np, stC);
					body.append(npInner).append("v").append(enumPreds.valueCol).append(" = ").append(np)
							.append(ctxActive(node) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ").append(stC).append(");\n");
					body.append(next(nextTemplate, npInner));
					closeCtxEntry(body, indent + "            ", enumPreds);
					emitPause(body, indent + "            ", stC, tailmost);
					body.append(indent).append("        }\n")
							.append(indent).append("        ").append(stC).append(" = -1L;\n")
							.append(indent).append("        ").append(stB).append(" = -1L;\n")
							.append(indent).append("    }\n")
							.append(indent).append("    ").append(pc).append(".close();\n")
							.append(indent).append("    ").append(pc).append(" = null;\n");
				}
				// All four slots are reset, so the site starts over on the next activation.
				body.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1L;\n")
						.append(indent).append(stB).append(" = -1L;\n")
						.append(indent).append(stC).append(" = -1L;\n")
						.append(indent).append(stD).append(" = -1L;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard eng) {
				if (eng.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					return false;
				}
				String wa = "wa" + eng.view;
				String ak = "ak" + keyRunCursorId(eng);
				body.append(indent).append("if (").append(stA).append(" < 0) {\n");
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("}\n");
				body.append(indent).append("while (").append(stA).append(" < ").append(wa).append(".predicateCount()) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// A null cursor means plane stA has not been opened yet. Binding and opening
				// happen together, and stB is set to -1 so the first key is fetched.
				body.append(indent).append("    if (").append(ak).append(" == null) {\n")
						.append(indent).append("        ").append(wa).append(".bind((int) ").append(stA).append(");\n")
						.append(indent).append("        ").append(ak).append(" = ").append(wa).append(".openKeyRunCursor();\n")
						.append(indent).append("        if (").append(ak).append(" == null) {\n")
						.append(indent).append("            throw new IllegalStateException(\"wildcard plane refused key enumeration after bind\");\n")
						.append(indent).append("        }\n")
						.append(indent).append("        ").append(stB).append(" = -1L;\n")
						.append(indent).append("    }\n")
						.append(indent).append("    while (true) {\n")
						.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
						.append(indent).append("        if (").append(stB).append(" < 0) {\n")
						.append(indent).append("            if (!").append(ak).append(".advance()) {\n")
						.append(indent).append("                break;\n")
						.append(indent).append("            }\n")
						.append(indent).append("            ").append(stB).append(" = 0L;\n")
						.append(indent).append("        }\n")
						.append(indent).append("        v").append(eng.keyCol).append(" = ").append(ak).append(".key();\n")
						.append(indent).append("        v").append(eng.predicateCol).append(" = ").append(wa).append(".predicateAt((int) ").append(stA).append(");\n")
						.append(indent).append("        long end = ").append(ak).append(".runSize();\n")
						.append(indent).append("        for (; ").append(stB).append(" < end; ").append(stB).append("++) {\n")
						.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				emitEarlyPhysicalProofGuards(body, indent + "            ");
				String wakInner = emitKeyRunCtxEntry(body, indent + "            ", eng, ak, stB);
				body.append(wakInner).append("v").append(eng.valueCol).append(" = ").append(ak)
						.append(ctxActive(node) ? ".neighborInContextSpan(" : ".neighborAt(").append(stB).append(");\n");
				body.append(next(nextTemplate, wakInner));
				closeCtxEntry(body, indent + "            ", eng);
				emitPause(body, indent + "            ", stB, tailmost);
				// After a plane's keys are drained, the cursor is closed and nulled, so the next
				// plane is bound and opened in turn.
				body.append(indent).append("        }\n")
						.append(indent).append("        ").append(stB).append(" = -1L;\n")
						.append(indent).append("    }\n")
						.append(indent).append("    ").append(ak).append(".close();\n")
						.append(indent).append("    ").append(ak).append(" = null;\n")
						.append(indent).append("    ").append(stA).append("++;\n")
						.append(indent).append("    ").append(stB).append(" = -1L;\n")
						.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1L;\n")
						.append(indent).append(stB).append(" = -1L;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys enumAdjKeys) {
				int adjSip = implicitSipDrivenSite(enumAdjKeys);
				String ah = (enumAdjKeys.wildcard ? "wa" : "a") + enumAdjKeys.adjacency;
				String ak = "ak" + keyRunCursorId(enumAdjKeys);
				if (enumAdjKeys.valueCol < 0) {
					// Keys only: one row per key, no run is read.
					body.append(indent).append("if (").append(ak).append(" == null) {\n");
					emitOpenKeyCursor(body, indent + "    ", enumAdjKeys, ah, ak);
					body.append(indent).append("}\n");
					// If the cursor could not be opened it stays null and the site produces no
					// rows.
					body.append(indent).append("if (").append(ak).append(" != null) {\n");
					body.append(indent).append("    while (true) {\n");
					body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					// stA -1 means the next key must be fetched; 0 means the current key is still
					// being handed on.
					body.append(indent).append("        if (").append(stA).append(" < 0) {\n");
					body.append(indent).append("            if (!").append(ak).append(".advance()) {\n");
					body.append(indent).append("                break;\n");
					body.append(indent).append("            }\n");
					body.append(indent).append("            ").append(stA).append(" = 0;\n");
					body.append(indent).append("        }\n");
					body.append(indent).append("        v").append(enumAdjKeys.keyCol).append(" = ").append(ak).append(".key();\n");
					if (adjSip >= 0) {
						body.append(indent).append("        implicitSipDriven").append(adjSip).append("++;\n");
					}
					body.append(next(nextTemplate, indent + "        "));
					body.append(indent).append("        if (full) {\n");
					// A tailmost site marks the key done so the resume advances. Otherwise stA
					// stays 0 and the resume re-enters the continuation with the same key.
					if (tailmost) {
						body.append(indent).append("            ").append(stA).append(" = -1;\n");
					}
					body.append(indent).append("            return;\n");
					body.append(indent).append("        }\n");
					body.append(indent).append("        ").append(stA).append(" = -1;\n");
					body.append(indent).append("    }\n");
					body.append(indent).append("    ").append(ak).append(".close();\n");
					body.append(indent).append("    ").append(ak).append(" = null;\n");
					body.append(indent).append("}\n");
					body.append(indent).append(stA).append(" = -1;\n");
					return true;
				}
				body.append(indent).append("if (").append(ak).append(" == null) {\n");
				emitOpenKeyCursor(body, indent + "    ", enumAdjKeys, ah, ak);
				body.append(indent).append("}\n");
				body.append(indent).append("if (").append(ak).append(" != null) {\n");
				body.append(indent).append("    while (true) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// stB below 0 means advance to the next key; otherwise it is the position in the
				// current key's run.
				body.append(indent).append("        if (").append(stB).append(" < 0) {\n");
				body.append(indent).append("            if (!").append(ak).append(".advance()) {\n");
				body.append(indent).append("                break;\n");
				body.append(indent).append("            }\n");
				body.append(indent).append("            ").append(stB).append(" = 0;\n");
				body.append(indent).append("        }\n");
				body.append(indent).append("        v").append(enumAdjKeys.keyCol).append(" = ").append(ak).append(".key();\n");
				if (adjSip >= 0) {
					body.append(indent).append("        implicitSipDriven").append(adjSip).append("++;\n");
				}
				body.append(indent).append("        long end = ").append(ak).append(".runSize();\n");
				body.append(indent).append("        for (; ").append(stB).append(" < end; ").append(stB).append("++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				emitEarlyPhysicalProofGuards(body, indent + "            ");
				String akInner = emitKeyRunCtxEntry(body, indent + "            ", enumAdjKeys, ak, stB);
				body.append(akInner).append("v").append(enumAdjKeys.valueCol).append(" = ").append(ak)
						.append(ctxActive(node) ? ".neighborInContextSpan(" : ".neighborAt(").append(stB).append(");\n");
				body.append(next(nextTemplate, akInner));
				closeCtxEntry(body, indent + "            ", enumAdjKeys);
				emitPause(body, indent + "            ", stB, tailmost);
				body.append(indent).append("        }\n")
						.append(indent).append("        ").append(stB).append(" = -1;\n")
						.append(indent).append("    }\n")
						.append(indent).append("    ").append(ak).append(".close();\n")
						.append(indent).append("    ").append(ak).append(" = null;\n")
						.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1;\n")
						.append(indent).append(stB).append(" = -1;\n");
				return true;
			} else {
				return false;
			}
		}

		private static String scanTerms(final LmdbNativeKernelIr.ScanQuad scan) {
			final StringBuilder terms = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				// A null term is emitted as -1L. The output is always four comma-separated values
				// in quad position order.
				terms.append(i == 0 ? "" : ", ").append(scan.terms[i] == null ? "-1L" : scan.terms[i].token());
			}
			return terms.toString();
		}

		private static void emitScanBuffer(final StringBuilder body, final String indent, final String buffer) {
			// The generated code allocates the scan buffer lazily, on first use.
			body.append(indent).append("if (").append(buffer).append(" == null) {\n");
			// The generated code lays out each scan row as four longs, one per quad position, so
			// this stride must match the "* 4" used by emitScanColumns.
			body.append(indent).append("    ").append(buffer).append(" = new long[KernelRuntime.SCAN_BATCH_ROWS * 4];\n");
			body.append(indent).append("}\n");
		}

		private static void emitScanColumns(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.ScanQuad scan,
				final String buffer, final String row) {
			// A negative outCols entry means the position is not bound to a kernel column, and no
			// assignment is emitted. Example: row 3, position 2 reads buffer[3 * 4 + 2] =
			// buffer[14].
			for (int position = 0; position < 4; position++) {
				final int col = scan.outCols[position];
				if (col >= 0) {
					// The row expression is cast to int because it may be a long in the generated
					// code.
					body.append(indent).append("v").append(col).append(" = ").append(buffer).append("[(int) (")
							.append(row)
							.append(") * 4");
					if (position > 0) {
						body.append(" + ").append(position);
					}
					body.append("];\n");
				}
			}
		}

		private static void emitPlanBuffer(final StringBuilder body, final String indent, final String buffer,
				final int columns) {
			body.append(indent).append("if (").append(buffer).append(" == null) {\n");
			// The value is clamped to at least one slot per row, so a plan with zero output
			// columns still gets a non-empty buffer.
			body.append(indent).append("    ").append(buffer).append(" = new long[KernelRuntime.SCAN_BATCH_ROWS * ")
					.append(Math.max(columns, 1)).append("];\n");
			body.append(indent).append("}\n");
		}

		private void emitPlanInputs(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.PlanRows plan) {
			for (int i = 0; i < plan.inputs.length; i++) {
				body.append(indent).append("p").append(plan.plan).append(".setInput(").append(i).append(", ")
						.append(plan.inputs[i].token()).append(");\n");
			}
		}

		private static void emitPlanRestore(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.PlanRows plan) {
			// Each output column is reset to the plan input that feeds it, or to -1L when no input
			// does.
			for (final int col : plan.outCols) {
				final int input = plan.inputForColumn(col);
				body.append(indent).append("v").append(col).append(" = ")
						.append(input < 0 ? "-1L" : "p" + plan.plan + ".input(" + input + ")").append(";\n");
			}
		}

		/**
		 * This appends a separate cleanup method for this plan and returns its name. The counter
		 * makes each call produce a distinct name, even for the same plan.
		 */
		private String emitPlanRowsCleanup(final LmdbNativeKernelIr.PlanRows plan) {
			final String methodName = "closePlan" + nextCleanupMethodId++;
			// The generated method copies the cursor field to a local and nulls the field before
			// closing it, so a second cleanup sees null. The restore sits in finally, so columns
			// are reset even if the close throws.
			final StringBuilder method = new StringBuilder("    private void ").append(methodName)
					.append("(Throwable cursorFailure) {\n")
					.append("        KernelPlan.Cursor closing = pc")
					.append(plan.plan)
					.append(";\n        pc")
					.append(plan.plan)
					.append(" = null;\n")
					.append("        try { KernelRuntime.closePlanCursor(closing, cursorFailure); } finally {\n");
			emitPlanRestore(method, "            ", plan);
			method.append("        }\n    }\n\n");
			methods.add(method.toString());
			return methodName;
		}

		private static void emitPlanColumns(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.PlanRows plan, final String buffer, final String row) {
			// The row stride is outCols.length, so the buffer must have been sized with at least
			// that many columns. Example: 3 columns, row 2, i = 1 reads buffer[2 * 3 + 1] =
			// buffer[7].
			for (int i = 0; i < plan.outCols.length; i++) {
				body.append(indent).append("v").append(plan.outCols[i]).append(" = ").append(buffer)
						.append("[(int) (")
						.append(row).append(") * ").append(plan.outCols.length);
				if (i > 0) {
					body.append(" + ").append(i);
				}
				body.append("];\n");
			}
		}

		/**
		 * The producer must be a Probe, ProbeVariable, LeftProbe or EnumerateAdjKeys. Any other
		 * type fails the final cast.
		 */
		private static int tailValueCol(final LmdbNativeKernelIr.Node producer) {
			if (producer instanceof LmdbNativeKernelIr.Probe) {
				return ((LmdbNativeKernelIr.Probe) producer).valueCol;
			} else if (producer instanceof LmdbNativeKernelIr.ProbeVariable) {
				return ((LmdbNativeKernelIr.ProbeVariable) producer).valueCol;
			} else if (producer instanceof LmdbNativeKernelIr.LeftProbe) {
				return ((LmdbNativeKernelIr.LeftProbe) producer).valueCol;
			} else {
				return ((LmdbNativeKernelIr.EnumerateAdjKeys) producer).valueCol;
			}
		}

		private static boolean isColumn(final LmdbNativeKernelIr.Operand operand, final int column) {
			return operand.kind == 2 && operand.index == column;
		}

		// True when the aggregate terminal can count the tail in bulk instead of row by row.
		private boolean bulkCountTail() {
			// Only an aggregate terminal can count in bulk. The kernel-wide shapes are checked
			// before the vector tail because they need no tail index.
			if (!(this.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
				return false;
			}
			if (LmdbNativeKernelIr.factorPlan(this.kernel) != null
					|| LmdbNativeKernelIr.weightedPlanCount(this.kernel)
					|| nodeDomainIntersectionBulkCount()
					|| LmdbNativeKernelIr.intersectionCountTail(this.kernel)) {
				return true;
			}
			if (wildcardMultiplicityTail()) {
				return true;
			}
			if (this.kernel.vectorTailIndex < 0) {
				return false;
			}
			final LmdbNativeKernelIr.Node producer = this.kernel.pipeline.get(this.kernel.vectorTailIndex);
			// A tail with an active context is never counted in bulk on this path.
			if (ctxActive(producer)) {
				return false;
			}
			final int valueCol = tailValueCol(producer);
			return LmdbNativeProducerSchedule.vectorCountSemantics(this.kernel, this.kernel.vectorTailIndex, valueCol);
		}

		private boolean nodeDomainIntersectionBulkCount() {
			// Only a single-node pipeline over a node domain intersection qualifies.
			if (!(this.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)
					|| this.kernel.pipeline.size() != 1
					|| !(this.kernel.pipeline.get(0) instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection)) {
				return false;
			}
			final LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) this.kernel.terminal;
			// Grouping or an empty output list rules out the bulk count, and every output must be
			// kind 0.
			if (aggregate.groupCols.length != 0 || aggregate.outputs.length == 0) {
				return false;
			}
			for (final LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
				if (output.kind != 0) {
					return false;
				}
			}
			return true;
		}

		/** True when the last pipeline node is a bulk-countable wildcard pair multiplicity tail. */
		private boolean wildcardMultiplicityTail() {
			if (this.kernel.pipeline.isEmpty()) {
				return false;
			}
			return wildcardMultiplicityTail(this.kernel.pipeline.get(this.kernel.pipeline.size() - 1));
		}

		/**
		 * True when the producer is the last pipeline node, has pair multiplicity demand without an active
		 * context, and the aggregate neither groups by nor counts its value or context column.
		 */
		private boolean wildcardMultiplicityTail(final LmdbNativeKernelIr.Node producer) {
			if (!(this.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)
					|| this.kernel.pipeline.isEmpty()
					|| this.kernel.pipeline.get(this.kernel.pipeline.size() - 1) != producer) {
				return false;
			}
			int valueCol;
			int ctxCol;
			if (producer instanceof LmdbNativeKernelIr.EnumeratePredicates) {
				final LmdbNativeKernelIr.EnumeratePredicates enumerate =
						(LmdbNativeKernelIr.EnumeratePredicates) producer;
				// EnumeratePredicates additionally needs the wildcard flag set and no target.
				if (!enumerate.wildcard
						|| enumerate.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
						|| enumerate.target != null || enumerate.ctxActive()) {
					return false;
				}
				valueCol = enumerate.valueCol;
				ctxCol = enumerate.ctxCol;
			} else if (producer instanceof LmdbNativeKernelIr.EnumerateWildcard) {
				final LmdbNativeKernelIr.EnumerateWildcard enumerate = (LmdbNativeKernelIr.EnumerateWildcard) producer;
				if (enumerate.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
						|| enumerate.ctxActive()) {
					return false;
				}
				valueCol = enumerate.valueCol;
				ctxCol = enumerate.ctxCol;
			} else if (producer instanceof LmdbNativeKernelIr.SipDomainWildcard) {
				final LmdbNativeKernelIr.SipDomainWildcard enumerate =
						(LmdbNativeKernelIr.SipDomainWildcard) producer;
				if (enumerate.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
						|| enumerate.ctxActive()) {
					return false;
				}
				valueCol = enumerate.valueCol;
				ctxCol = enumerate.ctxCol;
			} else if (producer instanceof LmdbNativeKernelIr.SipKeyWildcard) {
				final LmdbNativeKernelIr.SipKeyWildcard enumerate =
						(LmdbNativeKernelIr.SipKeyWildcard) producer;
				if (enumerate.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
						|| enumerate.ctxActive()) {
					return false;
				}
				valueCol = enumerate.valueCol;
				ctxCol = enumerate.ctxCol;
			} else {
				return false;
			}

			final LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) this.kernel.terminal;
			// A group column that is the producer's value or context column would need per-row
			// values, so it disables the bulk count.
			for (final int groupCol : aggregate.groupCols) {
				if (groupCol == valueCol || groupCol == ctxCol) {
					return false;
				}
			}
			for (final LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
				// Kind 0 outputs are always accepted. Kind 1 outputs are accepted only when they
				// reference neither the value column nor the context column, and any other kind
				// rejects.
				if (output.kind != 0 && (output.kind
						!= 1 || output.col == valueCol || output.col == ctxCol)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * When completes is true, the body must itself return on every path, because no trailing
		 * return is appended.
		 */
		private static String wrapMethod(final String name, final String body, final boolean booleanMode,
				final boolean completes) {
			final StringBuilder method = new StringBuilder();
			method.append("    private ").append(booleanMode ? "boolean " : "void ").append(name).append("() {\n")
					.append(body);
			// A boolean method whose body may fall through ends with an explicit false.
			if (booleanMode && !completes) {
				method.append("        return false;\n");
			}
			method.append("    }\n\n");
			return method.toString();
		}

		/**
		 * These node types are the ones whose emitted body is treated as completing a boolean
		 * method.
		 */
		private static boolean completesBooleanNode(final LmdbNativeKernelIr.Node node) {
			return node instanceof LmdbNativeKernelIr.BindAlias
					|| node instanceof LmdbNativeKernelIr.BindHook
					|| node instanceof LmdbNativeKernelIr.EnumerateEntry;
		}

		/**
		 * %I% in the template is replaced with the current indent so nested lines of the
		 * continuation keep their depth.
		 */
		private static String next(final String template, final String indent) {
			return indent + template.replace("%I%", indent) + "\n";
		}

		private void emitSipDomainProbe(final StringBuilder body,
				final LmdbNativeKernelIr.SipDomainProbe probe, final String nextTemplate) {
			final String indent = "        ";
			final int site = sipBatchProbeSite(probe);
			final String adjacency = "a" + probe.probeAdjacency;
			final String decodedCursor = "sipDR" + site;
			// Two strategies are emitted: per-key lookups through the decoded cursor, or batched
			// lookups through the adjacency.
			body.append(indent).append("long[] sipDomain = dom").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainOffset = domO").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainLength = domL").append(probe.domain).append(";\n")
					.append(indent).append("if (sipDecoded").append(site).append(") {\n")
					.append(indent).append("    for (int sipIndex = 0; sipIndex < sipDomainLength; sipIndex++) {\n")
					.append(indent).append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
					.append(indent).append("        long sipKey = sipDomain[sipDomainOffset + sipIndex];\n");
			if (telemetryEnabled()) {
				body.append(indent).append("        sipBatchTests").append(site).append("++;\n");
			}
			body.append(indent).append("        int end = ").append(decodedCursor).append(".bindSize(sipKey);\n")
					.append(indent).append("        if (end < 0) {\n");
			if (telemetryEnabled()) {
				body.append(indent).append("            sipBatchRejects").append(site).append("++;\n");
			}
			body.append(indent).append("        } else {\n")
					.append(indent).append("            v").append(probe.keyCol).append(" = sipKey;\n")
					.append(indent).append("            for (int i = 0; i < end; i++) {\n");
			final String decodedInner = emitBoundCtxEntry(body, indent + "                ", probe, decodedCursor, "i", true);
			body.append(decodedInner).append("v").append(probe.valueCol).append(" = ")
					.append(decodedCursor).append(".neighborAtInt(i);\n")
					.append(next(nextTemplate, decodedInner));
			closeCtxEntry(body, indent + "                ", probe);
			body.append(indent).append("            }\n")
					.append(indent).append("        }\n")
					.append(indent).append("    }\n")
					.append(indent).append("} else {\n")
					.append(indent).append("    for (int sipBase = 0; sipBase < sipDomainLength; sipBase += ")
					.append(KEY_CHUNK).append(") {\n")
					.append(indent).append("        int sipCount = sipDomainLength - sipBase;\n")
					.append(indent).append("        if (sipCount > ").append(KEY_CHUNK).append(") sipCount = ").append(KEY_CHUNK).append(";\n")
					.append(indent).append("        int sipFound = ").append(adjacency).append(".findBatch(sipDomain, sipDomainOffset + sipBase, sipCount, sipH").append(site).append(", 0);\n");
			if (telemetryEnabled()) {
				body.append(indent).append("        sipBatchTests").append(site).append(" += sipCount;\n")
						.append(indent).append("        sipBatchRejects").append(site).append(" += sipCount - sipFound;\n");
			}
			body.append(indent).append("        for (int sipIndex = 0; sipIndex < sipCount; sipIndex++) {\n")
					.append(indent).append("            long rh = sipH").append(site).append("[sipIndex];\n")
					.append(indent).append("            if (rh > 0L) {\n")
					.append(indent).append("                v").append(probe.keyCol).append(" = sipDomain[sipDomainOffset + sipBase + sipIndex];\n")
					.append(indent).append("                long end = ").append(adjacency).append(".size(rh);\n")
					.append(indent).append("                for (long i = 0L; i < end; i++) {\n");
			body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			final String genericInner = emitCtxEntry(body, indent + "                    ", probe,
					adjacency, "i");
			body.append(genericInner).append("v").append(probe.valueCol).append(" = ")
					.append(adjacency)
					.append(ctxActive(probe)
							? ".neighborInContextSpan(rh, i);\n"
							: ".neighborAt(rh, i);\n")
					.append(next(nextTemplate, genericInner));
			closeCtxEntry(body, indent + "                    ", probe);
			body.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("        }\n")
					.append(indent).append("    }\n")
					.append(indent).append("}\n");
		}

		private void emitSipKeyProbe(final StringBuilder body,
				final LmdbNativeKernelIr.SipKeyProbe probe, final String nextTemplate) {
			final String indent = "        ";
			final int site = sipBatchProbeSite(probe);
			final String domainAdjacency = "a" + probe.domainAdjacency;
			final String adjacency = "a" + probe.probeAdjacency;
			final String decodedCursor = "sipDR" + site;
			// A null cursor means there are no keys, so the whole block is skipped.
			body.append(indent).append("sipC").append(site).append(" = ").append(domainAdjacency)
					.append(".openKeyRunCursor();\n")
					.append(indent).append("if (sipC").append(site).append(" != null) {\n");
			// The scope is opened only after the null check and is paired with endKeyCursorScope
			// on the same cursor.
			beginCursorScope(body, indent + "    ");
			body.append(indent).append("    int sipCount;\n")
					.append(indent).append("    while ((sipCount = sipC").append(site).append(".fillKeys(sipK").append(site).append(", 0, sipK").append(site).append(".length)) > 0) {\n")
					.append(indent).append("        KernelRuntime.checkCancelled(cancel);\n")
					.append(indent).append("        if (sipDecoded").append(site).append(") {\n")
					.append(indent).append("            for (int sipIndex = 0; sipIndex < sipCount; sipIndex++) {\n")
					.append(indent).append("                long sipKey = sipK").append(site).append("[sipIndex];\n");
			if (telemetryEnabled()) {
				body.append(indent).append("                sipBatchTests").append(site).append("++;\n");
			}
			body.append(indent).append("                int end = ").append(decodedCursor).append(".bindSize(sipKey);\n")
					.append(indent).append("                if (end < 0) {\n");
			if (telemetryEnabled()) {
				body.append(indent).append("                    sipBatchRejects").append(site).append("++;\n");
			}
			body.append(indent).append("                } else {\n")
					.append(indent).append("                    v").append(probe.keyCol).append(" = sipKey;\n")
					.append(indent).append("                    for (int i = 0; i < end; i++) {\n");
			final String decodedInner = emitBoundCtxEntry(body, indent + "                        ", probe,
					decodedCursor, "i", true);
			body.append(decodedInner).append("v").append(probe.valueCol).append(" = ")
					.append(decodedCursor).append(".neighborAtInt(i);\n")
					.append(next(nextTemplate, decodedInner));
			closeCtxEntry(body, indent + "                        ", probe);
			body.append(indent).append("                    }\n")
					.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("        } else {\n")
					.append(indent).append("            int sipFound = ").append(adjacency).append(".findBatch(sipK").append(site).append(", 0, sipCount, sipH").append(site).append(", 0);\n");
			if (telemetryEnabled()) {
				body.append(indent).append("            sipBatchTests").append(site).append(" += sipCount;\n")
						.append(indent).append("            sipBatchRejects").append(site).append(" += sipCount - sipFound;\n");
			}
			body.append(indent).append("            for (int sipIndex = 0; sipIndex < sipCount; sipIndex++) {\n")
					.append(indent).append("                long rh = sipH").append(site).append("[sipIndex];\n")
					.append(indent).append("                if (rh > 0L) {\n")
					.append(indent).append("                    v").append(probe.keyCol).append(" = sipK").append(site).append("[sipIndex];\n")
					.append(indent).append("                    long end = ").append(adjacency).append(".size(rh);\n")
					.append(indent).append("                    for (long i = 0L; i < end; i++) {\n");
			body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			final String genericInner = emitCtxEntry(body, indent + "                        ", probe,
					adjacency, "i");
			body.append(genericInner).append("v").append(probe.valueCol).append(" = ")
					.append(adjacency)
					.append(ctxActive(probe)
							? ".neighborInContextSpan(rh, i);\n"
							: ".neighborAt(rh, i);\n")
					.append(next(nextTemplate, genericInner));
			closeCtxEntry(body, indent + "                        ", probe);
			body.append(indent).append("                    }\n")
					.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("        }\n")
					.append(indent).append("    }\n");
			endKeyCursorScope(body, indent + "    ", "sipC" + site);
			body.append(indent).append("}\n");
		}

		private void emitSipDomainWildcard(final StringBuilder body,
				final LmdbNativeKernelIr.SipDomainWildcard probe, final String nextTemplate) {
			final String indent = "        ";
			final String view = "wa" + probe.wildcardView;
			final String runs = "waR" + probe.wildcardView;
			// For NODE_ANY and PREDICATE_ANY, the batch and lane loops stop as soon as
			// predicateSatisfied is set. Nothing in this method sets it, so only the emitted run
			// body can.
			final boolean stopPerPredicate = probe.demand
					== LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| probe.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY;
			body.append(indent).append("long[] sipDomain = dom").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainOffset = domO").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainLength = domL").append(probe.domain).append(";\n")
					.append(indent).append("boolean wildcardDone = false;\n")
					.append(indent).append("for (int po = 0; po < ").append(view)
					.append(".predicateCount() && !wildcardDone; po++) {\n")
					.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n")
					.append(indent).append("    ").append(view).append(".bind(po);\n")
					.append(indent).append("    boolean predicateSatisfied = false;\n")
					.append(indent).append("    for (int sipBase = 0; sipBase < sipDomainLength")
					.append(stopPerPredicate ? " && !predicateSatisfied" : "")
					.append("; sipBase += ").append(KEY_CHUNK).append(") {\n")
					.append(indent).append("        int sipCount = Math.min(")
					.append(KEY_CHUNK).append(", sipDomainLength - sipBase);\n")
					.append(indent).append("        ").append(view)
					.append(".findBatch(sipDomain, sipDomainOffset + sipBase, sipCount, ")
					.append(runs).append(", 0);\n")
					.append(indent).append("        for (int sipLane = 0; sipLane < sipCount")
					.append(stopPerPredicate ? " && !predicateSatisfied" : "")
					.append("; sipLane++) {\n")
					.append(indent).append("            long rh = ").append(runs).append("[sipLane];\n")
					.append(indent).append("            if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n")
					.append(indent).append("                throw new IllegalStateException(")
					.append("\"wildcard adjacency refused a SIP plane after kernel bind\");\n")
					.append(indent).append("            }\n")
					.append(indent).append("            if (rh > 0L) {\n");
			emitWildcardSipRun(body, indent + "                ", probe, probe.demand, view,
					"sipDomain[sipDomainOffset + sipBase + sipLane]", "po", nextTemplate);
			body.append(indent).append("            }\n")
					.append(indent).append("        }\n")
					.append(indent).append("    }\n");
			// Only NODE_ANY carries the satisfied flag over to stop the remaining predicates.
			// PREDICATE_ANY restarts for each predicate.
			if (probe.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
				body.append(indent).append("    wildcardDone = predicateSatisfied;\n");
			}
			body.append(indent).append("}\n");
		}

		/**
		 * Walks every predicate of the wildcard view and, for each one, streams keys from the
		 * domain adjacency's key-run cursor, probing the view in batches of up to akb.length keys.
		 */
		private void emitSipKeyWildcard(final StringBuilder body, final LmdbNativeKernelIr.SipKeyWildcard probe,
				final String nextTemplate) {
			final String indent = "        ";
			final String view = "wa" + probe.wildcardView;
			final String runs = "waR" + probe.wildcardView;
			final int cursorId = keyRunCursorId(probe);
			final String cursor = "ak" + cursorId;
			final String keys = "akb" + cursorId;
			// For NODE_ANY and PREDICATE_ANY one accepted key is enough per predicate, so both the
			// fill loop and the lane loop stop as soon as predicateSatisfied is set.
			final boolean stopPerPredicate = probe.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| probe.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY;
			body.append(indent).append("boolean wildcardDone = false;\n");
			body.append(indent).append("for (int po = 0; po < ").append(view).append(".predicateCount() && !wildcardDone; po++) {\n");
			body.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n");
			body.append(indent).append("    ").append(view).append(".bind(po);\n");
			// Reset for every predicate, so PREDICATE_ANY can accept once per predicate.
			body.append(indent).append("    boolean predicateSatisfied = false;\n");
			body.append(indent).append("    ").append(cursor).append(" = a").append(probe.domainAdjacency)
					.append(".openKeyRunCursor();\n");
			// A null cursor means the domain has no keys for this predicate, and that predicate is
			// skipped. The enumerate variant throws in this case instead.
			body.append(indent).append("    if (").append(cursor).append(" != null) {\n");
			beginCursorScope(body, indent + "        ");
			body.append(indent).append("        int sipCount;\n");
			body.append(indent).append("        while (").append(stopPerPredicate ? "!predicateSatisfied && " : "")
					.append("(sipCount = ").append(cursor).append(".fillKeys(").append(keys).append(", 0, ")
					.append(keys).append(".length)) > 0) {\n");
			body.append(indent).append("            KernelRuntime.checkCancelled(cancel);\n");
			body.append(indent).append("            ").append(view).append(".findBatch(").append(keys)
					.append(", 0, sipCount, ").append(runs).append(", 0);\n");
			body.append(indent).append("            for (int sipLane = 0; sipLane < sipCount")
					.append(stopPerPredicate ? " && !predicateSatisfied" : "").append("; sipLane++) {\n");
			body.append(indent).append("                long rh = ").append(runs).append("[sipLane];\n");
			// NOT_COVERED after bind(po) is treated as a broken plan, not as an empty run. Only rh
			// > 0 denotes a run to read.
			body.append(indent).append("                if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n");
			body.append(indent)
					.append("                    throw new IllegalStateException(\"wildcard adjacency refused a SIP plane after kernel bind\");\n");
			body.append(indent).append("                }\n");
			body.append(indent).append("                if (rh > 0L) {\n");
			emitWildcardSipRun(body, indent + "                    ", probe, probe.demand, view,
					keys + "[sipLane]", "po", nextTemplate);
			body.append(indent).append("                }\n");
			body.append(indent).append("            }\n");
			body.append(indent).append("        }\n");
			endKeyCursorScope(body, indent + "        ", cursor);
			body.append(indent).append("    }\n");
			// Only NODE_ANY ends the predicate loop after the first predicate that accepted a key.
			// PREDICATE_ANY keeps going so that every predicate gets its own match.
			if (probe.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
				body.append(indent).append("    wildcardDone = predicateSatisfied;\n");
			}
			body.append(indent).append("}\n");
		}

		/**
		 * Emits the body for one present run rh. It sets the key column, then either delegates to
		 * the presence form, counts the run, or iterates its entries. The probe must be a
		 * SipDomainWildcard or a SipKeyWildcard; any other node fails the cast.
		 */
		private void emitWildcardSipRun(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node probe, final LmdbWildcardPhysicalDemand.Demand demand,
				final String view, final String key, final String predicateOrdinal, final String nextTemplate) {
			final int keyCol;
			final int predicateCol;
			final int valueCol;
			if (probe instanceof LmdbNativeKernelIr.SipDomainWildcard) {
				final LmdbNativeKernelIr.SipDomainWildcard wildcard = (LmdbNativeKernelIr.SipDomainWildcard) probe;
				keyCol = wildcard.keyCol;
				predicateCol = wildcard.predicateCol;
				valueCol = wildcard.valueCol;
			} else {
				final LmdbNativeKernelIr.SipKeyWildcard sipWildcard = (LmdbNativeKernelIr.SipKeyWildcard) probe;
				keyCol = sipWildcard.keyCol;
				predicateCol = sipWildcard.predicateCol;
				valueCol = sipWildcard.valueCol;
			}
			body.append(indent).append("long end = ").append(view).append(".size(rh);\n");
			body.append(indent).append("v").append(keyCol).append(" = ").append(key).append(";\n");
			// Presence demands never visit individual entries. They bind the predicate column
			// themselves, and NODE_ANY does not bind it at all.
			if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
				emitWildcardSipPresence(body, indent, probe, demand, view, predicateCol, predicateOrdinal,
						nextTemplate);
				return;
			}
			body.append(indent).append("v").append(predicateCol).append(" = ").append(view)
					.append(".predicateAt(").append(predicateOrdinal).append(");\n");
			// When multiplicity is the last step, the run length is added to the count directly
			// instead of looping end times.
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY && wildcardMultiplicityTail(probe)) {
				body.append(indent).append("updateBy(end);\n");
				return;
			}
			body.append(indent).append("for (long i = 0L; i < end; i++) {\n");
			// Cancellation is polled on every 1024th tick of the shared pollTick counter, because
			// the mask keeps only the low 10 bits.
			body.append(indent)
					.append("    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			final String inner = emitCtxEntry(body, indent + "    ", probe, view, "i");
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				body.append(inner).append("v").append(valueCol).append(" = ").append(view)
						.append(ctxActive(probe) ? ".neighborInContextSpan(rh, i);\n" : ".neighborAt(rh, i);\n");
			}
			body.append(next(nextTemplate, inner));
			closeCtxEntry(body, indent + "    ", probe);
			body.append(indent).append("}\n");
		}

		/**
		 * Emits a block that continues at most once per run. The generated code relies on the
		 * enclosing scope to declare end, rh and, for NODE_ANY and PREDICATE_ANY,
		 * predicateSatisfied.
		 */
		private static void emitWildcardSipPresence(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node probe, final LmdbWildcardPhysicalDemand.Demand demand,
				final String view, final int predicateCol, final String predicateOrdinal,
				final String nextTemplate) {
			final String condition = ctxCondition(probe);
			final int ctxCol = ctxColOf(probe);
			body.append(indent).append("boolean accepted = end > 0L;\n");
			// With context active, a run counts as present only if some entry's context passes the
			// condition. A null condition accepts the first entry. Only the first matching context
			// is kept.
			if (ctxActive(probe)) {
				body.append(indent).append("long acceptedCtx = 0L;\n");
				body.append(indent).append("accepted = false;\n");
				body.append(indent).append("for (long ci = 0L; ci < end; ci++) {\n");
				body.append(indent).append("    long ctx = KernelRuntime.contextInSpan(").append(view)
						.append(", rh, ci, contextSpan);\n");
				body.append(indent).append("    if (").append(condition == null ? "true" : condition)
						.append(") {\n");
				body.append(indent).append("        accepted = true;\n");
				body.append(indent).append("        acceptedCtx = ctx;\n");
				body.append(indent).append("        break;\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
			}
			body.append(indent).append("if (accepted) {\n");
			final String inner = indent + "    ";
			if (demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
				body.append(inner).append("v").append(predicateCol).append(" = ").append(view)
						.append(".predicateAt(").append(predicateOrdinal).append(");\n");
			}
			if (ctxCol >= 0) {
				body.append(inner).append("v").append(ctxCol).append(" = acceptedCtx;\n");
			}
			body.append(next(nextTemplate, inner));
			// The flag is set after the continuation has run, so that continuation still executes
			// exactly once for the accepted key.
			if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
				body.append(inner).append("predicateSatisfied = true;\n");
			}
			body.append(indent).append("}\n");
		}

		/**
		 * Emits the fully bound-key case: one key, plus an optional target, is probed against
		 * every predicate using a single-slot findBatch.
		 */
		private void emitBoundWildcardDemand(final StringBuilder body,
				final LmdbNativeKernelIr.EnumeratePredicates enumerate, final String nextTemplate) {
			final String indent = "        ";
			final String view = "wa" + enumerate.view;
			final String keys = "waK" + enumerate.view;
			final String runs = "waR" + enumerate.view;
			final boolean nodeAny = enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
			body.append(indent).append("long key = ").append(enumerate.key.token()).append(";\n");
			if (enumerate.target != null) {
				body.append(indent).append("long target = ").append(enumerate.target.token()).append(";\n");
			}
			// The value -1L marks an unbound key or target, and in that case nothing is emitted
			// into the result.
			body.append(indent).append("if (key != -1L").append(enumerate.target == null ? "" : " && target != -1L")
					.append(") {\n");
			if (nodeAny) {
				body.append(indent).append("    boolean wildcardAny = false;\n");
			}
			body.append(indent).append("    ").append(keys).append("[0] = key;\n");
			body.append(indent).append("    int pc = ").append(view).append(".predicateCount();\n");
			body.append(indent).append("    for (int po = 0; po < pc").append(nodeAny ? " && !wildcardAny" : "")
					.append("; po++) {\n");
			body.append(indent)
					.append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			body.append(indent).append("        ").append(view).append(".bind(po);\n");
			body.append(indent).append("        ").append(view).append(".findBatch(").append(keys)
					.append(", 0, 1, ").append(runs).append(", 0);\n");
			body.append(indent).append("        long rh = ").append(runs).append("[0];\n");
			body.append(indent)
					.append("        if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n");
			body.append(indent)
					.append("            throw new IllegalStateException(\"wildcard adjacency refused a bound plane after kernel bind\");\n");
			body.append(indent).append("        }\n");
			body.append(indent).append("        if (rh > 0L) {\n");
			body.append(indent).append("            long end = ").append(view).append(".size(rh);\n");
			if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY) {
				body.append(indent).append("            v").append(enumerate.predicateCol).append(" = ").append(view)
						.append(".predicateAt(po);\n");
				// This early return must close the three blocks opened above (rh > 0, the
				// predicate loop, and the key guard), because the common closers below are
				// skipped.
				if (wildcardMultiplicityTail(enumerate)) {
					body.append(indent).append("            updateBy(end);\n");
					body.append(indent).append("        }\n");
					body.append(indent).append("    }\n");
					body.append(indent).append("}\n");
					return;
				}
				body.append(indent).append("            for (long i = 0L; i < end; i++) {\n");
				body.append(indent)
						.append("                if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				final String inner = indent + "                ";
				// The header context guard is placed before the neighbour comparison, so a target
				// match is only tested on entries that pass it.
				if (enumerate.target != null) {
					emitHeaderContextGuard(body, inner, enumerate, view, "i");
					body.append(inner).append("if (").append(view).append(
							ctxActive(enumerate) ? ".neighborInContextSpan(rh, i) != target) { continue; }\n"
									: ".neighborAt(rh, i) != target) { continue; }\n");
				}
				if (enumerate.ctxActive()) {
					body.append(inner).append("long ctx = KernelRuntime.contextInSpan(").append(view)
							.append(", rh, i, contextSpan);\n");
					body.append(inner).append("if (!(").append(ctxCondition(enumerate)).append(")) { continue; }\n");
				}
				body.append(next(nextTemplate, inner));
				body.append(indent).append("            }\n");
			} else {
				body.append(indent).append("            boolean accepted = end > 0L;\n");
				// Without a target or a context condition, any non-empty run is accepted without a
				// scan. Otherwise the scan stops at the first qualifying entry.
				if (enumerate.target != null || enumerate.ctxActive()) {
					body.append(indent).append("            accepted = false;\n");
					body.append(indent).append("            for (long i = 0L; i < end; i++) {\n");
					final String inner = indent + "                ";
					if (enumerate.target != null) {
						emitHeaderContextGuard(body, inner, enumerate, view, "i");
						body.append(inner).append("if (").append(view).append(
								ctxActive(enumerate) ? ".neighborInContextSpan(rh, i) != target) { continue; }\n"
										: ".neighborAt(rh, i) != target) { continue; }\n");
					}
					if (enumerate.ctxActive()) {
						body.append(inner).append("long ctx = KernelRuntime.contextInSpan(").append(view)
								.append(", rh, i, contextSpan);\n");
						body.append(inner).append("if (!(").append(ctxCondition(enumerate)).append(")) { continue; }\n");
					}
					body.append(inner).append("accepted = true;\n");
					body.append(inner).append("break;\n");
					body.append(indent).append("            }\n");
				}
				body.append(indent).append("            if (accepted) {\n");
				if (!nodeAny) {
					body.append(indent).append("                v").append(enumerate.predicateCol).append(" = ")
							.append(view).append(".predicateAt(po);\n");
				} else {
					// The flag is set before the continuation, but the current continuation still
					// runs. It only stops the predicate loop from continuing afterwards.
					body.append(indent).append("                wildcardAny = true;\n");
				}
				body.append(next(nextTemplate, indent + "                "));
				body.append(indent).append("            }\n");
			}
			body.append(indent).append("        }\n");
			body.append(indent).append("    }\n");
			body.append(indent).append("}\n");
		}

		/**
		 * Enumerates every key of every predicate plane. NODE_ANY stops after the first accepted
		 * key overall, and PREDICATE_ANY stops after the first accepted key per predicate.
		 */
		private void emitEnumerateWildcard(final StringBuilder body,
				final LmdbNativeKernelIr.EnumerateWildcard enumerate, final String nextTemplate) {
			final String indent = "        ";
			final String view = "wa" + enumerate.view;
			final String cursor = "ak" + keyRunCursorId(enumerate);
			final boolean nodeAny = enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
			final boolean predicateAny = enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY;
			if (nodeAny) {
				body.append(indent).append("boolean wildcardAny = false;\n");
			}
			body.append(indent).append("for (int po = 0; po < ").append(view).append(".predicateCount()")
					.append(nodeAny ? " && !wildcardAny" : "").append("; po++) {\n");
			body.append(indent)
					.append("    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			body.append(indent).append("    ").append(view).append(".bind(po);\n");
			body.append(indent).append("    ").append(cursor).append(" = ").append(view)
					.append(".openKeyRunCursor();\n");
			// After bind(po) a plane must allow key enumeration. A null cursor is treated as an
			// error here rather than as an empty plane.
			body.append(indent).append("    if (").append(cursor).append(" == null) {\n");
			body.append(indent).append(
					"        throw new IllegalStateException(\"wildcard plane refused key enumeration after bind\");\n");
			body.append(indent).append("    }\n");
			beginCursorScope(body, indent + "    ");
			if (predicateAny) {
				body.append(indent).append("    boolean predicateAny = false;\n");
			}
			body.append(indent).append("    while (").append(cursor).append(".advance()")
					.append(predicateAny ? " && !predicateAny" : "")
					.append(nodeAny ? " && !wildcardAny" : "").append(") {\n");
			body.append(indent)
					.append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			body.append(indent).append("        long end = ").append(cursor).append(".runSize();\n");
			switch (enumerate.demand) {
			case NODE_ANY:
			case PREDICATE_ANY:
			case PAIR_PRESENCE:
				emitWildcardAcceptance(body, indent + "        ", enumerate, cursor, "end");
				body.append(indent).append("        if (accepted) {\n");
				// Only PAIR_PRESENCE binds the key column. NODE_ANY and PREDICATE_ANY accept
				// without exposing which key matched.
				if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
					body.append(indent).append("            v").append(enumerate.keyCol).append(" = ").append(cursor)
							.append(".key();\n");
				}
				if (!nodeAny) {
					body.append(indent).append("            v").append(enumerate.predicateCol).append(" = ")
							.append(view).append(".predicateAt(po);\n");
				}
				if (nodeAny) {
					body.append(indent).append("            wildcardAny = true;\n");
				} else if (predicateAny) {
					body.append(indent).append("            predicateAny = true;\n");
				}
				body.append(next(nextTemplate, indent + "            "));
				body.append(indent).append("        }\n");
				break;
			case PAIR_MULTIPLICITY:
				body.append(indent).append("        v").append(enumerate.keyCol).append(" = ").append(cursor)
						.append(".key();\n");
				body.append(indent).append("        v").append(enumerate.predicateCol).append(" = ").append(view)
						.append(".predicateAt(po);\n");
				if (wildcardMultiplicityTail(enumerate)) {
					body.append(indent).append("        updateBy(end);\n");
					break;
				}
				body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
				body.append(indent)
						.append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				final String enumInner = emitKeyRunCtxEntry(body, indent + "            ", enumerate, cursor, "i");
				body.append(next(nextTemplate, enumInner));
				closeCtxEntry(body, indent + "            ", enumerate);
				body.append(indent).append("        }\n");
				break;
			case PAYLOAD:
				body.append(indent).append("        v").append(enumerate.keyCol).append(" = ").append(cursor)
						.append(".key();\n");
				body.append(indent).append("        v").append(enumerate.predicateCol).append(" = ").append(view)
						.append(".predicateAt(po);\n");
				body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
				body.append(indent)
						.append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// These guards are emitted before the context entry, so they are checked for each
				// entry before its context is opened.
				emitEarlyPhysicalProofGuards(body, indent + "            ");
				final String payloadInner = emitKeyRunCtxEntry(body, indent + "            ", enumerate, cursor,
						"i");
				body.append(payloadInner).append("v").append(enumerate.valueCol).append(" = ").append(cursor)
						.append(ctxActive(enumerate) ? ".neighborInContextSpan(i);\n" : ".neighborAt(i);\n");
				body.append(next(nextTemplate, payloadInner));
				closeCtxEntry(body, indent + "            ", enumerate);
				body.append(indent).append("        }\n");
				break;
			default:
				throw new IllegalStateException("unknown wildcard demand " + enumerate.demand);
			}
			body.append(indent).append("    }\n");
			endKeyCursorScope(body, indent + "    ", cursor);
			body.append(indent).append("}\n");
		}

		/**
		 * Declares accepted in the generated code. With no context condition, it is just end > 0.
		 * Otherwise it becomes true only if some entry's context passes the condition.
		 */
		private static void emitWildcardAcceptance(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.EnumerateWildcard enumerate, final String cursor, final String end) {
			final String condition = ctxCondition(enumerate);
			body.append(indent).append("boolean accepted = ").append(end).append(" > 0L;\n");
			if (condition == null) {
				return;
			}
			body.append(indent).append("accepted = false;\n");
			body.append(indent).append("for (long ci = 0L; ci < ").append(end).append("; ci++) {\n");
			body.append(indent).append("    long ctx = KernelRuntime.contextInSpan(").append(cursor)
					.append(", ci, contextSpan);\n");
			body.append(indent).append("    if (").append(condition).append(") {\n");
			body.append(indent).append("        accepted = true;\n");
			body.append(indent).append("        break;\n");
			body.append(indent).append("    }\n");
			body.append(indent).append("}\n");
		}

		/**
		 * An operand tracked by the factor-count guards is read from prefix at its guard position.
		 * Any other operand is emitted as its own token.
		 */
		private String factorScalar(final LmdbNativeKernelIr.Operand operand) {
			final int position = kernel.factorCountGuards.position(operand);
			return position < 0 ? operand.token() : "prefix[" + position + "]";
		}

		/**
		 * This yields the literal text null for operands without a guard position, so the
		 * generated code receives a null column reference.
		 */
		private String factorColumn(final LmdbNativeKernelIr.Operand operand) {
			final int position = kernel.factorCountGuards.position(operand);
			return position < 0 ? "null" : "columns[" + position + "]";
		}

		/**
		 * Renders a filter node as a Java boolean expression over factor scalars. Any node that is
		 * not one of the first three kinds must be a FilterInConstants, or the cast fails.
		 */
		private String factorCondition(final LmdbNativeKernelIr.Node node) {
			if (node instanceof LmdbNativeKernelIr.FilterCompareId) {
				final LmdbNativeKernelIr.FilterCompareId filter = (LmdbNativeKernelIr.FilterCompareId) node;
				return factorScalar(filter.left) + (filter.negated ? " != " : " == ")
						+ factorScalar(filter.right);
			}
			if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible) {
				final LmdbNativeKernelIr.FilterEntryCompatible compatible = (LmdbNativeKernelIr.FilterEntryCompatible) node;
				// The value -1L (unbound) is compatible with every constant.
				return factorScalar(compatible.value) + " == -1L || " + factorScalar(compatible.value) + " == c"
						+ compatible.constant;
			}
			if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned) {
				final LmdbNativeKernelIr.FilterRangeUnsigned range = (LmdbNativeKernelIr.FilterRangeUnsigned) node;
				// Both bounds are inclusive and are compared as unsigned longs.
				return "Long.compareUnsigned(" + factorScalar(range.value) + ", c" + range.lowConstant
						+ ") >= 0 && Long.compareUnsigned(" + factorScalar(range.value) + ", c"
						+ range.highConstant + ") <= 0";
			}
			// The output is an OR chain. For example, constants 2 and 5 on a value at guard
			// position 1 give "prefix[1] == c2 || prefix[1] == c5". An empty constant list
			// produces an empty string, so at least one constant is required.
			final LmdbNativeKernelIr.FilterInConstants inConstants = (LmdbNativeKernelIr.FilterInConstants) node;
			final StringBuilder result = new StringBuilder();
			for (final int constant : inConstants.constantIndices) {
				if (result.length() > 0) {
					result.append(" || ");
				}
				result.append(factorScalar(inConstants.value))
						.append(" == c").append(constant);
			}
			return result.toString();
		}

		/**
		 * Builds the test for whether a multiplicity counts as observed. The kernel terminal must
		 * be an Aggregate.
		 */
		private String factorMultiplicityObserved() {
			final LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
			final LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
			final StringBuilder needed = new StringBuilder();
			for (final LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
				// A kind-0 output makes the whole test the literal true, whatever the other
				// outputs are.
				if (output.kind == 0) {
					return "true";
				}
				// binarySearch needs terminalCols sorted ascending and must find output.col. A
				// negative index would fail when terminalValues is read.
				final int index = Arrays.binarySearch(spec.terminalCols, output.col);
				if (needed.length() > 0) {
					needed.append(" || ");
				}
				needed.append("KernelHooks.isBoundValue(hooks, ")
						.append(factorScalar(spec.terminalValues[index])).append(")");
			}
			// When there are no outputs the result is the literal false. Otherwise the OR chain is
			// wrapped in parentheses so it can be combined safely.
			return needed.isEmpty() ? "false" : "(" + needed + ")";
		}

        /**
         * Emits guardCount, dependencies, test and filter, each switching on the guard index. An
         * unknown index throws IllegalArgumentException.
         */
        private void emitFactorPredicate(StringBuilder source) {
            LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
            source.append("    public int guardCount() { return ").append(spec.guards.length).append("; }\n")
                    .append("    public long dependencies(int guard) {\n        switch (guard) {\n");
            for (int i = 0; i < spec.guards.length; i++) {
                // Unsigned hex keeps a mask with bit 63 set a valid literal, for example
                // 0x8000000000000000L.
                source.append("        case ").append(i).append(": return 0x")
                        .append(Long.toUnsignedString(spec.dependencies[i], 16)).append("L;\n");
            }
            source.append("        default: throw new IllegalArgumentException(\"unknown factor guard\");\n")
                    .append("        }\n    }\n");
            source.append(
                            "    public boolean test(int guard, long[] prefix) {\n        switch (guard) {\n");
            for (int i = 0; i < spec.guards.length; i++) {
                source.append("        case ").append(i).append(": return ")
                        .append(factorCondition(spec.guards[i])).append(";\n");
            }
            source.append("        default: throw new IllegalArgumentException(\"unknown factor guard\");\n")
                    .append("        }\n    }\n");
            source.append(
                            "    public void filter(int guard, long[][] columns, long[] prefix, long[] selected,"
                                    + " int size) {\n        switch (guard) {\n");
            for (int i = 0; i < spec.guards.length; i++) {
                source.append("        case ").append(i).append(": ");
                LmdbNativeKernelIr.Node node = spec.guards[i];
                if (node instanceof LmdbNativeKernelIr.FilterCompareId compareFilter) {
                    source.append("KernelIdMasks.compare(").append(factorColumn(compareFilter.left)).append(", ")
                            .append(factorScalar(compareFilter.left)).append(", ")
                            .append(factorColumn(compareFilter.right)).append(", ")
                            .append(factorScalar(compareFilter.right)).append(", ").append(compareFilter.negated);
                } else if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible compatibleFilter) {
                    source.append("KernelIdMasks.compatible(").append(factorColumn(compatibleFilter.value))
                            .append(", ").append(factorScalar(compatibleFilter.value)).append(", c")
                            .append(compatibleFilter.constant);
                } else if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned rangeFilter) {
                    source.append("KernelIdMasks.range(").append(factorColumn(rangeFilter.value)).append(", ")
                            .append(factorScalar(rangeFilter.value)).append(", c").append(rangeFilter.lowConstant)
                            .append(", c").append(rangeFilter.highConstant);
                } else {
                    LmdbNativeKernelIr.FilterInConstants inFilter = (LmdbNativeKernelIr.FilterInConstants) node;
                    source.append("KernelIdMasks.in4(").append(factorColumn(inFilter.value)).append(", ")
                            .append(factorScalar(inFilter.value));
                    for (int k = 0; k < 4; k++) {
                        // in4 always takes four constants. Shorter lists repeat the first
                        // constant, which leaves the accepted set unchanged. The list needs at
                        // least one constant.
                        source.append(", c").append(inFilter.constantIndices[k < inFilter.constantIndices.length
                                ? k
                                : 0]);
                    }
                }
                // Each case returns, so no case falls through into the next.
                source.append(", selected, size); return;\n");
            }
            source.append("        default: throw new IllegalArgumentException(\"unknown factor guard\");\n")
                    .append("        }\n    }\n");
        }

        /**
         * Emits sum, which dispatches on the exact guard set and column layout to generated
         * helpers, and otherwise to KernelFactorPredicate.sumGeneric.
         */
        private void emitFusedFactorSums(StringBuilder source) {
            LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
            LinkedHashSet<Long> regions = new LinkedHashSet<>();
            // The first region is the full guard set. LinkedHashSet drops duplicate regions and
            // keeps insertion order, so region ids follow this order. The guard count must stay
            // below 64 for this shift to give a full mask.
            regions.add((1L << spec.guards.length) - 1L);
            for (int i = 0; i < spec.guards.length; i++) {
                long region = 0L;
                for (int j = 0; j < spec.guards.length; j++) {
                    // Guards with identical dependency masks form one region. Each guard also
                    // appears alone.
                    if (spec.dependencies[i] == spec.dependencies[j]) {
                        region |= 1L << j;
                    }
                }
                regions.add(region);
                regions.add(1L << i);
            }
            StringBuilder helpers = new StringBuilder();
            source.append(
                    "    public long sum(long guards, long[][] columns, long[] prefix, long[] weights, long[]"
                            + " selected, int size) {\n");
            int regionId = 0;
            for (long region : regions) {
                long dependencies = 0L;
                for (long rest = region; rest != 0L; rest &= rest - 1L) {
                    dependencies |= spec.dependencies[Long.numberOfTrailingZeros(rest)];
                }
                // Regions that depend on no column, or on more than two, get no fused helper and
                // reach sumGeneric.
                if (dependencies == 0L || Long.bitCount(dependencies) > 2) {
                    continue;
                }
                int[] positions = new int[Long.bitCount(dependencies)];
                int n = 0;
                for (long rest = dependencies; rest != 0L; rest &= rest - 1L) {
                    positions[n++] = Long.numberOfTrailingZeros(rest);
                }
                // Only an exact match of the guard set selects this region. Any other set falls
                // through to sumGeneric.
                source.append("        if (guards == 0x").append(Long.toUnsignedString(region, 16)).append("L) {\n");
                // Bit i of layout set means column positions[i] arrives as an array. A clear bit
                // means it comes from prefix. Layouts run from all-array downward, and layout 0
                // (all scalars) is not specialized.
                for (int layout = (1 << positions.length) - 1; layout > 0; layout--) {
                    // Consider a single array column under several guards that include a
                    // two-column inequality. Such a layout is specialized only when that column
                    // has a finite domain; otherwise it is left to sumGeneric. The throwaway map
                    // keeps this probe from naming constants.
                    if (Integer.bitCount(layout) == 1 && Long.bitCount(region) > 1
                            && hasCrossColumnInequality(region)
                            && finiteFactorDomain(region,
                                    positions[Integer.numberOfTrailingZeros(layout)], new LinkedHashMap<>())
                            == null) {
                        continue;
                    }
                    source.append("            if (");
                    for (int i = 0; i < positions.length; i++) {
                        if (i != 0) {
                            source.append(" && ");
                        }
                        source.append("columns[").append(positions[i]).append("] ")
                                .append((layout & 1 << i) != 0 ? "!= null" : "== null");
                    }
                    source.append(") return factorSum").append(regionId).append('_').append(layout)
                            .append("(columns, prefix, weights, size);\n");
                    emitFusedFactorSum(helpers, regionId, region, positions, layout);
                }
                source.append("        }\n");
                regionId++;
            }
            source.append(
                    "        return KernelFactorPredicate.sumGeneric(this, guards, columns, prefix, weights,"
                            + " selected, size);\n    }\n");
            // Helpers are appended after the closing brace of sum, so each becomes its own method.
            source.append(helpers);
        }

        private void emitFusedFactorSum(
                StringBuilder source,
                int id,
                long region,
                int[] positions,
                int layout) {
            LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
            source.append("    private long factorSum").append(id).append('_').append(layout)
                    .append("(long[][] columns, long[] prefix, long[] weights, int size) {\n")
                    .append("        java.util.Objects.checkFromIndexSize(0, size, weights.length);\n");
            for (int i = 0; i < positions.length; i++) {
                int pos = positions[i];
                if ((layout & 1 << i) != 0) {
                    source.append("        long[] a").append(pos).append(" = columns[").append(pos).append("];\n")
                            .append("        java.util.Objects.checkFromIndexSize(0, size, a").append(pos)
                            .append(".length);\n");
                } else {
                    source.append("        long x").append(pos).append(" = prefix[").append(pos).append("];\n");
                }
            }

            // constants maps an expression to its hoisted local. ranges maps each width local to
            // its low and high names.
            LinkedHashMap<String, String> constants = new LinkedHashMap<>();
            LinkedHashMap<String, String[]> ranges = new LinkedHashMap<>();
            StringBuilder mask = new StringBuilder();
            for (long rest = region; rest != 0L; rest &= rest - 1L) {
                if (!mask.isEmpty()) {
                    mask.append(" & ");
                }
                mask.append('(')
                        .append(fusedFactorMask(spec.guards[Long.numberOfTrailingZeros(rest)], constants, ranges))
                        .append(')');
            }
            int varyingPosition = Integer.bitCount(layout) == 1
                    ? positions[Integer.numberOfTrailingZeros(layout)]
                    : -1;
            String[] candidates = varyingPosition < 0
                    ? null
                    : finiteFactorDomain(region, varyingPosition, constants);
            for (Map.Entry<String, String> entry : constants.entrySet()) {
                source.append("        long ").append(entry.getValue()).append(" = ")
                        .append(entry.getKey()).append(";\n");
            }
            for (Map.Entry<String, String[]> range : ranges.entrySet()) {
                String low = range.getValue()[0];
                String high = range.getValue()[1];
                // Low above high, compared unsigned, is an empty range, so the helper returns 0
                // without scanning. These lines use the k names, so the constant locals must be
                // emitted before them.
                source.append("        if (Long.compareUnsigned(").append(low).append(", ").append(high)
                        .append(") > 0) return 0L;\n")
                        .append("        long ").append(range.getKey()).append(" = ")
                        .append(high).append(" - ").append(low).append(";\n");
            }
            // With one varying column and a finite domain, the region mask is worked out once per
            // candidate value before the loop, and each row only compares its value with the
            // candidates. This gives the same result because the guard that supplied the domain is
            // zero outside those values and the region mask ANDs it in.
            if (candidates != null) {
                String original = mask.toString();
                mask.setLength(0);
                for (int candidate = 0; candidate < candidates.length; candidate++) {
                    // The word-boundary pattern keeps x1 from matching inside x10 or x12.
                    String accepted = original.replaceAll(
                            "\\bx" + varyingPosition + "\\b", candidates[candidate]);
                    source.append("        long pick").append(candidate).append(" = ").append(accepted)
                            .append(";\n");
                    if (!mask.isEmpty()) {
                        // Candidates are joined with OR, not added, so a value listed twice is
                        // still counted once.
                        mask.append(" | ");
                    }
                    mask.append("(KernelIdMasks.equalMask(x").append(varyingPosition).append(", ")
                            .append(candidates[candidate]).append(") & pick").append(candidate)
                            .append(')');
                }
                // An empty domain leaves no candidate, so no row is counted.
                if (mask.isEmpty()) {
                    mask.append("0L");
                }
            }
            source.append("        long total = 0L;\n")
                    .append("        for (int i = 0; i < size; i++) {\n");
            for (int i = 0; i < positions.length; i++) {
                if ((layout & 1 << i) != 0) {
                    source.append("            long x").append(positions[i]).append(" = a")
                            .append(positions[i]).append("[i];\n");
                }
            }
            // Rows are counted without a branch: the weight is ANDed with the combined guard mask.
            source.append("            total += weights[i] & (").append(mask).append(");\n")
                    .append("        }\n        return total;\n    }\n");
        }

        /**
         * True when the region holds a negated compare that depends on two columns.
         */
        private boolean hasCrossColumnInequality(long region) {
            LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
            for (long rest = region; rest != 0L; rest &= rest - 1L) {
                int guard = Long.numberOfTrailingZeros(rest);
                if (spec.guards[guard] instanceof LmdbNativeKernelIr.FilterCompareId compareFilter
                        && compareFilter.negated && Long.bitCount(spec.dependencies[guard]) == 2) {
                    return true;
                }
            }
            return false;
        }

        private String[] finiteFactorDomain(
                long region,
                int varyingPosition,
                LinkedHashMap<String, String> constants) {
            LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
            String[] best = null;
            for (long rest = region; rest != 0L; rest &= rest - 1L) {
                LmdbNativeKernelIr.Node node = spec.guards[Long.numberOfTrailingZeros(rest)];
                String[] domain = null;
                // The smallest domain among the region's guards wins, and ties keep the first. An
                // IN gives its constants, compatible gives -1 and its constant, and a non-negated
                // compare against another operand gives one value.
                if (node instanceof LmdbNativeKernelIr.FilterInConstants inFilter
                        && spec.position(inFilter.value) == varyingPosition) {
                    domain = new String[inFilter.constantIndices.length];
                    for (int i = 0; i < domain.length; i++) {
                        domain[i] = fusedFactorConstant("c" + inFilter.constantIndices[i], constants);
                    }
                } else if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible compatibleFilter
                        && spec.position(compatibleFilter.value) == varyingPosition) {
                    domain = new String[] {
                            "-1L", fusedFactorConstant("c" + compatibleFilter.constant, constants)
                    };
                } else if (node instanceof LmdbNativeKernelIr.FilterCompareId compareFilter
                        && !compareFilter.negated) {
                    if (spec.position(compareFilter.left) == varyingPosition
                            && spec.position(compareFilter.right) != varyingPosition) {
                        domain = new String[] { fusedFactorOperand(compareFilter.right, constants) };
                    } else if (spec.position(compareFilter.right) == varyingPosition
                            && spec.position(compareFilter.left) != varyingPosition) {
                        domain = new String[] { fusedFactorOperand(compareFilter.left, constants) };
                    }
                }
                if (domain != null && (best == null || domain.length < best.length)) {
                    best = domain;
                }
            }
            return best;
        }

        private String fusedFactorOperand(LmdbNativeKernelIr.Operand operand,
                LinkedHashMap<String, String> constants) {
            int position = kernel.factorCountGuards.position(operand);
            // A negative position means the operand is not a column, so its token becomes a
            // hoisted constant.
            return position >= 0 ? "x" + position : fusedFactorConstant(operand.token(), constants);
        }

        private static String fusedFactorConstant(String expression, LinkedHashMap<String, String> constants) {
            // Names follow first use: k0, k1, and so on. A repeated expression reuses its name.
            return constants.computeIfAbsent(expression, ignored -> "k" + constants.size());
        }

        private String fusedFactorMask(
                LmdbNativeKernelIr.Node node,
                LinkedHashMap<String, String> constants,
                LinkedHashMap<String, String[]> ranges) {
            if (node instanceof LmdbNativeKernelIr.FilterCompareId compareFilter) {
                String expression = "KernelIdMasks.equalMask("
                        + fusedFactorOperand(compareFilter.left, constants) + ", "
                        + fusedFactorOperand(compareFilter.right, constants) + ")";
                // A negated compare inverts the mask bitwise.
                return compareFilter.negated ? "~" + expression : expression;
            }
            if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible compatibleFilter) {
                String value = fusedFactorOperand(compatibleFilter.value, constants);
                // compatible accepts either -1 or the constant.
                return "KernelIdMasks.equalMask(" + value + ", -1L) | KernelIdMasks.equalMask("
                        + value + ", " + fusedFactorConstant("c" + compatibleFilter.constant, constants) + ")";
            }
            if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned rangeFilter) {
                String value = fusedFactorOperand(rangeFilter.value, constants);
                String low = fusedFactorConstant("c" + rangeFilter.lowConstant, constants);
                String high = fusedFactorConstant("c" + rangeFilter.highConstant, constants);
                String width = "r" + ranges.size();
                ranges.put(width, new String[] { low, high });
                // One unsigned offset test covers both bounds. With low 10 and high 20 the width
                // is 10. Value 15 gives offset 5 and is kept. Value 5 wraps to 2^64 - 5 and falls
                // outside.
                return "~KernelIdMasks.belowMask(" + width + ", " + value + " - " + low + ")";
            }
            LmdbNativeKernelIr.FilterInConstants inFilter = (LmdbNativeKernelIr.FilterInConstants) node;
            String value = fusedFactorOperand(inFilter.value, constants);
            StringBuilder mask = new StringBuilder();
            for (int constant : inFilter.constantIndices) {
                if (!mask.isEmpty()) {
                    mask.append(" | ");
                }
                mask.append("KernelIdMasks.equalMask(").append(value).append(", ")
                        .append(fusedFactorConstant("c" + constant, constants)).append(')');
            }
            // An IN with no constants accepts nothing.
            return mask.isEmpty() ? "0L" : mask.toString();
        }

        private boolean specializedScalarCount() {
            // This applies only when compiled count specialization is on and the terminal is an
            // ungrouped aggregate. Every output must be kind 0 without hookDistinct.
            if (!kernel.compiledCountSpecialization
                    || !(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate)
                    || aggregate.groupCols.length != 0) {
                return false;
            }
            for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
                if (output.kind != 0 || output.hookDistinct) {
                    return false;
                }
            }
            return true;
        }

        private void emitScalarCountWindow(
                StringBuilder body,
                LmdbNativeKernelIr.PlanFactors plan,
                String indent) {
            body.append(indent).append("long acceptedWeight = 0L;\n")
                    .append(indent).append("for (int i = 0; i < n; i++) {\n")
                    .append(indent).append("    int base = i * ").append(plan.outCols.length).append(";\n");
            for (int i = 0; i < plan.scalarOutputs.length; i++) {
                body.append(indent).append("    long s").append(i)
                        .append(" = rows[base + ").append(plan.scalarOutputs[i]).append("];\n");
            }
            StringBuilder condition = new StringBuilder();
            for (LmdbNativeKernelIr.Node guard : kernel.factorCountGuards.guards) {
                if (!condition.isEmpty()) {
                    condition.append(" && ");
                }
                String expression = factorCondition(guard);
                for (int i = 0; i < plan.scalarOutputs.length; i++) {
                    // The closing bracket in the pattern keeps prefix[1] from matching prefix[12].
                    // This assumes prefix slot i holds scalar output i, the order passed to
                    // KernelFactorCursor.open.
                    expression = expression.replace("prefix[" + i + "]", "s" + i);
                }
                condition.append('(').append(expression).append(')');
            }
            // With no guards every row is accepted. addExact throws on overflow instead of
            // wrapping. updateBy runs at most once per window and never with 0.
            body.append(indent).append("    if (")
                    .append(condition.isEmpty() ? "true" : (CharSequence) condition)
                    .append(") acceptedWeight = Math.addExact(acceptedWeight, weights[i]);\n")
                    .append(indent).append("}\n")
                    .append(indent).append("if (acceptedWeight != 0L) updateBy(acceptedWeight);\n");
        }

        private void emitPlanFactors(
                StringBuilder body,
                LmdbNativeKernelIr.PlanFactors plan,
                String nextTemplate) {
            String indent = "        ";
            String cursor = "fc" + plan.plan;
            emitPlanInputs(body, indent, plan);
            body.append(indent).append(cursor).append(" = KernelFactorCursor.open(p").append(plan.plan)
                    .append(", ").append(plan.outCols.length).append(", new int[] {");
            for (int i = 0; i < plan.scalarOutputs.length; i++) {
                if (i != 0) {
                    body.append(", ");
                }
                body.append(plan.scalarOutputs[i]);
            }
            body.append("}, cancel);\n");
            body.append(indent).append("try {\n");
            body.append(indent).append("    if (").append(cursor).append(".grouped()) {\n");
            body.append(indent).append("        long[] fv = ").append(cursor).append(".values();\n");
            boolean fold = LmdbNativeKernelIr.foldFactorCounts(kernel);
            boolean structured = fold || kernel.factorCountGuards != null;
            if (structured) {
                body.append(indent).append("        while (").append(cursor).append(".nextPrefix()) {\n");
                if (kernel.factorCountGuards != null) {
                    LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
                    // A nonnegative result is taken as the count for this prefix and skips the
                    // per-binding loop. A negative one falls through to that loop.
                    body.append(indent).append("            long reduced = ").append(cursor)
                            .append(".reduceIndependent(this, 0x")
                            .append(Long.toUnsignedString(spec.terminalDependencies, 16)).append("L, ")
                            .append(factorMultiplicityObserved().replace("prefix[", "fv["))
                            .append(");\n")
                            .append(indent).append("            if (reduced >= 0L) {\n");
                    for (int i = 0; i < spec.terminalCols.length; i++) {
                        // Every terminal value is read into an ft local before any v is assigned.
                        body.append(indent).append("                long ft").append(i).append(" = ")
                                .append(factorScalar(spec.terminalValues[i]).replace("prefix[", "fv["))
                                .append(";\n");
                    }
                    for (int i = 0; i < spec.terminalCols.length; i++) {
                        body.append(indent).append("                v").append(spec.terminalCols[i])
                                .append(" = ft").append(i).append(";\n");
                    }
                    // A zero count still sets the terminal columns but makes no update.
                    body.append(indent).append("                if (reduced != 0L) updateBy(reduced);\n")
                            .append(indent).append("                continue;\n")
                            .append(indent).append("            }\n");
                }
                if (fold) {
                    // fa is reset for each prefix. After the bindings it is scaled by
                    // remainderMultiplicity with multiplyExact, which throws on overflow.
                    body.append(indent).append("            fa").append(plan.plan).append(" = 0L;\n");
                }
                body.append(indent).append("            while (").append(cursor).append(".nextBinding()) {\n");
            } else {
                // Without folding or guards, the grouped cursor is walked one binding at a time.
                body.append(indent).append("        while (").append(cursor).append(".next()) {\n");
            }
            String inner = indent + (structured ? "                " : "            ");
            for (int i = 0; i < plan.scalarOutputs.length; i++) {
                body.append(inner).append("v").append(plan.outCols[plan.scalarOutputs[i]])
                        .append(" = fv[").append(i).append("];\n");
            }
            body.append(next(nextTemplate, inner));
            if (structured) {
                body.append(indent).append("            }\n");
                if (fold) {
                    body.append(indent).append("            if (fa").append(plan.plan)
                            .append(" != 0L) updateBy(Math.multiplyExact(fa").append(plan.plan)
                            .append(", ").append(cursor).append(".remainderMultiplicity()));\n");
                }
            }
            body.append(indent).append("        }\n");
            body.append(indent).append("    } else {\n");
            // On the ungrouped path each window refills rows and weights. n is the window's row
            // count, and 0 ends the scan.
            body.append(indent).append("        long[] rows = ").append(cursor).append(".rowValues();\n")
                    .append(indent).append("        long[] weights = ").append(cursor).append(".rowWeights();\n")
                    .append(indent).append("        int n;\n")
                    .append(indent).append("        while ((n = ").append(cursor).append(".nextRowWindow()) != 0) {\n");
            if (specializedScalarCount()) {
                emitScalarCountWindow(body, plan, indent + "            ");
            } else {
                body.append(indent).append("            for (int i = 0; i < n; i++) {\n")
                        .append(indent).append("                int base = i * ")
                        .append(plan.outCols.length).append(";\n");
                for (int output : plan.scalarOutputs) {
                    body.append(indent).append("                v").append(plan.outCols[output])
                            .append(" = rows[base + ").append(output).append("];\n");
                }
                body.append(indent).append("                fw").append(plan.plan).append(" = weights[i];\n");
                body.append(next(nextTemplate, indent + "                "));
                body.append(indent).append("            }\n");
            }
            body.append(indent).append("        }\n")
                    .append(indent).append("    }\n");
            // Runtime exceptions and errors go to closeOnFailure before they are rethrown; checked
            // exceptions are not caught here. The nested finally clears the field and restores
            // plan state even when close throws.
            body.append(indent).append("} catch (RuntimeException failure) {\n")
                    .append(indent).append("    ").append(cursor)
                    .append(".closeOnFailure(failure); throw failure;\n")
                    .append(indent).append("} catch (Error failure) {\n")
                    .append(indent).append("    ").append(cursor)
                    .append(".closeOnFailure(failure); throw failure;\n")
                    .append(indent).append("} finally {\n")
                    .append(indent).append("    try { ").append(cursor).append(".close(); } finally {\n")
                    .append(indent).append("        ").append(cursor).append(" = null;\n");
            emitPlanRestore(body, indent + "        ", plan);
            body.append(indent).append("    }\n")
                    .append(indent).append("}\n");
        }

        private static void endKeyCursorScope(
                StringBuilder body,
                String indent,
                String cursor) {
            // The cursor is copied to a local and the field is cleared before closing, so the
            // field ends up null even when close throws. cursorFailure is passed along with it.
            endCursorScope(
                    body,
                    indent,
                    "AutoCloseable closing = " + cursor + "; " + cursor
                            + " = null; KernelRuntime.closeCursor(closing, cursorFailure);");
        }

        private static void beginCursorScope(
                StringBuilder body,
                String indent) {
            // Declares cursorFailure for the matching endCursorScope. Java forbids a local from
            // shadowing another local, so these scopes cannot nest and only one may open per
            // block.
            body.append(indent).append("Throwable cursorFailure = null;\n")
                    .append(indent).append("try {\n");
        }

        private static void endCursorScope(
                StringBuilder body,
                String indent,
                String close) {
            // The failure is recorded and rethrown unchanged. The close statement runs in finally
            // on both success and failure.
            body.append(indent).append("} catch (RuntimeException failure) {\n")
                    .append(indent).append("    cursorFailure = failure; throw failure;\n")
                    .append(indent).append("} catch (Error failure) {\n")
                    .append(indent).append("    cursorFailure = failure; throw failure;\n")
                    .append(indent).append("} finally {\n")
                    .append(indent).append("    ").append(close).append("\n")
                    .append(indent).append("}\n");
        }

		/**
		 * Appends Java source for one IR node. next is the source for the rest of the chain and is
		 * placed inside the node's innermost loop. A negative resumeFrame disables the resumable
		 * form.
		 */
		private void emitNode(final StringBuilder body, final LmdbNativeKernelIr.Node n, final String next,
				final boolean booleanMode, final int resumeFrame) {
			final String indent = "        ";

			// PlanFactors is handled before the resume check, so it never takes the resumable
			// path.
			if (n instanceof LmdbNativeKernelIr.PlanFactors p) {
				emitPlanFactors(body, p, next);
				return;
			}

			// The resumable form is used only when a frame is given and emitResumableProducer
			// accepts the node; otherwise the plain loop below is emitted.
			if (resumeFrame >= 0 && emitResumableProducer(body, n, next, resumeFrame)) {
				return;
			}

			if (n instanceof LmdbNativeKernelIr.ScanQuad s) {
				final String cur = "qb" + s.scan;
				body.append(indent).append("KernelQuadCursor cur = scanner.open(").append(s.scan).append(", ")
						.append(scanTerms(s)).append(");\n");
				beginCursorScope(body, indent);
				emitScanBuffer(body, indent, cur);
				body.append(indent).append("int n = cur.fill(").append(cur)
						.append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				// fill returns the number of rows placed in the buffer, up to SCAN_BATCH_ROWS, and
				// 0 ends the scan. Cancellation is checked once per batch.
				body.append(indent).append("while (n > 0) {\n");
				body.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n");
				body.append(indent).append("    for (int i = 0; i < n; i++) {\n");
				emitScanColumns(body, indent + "        ", s, cur, "i");
				body.append(next(next, indent + "        "));
				body.append(indent).append("    }\n");
				body.append(indent).append("    n = cur.fill(").append(cur).append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				body.append(indent).append("}\n");
				// The scan cursor is closed in the cursor scope's cleanup together with
				// cursorFailure.
				endCursorScope(body, indent, "KernelRuntime.closeScanCursor(cur, cursorFailure);");
				return;
			}

			if (n instanceof LmdbNativeKernelIr.PlanRows p) {
				final String cursor = "pc" + p.plan;
				final String cur = "pb" + p.plan;
				/* a weighted kernel fills a multiplicity per row alongside the batch */
				final boolean weighted = LmdbNativeKernelIr.weightedPlanCount(kernel);
				final String weightBuffer = "pw" + p.plan;
				final String fillCall = weighted ? ".fillWeighted(" + cur + ", " + weightBuffer
						: ".fill(" + cur;
				// The weight buffer has SCAN_BATCH_ROWS entries, matching the fill limit, so one
				// batch always fits alongside its rows.
				if (weighted) {
					body.append(indent).append("long[] ").append(weightBuffer)
							.append(" = new long[KernelRuntime.SCAN_BATCH_ROWS];\n");
				}
				emitPlanInputs(body, indent, p);
				body.append(indent).append(cursor).append(" = p").append(p.plan).append(".open();\n");
				beginCursorScope(body, indent);
				emitPlanBuffer(body, indent, cur, p.outCols.length);
				body.append(indent).append("int n = ").append(cursor).append(fillCall)
						.append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				body.append(indent).append("while (n > 0) {\n");
				body.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n");
				body.append(indent).append("    for (int i = 0; i < n; i++) {\n");
				emitPlanColumns(body, indent + "        ", p, cur, "i");
				if (weighted) {
					/* each row's multiplicity must be positive; it is added to the count directly */
					body.append(indent).append("        if (").append(weightBuffer)
							.append("[i] <= 0L) throw new IllegalStateException(\"nonpositive plan multiplicity\");\n");
					// In weighted mode the next chain is never emitted. Each plan row contributes
					// its weight to the count through updateBy, so a weighted PlanRows must be the
					// last step of its pipeline.
					body.append(indent).append("        updateBy(").append(weightBuffer).append("[i]);\n");
				} else {
					body.append(next(next, indent + "        "));
				}
				body.append(indent).append("    }\n");
				body.append(indent).append("    n = ").append(cursor).append(fillCall)
						.append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				body.append(indent).append("}\n");
				final String cleanup = emitPlanRowsCleanup(p);
				// Plan cursor cleanup is emitted as a call taking cursorFailure, like the scan
				// cleanup.
				endCursorScope(body, indent, cleanup + "(cursorFailure);");
				return;
			}

			if (n instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection e) {
				final String view = "ndi" + e.view;
				// The bulk path counts without binding v<col> or running next. Math.addExact makes
				// a sum overflowing long throw ArithmeticException instead of wrapping.
				if (nodeDomainIntersectionBulkCount()) {
					body.append(indent).append("long intersectionCount = 0L;\n");
					body.append(indent).append("for (int partition = 0; partition < ").append(view)
							.append(".partitionCount(); partition++) {\n");
					body.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n");
					body.append(indent)
							.append("    intersectionCount = Math.addExact(intersectionCount, ").append(view)
							.append(".countPartition(partition));\n");
					body.append(indent).append("}\n");
					body.append(indent).append("updateBy(intersectionCount);\n");
					return;
				}
				body.append(indent).append("for (int partition = 0; partition < ").append(view)
						.append(".partitionCount(); partition++) {\n");
				body.append(indent).append("    NativeLmdbQuerySource.NodeDomainIntersection.Cursor ndiCursor = ")
						.append(view).append(".cursor(partition);\n");
				body.append(indent).append("    while (ndiCursor.next()) {\n");
				// Polls cancellation once every 1024 iterations, when the low ten bits of pollTick
				// wrap to zero, instead of on every row.
				body.append(indent).append("        if ((++pollTick & 1023) == 0) KernelRuntime.checkCancelled(cancel);\n");
				body.append(indent).append("        v").append(e.col).append(" = ndiCursor.nodeId();\n");
				body.append(next(next, indent + "        "));
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
				return;
			}

			if (n instanceof LmdbNativeKernelIr.SipDomainProbe sip) {
				emitSipDomainProbe(body, sip, next);
				return;
			}

			if (n instanceof LmdbNativeKernelIr.SipKeyProbe sip) {
				emitSipKeyProbe(body, sip, next);
				return;
			}

			if (n instanceof LmdbNativeKernelIr.SipDomainWildcard sip) {
				emitSipDomainWildcard(body, sip, next);
				return;
			}

			if (n instanceof LmdbNativeKernelIr.SipKeyWildcard sip) {
				emitSipKeyWildcard(body, sip, next);
				return;
			}

			if (n instanceof LmdbNativeKernelIr.EnumerateWildcard ew) {
				emitEnumerateWildcard(body, ew, next);
			} else if (n instanceof LmdbNativeKernelIr.EnumerateAdjKeys ek) {
				final int implicitSipSite = implicitSipDrivenSite(ek);
				final String a = (ek.wildcard ? "wa" : "a") + ek.adjacency;
				final String kc = "ak" + keyRunCursorId(ek);
				if (ek.valueCol < 0) {
					/* no value column: enumerate the distinct keys only, a batch at a time */
					final String kb = "akb" + keyRunCursorId(ek);
					emitOpenKeyCursor(body, indent, ek, a, kc);
					// A null key cursor yields no rows, and then no cursor scope is opened or
					// closed.
					body.append(indent).append("if (").append(kc).append(" != null) {\n");
					beginCursorScope(body, indent + "    ");
					body.append(indent).append("    int kn;\n");
					body.append(indent).append("    while ((kn = ").append(kc).append(".fillKeys(").append(kb)
							.append(", 0, ").append(kb).append(".length)) > 0) {\n");
					body.append(indent).append("        KernelRuntime.checkCancelled(cancel);\n");
					body.append(indent).append("        for (int kj = 0; kj < kn; kj++) {\n");
					body.append(indent).append("            v").append(ek.keyCol).append(" = ")
							.append(kb).append("[kj];\n");
					if (implicitSipSite >= 0) {
						body.append(indent).append("            implicitSipDriven").append(implicitSipSite)
								.append("++;\n");
					}
					body.append(next(next, indent + "            "));
					body.append(indent).append("        }\n");
					body.append(indent).append("    }\n");
					endKeyCursorScope(body, indent + "    ", kc);
					body.append(indent).append("}\n");
				} else {
					emitOpenKeyCursor(body, indent, ek, a, kc);
					body.append(indent).append("if (").append(kc).append(" != null) {\n");
					beginCursorScope(body, indent + "    ");
					body.append(indent).append("    while (").append(kc).append(".advance()) {\n");
					body.append(indent).append("        v").append(ek.keyCol).append(" = ").append(kc)
							.append(".key();\n");
					if (implicitSipSite >= 0) {
						body.append(indent).append("        implicitSipDriven").append(implicitSipSite)
								.append("++;\n");
					}
					body.append(indent).append("        long end = ").append(kc).append(".runSize();\n");
					body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
					body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					emitEarlyPhysicalProofGuards(body, indent + "            ");
					final String ctx = emitKeyRunCtxEntry(body, indent + "            ", ek, kc, "i");
					body.append(ctx).append("v").append(ek.valueCol).append(" = ").append(kc)
							.append(ctxActive(n) ? ".neighborInContextSpan(i);\n" : ".neighborAt(i);\n");
					body.append(next(next, ctx));
					closeCtxEntry(body, indent + "            ", ek);
					body.append(indent).append("        }\n");
					body.append(indent).append("    }\n");
					endKeyCursorScope(body, indent + "    ", kc);
					body.append(indent).append("}\n");
				}
			} else if (n instanceof LmdbNativeKernelIr.EnumerateDomain ed) {
				final int sipSite = sipDrivenSite(ed);
				body.append(indent).append("long[] dom = dom").append(ed.domain).append(";\n");
				body.append(indent).append("int domO = domO").append(ed.domain).append(";\n");
				body.append(indent).append("int domL = domL").append(ed.domain).append(";\n");
				body.append(indent).append("for (int i = 0; i < domL; i++) {\n");
				body.append(indent).append("    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				if (sipSite >= 0) {
					/* counts the domain terms driven by this SIP site */
					body.append(indent).append("    sipDriven").append(sipSite).append("++;\n");
				}
				body.append(indent).append("    v").append(ed.col).append(" = dom[domO + i];\n");
				body.append(next(next, indent + "    "));
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.EnumerateEntry) {
				/* no loop of its own: continue with the next node */
				body.append(next(next, indent));
			} else if (n instanceof LmdbNativeKernelIr.Probe p) {
				final String cursor = "ar" + boundRunCursorId(p);
				body.append(indent).append("long key = ").append(p.key.token()).append(";\n");
				// -1 means unbound. An unbound key, or a bind returning 0, produces no rows.
				body.append(indent).append("if (key != -1L) {\n");
				body.append(indent).append("    long end = ").append(cursor).append(".bind(key);\n");
				body.append(indent).append("    if (end > 0L) {\n");
				body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				String ctx = indent + "            ";
				ctx = emitBoundCtxEntry(body, ctx, p, cursor, "i");
				body.append(ctx).append("v").append(p.valueCol).append(" = ").append(cursor)
						.append(ctxActive(n) ? ".neighborInContextSpan(i);\n" : ".neighborAt(i);\n");
				body.append(next(next, ctx));
				closeCtxEntry(body, indent + "            ", p);
				body.append(indent).append("        }\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.EnumeratePredicates ep) {
				if (ep.wildcard) {
					/* only payload demand is emitted here; other demands take the bound-wildcard path */
					if (ep.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						emitBoundWildcardDemand(body, ep, next);
						return;
					}
					final String wa = "wa" + ep.view;
					final String wk = "waK" + ep.view;
					final String wr = "waR" + ep.view;
					body.append(indent).append("long key = ").append(ep.key.token()).append(";\n");
					if (ep.target != null) {
						body.append(indent).append("long target = ").append(ep.target.token()).append(";\n");
					}
					body.append(indent).append(indent).append("if (key != -1L")
							.append(ep.target == null ? "" : " && target != -1L").append(") {\n");
					// A single-key batch: waK[0] holds the key, and findBatch writes its run
					// handle into waR[0]. Only a positive handle is walked, once per predicate
					// position.
					body.append(indent).append("    ").append(wk).append("[0] = key;\n");
					body.append(indent).append("    int pc = ").append(wa).append(".predicateCount();\n");
					body.append(indent).append("    for (int po = 0; po < pc; po++) {\n");
					body.append(indent).append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					body.append(indent).append("        ").append(wa).append(".bind(po);\n");
					body.append(indent).append("        ").append(wa).append(".findBatch(").append(wk)
							.append(", 0, 1, ").append(wr).append(", 0);\n");
					body.append(indent).append("        long rh = ").append(wr).append("[0];\n");
					body.append(indent).append("        if (rh > 0L) {\n");
					body.append(indent).append("            v").append(ep.predicateCol).append(" = ")
							.append(wa).append(".predicateAt(po);\n");
					body.append(indent)
							.append("            long end = ")
							.append(wa)
							.append(".size(rh);\n");
					body.append(indent).append("            for (long i = 0L; i < end; i++) {\n");
					body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					String ctx = indent + "                ";
					if (ep.target != null) {
						emitHeaderContextGuard(body, ctx, ep, wa, "i");
						body.append(ctx).append("long neighbor = ").append(wa).append(
								ctxActive(n) ? ".neighborInContextSpan(rh, i);\n" : ".neighborAt(rh, i);\n");
						// With a target, only neighbours equal to it continue, and the value
						// column takes that neighbour.
						body.append(ctx).append("if (neighbor == target) {\n");
						ctx += "    ";
					}
					ctx = emitCtxEntry(body, ctx, ep, wa, "i");
					if (ep.valueCol >= 0) {
						body.append(ctx).append("v").append(ep.valueCol).append(" = ")
								.append(ep.target == null ? wa + (ctxActive(n) ? ".neighborInContextSpan(rh, i)"
										: ".neighborAt(rh, i)")
										: "neighbor")
								.append(";\n");
					}
					body.append(next(next, ctx));
					closeCtxEntry(body, indent + "                ", ep);
					if (ep.target != null) {
						body.append(indent).append("                }\n");
					}
					body.append(indent).append("            }\n");
					body.append(indent).append("        }\n");
					body.append(indent).append("    }\n");
					body.append(indent).append("}\n");
				} else {
					final String np = "np" + ep.view;
					// Each node-predicate enumeration gets its own cursor variable (epC0, epC1,
					// …), so several of them in one generated body do not clash.
					final String epC = "epC" + nextPredicateEnumId++;
					body.append(indent).append("long key = ").append(ep.key.token()).append(";\n");
					body.append(indent).append("if (key != -1L) {\n");
					body.append(indent).append("    NativeLmdbQuerySource.NodePredicates.PredicateRowCursor ")
							.append(epC).append(" = ").append(np).append(".openRow(key);\n");
					body.append(indent).append("    try {\n");
					// A null row cursor here is treated as a failure, not as an empty result,
					// because the key was already accepted when the kernel was bound.
					body.append(indent).append("        if (").append(epC).append(" == null) {\n");
					body.append(indent)
							.append("            throw new IllegalStateException(\"node-predicate projection refused a node after kernel bind\");\n");
					body.append(indent).append("        }\n");
					body.append(indent).append("        while (").append(epC).append(".advance()) {\n");
					body.append(indent).append("            v").append(ep.predicateCol).append(" = ")
							.append(epC).append(".predicate();\n");
					body.append(indent).append("            long rh = ").append(epC).append(".runHandle();\n");
					body.append(indent)
							.append("            long end = ")
							.append(np)
							.append(".size(rh);\n");
					body.append(indent).append("            for (long i = 0L; i < end; i++) {\n");
					body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					String ctx = indent + "                ";
					ctx = emitCtxEntry(body, ctx, ep, np, "i");
					body.append(ctx).append("v").append(ep.valueCol).append(" = ").append(np)
							.append(ctxActive(n) ? ".neighborInContextSpan(rh, i);\n" : ".neighborAt(rh, i);\n");
					body.append(next(next, ctx));
					closeCtxEntry(body, indent + "                ", ep);
					body.append(indent).append("            }\n");
					body.append(indent).append("        }\n");
					// The row cursor is closed in finally, so an exception from next or from
					// cancellation does not leak it.
					body.append(indent).append("    } finally {\n");
					body.append(indent).append("        if (").append(epC).append(" != null) ").append(epC)
							.append(".close();\n");
					body.append(indent).append("    }\n");
					body.append(indent).append("}\n");
				}
			} else if (n instanceof LmdbNativeKernelIr.ProbeVariable pv) {
				/* runtime predicate: resolve the (key, predicate) run and walk its values */
				final String dy = "dy" + pv.view;
				body.append(indent).append("long key = ").append(pv.key.token()).append(";\n");
				body.append(indent).append("long pred = ").append(pv.predicate.token()).append(";\n");
				body.append(indent).append("if (key != -1L && pred != -1L) {\n");
				body.append(indent).append("    long rh = ").append(dy).append(".runFor(key, pred);\n");
				// NOT_COVERED means the runtime predicate cannot be served and throws. Any other
				// non-positive handle just yields no rows.
				body.append(indent)
						.append("    if (rh == NativeLmdbQuerySource.DynamicAdjacency.NOT_COVERED) {\n");
				body.append(indent)
						.append("        throw new IllegalStateException(\"dynamic adjacency refused a runtime predicate after kernel bind\");\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("    if (rh > 0L) {\n");
				body.append(indent).append("        long end = ").append(dy).append(".size(rh);\n");
				body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				String ctx = indent + "            ";
				ctx = emitCtxEntry(body, ctx, pv, dy, "i");
				body.append(ctx).append("v").append(pv.valueCol).append(" = ").append(dy)
						.append(ctxActive(n) ? ".neighborInContextSpan(rh, i);\n" : ".neighborAt(rh, i);\n");
				body.append(next(next, ctx));
				closeCtxEntry(body, indent + "            ", pv);
				body.append(indent).append("        }\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.ProbeClose pc) {
				/* bound key and target: count the neighbours equal to the target */
				final String a = (pc.dynamic ? "dy" : "a") + pc.adjacency;
				body.append(indent).append("long key = ").append(pc.key.token()).append(";\n");
				body.append(indent).append("long target = ").append(pc.target.token()).append(";\n");
				if (pc.dynamic) {
					body.append(indent).append("long pred = ").append(pc.predicate.token()).append(";\n");
				}
				body.append(indent).append("if (key != -1L && target != -1L")
						.append(pc.dynamic ? " && pred != -1L" : "").append(") {\n");
				body.append(indent).append("    long rh = ").append(a)
						.append(pc.dynamic ? ".runFor(key, pred);\n" : ".find(key);\n");
				if (pc.dynamic) {
					body.append(indent)
							.append("    if (rh == NativeLmdbQuerySource.DynamicAdjacency.NOT_COVERED) {\n");
					body.append(indent)
							.append("        throw new IllegalStateException(\"dynamic adjacency refused a runtime predicate after kernel bind\");\n");
					body.append(indent).append("    }\n");
				}
				body.append(indent).append("    if (rh > 0L) {\n");
				body.append(indent).append("        long m = 0L;\n");
				body.append(indent).append("        long end = ").append(a).append(".size(rh);\n");
				// The seek path starts at the offset lowerBound returns and stops at the first
				// neighbour that differs from target. A negative offset falls back to testing
				// every neighbour in the run.
				if (pc.seek) {
					body.append(indent).append("        long off = ").append(a)
							.append(".lowerBound(rh, 0L, target, 0L);\n");
					body.append(indent).append("        if (off >= 0L) {\n");
					body.append(indent)
							.append("            for (long i = off; i < end && ").append(a)
							.append(ctxActive(n) ? ".neighborInContextSpan(rh, i) == target; i++) {\n"
									: ".neighborAt(rh, i) == target; i++) {\n");
					body.append(indent)
							.append("                if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					body.append(indent).append("                m++;\n");
					body.append(indent).append("            }\n");
					body.append(indent).append("        } else {\n");
					body.append(indent).append("            for (long i = 0L; i < end; i++) {\n");
					body.append(indent)
							.append("                if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					body.append(indent).append("                if (").append(a)
							.append(ctxActive(n) ? ".neighborInContextSpan(rh, i) == target) {\n"
									: ".neighborAt(rh, i) == target) {\n");
					body.append(indent).append("                    m++;\n");
					body.append(indent).append("                }\n");
					body.append(indent).append("            }\n");
					body.append(indent).append("        }\n");
				} else {
					body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
					body.append(indent)
							.append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					body.append(indent).append("            if (").append(a)
							.append(ctxActive(n) ? ".neighborInContextSpan(rh, i) == target) {\n"
									: ".neighborAt(rh, i) == target) {\n");
					body.append(indent).append("                m++;\n");
					body.append(indent).append("            }\n");
					body.append(indent).append("        }\n");
				}
				/* with multiplicity outside boolean mode, emit one row per match; otherwise one row if any */
				if (pc.multiplicity && !booleanMode) {
					body.append(indent).append("        for (long r = 0L; r < m; r++) {\n");
					body.append(indent)
							.append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					body.append(next(next, indent + "            "));
					body.append(indent).append("        }\n");
				} else {
					body.append(indent).append("        if (m > 0L) {\n");
					body.append(next(next, indent + "            "));
					body.append(indent).append("        }\n");
				}
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.Intersect in) {
				emitIntersect(body, in, next, indent);
			} else if (n instanceof LmdbNativeKernelIr.FilterCompareId
					|| n instanceof LmdbNativeKernelIr.FilterEntryCompatible
					|| n instanceof LmdbNativeKernelIr.FilterInConstants
					|| n instanceof LmdbNativeKernelIr.FilterRangeUnsigned
					|| n instanceof LmdbNativeKernelIr.FilterDateCompare
					|| n instanceof LmdbNativeKernelIr.FilterFragmentCompare
					|| n instanceof LmdbNativeKernelIr.FilterValue) {
				emitScalarFilterGuard(body, n, next, indent);
			} else if (n instanceof LmdbNativeKernelIr.FilterResidual f) {
				// Every residual argument slot is set before testResidual runs.
				for (int i = 0; i < f.args.length; i++) {
					body.append(indent).append("hooks.residualSlot(").append(f.engineSlots[i]).append(", ")
							.append(f.args[i].token()).append(");\n");
				}
				final int filterSite = runtimeFilterSite(f);
				// Counters are only emitted for a runtime filter site. rfTest and factorCandidates
				// count tested rows, rfAccept counts passes, and factorRejected counts failures.
				if (filterSite >= 0) {
					body.append(indent).append("rfTest").append(filterSite).append("++;\n");
					body.append(indent).append("factorCandidates++;\n");
				}
				body.append(indent).append("if (hooks.testResidual(").append(f.residualId).append(")) {\n");
				if (filterSite >= 0) {
					body.append(indent).append("    rfAccept").append(filterSite).append("++;\n");
				}
				body.append(next(next, indent + "    ")).append(indent).append("} else {\n");
				if (filterSite >= 0) {
					body.append(indent).append("    factorRejected++;\n");
				}
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.LeftProbe lp) {
				/* OPTIONAL probe: without a match the row still passes with the probed column unbound (-1) */
				final String a = "a" + lp.adjacency;
				// matched starts false for every input row. Note that next appears twice in the
				// generated source: once per neighbour, and once in the unmatched branch with
				// v<valueCol> set to -1.
				body.append(indent).append("boolean matched = false;\n");
				body.append(indent).append("long key = ").append(lp.key.token()).append(";\n");
				body.append(indent).append("if (key != -1L) {\n");
				body.append(indent).append("    long rh = ").append(a).append(".find(key);\n");
				body.append(indent).append("    if (rh > 0L) {\n");
				body.append(indent).append("        long end = ").append(a).append(".size(rh);\n");
				body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
				body.append(indent).append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				body.append(indent).append("            v").append(lp.valueCol).append(" = ").append(a)
						.append(ctxActive(n) ? ".neighborInContextSpan(rh, i);\n" : ".neighborAt(rh, i);\n");
				body.append(indent).append("            matched = true;\n");
				body.append(next(next, indent + "            ")).append(indent).append("        }\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
				body.append(indent).append("if (!matched) {\n");
				body.append(indent).append("    v").append(lp.valueCol).append(" = -1L;\n");
				body.append(next(next, indent + "    ")).append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.EnumerateTerms et) {
				/* distinct bound term ids from positions 0 and 2 of an unbound scan */
				final String cur = "qb" + et.scan;
				// All four terms are -1, so the scan is opened unbound.
				body.append(indent).append("KernelQuadCursor cur = scanner.open(").append(et.scan).append(", -1L, -1L, -1L, -1L);\n");
				beginCursorScope(body, indent);
				emitScanBuffer(body, indent, cur);
				body.append(indent)
						.append("KernelRuntime.LongHashSet seen = new KernelRuntime.LongHashSet(16, null, null, KernelRuntime.cancellationPoll(cancel));\n");
				body.append(indent).append("int n = cur.fill(").append(cur).append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				body.append(indent).append("while (n > 0) {\n");
					body.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n");
				body.append(indent).append("    for (int i = 0; i < n; i++) {\n");
				// Rows are laid out four longs wide. For example, row i = 3 reads cur[12] for
				// position 0 and cur[14] for position 2. A -1 in either position is skipped.
				for (final int slot : new int[] {
						0, 2
				}) {
					body.append(indent).append("        long t").append(slot).append(" = ").append(cur)
							.append("[i * 4 + ").append(slot).append("];\n");
					body.append(indent).append("        if (t").append(slot).append(" != -1L && seen.add(t")
							.append(slot).append(")) {\n");
					body.append(indent).append("            v").append(et.col).append(" = t").append(slot).append(";\n");
					body.append(next(next, indent + "            "));
					body.append(indent).append("        }\n");
				}
				body.append(indent).append("    }\n");
				body.append(indent).append("    n = cur.fill(").append(cur).append(", KernelRuntime.SCAN_BATCH_ROWS);\n");
				body.append(indent).append("}\n");
				endCursorScope(body, indent, "KernelRuntime.closeScanCursor(cur, cursorFailure);");
			} else if (n instanceof LmdbNativeKernelIr.LeftGroup lg) {
				/* One matched flag for the whole group, set by the arm's terminal. Unmatched rows
				 * restore the saved values, reset the group's columns and continue to `next`. */
				final int[] restore = lg.restoreColumns();
				final int id = registerLeftGroup(restore);
				final String matched = "lg" + id;
				// The arm's terminal sets the group flag before continuing with next, so the flag
				// is true if any arm row reached the end of the arm.
				final String term = matched + " = true;\n%I%" + next;
				final String armChain = emitPipeline(lg.arm, term, booleanMode);
				// Saves the restore columns into lgs<id> before the arm runs, because the arm
				// overwrites them. The unmatched branch copies them back.
				for (int i = 0; i < restore.length; i++) {
					body.append(indent).append("lgs").append(id).append('[').append(i).append("] = v")
							.append(restore[i]).append(";\n");
				}
				body.append(indent).append(matched).append(" = false;\n").append(indent);
				if (booleanMode) {
					// In boolean mode an accepting arm returns true at once and the unmatched
					// branch is skipped.
					body.append("if (").append(armChain).append("()) {\n").append(indent).append("    return true;\n")
							.append(indent).append("}\n").append(indent);
				} else {
					body.append(armChain).append("();\n").append(indent);
				}
				body.append("if (!").append(matched).append(") {\n");
				for (int i = 0; i < restore.length; i++) {
					body.append(indent).append("    v").append(restore[i]).append(" = lgs")
							.append(id).append('[').append(i).append("];\n");
				}
				for (int col : lg.resetColumns()) {
					body.append(indent).append("    v").append(col).append(" = -1L;\n");
				}
				body.append(next(next, indent + "    ")).append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lf) {
				// The frame id is the list size before the add, so ids run 0, 1, 2… in emission
				// order. They must stay unique because they name the generated lfjN variables.
				final int frameId = lexicalFrames.size();
				lexicalFrames.add(lf);
				final String prefix = "lfj" + frameId;
				StringBuilder rightCompatible = new StringBuilder();
				// A problem column is compatible when the saved left value is unbound (-1), the
				// right side left it unbound, or both agree. For example, saved 7 with right 7 or
				// -1 passes, and saved 7 with right 9 drops the row. An empty problemCols gives an
				// empty condition string.
				for (int i = 0; i < lf.problemCols.length; i++) {
					if (i > 0) {
						rightCompatible.append(" && ");
					}
					rightCompatible.append('(').append(prefix).append('s').append(i).append(" == -1L || v")
							.append(lf.problemCols[i]).append(" == -1L || v").append(lf.problemCols[i])
							.append(" == ").append(prefix).append('s').append(i).append(')');
				}
				StringBuilder rightTerminal = new StringBuilder();
				// The right terminal sets the Exists flag before the compatibility test. A right
				// row that clashes on a problem column therefore still counts as a match: it is
				// dropped, and the left row is not emitted in its unmatched form either.
				rightTerminal.append(prefix).append("Exists = true;\n").append("%I%").append("if (")
						.append(rightCompatible).append(") {\n");
				for (int i = 0; i < lf.problemCols.length; i++) {
					rightTerminal.append("%I%").append("    v").append(lf.problemCols[i]).append(" = ")
							.append(prefix).append('s').append(i).append(";\n");
				}
				rightTerminal.append("%I%").append("    ").append(next).append('\n')
						.append("%I%").append('}');
				final String rightChain = emitPipeline(lf.right, rightTerminal.toString(), booleanMode);
				StringBuilder leftTerminal = new StringBuilder();
				// Runs once per left row. It clears Exists and the problem columns so the right
				// chain binds them fresh, rather than inheriting values from the previous left
				// row.
				leftTerminal.append(prefix).append("Exists = false;\n");
				for (int col : lf.problemCols) {
					leftTerminal.append("%I%").append('v').append(col).append(" = -1L;\n");
				}
				if (booleanMode) {
					leftTerminal.append("%I%").append("if (").append(rightChain).append("()) {")
							.append(" return true; }\n");
				} else {
					leftTerminal.append("%I%").append(rightChain).append("();\n");
				}
				// With no right match, the reset columns go back to -1 and the saved
				// problem-column values are put back before continuing with next.
				leftTerminal.append("%I%").append("if (!").append(prefix).append("Exists) {\n");
				for (int col : lf.resetColumns()) {
					leftTerminal.append("%I%").append("    v").append(col).append(" = -1L;\n");
				}
				for (int i = 0; i < lf.problemCols.length; i++) {
					leftTerminal.append("%I%").append("    v").append(lf.problemCols[i]).append(" = ")
							.append(prefix).append('s').append(i).append(";\n");
				}
				leftTerminal.append("%I%").append("    ").append(next).append('\n')
						.append("%I%").append('}');
				final String leftChain = emitPipeline(lf.left, leftTerminal.toString(), booleanMode);
				// Saves each problem column into lfjNsI and clears it to -1 before the left chain
				// runs, then restores it afterwards. The columns the outer pipeline sees are
				// therefore the same before and after this node.
				for (int i = 0; i < lf.problemCols.length; i++) {
					body.append(indent).append(prefix).append('s').append(i).append(" = v")
							.append(lf.problemCols[i]).append(";\n");
					body.append(indent).append('v').append(lf.problemCols[i]).append(" = -1L;\n");
				}
				if (booleanMode) {
					body.append(indent).append("boolean accepted = ").append(leftChain).append("();\n");
				} else {
					body.append(indent).append(leftChain).append("();\n");
				}
				for (int i = 0; i < lf.problemCols.length; i++) {
					body.append(indent).append('v').append(lf.problemCols[i]).append(" = ")
							.append(prefix).append('s').append(i).append(";\n");
				}
				if (booleanMode) {
					body.append(indent).append("if (accepted) { return true; }\n");
				}
			} else if (n instanceof LmdbNativeKernelIr.Exists ex) {
				/* EXISTS / NOT EXISTS: a boolean sub-pipeline that returns at its first row */
				final String probe = emitPipeline(ex.pipeline, "if (true) { return true; }", true);
				body.append(indent).append("if (").append(ex.negated ? "!" : "").append(probe)
						.append("()) {\n").append(next(next, indent + "    ")).append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.HashBuild hb) {
				/* fill the table from the build pipeline, then continue with the next node */
				final StringBuilder insert = new StringBuilder();
				for (int i = 0; i < hb.keyCols.length; i++) {
					insert.append("tk").append(hb.tableId).append('[').append(i).append("] = v")
							.append(hb.keyCols[i]).append("; ");
				}
				for (int i = 0; i < hb.payloadCols.length; i++) {
					insert.append("tp").append(hb.tableId).append('[').append(i).append("] = v")
							.append(hb.payloadCols[i]).append("; ");
				}
				insert.append('t').append(hb.tableId).append(".add(tk").append(hb.tableId).append(", tp")
						.append(hb.tableId).append(");");
				// The depth is raised only while the build pipeline is emitted. The finally block
				// restores it even when emitPipeline throws, so later nodes see the outer depth.
				synchronousPipelineDepth++;
				final String build;
				try {
					build = emitPipeline(hb.pipeline, insert.toString(), false);
				} finally {
					synchronousPipelineDepth--;
				}
				// The table is allocated before the build chain runs, with key and payload widths
				// and the maxRows bound taken from the node. The build chain then runs to
				// completion before next.
				body.append(indent).append('t').append(hb.tableId).append(" = new KernelRuntime.LongRowMap(")
						.append(hb.keyCols.length).append(", ").append(hb.payloadCols.length).append(", ")
						.append(hb.maxRows).append(");\n");
				body.append(indent).append(build).append("();\n").append(next(next, indent));
			} else if (n instanceof LmdbNativeKernelIr.HashProbe hp) {
				for (int i = 0; i < hp.keys.length; i++) {
					body.append(indent).append("tk").append(hp.tableId).append('[').append(i).append("] = ")
							.append(hp.keys[i].token()).append(";\n");
				}
				// lookup gives the first matching entry, and next(m) gives the following one. A
				// negative value ends the chain, and an absent key never enters the loop.
				body.append(indent).append("int m = t").append(hp.tableId).append(".lookup(tk").append(hp.tableId)
						.append(");\n");
				body.append(indent).append("while (m >= 0) {\n");
				body.append(indent).append("    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				for (int i = 0; i < hp.dstCols.length; i++) {
					body.append(indent).append("    v").append(hp.dstCols[i]).append(" = t").append(hp.tableId)
							.append(".payload(m, ").append(i).append(");\n");
				}
				body.append(next(next, indent + "    "));
				body.append(indent).append("    m = t").append(hp.tableId).append(".next(m);\n");
				body.append(indent).append("}\n");
			} else if (n instanceof LmdbNativeKernelIr.Union u) {
				/* Reset the union's columns before each branch. In boolean mode the first
				 * accepting branch returns. */
				final int[] reset = u.resetColumns();
				// Each branch starts with the union's columns at -1, so values bound by an earlier
				// branch do not leak into the next one.
				for (final List<LmdbNativeKernelIr.Node> branch : u.branches) {
					for (final int r : reset) {
						body.append(indent).append('v').append(r).append(" = -1L;\n");
					}
					final String terminal = next;
					final String chain = emitPipeline(branch, terminal, booleanMode);
					// In boolean mode the first accepting branch returns true and the later
					// branches do not run.
					if (booleanMode) {
						body.append(indent).append("if (").append(chain).append("()) {\n").append(indent)
								.append("    return true;\n").append(indent).append("}\n");
					} else {
						body.append(indent).append(chain).append("();\n");
					}
				}
			} else if (n instanceof LmdbNativeKernelIr.BindAlias ba) {
				body.append(indent).append('v').append(ba.dstCol).append(" = ")
						.append(ba.source.token()).append(";\n").append(next(next, indent));
			} else if (n instanceof LmdbNativeKernelIr.BindHook bh) {
				// More than two arguments go through setBindInput per index and computeBindRow. Up
				// to two use computeBind directly.
				if (bh.args.length > 2) {
					for (int i = 0; i < bh.args.length; i++) {
						body.append(indent).append("hooks.setBindInput(").append(bh.bindId).append(", ")
								.append(i).append(", ").append(bh.args[i].token()).append(");\n");
					}
					body.append(indent).append("workCounters.recordBind();\n");
					body.append(indent).append('v').append(bh.dstCol)
							.append(" = hooks.computeBindRow(").append(bh.bindId)
							.append(");\n").append(next(next, indent));
					return;
				}
				/* up to two arguments use the fixed-arity call; missing ones are passed as -1L */
				final String[] argTok = {
						"-1L", "-1L"
				};
				for (int i = 0; i < bh.args.length; i++) {
					argTok[i] = bh.args[i].token();
				}
				body.append(indent).append("workCounters.recordBind();\n");
				body.append(indent).append('v').append(bh.dstCol).append(" = hooks.computeBind(")
						.append(bh.bindId).append(", ").append(argTok[0]).append(", ").append(argTok[1])
						.append(");\n").append(next(next, indent));
			} else if (n instanceof LmdbNativeKernelIr.PathExpand p) {
				emitPathExpand(body, p, next, indent);
			} else {
				// Any node type not listed here stops emission with an exception rather than being
				// skipped.
				throw new IllegalStateException("unknown IR node " + n.getClass().getSimpleName());
			}
		}

		private void emitIntersect(StringBuilder body, LmdbNativeKernelIr.Intersect intersect,
				String nextTemplate, String indent) {
			StringBuilder adjs = new StringBuilder("new NativeLmdbQuerySource.NativeAdjacency[]{");
			// The holder name is taken from the list size before the add, so it matches this
			// cursor's index in expansionCursorTypes: the first intersection gets xc0, the second
			// xc1.
			String holder = "xc" + expansionCursorTypes.size();
			expansionCursorTypes.add("Intersection");
			for (int i = 0; i < intersect.adjacencies.length; i++) {
				adjs.append(i == 0 ? "" : ", ").append("a").append(intersect.adjacencies[i]);
			}
			adjs.append('}');
			// a trailing intersection feeding a count can be counted per group instead of per value
			boolean countDowngrade = LmdbNativeKernelIr.intersectionCountTail(kernel)
					&& kernel.pipeline.get(kernel.pipeline.size() - 1) == intersect
					&& nextTemplate.equals("update();");
			// The holder is built only once and then reused on every pass of the enclosing loop.
			// Only the keys are set again before each bind.
			body.append(indent).append("if (").append(holder).append(" == null) ").append(holder)
					.append(" = new org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors.Intersection(")
					.append(adjs).append(", cancel);\n");
			for (int i = 0; i < intersect.keys.length; i++) {
				body.append(indent).append(holder).append(".key(").append(i).append(", ")
						.append(intersect.keys[i].token()).append(");\n");
			}
			body.append(indent).append(holder).append(".bind();\n");
			// For a total-count tail, the remaining groups are counted in one call, so no loop is
			// emitted.
			if (countDowngrade && LmdbNativeKernelIr.intersectionTotalCountTail(kernel)) {
				body.append(indent).append("updateBy(").append(holder).append(".countRemainingGroups());\n");
				return;
			}
			body.append(indent).append("while (").append(holder).append(countDowngrade ? ".nextGroup()" : ".next()")
					.append(") {\n").append(indent).append("    v").append(intersect.valueCol).append(" = ")
					.append(holder).append(".value();\n");
			if (countDowngrade) {
				StringBuilder predicate = new StringBuilder();
				for (LmdbNativeKernelIr.AggregateOutput output : ((LmdbNativeKernelIr.Aggregate) kernel.terminal).outputs) {
					// One output of kind 0 makes the predicate "true" for every group. Otherwise
					// the predicate ORs the bound checks of each output's column.
					if (output.kind == 0) {
						predicate = new StringBuilder("true");
						break;
					}
					if (!predicate.isEmpty()) {
						predicate.append(" || ");
					}
					predicate.append("KernelHooks.isBoundValue(hooks, v").append(output.col).append(')');
				}
				body.append(indent).append("        updateBy((").append(predicate).append(") ? ").append(holder)
						.append(".groupMultiplicity() : 1L);\n");
			} else {
				body.append(next(nextTemplate, indent + "        "));
			}
			body.append(indent).append("}\n");
		}

		private void emitPathExpand(StringBuilder body, LmdbNativeKernelIr.PathExpand path, String nextTemplate,
				String indent) {
			StringBuilder ctxs = new StringBuilder("new long[]{");
			for (int i = 0; i < path.contexts.length; i++) {
				ctxs.append(i == 0 ? "" : ", ").append(path.contexts[i].token());
			}
			ctxs.append('}');
			// The braces keep the local name xc private to this block. A new Path cursor is built
			// each time this point is reached, and it is closed through the cursor scope.
			body.append(indent).append("{\n")
					.append(indent)
					.append("    org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors.Path xc = new org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors.Path(a")
					.append(path.adjacency).append(", ")
					.append(path.source.token()).append(", ").append(path.minHops).append(", ").append(ctxs)
					.append(", cancel);\n");
			beginCursorScope(body, indent + "    ");
			body.append(indent).append("    while (xc.next()) {\n")
					.append(indent).append("        v").append(path.dstCol).append(" = xc.value();\n")
					.append(next(nextTemplate, indent + "        "))
					.append(indent).append("    }\n");
			endCursorScope(body, indent + "    ", "KernelRuntime.closeCursor(xc, cursorFailure);");
			body.append(indent).append("}\n");
		}
	}
}
