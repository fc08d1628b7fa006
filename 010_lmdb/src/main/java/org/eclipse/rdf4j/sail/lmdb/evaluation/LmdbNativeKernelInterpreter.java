package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	static final String ENABLED_PROPERTY = "rdf4j.lmdb.kernelInterpreter.enabled";
	static final String WARMUP_PROPERTY = "rdf4j.lmdb.kernelInterpreter.warmup";

	private static final int KEY_CHUNK = 256;

	/** Whether runtime interpretation is enabled. */
	static boolean enabled() {
		// Enabled unless the property is set to something other than "true", ignoring case.
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	/** Whether interpreter warmup is enabled. */
	static boolean warmupEnabled() {
		// Warmup is off whenever the interpreter itself is disabled.
		return enabled() && Boolean.parseBoolean(System.getProperty(WARMUP_PROPERTY, "true"));
	}

	/**
	 * Returns null when this interpreter cannot run the kernel. Type-matrix aggregates get their
	 * own kernel, and partitioned group state is not handled here.
	 */
	static JaninoKernel forAggregate(LmdbNativeKernelIr.Kernel kernel) {
		if (kernel == null) {
			return null;
		}
		if (kernel.terminal instanceof LmdbNativeKernelIr.TypeMatrixAggregate) {
			return new LmdbNativeTypeMatrixKernel((LmdbNativeKernelIr.TypeMatrixAggregate) kernel.terminal);
		}
		if (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
			return null;
		}
		if (kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.PARTITIONED_GROUPS) {
			return null;
		}
		if (!supported(kernel.pipeline)) {
			return null;
		}
		return new LmdbNativeKernelInterpreter(kernel);
	}

	static JaninoKernel forRows(LmdbNativeKernelIr.Kernel kernel) {
		if (kernel == null || !(kernel.terminal instanceof LmdbNativeKernelIr.Emit)) {
			return null;
		}
		if (!supported(kernel.pipeline)) {
			return null;
		}
		// A resumable row kernel is accepted only if its pipeline can also be pulled on demand.
		if (kernel.resumable && !pullSupported(kernel.pipeline)) {
			return null;
		}
		return new LmdbNativeKernelInterpreter(kernel);
	}

	/**
	 * Nested pipelines are checked recursively. One node type outside this list rejects the whole
	 * kernel.
	 */
	private static boolean supported(List<LmdbNativeKernelIr.Node> pipeline) {
		for (LmdbNativeKernelIr.Node node : pipeline) {
			if (node instanceof LmdbNativeKernelIr.Exists) {
				if (!supported(((LmdbNativeKernelIr.Exists) node).pipeline)) {
					return false;
				}
			} else if (node instanceof LmdbNativeKernelIr.LeftGroup) {
				if (!supported(((LmdbNativeKernelIr.LeftGroup) node).arm)) {
					return false;
				}
			} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin) {
				LmdbNativeKernelIr.LexicalFrameLeftJoin lexical = (LmdbNativeKernelIr.LexicalFrameLeftJoin) node;
				if (!supported(lexical.left) || !supported(lexical.right)) {
					return false;
				}
			} else if (node instanceof LmdbNativeKernelIr.Union) {
				for (List<LmdbNativeKernelIr.Node> branch : ((LmdbNativeKernelIr.Union) node).branches) {
					if (!supported(branch)) {
						return false;
					}
				}
			} else if (node instanceof LmdbNativeKernelIr.HashBuild) {
				if (!supported(((LmdbNativeKernelIr.HashBuild) node).pipeline)) {
					return false;
				}
			} else if (!(node instanceof LmdbNativeKernelIr.EnumerateAdjKeys)
					&& !(node instanceof LmdbNativeKernelIr.EnumerateDomain)
					&& !(node instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection)
					&& !(node instanceof LmdbNativeKernelIr.EnumerateEntry)
					&& !(node instanceof LmdbNativeKernelIr.EnumerateTerms)
					&& !(node instanceof LmdbNativeKernelIr.EnumeratePredicates)
					&& !(node instanceof LmdbNativeKernelIr.EnumerateWildcard)
					&& !(node instanceof LmdbNativeKernelIr.Probe)
					&& !(node instanceof LmdbNativeKernelIr.ProbeVariable)
					&& !(node instanceof LmdbNativeKernelIr.ProbeClose)
					&& !(node instanceof LmdbNativeKernelIr.SipDomainProbe)
					&& !(node instanceof LmdbNativeKernelIr.SipKeyProbe)
					&& !(node instanceof LmdbNativeKernelIr.SipDomainWildcard)
					&& !(node instanceof LmdbNativeKernelIr.SipKeyWildcard)
					&& !(node instanceof LmdbNativeKernelIr.ScanQuad)
					&& !(node instanceof LmdbNativeKernelIr.PlanRows)
					&& !(node instanceof LmdbNativeKernelIr.Intersect)
					&& !(node instanceof LmdbNativeKernelIr.LeftProbe)
					&& !(node instanceof LmdbNativeKernelIr.PathExpand)
					&& !(node instanceof LmdbNativeKernelIr.HashProbe)
					&& !(node instanceof LmdbNativeKernelIr.BindAlias)
					&& !(node instanceof LmdbNativeKernelIr.BindHook)
					&& !(node instanceof LmdbNativeKernelIr.FilterCompareId)
					&& !(node instanceof LmdbNativeKernelIr.FilterEntryCompatible)
					&& !(node instanceof LmdbNativeKernelIr.FilterInConstants)
					&& !(node instanceof LmdbNativeKernelIr.FilterRangeUnsigned)
					&& !(node instanceof LmdbNativeKernelIr.FilterDateCompare)
					&& !(node instanceof LmdbNativeKernelIr.FilterFragmentCompare)
					&& !(node instanceof LmdbNativeKernelIr.FilterValue)
					&& !(node instanceof LmdbNativeKernelIr.FilterResidual)) {
				return false;
			}
		}
		return true;
	}

	private final LmdbNativeKernelIr.Kernel kernel;
	private final boolean factorCountFold;
	private final LmdbNativeKernelIr.Aggregate aggregate;
	private final LmdbNativeKernelIr.Emit emit;
	private final int stride;
	private final boolean telemetry;

	private KernelContext context;
	private KernelHooks hooks;
	private KernelHooks keyHooks;
	private KernelCancellation cancel;
	private int pollTick;

	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	private long[] v;
	private Op root;
	private boolean ran;
	private long[] out;
	private int outCount;
	private int outPos;
	private long[] rowScratch;
	private KernelOrderSink orderedRows;
	private final List<NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursors = new ArrayList<>();
	private final IdentityHashMap<LmdbNativeKernelIr.Node, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursorSites = new IdentityHashMap<>();
	private final List<KernelExpansionCursors.Intersection> intersectionCursors = new ArrayList<>();
	private final List<NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[]> activeKeyCursors = new ArrayList<>();
	private final List<ProjectionProgram> projectionPrograms = new ArrayList<>();
	private final KernelWorkCounters workCounters = new KernelWorkCounters();
	private ProjectionProgram activeProjection;
	private KernelPlan.Cursor[] planCursors;
	private KernelFactorCursor factorCursor;
	private long factorFallbackWeight;
	private long factorAccepted;

	private long[][] scanBuffers;
	private long[][] planBuffers;

	private KernelRuntime.LongRowMap[] hashTables;
	private long[][] hashKeyScratch;
	private long[][] hashPayloadScratch;

	private boolean[] leftGroupFlags;

	private KernelGroupSink groupSink;
	private long[] boundedGroupInput;
	private long[] boundedCountInput;

	private KernelRuntime.LongIntMap groups;
	private KernelRuntime.RowSet groupKeys;
	private long[] groupScratch;
	private int accCap;
	private int distinctExpected;

	private long[][] agC;
	private KernelRuntime.LongHashSet[][] agD;
	private long[][] agL;
	private boolean[][] agB;
	private long[][] agW;
	private double[][] agM;
	private boolean[] agO;
	private KernelRuntime.AggregateMemory aggregateMemory;
	private boolean chargeAggregateOutput;
	private long aggregateArrayBytes;

	private boolean sgSeen;
	private long sgKey;
	private long[] sgC;
	private long[] sgL;
	private boolean[] sgB;

	private long[] dal;
	private boolean dseen;
	private KernelRuntime.RowSet dedup;

	private long emitCutoffCap = -1L;

	private final List<LmdbNativeKernelIr.Node> filterSites = new ArrayList<>();
	private long[] rfTest;
	private long[] rfAccept;

	private long factorCandidates;
	private long factorRejected;

	private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
	private long[] sipTest;
	private long[] sipReject;
	private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
	private long[] sipDriven;
	private final List<LmdbNativeKernelIr.EnumerateAdjKeys> implicitSipDrivenSites = new ArrayList<>();
	private long[] implicitSipDriven;
	private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();
	private long[] sipBatchTests;
	private long[] sipBatchRejects;

	private boolean closed;

	// Demand-driven row transport.
	private PullPipeline pullRows;
	private long pullAccepted;
	private boolean pullDone;

	private int nextLeftGroupId;

	private LmdbNativeKernelInterpreter(LmdbNativeKernelIr.Kernel kernel) {
		this.kernel = kernel;
		this.factorCountFold = LmdbNativeKernelIr.foldFactorCounts(kernel);
		this.aggregate = kernel.terminal instanceof LmdbNativeKernelIr.Aggregate
				? (LmdbNativeKernelIr.Aggregate) kernel.terminal : null;
		this.emit = kernel.terminal instanceof LmdbNativeKernelIr.Emit
				? (LmdbNativeKernelIr.Emit) kernel.terminal : null;
		this.stride = kernel.stride();
		this.telemetry = kernel.telemetryMode == LmdbNativeKernelIr.Kernel.TelemetryMode.FULL;
	}

	private void poll() {
		// Cancellation is checked on every 1024th call only, when the low ten bits of the counter
		// wrap to zero, to keep the per-row cost low.
		if ((++pollTick & 1023) == 0) {
			KernelRuntime.checkCancelled(cancel);
		}
	}

	@Override
	public KernelWorkCounters workCounters() {
		return workCounters;
	}

	@Override
	public void bind(KernelContext context) {
		// Rebinding a used instance first releases everything from the previous execution; closed
		// is then reset so the next close does its work again.
		if (this.context != null || aggregateMemory != null) {
			close();
		}
		closed = false;
		try {
			bindOpen(context);
		} catch (RuntimeException | Error failure) {
			// A bind that fails partway closes whatever it had already opened, then rethrows the
			// original failure.
			KernelRuntime.closeAfterFailure(this, failure);
			throw failure;
		}
	}

	private void bindOpen(KernelContext context) {
		this.context = context;
		this.aggregateMemory = KernelRuntime.AggregateMemory.forLedger(context.groupMemoryLedger());
		this.ran = false;
		this.outCount = 0;
		this.outPos = 0;
		this.pollTick = 0;
		factorFallbackWeight = 0L;
		factorAccepted = 0L;
		factorCandidates = 0L;
		factorRejected = 0L;
		pullAccepted = 0L;
		pullDone = false;
		this.hooks = context.hooks;
		// Resolve the key-compatible hook variant once per execution.
		this.keyHooks = hooks == null ? null : hooks.keySemantics();
		this.cancel = context.cancellation;

		v = new long[kernel.columnCount];
		// Every column slot starts at -1L before the pipeline writes to it.
		Arrays.fill(v, -1L);
		rowScratch = new long[stride];

		if (kernel.boundedGroups) {
			// The sink width is the emitted column count for row output, or the group column count
			// for aggregates.
			int width = aggregate == null ? emit.cols.length : aggregate.groupCols.length;
			boolean[] distinct = new boolean[aggregate == null ? 0 : aggregate.outputs.length];
			for (int i = 0; i < distinct.length; i++) {
				distinct[i] = aggregate.outputs[i].kind == 2;
			}
			LmdbNativeKernelIr.OutputMods mods = kernel.terminal.mods;
			groupSink = KernelGroupSink.tryCreate(context, width, distinct, mods.orderKeys, mods.descending,
					mods.valueOrder, mods.offset, mods.limit,
					aggregate != null && aggregate.having != null ? aggregate.having.outputIndex : -1,
					aggregate != null && aggregate.having != null ? aggregate.having.op : 0,
					aggregate != null && aggregate.having != null ? aggregate.having.threshold : 0L);
			// tryCreate may return null. The generic group state then applies, and the sink input
			// arrays are allocated only when a sink exists.
			if (groupSink != null) {
				boundedGroupInput = new long[width];
				boundedCountInput = new long[distinct.length];
			}
		}

		// Unordered resumable row streams are produced lazily, on demand.
		boolean demandDriven = emit != null && emit.mods.orderKeys == null && kernel.resumable
				&& pullSupported(kernel.pipeline);
		// Output rows are charged to the aggregate memory ledger only when they are buffered in
		// out, which is not the case for streaming groups, a group sink, bounded ORDER BY or
		// demand-driven rows.
		chargeAggregateOutput = aggregate != null && !streamingGroups() && groupSink == null && !kernel.boundedOrder
				&& !demandDriven;
		// A default buffer holds 64 rows with a floor of 64 longs, for example stride 3 gives 192
		// longs. Paths that deliver rows elsewhere get an empty array.
		int outputCapacity = !kernel.boundedOrder && !demandDriven && groupSink == null
				? Math.max(stride * 64, 64) : 0;
		if (chargeAggregateOutput) {
			outputCapacity = KernelRuntime.aggregateOutputCapacity(stride);
			// The reservation is capacity times 8 bytes and is released in close through
			// aggregateArrayBytes.
			reserveAggregateArray(outputCapacity, Long.BYTES);
		}
		out = new long[outputCapacity];
		if (kernel.boundedOrder) {
			LmdbNativeKernelIr.OutputMods m = kernel.terminal.mods;
			orderedRows = new KernelOrderSink(stride, m.orderKeys, m.descending,
					m.valueOrder ? hooks : null, cancel, m.offset, m.limit);
		}

		planCursors = new KernelPlan.Cursor[kernel.requirements.plans];
		scanBuffers = new long[kernel.requirements.scans][];
		planBuffers = new long[kernel.requirements.plans][];
		allocateHashTables();

		int leftGroups = countLeftGroups(kernel.pipeline);
		leftGroupFlags = new boolean[leftGroups];

		if (demandDriven) {
			pullRows = new PullPipeline(kernel.pipeline);
		} else {
			// Aggregate projections are used unless they need weighted numeric support the hooks
			// lack. In that case the generic pipeline with the normal terminal is built.
			root = kernel.aggregateProjections != null && (!kernel.aggregateProjections.weightedNumeric
					|| hooks.supportsWeightedNumericAggregates())
					? buildAggregateProjections()
					: build(kernel.pipeline, 0,
							aggregate != null ? this::updateTerminal : this::emitRowTerminal, false);
		}

		// These counter arrays are sized from the site lists after the pipeline is built, so each
		// site in those lists gets its own counter slot.
		rfTest = new long[filterSites.size()];
		rfAccept = new long[filterSites.size()];
		sipTest = new long[sipFilterSites.size()];
		sipReject = new long[sipFilterSites.size()];
		sipDriven = new long[sipDrivenSites.size()];
		implicitSipDriven = new long[implicitSipDrivenSites.size()];
		sipBatchTests = new long[sipBatchProbeSites.size()];
		sipBatchRejects = new long[sipBatchProbeSites.size()];

		if (aggregate != null) {
			allocateAggregateState();
		} else {
			allocateEmitState();
		}

		fireBindTelemetry();
	}

	private void allocateEmitState() {
		if (groupSink != null) {
			return;
		}
		if (emit.distinct) {
			// Only the columns after the aligned prefix go into the row set. The aligned prefix is
			// tracked separately in dal.
			int sz = emit.cols.length - emit.alignedCount;
			if (sz > 0) {
				// With semantic keys the key hooks are always used. Otherwise they are used only
				// when they differ from the plain hooks.
				dedup = new KernelRuntime.RowSet(sz, 16,
						kernel.requirements.semanticKeys ? keyHooks
								: keyHooks == hooks ? null : keyHooks,
						null, KernelRuntime.cancellationPoll(cancel));
			}
			if (emit.alignedCount > 0) {
				dal = new long[emit.alignedCount];
				dseen = false;
			}
		}
		// Set only when the limit is final at emit (no ORDER BY).
		LmdbNativeKernelIr.OutputMods em = emit.mods;
		// The cutoff is limit plus offset, for example limit 10 with offset 5 stops after 15 rows.
		// With ORDER BY the limit applies after sorting, so -1 disables the cutoff.
		emitCutoffCap = em.limit >= 0 && em.orderKeys == null
				? NativeSliceMath.limitPlusOffset(em.limit, em.offset) : -1L;
	}

	// Closes the instance when a failure unwinds it.
	@Override
	public int fill(long[] rowBuffer, int maxRows) {
		// A non-positive request returns 0 before the closed flag or buffer size is checked.
		if (maxRows <= 0) {
			return 0;
		}
		try {
			return fillOpen(rowBuffer, maxRows);
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeAfterFailure(this, failure);
			throw failure;
		}
	}

	private int fillOpen(long[] rowBuffer, int maxRows) {
		// Filling after close yields no rows rather than throwing.
		if (closed) {
			return 0;
		}
		// The cast to long keeps maxRows * stride from overflowing int, so an oversized request is
		// rejected instead of passing a wrapped, smaller product.
		if ((long) maxRows * stride > rowBuffer.length) {
			throw new IllegalArgumentException("row buffer too small");
		}
		// A limit of 0 returns no rows without running the pipeline.
		if (kernel.terminal.mods.limit == 0) {
			return 0;
		}
		if (pullRows != null) {
			return fillPull(rowBuffer, maxRows);
		}
		// The push pipeline runs to completion once, on the first fill. Later calls only serve
		// rows from the sink or buffer.
		if (!ran) {
			ran = true;
			root.run();
			flush();
		}
		if (groupSink != null) {
			return groupSink.fill(rowBuffer, maxRows);
		}
		if (orderedRows != null) {
			return orderedRows.fill(rowBuffer, maxRows);
		}
		int remaining = outCount - outPos;
		int rows = Math.min(remaining, maxRows);
		if (rows <= 0) {
			return 0;
		}
		// outPos and outCount count rows, so array offsets are scaled by stride.
		System.arraycopy(out, outPos * stride, rowBuffer, 0, rows * stride);
		outPos += rows;
		return rows;
	}

	@Override
	public void close() {
		// Closing again has no effect.
		if (closed) {
			return;
		}
		closed = true;
		// Every resource is closed even after one fails: the first failure is kept, later ones are
		// added as suppressed, and it is rethrown only after all fields are cleared.
		Throwable failure = KernelRuntime.closeResource(groupSink, null);
		groupSink = null;
		try {
			fireCloseTelemetry();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else {
				failure.addSuppressed(problem);
			}
		}
		if (pullRows != null) {
			failure = KernelRuntime.closeResource(pullRows, failure);
			pullRows = null;
		}
		for (ProjectionProgram program : projectionPrograms) {
			failure = KernelRuntime.closeResource(program::close, failure);
		}
		projectionPrograms.clear();
		for (NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor : boundCursors) {
			failure = KernelRuntime.closeResource(cursor, failure);
		}
		boundCursors.clear();
		boundCursorSites.clear();
		for (KernelExpansionCursors.Intersection cursor : intersectionCursors) {
			failure = KernelRuntime.closeResource(cursor, failure);
		}
		intersectionCursors.clear();
		for (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot : activeKeyCursors) {
			// Each slot is a shared one-element holder, so nulling slot[0] also clears the cursor
			// for any code still holding the slot.
			failure = KernelRuntime.closeResource(slot[0], failure);
			slot[0] = null;
		}
		if (planCursors != null) {
			for (int i = 0; i < planCursors.length; i++) {
				failure = KernelRuntime.closeResource(planCursors[i], failure);
				planCursors[i] = null;
				// Plan inputs from the context are closed alongside the plan cursors, but only
				// while a context is still bound.
				if (context != null) {
					failure = KernelRuntime.closeResource(context.plans[i], failure);
				}
			}
		}
		activeKeyCursors.clear();
		failure = KernelRuntime.closeResource(orderedRows, failure);
		orderedRows = null;
		failure = KernelRuntime.closeResource(dedup, failure);
		dedup = null;
		if (agD != null) {
			for (KernelRuntime.LongHashSet[] sets : agD) {
				if (sets != null) {
					for (int i = 0; i < sets.length; i++) {
						failure = KernelRuntime.closeResource(sets[i], failure);
						sets[i] = null;
					}
				}
			}
		}
		failure = KernelRuntime.closeResource(groups, failure);
		groups = null;
		failure = KernelRuntime.closeResource(groupKeys, failure);
		groupKeys = null;
		// The reserved array bytes go back to the memory ledger before aggregateMemory itself is
		// closed; reversing these steps would release through a closed ledger handle.
		if (aggregateArrayBytes > 0L && aggregateMemory != null) {
			try {
				aggregateMemory.release(aggregateArrayBytes);
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		aggregateArrayBytes = 0L;
		failure = KernelRuntime.closeResource(aggregateMemory, failure);
		aggregateMemory = null;
		chargeAggregateOutput = false;
		context = null;
		hooks = null;
		keyHooks = null;
		cancel = null;
		v = null;
		root = null;
		out = null;
		rowScratch = null;
		planCursors = null;
		scanBuffers = null;
		planBuffers = null;
		hashTables = null;
		hashKeyScratch = null;
		hashPayloadScratch = null;
		leftGroupFlags = null;
		groupScratch = null;
		agC = null;
		agD = null;
		agL = null;
		agB = null;
		agW = null;
		agM = null;
		agO = null;
		sgC = null;
		sgL = null;
		sgB = null;
		dal = null;
		dedup = null;
		rfTest = null;
		rfAccept = null;
		sipTest = null;
		sipReject = null;
		sipDriven = null;
		implicitSipDriven = null;
		sipBatchTests = null;
		sipBatchRejects = null;
		KernelRuntime.rethrowCloseFailure(failure);
	}

	private interface Op {
		boolean run();
	}
}
