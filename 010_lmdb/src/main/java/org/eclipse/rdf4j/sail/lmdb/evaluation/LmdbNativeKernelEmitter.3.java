package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

	/**
	 * Per-kernel emission state and the generated field declarations.
	 */
	private static final class Emission {

		/** A projection site and its producer schedule. */
		private static final class ProjectionSite {
			final int id;
			final LmdbNativeProducerSchedule schedule;
			final List<String> programs = new ArrayList<>();

			ProjectionSite(int id, LmdbNativeProducerSchedule schedule) {
				this.id = id;
				this.schedule = schedule;
			}
		}

		private final LmdbNativeKernelIr.Kernel kernel;
		private final int stride;
		/** cursor class name per expansion cursor field, indexed by its field id */
		private final List<String> expansionCursorTypes = new ArrayList<>();
		/** resume-state slot allocator */
		private int nextStateId;
		/** left group allocator */
		private int nextLeftGroupId;
		/** saved restore columns per left group */
		private final List<int[]> leftGroupRestoreColumns = new ArrayList<>();
		private final List<LmdbNativeKernelIr.LexicalFrameLeftJoin> lexicalFrames = new ArrayList<>();
		/** predicate enumeration slot allocator */
		private int nextPredicateEnumId;
		/** key-run cursor allocator */
		private int nextKeyRunCursorId;
		/** bound-run cursor allocator */
		private int nextBoundRunCursorId;
		/** SIP filter sites, each with test and reject counters */
		private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
		private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
		private final List<LmdbNativeKernelIr.EnumerateAdjKeys> implicitSipDrivenSites = new ArrayList<>();
		private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();
		/** runtime filter sites, each with test and accept counters */
		private final List<LmdbNativeKernelIr.Node> runtimeFilterSites = new ArrayList<>();
		private final List<ProjectionSite> projectionSites = new ArrayList<>();
		private FlatRootExists flatRootExistsShape;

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
							256).append("];\n");
			}
			for (int i = 0; i < sipBatchProbeSites.size(); i++) {
				sb.append("    private final long[] sipK").append(i).append(" = new long[").append(
						256).append(
						"];\n").append("    private final long[] sipH").append(i).append(" = new long[").append(
						256).append(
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
						256).append(
						"];\n").append("    private final long[] waR").append(i).append(" = new long[").append(
						256).append(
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
	}
}
