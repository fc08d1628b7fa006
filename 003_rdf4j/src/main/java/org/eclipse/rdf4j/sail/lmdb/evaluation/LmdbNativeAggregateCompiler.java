/*
 * Compiles a query-algebra fragment into an LMDB-native evaluation step, returning null or an
 * unsupported outcome so the caller can keep interpreted evaluation. Every compiling entry point
 * passes through withPreparedFunctions, which declines or pins prepared functions on a clone.
 * Accepted expressions then go through compileBound, which fuses graph structure via
 * NativeGraphFusion, and compilePhysical, which tries a fixed sequence of planners until one
 * yields a step. The static AtomicLong counters are process-wide and shared by all threads, and a
 * thread-local identity set stops a semantic subquery from recursively compiling itself. The
 * remaining static helpers check value and ID shapes, clamp cardinality estimates, seed rows, and
 * compute slot bitmasks.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.OrderedEvaluation;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.PreparedRestrictionPlan;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Compiles LMDB-native operator fragments while interpreted binding rows remain the universal fallback.
 */
@Experimental
final class LmdbNativeAggregateCompiler {

	/**
	 * Sentinel for an ID that could not be resolved; valueProbeSafeId rejects literals carrying
	 * this ID.
	 */
	static final long UNKNOWN = -1L;
	static final long NULL_CONTEXT_ID = 0L;
	static final long SYNTHETIC_VALUE_BASE = -9223372036854774784L;
	static final long RUNTIME_INTERN_BASE = -9223370937343147008L;
	/**
	 * Slot numbers act as bit positions in long masks (see slotsOf and memoReadMask), and 60 stays
	 * within the 64 bits of a long.
	 */
	static final int MAX_NATIVE_SLOTS = 60;
	/**
	 * System property names. Within this class only LEFTJOIN_REPLAY_ENABLED is read, in
	 * memoReadMask, where an absent property counts as "true".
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
	static final String[] NO_OPTIONAL_ONLY_NAMES = {};
	/**
	 * Process-wide statistics updated with incrementAndGet. Here COMPILED is bumped only for
	 * fragments whose kind is not "bgp".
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
	 * Non-root compile: returns the native step, or null when no planner accepts the expression,
	 * after recording it for preview, explain and statistics.
	 */
	static QueryEvaluationStep tryCompile(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		return recordCompiledFragment(expr, compile(expr, context, strategy, source, false));
	}

	static QueryEvaluationStep tryCompileSelectedGraphPath(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source) {
		CompileResult result = compile(expr, context, strategy, source, false);
		// The pattern switch matches `case null` explicitly, so a failed compile yields a null
		// plan instead of a NullPointerException.
		SlotPlan plan = switch (result.step) {
		case NativeRowsStep rows -> rows.arg;
		case NativeBareRowsStep bare -> bare.arg;
		case null, default -> null;
		};
		// Only general path plans whose edges are all statement edges are kept; any other
		// successful compile is discarded unrecorded.
		return plan instanceof GeneralPathPlan path && path.usesOnlyStatementEdges()
				? recordCompiledFragment(expr, result)
				: null;
	}

	/**
	 * Inspection, explain marking and counting happen only for a non-null step; the step, possibly
	 * null, is always returned unchanged.
	 */
	private static QueryEvaluationStep recordCompiledFragment(TupleExpr expr, CompileResult result) {
		if (result.step != null) {
			LmdbNativeStrategyPreview.inspect(result.step);
			if (LmdbNativeExplain.recordsExecutionPaths(expr)) {
				LmdbNativeExplain.mark(expr, result.kind, physicalPlan(result.step));
			}
			if (!"bgp".equals(result.kind)) {
				COMPILED.incrementAndGet();
			}
		}
		return result.step;
	}

	/**
	 * When withPreparedFunctions declines, the caller's generic plan is returned as is.
	 */
	static PreparedRestrictionPlan specializeGraphRestriction(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source,
			PreparedRestrictionPlan generic) {
		return withPreparedFunctions(expr, context, strategy, generic,
				bound -> specializeBoundGraphRestriction(bound, context, strategy, source, generic));
	}

	private static PreparedRestrictionPlan specializeBoundGraphRestriction(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source,
			PreparedRestrictionPlan generic) {
		// A null validator means the source cannot validate graph restrictions, so the refusal
		// reason is recorded and the generic plan kept.
		Runnable validator = source.stableGraphRestrictionValidator();
		if (validator == null) {
			LmdbNativeExplain.setRuntimeMetric(expr, "graphRestrictionNativeRefusal", "SOURCE_CAPABILITY_MISSING");
			return generic;
		}
		LmdbNativeAggregatePlanner planner = new LmdbNativeAggregatePlanner(context, strategy, source);
		// Native enumeration is only used when every output cell keeps its original value.
		if (storesOriginalOutputCells(expr)
				&& planner.compileBareRoot(expr) instanceof NativeBareRowsStep nativeBody) {
			return NativeGraphRestrictionBody.specialize(nativeBody, context, generic, validator);
		}
		LmdbNativeExplain.setRuntimeMetric(expr, "graphRestrictionNativeRefusal",
				"NATIVE_REPRESENTATION_UNSUPPORTED");
		return generic;
	}

	/**
	 * Exact class checks (getClass ==) accept only plain StatementPattern nodes and Join trees
	 * built from them; subclasses and any other operator return false. A pattern fails if some
	 * variable has a value without being constant, e.g. Join(pattern, pattern) with only constants
	 * and unbound variables passes.
	 */
	private static boolean storesOriginalOutputCells(TupleExpr expression) {
		if (expression.getClass() == StatementPattern.class) {
			for (Var variable : ((StatementPattern) expression).getVarList()) {
				if (variable.hasValue() && !variable.isConstant()) {
					return false;
				}
			}
			return true;
		}
		return expression.getClass() == Join.class
				&& storesOriginalOutputCells(((Join) expression).getLeftArg())
				&& storesOriginalOutputCells(((Join) expression).getRightArg());
	}

	/**
	 * Marks the explain tree without inspecting the step or counting it in COMPILED; true means a
	 * native step exists.
	 */
	static boolean tryAnnotateForExplain(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source) {
		CompileResult result = compile(expr, context, strategy, source, false);
		if (result.step == null) {
			return false;
		}
		LmdbNativeExplain.mark(expr, result.kind, physicalPlan(result.step));
		return true;
	}

	/**
	 * Per-thread set compared by identity, so structurally equal but distinct nodes are tracked
	 * separately while re-entering the same node is caught.
	 */
	private static final ThreadLocal<Set<TupleExpr>> SEMANTIC_SUBQUERY_COMPILE_STACK = ThreadLocal
			.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

	static QueryEvaluationStep tryCompileSemanticSubquery(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source) {
		return tryCompileSemanticSubquery(expr, context, strategy, source, Set.of());
	}

	static QueryEvaluationStep tryCompileSemanticSubquery(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source,
			Set<String> inheritedFrameInputNames) {
		return tryCompileSemanticSubquery(expr, context, strategy, source, inheritedFrameInputNames, Set.of());
	}

	static QueryEvaluationStep tryCompileSemanticSubquery(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source,
			Set<String> inheritedFrameInputNames, Set<String> inheritedLateralFrameInputNames) {
		Set<TupleExpr> compileStack = SEMANTIC_SUBQUERY_COMPILE_STACK.get();
		// The node is already being compiled higher up this thread's stack, so the nested attempt
		// declines to avoid unbounded recursion.
		if (!compileStack.add(expr)) {
			return null;
		}
		try {
			CompileResult result = compile(expr, context, strategy, source, false, inheritedFrameInputNames,
					inheritedLateralFrameInputNames);
			// The whole subquery is accepted natively or not at all; results containing an island are declined.
			return result.step != null && !result.sawIsland
					? result.step
					: null;
		} finally {
			compileStack.remove(expr);
			// The thread-local is cleared once the outermost call finishes so no set stays
			// attached to the thread.
			if (compileStack.isEmpty()) {
				SEMANTIC_SUBQUERY_COMPILE_STACK.remove();
			}
		}
	}

	/**
	 * Declining returns null so the caller evaluates EXISTS by its usual route.
	 */
	static QueryValueEvaluationStep tryCompileExists(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source) {
		return withPreparedFunctions(expr, context, strategy, null,
				bound -> compileBoundExists(bound, context, strategy, source));
	}

	private static QueryValueEvaluationStep compileBoundExists(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source) {
		if (OrderedEvaluation.isRequired(expr)) {
			return null;
		}
		LmdbNativeAggregatePlanner planner = new LmdbNativeAggregatePlanner(context, strategy, source);
		QueryEvaluationStep rows = planner.compileBareExists(expr);
		// Only a bare-rows step can produce an exists step; that step may itself be null, which is
		// passed through.
		if (!(rows instanceof NativeBareRowsStep)) {
			return null;
		}
		QueryValueEvaluationStep existsStep = ((NativeBareRowsStep) rows).existsStep();
		if (LmdbNativeStrategyPreview.active() && existsStep instanceof NativeExistsValueStep nativeExists) {
			nativeExists.explainStrategies();
		}
		if (existsStep != null && LmdbNativeExplain.recordsExecutionPaths(expr)) {
			LmdbNativeExplain.mark(expr, "bgp", physicalPlan(rows));
		}
		return existsStep;
	}

	/**
	 * Root compile with rootEvaluation set, which also enables wide-query demotion in
	 * compilePhysical. A failure is reported as capacity when the slot budget was exceeded,
	 * otherwise as "root-shape".
	 */
	static CompileOutcome compileRoot(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		CompileResult result = compile(expr, context, strategy, source, true);
		if (result.step == null) {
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
	 * The factories in this class produce only NATIVE_GENERAL, CAPACITY_MAX_NATIVE_SLOTS and
	 * UNSUPPORTED.
	 */
	enum CompileDisposition {
		NATIVE_FAST, NATIVE_GENERAL, ALLOWED_INTERSECTION, ALLOWED_SERVICE, CAPACITY_MAX_NATIVE_SLOTS, UNSUPPORTED
	}

	record CompileOutcome(QueryEvaluationStep step, String kind, CompileDisposition disposition, String reason) {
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
		 * UNSUPPORTED reports its free-text reason (e.g. "root-shape"); other dispositions report
		 * their enum name, e.g. "CAPACITY_MAX_NATIVE_SLOTS".
		 */
		String hostReason() {
			return disposition == CompileDisposition.UNSUPPORTED ? reason : disposition.name();
		}
	}

	private static CompileResult compile(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source,
			boolean rootEvaluation) {
		return compile(expr, context, strategy, source, rootEvaluation, Set.of(), Set.of());
	}

	private static CompileResult compile(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source,
			boolean rootEvaluation,
			Set<String> inheritedFrameInputNames,
			Set<String> inheritedLateralFrameInputNames) {
		return withPreparedFunctions(expr, context, strategy, UNSUPPORTED,
				bound -> compileBound(bound, context, strategy, source, rootEvaluation, inheritedFrameInputNames,
						inheritedLateralFrameInputNames));
	}

	/**
	 * Shared result with a null step and both flags false, returned when withPreparedFunctions
	 * declines.
	 */
	private static final CompileResult UNSUPPORTED = new CompileResult(null, null, false, false);

	/**
	 * Three outcomes: return the fallback when direct variable reads are disallowed or scoped
	 * extension functions exist; run prepare on expr when nothing needs pinning; otherwise pin
	 * functions on a clone and run prepare on that.
	 */
	private static <T> T withPreparedFunctions(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, T fallback, Function<TupleExpr, T> prepare) {
		if (!context.allowsDirectVariableReads()
				|| QueryEvaluationUtility.hasScopedExtensionFunctions(expr)) {
			return fallback;
		}
		if (!QueryEvaluationUtility.hasUnpinnedFunctions(expr)) {
			return prepare.apply(expr);
		}
		// Pin prepared functions on a private copy so the original expression stays unchanged.
		TupleExpr bound = expr.clone();
		QueryEvaluationUtility.pinPreparedFunctions(bound);
		// Checked again on the pinned copy; if it still contains scoped extension functions the
		// fallback is returned.
		if (QueryEvaluationUtility.hasScopedExtensionFunctions(bound)) {
			return fallback;
		}
		// The clone gets links back to the original's nodes and a copy of its value positions,
		// installed only while prepare runs, so position lookups resolve for the cloned nodes.
		NativeGraphFusion.linkLogicalOrigins(expr, bound);
		var positions = strategy.copyValuePositions(expr, bound);
		return strategy.withValuePositions(positions, () -> prepare.apply(bound));
	}

	private static CompileResult compileBound(
			TupleExpr expr,
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source,
			boolean rootEvaluation,
			Set<String> inheritedFrameInputNames,
			Set<String> inheritedLateralFrameInputNames) {
		if (OrderedEvaluation.isRequired(expr)) {
			return new CompileResult(null, null, false, false);
		}
		// Fusion may rewrite the expression; its value positions are installed for the duration of
		// the physical compile.
		NativeGraphFusion.Prepared physical = NativeGraphFusion.prepare(expr, context, strategy);
		CompileResult result = strategy.withValuePositions(physical.positions(), () -> compilePhysical(
				physical.expression(), context, strategy, source, rootEvaluation, inheritedFrameInputNames,
				inheritedLateralFrameInputNames));
		// When fusion relied on guarded selectors, the step is wrapped; the guard's fallback
		// recompiles from the unfused expression through compile, and the capacity and island
		// flags are kept.
		if (result.step != null && !physical.guardedSelectors().isEmpty()) {
			// Wrap the fragment in an alias guard whose fallback recompiles from the original expression.
			QueryEvaluationStep guarded = new NativeGraphAliasGuardStep(
					result.step, physical.guardedSelectors(),
					() -> compile(expr, context, strategy, source, rootEvaluation, inheritedFrameInputNames,
							inheritedLateralFrameInputNames).step);
			return new CompileResult(guarded, result.kind, result.capacityExceeded, result.sawIsland);
		}
		return result;
	}

	private static CompileResult compilePhysical(
			TupleExpr expr, QueryEvaluationContext context, LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source, boolean rootEvaluation, Set<String> inheritedFrameInputNames,
			Set<String> inheritedLateralFrameInputNames) {
		// A fresh planner per attempt; its slotBudgetExceeded and sawIsland flags, set during
		// planning, feed the result.
		LmdbNativeAggregatePlanner compiler = new LmdbNativeAggregatePlanner(context, strategy, source);
		compiler.rootEvaluationScoped = rootEvaluation;
		compiler.inheritedFrameInputNames = inheritedFrameInputNames;
		compiler.inheritedLateralFrameInputNames = inheritedLateralFrameInputNames;
		QueryEvaluationStep step = null;
		String kind = "row";
		// A Filter directly over a Group and a bare Group both go to the aggregate planner;
		// neither branch tries the other planners.
		if (expr instanceof Filter filter && filter.getArg() instanceof Group) {
			step = compiler.compile((Filter) expr);
			kind = "aggregate";
		} else if (expr instanceof Group) {
			step = compiler.compile((Group) expr);
			kind = "aggregate";
		} else {
			// Otherwise planners run in order: describe, aggregate root, multi-projection root,
			// row root, root pipeline, wide-query demotion, bare fragments. Each is tried only
			// while step is still null.
			step = NativeDescribeStep.tryCompile(expr, context, strategy, source);
			if (step == null) {
				step = compiler.compileAggregateRoot(expr);
			}
			if (step == null) {
				step = compiler.compileMultiProjectionRoot(expr);
			}
			if (step != null) {
				// Only a binding-set projection step counts as an aggregate; other steps found so
				// far are rows.
				kind = step instanceof NativeBindingSetProjectionStep ? "aggregate" : "row";
			}
			// With a Group beneath unary modifiers, the row root is deferred until after the root
			// pipeline; if the pipeline is disabled or fails, it is tried below.
			boolean aggregateModifierSpine = hasGroupOnModifierSpine(expr);
			boolean rowRootAttempted = false;
			if (step == null && !aggregateModifierSpine) {
				step = compiler.compileRowRoot(expr);
				rowRootAttempted = true;
			}
			if (step == null && NativeRootPipeline.enabled()) {
				step = NativeRootPipeline.tryCompile(expr, context, strategy, source, rootEvaluation);
			}
			if (step == null && !rowRootAttempted) {
				step = compiler.compileRowRoot(expr);
			}
			// A root that exceeded the slot budget may still be demoted to a hybrid plan.
			if (step == null && rootEvaluation && compiler.slotBudgetExceeded) {
				step = LmdbNativeWideQueryDemotion.tryCompile(expr, context, strategy, source);
				if (step != null) {
					kind = "hybridRoot";
				}
			}
			if (step == null && bareFragmentsEnabled()) {
				// The bare attempt uses a separate planner, so its budget and island flags are not
				// reflected in the result, which reads the first planner's flags.
				step = new LmdbNativeAggregatePlanner(context, strategy, source).compileBareRoot(expr);
				kind = "bgp";
			}
		}
		// Any island inside a non-bgp fragment makes the whole fragment a hybrid root.
		if (step != null && compiler.sawIsland && !"bgp".equals(kind)) {
			kind = "hybridRoot";
		}
		return new CompileResult(step, kind, compiler.slotBudgetExceeded, compiler.sawIsland);
	}

	/**
	 * Walks single-child operators from the root (skipping QueryRoot) until a Group is found. E.g.
	 * Projection(Order(Group)) gives true; Projection(Join(...)) gives false because Join is not
	 * unary.
	 */
	private static boolean hasGroupOnModifierSpine(TupleExpr expr) {
		TupleExpr node = expr;
		if (node instanceof QueryRoot queryRoot) {
			node = queryRoot.getArg();
		}
		while (!(node instanceof Group)) {
			if (!(node instanceof UnaryTupleOperator unary)) {
				return false;
			}
			node = unary.getArg();
		}
		return true;
	}

	/**
	 * Enabled unless the property equals exactly "false"; any other value, including "FALSE" or
	 * none, keeps it on.
	 */
	static boolean bareFragmentsEnabled() {
		return !"false".equals(System.getProperty("rdf4j.lmdb.bareFragments.enabled"));
	}

	/**
	 * Null when the step does not expose a native physical plan description.
	 */
	private static String physicalPlan(QueryEvaluationStep step) {
		if (step instanceof LmdbNativePhysicalPlan) {
			return ((LmdbNativePhysicalPlan) step).nativePhysicalPlan();
		}
		return null;
	}

	private record CompileResult(QueryEvaluationStep step, String kind, boolean capacityExceeded, boolean sawIsland) {
	}

	/**
	 * A null value is never valid; objects accept any value, subjects any resource, predicates
	 * only IRIs.
	 */
	static boolean validValueForField(Value value, NativePatternField field) {
		if (value == null) {
			return false;
		}
		return switch (field) {
		case SUBJECT -> value.isResource();
		case PREDICATE -> value.isIRI();
		case OBJECT -> true;
		// Since && binds tighter than ||, this reads as: either a NIL marker, or a resource that
		// is not a triple term.
		case CONTEXT -> isNullContextValue(value) || value.isResource() && !value.isTripleTerm();
		};
	}

	static boolean isNullContextValue(Value value) {
		return RDF4J.NIL.equals(value) || SESAME.NIL.equals(value);
	}

	/**
	 * Accepts exactly the ID types 1 and 3 reported by ValueIds.getIdType.
	 */
	static boolean safeResourceId(long id) {
		int type = ValueIds.getIdType(id);
		return type == 1 || type == 3;
	}

	/**
	 * An empty array returns false, so at least one ID is required.
	 */
	static boolean allSafeExactIds(long[] ids) {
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
	 * IDs passing safeResourceId are accepted regardless of value; otherwise the ID must be known
	 * and the value must be a literal.
	 */
	static boolean valueProbeSafeId(long id, Value value) {
		if (safeResourceId(id)) {
			return true;
		}
		if (id == UNKNOWN || value == null || !value.isLiteral()) {
			return false;
		}
		CoreDatatype datatype = ((Literal) value).getCoreDatatype();
		// Among literals, only xsd:string values are accepted for a value probe.
		return datatype == CoreDatatype.XSD.STRING;
	}

	/**
	 * Arrays must be non-empty and equal in length; values are paired with IDs by index.
	 */
	static boolean allValueProbeSafeIds(long[] ids, Value[] values) {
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
	 * Clamps to Long.MAX_VALUE >> 16 (2^47 - 1), leaving 16 bits before overflow. NaN, infinities
	 * and negatives map to that cap; finite values truncate with a floor of 1, e.g. 12.7 gives 12
	 * and 0.3 gives 1.
	 */
	static long normalizedEstimate(double estimate) {
		if (!Double.isFinite(estimate) || estimate < 0.0) {
			return Long.MAX_VALUE >> 16;
		}
		if (estimate > (Long.MAX_VALUE >> 16)) {
			return Long.MAX_VALUE >> 16;
		}
		return Math.max(1L, (long) estimate);
	}

	/**
	 * On seeding failure the row's bound mask is left untouched and false is returned.
	 */
	static boolean initializeRow(RowState row, BindingSet base, NativeLmdbQuerySource source,
			NativeSlotLayout layout) {
		if (!NativeRowSeeder.seed(row.slots, layout, base, source)) {
			return false;
		}
		row.recomputeBoundMask();
		return true;
	}

	/**
	 * Lists set bit positions in ascending order: mask & (mask - 1) clears the lowest bit each
	 * pass. E.g. mask 22 (binary 10110) gives [1, 2, 4].
	 */
	static int[] slotsOf(long mask) {
		int[] slots = new int[Long.bitCount(mask)];
		int n = 0;
		while (mask != 0L) {
			slots[n++] = Long.numberOfTrailingZeros(mask);
			mask &= mask - 1L;
		}
		return slots;
	}

	/**
	 * Returns the bitmask of slots a plan reads or fills. -1 (all bits set) means the set cannot
	 * be determined, and composite plans propagate -1 from any child, so callers must test for a
	 * negative value rather than inspect bits.
	 */
	static long memoReadMask(SlotPlan plan) {
		if (plan instanceof EmptyPlan || plan instanceof SingletonPlan) {
			return 0L;
		}
		if (plan instanceof NativeAliasJoinPlan alias) {
			return memoReadMask(alias.original);
		}
		if (plan instanceof NativeAliasJoinMemoPlan memo) {
			return memoReadMask(memo.original);
		}
		if (plan instanceof LmdbNativePackedMorsels.Leaf leaf) {
			return memoReadMask(leaf.template);
		}
		if (plan instanceof PatternPlan || plan instanceof ValuesPlan || plan instanceof PathPlan) {
			return plan.producedMask();
		}
		if (plan instanceof MultiValuePatternPlan) {
			// Besides produced slots, the slot whose value is constrained is also read.
			return plan.producedMask() | (1L << ((MultiValuePatternPlan) plan).constrainedSlot);
		}
		if (plan instanceof MultiJoinPlan multiJoin) {
			long mask = 0L;
			for (SlotPlan child : multiJoin.children) {
				long childMask = memoReadMask(child);
				if (childMask < 0) {
					return -1L;
				}
				mask |= childMask;
			}
			for (MaskedFilter filter : multiJoin.filters) {
				long reads = NativePredicateCapabilities.groupedReadMask(filter.filter, filter.mask);
				if (reads < 0) {
					return -1L;
				}
				mask |= reads;
			}
			return mask;
		}
		if (plan instanceof JoinPlan join) {
			long left = memoReadMask(join.left);
			long right = memoReadMask(join.right);
			return left < 0 || right < 0 ? -1L : left | right;
		}
		if (plan instanceof LeftJoinPlan) {
			// With replay disabled through the system property, left joins yield -1.
			if (!Boolean.parseBoolean(System.getProperty(LEFTJOIN_REPLAY_ENABLED, "true"))) {
				return -1L;
			}
			LeftJoinPlan leftJoin = (LeftJoinPlan) plan;
			// Left joins with lexical shared or problem slots recorded are not masked.
			if (leftJoin.lexicalSharedSlots != null || leftJoin.lexicalProblemSlots != null) {
				return -1L;
			}
			long left = memoReadMask(leftJoin.left);
			long right = memoReadMask(leftJoin.right);
			return left < 0 || right < 0 ? -1L : left | right;
		}
		if (plan instanceof UnionPlan union) {
			long left = memoReadMask(union.left);
			long right = memoReadMask(union.right);
			return left < 0 || right < 0 ? -1L : left | right;
		}
		if (plan instanceof MinusPlan minus) {
			long left = memoReadMask(minus.left);
			long right = memoReadMask(minus.right);
			// Minus also reads the slots shared between its two sides.
			return left < 0 || right < 0 ? -1L : left | right | minus.sharedMask;
		}
		if (plan instanceof FilterPlan filterPlan) {
			long reads = filterPlan.groupedReadMask();
			if (reads < 0) {
				return -1L;
			}
			long argMask = memoReadMask(filterPlan.arg);
			return argMask < 0 ? -1L : argMask | reads;
		}
		if (plan instanceof ExtensionPlan extension) {
			long argMask = memoReadMask(extension.arg);
			if (argMask < 0) {
				return -1L;
			}
			long mask = argMask;
			for (CopyBinding copy : extension.copies) {
				// Computed copies make the mask unknown. A negative sourceSlot contributes no
				// source bit; e.g. arg mask 1 with a copy from slot 2 to slot 5 yields 37 (binary
				// 100101).
				if (copy.computed != null || copy.computedValue != null || copy.semanticValue != null) {
					return -1L;
				}
				if (copy.sourceSlot >= 0) {
					mask |= 1L << copy.sourceSlot;
				}
				mask |= 1L << copy.targetSlot;
			}
			return mask;
		}
		// Any plan type not listed above yields -1.
		return -1L;
	}

}
