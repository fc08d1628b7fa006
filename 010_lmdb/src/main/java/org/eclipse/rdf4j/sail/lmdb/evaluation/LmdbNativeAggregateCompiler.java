/*
 * Turns RDF4J query algebra trees into native LMDB evaluation steps, and holds shared helpers,
 * property names and process-wide counters for the native planner. The public entry points all go
 * through compile. compile first rewrites the tree with NativeGraphFusion, then runs
 * compilePhysical under the strategy's value positions. If the fusion reported guarded selectors,
 * it wraps the result in an alias guard step. compilePhysical tries the planner's matchers in a
 * fixed order and labels the winner with a kind string, which the callers use for explain marks
 * and the COMPILED counter. A per-thread identity set stops a semantic subquery from recursively
 * compiling the same expression object it is already compiling.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Holds only static members; the private constructor prevents instances.
 */
@Experimental
final class LmdbNativeAggregateCompiler {

	/**
	 * Compares entries by identity, so only the very same TupleExpr object counts as re-entry, not
	 * an equal-looking copy. The set is per thread, so concurrent compiles on different threads do
	 * not block each other.
	 */
	private static final ThreadLocal<Set<TupleExpr>> SEMANTIC_SUBQUERY_COMPILE_STACK = ThreadLocal
			.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

	/**
	 * A sentinel used both as an unknown ID in valueProbeSafeId and as the unknown result of
	 * memoReadMask. Callers of memoReadMask treat any negative mask as unknown.
	 */
	static final long UNKNOWN = -1L;
	static final long NULL_CONTEXT_ID = 0L;
	static final long SYNTHETIC_VALUE_BASE = -9223372036854774784L;
	static final long RUNTIME_INTERN_BASE = -9223370937343147008L;
	/**
	 * Slot indexes are used as bit positions of long masks in slotsOf and memoReadMask, so the
	 * slot budget has to stay below 64.
	 */
	static final int MAX_NATIVE_SLOTS = 60;
	/**
	 * System property names for tuning the native left-join, membership and related paths. In this
	 * class only the replay flag is read, in memoReadMask, where it defaults to true.
	 */
	static final String LEFTJOIN_WELL_DESIGNED_CHECK = "rdf4j.lmdb.leftjoin.wellDesignedCheck";
	static final String LEFTJOIN_REPLAY_ENABLED = "rdf4j.lmdb.leftjoin.replay.enabled";
	static final String LEFTJOIN_HASH_ENABLED = "rdf4j.lmdb.leftjoin.hash.enabled";
	static final String LEFTJOIN_HASH_MIN_PROBES = "rdf4j.lmdb.leftjoin.hash.minProbes";
	static final String LEFTJOIN_HASH_MAX_ROWS = "rdf4j.lmdb.leftjoin.hash.maxRows";
	static final String LEFTJOIN_MEMO_ENABLED = "rdf4j.lmdb.leftjoin.memo.enabled";
	static final String LEFTJOIN_SWEEP_ENABLED = "rdf4j.lmdb.leftjoin.sweep.enabled";
	static final String LEFTJOIN_SWEEP_MAX_ROWS = "rdf4j.lmdb.leftjoin.sweep.maxRows";
	static final String MEMBERSHIP_MAX_SIZE = "rdf4j.lmdb.membership.maxSize";
	static final String[] NO_OPTIONAL_ONLY_NAMES = new String[0];
	/**
	 * Process-wide counters that any thread may update. COMPILED is bumped by tryCompile and
	 * compileRoot only for kinds other than bgp.
	 */
	static final AtomicLong COMPILED = new AtomicLong();
	static final AtomicLong LEFTJOIN_REPLAY_MATERIALIZATIONS = new AtomicLong();
	static final AtomicLong LEFTJOIN_HASH_BUILDS = new AtomicLong();
	static final AtomicLong LEFTJOIN_MEMO_MATERIALIZATIONS = new AtomicLong();
	static final AtomicLong LEFTJOIN_SWEEP_BUILDS = new AtomicLong();
	static final AtomicLong LEFTJOIN_BARE_FRAGMENTS = new AtomicLong();
	static final AtomicLong LEFTJOIN_SWEEP_BATCHES = new AtomicLong();
	static final AtomicLong LEFTJOIN_FILTER_INNER_JOIN_REWRITES = new AtomicLong();
	static final AtomicLong FILTER_INTO_PATTERN_PUSHDOWNS = new AtomicLong();
	static final AtomicLong HOSTED_GENERIC = new AtomicLong();
	static final AtomicLong UNHOSTED_HARD_DECLINES = new AtomicLong();
	static final AtomicLong ISLANDS_COMPILED = new AtomicLong();
	static final AtomicLong ISLAND_OPENS = new AtomicLong();
	static final AtomicLong ISLAND_HOISTS = new AtomicLong();
	static final AtomicLong PIPELINE_ROOTS = new AtomicLong();
	static final AtomicLong TOP_K_ROOTS = new AtomicLong();
	static final AtomicLong WIDE_QUERY_DEMOTIONS = new AtomicLong();
	static final AtomicLong WIDE_OUTPUT_HOSTED = new AtomicLong();
	static final AtomicLong EXISTS_SCOPE_DECLINES = new AtomicLong();

	private LmdbNativeAggregateCompiler() {
	}

	/**
	 * Non-root compile, so wide-query demotion is never tried. Returns null when nothing matched;
	 * otherwise it previews the step, marks explain output when requested, and counts the compile.
	 */
	static QueryEvaluationStep tryCompile(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		CompileResult result = compile(expr, context, strategy, source, false);
		if (result.step != null) {
			LmdbNativeStrategyPreview.inspect(result.step);
			if (LmdbNativeExplain.recordsExecutionPaths(expr)) {
				LmdbNativeExplain.mark(expr, result.kind, physicalPlan(result.step));
			}
			// Bare-fragment steps are native, but they are kept out of the COMPILED count.
			if (!"bgp".equals(result.kind)) {
				COMPILED.incrementAndGet();
			}
		}
		return result.step;
	}

	/**
	 * Root compile with rootEvaluation set, which lets compilePhysical fall back to wide-query
	 * demotion once the slot budget overflows. A success is always reported as NATIVE_GENERAL.
	 */
	static CompileOutcome compileRoot(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		CompileResult result = compile(expr, context, strategy, source, true);
		if (result.step == null) {
			// Capacity is reported only when no step came out of any fallback, including demotion
			// and bare fragments, and the first planner had exceeded its slot budget. Every other
			// miss is reported as the root-shape reason.
			if (result.capacityExceeded) {
				return CompileOutcome.capacity();
			}
			return CompileOutcome.unsupported("root-shape");
		}
		if (LmdbNativeExplain.recordsExecutionPaths(expr)) {
			LmdbNativeExplain.mark(expr, result.kind, physicalPlan(result.step));
		}
		if (!"bgp".equals(result.kind)) {
			COMPILED.incrementAndGet();
		}
		LmdbNativeStrategyPreview.inspect(result.step);
		return CompileOutcome.supported(result.step, result.kind);
	}

	/**
	 * Explain-only compile: marks {@code expr} with the chosen kind and physical plan. Unlike
	 * {@link #tryCompile}, it does not bump compile metrics.
	 *
	 * @return whether a native step was compiled for {@code expr}
	 */
	static boolean tryAnnotateForExplain(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		CompileResult result = compile(expr, context, strategy, source, false);
		if (result.step == null) {
			return false;
		}
		LmdbNativeExplain.mark(expr, result.kind, physicalPlan(result.step));
		return true;
	}

	/**
	 * Convenience overload with no inherited frame or lateral frame input names.
	 */
	static QueryEvaluationStep tryCompileSemanticSubquery(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		return tryCompileSemanticSubquery(expr, context, strategy, source, Set.of());
	}

	static QueryEvaluationStep tryCompileSemanticSubquery(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source,
			Set<String> inheritedFrameInputNames) {
		return tryCompileSemanticSubquery(expr, context, strategy, source, inheritedFrameInputNames, Set.of());
	}

	static QueryEvaluationStep tryCompileSemanticSubquery(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source,
			Set<String> inheritedFrameInputNames,
			Set<String> inheritedLateralFrameInputNames) {
		// If this exact expression is already being compiled further up this thread's stack,
		// returning null makes the caller fall back instead of recursing without end.
		Set<TupleExpr> compileStack = SEMANTIC_SUBQUERY_COMPILE_STACK.get();
		if (!compileStack.add(expr)) {
			return null;
		}
		try {
			CompileResult result = compile(expr, context, strategy, source,
					false,
					inheritedFrameInputNames,
					inheritedLateralFrameInputNames);
			// A compile that touched an island is thrown away here and reported as null, the same
			// as no match.
			return result.step == null || result.sawIsland ? null : result.step;
		} finally {
			// The finally block pops the expression even when compile throws. Dropping the
			// thread-local once the set is empty keeps no set alive on idle or pooled threads.
			compileStack.remove(expr);
			if (compileStack.isEmpty()) {
				SEMANTIC_SUBQUERY_COMPILE_STACK.remove();
			}
		}
	}

	/**
	 * Compiles an {@code EXISTS} body to native execution, returning {@code null} when the body does not compile
	 * to bare native rows.
	 */
	static QueryValueEvaluationStep tryCompileExists(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		// Uses a fresh planner that only tries the bare EXISTS shape. Any other step type, or
		// null, means no native EXISTS.
		LmdbNativeAggregatePlanner planner = new LmdbNativeAggregatePlanner(context, strategy, source);
		QueryEvaluationStep rows = planner.compileBareExists(expr);
		if (!(rows instanceof NativeBareRowsStep)) {
			return null;
		}
		QueryValueEvaluationStep existsStep = ((NativeBareRowsStep) rows).existsStep();
		if (LmdbNativeStrategyPreview.active() && existsStep instanceof NativeExistsValueStep) {
			((NativeExistsValueStep) existsStep).explainStrategies();
		}
		// The expression is marked as bgp in explain output only when an exists step was really
		// produced.
		if (existsStep != null && LmdbNativeExplain.recordsExecutionPaths(expr)) {
			LmdbNativeExplain.mark(expr, "bgp", physicalPlan(rows));
		}
		return existsStep;
	}

	/**
	 * Outcome category of a root compile: a supported native compile, or the reason it was declined.
	 */
	enum CompileDisposition {
		/** A native fast step matched the root. */
		NATIVE_FAST,
		/** A general native step (row, aggregate, or hybrid) matched the root. */
		NATIVE_GENERAL,
		/** Declined by design: the intersection shape. */
		ALLOWED_INTERSECTION,
		/** Declined by design: a {@code SERVICE} subtree. */
		ALLOWED_SERVICE,
		/** Declined: the native slot budget of {@value LmdbNativeAggregateCompiler#MAX_NATIVE_SLOTS} was exceeded. */
		CAPACITY_MAX_NATIVE_SLOTS,
		/** No native shape matched; {@link CompileOutcome#reason()} carries the specific reason. */
		UNSUPPORTED
	}

	/**
	 * {@code step} is non-null only when the root compiled to a native step. {@code kind} names which
	 * matcher fired ({@code aggregate}, {@code row}, {@code bgp}, {@code hybridRoot}) and is null when
	 * {@code step} is null. {@code disposition} is the outcome category and {@code reason} carries
	 * the detail for {@link CompileDisposition#UNSUPPORTED}.
	 */
	record CompileOutcome(QueryEvaluationStep step, String kind, CompileDisposition disposition, String reason) {

		/**
		 * Sets reason to the kind, so hostReason on a supported outcome gives the disposition name
		 * NATIVE_GENERAL rather than the kind.
		 */
		static CompileOutcome supported(QueryEvaluationStep step, String kind) {
			return new CompileOutcome(step, kind, CompileDisposition.NATIVE_GENERAL, kind);
		}

		static CompileOutcome capacity() {
			return new CompileOutcome(null, null, CompileDisposition.CAPACITY_MAX_NATIVE_SLOTS, null);
		}

		static CompileOutcome unsupported(String reason) {
			return new CompileOutcome(null, null, CompileDisposition.UNSUPPORTED, reason);
		}

		boolean isSupported() {
			return step != null;
		}

		/**
		 * The reason for an {@link CompileDisposition#UNSUPPORTED} decline, otherwise the disposition name.
		 */
		String hostReason() {
			// For example, capacity() gives "CAPACITY_MAX_NATIVE_SLOTS", while
			// unsupported("root-shape") gives "root-shape".
			return disposition == CompileDisposition.UNSUPPORTED ? reason : disposition.name();
		}
	}

	/**
	 * Compiles {@code expr}, returning the compiled step plus its kind: {@code aggregate}, {@code row},
	 * {@code bgp} for a bare-fragment step, or {@code hybridRoot}.
	 */
	private static CompileResult compile(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source, boolean rootEvaluation) {
		// Top-level compiles start with empty inherited frame and lateral frame input name sets.
		return compile(expr, context, strategy, source, rootEvaluation, Set.of(), Set.of());
	}

	private static CompileResult compile(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source, boolean rootEvaluation,
			Set<String> inheritedFrameInputNames, Set<String> inheritedLateralFrameInputNames) {
		// Fusion may rewrite the tree. It returns the rewritten expression, the value positions
		// the planner needs, and any selectors that need an alias guard at run time.
		NativeGraphFusion.Prepared physical = NativeGraphFusion.prepare(expr, context.getDataset(), strategy);
		// The planner runs inside withValuePositions so that it sees the positions fusion produced
		// for this expression.
		CompileResult result = strategy.withValuePositions(
				physical.positions(),
				() -> compilePhysical(physical.expression(), context, strategy, source, rootEvaluation,
						inheritedFrameInputNames, inheritedLateralFrameInputNames));
		// The result is returned unwrapped when nothing compiled or when fusion left no guarded
		// selectors.
		if (result.step == null || physical.guardedSelectors().isEmpty()) {
			return result;
		}

		// The supplier recompiles the original unfused expression from scratch each time it is
		// called, with the same flags and inherited names. The guard step decides when to call it.
		QueryEvaluationStep guarded = new NativeGraphAliasGuardStep(
				result.step,
				physical.guardedSelectors(),
				() -> compile(expr, context, strategy, source, rootEvaluation, inheritedFrameInputNames,
						inheritedLateralFrameInputNames).step);
		// The wrapper keeps the kind, capacity and island flags of the first compile, not those of
		// any later recompile.
		return new CompileResult(guarded, result.kind, result.capacityExceeded, result.sawIsland);
	}

	private static CompileResult compilePhysical(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source, boolean rootEvaluation,
			Set<String> inheritedFrameInputNames, Set<String> inheritedLateralFrameInputNames) {
		// A fresh planner per compile. Its slotBudgetExceeded and sawIsland flags are read after
		// all attempts, so they reflect every matcher this planner ran.
		LmdbNativeAggregatePlanner compiler = new LmdbNativeAggregatePlanner(context, strategy, source);
		compiler.rootEvaluationScoped = rootEvaluation;
		compiler.inheritedFrameInputNames = inheritedFrameInputNames;
		compiler.inheritedLateralFrameInputNames = inheritedLateralFrameInputNames;
		QueryEvaluationStep step;
		String kind = "row";
		// A Filter directly over a Group goes to the planner as one unit, so the filter and the
		// aggregation compile together as an aggregate.
		if (expr instanceof Filter && ((Filter) expr).getArg() instanceof Group) {
			step = compiler.compile((Filter) expr);
			kind = "aggregate";
		} else if (expr instanceof Group) {
			step = compiler.compile((Group) expr);
			kind = "aggregate";
		} else {
			// Fallback order: DESCRIBE, aggregate root, multi-projection root, row root, optional
			// pipeline, wide-query demotion, bare fragment. The first non-null step wins.
			step = NativeDescribeStep.tryCompile(expr, context, strategy, source);
			if (step == null) {
				step = compiler.compileAggregateRoot(expr);
			}
			if (step == null) {
				step = compiler.compileMultiProjectionRoot(expr);
			}
			if (step != null) {
				// A projection step counts as an aggregate even though it came from the
				// row-oriented branch.
				kind = step instanceof NativeBindingSetProjectionStep ? "aggregate" : "row";
			}
			// When a Group is reached through unary operators, the row root is held back until
			// after the opt-in pipeline, so the pipeline gets the first try at that shape.
			// Otherwise the row root runs before the pipeline.
			boolean aggregateModifierSpine = hasGroupOnModifierSpine(expr);
			boolean rowRootAttempted = false;
			if (step == null && !aggregateModifierSpine) {
				step = compiler.compileRowRoot(expr);
				rowRootAttempted = true;
			}
			// No native root matched so far: try the opt-in root pipeline before the remaining fallbacks.
			if (step == null && NativeRootPipeline.enabled()) {
				step = NativeRootPipeline.tryCompile(expr, context, strategy, source, rootEvaluation);
			}
			// Makes sure the row root is tried exactly once in either order.
			if (step == null && !rowRootAttempted) {
				step = compiler.compileRowRoot(expr);
			}
			// Demotion is tried only at the root and only after this planner overflowed its slot
			// budget. It yields a hybrid root instead of a fully native one.
			if (step == null && rootEvaluation && compiler.slotBudgetExceeded) {
				step = LmdbNativeWideQueryDemotion.tryCompile(expr, context, strategy, source);
				if (step != null) {
					kind = "hybridRoot";
				}
			}
			if (step == null && bareFragmentsEnabled()) {
				// Bare roots use a separate planner, so their slot budget or island flags never
				// reach the returned result.
				step = new LmdbNativeAggregatePlanner(context, strategy, source).compileBareRoot(expr);
				kind = "bgp"; // bare fragment: not counted as a compiled native query
			}
		}
		// An island seen by the main planner turns any non-bare kind into hybridRoot. The capacity
		// flag is reported even when a later fallback succeeded.
		if (step != null && compiler.sawIsland && !"bgp".equals(kind)) {
			kind = "hybridRoot";
		}
		return new CompileResult(step, kind, compiler.slotBudgetExceeded, compiler.sawIsland);
	}


	/**
	 * {@code true} when {@code expr} reaches an aggregate {@link Group} only through a chain of unary operators.
	 */
	private static boolean hasGroupOnModifierSpine(TupleExpr expr) {
		// For example, QueryRoot over Projection over Order over Group gives true, while
		// Projection over Join gives false because Join is not a unary operator.
		TupleExpr node = expr;
		if (node instanceof QueryRoot) {
			node = ((QueryRoot) node).getArg();
		}
		while (!(node instanceof Group)) {
			if (!(node instanceof UnaryTupleOperator)) {
				return false;
			}
			node = ((UnaryTupleOperator) node).getArg();
		}
		return true;
	}

	static boolean bareFragmentsEnabled() {
		// On unless the property is exactly "false". An unset property or any other value,
		// including "FALSE", leaves bare fragments on.
		return !"false".equals(System.getProperty("rdf4j.lmdb.bareFragments.enabled"));
	}

	/**
	 * Only steps that implement LmdbNativePhysicalPlan have plan text; explain marks receive null
	 * for all others.
	 */
	private static String physicalPlan(QueryEvaluationStep step) {
		return step instanceof LmdbNativePhysicalPlan
				? ((LmdbNativePhysicalPlan) step).nativePhysicalPlan()
				: null;
	}

	/**
	 * Internal result of one compile attempt. step is null on a miss; kind can still be set in
	 * that case, and callers ignore it.
	 */
	private record CompileResult(
			QueryEvaluationStep step, String kind, boolean capacityExceeded,
			boolean sawIsland) {
	}

	/**
	 * Whether {@code value} may occur at the given statement position: subjects must be resources, predicates
	 * IRIs, and contexts either a null-context marker or a non-triple resource.
	 */
	static boolean validValueForField(Value value, NativePatternField field) {
		// A null value is invalid at every position.
		if (value == null) {
			return false;
		}
		return switch (field) {
		case SUBJECT -> value.isResource();
		case PREDICATE -> value.isIRI();
		case OBJECT -> true;
		// The && binds tighter than ||, so a context is valid when it is a nil marker, or when it
		// is a resource that is not a triple term. Objects accept any value.
		case CONTEXT -> isNullContextValue(value) || value.isResource() && !value.isTripleTerm();
		};
	}

	static boolean isNullContextValue(Value value) {
		// The nil IRI from either the RDF4J or the SESAME vocabulary is accepted as a null-context
		// marker.
		return RDF4J.NIL.equals(value) || SESAME.NIL.equals(value);
	}

	static boolean safeResourceId(long id) {
		// Accepts only the ID types 1 and 3 returned by ValueIds.getIdType; every other type is
		// rejected.
		int type = ValueIds.getIdType(id);
		return type == 1 || type == 3;
	}

	static boolean allSafeExactIds(long[] ids) {
		// An empty array gives false rather than a vacuous true.
		if (ids.length == 0) {
			return false;
		}
		for (long id : ids) {
			if (!safeResourceId(id)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts a safe resource ID, or a known ID whose value is an {@code xsd:string} literal.
	 */
	static boolean valueProbeSafeId(long id, Value value) {
		if (safeResourceId(id)) {
			return true;
		}
		// Past the resource check, an UNKNOWN ID, a missing value or a non-literal is rejected.
		if (id == UNKNOWN || value == null || !value.isLiteral()) {
			return false;
		}
		CoreDatatype datatype = ((Literal) value).getCoreDatatype();
		// Only literals whose datatype is exactly xsd:string pass. Language-tagged literals have
		// rdf:langString and typed literals have their own datatype, so both fail.
		return datatype == CoreDatatype.XSD.STRING;
	}

	static boolean allValueProbeSafeIds(long[] ids, Value[] values) {
		// The two arrays run in parallel, so a length mismatch, null values or empty IDs give
		// false before any element is checked.
		if (ids.length == 0 || values == null || values.length != ids.length) {
			return false;
		}
		for (int i = 0; i < ids.length; i++) {
			if (!valueProbeSafeId(ids[i], values[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clamps a cost estimate to the range from 1 up to a fixed cap. NaN, infinities and negative
	 * values go straight to the cap; finite values are cut toward zero, so 0.4 gives 1 and 12.9
	 * gives 12.
	 */
	static long normalizedEstimate(double estimate) {
		if (!Double.isFinite(estimate) || estimate < 0) {
			return 140737488355327L;
		}
		if (estimate > 140737488355327L) {
			return 140737488355327L;
		}
		return Math.max(1, (long) estimate);
	}

	/**
	 * Seeds the slots of {@code row} from {@code base} using the native slot layout and recomputes its bound
	 * mask; returns {@code false} when seeding fails.
	 */
	static boolean initializeRow(RowState row, BindingSet base, NativeLmdbQuerySource source, NativeSlotLayout layout) {
		// The bound mask is recomputed only after seeding succeeds. On failure, false is returned
		// and the mask is not recomputed.
		if (!NativeRowSeeder.seed(row.slots, layout, base, source)) {
			return false;
		}
		row.recomputeBoundMask();
		return true;
	}

	/**
	 * Lists the set bit positions in ascending order. The expression remaining & (remaining - 1)
	 * clears the lowest set bit on each pass; for example, mask 22 (binary 10110) gives [1, 2, 4].
	 */
	static int[] slotsOf(long mask) {
		int[] slots = new int[Long.bitCount(mask)];
		int n = 0;
		for (long remaining = mask; remaining != 0L; remaining &= remaining - 1) {
			slots[n++] = Long.numberOfTrailingZeros(remaining);
		}
		return slots;
	}

	/**
	 * Computes the union of slots a plan reads or writes, so a memo can key on them. If any part
	 * cannot be described, the result is UNKNOWN. Wrapper plans delegate to the plan they wrap.
	 */
	static long memoReadMask(SlotPlan plan) {
		if (plan instanceof NativeAliasJoinPlan) {
			return memoReadMask(((NativeAliasJoinPlan) plan).original);
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return memoReadMask(((NativeAliasJoinMemoPlan) plan).original);
		}
		if (plan instanceof LmdbNativePackedMorsels.Leaf) {
			return memoReadMask(((LmdbNativePackedMorsels.Leaf) plan).template);
		}
		if (plan instanceof PatternPlan || plan instanceof ValuesPlan || plan instanceof PathPlan) {
			return plan.producedMask();
		}
		if (plan instanceof MultiValuePatternPlan) {
			// The constrained slot is read even though it is not produced, so it is added to the
			// produced mask.
			return plan.producedMask() | (1L << ((MultiValuePatternPlan) plan).constrainedSlot);
		}
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			long mask = 0L;
			for (SlotPlan child : multiJoin.children) {
				long childMask = memoReadMask(child);
				// One child with an unknown mask makes the whole multi-join unknown, and so does
				// one filter whose mask is negative.
				if (childMask < 0L) {
					return UNKNOWN;
				}
				mask |= childMask;
			}
			for (MaskedFilter filter : multiJoin.filters) {
				if (filter.mask < 0L) {
					return UNKNOWN;
				}
				mask |= filter.mask;
			}
			return mask;
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			long left = memoReadMask(join.left);
			long right = memoReadMask(join.right);
			return left < 0L || right < 0L ? UNKNOWN : left | right;
		}
		if (plan instanceof LeftJoinPlan) {
			// With replay turned off by the property, left joins are never given a mask. They are
			// also unknown whenever lexical shared or problem slots are present.
			if (!Boolean.parseBoolean(
					System.getProperty(LEFTJOIN_REPLAY_ENABLED, "true"))) {
				return UNKNOWN;
			}
			LeftJoinPlan leftJoin = (LeftJoinPlan) plan;
			if (leftJoin.lexicalSharedSlots != null || leftJoin.lexicalProblemSlots != null) {
				return UNKNOWN;
			}
			long left = memoReadMask(leftJoin.left);
			long right = memoReadMask(leftJoin.right);
			return left < 0L || right < 0L ? UNKNOWN : left | right;
		}
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			long left = memoReadMask(union.left);
			long right = memoReadMask(union.right);
			return left < 0L || right < 0L ? UNKNOWN : left | right;
		}
		if (plan instanceof MinusPlan) {
			MinusPlan minus = (MinusPlan) plan;
			long left = memoReadMask(minus.left);
			long right = memoReadMask(minus.right);
			// Besides both sides, a MINUS also reads its shared slots.
			return left < 0L || right < 0L ? UNKNOWN : left | right | minus.sharedMask;
		}
		if (plan instanceof FilterPlan) {
			FilterPlan filterPlan = (FilterPlan) plan;
			if (filterPlan.filterMask < 0L) {
				return UNKNOWN;
			}
			long argMask = memoReadMask(filterPlan.arg);
			return argMask < 0L ? UNKNOWN : argMask | filterPlan.filterMask;
		}
		if (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			long argMask = memoReadMask(extension.arg);
			if (argMask < 0L) {
				return UNKNOWN;
			}
			long mask = argMask;
			for (CopyBinding copy : extension.copies) {
				// Any computed, computed-value or semantic copy makes the mask unknown. A plain
				// copy adds its target slot, plus its source slot when that is non-negative; for
				// example, source 2 and target 5 add bits 4 and 32.
				if (copy.computed != null || copy.computedValue != null || copy.semanticValue != null) {
					return UNKNOWN;
				}
				if (copy.sourceSlot >= 0) {
					mask |= 1L << copy.sourceSlot;
				}
				mask |= 1L << copy.targetSlot;
			}
			return mask;
		}
		// Any plan type not listed above gives UNKNOWN.
		return UNKNOWN;
	}

}
