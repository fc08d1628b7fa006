/*
 * Interprets a native LMDB kernel IR tree in one of two ways. It either compiles the pipeline back
 * to front into nested Op continuations that run to completion on the first fill, or, for
 * unordered resumable row streams, into a stack of PullStage objects that fill drives one row at a
 * time. The forAggregate and forRows factories reject terminals and node kinds the interpreter
 * cannot run. bind allocates all per-execution state, builds the op tree or pull pipeline and
 * sizes the telemetry counters from the sites registered while building. fill then hands rows out
 * of a group sink, an ordered sink, the retained out buffer or the pull pipeline, and close
 * releases every cursor, set and memory reservation. All stages share the binding array v, where
 * -1 marks an unbound column, and aggregate rows are folded into hashed, streaming or bounded-sink
 * accumulators that flush turns into output rows.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelAdjacencyCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorPredicate;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelIdMasks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelMarginalCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelProjectionCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQuadCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

/**
 * Interprets a native kernel IR tree. Scalar nodes run as continuations; row-producing nodes are driven as pull
 * stages.
 */
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	/**
	 * Read afresh by every enabled() call; when the system property is unset the default string
	 * "true" keeps the interpreter on.
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.kernelInterpreter.enabled";
	/**
	 * Only consulted through warmupEnabled(), which also requires ENABLED_PROPERTY to read true.
	 */
	static final String WARMUP_PROPERTY = "rdf4j.lmdb.kernelInterpreter.warmup";

	/**
	 * Batch width for key fills and findBatch calls: every keys and handles scratch array in the
	 * SIP stages is sized to it and domain loops step by it, so a 600-key domain is probed in
	 * batches of 256, 256 and 88 keys.
	 */
	private static final int KEY_CHUNK = 256;

	/** Whether runtime interpretation is enabled. */
	static boolean enabled() {
		// Boolean.parseBoolean accepts only "true" in any letter case, so a set value such as
		// "yes" or "1" switches the interpreter off, while an absent property keeps it on.
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	/** Whether interpreter warmup is enabled. */
	static boolean warmupEnabled() {
		// Warmup is off whenever the interpreter itself is off, whatever the warmup property says.
		return enabled() && Boolean.parseBoolean(System.getProperty(WARMUP_PROPERTY, "true"));
	}

	/**
	 * Picks an executor for an aggregating kernel or returns null so the caller can take another
	 * route; a null kernel, a terminal that is not an Aggregate, partitioned group state and any
	 * pipeline node outside the supported set all give null.
	 */
	static JaninoKernel forAggregate(LmdbNativeKernelIr.Kernel kernel) {
		if (kernel == null) {
			return null;
		}
		// Type-matrix aggregates go to their own kernel before any pipeline check, so their
		// pipeline is never vetted by supported().
		if (kernel.terminal instanceof LmdbNativeKernelIr.TypeMatrixAggregate) {
			return new LmdbNativeTypeMatrixKernel((LmdbNativeKernelIr.TypeMatrixAggregate) kernel.terminal);
		}
		if (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
			return null;
		}
		// Partitioned group state has no accumulator layout here: allocateAggregateState only
		// knows streaming groups, hashed groups and the bounded group sink.
		if (kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.PARTITIONED_GROUPS) {
			return null;
		}
		if (!supported(kernel.pipeline)) {
			return null;
		}
		return new LmdbNativeKernelInterpreter(kernel);
	}

	/**
	 * Row-emitting kernels need an Emit terminal and a supported pipeline; resumable ones must
	 * also convert completely to pull stages, even though bindOpen only switches to pull mode when
	 * the emit has no ORDER BY keys as well.
	 */
	static JaninoKernel forRows(LmdbNativeKernelIr.Kernel kernel) {
		if (kernel == null || !(kernel.terminal instanceof LmdbNativeKernelIr.Emit)) {
			return null;
		}
		if (!supported(kernel.pipeline)) {
			return null;
		}
		if (kernel.resumable && !pullSupported(kernel.pipeline)) {
			return null;
		}
		return new LmdbNativeKernelInterpreter(kernel);
	}

	/**
	 * Whitelists node kinds recursively: container nodes (Exists, LeftGroup, LexicalFrameLeftJoin,
	 * Union and HashBuild) pass when every nested pipeline passes, and every other node must be
	 * one of the listed leaf kinds; an empty pipeline passes.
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
				// One node kind outside the list, at any nesting depth, rejects the whole kernel.
				return false;
			}
		}
		return true;
	}

	/**
	 * The IR this instance runs; fixed for its lifetime, while everything derived from a
	 * KernelContext is rebuilt by each bind.
	 */
	private final LmdbNativeKernelIr.Kernel kernel;
	/**
	 * When set, grouped factor bindings are counted per prefix and folded into one terminal update.
	 */
	private final boolean factorCountFold;
	/**
	 * Set only for Aggregate terminals; since the factories construct instances only for Aggregate
	 * or Emit terminals, exactly one of aggregate and emit is non-null.
	 */
	private final LmdbNativeKernelIr.Aggregate aggregate;
	private final LmdbNativeKernelIr.Emit emit;
	/**
	 * Longs per output row; it sizes rowScratch and the retained out buffer, and fillOpen checks
	 * the caller's buffer against maxRows times this value.
	 */
	private final int stride;
	// == state ==============================================================================

	private final boolean telemetry;

	// engine context and hooks
	private KernelContext context;
	/**
	 * Value hooks of the bound context: filters, binds, residuals, numeric and distinct aggregates
	 * and winner selection all call through them, and close drops the reference.
	 */
	private KernelHooks hooks;
	/**
	 * Key-comparison variant of hooks, resolved once per bind in bindOpen; group maps, distinct
	 * sets and every sameRdfTerm check on keys use it rather than hooks.
	 */
	private KernelHooks keyHooks;
	/**
	 * Cancellation handle; poll() checks it every 1024 ticks and scan, plan and pull-fill loops
	 * also check it directly once per batch or call.
	 */
	private KernelCancellation cancel;
	/**
	 * Tick counter behind poll(), reset to zero on each bind.
	 */
	private int pollTick;

    // Reusable ContextSpan owned by this kernel instance, filled by the context lookups of the stages.
    private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
    /**
     * Binding array indexed by IR column, -1 meaning unbound; every stage writes its output
     * columns here and reads operands through read(), which makes it the state all ops and pull
     * stages share.
     */
    private long[] v;
	/**
	 * Push-mode entry op; it stays null in pull mode, where pullRows drives the pipeline instead.
	 */
	private Op root;
	/**
	 * In push mode the whole tree runs on the first fill only; later fills just drain retained
	 * rows.
	 */
	private boolean ran;
	/**
	 * Retained rows, outCount of them, each stride longs long, with row i starting at index i *
	 * stride.
	 */
	private long[] out; // retained row storage
	private int outCount;
	/**
	 * Rows already copied to callers; fillOpen hands out outCount - outPos more before returning
	 * 0.
	 */
	private int outPos;
	/**
	 * One output row being assembled; prepareEmitRow, emitStreamingGroup and emitHashedGroup fill
	 * it before appendRow copies it, and fillPull copies it straight to the caller.
	 */
	private long[] rowScratch;
	/**
	 * Present only for bounded ORDER BY kernels; appendRow and applyOutputMods route rows to it
	 * instead of out, and fillOpen drains it.
	 */
	private KernelOrderSink orderedRows;
	/**
	 * Bound-run cursors opened while compiling probe stages; they live for the whole execution,
	 * are rebound per outer row and are closed only by close.
	 */
	private final List<NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursors = new ArrayList<>();
	/**
	 * Maps each Probe node, by identity, to the cursor built for it, so a projection schedule on
	 * that probe can reuse the same cursor through a projection owner.
	 */
	private final IdentityHashMap<LmdbNativeKernelIr.Node, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursorSites = new IdentityHashMap<>();
	/**
	 * Intersection cursors created at build time and rebound on every run of their op; kept here
	 * only so close can close them.
	 */
	private final List<KernelExpansionCursors.Intersection> intersectionCursors = new ArrayList<>();
	// One-slot holders for the currently open key-run cursors, one per enumeration site.
	private final List<NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[]> activeKeyCursors = new ArrayList<>();
	private final List<ProjectionProgram> projectionPrograms = new ArrayList<>();
	/**
	 * Work counters recorded during execution.
	 */
	private final KernelWorkCounters workCounters = new KernelWorkCounters();
	/**
	 * Program whose level op is currently running inside enter; testFilterCondition reads its page
	 * facts and id readers, and enter puts the previous value back afterwards so nested programs
	 * unwind correctly.
	 */
	private ProjectionProgram activeProjection;
	/**
	 * Cursor of each PlanRows plan while its op is running, so close can release a cursor left
	 * open by an unwinding failure.
	 */
	private KernelPlan.Cursor[] planCursors;
	/**
	 * Factor cursor of the PlanFactors op currently running, or null; updateTerminal reads
	 * multiplicities from it.
	 */
	private KernelFactorCursor factorCursor;
	/**
	 * Weight of the current ungrouped factor row, set before each continuation so updateTerminal
	 * can count the row with it.
	 */
	private long factorFallbackWeight;
	/**
	 * Sum of opened multiplicities accepted for the current factor prefix when counts are folded;
	 * reset to zero at each prefix.
	 */
	private long factorAccepted;

	/**
	 * Quad buffers indexed by scan id, allocated on first use by scanBuffer and reused by every
	 * later run of that scan.
	 */
	private long[][] scanBuffers;
	/**
	 * Row buffers indexed by plan id, allocated on a plan's first run and reused afterwards.
	 */
	private long[][] planBuffers;

	/** Materialized hash tables, one per hash slot; null until allocated. */
	private KernelRuntime.LongRowMap[] hashTables;
	/**
	 * Per hash table reusable key and payload scratch, sized from the kernel's hash scratch layouts.
	 */
	private long[][] hashKeyScratch;
	/**
	 * Payload counterpart of hashKeyScratch; both are indexed by hash table id and sized from the
	 * kernel's scratch layouts in allocateHashTables.
	 */
	private long[][] hashPayloadScratch;

	/**
	 * One flag per compiled LeftGroup id, set when that group's optional arm has produced a row
	 * for the current outer binding.
	 */
	private boolean[] leftGroupFlags;

	/**
	 * Bounded group sink, created when kernel.boundedGroups holds and KernelGroupSink.tryCreate
	 * succeeds; while it exists every group update and distinct row goes to it and it applies
	 * ordering, offset, limit and HAVING itself.
	 */
	private KernelGroupSink groupSink;
	/**
	 * Scratch for the key passed to groupSink, one slot per group column, or per emit column for
	 * distinct row streams.
	 */
	private long[] boundedGroupInput;
	/**
	 * Scratch holding one value per aggregate output for groupSink.add, with -1 where an output's
	 * value column is unbound.
	 */
	private long[] boundedCountInput;

	/**
	 * Group-id map used when there is exactly one group column; flush walks ids 0 to size-1 and
	 * reads each key back with keyAt.
	 */
	private KernelRuntime.LongIntMap groups;
	/**
	 * Interned multi-column keys used with two or more group columns; internOrGet returns the
	 * group id and value(g, i) reads column i back at flush.
	 */
	private KernelRuntime.RowSet groupKeys;
	/**
	 * Reused buffer for assembling a multi-column group key before interning it.
	 */
	private long[] groupScratch;
	/**
	 * Current length of the per-group dimension of every accumulator array; ensure grows it by
	 * doubling.
	 */
	private int accCap;
	/**
	 * Initial size hint for each per-group distinct set, copied from the context when state is
	 * allocated.
	 */
	private int distinctExpected;

	/**
	 * Count accumulators indexed [output][group]; ordered-domain distinct outputs also keep their
	 * distinct count here.
	 */
	private long[][] agC;
	/**
	 * Distinct value sets indexed [output][group] for distinct counts and distinct numeric
	 * aggregates; the per-group sets are created lazily by ensure.
	 */
	private KernelRuntime.LongHashSet[][] agD;
	/**
	 * Last distinct value seen per group for ordered-domain distinct counts, compared with each
	 * new value to detect a change.
	 */
	private long[][] agL;
	/**
	 * Per-group flags saying a winner, numeric extreme or last value has been recorded for that
	 * output.
	 */
	private boolean[][] agB;
	/**
	 * Current winning value per group for kinds 7 and 8, replaced whenever hooks.replacesWinner
	 * says a new value beats it.
	 */
	private long[][] agW;
	/**
	 * Current numeric extreme per group for the double-valued kinds, emitted later as raw double
	 * bits.
	 */
	private double[][] agM;
	/**
	 * Per output, whether its ordered key domain is unsigned nondecreasing; only then does
	 * distinct counting compare against the last value instead of using a hash set.
	 */
	private boolean[] agO;
	/**
	 * Memory handle created from the context ledger; aggregate arrays, group maps and distinct
	 * sets are charged to it.
	 */
	private KernelRuntime.AggregateMemory aggregateMemory;
	/**
	 * True when out holds aggregate rows whose growth must be charged to aggregateMemory.
	 */
	private boolean chargeAggregateOutput;
	/**
	 * Bytes currently reserved for aggregate arrays; reserveAggregateBytes and
	 * releaseAggregateBytes keep it in step with the ledger, and close releases the rest.
	 */
	private long aggregateArrayBytes;

	/**
	 * Whether the streaming fold has seen a row yet, so the first row opens a group instead of
	 * closing one.
	 */
	private boolean sgSeen;
	/**
	 * Key of the group currently accumulating in streaming mode.
	 */
	private long sgKey;
	/**
	 * Streaming counts per output for the current group.
	 */
	private long[] sgC;
	/**
	 * Last bound value per output in the current streaming group; a distinct count rises only when
	 * the value differs from it.
	 */
	private long[] sgL;
	/**
	 * Whether sgL holds a value for the current streaming group.
	 */
	private boolean[] sgB;

	/**
	 * Aligned prefix of the last distinct row; when a row's prefix differs, a new run starts and
	 * dedup is cleared.
	 */
	private long[] dal;
	/**
	 * Whether dal holds a prefix yet.
	 */
	private boolean dseen;
	/**
	 * Distinct set over the columns after the aligned prefix; null when every emitted column is
	 * aligned.
	 */
	private KernelRuntime.RowSet dedup;

	/**
	 * Accepted-row count at which emission can stop (limit plus offset); -1 when there is no limit
	 * or rows are sorted later.
	 */
	private long emitCutoffCap = -1L;

	/**
	 * Filter nodes registered for telemetry; a node's position in this list is the site id
	 * indexing rfTest and rfAccept.
	 */
	private final List<LmdbNativeKernelIr.Node> filterSites = new ArrayList<>();

	/**
	 * Per filter site, rows tested and rows accepted; the close telemetry reports their difference
	 * as rejections.
	 */
	private long[] rfTest, rfAccept;

	// Factorized top-level emission: candidate rows considered/rejected.
	private long factorCandidates, factorRejected;

	/**
	 * Membership filters that carry a SIP domain, counted in sipTest and sipReject on top of the
	 * general filter counters.
	 */
	private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
	private long[] sipTest;
	private long[] sipReject;
	/**
	 * Domain enumerations flagged as SIP-driven; sipDriven counts the keys each one produced.
	 */
	private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
	private long[] sipDriven;
	/**
	 * Adjacency key enumerations flagged as SIP-driven; implicitSipDriven counts keys each one
	 * produced.
	 */
	private final List<LmdbNativeKernelIr.EnumerateAdjKeys> implicitSipDrivenSites = new ArrayList<>();
	private long[] implicitSipDriven;
	/**
	 * SipDomainProbe and SipKeyProbe nodes; sipBatchTests counts keys probed and sipBatchRejects
	 * the keys that found no run.
	 */
	private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();
    private long[] sipBatchTests;
	private long[] sipBatchRejects;

	/**
	 * Set by close and cleared by bind; fillOpen returns 0 while it is set.
	 */
	private boolean closed;

	// Demand-driven row transport.
	private PullPipeline pullRows;
	/**
	 * Rows accepted by prepareEmitRow in pull mode, rows later skipped by the offset included;
	 * compared with emitCutoffCap.
	 */
	private long pullAccepted;
	/**
	 * Set once the pull pipeline is exhausted or cut off, after which fillPull returns 0.
	 */
	private boolean pullDone;

	/**
	 * Next LeftGroup id handed out by buildLeftGroup; reset to zero by every bind.
	 */
	private int nextLeftGroupId;

	private LmdbNativeKernelInterpreter(LmdbNativeKernelIr.Kernel kernel) {
		// Only IR-derived settings are fixed here; nothing touches a context until bind.
		this.kernel = kernel;
		this.factorCountFold = LmdbNativeKernelIr.foldFactorCounts(kernel);
		this.aggregate = kernel.terminal instanceof LmdbNativeKernelIr.Aggregate
				? (LmdbNativeKernelIr.Aggregate) kernel.terminal : null;
		this.emit = kernel.terminal instanceof LmdbNativeKernelIr.Emit
				? (LmdbNativeKernelIr.Emit) kernel.terminal : null;
		// Row width comes from the kernel, so it stays the same for every execution of this
		// instance.
		this.stride = kernel.stride();
		// Telemetry is all or nothing: only FULL mode registers sites and counts tests, rejections
		// and driven keys.
		this.telemetry = kernel.telemetryMode == LmdbNativeKernelIr.Kernel.TelemetryMode.FULL;
	}

	private void poll() {
		// Checks cancellation on every 1024th call, when the ten low bits of the incremented tick
		// wrap to zero, so the per-row cost is an increment and a mask.
		if ((++pollTick & 1023) == 0) {
			KernelRuntime.checkCancelled(cancel);
		}
	}

	@Override
	public KernelWorkCounters workCounters() {
		// The same counter object is returned for the instance's lifetime; ops add bind,
		// value-filter and projection work to it.
		return workCounters;
	}

	/**
	 * Binding an instance that is already bound closes the previous execution first, releasing its
	 * cursors and memory; a failure during setup closes the instance and rethrows the original
	 * problem.
	 */
	@Override
	public void bind(KernelContext context) {
		if (this.context != null || aggregateMemory != null) {
			close();
		}
		// Cleared so the new execution's resources will be released by a later close.
		closed = false;
		try {
			bindOpen(context);
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeAfterFailure(this, failure);
			throw failure;
		}
	}

	private void bindOpen(KernelContext context) {
		// Resets every per-execution counter and flag before building, so a rebound instance
		// starts with no rows, no accepted prefixes and a fresh poll tick.
		this.context = context;
		// The memory handle is tied to this context's group ledger and closed at close.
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

		// Every column starts unbound; columns no stage writes keep -1 for filters and emitted
		// rows.
		v = new long[kernel.columnCount];
		Arrays.fill(v, -1L);
		rowScratch = new long[stride];

		// For bounded groups the sink key is the aggregate's group columns, or all emit columns
		// for a distinct row stream, and output i is flagged distinct when its kind is 2; if
		// tryCreate returns null the hashed or retained paths are used instead.
		if (kernel.boundedGroups) {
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
			if (groupSink != null) {
				boundedGroupInput = new long[width];
				boundedCountInput = new long[distinct.length];
			}
		}

		// Unordered resumable row streams are produced lazily, on demand.
		boolean demandDriven = emit != null && emit.mods.orderKeys == null && kernel.resumable
				&& pullSupported(kernel.pipeline);
		// Aggregate rows retained in out are charged to the memory ledger only when nothing else
		// holds them: not streaming, no group sink, no bounded ORDER BY sink and no pull mode.
		chargeAggregateOutput = aggregate != null && !streamingGroups() && groupSink == null && !kernel.boundedOrder
				&& !demandDriven;
		// Default retained buffer holds 64 rows, or 64 longs when stride is 0; stride 3 gives 192
		// longs. It is empty when rows go to the ordered sink, the group sink or the pull
		// pipeline.
		int outputCapacity = !kernel.boundedOrder && !demandDriven && groupSink == null
				? Math.max(stride * 64, 64) : 0;
		// Charged aggregate output instead starts at the capacity KernelRuntime chooses for this
		// stride, reserved before the array is allocated.
		if (chargeAggregateOutput) {
			outputCapacity = KernelRuntime.aggregateOutputCapacity(stride);
			reserveAggregateArray(outputCapacity, Long.BYTES);
		}
		out = new long[outputCapacity];
		// Bounded ORDER BY collects rows into a sink that applies offset and limit itself; value
		// ordering passes the hooks, id ordering passes null.
		if (kernel.boundedOrder) {
			LmdbNativeKernelIr.OutputMods m = kernel.terminal.mods;
			orderedRows = new KernelOrderSink(stride, m.orderKeys, m.descending,
					m.valueOrder ? hooks : null, cancel, m.offset, m.limit);
		}

		// Slot arrays sized from the kernel's declared plan and scan counts; the buffers inside
		// them are allocated lazily.
		planCursors = new KernelPlan.Cursor[kernel.requirements.plans];
		scanBuffers = new long[kernel.requirements.scans][];
		planBuffers = new long[kernel.requirements.plans][];
		allocateHashTables();

		// Static count of LeftGroup nodes at every nesting depth.
		int leftGroups = countLeftGroups(kernel.pipeline);
		nextLeftGroupId = 0;

		// Pull mode compiles PullStages. Push mode compiles an op tree whose terminal either folds
		// aggregates or emits rows; it uses the aggregate projection program when the kernel has
		// one and either it is not weighted-numeric or the hooks support weighted numeric
		// aggregates.
		if (demandDriven) {
			pullRows = new PullPipeline(kernel.pipeline);
		} else {
			root = kernel.aggregateProjections != null && (!kernel.aggregateProjections.weightedNumeric
					|| hooks.supportsWeightedNumericAggregates())
					? buildAggregateProjections()
					: build(kernel.pipeline, 0,
							aggregate != null ? this::updateTerminal : this::emitRowTerminal, false);
		}
		// Sized after building because build assigns one id per compiled LeftGroup, which can
		// exceed the static count when a pipeline is compiled more than once; the larger value is
		// used.
		leftGroupFlags = new boolean[Math.max(leftGroups, nextLeftGroupId)];

		// Telemetry arrays are sized only now because compiling the nodes is what registers the
		// sites they index.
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

		// Telemetry reads the sites registered during building, so it runs last.
		fireBindTelemetry();
	}

	private void allocateEmitState() {
		// A group sink handles distinct rows itself, so no dedup state is needed.
		if (groupSink != null) {
			return;
		}
		// For DISTINCT, the first alignedCount emit columns form a prefix compared with the
		// previous row's, and only the remaining columns go into dedup, which is cleared whenever
		// the prefix changes.
		if (emit.distinct) {
			int sz = emit.cols.length - emit.alignedCount;
			if (sz > 0) {
				// With semantic keys the key hooks compare terms; otherwise keyHooks is passed
				// only when it is a different object from hooks, and null when they are the same.
				dedup = new KernelRuntime.RowSet(sz, 16,
						kernel.requirements.semanticKeys ? keyHooks
								: keyHooks == hooks ? null : keyHooks,
						null, KernelRuntime.cancellationPoll(cancel));
			}
			// The aligned prefix needs a copy of the previous row's prefix to detect runs.
			if (emit.alignedCount > 0) {
				dal = new long[emit.alignedCount];
				dseen = false;
			}
		}
		// Set only when the limit is final at emit (no ORDER BY).
		LmdbNativeKernelIr.OutputMods em = emit.mods;
		// With limit 10 and offset 5 emission can stop after 15 accepted rows; with ORDER BY the
		// cap stays -1 because every row must be seen before sorting.
		emitCutoffCap = em.limit >= 0 && em.orderKeys == null
				? NativeSliceMath.limitPlusOffset(em.limit, em.offset) : -1L;
	}

	// Closes the instance when a failure unwinds it.
	@Override
	public int fill(long[] rowBuffer, int maxRows) {
		// A non-positive request returns 0 before any work, so it cannot start the first run of
		// the tree.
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
		// A closed instance yields nothing rather than failing.
		if (closed) {
			return 0;
		}
		// Multiplies as long so the check cannot wrap: 2^30 rows of stride 4 would overflow int
		// arithmetic and pass a tiny buffer.
		if ((long) maxRows * stride > rowBuffer.length) {
			throw new IllegalArgumentException("row buffer too small");
		}
		// LIMIT 0 returns nothing and never runs the pipeline.
		if (kernel.terminal.mods.limit == 0) {
			return 0;
		}
		// Pull mode produces rows lazily per call instead of running everything first.
		if (pullRows != null) {
			return fillPull(rowBuffer, maxRows);
		}
		// The first fill runs the whole push tree and then flush, which closes aggregation and
		// applies sorting, offset and limit; later fills only copy.
		if (!ran) {
			ran = true;
			root.run();
			flush();
		}
		// Sinks own their output after flush, so rows are drained from them rather than from out.
		if (groupSink != null) {
			return groupSink.fill(rowBuffer, maxRows);
		}
		if (orderedRows != null) {
			return orderedRows.fill(rowBuffer, maxRows);
		}
		// Copies the next batch of retained rows and advances outPos; 0 means the rows are
		// drained.
		int remaining = outCount - outPos;
		int rows = Math.min(remaining, maxRows);
		if (rows <= 0) {
			return 0;
		}
		System.arraycopy(out, outPos * stride, rowBuffer, 0, rows * stride);
		outPos += rows;
		return rows;
	}

	@Override
	public void close() {
		// Closing is idempotent. Each resource is closed even when an earlier one fails: the first
		// failure is kept, later ones are attached as suppressed, and it is rethrown only after
		// every reference has been dropped.
		if (closed) {
			return;
		}
		closed = true;
		// The group sink goes first, before telemetry is published.
		Throwable failure = KernelRuntime.closeResource(groupSink, null);
		groupSink = null;
		try {
			// Telemetry reads the counter arrays and site lists, so it must run before they are
			// nulled and cleared below.
			fireCloseTelemetry();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else {
				failure.addSuppressed(problem);
			}
		}
		// Closing the pull pipeline closes every stage's cursor, innermost first.
		if (pullRows != null) {
			failure = KernelRuntime.closeResource(pullRows, failure);
			pullRows = null;
		}
		// Each program releases its active cursor and its reusable owner.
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
		// A slot is non-null only while an enumeration is mid-run, so this closes cursors left
		// open by an unwinding failure; clearing the slot avoids a second close.
		for (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot : activeKeyCursors) {
			failure = KernelRuntime.closeResource(slot[0], failure);
			slot[0] = null;
		}
		// Closes the cursor open on each plan index and the context's plan itself, if a context is
		// still bound.
		if (planCursors != null) {
			for (int i = 0; i < planCursors.length; i++) {
				failure = KernelRuntime.closeResource(planCursors[i], failure);
				planCursors[i] = null;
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
		// Distinct sets hold memory charged to the aggregate ledger, so each one is closed.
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
		// Bytes still reserved for aggregate arrays are released before the memory handle itself
		// is closed.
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
		// Dropping every reference lets a later bind rebuild all state from a new context.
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
		// Site lists are cleared so the next bind registers its sites from scratch with fresh
		// indices.
		filterSites.clear();
		sipFilterSites.clear();
		sipDrivenSites.clear();
		implicitSipDrivenSites.clear();
		sipBatchProbeSites.clear();
		// Rethrows the first collected failure, if there was one.
		KernelRuntime.rethrowCloseFailure(failure);
	}

	// =========================================================================
	// Operation tree
	// =========================================================================

	private interface Op {
		/**
		 * @return true if the caller should stop producing
		 */
		boolean run();
	}

	// ---------------- pull pipeline ----------------

	/**
	 * Whether the whole body can run pull-driven. Union, left-group and lexical-frame branches are checked
	 * recursively; wildcard and predicate enumerations qualify only with payload demand.
	 */
	private static boolean pullSupported(final List<LmdbNativeKernelIr.Node> nodes) {
		// Decides whether the body can be compiled into pull stages: containers recurse, the
		// listed kinds have a pull stage or a one-shot scalar wrapper, and predicate and wildcard
		// enumerations qualify only with PAYLOAD demand; anything else returns false. Exists and
		// HashBuild pass without recursion because their pipelines run whole inside a scalar
		// stage.
		for (final LmdbNativeKernelIr.Node n : nodes) {
			if (n instanceof LmdbNativeKernelIr.Union union) {
				for (final List<LmdbNativeKernelIr.Node> branch : union.branches) {
					if (!pullSupported(branch)) {
						return false;
					}
				}
			} else if (n instanceof LmdbNativeKernelIr.LeftGroup lg) {
				if (!pullSupported(lg.arm)) {
					return false;
				}
			} else if (n instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lf) {
				if (!pullSupported(lf.left) || !pullSupported(lf.right)) {
					return false;
				}
			} else if (!(n instanceof LmdbNativeKernelIr.Exists) && !(n instanceof LmdbNativeKernelIr.HashBuild)

					&& !(n instanceof LmdbNativeKernelIr.PlanRows)

					&& !(n instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection)

					&& !(n instanceof LmdbNativeKernelIr.EnumerateTerms)

					&& !(n instanceof LmdbNativeKernelIr.PathExpand)

					&& !(n instanceof LmdbNativeKernelIr.Intersect)

					&& !(n instanceof LmdbNativeKernelIr.ProbeVariable)

					&& !(n instanceof LmdbNativeKernelIr.LeftProbe)

					&& !(n instanceof LmdbNativeKernelIr.EnumerateDomain)

					&& !(n instanceof LmdbNativeKernelIr.Probe) && !(n instanceof LmdbNativeKernelIr.EnumerateAdjKeys)

					&& !(n instanceof LmdbNativeKernelIr.ScanQuad) && !(n instanceof LmdbNativeKernelIr.HashProbe)

					&& !(n instanceof LmdbNativeKernelIr.ProbeClose)

					&& !(n instanceof LmdbNativeKernelIr.SipDomainProbe)
					&& !(n instanceof LmdbNativeKernelIr.SipKeyProbe)

					&& !(n instanceof LmdbNativeKernelIr.EnumerateEntry)
					&& !(n instanceof LmdbNativeKernelIr.BindAlias)
					&& !(n instanceof LmdbNativeKernelIr.BindHook)
					&& !(n instanceof LmdbNativeKernelIr.FilterCompareId)

					&& !(n instanceof LmdbNativeKernelIr.FilterEntryCompatible)

					&& !(n instanceof LmdbNativeKernelIr.FilterInConstants) &&

					!(n instanceof LmdbNativeKernelIr.FilterRangeUnsigned) &&
					!(n instanceof LmdbNativeKernelIr.FilterDateCompare) &&
					!(n instanceof LmdbNativeKernelIr.FilterFragmentCompare) &&
					!(n instanceof LmdbNativeKernelIr.FilterValue) && !(n instanceof LmdbNativeKernelIr.FilterResidual)) {
				// Only node kinds missing from the list above reach this point.
				if (n instanceof LmdbNativeKernelIr.EnumeratePredicates predicates) {
					if (predicates.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
				} else if (n instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard) {
					if (wildcard.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
				} else if (n instanceof LmdbNativeKernelIr.SipDomainWildcard wildcard) {
					if (wildcard.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
				} else if (n instanceof LmdbNativeKernelIr.SipKeyWildcard wildcard) {
					if (wildcard.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
				} else {
					// Any other kind has no pull stage, so the body cannot be pull-driven.
					return false;
				}
			}
		}
		// An empty list is pull-able.
		return true;
	}

	/**
	 * Fills {@code target} with up to {@code maximum} pulled rows, applying the offset, the emit cutoff cap and
	 * cancellation.
	 */
	private int fillPull(final long[] target, final int maximum) {
		// Once the pipeline has ended every later call returns 0.
		if (pullDone) {
			return 0;
		}
		// LIMIT 0 closes the stages at once and returns nothing.
		if (emit.mods.limit == 0L) {
			pullDone = true;
			pullRows.close();
			return 0;
		}
		// One cancellation check per fill call; the stages themselves poll per row.
		KernelRuntime.checkCancelled(cancel);
		int count = 0;
		while (count < maximum) {
			// The cap counts rows accepted before the offset: offset 2 with limit 3 gives a cap of
			// 5, rows at positions 0 and 1 are skipped, positions 2 to 4 are returned, and the
			// pipeline is then closed.
			if (emitCutoffCap >= 0L && pullAccepted >= emitCutoffCap) {
				pullDone = true;
				pullRows.close();
				break;
			}
			if (!pullRows.next()) {
				pullDone = true;
				pullRows.close();
				break;
			}
			// Rows dropped by DISTINCT, or taken by a group sink, do not advance the position.
			if (!prepareEmitRow()) {
				continue;
			}
			// The offset is applied after DISTINCT, so the rows it skips are distinct rows.
			final long position = pullAccepted++;
			if (position < emit.mods.offset) {
				continue;
			}
			// rowScratch holds the emitted columns that prepareEmitRow gathered, copied into
			// output slot count.
			System.arraycopy(rowScratch, 0, target, count * stride, stride);
			count++;
		}
		return count;
	}

	/**
	 * One stage of a pull pipeline. It saves the binding columns when opened and restores them before each advance
	 * and when closed.
	 */
	private abstract class PullStage {
		/**
		 * Snapshot of v taken when the stage opens for the current parent row.
		 */
		final long[] saved = new long[kernel.columnCount];
		boolean active;

		final void open() {
			// Snapshot first, so reset reads the parent's bindings and every later restore undoes
			// what this stage and deeper ones wrote.
			System.arraycopy(v, 0, saved, 0, v.length);
			active = true;
			reset();
		}

		final boolean next() {
			// Restoring before every advance keeps columns bound by deeper stages or by the
			// previous advance from leaking into the next candidate row.
			System.arraycopy(saved, 0, v, 0, v.length);
			poll();
			return advance();
		}

		final void close() {
			// A second close does nothing, and the snapshot is restored even if release throws.
			if (!active) {
				return;
			}
			active = false;
			try {
				release();
			} finally {
				System.arraycopy(saved, 0, v, 0, v.length);
			}
		}

		void reset() {
		}

		abstract boolean advance();

		void release() {
		}

	}

	private final class PullPipeline implements AutoCloseable {

		/**
		 * Stages in pipeline order; stage d is opened under the row built by stages 0 to d-1, like
		 * nested loops.
		 */
		final PullStage[] stages;
		int depth;
		boolean output;
		boolean done;

		/**
		 * Consecutive nodes covered by a producer schedule collapse into one projection stage
		 * whose fallback is an ordinary pipeline over the same node range; every other node gets a
		 * stage of its own.
		 */
		PullPipeline(final List<LmdbNativeKernelIr.Node> nodes) {
			final List<PullStage> compiled = new ArrayList<>();
			int i = 0;
			while (i < nodes.size()) {
				final LmdbNativeProducerSchedule schedule = kernel.producerSchedules.get(nodes, nodes.get(i));
				if (schedule == null) {
					compiled.add(pullStage(nodes.get(i++)));
				} else {
					compiled.add(pullProjection(schedule, List.copyOf(nodes.subList(i, schedule.nextIndex))));
					i = schedule.nextIndex;
				}
			}
			this.stages = compiled.toArray(PullStage[]::new);
		}

		void reset() {
			// Prepares for a new parent row; stages reopen lazily in next because each one checks
			// its active flag.
			depth = 0;
			output = false;
			done = false;
		}

		/** Drive to the next complete row. */
		boolean next() {
			// With stages A and B: A opens and advances (depth 1), B opens and advances (depth 2)
			// and a row is returned; the next call drops to depth 1 and advances B again; when B
			// runs out it closes, restoring v, A advances, and B reopens under A's new binding.
			if (done) {
				return false;
			}
			// After a returned row depth equals stages.length, so stepping back one resumes the
			// innermost stage.
			if (output) {
				// Resume the deepest stage that produced the previous row.
				output = false;
				depth--;
			}
			while (depth >= 0) {
				if (depth == stages.length) {
					output = true;
					return true;
				}
				final PullStage stage = stages[depth];
				if (!stage.active) {
					stage.open();
				}
				if (stage.next()) {
					depth++;
				} else {
					// Closing the exhausted stage restores its snapshot before control returns to
					// the stage above it.
					stage.close();
					depth--;
				}
			}
			// Depth below zero means the first stage is exhausted, so the pipeline has no more
			// rows.
			done = true;
			return false;
		}

		@Override
		public void close() {
			// Marking done first makes later next calls return false even if a stage close throws.
			done = true;
			// Every stage is closed even if a peer throws; the first failure is rethrown
			// with later ones suppressed.
			Throwable failure = null;
			for (int i = stages.length - 1; i >= 0; i--) {
				try {
					stages[i].close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (problem != failure) {
						failure.addSuppressed(problem);
					}
				}
			}
			KernelRuntime.rethrowCloseFailure(failure);
		}

	}

	/**
	 * Each time the stage opens, the projection program tries to open a cursor; if it cannot, the
	 * stage runs the ordinary node chain as a nested pull pipeline instead, and release closes
	 * whichever one was used.
	 */
	private PullStage pullProjection(final LmdbNativeProducerSchedule schedule,
			final List<LmdbNativeKernelIr.Node> ordinary) {
		final ProjectionProgram program = new ProjectionProgram(schedule);
		final PullPipeline fallback = new PullPipeline(ordinary);
		return new PullStage() {

			boolean ordinaryActive;

			@Override
			void reset() {
				// A null cursor means no activation was possible, for instance when no owner could
				// be opened.
				ordinaryActive = program.open() == null;
				if (ordinaryActive) {
					fallback.reset();
				}
			}

			@Override
			boolean advance() {
				// The projection cursor binds columns through the enter callbacks, so advancing it
				// is enough to produce the next row.
				return ordinaryActive ? fallback.next() : program.cursor.advance();
			}

			@Override
			void release() {
				if (ordinaryActive) {
					fallback.close();
				} else if (program.cursor != null) {
					program.closeCursor();
				}
			}
		};
	}

	/**
	 * Callback program behind a KernelProjectionCursor: open picks a physical source for the
	 * scheduled producer, enter binds one level's column and runs that level's filters, restore
	 * re-establishes saved columns, and acceptsPage lets page-level term-kind proofs reject whole
	 * adjacency pages.
	 */
	private final class ProjectionProgram implements KernelProjectionCursor.Program {
		final LmdbNativeProducerSchedule schedule;
		/**
		 * Five levels: enter binds the predicate at level 1, the root at 2, the neighbour at 3 and
		 * the context at 4, while level 0 holds the inputs captured by open.
		 */
		final Op[] entry = new Op[5];
		/**
		 * Per level, the values of that level's saved columns as they stood after its program last
		 * accepted.
		 */
		final long[][] saved = new long[5][];
		/**
		 * Readers for page-proved FilterValue nodes: pageReaders answer from the page header's
		 * term-kind masks, idReaders from the ids bound in v.
		 */
		final Map<LmdbNativeKernelIr.FilterValue, IntUnaryOperator> pageReaders = new IdentityHashMap<>();
		final Map<LmdbNativeKernelIr.FilterValue, IntUnaryOperator> idReaders = new IdentityHashMap<>();
		/**
		 * Outcome masks computed by acceptsPage for the current page and consulted by
		 * testFilterCondition for rows on that page.
		 */
		final Map<LmdbNativeKernelIr.FilterValue, Integer> pageFacts = new IdentityHashMap<>();
		/**
		 * Page under evaluation, set only while acceptsPage runs; pageArgumentMask reads it.
		 */
		NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor proofPage;
		KernelProjectionCursor cursor;
		KernelProjectionCursor.Owner owner;

		ProjectionProgram(final LmdbNativeProducerSchedule schedule) {
			this.schedule = schedule;
			// Level ops are compiled in boolean mode with a terminal returning true, so running
			// one returns true exactly when its filters accept the current binding.
			for (int level = 0; level < entry.length; level++) {
				entry[level] = build(schedule.programs.get(level), 0, () -> true, true);
				saved[level] = new long[schedule.savedColumns[level].length];
				for (final LmdbNativeKernelIr.Node node : schedule.programs.get(level)) {
					if (node instanceof LmdbNativeKernelIr.FilterValue filter && filter.pageProof != null) {
						pageReaders.put(filter,
								argument -> pageArgumentMask(filter.args[argument]));
						idReaders.put(filter, argument -> idArgumentMask(filter.args[argument]));
					}
				}
			}
			// Self-registration lets close release this program's cursor and owner.
			projectionPrograms.add(this);
		}

		private void clearPageFacts() {
			if (!pageFacts.isEmpty()) {
				pageFacts.clear();
			}
		}

		KernelProjectionCursor open() {
			// Facts from an earlier page are stale once a new cursor opens.
			clearPageFacts();
			final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			final int[] inputs = schedule.savedColumns[0];
			// Level-0 saved values come from the parent's binding of the schedule's input columns.
			for (int index = 0; index < inputs.length; index++) {
				saved[0][index] = v[inputs[index]];
			}
			// Reusable sources share one owner across opens; it is created on first use and kept
			// until close.
			if (reusableSource()) {
				if (owner == null) {
					owner = KernelProjectionCursor.Owner.open(context.groupMemoryLedger(),
							schedule.retainedColumns());
					// No owner means the schedule cannot run here, and the caller falls back to
					// the ordinary chain.
					if (owner == null) {
						return null;
					}
				}
				// contextMatch is read now, so the cursor filters contexts against the value bound
				// when it opens; -1 when there is no match operand.
				cursor = owner.activate(source(owner), this, schedule.outputMask, schedule.programMask(),
						layout.deliveryGrain(), layout.neighborCol() < 0, schedule.contextObserved,
						layout.contextMatch() != null,
						layout.contextMatch() == null ? -1L : read(layout.contextMatch()),
						layout.excludeDefault(), cancel);
			} else {
				cursor = KernelProjectionCursor.open(source(), this, schedule.outputMask, schedule.programMask(),
						layout.deliveryGrain(), layout.neighborCol() < 0, schedule.contextObserved,
						layout.contextMatch() != null,
						layout.contextMatch() == null ? -1L : read(layout.contextMatch()),
						layout.excludeDefault(), cancel, context.groupMemoryLedger(), schedule.retainedColumns());
			}
			return cursor;
		}

		void closeCursor() {
			// Clears the field before closing so a failing close is not retried, and records the
			// projection's work even when closing throws.
			final KernelProjectionCursor owned = cursor;
			cursor = null;
			if (owned != null) {
				try {
					owned.closeActivation();
				} finally {
					workCounters.addProjection(owned);
				}
			}
		}

		void close() {
			Throwable failure = null;
			// The owner is closed even when closing the cursor fails; the cursor's failure stays
			// the primary one.
			try {
				closeCursor();
			} catch (final Throwable problem) {
				failure = problem;
			}
			final KernelProjectionCursor.Owner owned = owner;
			owner = null;
			failure = KernelRuntime.closeResource(owned, failure);
			KernelRuntime.rethrowCloseFailure(failure);
		}

		private KernelProjectionCursor.Source source() {
			return source(null);
		}

		private boolean reusableSource() {
			// Sources with a reusable form: probes whose bound cursor exists, variable probes and
			// predicate enumerations.
			return (schedule.producer instanceof LmdbNativeKernelIr.Probe probe
					&& boundCursorSites.containsKey(probe)) || schedule.producer instanceof LmdbNativeKernelIr.ProbeVariable
					|| schedule.producer instanceof LmdbNativeKernelIr.EnumeratePredicates;
		}

		private KernelProjectionCursor.Source source(final KernelProjectionCursor.Owner reusableOwner) {
			// Maps the producer to a physical source; with an owner, probe, dynamic and predicate
			// sources are made through it, otherwise standalone. Key and predicate operands are
			// read from the current binding at call time.
			final LmdbNativeKernelIr.Node producer = schedule.producer;
			if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
				return keys.wildcard
						? KernelProjectionCursor.wildcardKeys(context.wildcardAdjacencies[keys.adjacency],
								read(keys.runtimePredicate))
						: KernelProjectionCursor.fixed(context.adjacencies[keys.adjacency]);
			}
			if (producer instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard) {
				return KernelProjectionCursor.wildcard(context.wildcardAdjacencies[wildcard.view]);
			}
			if (producer instanceof LmdbNativeKernelIr.Probe probe) {
				final NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor bound = boundCursorSites.get(probe);
				return reusableOwner != null && bound != null
						? KernelProjectionCursor.probe(reusableOwner, bound,
								read(probe.key))
						: KernelProjectionCursor.probe(context.adjacencies[probe.adjacency],
								read(probe.key));
			}
			if (producer instanceof LmdbNativeKernelIr.ProbeVariable probe) {
				return reusableOwner != null
						? KernelProjectionCursor.dynamic(reusableOwner,
								context.dynamicAdjacencies[probe.view], read(probe.key),
								read(probe.predicate))
						: KernelProjectionCursor.dynamic(context.dynamicAdjacencies[probe.view],
								read(probe.key), read(probe.predicate));
			}
			if (producer instanceof LmdbNativeKernelIr.EnumeratePredicates predicates) {
				if (predicates.wildcard) {
					return reusableOwner != null
							? KernelProjectionCursor.predicates(reusableOwner,
									context.wildcardAdjacencies[predicates.view], read(predicates.key))
							: KernelProjectionCursor.predicates(context.wildcardAdjacencies[predicates.view],
									read(predicates.key));
				}
				return reusableOwner != null
						? KernelProjectionCursor.predicates(reusableOwner,
								context.nodePredicates[predicates.view], read(predicates.key))
						: KernelProjectionCursor.predicates(context.nodePredicates[predicates.view],
								read(predicates.key));
			}
			// Any other producer kind cannot back a schedule.
			throw new IllegalStateException("scheduled producer has no physical source");
		}

		@Override
		public boolean enter(final int level, final long predicate, final KernelAdjacencyCursor physical) {
			// Binds the level's physical column, runs the level program and, on acceptance,
			// snapshots the level's saved columns; false tells the cursor to skip this position.
			final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			switch (level) {
			case 1:
				// A new predicate invalidates facts computed for the previous predicate's pages.
				clearPageFacts();
				if (layout.predicateCol() >= 0) {
					v[layout.predicateCol()] = predicate;
				}
				break;
			case 2:
				if (layout.rootCol() >= 0) {
					v[layout.rootCol()] = physical.rootId();
				}
				break;
			case 3:
				if (layout.neighborCol() >= 0) {
					v[layout.neighborCol()] = physical.neighborId();
				}
				break;
			case 4:
				if (layout.contextCol() >= 0) {
					v[layout.contextCol()] = physical.contextId();
				}
				break;
			default:
				break;
			}
			// activeProjection is put back even if the level op throws, so nested programs see
			// their caller's program again.
			final ProjectionProgram previous = activeProjection;
			activeProjection = this;
			try {
				if (!entry[level].run()) {
					return false;
				}
			} finally {
				activeProjection = previous;
			}
			final int[] columns = schedule.savedColumns[level];
			for (int index = 0; index < columns.length; index++) {
				saved[level][index] = v[columns[index]];
			}
			return true;
		}

		@Override
		public void restore(final int level) {
			for (int g = 0; g <= level; g++) { // restore the saved columns of every level up to this one
				final int[] columns = schedule.savedColumns[g];
				for (int index = 0; index < columns.length; index++) {
					v[columns[index]] = saved[g][index];
				}
			}
		}

		@Override
		public boolean acceptsPage(final long predicate,
				final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page) {
			// Re-establishes levels 0 and 1 with the page's predicate, then evaluates each page
			// proof from the page header; each outcome mask is cached in pageFacts for filters run
			// later on rows of this page.
			restore(1);
			if (schedule.layout.predicateCol() >= 0) {
				v[schedule.layout.predicateCol()] = predicate;
			}
			clearPageFacts();
			proofPage = page;
			try {
				for (final Map.Entry<LmdbNativeKernelIr.FilterValue, IntUnaryOperator> proof : pageReaders.entrySet()) {
					final int outcomes = proof.getKey().pageProof.evaluate(proof.getValue());
					pageFacts.put(proof.getKey(), outcomes);
					// The page is rejected once a proof clears bit 0.
					if ((outcomes & 1) == 0) {
						return false;
					}
				}
				return true;
			} finally {
				// proofPage is valid only during evaluation, so the readers cannot see a page that
				// is no longer current.
				proofPage = null;
			}
		}

		private int pageArgumentMask(final LmdbNativeKernelIr.Operand argument) {
			// Non-column operands return 63, as do columns not mapped by the layout, and a context
			// column when the page has no common context.
			if (argument.kind != 2) {
				return 63;
			}
			final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			// Root and neighbour columns are answered from the page header masks for the row and
			// neighbour columns.
			if (argument.index == layout.rootCol()) {
				return proofPage.headerTermKindMask(
						NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn.ROW);
			}
			if (argument.index == layout.neighborCol()) {
				return proofPage.headerTermKindMask(
						NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn.NEIGHBOR);
			}
			if (argument.index == layout.contextCol()) {
				return proofPage.hasCommonContext() ? KernelTermKindProof.maskForId(proofPage.commonContext())
						: 63;
			}
			// The predicate is already bound by acceptsPage, so its mask comes from the id itself.
			if (argument.index == layout.predicateCol()) {
				return KernelTermKindProof.maskForId(read(argument));
			}
			return 63;
		}

		private int idArgumentMask(final LmdbNativeKernelIr.Operand argument) {
			// Only the four layout columns are answered from their bound id; any other operand
			// returns 63.
			if (argument.kind == 2) {
				final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
				if (argument.index == layout.rootCol() || argument.index == layout.neighborCol()
						|| argument.index == layout.predicateCol() || argument.index == layout.contextCol()) {
					return KernelTermKindProof.maskForId(read(argument));
				}
			}
			return 63;
		}
	}

	private PullStage pullStage(final LmdbNativeKernelIr.Node node) {
		// A PlanRows stage sets the plan inputs from the parent row, opens a cursor and pulls
		// exactly one row per advance.
		if (node instanceof final LmdbNativeKernelIr.PlanRows plan) {
			return new PullStage() {

				// At least one slot even for a plan with no output columns, since fill needs a
				// buffer.
				final long[] values = new long[Math.max(1, plan.outCols.length)];
				KernelPlan.Cursor cursor;

				@Override
				void reset() {
					final KernelPlan owner = context.plans[plan.plan];
					for (int i = 0; i < plan.inputs.length; i++) {
						owner.setInput(i, read(plan.inputs[i]));
					}
					cursor = owner.open();
				}

				@Override
				boolean advance() {
					KernelRuntime.checkCancelled(cancel);
					// Demanding one row at a time lets the stage stop anywhere without buffering
					// rows.
					final int count = cursor.fill(values, 1);
					if (count == 0) {
						return false;
					}
					// A cursor returning more rows than requested breaks the one-row contract.
					if (count != 1) {
						throw new IllegalStateException("plan cursor exceeded row demand");
					}
					for (int i = 0; i < plan.outCols.length; i++) {
						v[plan.outCols[i]] = values[i];
					}
					return true;
				}

				@Override
				void release() {
					final KernelPlan.Cursor owned = cursor;
					cursor = null;
					KernelRuntime.closePlanCursor(owned, null);
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.EnumerateNodeDomainIntersection domainIntersection) {
			// Expansion stages get a fresh cursor from the factory for every parent row.
			return expansionStage(
					() -> new KernelExpansionCursors.Domains(
							context.nodeDomainIntersections[domainIntersection.view],
							cancel),
					domainIntersection.col);
		}
		if (node instanceof final LmdbNativeKernelIr.EnumerateTerms terms) {
			return expansionStage(
					() -> new KernelExpansionCursors.Terms(context.scanner, terms.scan, cancel),
					terms.col);
		}
		if (node instanceof final LmdbNativeKernelIr.PathExpand path) {
			return expansionStage(
					() -> {
						// Path contexts and the source are read from the parent row when the
						// cursor is created.
						final long[] contexts = new long[path.contexts.length];
						for (int j = 0; j < contexts.length; j++) {
							contexts[j] = read(path.contexts[j]);
						}
						return new KernelExpansionCursors.Path(
								context.adjacencies[path.adjacency],
								read(path.source),
								path.minHops,
								contexts,
								cancel);
					},
					path.dstCol);
		}
		if (node instanceof final LmdbNativeKernelIr.Intersect intersect) {
			return expansionStage(
					() -> {
						// Each view's key is read from the parent row when the intersection cursor
						// is created.
						final NativeLmdbQuerySource.NativeAdjacency[] views = new NativeLmdbQuerySource.NativeAdjacency[intersect.adjacencies.length];
						final long[] keyValues = new long[views.length];
						for (int j = 0; j < views.length; j++) {
							views[j] = context.adjacencies[intersect.adjacencies[j]];
							keyValues[j] = read(intersect.keys[j]);
						}
						return new KernelExpansionCursors.Intersection(views, keyValues, cancel);
					},
					intersect.valueCol);
		}
		if (node instanceof final LmdbNativeKernelIr.ProbeVariable probe) {
			// The dynamic view is looked up once when the stage is built; reset resolves the run
			// for each parent row.
			final NativeLmdbQuerySource.DynamicAdjacency view = context.dynamicAdjacencies[probe.view];
			return new PullStage() {

				long handle;
				long position;
				long end;

				@Override
				void reset() {
					end = 0L;
					position = 0L;
					final long key = read(probe.key);
					final long predicate = read(probe.predicate);
					// An unbound key or predicate leaves end at 0, so the stage yields no rows.
					if (key == -1L || predicate == -1L) {
						return;
					}
					handle = view.runFor(key, predicate);
					// -2 is the refusal result; positive handles are runs, and any other value
					// means no run and leaves end at 0.
					if (handle == -2L) {
						throw new IllegalStateException(
								"dynamic adjacency refused a runtime predicate after kernel bind");
					}
					if (handle > 0L) {
						end = view.size(handle);
					}
				}

				@Override
				boolean advance() {
					while (position < end) {
						poll();
						final long at = position++;
						if (probe.ctxActive()) {
							final long ctx = KernelRuntime.contextInSpan(view, handle, at, contextSpan);
							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									// When the rejected position belongs to a span sharing one
									// context, the whole span is skipped; Math.max keeps position
									// from moving backwards.
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (probe.ctxCol >= 0) {
								v[probe.ctxCol] = ctx;
							}
						}
						v[probe.valueCol] = probe.ctxActive()
								? view.neighborInContextSpan(handle, at)
								: view.neighborAt(handle, at);
						return true;
					}
					return false;
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.LeftProbe leftProbe) {
			// One bound cursor is opened when the stage is built, registered for close and rebound
			// per parent row.
			final NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[leftProbe.adjacency]
					.openBoundRunCursor();
			boundCursors.add(cursor);
			return new PullStage() {

				long position;
				long end;
				boolean nullSent;

				@Override
				void reset() {
					position = 0L;
					nullSent = false;
					final long key = read(leftProbe.key);
					// An unbound key behaves like a key with no neighbours.
					end = key == -1L ? 0L : cursor.bind(key);
				}

				@Override
				boolean advance() {
					if (position < end) {
						v[leftProbe.valueCol] = cursor.neighborAt(position++);
						return true;
					}
					// With no run, exactly one row is produced with the value column set to -1,
					// giving optional-match semantics.
					if (end <= 0L && !nullSent) {
						nullSent = true;
						v[leftProbe.valueCol] = -1L;
						return true;
					}
					return false;
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.EnumerateDomain enumerateDomain) {
			// The SIP-driven site is registered only under telemetry, so the counter below is
			// skipped otherwise.
			final int site = telemetry && enumerateDomain.sipDriven ? registerSipDriven(enumerateDomain) : -1;
			return new PullStage() {

				int position;

				@Override
				void reset() {
					position = 0;
				}

				@Override
				boolean advance() {
					// The domain is a slice of a shared array, read through this domain's offset
					// and length from the context.
					if (position >= context.keyDomainLengths[enumerateDomain.domain]) {
						return false;
					}
					v[enumerateDomain.col] = context.keyDomains[enumerateDomain.domain][context.keyDomainOffsets[enumerateDomain.domain]
							+ position++];
					if (site >= 0) {
						sipDriven[site]++;
					}
					return true;
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.Probe probe) {
			// The cursor is opened when the stage is built and registered in boundCursorSites so a
			// projection program on this probe can reuse it.
			final NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[probe.adjacency]
					.openBoundRunCursor();
			boundCursors.add(cursor);
			boundCursorSites.put(probe, cursor);
			return new PullStage() {

				long position;
				long end;

				@Override
				void reset() {
					position = 0L;
					final long key = read(probe.key);
					// An unbound key yields no rows.
					end = key == -1L ? 0L : cursor.bind(key);
				}

				@Override
				boolean advance() {
					while (position < end) {
						poll();
						final long at = position++;
						if (probe.ctxActive()) {
							final long ctx = KernelRuntime.contextInSpan(cursor, at, contextSpan);
							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (probe.ctxCol >= 0) {
								v[probe.ctxCol] = ctx;
							}
						}
						v[probe.valueCol] = probe.ctxActive()
								? cursor.neighborInContextSpan(at)
								: cursor.neighborAt(at);
						return true;
					}
					return false;
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.EnumerateAdjKeys keys) {
			final int site = telemetry && keys.sipDriven ? registerImplicitSipDriven(keys) : -1;
			return new PullStage() {

				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
				long key;
				long position;
				long end;

				@Override
				void reset() {
					position = 0L;
					end = 0L;
					// Fixed adjacencies open a key cursor over all keys; wildcard ones first bind
					// the plane of the runtime predicate, and an unbound or unknown predicate
					// leaves the cursor null so the stage yields nothing.
					if (!keys.wildcard) {
						cursor = context.adjacencies[keys.adjacency].openKeyRunCursor();
						return;
					}
					final NativeLmdbQuerySource.WildcardAdjacency view = context.wildcardAdjacencies[keys.adjacency];
					final long predicate = read(keys.runtimePredicate);
					final int ordinal = predicate == -1L ? -1 : view.predicateOrdinal(predicate);
					if (ordinal < 0) {
						cursor = null;
						return;
					}
					view.bind(ordinal);
					cursor = view.openKeyRunCursor();
					if (cursor == null) {
						// A plane that was just bound must offer a key cursor.
						throw new IllegalStateException("wildcard plane refused key enumeration after bind");
					}
				}

				@Override
				boolean advance() {
					if (cursor == null) {
						return false;
					}
					while (true) {
						if (position < end) {
							poll();
							final long at = position++;
							if (keys.ctxActive()) {
								final long ctx = KernelRuntime.contextInSpan(cursor, at, contextSpan);
								if (!ctxAccepted(ctx, keys.ctxMatch, keys.ctxExcludeDefault)) {
									if (contextSpan.hasCommonContext()) {
										position = Math.max(position, contextSpan.end());
									}
									continue;
								}
								if (keys.ctxCol >= 0) {
									v[keys.ctxCol] = ctx;
								}
							}
							// The key is re-bound for every neighbour because next() restores the
							// snapshot before each advance.
							v[keys.keyCol] = key;
							v[keys.valueCol] = keys.ctxActive()
									? cursor.neighborInContextSpan(at)
									: cursor.neighborAt(at);
							return true;
						}
						poll();
						// The current key's run is exhausted, so the cursor moves to the next key.
						if (!cursor.advance()) {
							return false;
						}
						key = cursor.key();
						if (site >= 0) {
							implicitSipDriven[site]++;
						}
						// Key-only enumeration returns one row per key without walking its run.
						if (keys.valueCol < 0) {
							v[keys.keyCol] = key;
							return true;
						}
						position = 0L;
						// Neighbours of the new key are walked from position 0 up to the run size.
						end = cursor.runSize();
					}
				}

				@Override
				void release() {
					final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor owned = cursor;
					cursor = null;
					KernelRuntime.closeCursor(owned, null);
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.ScanQuad scan) {
			// Null terms become -1 for the scanner; the cursor is reopened for every parent row
			// with that row's terms.
			return new PullStage() {

				final long[] values = new long[4];
				KernelQuadCursor cursor;

				@Override
				void reset() {
					cursor = context.scanner.open(scan.scan,
							scan.terms[0] == null ? -1L : read(scan.terms[0]),
							scan.terms[1] == null ? -1L : read(scan.terms[1]),
							scan.terms[2] == null ? -1L : read(scan.terms[2]),
							scan.terms[3] == null ? -1L : read(scan.terms[3]));
				}

				@Override
				boolean advance() {
					KernelRuntime.checkCancelled(cancel);
					final int count = cursor.fill(values, 1);
					if (count == 0) {
						return false;
					}
					if (count != 1) {
						throw new IllegalStateException("scan cursor exceeded row demand");
					}
					for (int i = 0; i < 4; i++) {
						// Negative output columns mark quad positions the pipeline does not bind.
						if (scan.outCols[i] >= 0) {
							v[scan.outCols[i]] = values[i];
						}
					}
					return true;
				}

				@Override
				void release() {
					final KernelQuadCursor owned = cursor;
					cursor = null;
					KernelRuntime.closeScanCursor(owned, null);
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.Union union) {
			// Each branch is compiled once as its own pipeline and replayed for every parent row.
			final PullPipeline[] pipelines = new PullPipeline[union.branches.size()];
			for (int i = 0; i < pipelines.length; i++) {
				pipelines[i] = new PullPipeline(union.branches.get(i));
			}
			return new PullStage() {

				int index;
				boolean opened;

				@Override
				void reset() {
					index = 0;
					opened = false;
				}

				@Override
				boolean advance() {
					while (index < pipelines.length) {
						if (!opened) {
							// Columns the union resets are cleared before a branch starts, so no
							// branch sees values bound by an earlier one.
							for (final int column : union.resetColumns()) {
								v[column] = -1L;
							}
							pipelines[index].reset();
							opened = true;
						}
						if (pipelines[index].next()) {
							return true;
						}
						pipelines[index].close();
						// After a branch is exhausted the parent snapshot is restored before the
						// next branch starts.
						System.arraycopy(saved, 0, v, 0, v.length);
						index++;
						opened = false;
					}
					return false;
				}

				@Override
				void release() {
					// Only the branch in progress can have open stages.
					if (opened && index < pipelines.length) {
						pipelines[index].close();
					}
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.LeftGroup left) {
			// The optional arm runs as a nested pipeline; if it yields no row for this parent, one
			// row with the group's reset columns unbound is produced instead.
			final PullPipeline arm = new PullPipeline(left.arm);
			return new PullStage() {

				boolean matched;
				boolean nullSent;

				@Override
				void reset() {
					nullSent = false;
					matched = false;
					arm.reset();
				}

				@Override
				boolean advance() {
					if (arm.next()) {
						matched = true;
						return true;
					}
					// Closing marks the arm done, so further advances go straight to the unmatched
					// check.
					arm.close();
					if (!matched && !nullSent) {
						nullSent = true;
						// Restoring the snapshot drops anything the arm bound before the unmatched
						// row is built.
						System.arraycopy(saved, 0, v, 0, v.length);
						for (final int c : left.resetColumns()) {
							v[c] = -1L;
						}
						return true;
					}
					return false;
				}

				@Override
				void release() {
					arm.close();
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
			// Problem columns are cleared while the left side runs, and the right side runs once
			// per left row. A right row is kept only where each problem column agrees with the
			// outer value whenever both are bound, and kept rows get the outer values back; if the
			// right side yields no rows at all, the left row comes out with the right side's
			// columns reset.
			final PullPipeline leftPipeline = new PullPipeline(lexical.left);
			final PullPipeline right = new PullPipeline(lexical.right);
			return new PullStage() {

				// Copy of v taken right after the left side produced its row, used to build the
				// unmatched output.
				final long[] leftRow = new long[kernel.columnCount];
				boolean rightActive;
				boolean rightExists;

				@Override
				void reset() {
					rightExists = false;
					rightActive = false;
					// The stage snapshot still holds the outer problem values; v starts with them
					// cleared.
					clearLexicalFrame(lexical.problemCols);
					leftPipeline.reset();
				}

				@Override
				boolean advance() {
					while (true) {
						if (rightActive) {
							while (right.next()) {
								// Any right row counts as existing, compatible or not, so an
								// incompatible match suppresses the null-extended row, as
								// buildLexicalFrameLeftJoin also does.
								rightExists = true;
								boolean compatible = true;
								for (final int column : lexical.problemCols) {
									final long expected = saved[column];
									final long actual = v[column];
									// Outer 5 with right -1, or outer -1 with right 7, is
									// compatible; outer 5 with right 7 is not.
									if (expected != -1L && actual != -1L && expected != actual) {
										compatible = false;
										break;
									}
								}
								if (compatible) {
									for (final int column : lexical.problemCols) {
										v[column] = saved[column];
									}
									return true;
								}
							}
							// The right side is exhausted for this left row.
							right.close();
							rightActive = false;
							if (!rightExists) {
								System.arraycopy(leftRow, 0, v, 0, v.length);
								for (final int column : lexical.resetColumns()) {
									v[column] = -1L;
								}
								for (final int column : lexical.problemCols) {
									v[column] = saved[column];
								}
								return true;
							}
						}
						// Cleared again before advancing left so the left side never sees the
						// outer problem values.
						clearLexicalFrame(lexical.problemCols);
						if (!leftPipeline.next()) {
							return false;
						}
						System.arraycopy(v, 0, leftRow, 0, v.length);
						clearLexicalFrame(lexical.problemCols);
						right.reset();
						rightActive = true;
						rightExists = false;
					}
				}

				@Override
				void release() {
					// Both sides are closed; the first failure is rethrown and a later one
					// suppressed.
					Throwable failure = null;
					try {
						right.close();
					} catch (RuntimeException | Error problem) {
						failure = problem;
					}
					try {
						leftPipeline.close();
					} catch (RuntimeException | Error problem) {
						if (failure == null) {
							failure = problem;
						} else if (failure != problem) {
							failure.addSuppressed(problem);
						}
					}
					KernelRuntime.rethrowCloseFailure(failure);
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.HashProbe hashProbe) {
			// The table is looked up once per parent row, and advance walks the match chain with
			// next until it turns negative.
			return new PullStage() {

				KernelRuntime.LongRowMap table;
				int match;

				@Override
				void reset() {
					table = hashTables[hashProbe.tableId];
					// Key scratch is shared per table id; it is only read during this lookup.
					final long[] key = hashKeyScratch[hashProbe.tableId];
					for (int i = 0; i < hashProbe.keys.length; i++) {
						key[i] = read(hashProbe.keys[i]);
					}
					match = table.lookup(key);
				}

				@Override
				boolean advance() {
					if (match < 0) {
						return false;
					}
					for (int i = 0; i < hashProbe.dstCols.length; i++) {
						v[hashProbe.dstCols[i]] = table.payload(match, i);
					}
					match = table.next(match);
					return true;
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.EnumeratePredicates enumeratePredicates
				&& enumeratePredicates.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullEnumeratePredicates(enumeratePredicates);
		}
		if (node instanceof final LmdbNativeKernelIr.EnumerateWildcard enumerateWildcard
				&& enumerateWildcard.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullEnumerateWildcard(enumerateWildcard);
		}
		if (node instanceof final LmdbNativeKernelIr.ProbeClose probeClose) {
			return pullProbeClose(probeClose);
		}
		if (node instanceof final LmdbNativeKernelIr.SipDomainProbe sipDomainProbe) {
			return pullSipDomainProbe(sipDomainProbe);
		}
		if (node instanceof final LmdbNativeKernelIr.SipKeyProbe sipKeyProbe) {
			return pullSipKeyProbe(sipKeyProbe);
		}
		if (node instanceof final LmdbNativeKernelIr.SipDomainWildcard sipDomainWildcard
				&& sipDomainWildcard.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullSipDomainWildcard(sipDomainWildcard);
		}
		if (node instanceof final LmdbNativeKernelIr.SipKeyWildcard sipKeyWildcard
				&& sipKeyWildcard.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullSipKeyWildcard(sipKeyWildcard);
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateEntry
				|| node instanceof LmdbNativeKernelIr.BindAlias
				|| node instanceof LmdbNativeKernelIr.BindHook
				|| node instanceof LmdbNativeKernelIr.FilterResidual
				|| LmdbNativeKernelIr.isFilter(node)
				|| node instanceof LmdbNativeKernelIr.FilterEntryCompatible
				|| node instanceof LmdbNativeKernelIr.Exists
				|| node instanceof LmdbNativeKernelIr.HashBuild) {
			return new PullStage() {

				// Compiled with a terminal returning true, so run() is true when the filter
				// accepts, the bind completes, the Exists condition holds or the hash table is
				// built.
				private final Op scalar = buildNode(node, () -> true, false);
				boolean done;

				@Override
				void reset() {
					done = false;
				}

				@Override
				boolean advance() {
					if (done) {
						return false;
					}
					done = true;
					return scalar.run();
				}
			};
		}
		// Other row-producing nodes are materialized into a row list per parent row.
		return new PullStage() {

			final List<long[]> rows = new ArrayList<>();
			// Clones the whole binding per row and returns false so the node produces every row.
			final Op collect = buildNode(node, () -> {
				rows.add(v.clone());
				return false;
			}, false);
			int position;

			@Override
			void reset() {
				// The node runs to completion when the stage opens, so every row for this parent
				// is held in memory.
				position = 0;
				rows.clear();
				collect.run();
			}

			@Override
			boolean advance() {
				if (position == rows.size()) {
					return false;
				}
				System.arraycopy(rows.get(position++), 0, v, 0, v.length);
				return true;
			}

			@Override
			void release() {
				rows.clear();
			}
		};
	}

    private PullStage pullProbeClose(LmdbNativeKernelIr.ProbeClose close) {
        // Counts how often the target appears in the key's run when the stage opens, then yields
        // that many rows, or at most one without multiplicity; no column is bound.
        final NativeLmdbQuerySource.RunView view = close.dynamic
                ? context.dynamicAdjacencies[close.adjacency]
                : context.adjacencies[close.adjacency];
        return new PullStage() {
            long remaining;

            @Override
            void reset() {
                remaining = 0;
                long key = read(close.key), target = read(close.target);
                // An unbound key or target means no rows.
                if (key == -1L || target == -1L) {
                    return;
                }
                final long run;
                if (close.dynamic) {
                    long predicate = read(close.predicate);
                    if (predicate == -1L) {
                        return;
                    }
                    run = context.dynamicAdjacencies[close.adjacency].runFor(key, predicate);
                    if (run == -2L) {
                        throw new IllegalStateException("dynamic adjacency refused a runtime predicate after "
                                + "kernel bind");
                    }
                } else {
                    run = context.adjacencies[close.adjacency].find(key);
                }
                // No run for the key means no matches.
                if (run <= 0) {
                    return;
                }
                long size = view.size(run);
                // With seek, a non-negative lower bound starts a scan over the contiguous equal
                // neighbours; otherwise every position is compared.
                long offset = close.seek ? view.lowerBound(run, 0L, target, 0L) : -1L;
                if (offset >= 0) {
                    for (long at = offset; at < size && view.neighborAt(run, at) == target; at++) {
                        poll();
                        remaining++;
                    }
                } else {
                    for (long at = 0; at < size; at++) {
                        poll();
                        if (view.neighborAt(run, at) == target) {
                            remaining++;
                        }
                    }
                }
                // Three matches without multiplicity give one row.
                if (!close.multiplicity && remaining > 1) {
                    remaining = 1;
                }
            }

            @Override
            boolean advance() {
                if (remaining == 0) {
                    return false;
                }
                poll();
                remaining--;
                return true;
            }
        };
    }

    private PullStage pullEnumeratePredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate) {
        // Non-wildcard predicate enumeration walks the node's predicate rows; each row gives a
        // predicate and a run whose neighbours are emitted with that predicate bound.
        if (enumerate.wildcard) {
            return pullEnumerateWildcardPredicates(enumerate);
        }
        final NativeLmdbQuerySource.NodePredicates predicates = context.nodePredicates[enumerate.view];
        return new PullStage() {
            NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor;
            long run;
            long predicate;
            long position;
            long end;

            @Override
            void reset() {
                end = 0;
                position = 0;
                long key = read(enumerate.key);
                // An unbound key opens no cursor, so advance yields nothing.
                cursor = key == -1L ? null : predicates.openRow(key);
                // A bound key must be accepted after bind; a null row cursor for it is a refusal.
                if (key != -1L && cursor == null) {
                    throw new IllegalStateException("node-predicate projection refused a node after kernel bind");
                }
            }

            @Override
            boolean advance() {
                while (cursor != null) {
                    while (position < end) {
                        poll();
                        long at = position++;
                        if (enumerate.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(predicates, run, at, contextSpan);
                            if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (enumerate.ctxCol >= 0) {
                                v[enumerate.ctxCol] = ctx;
                            }
                        }
                        v[enumerate.predicateCol] = predicate;
                        v[enumerate.valueCol] = enumerate.ctxActive()
                                ? predicates.neighborInContextSpan(run, at)
                                : predicates.neighborAt(run, at);
                        return true;
                    }
                    // The current run is exhausted, so the cursor moves to the next predicate row.
                    if (!cursor.advance()) {
                        return false;
                    }
                    predicate = cursor.predicate();
                    v[enumerate.predicateCol] = predicate;
                    run = cursor.runHandle();
                    end = predicates.size(run);
                    position = 0;
                }
                return false;
            }

            @Override
            void release() {
                var owned = cursor;
                cursor = null;
                KernelRuntime.closeCursor(owned, null);
            }
        };
    }

    private PullStage pullEnumerateWildcardPredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate) {
        // Probes the key in every predicate plane in ordinal order, one single-key findBatch per
        // plane; an optional target filters the neighbours.
        final NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.view];
        return new PullStage() {
            int predicateOrdinal;
            long key;
            long target;
            long run;
            long position;
            long end;
            final long[] keys = new long[1];
            final long[] runs = new long[1];

            @Override
            void reset() {
                predicateOrdinal = 0;
                end = 0;
                position = 0;
                key = read(enumerate.key);
                target = enumerate.target == null ? -1L : read(enumerate.target);
                // An unbound key, or an unbound target that is required, marks all planes consumed
                // so advance returns false at once.
                if (key == -1L
                        || enumerate.target != null && target == -1L) {
                    predicateOrdinal = wildcard.predicateCount();
                }
            }

            @Override
            boolean advance() {
                while (true) {
                    if (position < end) {
                        poll();
                        long at = position++;
                        if (enumerate.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(wildcard, run, at, contextSpan);
                            if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (enumerate.ctxCol >= 0) {
                                v[enumerate.ctxCol] = ctx;
                            }
                        }
                        long neighbor = enumerate.ctxActive()
                                ? wildcard.neighborInContextSpan(run, at)
                                : wildcard.neighborAt(run, at);
                        // Neighbours other than the required target are skipped.
                        if (enumerate.target != null && neighbor != target) {
                            continue;
                        }
                        // The ordinal was advanced when the plane was bound, so minus one is the
                        // current plane.
                        v[enumerate.predicateCol] = wildcard.predicateAt(predicateOrdinal - 1);
                        if (enumerate.valueCol >= 0) {
                            v[enumerate.valueCol] = neighbor;
                        }
                        return true;
                    }
                    if (predicateOrdinal >= wildcard.predicateCount()) {
                        return false;
                    }
                    int current = predicateOrdinal++;
                    poll();
                    wildcard.bind(current);
                    keys[0] = key;
                    wildcard.findBatch(keys, 0, 1, runs, 0);
                    run = runs[0];
                    // -2 from findBatch is a refusal of this key after bind.
                    if (run == -2L) {
                        throw new IllegalStateException("wildcard adjacency refused a node after kernel bind");
                    }
                    // No run in this plane; the loop binds the next plane.
                    if (run <= 0) {
                        continue;
                    }
                    end = wildcard.size(run);
                    position = 0;
                }
            }
        };
    }

    private PullStage pullEnumerateWildcard(LmdbNativeKernelIr.EnumerateWildcard enumerate) {
        // Walks every predicate plane, opening a key cursor per plane whose keys and runs yield
        // key, predicate and neighbour rows; exhausted cursors are closed before the next plane
        // opens.
        final NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.view];
        return new PullStage() {
            int predicateOrdinal;
            NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
            long key;
            long position;
            long end;

            @Override
            void reset() {
                predicateOrdinal = 0;
                end = 0;
                position = 0;
                cursor = null;
            }

            @Override
            boolean advance() {
                while (true) {
                    if (cursor != null && position < end) {
                        poll();
                        long at = position++;
                        if (enumerate.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(cursor, at, contextSpan);
                            if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (enumerate.ctxCol >= 0) {
                                v[enumerate.ctxCol] = ctx;
                            }
                        }
                        v[enumerate.keyCol] = key;
                        v[enumerate.predicateCol] = wildcard.predicateAt(predicateOrdinal - 1);
                        v[enumerate.valueCol] = enumerate.ctxActive()
                                ? cursor.neighborInContextSpan(at)
                                : cursor.neighborAt(at);
                        return true;
                    }
                    if (cursor != null) {
                        // The next key of the same plane starts a new run at position 0.
                        if (cursor.advance()) {
                            key = cursor.key();
                            end = cursor.runSize();
                            position = 0;
                            continue;
                        }
                        // A plane with no more keys is closed before the next one is bound.
                        var owned = cursor;
                        cursor = null;
                        KernelRuntime.closeCursor(owned, null);
                    }
                    if (predicateOrdinal >= wildcard.predicateCount()) {
                        return false;
                    }
                    int current = predicateOrdinal++;
                    poll();
                    wildcard.bind(current);
                    cursor = wildcard.openKeyRunCursor();
                    if (cursor == null) {
                        throw new IllegalStateException("wildcard plane refused key enumeration after bind");
                    }
                    // Primes the first key; an empty plane is closed on the next loop iteration.
                    if (cursor.advance()) {
                        key = cursor.key();
                        end = cursor.runSize();
                        position = 0;
                    }
                }
            }

            @Override
            void release() {
                var owned = cursor;
                cursor = null;
                KernelRuntime.closeCursor(owned, null);
            }
        };
    }

    private PullStage pullSipDomainProbe(LmdbNativeKernelIr.SipDomainProbe probe) {
        // Probes the domain's keys against an adjacency in KEY_CHUNK batches, then walks the batch
        // lanes and each found run.
        final NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];
        final long[] domain = context.keyDomains[probe.domain];
        final int domainOffset = context.keyDomainOffsets[probe.domain];
        final int domainLength = context.keyDomainLengths[probe.domain];
        final long[] handles = new long[KEY_CHUNK];
        final int site = registerSipBatchProbe(probe);
        return new PullStage() {
            int domainPosition;
            int batchBase;
            int batchCount;
            int lane;
            long run;
            long position;
            long end;

            @Override
            void reset() {
                domainPosition = lane = batchCount = batchBase = 0;
                // run starts at -1 so no run is walked before the first batch.
                run = -1L;
                end = position = 0;
            }

            @Override
            boolean advance() {
                while (true) {
                    if (run > 0 && position < end) {
                        poll();
                        long at = position++;
                        if (probe.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(adjacency, run, at, contextSpan);
                            if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (probe.ctxCol >= 0) {
                                v[probe.ctxCol] = ctx;
                            }
                        }
                        // The lane has already moved past this run's lane, so lane - 1 recovers
                        // the key's position in the batch.
                        v[probe.keyCol] = domain[domainOffset + batchBase + lane - 1];
                        v[probe.valueCol] = probe.ctxActive()
                                ? adjacency.neighborInContextSpan(run, at)
                                : adjacency.neighborAt(run, at);
                        return true;
                    }
                    if (lane < batchCount) {
                        // Non-positive handles mean the key had no run.
                        run = handles[lane++];
                        if (run <= 0) {
                            continue;
                        }
                        end = adjacency.size(run);
                        position = 0;
                        continue;
                    }
                    if (domainPosition >= domainLength) {
                        return false;
                    }
                    // A 300-key domain gives a batch of 256 keys at base 0, then 44 keys at base
                    // 256.
                    batchBase = domainPosition;
                    batchCount = Math.min(KEY_CHUNK, domainLength - domainPosition);
                    domainPosition += batchCount;
                    lane = 0;
                    poll();
                    int found = adjacency.findBatch(domain, domainOffset + batchBase, batchCount, handles, 0);
                    if (telemetry) {
                        sipBatchTests[site] += batchCount;
                        // Keys whose handle was not found count as rejects.
                        sipBatchRejects[site] += batchCount - found;
                    }
                }
            }
        };
    }

    private PullStage pullSipKeyProbe(LmdbNativeKernelIr.SipKeyProbe probe) {
        // Like the domain probe, but keys come from a domain adjacency's key cursor, held in a key
        // slot so close can close it if the stage is abandoned.
        final NativeLmdbQuerySource.NativeAdjacency domain = context.adjacencies[probe.domainAdjacency];
        final NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];
        final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
        final long[] keys = new long[KEY_CHUNK];
        final long[] handles = new long[KEY_CHUNK];
        final int site = registerSipBatchProbe(probe);
        return new PullStage() {
            NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
            int batchCount;
            int lane;
            long run;
            long position;
            long end;

            @Override
            void reset() {
                lane = batchCount = 0;
                run = -1L;
                end = position = 0;
                // A new key cursor is opened for every parent row.
                cursor = domain.openKeyRunCursor();
                slot[0] = cursor;
            }

            @Override
            boolean advance() {
                while (true) {
                    if (run > 0 && position < end) {
                        poll();
                        long at = position++;
                        if (probe.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(adjacency, run, at, contextSpan);
                            if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (probe.ctxCol >= 0) {
                                v[probe.ctxCol] = ctx;
                            }
                        }
                        v[probe.keyCol] = keys[lane - 1];
                        v[probe.valueCol] = probe.ctxActive()
                                ? adjacency.neighborInContextSpan(run, at)
                                : adjacency.neighborAt(run, at);
                        return true;
                    }
                    if (lane < batchCount) {
                        run = handles[lane++];
                        if (run <= 0) {
                            continue;
                        }
                        end = adjacency.size(run);
                        position = 0;
                        continue;
                    }
                    if (cursor == null) {
                        return false;
                    }
                    // A fill of zero keys ends the stage.
                    batchCount = cursor.fillKeys(keys, 0, KEY_CHUNK);
                    if (batchCount == 0) {
                        return false;
                    }
                    lane = 0;
                    poll();
                    int found = adjacency.findBatch(keys, 0, batchCount, handles, 0);
                    if (telemetry) {
                        sipBatchTests[site] += batchCount;
                        sipBatchRejects[site] += batchCount - found;
                    }
                }
            }

            @Override
            void release() {
                var owned = cursor;
                cursor = null;
                // The slot is cleared before closing, so close will not close the same cursor
                // again.
                slot[0] = null;
                KernelRuntime.closeCursor(owned, null);
            }
        };
    }

    private PullStage pullSipDomainWildcard(LmdbNativeKernelIr.SipDomainWildcard probe) {
        // For each predicate plane, the whole domain is probed in batches; rows bind the key, the
        // plane's predicate and the neighbour.
        final NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[probe.wildcardView];
        final long[] domain = context.keyDomains[probe.domain];
        final int domainOffset = context.keyDomainOffsets[probe.domain];
        final int domainLength = context.keyDomainLengths[probe.domain];
        final long[] handles = new long[KEY_CHUNK];
        return new PullStage() {
            int predicateOrdinal;
            boolean predicateBound;
            int domainPosition;
            int batchBase;
            int batchCount;
            int lane;
            long run;
            long position;
            long end;

            @Override
            void reset() {
                predicateOrdinal = 0;
                predicateBound = false;
                domainPosition = lane = batchCount = batchBase = 0;
                run = -1L;
                end = position = 0;
            }

            @Override
            boolean advance() {
                while (true) {
                    if (run > 0 && position < end) {
                        poll();
                        long at = position++;
                        if (probe.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(wildcard, run, at, contextSpan);
                            if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (probe.ctxCol >= 0) {
                                v[probe.ctxCol] = ctx;
                            }
                        }
                        v[probe.keyCol] = domain[domainOffset + batchBase + lane - 1];
                        v[probe.predicateCol] = wildcard.predicateAt(predicateOrdinal - 1);
                        v[probe.valueCol] = probe.ctxActive()
                                ? wildcard.neighborInContextSpan(run, at)
                                : wildcard.neighborAt(run, at);
                        return true;
                    }
                    if (lane < batchCount) {
                        long current = handles[lane++];
                        // -2 in a batch result is a refusal of the plane after bind.
                        if (current == -2L) {
                            throw new IllegalStateException("wildcard adjacency refused a SIP plane after "
                                    + "kernel bind");
                        }
                        run = current;
                        if (run <= 0) {
                            continue;
                        }
                        end = wildcard.size(run);
                        position = 0;
                        continue;
                    }
                    // More batches remain for the bound plane.
                    if (predicateBound && domainPosition < domainLength) {
                        batchBase = domainPosition;
                        batchCount = Math.min(KEY_CHUNK, domainLength - domainPosition);
                        domainPosition += batchCount;
                        lane = 0;
                        wildcard.findBatch(domain, domainOffset + batchBase, batchCount, handles, 0);
                        poll();
                        continue;
                    }
                    if (predicateBound) {
                        predicateBound = false;
                    }
                    // All planes are exhausted.
                    if (predicateOrdinal >= wildcard.predicateCount()) {
                        return false;
                    }
                    // Binding a new plane restarts the domain from its first key.
                    wildcard.bind(predicateOrdinal++);
                    predicateBound = true;
                    domainPosition = lane = batchCount = batchBase = 0;
                    run = -1L;
                    end = position = 0;
                }
            }
        };
    }

	private PullStage pullSipKeyWildcard(LmdbNativeKernelIr.SipKeyWildcard probe) {
		// For each predicate plane the domain adjacency's key cursor is reopened and its keys
		// probed against the plane in batches.
		var domain = context.adjacencies[probe.domainAdjacency];
		var wildcard = context.wildcardAdjacencies[probe.wildcardView];
		var slot = keyCursorSlot();
		var keys = new long[KEY_CHUNK];
		var handles = new long[KEY_CHUNK];
		return new PullStage() {
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
			int predicateOrdinal;
			int batchCount;
			int lane;
			long run;
			long position;
			long end;

			@Override
			void reset() {
				cursor = null;
				predicateOrdinal = 0;
				lane = 0;
				batchCount = 0;
				run = -1;
				end = 0;
				position = 0;
			}

			@Override
			boolean advance() {
				while (true) {
					if (run > 0 && position < end) {
						poll();
						long at = position++;
						if (probe.ctxActive()) {
							long ctx = KernelRuntime.contextInSpan(wildcard, run, at, contextSpan);
							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								// skip the rest of a rejected span that shares one context
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (probe.ctxCol >= 0) {
								v[probe.ctxCol] = ctx;
							}
						}
						v[probe.keyCol] = keys[lane - 1];
						v[probe.predicateCol] = wildcard.predicateAt(predicateOrdinal - 1);
						v[probe.valueCol] = probe.ctxActive()
								? wildcard.neighborInContextSpan(run, at)
								: wildcard.neighborAt(run, at);
						return true;
					}
					if (lane < batchCount) {
						long current = handles[lane++];
						if (current == -2L) {
							throw new IllegalStateException(
									"wildcard adjacency refused a SIP plane after bind");
						}
						run = current;
						if (run <= 0) {
							continue;
						}
						end = wildcard.size(run);
						position = 0;
						continue;
					}
					if (cursor == null) {
						// Without an open cursor the next plane is bound, or the stage ends when
						// no planes remain.
						if (predicateOrdinal >= wildcard.predicateCount()) {
							return false;
						}
						wildcard.bind(predicateOrdinal++);
						cursor = domain.openKeyRunCursor();
						slot[0] = cursor;
						// A null key cursor ends the stage without trying later planes.
						if (cursor == null) {
							return false;
						}
					}
					batchCount = cursor.fillKeys(keys, 0, KEY_CHUNK);
					// An exhausted key cursor closes and the loop binds the next plane.
					if (batchCount == 0) {
						var owned = cursor;
						cursor = null;
						slot[0] = null;
						KernelRuntime.closeCursor(owned, null);
						continue;
					}
					lane = 0;
					// Resolves the batch's keys against the bound plane.
					wildcard.findBatch(keys, 0, batchCount, handles, 0);
					poll();
				}
			}

			@Override
			void release() {
				var owned = cursor;
				cursor = null;
				slot[0] = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

	private PullStage expansionStage(Supplier<KernelExpansionCursors.Values> factory, int column) {
		// Opens one expansion cursor per parent row from the factory and binds each value it
		// yields to the column.
		return new PullStage() {
			KernelExpansionCursors.Values cursor;

			@Override
			void reset() {
				cursor = factory.get();
			}

			@Override
			boolean advance() {
				if (!cursor.next()) {
					return false;
				}
				v[column] = cursor.value();
				return true;
			}

			@Override
			void release() {
				var owned = cursor;
				cursor = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

	/** Retained row capacity, exposed for tests. */
	int retainedRowCapacityForTest() {
		// Zero once close has dropped the buffer.
		return out == null ? 0 : out.length;
	}

	/**
	 * Constants and entry slots are fixed for the execution, while column operands read whatever
	 * the stages have bound in v.
	 */
	private long read(LmdbNativeKernelIr.Operand o) {
		// kind 0: constant, kind 1: entry slot, otherwise a column of the variable array
		switch (o.kind) {
		case 0:
			return context.constants[o.index];
		case 1:
			return context.entrySlots[o.index];
		default:
			return v[o.index];
		}
	}

	// =========================================================================
	// Compilation
	// =========================================================================

	/** Total LeftGroups in a pipeline, nested arms/branches included. */
	private static int countLeftGroups(List<LmdbNativeKernelIr.Node> pipeline) {
		// Counts LeftGroup nodes at every nesting depth: a LeftGroup whose arm holds another
		// LeftGroup, inside a union branch, counts 2.
		int n = 0;
		for (var nd : pipeline) {
			if (nd instanceof LmdbNativeKernelIr.LeftGroup g) {
				n += 1 + countLeftGroups(g.arm);
			} else if (nd instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
				n += countLeftGroups(lexical.left) + countLeftGroups(lexical.right);
			} else if (nd instanceof LmdbNativeKernelIr.Exists e) {
				n += countLeftGroups(e.pipeline);
			} else if (nd instanceof LmdbNativeKernelIr.Union u) {
				for (var b : u.branches) {
					n += countLeftGroups(b);
				}
			} else if (nd instanceof LmdbNativeKernelIr.HashBuild hb) {
				// count the LeftGroups nested in the HashBuild's pipeline
				n += countLeftGroups(hb.pipeline);
			}
		}
		return n;
	}

	private void allocateHashTables() {
		// Layouts are keyed by table id, and each value holds the key width and then the payload
		// width.
		var layouts = LmdbNativeKernelIr.hashScratchLayouts(kernel.pipeline);
		// Sized to the highest table id plus one; ids with no layout leave null scratch, and
		// addExact rejects an id of Integer.MAX_VALUE.
		int tables = layouts.isEmpty() ? 0 : Math.addExact(layouts.lastKey(), 1);
		hashTables = new KernelRuntime.LongRowMap[tables];
		hashKeyScratch = new long[tables][];
		hashPayloadScratch = new long[tables][];
		for (var entry : layouts.entrySet()) {
			hashKeyScratch[entry.getKey()] = new long[entry.getValue()[0]];
			hashPayloadScratch[entry.getKey()] = new long[entry.getValue()[1]];
		}
	}

	/** Compiles the pipeline suffix starting at idx into an operation. */
	private Op build(List<LmdbNativeKernelIr.Node> nodes, int idx, Op terminal, boolean booleanMode) {
		// Compiles back to front: each node wraps the op for the rest of the list, and past the
		// end the terminal is returned, so an empty pipeline is just the terminal.
		if (idx >= nodes.size()) {
			return terminal;
		}
		// A scheduled producer gets two continuations: one after the whole scheduled range for the
		// projection cursor, and a fallback chain through the ordinary nodes.
		var schedule = kernel.producerSchedules.get(nodes, nodes.get(idx));
		if (schedule != null) {
			var continuation = build(nodes, schedule.nextIndex, terminal, booleanMode);
			var fallback = buildNode(nodes.get(idx), build(nodes, idx + 1, terminal, booleanMode), booleanMode);
			var program = new ProjectionProgram(schedule);
			return () -> {
				// Checked at run time because the hooks are bound per execution.
				if (schedule.weightedNumeric && !hooks.supportsWeightedNumericAggregates()) {
					return fallback.run();
				}
				var cursor = program.open();
				// No cursor could be activated, so the ordinary chain runs instead.
				if (cursor == null) {
					return fallback.run();
				}
				try (cursor) {
					while (cursor.advance()) {
						// Aggregate schedules fold each cursor position into the grain's channels
						// with the cursor weight and never run the continuation.
						if (schedule.aggregate) {
							updateMarginal(schedule.channels[cursor.grain()], cursor.weight());
						} else if (continuation.run()) {
							return true;
						}
					}
					return false;
				} finally {
					program.closeCursor();
				}
			};
		}
		Op next = build(nodes, idx + 1, terminal, booleanMode);
		// A trailing intersection of the top-level pipeline, in a kernel the IR marks as an
		// intersection count tail, counts groups instead of enumerating values.
		if (!booleanMode
				&& nodes == kernel.pipeline
				&& idx == nodes.size() - 1
				&& nodes.get(idx) instanceof LmdbNativeKernelIr.Intersect i
				&& LmdbNativeKernelIr.intersectionCountTail(kernel)) {
			return buildIntersect(i, next, true);
		}
		return buildNode(nodes.get(idx), next, booleanMode);
	}

	private Op buildNode(LmdbNativeKernelIr.Node n, Op next, boolean booleanMode) {
		// Each node kind wraps next; EnumerateEntry adds no step at all.
		if (n instanceof LmdbNativeKernelIr.EnumerateAdjKeys e) {
			return buildEnumerateAdjKeys(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.EnumerateDomain e) {
			return buildEnumerateDomain(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection e) {
			return buildEnumerateNodeDomainIntersection(e, next);
		}
		// entry values are read through KernelContext.entrySlots
		if (n instanceof LmdbNativeKernelIr.EnumerateEntry) {
			return next;
		}
		if (n instanceof LmdbNativeKernelIr.EnumerateTerms e) {
			return buildEnumerateTerms(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.EnumeratePredicates e) {
			return buildEnumeratePredicates(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.EnumerateWildcard e) {
			return buildEnumerateWildcard(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.Probe p) {
			return buildProbe(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.ProbeVariable p) {
			return buildProbeVariable(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.ProbeClose p) {
			return buildProbeClose(p, next, booleanMode);
		}
		if (n instanceof LmdbNativeKernelIr.SipDomainProbe p) {
			return buildSipDomainProbe(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.SipKeyProbe p) {
			return buildSipKeyProbe(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.SipDomainWildcard p) {
			return buildSipDomainWildcard(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.SipKeyWildcard p) {
			return buildSipKeyWildcard(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.ScanQuad s) {
			return buildScanQuad(s, next);
		}
		if (n instanceof LmdbNativeKernelIr.PlanFactors p) {
			return buildPlanFactors(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.PlanRows r) {
			return buildPlanRows(r, next);
		}
		if (n instanceof LmdbNativeKernelIr.Intersect i) {
			return buildIntersect(i, next);
		}
		if (n instanceof LmdbNativeKernelIr.LeftProbe p) {
			return buildLeftProbe(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.PathExpand p) {
			return buildPathExpand(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.LeftGroup g) {
			return buildLeftGroup(g, next, booleanMode);
		}
		if (n instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
			return buildLexicalFrameLeftJoin(lexical, next, booleanMode);
		}
		if (n instanceof LmdbNativeKernelIr.Exists e) {
			return buildExists(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.Union u) {
			return buildUnion(u, next, booleanMode);
		}
		if (n instanceof LmdbNativeKernelIr.HashBuild h) {
			return buildHashBuild(h, next);
		}
		if (n instanceof LmdbNativeKernelIr.HashProbe h) {
			return buildHashProbe(h, next);
		}
		if (n instanceof LmdbNativeKernelIr.BindAlias b) {
			return () -> {
				// Copies an operand into a column, then continues.
				v[b.dstCol] = read(b.source);
				return next.run();
			};
		}
		if (n instanceof LmdbNativeKernelIr.BindHook b) {
			// Binds with more than two arguments pass each one through setBindInput and call
			// computeBindRow; otherwise computeBind gets up to two arguments, missing ones as -1.
			if (b.args.length > 2) {
				return () -> {
					for (int i = 0; i < b.args.length; i++) {
						hooks.setBindInput(b.bindId, i, read(b.args[i]));
					}
					workCounters.recordBind();
					v[b.dstCol] = hooks.computeBindRow(b.bindId);
					return next.run();
				};
			}
			return () -> {
				long a0 = b.args.length > 0 ? read(b.args[0]) : -1;
				long a1 = b.args.length > 1 ? read(b.args[1]) : -1;
				workCounters.recordBind();
				v[b.dstCol] = hooks.computeBind(b.bindId, a0, a1);
				return next.run();
			};
		}
		if (n instanceof LmdbNativeKernelIr.FilterResidual r) {
			return buildFilterResidual(r, next);
		}
		if (LmdbNativeKernelIr.isFilter(n) || n instanceof LmdbNativeKernelIr.FilterEntryCompatible) {
			return buildFilterGuard(n, next);
		}
		// Reached only for kinds with no interpreter op.
		throw new IllegalStateException("unknown IR node " + n.getClass().getSimpleName());
	}

	private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] keyCursorSlot() {
		// One-element holder registered for close; ops put their open cursor in it while iterating
		// and clear it before closing the cursor themselves, so close only sees cursors left open
		// by a failure.
		var slot = new NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[1];
		activeKeyCursors.add(slot);
		return slot;
	}

	// --- enumerate family ---

	private Op buildEnumerateAdjKeys(LmdbNativeKernelIr.EnumerateAdjKeys e, Op next) {
		// Wildcard key enumeration has its own op; the fixed adjacency is resolved once at build.
		if (e.wildcard) {
			return buildEnumerateWildcardKeys(e, next);
		}
		var adjacency = context.adjacencies[e.adjacency];
		var slot = keyCursorSlot();
		int implicitSipSite = telemetry && e.sipDriven ? registerImplicitSipDriven(e) : -1;
		if (e.valueCol < 0) {
			// Key-only enumeration: fill keys in batches instead of walking each run.
			long[] keyBuffer = new long[KEY_CHUNK];
			return () -> {
				var ak = adjacency.openKeyRunCursor();
				// No key cursor means no keys and no rows.
				if (ak == null) {
					return false;
				}
				slot[0] = ak;
				Throwable cursorFailure = null;
				try {
					int kn;
					while ((kn = ak.fillKeys(keyBuffer, 0, KEY_CHUNK)) > 0) {
						poll();
						for (int kj = 0; kj < kn; kj++) {
							v[e.keyCol] = keyBuffer[kj];
							if (implicitSipSite >= 0) {
								implicitSipDriven[implicitSipSite]++;
							}
							if (next.run()) {
								return true;
							}
						}
					}
					return false;
				} catch (RuntimeException | Error failure) {
					cursorFailure = failure;
					throw failure;
				} finally {
					// Clearing before closing keeps close from closing this cursor a second time.
					slot[0] = null;
					KernelRuntime.closeCursor(ak, cursorFailure);
				}
			};
		}
		boolean ctxActive = e.ctxActive();
		return () -> {
			var ak = adjacency.openKeyRunCursor();
			if (ak == null) {
				return false;
			}
			slot[0] = ak;
			Throwable cursorFailure = null;
			try {
				while (ak.advance()) {
					poll();
					v[e.keyCol] = ak.key();
					if (implicitSipSite >= 0) {
						implicitSipDriven[implicitSipSite]++;
					}
					long end = ak.runSize();
					for (long i = 0; i < end; i++) {
						poll();
						if (ctxActive) {
							long ctx = KernelRuntime.contextInSpan(ak, i, contextSpan);
							if (!ctxAccepted(ctx, e.ctxMatch, e.ctxExcludeDefault)) {
								// skip the rest of a rejected span that shares one context
								if (contextSpan.hasCommonContext()) {
									// Setting i to the span end minus one lets the loop increment
									// land just past the span: rejecting at 4 a span ending at 9
									// resumes at 9. Math.max keeps i from moving back.
									i = Math.max(i, contextSpan.end() - 1);
								}
								continue;
							}
							if (e.ctxCol >= 0) {
								v[e.ctxCol] = ctx;
							}
						}
						v[e.valueCol] = ctxActive ? ak.neighborInContextSpan(i) : ak.neighborAt(i);
						if (next.run()) {
							return true;
						}
					}
				}
				return false;
			} catch (RuntimeException | Error failure) {
				cursorFailure = failure;
				throw failure;
			} finally {
				slot[0] = null;
				KernelRuntime.closeCursor(ak, cursorFailure);
			}
		};
	}

	private Op buildEnumerateWildcardKeys(LmdbNativeKernelIr.EnumerateAdjKeys enumerate, Op next) {
		// The plane is chosen by the runtime predicate; an unbound or unknown predicate yields no
		// rows.
		NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.adjacency];
		NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		boolean ctxActive = enumerate.ctxActive();
		return () -> {
			long pred = read(enumerate.runtimePredicate);
			if (pred == -1L) {
				return false;
			}
			int predicateOrdinal = wildcard.predicateOrdinal(pred);
			if (predicateOrdinal < 0) {
				return false;
			}
			wildcard.bind(predicateOrdinal);
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = wildcard.openKeyRunCursor();
			if (cursor == null) {
				throw new IllegalStateException("wildcard plane refused key enumeration after bind");
			}
			slot[0] = cursor;
			Throwable failure = null;
			try {
				while (cursor.advance()) {
					poll();
					v[enumerate.keyCol] = cursor.key();
					// Without a value column each key continues once; with one, each accepted
					// neighbour of the run continues.
					if (enumerate.valueCol >= 0) {
						long size = cursor.runSize();
						for (long ri = 0; ri < size; ri++) {
							poll();
							if (ctxActive) {
								long ctx = KernelRuntime.contextInSpan(cursor, ri, contextSpan);
								if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
									if (contextSpan.hasCommonContext()) {
										ri = Math.max(ri, contextSpan.end() - 1);
									}
									continue;
								}
								if (enumerate.ctxCol >= 0) {
									v[enumerate.ctxCol] = ctx;
								}
							}
							v[enumerate.valueCol] = ctxActive
									? cursor.neighborInContextSpan(ri)
									: cursor.neighborAt(ri);
							if (next.run()) {
								return true;
							}
						}
					} else if (next.run()) {
						return true;
					}
				}
				return false;
			} catch (RuntimeException | Error e) {
				failure = e;
				throw e;
			} finally {
				slot[0] = null;
				KernelRuntime.closeCursor(cursor, failure);
			}
		};
	}

	private Op buildEnumerateDomain(LmdbNativeKernelIr.EnumerateDomain enumerate, Op next) {
		// The domain slice is captured at build, so every run of the op enumerates the same keys.
		long[] domain = context.keyDomains[enumerate.domain];
		int offset = context.keyDomainOffsets[enumerate.domain];
		int length = context.keyDomainLengths[enumerate.domain];
		int sipIndex = telemetry && enumerate.sipDriven
				? registerSipDriven(enumerate)
				: -1;
		return () -> {
			for (int i = 0; i < length; i++) {
				poll();
				if (sipIndex >= 0) {
					sipDriven[sipIndex]++;
				}
				v[enumerate.col] = domain[offset + i];
				if (next.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildEnumerateNodeDomainIntersection(LmdbNativeKernelIr.EnumerateNodeDomainIntersection enumerate,
			Op next) {
		// Nodes are enumerated partition by partition from the view's cursors.
		NativeLmdbQuerySource.NodeDomainIntersection view = context.nodeDomainIntersections[enumerate.view];
		// A lone count-only aggregate adds the summed partition counts in one update instead of
		// visiting nodes.
		if (nodeDomainIntersectionBulkCount()) {
			return () -> {
				long count = 0L;
				for (int partition = 0; partition < view.partitionCount(); partition++) {
					poll();
					// addExact stops a sum of partition counts from wrapping.
					count = Math.addExact(count, view.countPartition(partition));
				}
				// Nothing downstream runs; the count went straight to the terminal.
				updateTerminalBy(count);
				return false;
			};
		}
		return () -> {
			for (int partition = 0; partition < view.partitionCount(); partition++) {
				NativeLmdbQuerySource.NodeDomainIntersection.Cursor cursor = view.cursor(partition);
				while (cursor.next()) {
					poll();
					v[enumerate.col] = cursor.nodeId();
					if (next.run()) {
						return true;
					}
				}
			}
			return false;
		};
	}

	private boolean nodeDomainIntersectionBulkCount() {
		// Bulk counting applies only when this is the only pipeline node, there are no group
		// columns and every output is a plain count (kind 0), so only the number of nodes matters.
		if (kernel.pipeline.size() != 1 || aggregate == null || aggregate.groupCols.length != 0
				|| aggregate.outputs.length == 0) {
			return false;
		}
		for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
			if (output.kind != 0) {
				return false;
			}
		}
		return true;
	}
	private Op buildEnumerateTerms(LmdbNativeKernelIr.EnumerateTerms enumerate, Op next) {
		// Produces each distinct subject or object id once, in scan order; -1 positions are
		// skipped.
		return () -> {
			// The seen set lives across every fill: a term re-appears across batches.
			KernelQuadCursor cursor = context.scanner.open(enumerate.scan, -1L, -1L, -1L, -1L);
			Throwable failure = null;
			try {
				long[] quads = scanBuffer(enumerate.scan);
				KernelRuntime.LongHashSet seen = new KernelRuntime.LongHashSet(16, null, null,
						KernelRuntime.cancellationPoll(cancel));
				int n;
				// 256 quads of 4 longs fill the 1024-long scan buffer exactly.
				while ((n = cursor.fill(quads, 256)) > 0) {
					KernelRuntime.checkCancelled(cancel);
					for (int i = 0; i < n; i++) {
						// Each quad occupies 4 longs: the subject is at offset 0 and the object at
						// offset 2.
						long subject = quads[i * 4 + 0];
						if (subject != -1L && seen.add(subject)) {
							v[enumerate.col] = subject;
							if (next.run()) {
								return true;
							}
						}
						long object = quads[i * 4 + 2];
						if (object != -1L && seen.add(object)) {
							v[enumerate.col] = object;
							if (next.run()) {
								return true;
							}
						}
					}
				}
				return false;
			} catch (RuntimeException | Error e) {
				failure = e;
				throw e;
			} finally {
				KernelRuntime.closeScanCursor(cursor, failure);
			}
		};
	}

	private Op buildEnumeratePredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate, Op next) {
		if (enumerate.wildcard) {
			return buildEnumerateWildcardPredicates(enumerate, next);
		}
		// Predicate rows are read from the node-predicate view resolved at build.
		NativeLmdbQuerySource.NodePredicates view = context.nodePredicates[enumerate.view];
		boolean ctxActive = enumerate.ctxActive();
		return () -> {
			// An unbound node yields no rows.
			long node = read(enumerate.key);
			if (node == -1L) {
				return false;
			}
			try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor = view.openRow(node)) {
				// A bound node must be accepted after bind; a null cursor is a refusal.
				if (cursor == null) {
					throw new IllegalStateException("node-predicate projection refused a node after kernel bind");
				}
				while (true) {
					poll();
					if (!cursor.advance()) {
						return false;
					}
					v[enumerate.predicateCol] = cursor.predicate();
					long runHandle = cursor.runHandle();
					long size = view.size(runHandle);
					for (long i = 0; i < size; i++) {
						poll();
						if (ctxActive) {
							long ctx = KernelRuntime.contextInSpan(view, runHandle, i, contextSpan);
							if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									i = Math.max(i, contextSpan.end() - 1);
								}
								continue;
							}
							if (enumerate.ctxCol >= 0) {
								v[enumerate.ctxCol] = ctx;
							}
						}
						v[enumerate.valueCol] = ctxActive
								? view.neighborInContextSpan(runHandle, i)
								: view.neighborAt(runHandle, i);
						if (next.run()) {
							return true;
						}
					}
				}
			}
		};
	}

	private Op buildEnumerateWildcardPredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate, Op next) {
		// Walks every predicate plane for the node; presence demands emit at most one row per
		// plane, PAYLOAD emits one per accepted neighbour.
		NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.view];
		long[] subject = new long[1];
		long[] run = new long[1];
		boolean ctxActive = enumerate.ctxActive();
		return () -> {
			long node = read(enumerate.key);
			long target = enumerate.target == null
					? -1L
					: read(enumerate.target);
			if (node == -1L) {
				return false;
			}
			// A required target that is unbound yields no rows.
			if (enumerate.target != null && target == -1L) {
				return false;
			}
			subject[0] = node;
			int predicates = wildcard.predicateCount();
			for (int predicate = 0; predicate < predicates; predicate++) {
				poll();
				wildcard.bind(predicate);
				wildcard.findBatch(subject, 0, 1, run, 0);
				// No run in this plane.
				if (run[0] <= 0) {
					continue;
				}
				long size = wildcard.size(run[0]);
				// Presence-type demands need just one accepted neighbour in the run.
				if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
						|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
						|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
					if (!hasAcceptedWildcardRun(wildcard, run[0], size, target, enumerate)) {
						continue;
					}
					// NODE_ANY binds no predicate.
					if (enumerate.demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
						v[enumerate.predicateCol] = wildcard.predicateAt(predicate);
					}
					if (next.run()) {
						return true;
					}
					// NODE_ANY ends after the first row, whatever planes remain.
					if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
						return false;
					}
					continue;
				}
				v[enumerate.predicateCol] = wildcard.predicateAt(predicate);
				for (long i = 0; i < size; i++) {
					poll();
					if (ctxActive) {
						long ctx = KernelRuntime.contextInSpan(wildcard, run[0], i, contextSpan);
						if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
							if (contextSpan.hasCommonContext()) {
								i = Math.max(i, contextSpan.end() - 1);
							}
							continue;
						}
						if (enumerate.ctxCol >= 0) {
							v[enumerate.ctxCol] = ctx;
						}
					}
					// Neighbours are read only when a target must match or PAYLOAD binds them.
					if (enumerate.target != null
							|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						long neighbor = ctxActive
								? wildcard.neighborInContextSpan(run[0], i)
								: wildcard.neighborAt(run[0], i);
						if (enumerate.target != null && neighbor != target) {
							continue;
						}
						if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD
								&& enumerate.valueCol >= 0) {
							v[enumerate.valueCol] = neighbor;
						}
					}
					if (next.run()) {
						return true;
					}
				}
			}
			return false;
		};
	}

	private boolean hasAcceptedWildcardRun(NativeLmdbQuerySource.WildcardAdjacency wildcard, long run, long size,
			long target, LmdbNativeKernelIr.EnumeratePredicates enumerate) {
		// Without a target or a context filter, any non-empty run passes; otherwise the run is
		// scanned for the first accepted position, skipping rejected common-context spans whole.
		if (enumerate.target == null && !enumerate.ctxActive()) {
			return size > 0;
		}
		for (long i = 0; i < size; i++) {
			poll();
			if (enumerate.ctxActive()) {
				long graph = KernelRuntime.contextInSpan(wildcard, run, i, contextSpan);
				if (!ctxAccepted(graph, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
					if (contextSpan.hasCommonContext()) {
						i = contextSpan.end() - 1;
					}
					continue;
				}
			}
			// The neighbour is only read when a target must match.
			long neighbor = enumerate.target == null
					? -1L
					: enumerate.ctxActive()
							? wildcard.neighborInContextSpan(run, i)
							: wildcard.neighborAt(run, i);
			if (enumerate.target == null || neighbor == target) {
				return true;
			}
		}
		return false;
	}

	private Op buildEnumerateWildcard(LmdbNativeKernelIr.EnumerateWildcard enumerate, Op next) {
		// Walks every predicate plane with a key cursor; demand decides whether rows are per
		// plane, per pair, per neighbour or one overall.
		NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.view];
		NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		boolean ctxActive = enumerate.ctxActive();
		return () -> {
			int predicates = wildcard.predicateCount();
			for (int predicate = 0; predicate < predicates; predicate++) {
				poll();
				wildcard.bind(predicate);
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = wildcard.openKeyRunCursor();
				if (cursor == null) {
					throw new IllegalStateException("wildcard plane refused key enumeration after bind");
				}
				slot[0] = cursor;
				Throwable failure = null;
				try {
					while (cursor.advance()) {
						poll();
						long size = cursor.runSize();
						// Keys with an empty run contribute nothing.
						if (size <= 0L) {
							continue;
						}
						// Presence demands check for an accepted context when context filtering is
						// active.
						if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
								|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
							if (ctxActive && !hasAcceptedContext(cursor, size, enumerate.ctxMatch,
									enumerate.ctxExcludeDefault)) {
								continue;
							}
							// PREDICATE_ANY: one row per predicate
							// NODE_ANY: a single row overall
							if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
								v[enumerate.predicateCol] = wildcard.predicateAt(predicate);
							}
							if (next.run()) {
								return true;
							}
							if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
								return false;
							}
							// PREDICATE_ANY: move on to the next predicate
							break;
						}
						v[enumerate.keyCol] = cursor.key();
						v[enumerate.predicateCol] = wildcard.predicateAt(predicate);
						// PAIR_PRESENCE emits one row per key and predicate that has at least one
						// accepted context.
						if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
							if ((!ctxActive || hasAcceptedContext(cursor, size, enumerate.ctxMatch,
									enumerate.ctxExcludeDefault)) && next.run()) {
								return true;
							}
							continue;
						}
						for (long i = 0; i < size; i++) {
							poll();
							if (ctxActive) {
								long ctx = KernelRuntime.contextInSpan(cursor, i, contextSpan);
								if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
									if (contextSpan.hasCommonContext()) {
										i = Math.max(i, contextSpan.end() - 1);
									}
									continue;
								}
								if (enumerate.ctxCol >= 0) {
									v[enumerate.ctxCol] = ctx;
								}
							}
							// Only PAYLOAD binds the value column; other demands emit one row per
							// accepted position without it.
							if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
								v[enumerate.valueCol] = ctxActive
										? cursor.neighborInContextSpan(i)
										: cursor.neighborAt(i);
							}
							if (next.run()) {
								return true;
							}
						}
					}
				} catch (RuntimeException | Error e) {
					failure = e;
					throw e;
				} finally {
					slot[0] = null;
					KernelRuntime.closeCursor(cursor, failure);
				}
			}
			return false;
		};
	}

	private boolean hasAcceptedContext(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor, long size,
			LmdbNativeKernelIr.Operand ctxMatch, boolean ctxExcludeDefault) {
		for (long i = 0; i < size; i++) {
			poll();
			long ctx = KernelRuntime.contextInSpan(cursor, i, contextSpan);
			if (ctxAccepted(ctx, ctxMatch, ctxExcludeDefault)) {
				return true;
			}
			if (contextSpan.hasCommonContext()) {
				i = contextSpan.end() - 1;
			}
		}
		return false;
	}

	private Op buildProbe(LmdbNativeKernelIr.Probe probe, Op next) {
		// The bound cursor is opened once at build, registered for close and for projection reuse,
		// and rebound to each row's key.
		NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[probe.adjacency]
				.openBoundRunCursor();
		boundCursors.add(cursor);
		boundCursorSites.put(probe, cursor);
		boolean ctxActive = probe.ctxActive();
		return () -> {
			long key = read(probe.key);
			if (key == -1L) {
				return false;
			}
			long size = cursor.bind(key);
			// A key with no run yields nothing.
			if (size <= 0) {
				return false;
			}
			for (long i = 0; i < size; i++) {
				poll();
				if (ctxActive) {
					long ctx = KernelRuntime.contextInSpan(cursor, i, contextSpan);
					if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
						if (contextSpan.hasCommonContext()) {
							i = Math.max(i, contextSpan.end() - 1);
						}
						continue;
					}
					if (probe.ctxCol >= 0) {
						v[probe.ctxCol] = ctx;
					}
				}
				v[probe.valueCol] = ctxActive
						? cursor.neighborInContextSpan(i)
						: cursor.neighborAt(i);
				if (next.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildProbeVariable(LmdbNativeKernelIr.ProbeVariable probe, Op next) {
		// The dynamic view resolves a run from the key and predicate on every run of the op.
		NativeLmdbQuerySource.DynamicAdjacency view = context.dynamicAdjacencies[probe.view];
		boolean ctxActive = probe.ctxActive();
		return () -> {
			long key = read(probe.key);
			long pred = read(probe.predicate);
			if (key == -1L || pred == -1L) {
				return false;
			}
			long runId = view.runFor(key, pred);
			// -2 is a refusal of the predicate after bind; zero and negative results mean no run.
			if (runId == -2) {
				throw new IllegalStateException("dynamic adjacency refused a runtime predicate after kernel bind");
			}
			if (runId <= 0) {
				return false;
			}
			long size = view.size(runId);
			for (long i = 0; i < size; i++) {
				poll();
				if (ctxActive) {
					long ctx = KernelRuntime.contextInSpan(view, runId, i, contextSpan);
					if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
						if (contextSpan.hasCommonContext()) {
							i = Math.max(i, contextSpan.end() - 1);
						}
						continue;
					}
					if (probe.ctxCol >= 0) {
						v[probe.ctxCol] = ctx;
					}
				}
				v[probe.valueCol] = ctxActive
						? view.neighborInContextSpan(runId, i)
						: view.neighborAt(runId, i);
				if (next.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildProbeClose(LmdbNativeKernelIr.ProbeClose close, Op next, boolean booleanMode) {
		// Checks whether the key's run contains the target; with multiplicity each match continues
		// once, except in boolean mode where one continuation is enough.
		NativeLmdbQuerySource.RunView view = close.dynamic
				? context.dynamicAdjacencies[close.adjacency]
				: context.adjacencies[close.adjacency];
		return () -> {
			long key = read(close.key);
			long target = read(close.target);
			if (key == -1L || target == -1L) {
				return false;
			}
			long runId;
			if (close.dynamic) {
				long pred = read(close.predicate);
				if (pred == -1L) {
					return false;
				}
				runId = context.dynamicAdjacencies[close.adjacency].runFor(key, pred);
				if (runId == -2) {
					throw new IllegalStateException(
							"dynamic adjacency refused a runtime predicate after kernel bind");
				}
			} else {
				runId = context.adjacencies[close.adjacency].find(key);
			}
			if (runId <= 0) {
				return false;
			}
			long matches = 0;
			long size = view.size(runId);
			// With seek, a non-negative lower bound starts a contiguous scan of equal neighbours;
			// otherwise the whole run is compared.
			if (close.seek) {
				long lower = view.lowerBound(runId, 0, target, 0);
				if (lower >= 0) {
					for (long i = lower; i < size && view.neighborAt(runId, i) == target; i++) {
						poll();
						matches++;
					}
				} else {
					for (long i = 0; i < size; i++) {
						poll();
						if (view.neighborAt(runId, i) == target) {
							matches++;
						}
					}
				}
			} else {
				for (long i = 0; i < size; i++) {
					poll();
					if (view.neighborAt(runId, i) == target) {
						matches++;
					}
				}
			}
			// Three matches with multiplicity run the continuation three times, stopping early if
			// it asks to stop.
			if (close.multiplicity && !booleanMode) {
				for (long i = 0; i < matches; i++) {
					poll();
					if (next.run()) {
						return true;
					}
				}
			} else if (matches > 0) {
				return next.run();
			}
			return false;
		};
	}

	// ---- SIP probe --------------------------------------------------------------------------

	private Op buildSipDomainProbe(LmdbNativeKernelIr.SipDomainProbe n, Op next) {
		// Domain keys are probed in KEY_CHUNK batches, and each key with a run walks its
		// neighbours.
		NativeLmdbQuerySource.NativeAdjacency adj = context.adjacencies[n.probeAdjacency];
		final long[] dom = context.keyDomains[n.domain];
		final int d0 = context.keyDomainOffsets[n.domain];
		final int dn = context.keyDomainLengths[n.domain];
		final long[] handles = new long[KEY_CHUNK];
		final int sid = registerSipBatchProbe(n);
		final boolean ca = n.ctxActive();
		return () -> {
			for (int base = 0; base < dn; base += KEY_CHUNK) {
				final int len = Math.min(KEY_CHUNK, dn - base);
				final int hits = adj.findBatch(dom, d0 + base, len, handles, 0);
				if (telemetry) {
					sipBatchTests[sid] += len;
					sipBatchRejects[sid] += len - hits;
				}
				for (int j = 0; j < len; j++) {
					final long rh = handles[j];
					// Non-positive handles mean the key had no run.
					if (rh <= 0) {
						continue;
					}
					v[n.keyCol] = dom[d0 + base + j];
					final long sz = adj.size(rh);
					for (long x = 0; x < sz; x++) {
						poll();
						if (ca) {
							final long c = KernelRuntime.contextInSpan(adj, rh, x, contextSpan);
							if (!ctxAccepted(c, n.ctxMatch, n.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									x = Math.max(x, contextSpan.end() - 1);
								}
								continue;
							}
							if (n.ctxCol >= 0) {
								v[n.ctxCol] = c;
							}
						}
						v[n.valueCol] = ca ? adj.neighborInContextSpan(rh, x) : adj.neighborAt(rh, x);
						if (next.run()) {
							return true;
						}
					}
				}
			}
			return false;
		};
	}

	private Op buildSipKeyProbe(LmdbNativeKernelIr.SipKeyProbe n, Op next) {
		// Keys come from a domain adjacency's key cursor, filled KEY_CHUNK at a time and probed
		// against the second adjacency.
		NativeLmdbQuerySource.NativeAdjacency domain = context.adjacencies[n.domainAdjacency];
		NativeLmdbQuerySource.NativeAdjacency adj = context.adjacencies[n.probeAdjacency];
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		final long[] keys = new long[KEY_CHUNK];
		final long[] handles = new long[KEY_CHUNK];
		final int sid = registerSipBatchProbe(n);
		final boolean ca = n.ctxActive();
		return () -> {
			final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cur = domain.openKeyRunCursor();
			if (cur == null) {
				return false;
			}
			slot[0] = cur;
			Throwable failed = null;
			try {
				int got;
				while ((got = cur.fillKeys(keys, 0, KEY_CHUNK)) > 0) {
					poll();
					final int hits = adj.findBatch(keys, 0, got, handles, 0);
					if (telemetry) {
						sipBatchTests[sid] += got;
						sipBatchRejects[sid] += got - hits;
					}
					for (int j = 0; j < got; j++) {
						final long rh = handles[j];
						if (rh <= 0) {
							continue;
						}
						v[n.keyCol] = keys[j];
						final long sz = adj.size(rh);
						for (long x = 0; x < sz; x++) {
							poll();
							if (ca) {
								final long c = KernelRuntime.contextInSpan(adj, rh, x, contextSpan);
								if (!ctxAccepted(c, n.ctxMatch, n.ctxExcludeDefault)) {
									if (contextSpan.hasCommonContext()) {
										x = Math.max(x, contextSpan.end() - 1);
									}
									continue;
								}
								if (n.ctxCol >= 0) {
									v[n.ctxCol] = c;
								}
							}
							v[n.valueCol] = ca ? adj.neighborInContextSpan(rh, x) : adj.neighborAt(rh, x);
							if (next.run()) {
								return true;
							}
						}
					}
				}
				return false;
			} catch (RuntimeException | Error e) {
				failed = e;
				throw e;
			} finally {
				slot[0] = null;
				KernelRuntime.closeCursor(cur, failed);
			}
		};
	}

	// ---- Predicate-wildcard SIP -------------------------------------------------------------

	private Op buildSipDomainWildcard(LmdbNativeKernelIr.SipDomainWildcard n, Op next) {
		// For each predicate plane the domain is probed in batches; batch status 2 stops the whole
		// op and status 1 ends the plane.
		NativeLmdbQuerySource.WildcardAdjacency wc = context.wildcardAdjacencies[n.wildcardView];
		final long[] dom = context.keyDomains[n.domain];
		final int d0 = context.keyDomainOffsets[n.domain];
		final int dn = context.keyDomainLengths[n.domain];
		final long[] handles = new long[KEY_CHUNK];
		return () -> {
			for (int plane = 0; plane < wc.predicateCount(); plane++) {
				poll();
				wc.bind(plane);
				boolean predicateDone = false;
				for (int base = 0; base < dn && !predicateDone; base += KEY_CHUNK) {
					final int len = Math.min(KEY_CHUNK, dn - base);
					wc.findBatch(dom, d0 + base, len, handles, 0);
					final int status = runWildcardSipBatch(n, wc, dom, d0 + base, len, handles, plane, n.demand, n.keyCol,
							n.predicateCol, n.valueCol, n.ctxCol, n.ctxMatch, n.ctxExcludeDefault, next);
					if (status == 2) {
						return true;
					}
					predicateDone = status == 1;
				}
				// Under NODE_ANY one emitted pair finishes the whole op.
				if (predicateDone && n.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					return false;
				}
			}
			return false;
		};
	}

	private Op buildSipKeyWildcard(LmdbNativeKernelIr.SipKeyWildcard n, Op next) {
		// Like the domain form, but keys come from a domain adjacency's key cursor reopened for
		// each plane.
		NativeLmdbQuerySource.NativeAdjacency domain = context.adjacencies[n.domainAdjacency];
		NativeLmdbQuerySource.WildcardAdjacency wc = context.wildcardAdjacencies[n.wildcardView];
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		final long[] keys = new long[KEY_CHUNK];
		final long[] handles = new long[KEY_CHUNK];
		return () -> {
			for (int plane = 0; plane < wc.predicateCount(); plane++) {
				poll();
				wc.bind(plane);
				final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cur = domain.openKeyRunCursor();
				// A null key cursor ends the op without trying later planes.
				if (cur == null) {
					return false;
				}
				slot[0] = cur;
				boolean predicateDone = false;
				Throwable failed = null;
				try {
					int got;
					// A plane is abandoned once a batch reports it done.
					while (!predicateDone && (got = cur.fillKeys(keys, 0, KEY_CHUNK)) > 0) {
						wc.findBatch(keys, 0, got, handles, 0);
						final int status = runWildcardSipBatch(n, wc, keys, 0, got, handles, plane, n.demand, n.keyCol,
								n.predicateCol, n.valueCol, n.ctxCol, n.ctxMatch, n.ctxExcludeDefault, next);
						if (status == 2) {
							return true;
						}
						predicateDone = status == 1;
					}
				} catch (RuntimeException | Error e) {
					failed = e;
					throw e;
				} finally {
					slot[0] = null;
					KernelRuntime.closeCursor(cur, failed);
				}
				if (predicateDone && n.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					return false;
				}
			}
			return false;
		};
	}

	/**
	 * Drives one SIP-probe batch against the current wildcard plane. PAYLOAD additionally binds the neighbour of
	 * every accepted ordinal of the resolved run (the ordinal advances by the common-context skip); NODE_ANY and
	 * PREDICATE_ANY stop after the first emitted pair; PAIR_PRESENCE emits once per resolved pair.
	 *
	 * @return {@code 2} when the downstream step asked to stop, {@code 1} once a lane emitted through a
	 *         NODE_ANY/PREDICATE_ANY tail (the caller closes the plane), {@code 0} otherwise.
	 */
	private int runWildcardSipBatch(final LmdbNativeKernelIr.Node node, final NativeLmdbQuerySource.WildcardAdjacency wc,
			final long[] keys, final int keyOff, final int got, final long[] handles, final int plane,
			final LmdbWildcardPhysicalDemand.Demand demand, final int keyCol, final int predicateCol, final int valueCol,
			final int ctxCol, final LmdbNativeKernelIr.Operand ctxMatch, final boolean ctxExcludeDefault, final Op next) {
		// Context handling is on when any context field is set.
		final boolean ca = ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		for (int j = 0; j < got; j++) {
			final long h = handles[j];
			// -2 is a refusal of the plane after bind.
			if (h == -2) {
				throw new IllegalStateException("wildcard adjacency refused a SIP plane after kernel bind");
			}
			if (h <= 0) {
				continue;
			}
			final long sz = wc.size(h);
			v[keyCol] = keys[keyOff + j];
			// In a multiplicity tail the whole run length is added to the terminal without walking
			// it: a run of 7 adds 7.
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY && wildcardMultiplicityTail(node)) {
				v[predicateCol] = wc.predicateAt(plane);
				updateTerminalBy(sz);
				continue;
			}
			if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
				// Presence demands skip keys whose run has no accepted context.
				if (ca && !hasAcceptedWildcardSipContext(wc, h, sz, ctxMatch, ctxExcludeDefault)) {
					continue;
				}
				if (demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					v[predicateCol] = wc.predicateAt(plane);
				}
				if (next.run()) {
					return 2;
				}
				if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
						|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
					return 1;
				}
				continue;
			}
			// Other demands walk every position, binding the neighbour only for PAYLOAD.
			v[predicateCol] = wc.predicateAt(plane);
			for (long x = 0; x < sz; x++) {
				poll();
				if (ca) {
					final long c = KernelRuntime.contextInSpan(wc, h, x, contextSpan);
					if (!ctxAccepted(c, ctxMatch, ctxExcludeDefault)) {
						if (contextSpan.hasCommonContext()) {
							x = Math.max(x, contextSpan.end() - 1);
						}
						continue;
					}
					if (ctxCol >= 0) {
						v[ctxCol] = c;
					}
				}
				if (demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					v[valueCol] = ca ? wc.neighborInContextSpan(h, x) : wc.neighborAt(h, x);
				}
				if (next.run()) {
					return 2;
				}
			}
		}
		return 0;
	}

	// True when the node is the last pipeline step of an aggregating kernel, is a context-free
	// pair-multiplicity wildcard leg, and no aggregate reads its value or context column; the
	// whole run length can then be added to the terminal at once.
	private boolean wildcardMultiplicityTail(final LmdbNativeKernelIr.Node node) {
		if (aggregate == null || kernel.pipeline.isEmpty()
				|| kernel.pipeline.get(kernel.pipeline.size() - 1) != node) {
			return false;
		}
		final int valueCol;
		final int ctxCol;
		if (node instanceof LmdbNativeKernelIr.SipDomainWildcard sd) {
			if (sd.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY || sd.ctxActive()) {
				return false;
			}
			valueCol = sd.valueCol;
			ctxCol = sd.ctxCol;
		} else if (node instanceof LmdbNativeKernelIr.SipKeyWildcard sk) {
			if (sk.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY || sk.ctxActive()) {
				return false;
			}
			valueCol = sk.valueCol;
			ctxCol = sk.ctxCol;
		} else {
			return false;
		}
		// No group key and no aggregate output may read the leg's value or context column.
		for (final int g : aggregate.groupCols) {
			// A group column reading the leg's value or context would need each position bound.
			if (g == valueCol || g == ctxCol) {
				return false;
			}
		}
		for (final LmdbNativeKernelIr.AggregateOutput out : aggregate.outputs) {
			// Plain row counts read no column.
			if (out.kind == 0) {
				continue;
			}
			// Counting a bound column other than the leg's value or context is unaffected by
			// skipping positions.
			if (out.kind == 1 && out.col != valueCol && out.col != ctxCol) {
				continue;
			}
			return false;
		}
		return true;
	}

	private boolean hasAcceptedWildcardSipContext(final NativeLmdbQuerySource.WildcardAdjacency wc, final long h,
			final long sz, final LmdbNativeKernelIr.Operand ctxMatch, final boolean ctxExcludeDefault) {
		// Scans positions in order until one context is accepted; no span skipping is applied
		// here.
		for (long x = 0; x < sz; x++) {
			poll();
			final long c = KernelRuntime.contextInSpan(wc, h, x, contextSpan);
			if (ctxAccepted(c, ctxMatch, ctxExcludeDefault)) {
				return true;
			}
		}
		return false;
	}

	// ---- scans ------------------------------------------------------------------------------

	private long[] scanBuffer(final int scan) {
		// 1024 longs hold the 256 quads each fill asks for.
		long[] buffer = scanBuffers[scan];
		if (buffer == null) {
			buffer = new long[1024];
			scanBuffers[scan] = buffer;
		}
		return buffer;
	}

	private Op buildScanQuad(LmdbNativeKernelIr.ScanQuad n, Op next) {
		// Terms are read from the current row, so the scan is reopened for every run of the op.
		return () -> {
			final long s = n.terms[0] == null ? -1 : read(n.terms[0]);
			final long p = n.terms[1] == null ? -1 : read(n.terms[1]);
			final long o = n.terms[2] == null ? -1 : read(n.terms[2]);
			final long c = n.terms[3] == null ? -1 : read(n.terms[3]);
			final KernelQuadCursor cur = context.scanner.open(n.scan, s, p, o, c);
			Throwable failed = null;
			try {
				final long[] buf = scanBuffer(n.scan);
				int got;
				while ((got = cur.fill(buf, 256)) > 0) {
					// One cancellation check per batch of up to 256 quads.
					KernelRuntime.checkCancelled(cancel);
					for (int i = 0; i < got; i++) {
						for (int j = 0; j < 4; j++) {
							if (n.outCols[j] >= 0) {
								v[n.outCols[j]] = buf[i * 4 + j];
							}
						}
						if (next.run()) {
							return true;
						}
					}
				}
				return false;
			} catch (RuntimeException | Error e) {
				failed = e;
				throw e;
			} finally {
				KernelRuntime.closeScanCursor(cur, failed);
			}
		};
	}

	// ---- factor prefix predicates ------------------------------------------------------------

	private long guardScalar(final LmdbNativeKernelIr.Operand operand, final long[] values,
			final LmdbNativeKernelIr.FactorCountGuards factor) {
		// Operands the factor provides are read from values at their factor position; all others
		// come from the context or v.
		final int position = factor.position(operand);
		return position < 0 ? read(operand) : values[position];
	}

	private long[] guardColumn(final LmdbNativeKernelIr.Operand operand, final long[][] batch,
			final LmdbNativeKernelIr.FactorCountGuards factor) {
		// Gives the factor's column array for provided operands and null otherwise; filter passes
		// both the column and the scalar to the mask helpers.
		final int position = factor.position(operand);
		return position < 0 ? null : batch[position];
	}

	private KernelFactorPredicate countPredicate(final LmdbNativeKernelIr.FactorCountGuards factor) {
		// Adapts the factor's guard filters to KernelFactorPredicate, both per binding (test) and
		// over a selection of batched rows (filter).
		return new KernelFactorPredicate() {
			@Override
			public int guardCount() {
				return factor.guards.length;
			}

			@Override
			public long dependencies(final int guard) {
				return factor.dependencies[guard];
			}

			@Override
			public boolean test(final int guard, final long[] values) {
				final LmdbNativeKernelIr.Node node = factor.guards[guard];
				if (node instanceof LmdbNativeKernelIr.FilterCompareId compare) {
					final long lhs = guardScalar(compare.left, values, factor);
					final long rhs = guardScalar(compare.right, values, factor);
					return compare.negated ? lhs != rhs : lhs == rhs;
				}
				if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible compat) {
					final long value = guardScalar(compat.value, values, factor);
					// An unbound value is compatible with any constant.
					return value == -1 || value == context.constants[compat.constant];
				}
				if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned range) {
					final long value = guardScalar(range.value, values, factor);
					// Inclusive unsigned range: with low 10 and high 20, values 10 and 20 pass,
					// while -1, compared as unsigned, is the largest value and fails.
					return Long.compareUnsigned(value, context.constants[range.lowConstant]) >= 0
							&& Long.compareUnsigned(value, context.constants[range.highConstant]) <= 0;
				}
				// The guards reaching this point are membership filters.
				final LmdbNativeKernelIr.FilterInConstants membership = (LmdbNativeKernelIr.FilterInConstants) node;
				final long value = guardScalar(membership.value, values, factor);
				for (final int constant : membership.constantIndices) {
					if (value == context.constants[constant]) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void filter(final int guard, final long[][] columns, final long[] bound, final long[] selection,
					final int count) {
				final LmdbNativeKernelIr.Node node = factor.guards[guard];
				if (node instanceof LmdbNativeKernelIr.FilterCompareId compare) {
					KernelIdMasks.compare(guardColumn(compare.left, columns, factor),
							guardScalar(compare.left, bound, factor), guardColumn(compare.right, columns, factor),
							guardScalar(compare.right, bound, factor), compare.negated,
							selection, count);
					return;
				}
				if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible compat) {
					KernelIdMasks.compatible(guardColumn(compat.value, columns, factor),
							guardScalar(compat.value, bound, factor), context.constants[compat.constant],
							selection, count);
					return;
				}
				if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned range) {
					KernelIdMasks.range(guardColumn(range.value, columns, factor),
							guardScalar(range.value, bound, factor), context.constants[range.lowConstant],
							context.constants[range.highConstant], selection, count);
					return;
				}
				final LmdbNativeKernelIr.FilterInConstants membership = (LmdbNativeKernelIr.FilterInConstants) node;
				final int[] constants = membership.constantIndices;
				// in4 takes exactly four constants; shorter lists repeat the first one
				KernelIdMasks.in4(guardColumn(membership.value, columns, factor),
						guardScalar(membership.value, bound, factor),
						context.constants[constants[0]],
						context.constants[constants[constants.length > 1 ? 1 : 0]],
						context.constants[constants[constants.length > 2 ? 2 : 0]],
						context.constants[constants[constants.length > 3 ? 3 : 0]], selection, count);
			}
		};
	}

	private Op buildAggregateProjections() {
		// Drives a marginal cursor over a plan and folds each projection's rows into its aggregate
		// channels; when a projection has exactly one non-group column it is consumed in windows
		// of ids.
		LmdbNativeKernelIr.AggregateProjections spec = kernel.aggregateProjections;
		LmdbNativeKernelIr.PlanRows plan = spec.input;
		int[][] columns = spec.layout.columns();
		boolean[] exact = spec.layout.exactWeights();
		int[][] channels = new int[columns.length][];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = spec.layout.channels(i);
		}
		int[] allChannels = new int[aggregate.outputs.length];
		for (int i = 0; i < allChannels.length; i++) {
			allChannels[i] = i;
		}
		// Bitmask of plan output columns any projection reads, so plans are limited to 64 output
		// columns here.
		long used = 0L;
		for (int[] projection : columns) {
			for (int column : projection) {
				used |= 1L << column;
			}
		}
		long demanded = used;
		long groupMask = 0L;
		// Marks plan output positions that feed group columns.
		for (int c = 0; c < plan.outCols.length; c++) {
			for (int group : aggregate.groupCols) {
				if (plan.outCols[c] == group) {
					groupMask |= 1L << c;
				}
			}
		}
		long groupedColumns = groupMask;
		int[] arguments = new int[columns.length];
		Arrays.fill(arguments, -1);
		// A projection's argument is its single non-group column: columns {0,2} with group {0}
		// give 2, while {1,2} with no group columns give -1 because there are two.
		for (int p = 0; p < columns.length; p++) {
			for (int c : columns[p]) {
				if ((groupedColumns & (1L << c)) == 0L) {
					if (arguments[p] != -1) {
						arguments[p] = -1;
						break;
					}
					arguments[p] = c;
				}
			}
		}
		return () -> {
			KernelPlan bound = context.plans[plan.plan];
			for (int inputIndex = 0; inputIndex < plan.inputs.length; inputIndex++) {
				bound.setInput(inputIndex, read(plan.inputs[inputIndex]));
			}
			KernelMarginalCursor input = KernelMarginalCursor.open(bound, plan.outCols.length,
					columns, exact, cancel);
			Throwable failure = null;
			try {
				boolean countPartitions = LmdbNativeKernelIr.permitsPrefixPartitions(aggregate);
				// Prefix partitions are enabled only when the IR allows them for this aggregate.
				if (countPartitions) {
					input.permitPrefixPartitions();
				}
				while (input.nextBatch()) {
					int flatCount = input.flatRowCount();
					// Flat rows carry their own weights and update every channel, binding only
					// demanded columns.
					if (flatCount != 0) {
						long[] flatValues = input.flatValues();
						long[] flatWeights = input.flatWeights();
						for (int row = 0; row < flatCount; row++) {
							int base = row * plan.outCols.length;
							// Visits the set bits of demanded: a mask of 0b101 binds columns 0 and
							// then 2.
							for (long rest = demanded; rest != 0L; rest &= rest - 1L) {
								int column = Long.numberOfTrailingZeros(rest);
								v[plan.outCols[column]] = flatValues[base + column];
							}
							updateMarginal(allChannels, flatWeights[row]);
						}
						input.finishFlat();
						continue;
					}
					// When all group columns are constant in this batch, the group is computed
					// once per projection instead of per row.
					boolean constantGroups = (input.constantColumns() & groupedColumns) == groupedColumns;
					for (int projectionIndex = 0; projectionIndex < columns.length; projectionIndex++) {
						int group = -1;
						// The window path applies only when the cursor's window column is this
						// projection's argument.
						if (arguments[projectionIndex] >= 0
								&& input.windowColumn(projectionIndex) == arguments[projectionIndex]) {
							long scale = 0L;
							int size;
							while ((size = input.nextWindow(projectionIndex)) != 0) {
								long[] ids = input.windowValues();
								long[] weights = input.windowWeights();
								int start = input.windowStart();
								int end = start + size;
								// A new prefix resets the group and scale and re-binds the
								// projection's non-argument columns.
								if (input.windowPrefixChanged()) {
									group = -1;
									scale = 0L;
									for (int column : columns[projectionIndex]) {
										if (column != arguments[projectionIndex]) {
											v[plan.outCols[column]] = input.value(column);
										}
									}
								}
								if (group < 0) {
									group = marginalGroup();
								}
								for (int k = start; k < end; k++) {
									v[plan.outCols[arguments[projectionIndex]]] = ids[k];
									long weight = 1L;
									// Exact projections weight each id by the window scale times
									// its own weight when a channel observes weights; otherwise
									// each id counts once.
									if (exact[projectionIndex] && marginalWeightObserved(channels[projectionIndex])) {
										if (scale == 0L) {
											scale = input.windowScale();
										}
										weight = Math.multiplyExact(scale, weights[k]);
									}
									updateMarginal(channels[projectionIndex], weight, group);
								}
							}
						} else while (input.next(projectionIndex)) {
							// Row at a time, every projection column is bound and the group
							// recomputed unless group columns are constant.
							for (int column : columns[projectionIndex]) {
								v[plan.outCols[column]] = input.value(column);
							}
							if (group < 0 || !constantGroups) {
								group = marginalGroup();
							}
							updateMarginal(channels[projectionIndex],
									exact[projectionIndex] && marginalWeightObserved(channels[projectionIndex])
											? input.multiplicity()
											: 1L,
									group);
						}
					}
				}
			} catch (RuntimeException | Error problem) {
				failure = problem;
				throw problem;
			} finally {
				// Restores plan output columns to their input value or -1, so later ops see the
				// same binding as before; a close failure is rethrown only when nothing else
				// failed.
				Throwable closing = KernelRuntime.closeResource(input, failure);
				for (int col : plan.outCols) {
					int inputIndex = plan.inputForColumn(col);
					v[col] = inputIndex < 0 ? -1L : bound.input(inputIndex);
				}
				if (failure == null) {
					KernelRuntime.rethrowCloseFailure(closing);
				}
			}
			return false;
		};
	}

	private boolean marginalWeightObserved(int[] channels) {
		// Weights matter when a channel counts every row or when its value column is bound.
		for (int channel : channels) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[channel];
			if (output.kind == 0 || KernelHooks.isBoundValue(hooks, v[output.col])) {
				return true;
			}
		}
		return false;
	}

	private int marginalGroup() {
		// With a group sink the sink tracks groups itself, so no id is assigned.
		if (groupSink != null) {
			return -1;
		}
		int group;
		if (aggregate.groupCols.length == 0) {
			group = 0;
		} else if (aggregate.groupCols.length == 1) {
			group = groups.getOrInsert(v[aggregate.groupCols[0]]);
		} else {
			for (int i = 0; i < aggregate.groupCols.length; i++) {
				groupScratch[i] = v[aggregate.groupCols[i]];
			}
			group = groupKeys.internOrGet(groupScratch, 0);
		}
		ensure(group);
		return group;
	}

	private void updateMarginal(int[] channels, long weight) {
		updateMarginal(channels, weight, -1);
	}

	private void updateMarginal(int[] channels, long weight, int group) {
		// With a sink, each channel's value goes to it, -1 when unbound, along with the weight.
		if (groupSink != null) {
			for (int i = 0; i < aggregate.groupCols.length; i++) {
				boundedGroupInput[i] = v[aggregate.groupCols[i]];
			}
			// A projection with no channels still records its group in the sink.
			if (channels.length == 0) {
				groupSink.addChannel(boundedGroupInput, -1, -1L, 1L);
			}
			for (int channel : channels) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[channel];
				long value = output.kind == 0 ? 0L : v[output.col];
				groupSink.addChannel(boundedGroupInput, channel,
						output.kind != 0 && !KernelHooks.isBoundValue(hooks, value) ? -1L : value, weight);
			}
			return;
		}
		// Callers without a precomputed group get one here.
		if (group < 0) {
			group = marginalGroup();
		}
		for (int i : channels) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			long value = output.col < 0 ? 0L : v[output.col];
			switch (output.kind) {
			case 0:
				// addExact stops a count from wrapping.
				agC[i][group] = Math.addExact(agC[i][group], weight);
				break;
			case 1:
			case 2:
				if (KernelHooks.isBoundValue(hooks, value)) {
					if (output.kind == 1) {
						agC[i][group] = Math.addExact(agC[i][group], weight);
					} else if (output.hookDistinct) {
						hooks.accumulateDistinct(i, group, value);
					} else {
						// Distinct sets ignore the weight; each value counts once.
						agD[i][group].add(value);
					}
				}
				break;
			case 3:
			case 6:
				if (KernelHooks.isBoundValue(hooks, value)) {
					// Weighted numeric aggregates pass the weight to the hooks.
					hooks.accumulateNumericWeighted(i, group, value, weight);
				}
				break;
			case 9:
			case 10:
				if (KernelHooks.isBoundValue(hooks, value)) {
					if (output.hookDistinct) {
						hooks.accumulateDistinct(i, group, value);
					} else if (agD[i][group].add(value)) {
						hooks.accumulateNumeric(i, group, value);
					}
				}
				break;
			case 7:
			case 8:
				if (KernelHooks.isBoundValue(hooks, value)) {
					// The first bound value wins outright; later ones replace it when the hooks
					// say so.
					if (!agB[i][group]
							|| hooks.replacesWinner(value, agW[i][group], output.kind == 7,
									hooks.aggregatePositionMask(i))) {
						agW[i][group] = value;
						agB[i][group] = true;
					}
				}
				break;
			default:
				// Other kinds have no marginal form.
				throw new IllegalStateException("unsupported marginal channel");
			}
		}
	}

	private Op buildPlanFactors(LmdbNativeKernelIr.PlanFactors plan, Op next) {
		// Opens a factor cursor over the plan and, when it is grouped and counts fold or guards
		// exist, reduces each prefix to a count where possible; otherwise bindings or row windows
		// run the continuation.
		LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
		KernelFactorPredicate predicate = spec == null ? null : countPredicate(spec);
		long[] terminalValues = spec == null
				? null
				: new long[spec.terminalCols.length];
		return () -> {
			KernelPlan bound = context.plans[plan.plan];
			for (int i = 0; i < plan.inputs.length; i++) {
				bound.setInput(i, read(plan.inputs[i]));
			}
			KernelFactorCursor cursor = KernelFactorCursor.open(bound, plan.outCols.length,
					plan.scalarOutputs, cancel);
			factorCursor = cursor;
			long[] values = cursor.values();
			try {
				// Folded or guarded counting works per prefix.
				if (cursor.grouped()
						&& (factorCountFold || predicate != null)) {
					while (cursor.nextPrefix()) {
						if (predicate != null) {
							// A count is exact when some output counts every row or its terminal
							// value is bound for this prefix.
							boolean exact = false;
							for (LmdbNativeKernelIr.AggregateOutput output : ((LmdbNativeKernelIr.Aggregate) kernel.terminal).outputs) {
								if (output.kind == 0) {
									exact = true;
									break;
								}
								int index = Arrays.binarySearch(spec.terminalCols, output.col);
								if (KernelHooks.isBoundValue(hooks,
										guardScalar(spec.terminalValues[index], values, spec))) {
									exact = true;
								}
							}
							// A non-negative result is the prefix's count under the guards;
							// negative means the bindings must be enumerated.
							long reduced = cursor.reduceIndependent(predicate,
									spec.terminalDependencies, exact);
							if (reduced >= 0L) {
								for (int i = 0; i < terminalValues.length; i++) {
									terminalValues[i] = guardScalar(spec.terminalValues[i], values, spec);
								}
								for (int i = 0; i < terminalValues.length; i++) {
									v[spec.terminalCols[i]] = terminalValues[i];
								}
								// A zero count binds the terminal values but adds nothing.
								if (reduced != 0L) {
									updateTerminalBy(reduced);
								}
								continue;
							}
						}
						// With folding, updateTerminal adds opened multiplicities here and the
						// total is scaled by the remainder: 3 accepted with a remainder of 4 adds
						// 12.
						factorAccepted = 0L;
						while (cursor.nextBinding()) {
							for (int i = 0; i < plan.scalarOutputs.length; i++) {
								v[plan.outCols[plan.scalarOutputs[i]]] = values[i];
							}
							if (next.run()) {
								return true;
							}
						}
						if (factorCountFold && factorAccepted != 0L) {
							updateTerminalBy(Math.multiplyExact(factorAccepted, cursor.remainderMultiplicity()));
						}
					}
					return false;
				}
				// Grouped without folding: each binding runs the continuation, which reads the
				// multiplicity from the cursor.
				if (cursor.grouped()) {
					while (cursor.next()) {
						for (int i = 0; i < plan.scalarOutputs.length; i++) {
							v[plan.outCols[plan.scalarOutputs[i]]] = values[i];
						}
						if (next.run()) {
							return true;
						}
					}
					return false;
				}

				// Ungrouped cursors yield row windows, and each row's weight is left in
				// factorFallbackWeight for updateTerminal.
				long[] rows = cursor.rowValues();
				long[] weights = cursor.rowWeights();
				int n;
				while ((n = cursor.nextRowWindow()) != 0) {
					for (int i = 0; i < n; i++) {
						int base = i * plan.outCols.length;
						for (int output : plan.scalarOutputs) {
							v[plan.outCols[output]] = rows[base + output];
						}
						factorFallbackWeight = weights[i];
						if (next.run()) {
							return true;
						}
					}
				}
				return false;
			} catch (RuntimeException | Error failure) {
				// The cursor learns of the failure before the finally block closes it.
				cursor.closeOnFailure(failure);
				throw failure;
			} finally {
				try {
					cursor.close();
				} finally {
					factorCursor = null;
					// Output columns go back to their input value or -1 so the binding matches the
					// state before the op ran.
					for (int col : plan.outCols) {
						int input = plan.inputForColumn(col);
						v[col] = input < 0 ? -1L : bound.input(input);
					}
				}
			}
		};
	}

	private Op buildPlanRows(LmdbNativeKernelIr.PlanRows plan, Op next) {
		// Weighted plan counting adds each row's multiplicity to the terminal and never runs the
		// continuation.
		int width = plan.outCols.length;
		boolean weighted = LmdbNativeKernelIr.weightedPlanCount(kernel);
		long[] bagWeights = weighted ? new long[256] : null;
		return () -> {
			KernelPlan bound = context.plans[plan.plan];
			for (int i = 0; i < plan.inputs.length; i++) {
				bound.setInput(i, read(plan.inputs[i]));
			}
			KernelPlan.Cursor cursor = bound.open();
			planCursors[plan.plan] = cursor;
			long[] buffer = planBuffers[plan.plan];
			if (buffer == null) {
				// 256 rows per fill times the row width, at least one long.
				buffer = new long[256 * Math.max(width, 1)];
				planBuffers[plan.plan] = buffer;
			}
			Throwable failure = null;
			try {
				int n;
				while ((n = weighted
						? cursor.fillWeighted(buffer, bagWeights, 256)
						: cursor.fill(buffer, 256)) > 0) {
					// Poll once per batch so that weighted counting, which never calls the next step, can still stop.
					poll();
					for (int i = 0; i < n; i++) {
						for (int j = 0; j < width; j++) {
							v[plan.outCols[j]] = buffer[i * width + j];
						}
						if (weighted) {
							// A weight of zero or less would corrupt counts.
							if (bagWeights[i] <= 0L) {
								throw new IllegalStateException("nonpositive plan multiplicity");
							}
							updateTerminalBy(bagWeights[i]);
						} else if (next.run()) {
							return true;
						}
					}
				}
				return false;
			} catch (RuntimeException | Error problem) {
				failure = problem;
				throw problem;
			} finally {
				// The slot is cleared first so close does not reach a cursor already being closed.
				planCursors[plan.plan] = null;
				try {
					KernelRuntime.closePlanCursor(cursor, failure);
				} finally {
					for (int col : plan.outCols) {
						int input = plan.inputForColumn(col);
						v[col] = input < 0 ? -1L : bound.input(input);
					}
				}
			}
		};
	}

	private Op buildIntersect(LmdbNativeKernelIr.Intersect intersect, Op next) {
		return buildIntersect(intersect, next, false);
	}

	private Op buildIntersect(LmdbNativeKernelIr.Intersect intersect, Op next, boolean countGroups) {
		// One intersection cursor is made at build and registered for close; each run rebinds its
		// keys from the current row.
		NativeLmdbQuerySource.NativeAdjacency[] views = new NativeLmdbQuerySource.NativeAdjacency[intersect.adjacencies.length];
		for (int i = 0; i < views.length; i++) {
			views[i] = context.adjacencies[intersect.adjacencies[i]];
		}
		KernelExpansionCursors.Intersection cursor = new KernelExpansionCursors.Intersection(views, cancel);
		intersectionCursors.add(cursor);
		// Counting every remaining group in one call applies only to count tails the IR marks for
		// it.
		boolean totalCount = countGroups && LmdbNativeKernelIr.intersectionTotalCountTail(kernel);
		return () -> {
			for (int viewIndex = 0; viewIndex < views.length; viewIndex++) {
				cursor.key(viewIndex, read(intersect.keys[viewIndex]));
			}
			cursor.bind();
			if (totalCount) {
				updateTerminalBy(cursor.countRemainingGroups());
			} else if (countGroups) {
				while (cursor.nextGroup()) {
					v[intersect.valueCol] = cursor.value();
					// A group's multiplicity counts only when some output counts every row or
					// reads a bound value; otherwise the group adds 1.
					boolean counted = false;
					for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
						if (output.kind == 0
								|| KernelHooks.isBoundValue(hooks, v[output.col])) {
							counted = true;
							break;
						}
					}
					updateTerminalBy(counted ? cursor.groupMultiplicity() : 1L);
				}
			} else while (cursor.next()) {
				v[intersect.valueCol] = cursor.value();
				if (next.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildLeftProbe(LmdbNativeKernelIr.LeftProbe probe, Op next) {
		// Emits each neighbour of the key; with an unbound key or no neighbours, continues once
		// with the value column set to -1.
		NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.adjacency];
		return () -> {
			boolean matched = false;
			long key = read(probe.key);
			if (key != -1L) {
				long rh = adjacency.find(key);
				if (rh > 0L) {
					long end = adjacency.size(rh);
					for (long i = 0; i < end; i++) {
						// One key can have a long neighbor list, so poll for each neighbor.
						poll();
						v[probe.valueCol] = adjacency.neighborAt(rh, i);
						matched = true;
						if (next.run()) {
							return true;
						}
					}
				}
			}
			if (!matched) {
				v[probe.valueCol] = -1L;
				return next.run();
			}
			return false;
		};
	}

	private Op buildPathExpand(LmdbNativeKernelIr.PathExpand path, Op next) {
		// A new path cursor is made per run from the current contexts and source, and closed on
		// normal and exceptional exit, with a close failure attached as suppressed.
		return () -> {
			long[] contexts = new long[path.contexts.length];
			for (int i = 0; i < contexts.length; i++) {
				contexts[i] = read(path.contexts[i]);
			}
			KernelExpansionCursors.Path cursor = new KernelExpansionCursors.Path(
					context.adjacencies[path.adjacency], read(path.source), path.minHops, contexts, cancel);
			boolean stopped = false;
			try {
				while (cursor.next()) {
					v[path.dstCol] = cursor.value();
					if (next.run()) {
						stopped = true;
						break;
					}
				}
			} catch (Throwable primary) {
				try {
					cursor.close();
				} catch (Throwable suppressed) {
					primary.addSuppressed(suppressed);
				}
				throw primary;
			}
			cursor.close();
			return stopped;
		};
	}

	private Op buildLeftGroup(LmdbNativeKernelIr.LeftGroup group, Op cont, boolean early) {
		// Each compiled group gets its own flag; the arm's terminal sets it before continuing.
		int flag = nextLeftGroupId++;
		int[] resetCols = group.resetColumns();
		int[] restoreCols = group.restoreColumns();
		long[] reuseSaved = new long[restoreCols.length];
		// The flag records whether the optional arm produced any row.
		Op arm = build(group.arm, 0, () -> {
			leftGroupFlags[flag] = true;
			return cont.run();
		}, early);
		return () -> {
			// Columns the group restores are saved before the arm runs, so an unmatched row can
			// undo the arm's bindings.
			for (int i = 0; i < restoreCols.length; i++) {
				reuseSaved[i] = v[restoreCols[i]];
			}
			leftGroupFlags[flag] = false;
			if (arm.run()) {
				return true;
			}
			// No arm row matched: restore, reset the group's columns to -1 and continue once.
			if (!leftGroupFlags[flag]) {
				for (int i = 0; i < restoreCols.length; i++) {
					v[restoreCols[i]] = reuseSaved[i];
				}
				for (int col : resetCols) {
					v[col] = -1L;
				}
				return cont.run();
			}
			return false;
		};
	}

	private Op buildLexicalFrameLeftJoin(LmdbNativeKernelIr.LexicalFrameLeftJoin group, Op cont, boolean early) {
		// Push form of the lexical-frame left join: problem columns are saved and cleared, the
		// left side runs, and for each left row the right side runs with compatibility checked in
		// tail.
		long[] saved = new long[group.problemCols.length];
		boolean[] any = new boolean[1];
		int[] right = group.resetColumns();
		Op tail = () -> {
			// Set before the compatibility check, so an incompatible right row still counts as a
			// match.
			any[0] = true;
			for (int i = 0; i < group.problemCols.length; i++) {
				long have = saved[i];
				long next = v[group.problemCols[i]];
				if (have != -1L && next != -1L && next != have) {
					return false;
				}
			}
			// Accepted rows continue with the outer problem values restored, which are cleared
			// again afterwards.
			restoreLexicalFrame(group.problemCols, saved);
			boolean stop = cont.run();
			clearLexicalFrame(group.problemCols);
			return stop;
		};
		Op rightOp = build(group.right, 0, tail, early);
		Op leftOp = build(group.left, 0, () -> {
			any[0] = false;
			clearLexicalFrame(group.problemCols);
			if (rightOp.run()) {
				return true;
			}
			// No right row at all: the right side's columns are reset and the left row continues.
			if (!any[0]) {
				for (int col : right) {
					v[col] = -1L;
				}
				restoreLexicalFrame(group.problemCols, saved);
				boolean stop = cont.run();
				clearLexicalFrame(group.problemCols);
				return stop;
			}
			return false;
		}, early);
		return () -> {
			// Outer problem values are saved before clearing and restored in finally even on
			// failure.
			for (int i = 0; i < group.problemCols.length; i++) {
				saved[i] = v[group.problemCols[i]];
			}
			clearLexicalFrame(group.problemCols);
			try {
				return leftOp.run();
			} finally {
				restoreLexicalFrame(group.problemCols, saved);
			}
		};
	}

	private void clearLexicalFrame(int[] cols) {
		for (int col : cols) {
			v[col] = -1L;
		}
	}

	private void restoreLexicalFrame(int[] cols, long[] saved) {
		for (int i = 0; i < cols.length; i++) {
			v[cols[i]] = saved[i];
		}
	}

	private Op buildExists(LmdbNativeKernelIr.Exists op, Op cont) {
		// The witness runs in boolean mode with a terminal returning true, so it stops at the
		// first match; negation flips the test.
		Op witness = build(op.pipeline, 0, () -> true, true);
		return () -> {
			boolean found = witness.run();
			if (op.negated ? !found : found) {
				return cont.run();
			}
			return false;
		};
	}

	private Op buildUnion(LmdbNativeKernelIr.Union op, Op cont, boolean early) {
		// Branches share the continuation and run in order, with reset columns cleared before
		// each.
		int[] reset = op.resetColumns();
		Op[] branches = new Op[op.branches.size()];
		for (int i = 0; i < branches.length; i++) {
			branches[i] = build(op.branches.get(i), 0, cont, early);
		}
		return () -> {
			for (Op branch : branches) {
				for (int col : reset) {
					v[col] = -1L;
				}
				if (branch.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildHashBuild(LmdbNativeKernelIr.HashBuild op, Op cont) {
		// The table is rebuilt from scratch on every run, then the continuation runs once.
		long[] keyScratch = hashKeyScratch[op.tableId];
		long[] rowScratch0 = hashPayloadScratch[op.tableId];
		Op down = build(op.pipeline, 0, () -> {
			// The build pipeline's terminal copies key and payload columns into scratch and adds
			// them to the table.
			for (int i = 0; i < op.keyCols.length; i++) {
				keyScratch[i] = v[op.keyCols[i]];
			}
			for (int i = 0; i < op.payloadCols.length; i++) {
				rowScratch0[i] = v[op.payloadCols[i]];
			}
			hashTables[op.tableId].add(keyScratch, rowScratch0);
			return false;
		}, false);
		return () -> {
			hashTables[op.tableId] = new KernelRuntime.LongRowMap(op.keyCols.length, op.payloadCols.length,
					op.maxRows);
			// The build terminal returns false, so the whole build pipeline is drained.
			down.run();
			return cont.run();
		};
	}

	private Op buildHashProbe(LmdbNativeKernelIr.HashProbe op, Op cont) {
		// Each run looks up the current keys and walks the match chain, binding payload columns
		// per match.
		return () -> {
			long[] lk = hashKeyScratch[op.tableId];
			KernelRuntime.LongRowMap table = hashTables[op.tableId];
			for (int i = 0; i < op.keys.length; i++) {
				long key = read(op.keys[i]);
				lk[i] = key;
			}
			for (int mv = table.lookup(lk); mv >= 0; mv = table.next(mv)) {
				poll();
				for (int j = 0; j < op.dstCols.length; j++) {
					v[op.dstCols[j]] = table.payload(mv, j);
				}
				if (cont.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildFilterResidual(LmdbNativeKernelIr.FilterResidual op, Op cont) {
		// Residual arguments are written into the hook's engine slots before the residual is
		// tested.
		int stream = telemetry ? registerFilterSite(op) : -1;
		return () -> {
			for (int i = 0; i < op.args.length; i++) {
				long value = read(op.args[i]);
				hooks.residualSlot(op.engineSlots[i], value);
			}
			if (stream >= 0) {
				rfTest[stream]++;
				factorCandidates++;
			}
			// Counters move only when telemetry registered the site.
			if (hooks.testResidual(op.residualId)) {
				if (stream >= 0) {
					rfAccept[stream]++;
				}
				return cont.run();
			}
			if (stream >= 0) {
				factorRejected++;
			}
			return false;
		};
	}

	private Op buildFilterGuard(LmdbNativeKernelIr.Node op, Op cont) {
		// Membership filters with a domain also count as SIP sites under telemetry.
		int stream = telemetry ? registerFilterSite(op) : -1;
		int sipSite = telemetry && (op instanceof LmdbNativeKernelIr.FilterInConstants filter) && filter.domain >= 0
				? registerSipFilter(filter) : -1;
		return () -> {
			if (stream >= 0) {
				rfTest[stream]++;
				factorCandidates++;
			}
			if (sipSite >= 0) {
				sipTest[sipSite]++;
			}
			if (testFilterCondition(op)) {
				if (stream >= 0) {
					rfAccept[stream]++;
				}
				return cont.run();
			}
			if (stream >= 0) {
				factorRejected++;
			}
			if (sipSite >= 0) {
				sipReject[sipSite]++;
			}
			return false;
		};
	}

	private boolean testFilterCondition(LmdbNativeKernelIr.Node op) {
		// Evaluates one filter against the current row: id equality, entry compatibility,
		// membership, unsigned range, date or ordered comparisons, or a value hook.
		if (op instanceof LmdbNativeKernelIr.FilterCompareId filter) {
			long l = read(filter.left);
			long r = read(filter.right);
			boolean differ = l != r;
			return filter.negated ? differ : !differ;
		}
		if (op instanceof LmdbNativeKernelIr.FilterEntryCompatible filter) {
			long value = read(filter.value);
			// An unbound value is compatible with any constant.
			return value == -1L || value == context.constants[filter.constant];
		}
		if (op instanceof LmdbNativeKernelIr.FilterInConstants filter) {
			long value = read(filter.value);
			for (int constant : filter.constantIndices) {
				if (value == context.constants[constant]) {
					return true;
				}
			}
			return false;
		}
		if (op instanceof LmdbNativeKernelIr.FilterRangeUnsigned filter) {
			long value = read(filter.value);
			return Long.compareUnsigned(value, context.constants[filter.lowConstant]) >= 0
					&& Long.compareUnsigned(value, context.constants[filter.highConstant]) <= 0;
		}
		if (op instanceof LmdbNativeKernelIr.FilterDateCompare filter) {
			return KernelRuntime.testDateCompare(read(filter.value), context.constants[filter.constantIndex], filter.op,
					filter.constantOnLeft, filter.checkBound, hooks, filter.filterId);
		}
		if (op instanceof LmdbNativeKernelIr.FilterFragmentCompare filter) {
			return KernelRuntime.testOrderedCompare(read(filter.value), context.constants[filter.constantIndex],
					filter.op, filter.constantOnLeft, hooks, filter.filterId);
		}
		LmdbNativeKernelIr.FilterValue filter = (LmdbNativeKernelIr.FilterValue) op;
		// Inside a projection, a reusable page-proved filter first consults the facts acceptsPage
		// stored for the current page.
		if (filter.reusable && filter.pageProof != null && activeProjection != null) {
			// 7: no page fact known; bit 1 clear: the filter cannot pass; exactly 1: the filter always passes.
			Integer cached = activeProjection.pageFacts.get(filter);
			int facts = cached == null ? 7 : cached.intValue();
			// Anything other than exactly 1 is re-evaluated from the bound ids when an id reader
			// exists.
			if (facts != 1) {
				IntUnaryOperator pageIds = activeProjection.idReaders.get(filter);
				if (pageIds != null) {
					facts = filter.pageProof.evaluate(pageIds);
				}
			}
			if ((facts & 1) == 0) {
				return false;
			}
			if (facts == 1) {
				return true;
			}
		}
		// Undecided filters fall through to the value hook with up to three arguments, missing
		// ones as -1.
		long a0 = filter.args.length > 0 ? read(filter.args[0]) : -1L;
		long a1 = filter.args.length > 1 ? read(filter.args[1]) : -1L;
		long a2 = filter.args.length > 2 ? read(filter.args[2]) : -1L;
		workCounters.recordValueFilter();
		return hooks.testFilter(filter.filterId, a0, a1, a2);
	}

	private boolean ctxAccepted(long ctx, LmdbNativeKernelIr.Operand g, boolean excludeDefault) {
		// Context id 0 is rejected when excludeDefault is set; a null operand accepts any other
		// context.
		if (excludeDefault && ctx == 0L) {
			return false;
		}
		return g == null || ctx == read(g);
	}

	/**
	 * True when aggregate state is folded one group run at a time instead of in hashed accumulators.
	 */
	private boolean streamingGroups() {
		// A key change closes the current group and updateStreaming never revisits earlier groups.
		return kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.STREAMING_GROUPS;
	}

	private void allocateAggregateState() {
		// The group sink keeps its own state, so nothing is allocated here.
		if (groupSink != null) {
			return;
		}
		if (streamingGroups()) {
			sgSeen = false;
			sgKey = -1L;
			sgC = new long[aggregate.outputs.length];
			sgL = new long[aggregate.outputs.length];
			sgB = new boolean[aggregate.outputs.length];
			for (int i = 0; i < aggregate.outputs.length; i++) {
				int kind = aggregate.outputs[i].kind;
				// Streaming state supports only row counts, bound counts and change-counted
				// distinct values.
				if (kind != 0 && kind != 1 && kind != 2) {
					throw new IllegalStateException("unsupported streaming aggregate kind " + kind);
				}
				sgL[i] = -1L;
			}
			return;
		}
		distinctExpected = context.distinctExpected;
		// One group column uses a long-to-id map, two or more an interned row set; no group
		// columns use group 0 only.
		if (aggregate.groupCols.length == 1) {
			groups = new KernelRuntime.LongIntMap(16, keyHooks, aggregateMemory,
					KernelRuntime.cancellationPoll(cancel));
		} else if (aggregate.groupCols.length > 1) {
			groupKeys = new KernelRuntime.RowSet(aggregate.groupCols.length, 16, keyHooks, aggregateMemory,
					KernelRuntime.cancellationPoll(cancel));
			groupScratch = newLongAggregateArray(aggregate.groupCols.length);
		}
		// Per-group arrays start with 16 groups and double in ensure.
		accCap = 16;
		int outputs = aggregate.outputs.length;
		// Each outer array is charged at 8 bytes per output before it is allocated.
		reserveAggregateArray(outputs, 8L);
		agC = new long[outputs][];
		reserveAggregateArray(outputs, 8L);
		agD = new KernelRuntime.LongHashSet[outputs][];
		reserveAggregateArray(outputs, 8L);
		agL = new long[outputs][];
		reserveAggregateArray(outputs, 8L);
		agB = new boolean[outputs][];
		reserveAggregateArray(outputs, 8L);
		agW = new long[outputs][];
		reserveAggregateArray(outputs, 8L);
		agM = new double[outputs][];
		reserveAggregateArray(outputs, 1L);
		agO = new boolean[outputs];
		for (int i = 0; i < outputs; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			// Only the arrays each output kind uses are allocated; the rest stay null and ensure
			// skips them.
			switch (output.kind) {
			case 0:
			case 1:
				agC[i] = newLongAggregateArray(accCap);
				break;
			case 2:
			case 9:
			case 10:
				// Hook-managed distinct values need no set here.
				if (output.hookDistinct) {
					break;
				}
				reserveAggregateArray(accCap, 8L);
				agD[i] = new KernelRuntime.LongHashSet[accCap];
				// Ordered-domain distinct counts also get last-value state, used when the domain
				// is unsigned nondecreasing.
				if (output.kind == 2 && output.orderedDomain >= 0) {
					agC[i] = newLongAggregateArray(accCap);
					agL[i] = newLongAggregateArray(accCap);
					agB[i] = newBooleanAggregateArray(accCap);
					agO[i] = KernelRuntime.unsignedNondecreasing(context.keyDomains[output.orderedDomain],
							context.keyDomainOffsets[output.orderedDomain],
							context.keyDomainLengths[output.orderedDomain]);
				}
				break;
			case 3:
			case 6:
			case 11:
				break;
			case 7:
			case 8:
				agW[i] = newLongAggregateArray(accCap);
				agB[i] = newBooleanAggregateArray(accCap);
				break;
			// Other kinds keep a double extreme and a bound flag.
			default:
				agM[i] = newDoubleAggregateArray(accCap);
				agB[i] = newBooleanAggregateArray(accCap);
				break;
			}
		}
	}

	private long[] newLongAggregateArray(int length) {
		// Memory is reserved before allocating so a refused reservation allocates nothing.
		reserveAggregateArray(length, Long.BYTES);
		return new long[length];
	}

	private boolean[] newBooleanAggregateArray(int length) {
		reserveAggregateArray(length, Byte.BYTES);
		return new boolean[length];
	}

	private double[] newDoubleAggregateArray(int length) {
		reserveAggregateArray(length, Double.BYTES);
		return new double[length];
	}

	private void reserveAggregateArray(long elements, long bytesPerElement) {
		// Element bytes are computed by KernelRuntime and then reserved.
		reserveAggregateBytes(KernelRuntime.aggregateArrayBytes(elements, bytesPerElement));
	}

	private void reserveAggregateBytes(long bytes) {
		// The new total is computed before reserving and stored only after the reservation
		// succeeds, so a refusal leaves the counter unchanged.
		long total = KernelRuntime.aggregateTotalBytes(aggregateArrayBytes, bytes);
		if (aggregateMemory != null) {
			aggregateMemory.reserve(bytes);
		}
		aggregateArrayBytes = total;
	}

	private void releaseAggregateBytes(long bytes) {
		// Releasing more than is reserved, or a negative amount, is rejected.
		if (bytes < 0L || bytes > aggregateArrayBytes) {
			throw new IllegalArgumentException("invalid aggregate array release");
		}
		if (aggregateMemory != null) {
			aggregateMemory.release(bytes);
		}
		aggregateArrayBytes -= bytes;
	}

	private boolean prepareEmitRow() {
		// Gathers the emit columns and applies DISTINCT; returns false when the row must not be
		// emitted.
		for (int i = 0; i < emit.cols.length; i++) {
			rowScratch[i] = v[emit.cols[i]];
		}
		if (groupSink != null) {
			// The group sink takes distinct rows itself, so nothing is emitted directly.
			groupSink.addDistinct(rowScratch);
			return false;
		}
		if (emit.distinct) {
			int shared = emit.alignedCount;
			if (shared > 0) {
				// The first row, or any row whose aligned prefix differs, starts a new run and
				// clears dedup.
				boolean run = !dseen;
				if (!run) {
					for (int i = 0; i < shared; i++) {
						if (kernel.requirements.semanticKeys
								? !keyHooks.sameRdfTerm(rowScratch[i], dal[i])
								: rowScratch[i] != dal[i]) {
							run = true;
							break;
						}
					}
				}
				if (run) {
					dseen = true;
					System.arraycopy(rowScratch, 0, dal, 0, shared);
					if (dedup != null) {
						dedup.clear();
					}
				} else if (dedup == null) {
					return false;
				}
			}
			if (dedup != null) {
				// A negative result means the row was already present.
				if (dedup.addIfAbsent(rowScratch, shared) < 0) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean emitRowTerminal() {
		// Returns true to stop the tree once the cap is reached: with a cap of 5 the fifth
		// appended row stops production.
		if (!prepareEmitRow()) {
			return false;
		}
		if (emitCutoffCap >= 0 && outCount >= emitCutoffCap) {
			return true;
		}
		appendRow();
		return emitCutoffCap >= 0 && outCount >= emitCutoffCap;
	}

	private boolean updateTerminal() {
		// Under folded factor counts, only the opened multiplicity is accumulated for the current
		// prefix.
		if (factorCursor != null && factorCursor.grouped() && factorCountFold) {
			factorAccepted = Math.addExact(factorAccepted, factorCursor.openedMultiplicity());
		} else {
			if (factorCursor != null) {
				boolean needsDedicatedWeight = false;
				for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
					// A row needs its real weight when some output counts every row or reads a
					// bound value; otherwise it counts once.
					if (output.kind == 0 || KernelHooks.isBoundValue(hooks, v[output.col])) {
						needsDedicatedWeight = true;
						break;
					}
				}
				updateTerminalBy(needsDedicatedWeight
						? (factorCursor.grouped() ? factorCursor.multiplicity() : factorFallbackWeight) : 1L);
				return false;
			}
			// Without a factor cursor, rows fold into streaming or hashed accumulators.
			if (streamingGroups()) {
				updateStreaming();
			} else {
				updateHashed();
			}
		}
		return false;
	}

	private void updateTerminalBy(long multiplicity) {
		// Adds a multiplicity to count outputs in one step; non-positive values add nothing.
		if (multiplicity <= 0) {
			return;
		}
		if (groupSink != null) {
			updateBoundedCounts(multiplicity);
			return;
		}
		if (streamingGroups()) {
			// Streaming mode closes the current group when the key changes, then adds to the new
			// one.
			long key = v[aggregate.groupCols[0]];
			if (!sgSeen) {
				sgSeen = true;
				sgKey = key;
			} else if (!keyHooks.sameRdfTerm(sgKey, key)) {
				emitStreamingGroup();
				for (int i = 0; i < aggregate.outputs.length; i++) {
					sgC[i] = 0L;
					sgB[i] = false;
					sgL[i] = -1L;
				}
				sgKey = key;
			}
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				if (output.kind == 0) {
					sgC[i] = Math.addExact(sgC[i], multiplicity);
				} else if (output.kind == 1 && KernelHooks.isBoundValue(hooks, v[output.col])) {
					sgC[i] = Math.addExact(sgC[i], multiplicity);
				} else if (output.kind != 1) {
					// Multiplicity updates cannot fold non-count outputs.
					throw new IllegalStateException("non-count output in multiplicity tail");
				}
			}
			return;
		}
		int g;
		if (aggregate.groupCols.length == 0) {
			g = 0;
		} else if (aggregate.groupCols.length == 1) {
			g = groups.getOrInsert(v[aggregate.groupCols[0]]);
		} else {
			for (int i = 0; i < aggregate.groupCols.length; i++) {
				groupScratch[i] = v[aggregate.groupCols[i]];
			}
			g = groupKeys.internOrGet(groupScratch, 0);
		}
		ensure(g);
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			if (output.kind == 0) {
				agC[i][g] = Math.addExact(agC[i][g], multiplicity);
			} else if (output.kind == 1 && KernelHooks.isBoundValue(hooks, v[output.col])) {
				agC[i][g] = Math.addExact(agC[i][g], multiplicity);
			} else if (output.kind != 1) {
				throw new IllegalStateException("non-count output in multiplicity tail");
			}
		}
	}

	private void updateBoundedCounts(long weight) {
		// A single group column with one non-distinct output uses the sink's single-count entry;
		// otherwise keys and per-output values go through the general add.
		if (aggregate.groupCols.length == 1 && aggregate.outputs.length == 1
				&& aggregate.outputs[0].kind != 2) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[0];
			long value = output.kind == 0 ? 0L : v[output.col];
			groupSink.addSingleCount(v[aggregate.groupCols[0]],
					output.kind != 0 && !KernelHooks.isBoundValue(hooks, value)
							? -1L
							: value,
					weight);
			return;
		}
		for (int i = 0; i < aggregate.groupCols.length; i++) {
			boundedGroupInput[i] = v[aggregate.groupCols[i]];
		}
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			long value = output.kind == 0 ? 0L : v[output.col];
			boundedCountInput[i] = output.kind != 0
					&& !KernelHooks.isBoundValue(hooks, value) ? -1L : value;
		}
		groupSink.add(boundedGroupInput, boundedCountInput, weight);
	}

	private void updateHashed() {
		// Folds one row into the hashed accumulators of its group.
		if (groupSink != null) {
			updateBoundedCounts(1L);
			return;
		}
		int g;
		if (aggregate.groupCols.length == 0) {
			g = 0;
		} else if (aggregate.groupCols.length == 1) {
			g = groups.getOrInsert(v[aggregate.groupCols[0]]);
		} else {
			for (int i = 0; i < aggregate.groupCols.length; i++) {
				groupScratch[i] = v[aggregate.groupCols[i]];
			}
			g = groupKeys.internOrGet(groupScratch, 0);
		}
		ensure(g);
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			long value = output.col < 0 ? 0L : v[output.col];
			switch (output.kind) {
			case 0:
				agC[i][g]++;
				break;
			case 1:
				if (KernelHooks.isBoundValue(hooks, value)) {
					agC[i][g]++;
				}
				break;
			case 2:
				if (KernelHooks.isBoundValue(hooks, value)) {
					if (output.hookDistinct) {
						hooks.accumulateDistinct(i, g, value);
					} else if (output.orderedDomain >= 0) {
						// For nondecreasing domains a distinct value counts only when it differs
						// from the last one in that group.
						if (agO[i]) {
							if (agB[i][g] && keyHooks.sameRdfTerm(agL[i][g], value)) {
								break;
							}
							agL[i][g] = value;
							agB[i][g] = true;
							agC[i][g]++;
						} else {
							agD[i][g].add(value);
						}
					} else {
						agD[i][g].add(value);
					}
				}
				break;
			case 3:
			case 6:
				if (KernelHooks.isBoundValue(hooks, value)) {
					hooks.accumulateNumeric(i, g, value);
				}
				break;
			// Kind 4 keeps the smallest numeric value seen per group.
			case 4:
				if (KernelHooks.isBoundValue(hooks, value)
						&& hooks.isNumeric(value, hooks.aggregatePositionMask(i))) {
					double t = hooks.doubleValue(value, hooks.aggregatePositionMask(i));
					if (!agB[i][g] || t < agM[i][g]) {
						agM[i][g] = t;
						agB[i][g] = true;
					}
				}
				break;
			case 7:
			case 8:
				if (KernelHooks.isBoundValue(hooks, value)
						&& (!agB[i][g] || hooks.replacesWinner(value, agW[i][g],
								output.kind == 7,
								hooks.aggregatePositionMask(i)))) {
					agW[i][g] = value;
					agB[i][g] = true;
				}
				break;
			case 9:
			case 10:
				if (output.hookDistinct) {
					if (KernelHooks.isBoundValue(hooks, value)) {
						hooks.accumulateDistinct(i, g, value);
					}
				} else if (KernelHooks.isBoundValue(hooks, value) && agD[i][g].add(value)) {
					hooks.accumulateNumeric(i, g, value);
				}
				break;
			// Kind 11 hands its row columns to the hooks for row accumulation.
			case 11:
				for (int column : output.rowCols) {
					hooks.setAggregateInput(column, v[column]);
				}
				hooks.accumulateRow(i, g);
				break;
			default:
				// Remaining kinds keep the largest numeric value seen per group.
				if (KernelHooks.isBoundValue(hooks, value)
						&& hooks.isNumeric(value, hooks.aggregatePositionMask(i))) {
					double t = hooks.doubleValue(value, hooks.aggregatePositionMask(i));
					if (!agB[i][g] || t > agM[i][g]) {
						agM[i][g] = t;
						agB[i][g] = true;
					}
				}
				break;
			}
		}
	}

	private void ensure(int g) {
		// Grows every accumulator to a doubled capacity above g: with accCap 16 and g 40, capacity
		// goes 32 then 64.
		if (g >= accCap) {
			int cap = accCap;
			while (cap <= g) {
				cap = KernelRuntime.checkedDoubleCapacity(cap);
			}
			int outputs = aggregate.outputs.length;
			long replacementBytes = 0L;
			long oldBytes = 0L;
			for (int i = 0; i < outputs; i++) {
				if (agC[i] != null) {
					replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
					oldBytes = Math.addExact(oldBytes, arrayBytes(agC[i].length, Long.BYTES));
				}
				if (agD[i] != null) {
					replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
					oldBytes = Math.addExact(oldBytes, arrayBytes(agD[i].length, Long.BYTES));
				}
				if (agL[i] != null) {
					replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
					oldBytes = Math.addExact(oldBytes, arrayBytes(agL[i].length, Long.BYTES));
				}
				if (agB[i] != null) {
					replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Byte.BYTES));
					oldBytes = Math.addExact(oldBytes, arrayBytes(agB[i].length, Byte.BYTES));
				}
				if (agW[i] != null) {
					replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
					oldBytes = Math.addExact(oldBytes, arrayBytes(agW[i].length, Long.BYTES));
				}
				if (agM[i] != null) {
					replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
					oldBytes = Math.addExact(oldBytes, arrayBytes(agM[i].length, Long.BYTES));
				}
			}
			// Staging covers the six outer replacement arrays held during the copy.
			long stagingBytes = Math.multiplyExact(6L, arrayBytes(outputs, Long.BYTES));
			reserveAggregateBytes(Math.addExact(replacementBytes, stagingBytes));
			long[][] replacementC = new long[outputs][];
			KernelRuntime.LongHashSet[][] replacementD = new KernelRuntime.LongHashSet[outputs][];
			long[][] replacementL = new long[outputs][];
			boolean[][] replacementB = new boolean[outputs][];
			long[][] replacementW = new long[outputs][];
			double[][] replacementM = new double[outputs][];
			try {
				for (int i = 0; i < outputs; i++) {
					if (agC[i] != null) {
						replacementC[i] = Arrays.copyOf(agC[i], cap);
					}
					if (agD[i] != null) {
						replacementD[i] = Arrays.copyOf(agD[i], cap);
					}
					if (agL[i] != null) {
						replacementL[i] = Arrays.copyOf(agL[i], cap);
					}
					if (agB[i] != null) {
						replacementB[i] = Arrays.copyOf(agB[i], cap);
					}
					if (agW[i] != null) {
						replacementW[i] = Arrays.copyOf(agW[i], cap);
					}
					if (agM[i] != null) {
						replacementM[i] = Arrays.copyOf(agM[i], cap);
					}
				}
			} catch (RuntimeException | Error problem) {
				// A failed copy returns both reservations before rethrowing.
				releaseAggregateBytes(stagingBytes);
				releaseAggregateBytes(replacementBytes);
				throw problem;
			}
			for (int i = 0; i < outputs; i++) {
				agC[i] = replacementC[i];
				agD[i] = replacementD[i];
				agL[i] = replacementL[i];
				agB[i] = replacementB[i];
				agW[i] = replacementW[i];
				agM[i] = replacementM[i];
			}
			// The old arrays' bytes and the staging bytes are released once the replacements are
			// in place.
			releaseAggregateBytes(oldBytes);
			releaseAggregateBytes(stagingBytes);
			accCap = cap;
		}
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			// Distinct sets are created lazily per group, except for ordered-domain distinct
			// counts on nondecreasing domains.
			if (agD[i] != null && agD[i][g] == null
					&& (output.kind != 2
							|| output.orderedDomain < 0 || !agO[i])) {
				agD[i][g] = new KernelRuntime.LongHashSet(distinctExpected, keyHooks,
						aggregateMemory, KernelRuntime.cancellationPoll(cancel));
			}
		}
	}

	private static long arrayBytes(long elements, long elementBytes) {
		return KernelRuntime.aggregateArrayBytes(elements, elementBytes);
	}

	private void updateStreaming() {
		// Rows must arrive grouped by key; a change of key emits the finished group and resets
		// counters.
		long k = v[aggregate.groupCols[0]];
		if (!sgSeen) {
			sgSeen = true;
			sgKey = k;
		} else if (!keyHooks.sameRdfTerm(sgKey, k)) {
			emitStreamingGroup();
			for (int i = 0; i < aggregate.outputs.length; i++) {
				sgC[i] = 0;
				sgB[i] = false;
				sgL[i] = -1;
			}
			sgKey = k;
		}
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			switch (output.kind) {
			case 0:
				sgC[i]++;
				break;
			case 1:
				if (KernelHooks.isBoundValue(hooks, v[output.col])) {
					sgC[i]++;
				}
				break;
			default:
				// the distinct count over a sorted group is the number of value changes
				long value = v[output.col];
				if (KernelHooks.isBoundValue(hooks, value)
						&& (!sgB[i] || !keyHooks.sameRdfTerm(sgL[i], value))) {
					sgB[i] = true;
					sgL[i] = value;
					sgC[i]++;
				}
				break;
			}
		}
	}

	private void emitStreamingGroup() {
		// HAVING compares the chosen output's count; the row is the key at column 0 and counts at
		// each output offset.
		if (aggregate.having == null || compare(sgC[aggregate.having.outputIndex],
				aggregate.having.op, aggregate.having.threshold)) {
			rowScratch[0] = sgKey;
			for (int i = 0; i < aggregate.outputs.length; i++) {
				rowScratch[aggregate.outputOffset(i)] = sgC[i];
			}
			appendRow();
		}
	}

	private void emitHashedGroup(int g) {
		// HAVING uses the distinct count for kind 2 outputs and the count otherwise.
		if (aggregate.having != null) {
			int hi = aggregate.having.outputIndex;
			long acc = aggregate.outputs[hi].kind == 2
					? distinctCount(aggregate.outputs[hi], hi, g)
					: agC[hi][g];
			if (!compare(acc, aggregate.having.op, aggregate.having.threshold)) {
				return;
			}
		}
		if (aggregate.groupCols.length == 1) {
			rowScratch[0] = groups.keyAt(g);
		} else if (aggregate.groupCols.length > 1) {
			for (int i = 0; i < aggregate.groupCols.length; i++) {
				rowScratch[i] = groupKeys.value(g, i);
			}
		}
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			int target = aggregate.outputOffset(i);
			switch (output.kind) {
			case 0:
			case 1:
				rowScratch[target] = agC[i][g];
				break;
			case 2:
				// Hook-managed distinct outputs emit the group ordinal instead of a count.
				rowScratch[target] = output.hookDistinct ? g : distinctCount(output, i, g);
				break;
			case 3:
			case 6:
			case 9:
			case 10:
			case 11:
				// emitted as the group ordinal
				rowScratch[target] = g;
				break;
			case 7:
			case 8:
				rowScratch[target] = agB[i][g] ? agW[i][g] : -1L;
				break;
			default:
				// Double extremes are emitted as raw double bits, or -1 when none was recorded.
				rowScratch[target] = agB[i][g]
						? Double.doubleToLongBits(agM[i][g])
						: -1L;
				break;
			}
		}
		appendRow();
	}

	private long distinctCount(LmdbNativeKernelIr.AggregateOutput output, int index, int g) {
		// Nondecreasing ordered domains keep their count in agC; otherwise the set size is used, 0
		// when no set exists.
		if (output.orderedDomain >= 0 && agO[index]) {
			return agC[index][g];
		}
		KernelRuntime.LongHashSet set = agD[index][g];
		return set == null ? 0L : set.size();
	}

	private static boolean compare(long acc, int op, long threshold) {
		// Op codes: 0 equal, 1 not equal, 2 less, 3 less or equal, 4 greater, others greater or
		// equal.
		switch (op) {
		case 0:
			return acc == threshold;
		case 1:
			return acc != threshold;
		case 2:
			return acc < threshold;
		case 3:
			return acc <= threshold;
		case 4:
			return acc > threshold;
		default:
			return acc >= threshold;
		}
	}

	private void appendRow() {
		// Rows go to the ordered sink when one exists; otherwise they are appended to out.
		if (orderedRows != null) {
			orderedRows.add(rowScratch);
			return;
		}
		KernelRuntime.checkMaterializationCapacity(cancel, outCount);
		// Capacity in rows is out.length / stride; stride 3 with 192 longs holds 64 rows, and the
		// 65th doubles the buffer.
		if (stride != 0 && outCount + 1L > out.length / stride) {
			if (!chargeAggregateOutput) {
				out = Arrays.copyOf(out, out.length * 2);
			} else {
				int oldLength = out.length;
				int newLength = KernelRuntime.checkedDoubleCapacity(oldLength);
				long oldBytes = arrayBytes(oldLength, Long.BYTES);
				long newBytes = arrayBytes(newLength, Long.BYTES);
				reserveAggregateBytes(newBytes);
				long[] replacement;
				try {
					replacement = Arrays.copyOf(out, newLength);
				} catch (RuntimeException | Error problem) {
					releaseAggregateBytes(newBytes);
					throw problem;
				}
				out = replacement;
				releaseAggregateBytes(oldBytes);
			}
		}
		System.arraycopy(rowScratch, 0, out, outCount * stride, stride);
		outCount++;
	}

	private void flush() {
		// Finishes aggregation: the sink finishes itself, row streams only get output modifiers,
		// and aggregates emit their groups first.
		if (groupSink != null) {
			groupSink.finish();
			return;
		}
		if (aggregate == null) {
			applyOutputMods(emit.mods);
			return;
		}
		if (streamingGroups()) {
			if (sgSeen) {
				emitStreamingGroup();
			}
		} else if (aggregate.groupCols.length == 0) {
			// With no group columns, group 0 is ensured so one row is emitted even when no input
			// rows arrived.
			ensure(0);
			emitHashedGroup(0);
		} else if (aggregate.groupCols.length == 1) {
			int n = groups.size();
			for (int g = 0; g < n; g++) {
				poll();
				emitHashedGroup(g);
			}
		} else {
			int n = groupKeys.size();
			for (int g = 0; g < n; g++) {
				poll();
				emitHashedGroup(g);
			}
		}
		applyOutputMods(aggregate.mods);
	}

	private void applyOutputMods(LmdbNativeKernelIr.OutputMods mods) {
		// Sorts or keeps the top limit+offset rows, then drops the offset and trims to the limit:
		// 10 rows with offset 3 and limit 4 keep 7, drop 3 and return 4.
		if (orderedRows != null) {
			orderedRows.finish();
			return;
		}
		if (mods.orderKeys != null) {
			KernelHooks order = mods.valueOrder ? hooks : null;
			if (mods.limit >= 0) {
				int cap = NativeSliceMath.boundedInt(NativeSliceMath.limitPlusOffset(mods.limit, mods.offset));
				outCount = KernelRuntime.topKRows(out, outCount, stride, mods.orderKeys, mods.descending, order, cap);
			} else {
				KernelRuntime.sortRows(out, outCount, stride, mods.orderKeys, mods.descending, order);
			}
		}
		if (mods.offset > 0) {
			int offset = NativeSliceMath.boundedInt(mods.offset);
			int drop = Math.min(outCount, offset);
			System.arraycopy(out, drop * stride, out, 0, (outCount - drop) * stride);
			outCount -= drop;
		}
		if (mods.limit >= 0) {
			int limit = NativeSliceMath.boundedInt(mods.limit);
			if (outCount > limit) {
				outCount = limit;
			}
		}
	}

	private int registerFilterSite(LmdbNativeKernelIr.Node node) {
		// The returned index is the site id for the counters sized at bind.
		filterSites.add(node);
		return filterSites.size() - 1;
	}

	private int registerSipFilter(LmdbNativeKernelIr.FilterInConstants filter) {
		sipFilterSites.add(filter);
		return sipFilterSites.size() - 1;
	}

	private int registerSipDriven(LmdbNativeKernelIr.EnumerateDomain enumerate) {
		sipDrivenSites.add(enumerate);
		return sipDrivenSites.size() - 1;
	}

	private int registerImplicitSipDriven(LmdbNativeKernelIr.EnumerateAdjKeys enumerate) {
		implicitSipDrivenSites.add(enumerate);
		return implicitSipDrivenSites.size() - 1;
	}

	private int registerSipBatchProbe(LmdbNativeKernelIr.Node probe) {
		sipBatchProbeSites.add(probe);
		return sipBatchProbeSites.size() - 1;
	}

	private void fireBindTelemetry() {
		// Publishes exact key domains, domain consumers and filter placements once at bind when
		// telemetry is on.
		if (!telemetry) {
			return;
		}
		LmdbFusedKernelRuntime.markNestedKernelFactorization();
		for (int i = 0; i < kernel.requirements.domains; i++) {
			LmdbFusedKernelRuntime.installExactDomain(i, "keyDomain[" + i + "]",
					"KernelContext.keyDomains[" + i + "]", context.keyDomains[i],
					context.keyDomainOffsets[i], context.keyDomainLengths[i]);
		}
		for (LmdbNativeKernelIr.FilterInConstants filter : sipFilterSites) {
			LmdbFusedKernelRuntime.registerDomainConsumer(filter.domain,
					filter.consumer == null ? "exact-membership" : filter.consumer);
		}
		for (LmdbNativeKernelIr.EnumerateDomain enumerate : sipDrivenSites) {
			LmdbFusedKernelRuntime.registerDomainConsumer(enumerate.domain,
					enumerate.consumer == null ? "domain-driven" : enumerate.consumer);
		}
		for (LmdbNativeKernelIr.Node batch : sipBatchProbeSites) {
			if (batch instanceof LmdbNativeKernelIr.SipDomainProbe) {
				LmdbNativeKernelIr.SipDomainProbe probe =
						(LmdbNativeKernelIr.SipDomainProbe) batch;
				LmdbFusedKernelRuntime.registerDomainConsumer(probe.domain,
						"BatchProbe(adjacency=" + probe.probeAdjacency + ")");
			}
		}
		for (int i = 0; i < filterSites.size(); i++) {
			LmdbNativeKernelIr.Node filter = filterSites.get(i);
			// Unplaced filters use their site index as both selected and original stage.
			int selected = filter.selectedFilterStage >= 0 ? filter.selectedFilterStage : i;
			int original = filter.originalFilterStage >= 0 ? filter.originalFilterStage : selected;
			LmdbFusedKernelRuntime.recordGeneratedFilterPlacement(filterKey(filter),
					filterLabel(filter), original, selected);
		}
	}

	/** Publishes per-site selectivity observations. */
	private void fireCloseTelemetry() {
		if (telemetry && context != null) {
			// Publishes per-site counters at close, only while a context is still bound.
			for (int i = 0; i < sipFilterSites.size(); i++) {
				LmdbNativeKernelIr.FilterInConstants ni = sipFilterSites.get(i);
				LmdbFusedKernelRuntime.recordSipBatch(ni.domain,
						ni.consumer == null ? "exact-membership" : ni.consumer, sipTest[i], sipReject[i]);
			}
			for (int i = 0; i < sipDrivenSites.size(); i++) {
				LmdbNativeKernelIr.EnumerateDomain ni = sipDrivenSites.get(i);
				LmdbFusedKernelRuntime.recordDomainDriven(ni.domain,
						ni.consumer == null ? "domain-driven" : ni.consumer, sipDriven[i]);
			}
			for (int i = 0; i < implicitSipDrivenSites.size(); i++) {
				LmdbNativeKernelIr.EnumerateAdjKeys ni = implicitSipDrivenSites.get(i);
				LmdbFusedKernelRuntime.recordImplicitDomainDriven("adjacency-key-domain[a=" + ni.adjacency + "]",
						"physical adjacency key cursor", ni.sipConsumer == null ? "domain-driven probe" : ni.sipConsumer,
						"ADJACENCY_KEY_DOMAIN", true, Long.MAX_VALUE, implicitSipDriven[i]);
			}
			for (int i = 0; i < sipBatchProbeSites.size(); i++) {
				LmdbNativeKernelIr.Node node = sipBatchProbeSites.get(i);
				if (node instanceof LmdbNativeKernelIr.SipDomainProbe) {
					LmdbNativeKernelIr.SipDomainProbe domain = (LmdbNativeKernelIr.SipDomainProbe) node;
					LmdbFusedKernelRuntime.recordSipBatch(domain.domain,
							"BatchProbe(adjacency=" + domain.probeAdjacency + ")", sipBatchTests[i],
							sipBatchRejects[i]);
				} else {
					LmdbNativeKernelIr.SipKeyProbe key = (LmdbNativeKernelIr.SipKeyProbe) node;
					LmdbFusedKernelRuntime.recordImplicitSip("adjacency-key-batch[a=" + key.domainAdjacency + "]",
							"physical adjacency key cursor",
							"BatchProbe(adjacency=" + key.probeAdjacency + ")",
							"ADJACENCY_BATCH_SEMIJOIN", true, Long.MAX_VALUE, sipBatchTests[i],
							sipBatchRejects[i]);
				}
			}
			for (int i = 0; i < filterSites.size(); i++) {
				LmdbNativeKernelIr.Node site = filterSites.get(i);
				int selected = site.selectedFilterStage >= 0 ? site.selectedFilterStage : i;
				int original = site.originalFilterStage >= 0 ? site.originalFilterStage : selected;
				LmdbFusedKernelRuntime.observeGeneratedFilter(filterKey(site), filterLabel(site), original,
						selected, rfTest[i], rfAccept[i], 0L, rfTest[i] - rfAccept[i]);
			}
			if (!filterSites.isEmpty()) {
				LmdbFusedKernelRuntime.recordFactorizedLevel(0L, 0L, factorCandidates,
						factorCandidates - factorRejected, factorRejected, 0L, factorCandidates, 0L);
			}
		}
	}

	private static int filterKey(LmdbNativeKernelIr.Node filter) {
		// Hashes the filter's key string with FNV-1a style xor-and-multiply over its characters.
		StringBuilder sb = new StringBuilder(); filter.key(sb);
		int h = 0x811c9dc5; for (int i = 0; i < sb.length(); i++) { h ^= sb.charAt(i); h *= 0x01000193; } return h;
	}

	private static String filterLabel(LmdbNativeKernelIr.Node filter) {
		StringBuilder sb = new StringBuilder(); filter.key(sb);
		// Labels over 160 characters are cut to 157 plus "...", 160 in total.
		return sb.length() <= 160 ? sb.toString() : sb.substring(0, 157) + "...";
	}
}
