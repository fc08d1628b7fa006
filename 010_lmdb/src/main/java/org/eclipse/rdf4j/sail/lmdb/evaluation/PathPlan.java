package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.OptionalDouble;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Native evaluation of a property path made of one or more {@link PathStep constant-predicate steps}, optionally
 * matching zero-length walks. A constant or bound endpoint becomes the traversal seed; when only the object is known
 * the path is traversed backward from it. Results may be admitted to a run-scoped {@link PathResultMemo}.
 */
@Experimental
final class PathPlan implements SlotPlan {

	/**
	 * These counters are static, so every plan and thread in the process shares and adds to them.
	 */
	static final AtomicLong ENGAGED = new AtomicLong();
	static final AtomicLong MEMO_BYPASSES = new AtomicLong();
	static final AtomicLong ADJACENCY_EXPANSIONS = new AtomicLong();
	static final AtomicLong SWEEP_EXPANSIONS = new AtomicLong();
	static final AtomicLong CURSOR_EXPANSIONS = new AtomicLong();

	static final String MEMO_ENABLED_PROPERTY = "rdf4j.lmdb.nativePath.memo.enabled";
	static final String MEMO_MAX_VALUES_PROPERTY = "rdf4j.lmdb.nativePath.memo.maxValues";
	static final String TARGETS_ENABLED_PROPERTY = "rdf4j.lmdb.nativePath.targets.enabled";
	static final String TARGETS_MAX_VALUES_PROPERTY = "rdf4j.lmdb.nativePath.targets.maxValues";
	static final String ADJACENCY_SEEDS_ENABLED_PROPERTY = "rdf4j.lmdb.nativePath.adjacencySeeds.enabled";
	static final String BIDIRECTIONAL_ENABLED_PROPERTY = "rdf4j.lmdb.nativePath.bidirectional.enabled";
	static final String FRONTIER_PARALLEL_MIN_PROPERTY = "rdf4j.lmdb.nativePath.frontier.parallelMin";
	static final int DEFAULT_FRONTIER_PARALLEL_MIN = 512;
	static final int ESTIMATE_DEPTH_CAP = 4;
	static final int BATCH_ROWS = 256;

	/** Engaged-native switch; {@code -Drdf4j.lmdb.nativePath.enabled=false} disables native path evaluation. */
	static boolean enabled() {
		// Only the exact lowercase string "false" disables native paths; any other value, or no
		// value, leaves them on.
		return !"false".equals(System.getProperty("rdf4j.lmdb.nativePath.enabled"));
	}

	/** Resets path-expansion counters for test/diagnostic scopes. */
	static void resetExpansionMetrics() {
		ADJACENCY_EXPANSIONS.set(0);
		SWEEP_EXPANSIONS.set(0);
		CURSOR_EXPANSIONS.set(0);
	}

	/** Meet-side adjacency seeding switch. */
	static boolean adjacencySeedsEnabled() {
		// Unset means on; any value other than "true" (case-insensitive) turns seeding off.
		return Boolean.parseBoolean(System.getProperty(ADJACENCY_SEEDS_ENABLED_PROPERTY, "true"));
	}

	/** Bidirectional traversal switch. */
	static boolean bidirectionalEnabled() {
		return Boolean.parseBoolean(System.getProperty(BIDIRECTIONAL_ENABLED_PROPERTY, "true"));
	}

	final PathStep[] steps;
	final Term ctx;
	final ContextConstraint contexts;
	final boolean namedContextScope;
	/** Endpoint row slots, or {@code -1}; the matching constants are query-local ids, or {@code -1}. */
	final int subjSlot;
	final long subjConst;
	final int objSlot;
	final long objConst;

	/** Whether the path also matches zero-length (identity) walks. */
	final boolean zeroLength;
	final double staticEstimate;

	/** Bit mask of the row slots this path binds. */
	final long producedMask;

	PathPlan(PatternPlan single, int subjSlot, long subjConst, int objSlot, long objConst, int
			subjPos, int objPos, boolean zeroLength) {
		this(single, new PathStep[] { new PathStep(single, subjPos, objPos) }, subjSlot, subjConst, objSlot,
				objConst, zeroLength);
	}

	PathPlan(PatternPlan scope, PathStep[] steps, int subjSlot, long subjConst,
			int objSlot, long objConst, boolean zeroLength) {
		if (steps.length == 0) {
			throw new IllegalArgumentException("native path requires at least one step");
		}
		this.steps = steps;
		this.ctx = scope.c;
		this.contexts = scope.contexts;
		this.namedContextScope = scope.namedContextScope;
		this.subjSlot = subjSlot;
		this.subjConst = subjConst;
		this.objSlot = objSlot;
		this.objConst = objConst;
		this.zeroLength = zeroLength;
		double estimate = 0.0d;
		// Alternatives add up, with negative estimates counted as zero, and one non-finite
		// alternative makes the total infinite (e.g. 10 and 5 give 15).
		for (final PathStep alternative : steps) {
			if (!Double.isFinite(alternative.staticEstimate)) {
				estimate = Double.POSITIVE_INFINITY;
				break;
			}
			estimate += Math.max(0.0d, alternative.staticEstimate);
		}
		this.staticEstimate = estimate;
		long mask = 0L;
		// Slots must be below 64: Java masks the shift count, so slot 64 would set bit 0.
		if (subjSlot >= 0)
			mask |= 1L << subjSlot;
		if (objSlot >= 0)
			mask |= 1L << objSlot;
		this.producedMask = mask;
	}

	@Override
	public long producedMask() {
		return producedMask;
	}

	@Override
	public double estimate(RowState row) {
		// -1 means unbound, both for constants and for row slots.
		final boolean subjKnown = subjConst != -1L || (subjSlot >= 0 && row.slots[subjSlot] != -1L);
		final boolean objKnown = objConst != -1L || (objSlot >= 0 && row.slots[objSlot] != -1L);
		// With both ends fixed the path is an existence check with at most one row.
		if (subjKnown && objKnown)
			return 1.0d;
		final boolean backward = !subjKnown && objKnown;
		// Prefer a reachable-set size already observed for this start; otherwise fall back to the near endpoint's
		// mean fan-out, and finally to a fixed heuristic.
		if (subjKnown || objKnown) {
			final long sourceId = backward ? endpointId(objSlot, objConst, row)
					: endpointId(subjSlot, subjConst, row);
			// Direction 0 is forward from the subject and 1 is backward from the object, the same
			// encoding the memo uses.
			final int observed = row.observedPathEstimate(this, backward ? 1 : 0, sourceId);
			if (observed >= 0)
				return observed;
		}
		final OptionalDouble meanFanOut = meanFanOut(row.source, backward);
		if (meanFanOut.isEmpty())
			return subjKnown || objKnown ? 64.0d
					: (Double.isFinite(staticEstimate) ? staticEstimate * ESTIMATE_DEPTH_CAP
							: Double.POSITIVE_INFINITY);
		final double fanOut = meanFanOut.getAsDouble();
		// E.g. static estimate 1000 and fan-out 4 give 250 starts; the estimate is then
		// min(250*1000, 250*4^4) = 64000.
		final double startCount = (subjKnown || objKnown) ? 1.0d : estimatedStartCount(fanOut);
		// A zero-length path always reaches at least its own start.
		final double identityFloor = zeroLength ? 1.0d : 0.0d;
		final double reachablePerStart = Double.isFinite(staticEstimate)
				? Math.max(identityFloor, staticEstimate)
				: Double.POSITIVE_INFINITY;
		final double reachableUpperBound = multiplyBounded(startCount, reachablePerStart);
		final double closure = multiplyBounded(startCount, Math.max(identityFloor, power(fanOut,
				ESTIMATE_DEPTH_CAP)));
		return Math.min(reachableUpperBound, closure);
	}

	private OptionalDouble meanFanOut(final NativeLmdbQuerySource source, final boolean backward) {
		if (source == null)
			return OptionalDouble.empty();
		double combined = 0.0d;
		for (final PathStep alternative : steps) {
			final OptionalDouble alternativeFanOut = source.meanFanOut(alternative.predicate,
					alternative.nearPos(backward) == 0);
			if (alternativeFanOut.isEmpty() || !Double.isFinite(alternativeFanOut.getAsDouble())
					|| alternativeFanOut.getAsDouble() < 0.0d)
				return OptionalDouble.empty();
			combined += alternativeFanOut.getAsDouble();
			if (!Double.isFinite(combined))
				return OptionalDouble.empty();
		}
		return OptionalDouble.of(combined);
	}

	private double estimatedStartCount(final double fanOut) {
		if (!Double.isFinite(staticEstimate))
			return Double.POSITIVE_INFINITY;
		// Static step cardinality divided by the mean fan-out approximates the number of distinct start nodes.
		return Math.max(1.0d, staticEstimate / Math.max(1.0d, fanOut));
	}

	/**
	 * Repeated saturating multiply, so a large fan-out yields infinity instead of overflow.
	 */
	private static double power(final double value, final int exponent) {
		double result = 1.0d;
		for (int i = 0; i < exponent; i++)
			result = multiplyBounded(result, value);
		return result;
	}

	private static double multiplyBounded(final double left, final double right) {
		// Zero wins over infinity here, which keeps 0 * infinity from becoming NaN.
		if (left == 0.0d || right == 0.0d)
			return 0.0d;
		if (!Double.isFinite(left) || !Double.isFinite(right) || left > Double.MAX_VALUE / right)
			return Double.POSITIVE_INFINITY;
		return left * right;
	}

	/** Open a cursor over the path solutions for this row's bindings. */
	@Override
	public RowCursor open(RowState row) throws IOException {
		return open(row, null, null);
	}

	RowCursor open(RowState row, NativeLmdbQuerySource.NativeProbe probe, PathResultMemo memo) throws IOException {
		return open(row, probe, memo, null);
	}

	RowCursor open(RowState row, NativeLmdbQuerySource.NativeProbe probe, PathResultMemo memo, PathTargetSet targets)
			throws IOException {
		// An empty context set matches nothing and is not counted as engaged.
		if (contexts.isEmpty())
			return EmptyCursor.INSTANCE;
		ENGAGED.incrementAndGet();
		final long s = endpointId(subjSlot, subjConst, row);
		final long o = endpointId(objSlot, objConst, row);
		// An endpoint id of 0 yields no solutions; an unbound endpoint (-1) still proceeds.
		if (s == 0L || o == 0L) {
			return EmptyCursor.INSTANCE;
		}
		NativeExecutionPhaseEvent.activateInput("scan", row.cancellation);
		return new PathCursor(this, row, s, o, probe, memo, targets);
	}

	/** A path endpoint is either a query-local constant id or a bound row slot. */
	static long endpointId(final int slot, final long constant, final RowState row) {
		if (constant != -1L)
			return constant;
		if (slot >= 0)
			return row.slots[slot];
		return -1L;
	}

	/** A streaming constant-predicate, one-endpoint cursor for one expansion step. */
	PatternCursor openStep(final NativeLmdbQuerySource source, final NativeLmdbQuerySource.NativeProbe probe,
			final long nearId, final int nearPos, final long predId) throws IOException {
		// Only the near end is bound; the other position stays -1 as a wildcard, and the predicate
		// is always constant.
		final long subject = nearPos == 0 ? nearId : -1L;
		final long object = nearPos == 2 ? nearId : -1L;
		final long graph = ctx.isConstant() ? ctx.constant : -1L;
		// A named-graph-scoped path step excludes the default graph (id 0).
		if (namedContextScope && graph == 0L) {
			return PatternCursor.empty();
		}
		// A fixed context set with a constant graph needs one probe, and only when the graph is in
		// the set; otherwise each listed context is probed.
		if (contexts.isFixed()) {
			if (graph != -1L) {
				return contexts.contains(graph) ? PatternCursor.single(probe.open(subject, predId, object, graph))
						: PatternCursor.empty();
			}
			return PatternCursor.contexts(source, probe, subject, predId, object, contexts.ids);
		}
		return PatternCursor.single(probe.open(subject, predId, object, graph));
	}

	boolean acceptsContext(final long graph) {
		if (namedContextScope && graph == 0L) {
			return false;
		}
		if (ctx.isConstant() && ctx.constant != graph) {
			return false;
		}
		return !contexts.isFixed() || contexts.contains(graph);
	}

	boolean acceptsAllContexts() {
		return !namedContextScope && !ctx.isConstant() && !contexts.isFixed();
	}

	static int copyRunBatch(final NativeLmdbQuerySource.NativeAdjacency view, final long run, long offset,
			final int length, final long[] scratch, final PathPlan plan,
			final NativeLmdbQuerySource.RunView.ContextSpan span) {
		// When every context is accepted, neighbours are copied directly and the span records no
		// common context (-1).
		if (plan.acceptsAllContexts()) {
			final int copied = view.copyNeighbors(run, offset, length, scratch, 0);
			span.set(offset + copied, -1L);
			return copied;
		}
		final long size = view.size(run);
		int scanned = 0;
		while (offset < size) {
			view.contextSpan(run, offset, span);
			// A span whose shared context is rejected is skipped whole; the deadline is polled on
			// each skip so long rejected runs stay cancellable.
			if (span.hasCommonContext() && !plan.acceptsContext(span.commonContext())) {
				offset = span.end();
				LmdbNativeProbeDeadline.poll(scanned++);
				continue;
			}
			// The batch never crosses the current span end or exceeds length, so the int cast
			// cannot truncate.
			final int requested = (int) Math.min(length, span.end() - offset);
			// Per-row contexts are requested only when the span has no single common context.
			final boolean contextsNeeded = !plan.acceptsAllContexts() && !span.hasCommonContext();
			final int copied = view.copyContextSpan(run, offset, requested, scratch, 0,
					contextsNeeded ? scratch : null, BATCH_ROWS);
			// The span keeps the resume offset and the common context, or -1 when contexts are
			// mixed.
			span.set(offset + copied,
					span.hasCommonContext() ? span.commonContext() : -1L);
			return copied;
		}
		// Returning 0 with the span at size marks the run as exhausted.
		span.set(size, -1L);
		return 0;
	}

	/**
	 * Closes every view, keeping going after a fault and collecting close failures. {@code views} may contain
	 * {@code null} placeholders.
	 */
	static Throwable closeAdjacencies(final NativeLmdbQuerySource.NativeAdjacency[] views, Throwable failure) {
		if (views == null)
			return failure;
		for (int index = 0; index < views.length; index++) {
			final NativeLmdbQuerySource.NativeAdjacency view = views[index];
			// The slot is cleared before closing, so a repeat call or a throwing close never
			// closes the same view twice.
			views[index] = null;
			if (view == null)
				continue;
			try {
				view.close();
			} catch (RuntimeException | Error problem) {
				failure = addCloseFailure(failure, problem);
			}
		}
		return failure;
	}

	/** Preserves a primary fault and otherwise retains the first close-only failure for propagation. */
	static Throwable addCloseFailure(Throwable failure, final Throwable problem) {
		if (failure == null)
			return problem;
		// Java forbids a throwable suppressing itself, so the same instance is not added again.
		if (failure != problem)
			failure.addSuppressed(problem);
		return failure;
	}

}
