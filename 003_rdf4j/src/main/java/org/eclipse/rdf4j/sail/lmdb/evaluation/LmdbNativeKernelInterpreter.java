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

/// Interprets LMDB native kernels with row (Emit) or aggregate terminals.
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	enum PullRestoreTestMode {
		WHOLE_ROW,
		VERIFY
	}

	/** System property that enables the kernel interpreter. */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.kernelInterpreter.enabled";
	/** System property that enables interpreter warm-up. */
	static final String WARMUP_PROPERTY = "rdf4j.lmdb.kernelInterpreter.warmup";
	private static final int KEY_CHUNK = 256;

	/** Whether the interpreter is enabled for this JVM. */
	static boolean enabled() {
		// The interpreter is enabled when the property is absent. Any value other than a
		// case-insensitive "true" disables it.
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	/** Whether warm-up is enabled; requires the interpreter to be enabled too. */
	static boolean warmupEnabled() {
		return enabled() && Boolean.parseBoolean(System.getProperty(WARMUP_PROPERTY, "true"));
	}

	/**
	 * Returns null for any kernel this interpreter cannot run. Type-matrix aggregates go to their
	 * own kernel, and partitioned group state is never accepted.
	 */
	static JaninoKernel forAggregate(LmdbNativeKernelIr.Kernel kernel) {
		if (kernel == null) {
			return null;
		}
		if (kernel.terminal instanceof LmdbNativeKernelIr.TypeMatrixAggregate typeMatrix) {
			return new LmdbNativeTypeMatrixKernel(typeMatrix);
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
		return forRows(kernel, null);
	}

	static LmdbNativeKernelInterpreter forRows(LmdbNativeKernelIr.Kernel kernel,
			PullRestoreTestMode pullRestoreTestMode) {
		if (kernel == null || !(kernel.terminal instanceof LmdbNativeKernelIr.Emit)) {
			return null;
		}
		if (!supported(kernel.pipeline)) {
			return null;
		}
		// A resumable row kernel is accepted only if its whole pipeline can also be pulled.
		if (kernel.resumable && !pullSupported(kernel.pipeline)) {
			return null;
		}
		return new LmdbNativeKernelInterpreter(kernel, pullRestoreTestMode);
	}

	/**
	 * Nested pipelines are checked recursively. A single node of any type not listed here rejects
	 * the entire kernel.
	 */
	private static boolean supported(java.util.List<LmdbNativeKernelIr.Node> nodes) {
		for (LmdbNativeKernelIr.Node node : nodes) {
			if (node instanceof LmdbNativeKernelIr.Exists e) {
				if (!supported(e.pipeline)) {
					return false;
				}
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
				if (!supported(g.arm)) {
					return false;
				}
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin j) {
				if (!supported(j.left) || !supported(j.right)) {
					return false;
				}
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.Union u) {
				for (java.util.List<LmdbNativeKernelIr.Node> b : u.branches) {
					if (!supported(b)) {
						return false;
					}
				}
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.HashBuild b) {
				if (!supported(b.pipeline)) {
					return false;
				}
				continue;
			}
			if (!(node instanceof LmdbNativeKernelIr.EnumerateAdjKeys)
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

	// Column the pull pipeline reports as contiguous and distinct, or -1.
	private int contiguousDistinctColumn = -1;

	private final LmdbNativeKernelIr.Aggregate aggregate;
	private final LmdbNativeKernelIr.Emit emit;
	private final int stride;
	private final boolean telemetry;
	private final PullRestoreTestMode pullRestoreTestMode;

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
	private KernelOptionalReplay.Budget optionalReplayBudget;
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

	// Cap of limit + offset rows for unordered emit with a limit; -1 when there is none.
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
	private PullPipeline pullRows;
	private long pullAccepted;
	private boolean pullDone;
	private int nextLeftGroupId;

	private interface Op {
		boolean run();
	}

	private LmdbNativeKernelInterpreter(LmdbNativeKernelIr.Kernel kernel) {
		this(kernel, null);
	}

	private LmdbNativeKernelInterpreter(LmdbNativeKernelIr.Kernel kernel, PullRestoreTestMode pullRestoreTestMode) {
		this.kernel = kernel;
		this.pullRestoreTestMode = pullRestoreTestMode;
		factorCountFold = LmdbNativeKernelIr.foldFactorCounts(kernel);
		this.aggregate = kernel.terminal instanceof LmdbNativeKernelIr.Aggregate
				? (LmdbNativeKernelIr.Aggregate) kernel.terminal
				: null;
		this.emit = kernel.terminal instanceof LmdbNativeKernelIr.Emit
				? (LmdbNativeKernelIr.Emit) kernel.terminal
				: null;
		this.stride = kernel.stride();
		// Telemetry is recorded only in FULL telemetry mode.
		this.telemetry = kernel.telemetryMode == LmdbNativeKernelIr.Kernel.TelemetryMode.FULL;
	}

	private final LmdbNativeKernelIr.Kernel kernel;
	private final boolean factorCountFold;

	/** Checks for cancellation once every 1024 polls. */
	private void poll() {
		// The mask makes the cancellation check run on every 1024th call only. The tick is reset
		// to 0 by bind, so the first check after a bind comes on the 1024th poll.
		if ((++pollTick & 1023) == 0) {
			KernelRuntime.checkCancelled(cancel);
		}
	}

	@Override
	public KernelWorkCounters workCounters() {
		return workCounters;
	}

	@Override
	public void bind(KernelContext c) {
		// Rebinding a kernel that was already bound releases the previous context and aggregate
		// memory before the new state is opened. The closed flag is cleared only afterwards.
		if (context != null || aggregateMemory != null) {
			close();
		}
		closed = false;
		try {
			bindOpen(c);
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeAfterFailure(this, failure);
			throw failure;
		}
	}

	private void bindOpen(KernelContext c) {
		this.context = c;
		aggregateMemory = KernelRuntime.AggregateMemory.forLedger(
				c.groupMemoryLedger());
		ran = false;
		outCount = 0;
		outPos = 0;
		pollTick = 0;
		factorFallbackWeight = 0;
		factorAccepted = 0;
		factorCandidates = 0;
		factorRejected = 0;
		pullAccepted = 0;
		pullDone = false;
		contiguousDistinctColumn = -1;
		hooks = c.hooks;
		keyHooks = hooks == null ? null : hooks.keySemantics();
		cancel = c.cancellation;
		// Every column slot starts at -1 before any operator writes to it.
		v = new long[kernel.columnCount];
		Arrays.fill(v, -1L);
		rowScratch = new long[stride];
		if (kernel.boundedGroups) {
			// A row sink groups on all emitted columns, while an aggregate sink groups on its
			// group columns. Outputs of kind 2 are passed to the sink as distinct.
			int width = aggregate == null ? emit.cols.length : aggregate.groupCols.length;
			boolean[] distinct = new boolean[aggregate == null ? 0 : aggregate.outputs.length];
			for (int i = 0; i < distinct.length; i++) {
				distinct[i] = aggregate.outputs[i].kind == 2;
			}
			LmdbNativeKernelIr.OutputMods mods = kernel.terminal.mods;
			groupSink = KernelGroupSink.tryCreate(c, width, distinct, mods.orderKeys, mods.descending,
					mods.valueOrder, mods.offset, mods.limit,
					aggregate != null && aggregate.having != null ? aggregate.having.outputIndex : -1,
					aggregate != null && aggregate.having != null ? aggregate.having.op : 0,
					aggregate != null && aggregate.having != null ? aggregate.having.threshold : 0L);
			// tryCreate can return null. In that case the input arrays stay unallocated and the
			// ordinary aggregate or emit state is used instead.
			if (groupSink != null) {
				boundedGroupInput = new long[width];
				boundedCountInput = new long[distinct.length];
			}
		}
		// Demand-driven pulling is used only for an unordered emit of a resumable kernel whose
		// pipeline supports pull. Every other case builds a push tree rooted in root.
		boolean demandDriven = emit != null && emit.mods.orderKeys == null && kernel.resumable
				&& pullSupported(kernel.pipeline);
		// Aggregate output is charged to aggregate memory only when out is the array that holds
		// the results. That is not the case when groups stream, when a group or order sink is
		// used, or when rows are pulled.
		chargeAggregateOutput = aggregate != null && !streamingGroups() && groupSink == null
				&& !kernel.boundedOrder && !demandDriven;
		// With stride 3 this preallocates 192 longs. With stride 0 it still preallocates 64.
		int preallocatedOutput = !kernel.boundedOrder && !demandDriven && groupSink == null
				? Math.max(stride * 64, 64)
				: 0;
		if (chargeAggregateOutput) {
			preallocatedOutput = KernelRuntime.aggregateOutputCapacity(stride);
			reserveAggregateArray(preallocatedOutput, Long.BYTES);
		}
		out = new long[preallocatedOutput];
		if (kernel.boundedOrder) {
			LmdbNativeKernelIr.OutputMods mods = kernel.terminal.mods;
			orderedRows = new KernelOrderSink(stride, mods.orderKeys, mods.descending,
					mods.valueOrder ? hooks : null, cancel, mods.offset, mods.limit);
		}
		planCursors = new KernelPlan.Cursor[kernel.requirements.plans];
		scanBuffers = new long[kernel.requirements.scans][];
		planBuffers = new long[kernel.requirements.plans][];
		allocateHashTables();
		int leftGroups = countLeftGroups(kernel.pipeline);
		leftGroupFlags = new boolean[leftGroups];
		optionalReplayBudget = KernelOptionalReplay.budgetFor(c, aggregateMemory);
		if (demandDriven) {
			pullRows = pullPipeline(kernel.pipeline);
			// The contiguous distinct column is taken only for non-distinct emits. Otherwise it
			// stays at -1.
			if (!emit.distinct) {
				contiguousDistinctColumn = pullRows.contiguousDistinctColumn();
			}
			pullRows.installRestores();
		} else {
			// The aggregate-projection tree is used only when the projections are not
			// weighted-numeric, or when the hooks support weighted numeric aggregates. Otherwise
			// the generic pipeline feeds updateTerminal or emitRowTerminal.
			root = kernel.aggregateProjections != null
					&& (!kernel.aggregateProjections.weightedNumeric
							|| hooks.supportsWeightedNumericAggregates())
									? buildAggregateProjections()
									: build(kernel.pipeline, 0,
											aggregate != null ? this::updateTerminal : this::emitRowTerminal, false);
		}
		// These counter arrays take their lengths from the site lists as they stand after the
		// pipeline has been built above. Allocating them earlier would size them from whatever
		// those lists held at that point.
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
			// Distinct emit splits the columns into two parts. The first alignedCount columns are
			// tracked in dal with dseen, and the remaining ones go through a RowSet. For example,
			// 3 columns with alignedCount 1 leave 2 residual columns.
			int residual = emit.cols.length - emit.alignedCount;
			if (residual > 0) {
				// With semantic keys the key hooks are always passed. Otherwise the key hooks are
				// passed only when they differ from the general hooks.
				dedup = new KernelRuntime.RowSet(residual, 16,
						kernel.requirements.semanticKeys ? keyHooks : keyHooks == hooks ? null : keyHooks,
						null, KernelRuntime.cancellationPoll(cancel));
			}
			if (emit.alignedCount > 0) {
				dal = new long[emit.alignedCount];
				dseen = false;
			}
		}
		LmdbNativeKernelIr.OutputMods mods = emit.mods;
		// The cutoff applies only when a limit is set and no order is requested. For example,
		// limit 10 with offset 5 gives a cap of 15 rows.
		emitCutoffCap = (mods.limit >= 0 && mods.orderKeys == null)
				? NativeSliceMath.limitPlusOffset(mods.limit, mods.offset)
				: -1;
	}

	/// ==== rows path ====

	@Override
	public int fill(long[] dest, int maxRows) {
		// A non-positive request returns 0 before any state or buffer check. A failure in fillOpen
		// closes the kernel before it is rethrown.
		if (maxRows <= 0) {
			return 0;
		}
		try {
			return fillOpen(dest, maxRows);
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeAfterFailure(this, failure);
			throw failure;
		}
	}

	private int fillOpen(long[] dest, int maxRows) {
		// Once the kernel is closed, fill always returns 0.
		if (closed) {
			return 0;
		}
		// The product is widened to long so that a large maxRows times stride cannot overflow int
		// and slip past the check. For example, 100 rows of stride 3 need at least 300 slots.
		if (maxRows * (long) stride > dest.length) {
			throw new IllegalArgumentException("row buffer too small");
		}
		// A limit of 0 yields no rows and never runs the pipeline.
		if (kernel.terminal.mods.limit == 0) {
			return 0;
		}
		if (pullRows != null) {
			return fillPull(dest, maxRows);
		}
		// The whole push pipeline runs once, on the first fill after a bind, and its rows are
		// collected. Later calls only page through what that run left in the sink or in out.
		if (!ran) {
			ran = true;
			root.run();
			flush();
		}
		// When a group sink is present it supplies the rows. Otherwise the order sink does, and
		// only when neither exists is the flat out buffer used.
		if (groupSink != null) {
			return groupSink.fill(dest, maxRows);
		}
		if (orderedRows != null) {
			return orderedRows.fill(dest, maxRows);
		}
		int remaining = outCount - outPos;
		int n = Math.min(remaining, maxRows);
		if (n <= 0) {
			return 0;
		}
		// Rows in out are flattened stride longs apiece. For example, outPos 2 with stride 3
		// copies from index 6.
		System.arraycopy(out, outPos * stride, dest, 0, n * stride);
		outPos += n;
		return n;
	}
}
