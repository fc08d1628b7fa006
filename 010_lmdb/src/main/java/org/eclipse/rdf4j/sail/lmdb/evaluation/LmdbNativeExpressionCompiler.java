/*
 * Translates SPARQL algebra expressions into evaluators that run on the slot IDs of a native LMDB
 * row, and returns null when a node in the tree has no native form so the caller can keep its
 * generic path. The static compile entry points clone the expression, record a NativeScalarPlan
 * for it, and build a compiler instance whose mutually recursive compileTruth and compileValue
 * walk the tree. The bind entry points later rebuild evaluators from a frozen plan against a
 * worker's source, codec and slot resolver. Boolean nodes give three-valued TRUE/FALSE/ERROR
 * evaluators and value nodes give decoded values, each carrying a bit mask of the slots it reads,
 * ORed together as the pieces nest.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.net.ParsedIRI;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Literals;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.HasLang;
import org.eclipse.rdf4j.query.algebra.HasLangDir;
import org.eclipse.rdf4j.query.algebra.IRIFunction;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsResource;
import org.eclipse.rdf4j.query.algebra.IsTriple;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LangDir;
import org.eclipse.rdf4j.query.algebra.LangMatches;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.StrLangDir;
import org.eclipse.rdf4j.query.algebra.TripleComponent;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.ValueExprTripleRef;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.IdCapability;

/**
 * Compiles ID-bound RDF expressions into LMDB-backed native evaluators for eligible expression shapes.
 *
 * <p>Lexical strings and terms are materialized only for operations that require them. The compiler can be disabled
 * through the system property {@value #ENABLED_PROPERTY}.</p>
 *
 */
@Experimental
@InternalUseOnly
public final class LmdbNativeExpressionCompiler {
	/**
	 * Read again on every compile call through enabled(); only the text "false", in any case,
	 * turns compilation off, while an unset property or any other value leaves it on.
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.nativeExpressions.enabled";

	/**
	 * Incremented through recordCompiledFilter, which compileBoolean calls after each successful
	 * compilation; the bind methods do not touch it.
	 */
	static final AtomicLong COMPILED_FILTERS = new AtomicLong();
	@InternalUseOnly
	public static final AtomicLong LAZY_VALUE_CALLS = new AtomicLong();

	/**
	 * Local aliases for the three truth values, so the evaluator lambdas can compare results with
	 * == and switch on them.
	 */
	private static final LmdbNativeTruth TRUE = LmdbNativeTruth.TRUE;
	private static final LmdbNativeTruth FALSE = LmdbNativeTruth.FALSE;
	private static final LmdbNativeTruth ERROR = LmdbNativeTruth.ERROR;

	/**
	 * The value slots.slot returns for a variable that has no assigned slot; an expression that
	 * reads such a variable is not compiled.
	 */
	private static final int NO_SLOT = -1;

	/**
	 * Maps variable names to row slot indexes; bit i of every required mask built here refers to
	 * slot i of this resolver.
	 */
	private final LmdbNativeSlotResolver slots;
	/**
	 * Handles the scalar shapes this class does not match itself; compileValue falls through to it
	 * before trying the boolean fallback.
	 */
	private final LmdbNativeScalarExpressionCompiler scalar;
	/**
	 * Passed unchanged to LmdbNativeExpressionOps.compareValues by every compiled comparison.
	 */
	private final boolean strictCompare;
	/**
	 * Bit i set means slot i is known to be bound before evaluation. Example: 0b101 marks slots 0
	 * and 2, so BOUND on either folds to TRUE and their unbound checks are skipped.
	 */
	private final long assuredMask;
	/**
	 * Copied from the codec at construction; while it is false, guaranteedInline rejects every
	 * expression, so only constants can become inline IDs.
	 */
	private final boolean inlineResultsAvailable;

	/**
	 * Shortcut used by compileBoolean and compileInlineId: no volatile functions, no scoped
	 * evaluation and no evaluation context.
	 */
	private LmdbNativeExpressionCompiler(NativeLmdbQuerySource source, LmdbNativeValueCodec codec,
			LmdbNativeSlotResolver slots, boolean strictCompare, long assuredMask) {
		this(source, codec, slots, strictCompare, assuredMask, false, false, null);
	}

	private LmdbNativeExpressionCompiler(NativeLmdbQuerySource source, LmdbNativeValueCodec codec,
			LmdbNativeSlotResolver slots, boolean strictCompare, long assuredMask, boolean allowVolatile,
			boolean scopedEvaluation, QueryEvaluationContext compileContext) {
		this.slots = slots;
		// The scalar compiler receives this::compileValue as a callback, so its nested arguments
		// can reach the If, Coalesce, IRI and triple shapes matched here; the two compilers
		// recurse into each other.
		this.scalar = new LmdbNativeScalarExpressionCompiler(source, codec, slots, assuredMask, allowVolatile,
				scopedEvaluation, compileContext, this::compileValue);
		this.strictCompare = strictCompare;
		this.assuredMask = assuredMask;
		this.inlineResultsAvailable = codec.inlinesLiterals();
	}

	/**
	 * Compiles a boolean expression, returning {@code null} when any operation cannot be compiled natively.
	 *
	 * @param expr          the expression to compile
	 * @param source        native source for IDs and decoded term materialization
	 * @param slots         slot assignments for variables in the expression
	 * @param strictCompare whether graph-pattern FILTER comparison semantics should be used
	 * @return a compiled expression, or {@code null} when compilation is not available
	 */
	static LmdbNativeCompiledBoolean compileBoolean(ValueExpr expr, NativeLmdbQuerySource source,
			LmdbNativeSlotResolver slots, boolean strictCompare) {
		// An assured mask of zero treats every slot as possibly unbound, so BOUND is tested per
		// row and SameTerm checks both sides for missing IDs.
		return compileBoolean(expr, source, slots, strictCompare, 0L);
	}

	/**
	 * Compiles a boolean expression, returning {@code null} when any operation cannot be compiled natively.
	 *
	 * @param expr          the expression to compile
	 * @param source        native source for IDs and decoded term materialization
	 * @param slots         slot assignments for variables in the expression
	 * @param strictCompare whether graph-pattern FILTER comparison semantics should be used
	 * @param assuredMask   slots known to be bound before evaluation
	 * @return a compiled expression, or {@code null} when compilation is not available
	 */
	static LmdbNativeCompiledBoolean compileBoolean(ValueExpr expr, NativeLmdbQuerySource source,
			LmdbNativeSlotResolver slots, boolean strictCompare, long assuredMask) {
		if (!enabled()) {
			return null;
		}
		// The clone is the tree that both the plan and the compiler see, so the returned object is
		// tied to this copy rather than to the caller's node.
		ValueExpr ownedExpression = expr.clone();
		// The plan records the same strictness, assured mask and disabled volatile and scoped
		// flags that the compiler below uses, so a later bindBoolean rebuilds an equivalent
		// evaluator.
		NativeScalarPlan scalarPlan = NativeScalarPlan.create(ownedExpression, slots,
				NativeScalarPlan.ResultKind.BOOLEAN, strictCompare, assuredMask, false, false);
		LmdbNativeValueCodec codec = source.nativeValueCodec();
		// Without a native codec no values can be decoded, so the expression falls back to the
		// generic path.
		if (codec == null) {
			return null;
		}
		LmdbNativeExpressionCompiler compiler = new LmdbNativeExpressionCompiler(source, codec, slots, strictCompare,
				assuredMask);
		// A null result means some node in the tree had no native form; a partial compilation is
		// never returned.
		LmdbNativeCompiledTruth compiled = compiler.compileTruth(ownedExpression);
		if (compiled == null) {
			return null;
		}
		recordCompiledFilter();
		// The required mask is the union of every slot read anywhere in the tree, even by branches
		// a given row may not evaluate.
		return new LmdbNativeCompiledBoolean(compiled.requiredMask, compiled.evaluator, scalarPlan);
	}

	/**
	 * Compiles a scalar expression to a raw inline-literal identifier. Dynamic side-table literals are rejected.
	 */
	static LmdbNativeCompiledInlineId compileInlineId(ValueExpr expr, NativeLmdbQuerySource source,
			LmdbNativeSlotResolver slots, boolean strictCompare) {
		if (!enabled()) {
			return null;
		}
		// Same cloning and plan recording as compileBoolean, but with result kind INLINE_ID and no
		// assured slots.
		ValueExpr ownedExpression = expr.clone();
		NativeScalarPlan scalarPlan = NativeScalarPlan.create(ownedExpression, slots,
				NativeScalarPlan.ResultKind.INLINE_ID, strictCompare, 0L, false, false);
		LmdbNativeValueCodec codec = source.nativeValueCodec();
		if (codec == null) {
			return null;
		}
		// A constant is tried first because it folds to a fixed ID and needs no guaranteedInline
		// check.
		LmdbNativeCompiledInlineId constant = compileConstantInlineId(ownedExpression, source, codec, scalarPlan);
		if (constant != null) {
			return constant;
		}
		LmdbNativeExpressionCompiler compiler = new LmdbNativeExpressionCompiler(source, codec, slots, strictCompare,
				0L);
		LmdbNativeCompiledValue value = compiler.compileValue(ownedExpression);
		if (value == null) {
			return null;
		}
		// The value compiled, but its result could still need a dynamic side-table literal; only a
		// top-level function call whose library entry promises an inline result is accepted.
		if (!compiler.guaranteedInline(ownedExpression)) {
			return null;
		}
		return new LmdbNativeCompiledInlineId(value.requiredMask,
				QueryEvaluationUtility.isRepeatableWithinPreparation(ownedExpression), row -> codec.packInlineId(value.evaluator.eval(row)),
				scalarPlan);
	}

	/** Compiles an expression whose value is bound to an output slot. */
	static LmdbNativeCompiledValue compileComputedValue(ValueExpr expr, NativeLmdbQuerySource source,
			LmdbNativeSlotResolver slots, boolean strictCompare) {
		return compileComputedValue(expr, source, slots, strictCompare, null);
	}

	/** Compiles a computed value using the given query-evaluation context. */
	static LmdbNativeCompiledValue compileComputedValue(ValueExpr expr, NativeLmdbQuerySource source,
			LmdbNativeSlotResolver slots, boolean strictCompare, QueryEvaluationContext compileContext) {
		if (!enabled()) {
			return null;
		}
		ValueExpr ownedExpression = expr.clone();
		// VALUE plans allow volatile functions and scoped evaluation, matching the true, true
		// flags passed to the compiler constructor below.
		NativeScalarPlan scalarPlan = NativeScalarPlan.create(ownedExpression, slots, NativeScalarPlan.ResultKind.VALUE,
				strictCompare, 0L, true, true);
		LmdbNativeValueCodec codec = source.nativeValueCodec();
		if (codec == null) {
			return null;
		}
		LmdbNativeExpressionCompiler compiler = new LmdbNativeExpressionCompiler(source, codec, slots, strictCompare, 0L,
				true, true, compileContext);
		LmdbNativeCompiledValue compiled = compiler.compileValue(ownedExpression);
		// The inner result is rewrapped so it carries the scalar plan that a worker can later pass
		// to bindValue.
		return compiled == null ? null : new LmdbNativeCompiledValue(compiled.requiredMask, compiled.evaluator,
				scalarPlan);
	}

	/** Rebinds a frozen boolean plan to a worker-local source, codec, and slot resolver. */
	static LmdbNativeCompiledBoolean bindBoolean(NativeScalarPlan plan, NativeScalarPlan.WorkerContext context) {
		// Each bind method rejects a plan of another result kind or one not marked
		// worker-bindable, then recompiles the plan's own expression with a fresh compiler, so the
		// evaluators capture the worker's source and codec rather than the original ones.
		if (plan.resultKind() != NativeScalarPlan.ResultKind.BOOLEAN || !plan.workerBindable()) {
			return null;
		}
		LmdbNativeExpressionCompiler compiler = workerCompiler(plan, context);
		if (compiler == null) {
			return null;
		}
		LmdbNativeCompiledTruth compiled = compiler.compileTruth(plan.expression());
		return compiled == null ? null : new LmdbNativeCompiledBoolean(compiled.requiredMask, compiled.evaluator, plan);
	}

	/**
	 * Rebinds a frozen inline-id plan, folding constant expressions to a fixed identifier.
	 */
	static LmdbNativeCompiledInlineId bindInlineId(NativeScalarPlan plan, NativeScalarPlan.WorkerContext context) {
		if (plan.resultKind() != NativeScalarPlan.ResultKind.INLINE_ID || !plan.workerBindable()) {
			return null;
		}
		LmdbNativeExpressionCompiler compiler = workerCompiler(plan, context);
		if (compiler == null) {
			return null;
		}
		// Same codec choice as workerCompiler: the context's codec when present, otherwise the one
		// the worker source supplies.
		LmdbNativeValueCodec codec = context.codec() == null ? context.source().nativeValueCodec() : context.codec();
		if (codec == null) {
			return null;
		}
		ValueExpr expression = plan.expression();
		// Constant folding runs against the worker's source, so the ID comes from that source's
		// own lookup.
		LmdbNativeCompiledInlineId constant = compileConstantInlineId(expression, context.source(), codec, plan);
		if (constant != null) {
			return constant;
		}
		LmdbNativeCompiledValue value = compiler.compileValue(expression);
		// Both conditions from compileInlineId apply again: the value must compile and the
		// top-level call must promise an inline result.
		if (value == null || !compiler.guaranteedInline(expression)) {
			return null;
		}
		return new LmdbNativeCompiledInlineId(value.requiredMask,
				QueryEvaluationUtility.isRepeatableWithinPreparation(expression),
				row -> codec.packInlineId(value.evaluator.eval(row)), plan);
	}

	/** Rebinds a frozen three-valued plan. */
	static LmdbNativeCompiledTruth bindTruth(NativeScalarPlan plan, NativeScalarPlan.WorkerContext context) {
		if (plan.resultKind() != NativeScalarPlan.ResultKind.TRUTH || !plan.workerBindable()) {
			return null;
		}
		LmdbNativeExpressionCompiler compiler = workerCompiler(plan, context);
		if (compiler == null) {
			return null;
		}
		LmdbNativeCompiledTruth compiled = compiler.compileTruth(plan.expression());
		return compiled == null ? null : new LmdbNativeCompiledTruth(compiled.requiredMask, compiled.evaluator, plan);
	}

	/** Rebinds a frozen value-producing plan to the worker context. */
	static LmdbNativeCompiledValue bindValue(NativeScalarPlan plan, NativeScalarPlan.WorkerContext context) {
		if (plan.resultKind() != NativeScalarPlan.ResultKind.VALUE || !plan.workerBindable()) {
			return null;
		}
		LmdbNativeExpressionCompiler compiler = workerCompiler(plan, context);
		if (compiler == null) {
			return null;
		}
		LmdbNativeCompiledValue compiled = compiler.compileValue(plan.expression());
		return compiled == null ? null : new LmdbNativeCompiledValue(compiled.requiredMask, compiled.evaluator, plan);
	}
	/** Rebinds a frozen string-producing plan to the worker context. */
	static LmdbNativeCompiledString bindString(NativeScalarPlan plan, NativeScalarPlan.WorkerContext context) {
		if (plan.resultKind() != NativeScalarPlan.ResultKind.STRING || !plan.workerBindable()) {
			return null;
		}
		LmdbNativeExpressionCompiler compiler = workerCompiler(plan, context);
		if (compiler == null) {
			return null;
		}
		LmdbNativeCompiledString compiled = compiler.compileString(plan.expression());
		return compiled == null ? null : new LmdbNativeCompiledString(compiled.requiredMask, compiled.evaluator, plan);
	}
	/** Rebinds a frozen numeric-producing plan to the worker context. */
	static LmdbNativeCompiledNumeric bindNumeric(NativeScalarPlan plan, NativeScalarPlan.WorkerContext context) {
		if (plan.resultKind() != NativeScalarPlan.ResultKind.NUMERIC || !plan.workerBindable()) {
			return null;
		}
		LmdbNativeExpressionCompiler compiler = workerCompiler(plan, context);
		if (compiler == null) {
			return null;
		}
		// Numeric plans skip compileValue and go straight to the scalar compiler's numeric path.
		LmdbNativeCompiledNumeric compiled = compiler.scalar.compileNumeric(plan.expression());
		return compiled == null ? null : new LmdbNativeCompiledNumeric(compiled.requiredMask, compiled.evaluator, plan);
	}
	/** Rebinds a frozen identifier-producing plan to the worker context. */
	static LmdbNativeCompiledId bindId(NativeScalarPlan plan, NativeScalarPlan.WorkerContext context) {
		if (plan.resultKind() != NativeScalarPlan.ResultKind.ID || !plan.workerBindable()) {
			return null;
		}
		LmdbNativeExpressionCompiler compiler = workerCompiler(plan, context);
		if (compiler == null) {
			return null;
		}
		LmdbNativeCompiledId compiled = compiler.compileId(plan.expression());
		return compiled == null ? null : new LmdbNativeCompiledId(compiled.requiredMask, compiled.evaluator, plan);
	}

	/**
	 * Null arguments throw NullPointerException here, unlike the other failures in this class,
	 * which return null.
	 */
	private static LmdbNativeExpressionCompiler workerCompiler(NativeScalarPlan plan,
			NativeScalarPlan.WorkerContext context) {
		Objects.requireNonNull(plan, "plan");
		Objects.requireNonNull(context, "context");
		NativeLmdbQuerySource source = context.source();
		// A context codec overrides the source's; with neither there is nothing to decode with, so
		// every bind method returns null.
		LmdbNativeValueCodec codec = context.codec() == null ? source.nativeValueCodec() : context.codec();
		if (codec == null) {
			return null;
		}
		// Slot resolver, strictness, assured mask and the volatile and scoped flags all come from
		// the frozen plan; only the source, codec and evaluation context come from the worker.
		return new LmdbNativeExpressionCompiler(source, codec, plan.frozenSlotResolver(), plan.strictCompare(),
				plan.assuredMask(), plan.allowVolatile(), plan.scopedEvaluation(), context.evaluationContext());
	}

	private static boolean enabled() {
		// System.getProperty returns null when unset, and equalsIgnoreCase(null) is false, so the
		// default is enabled.
		return !"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY));
	}

	/** Records a successful native filter compilation. */
	static void recordCompiledFilter() {
		COMPILED_FILTERS.incrementAndGet();
	}

	/**
	 * Folds a ValueConstant or a Var that already holds a value; every other shape returns null
	 * and is compiled normally.
	 */
	private static LmdbNativeCompiledInlineId compileConstantInlineId(ValueExpr expr, NativeLmdbQuerySource source,
			LmdbNativeValueCodec codec, NativeScalarPlan scalarPlan) {
		Value value = null;
		if (expr instanceof ValueConstant) {
			value = ((ValueConstant) expr).getValue();
		} else if (expr instanceof Var && ((Var) expr).hasValue()) {
			value = ((Var) expr).getValue();
		}
		if (value == null) {
			return null;
		}
		// The store's own ID is preferred; -1 means the value is not in the store, so an inline
		// encoding of the decoded value is tried next.
		long id = source.idOf(value);
		if (id == -1L) {
			id = codec.packInlineId(LmdbNativeValueCodec.fromValue(value));
		}
		long constant = id;
		// If neither lookup gives an ID the value cannot be represented as a fixed ID and null is
		// returned; otherwise the evaluator reads no slots and is repeatable.
		return constant == -1L ? null : new LmdbNativeCompiledInlineId(0L, true, row -> constant, scalarPlan);
	}

	/**
	 * Only a FunctionCall at the top of the expression can pass, and only when inline results are
	 * available and its library entry sets guaranteedInlineResult.
	 */
	private boolean guaranteedInline(ValueExpr expr) {
		if (!inlineResultsAvailable || !(expr instanceof FunctionCall call)) {
			return false;
		}
		LmdbNativeFunctionLibrary.Entry entry = LmdbNativeFunctionLibrary.entry(call.getURI());
		return entry != null && entry.guaranteedInlineResult;
	}

	/**
	 * Dispatches on node type to a three-valued evaluator; any node type not listed, or any
	 * failing child, yields null for the whole subtree.
	 */
	private LmdbNativeCompiledTruth compileTruth(ValueExpr expr) {
		if (expr instanceof And and) {
			LmdbNativeCompiledTruth left = compileTruth(and.getLeftArg());
			LmdbNativeCompiledTruth right = compileTruth(and.getRightArg());
			// Left FALSE skips the right side. Otherwise FALSE on either side wins over ERROR.
			// Example: ERROR and FALSE gives FALSE, ERROR and TRUE gives ERROR, TRUE and TRUE
			// gives TRUE.
			return left == null || right == null ? null : truth(left.requiredMask | right.requiredMask, row -> {
				LmdbNativeTruth l = left.evaluator.eval(row);
				if (l == FALSE) {
					return FALSE;
				}
				LmdbNativeTruth r = right.evaluator.eval(row);
				if (r == FALSE) {
					return FALSE;
				}
				return l == ERROR || r == ERROR ? ERROR : TRUE;
			});
		}
		if (expr instanceof Or or) {
			LmdbNativeCompiledTruth left = compileTruth(or.getLeftArg());
			LmdbNativeCompiledTruth right = compileTruth(or.getRightArg());
			// Mirror of And: TRUE on either side wins over ERROR, and a TRUE left side skips the
			// right. Example: ERROR or TRUE gives TRUE, ERROR or FALSE gives ERROR.
			return left == null || right == null ? null : truth(left.requiredMask | right.requiredMask, row -> {
				LmdbNativeTruth l = left.evaluator.eval(row);
				if (l == TRUE) {
					return TRUE;
				}
				LmdbNativeTruth r = right.evaluator.eval(row);
				if (r == TRUE) {
					return TRUE;
				}
				return l == ERROR || r == ERROR ? ERROR : FALSE;
			});
		}
		if (expr instanceof Not) {
			LmdbNativeCompiledTruth arg = compileTruth(((Not) expr).getArg());
			// Negation swaps TRUE and FALSE and passes ERROR through unchanged.
			return arg == null ? null : truth(arg.requiredMask, row -> switch (arg.evaluator.eval(row)) {
				case TRUE -> FALSE;
				case FALSE -> TRUE;
				case ERROR -> ERROR;
			});
		}
		if (expr instanceof If branch) {
			// An If is compiled only when the aggregate filter compiler proves its condition
			// cannot produce an error; the evaluator still maps an ERROR condition to ERROR.
			if (!LmdbNativeAggregateFilterCompiler.cannotProduceError(branch.getCondition())) {
				return null;
			}
			LmdbNativeCompiledTruth condition = compileTruth(branch.getCondition());
			LmdbNativeCompiledTruth result = compileTruth(branch.getResult());
			LmdbNativeCompiledTruth alternative = compileTruth(branch.getAlternative());
			if (condition == null || result == null || alternative == null) {
				return null;
			}
			return truth(condition.requiredMask | result.requiredMask | alternative.requiredMask, row -> {
				LmdbNativeTruth selected = condition.evaluator.eval(row);
				if (selected == ERROR) {
					return ERROR;
				}
				// Only the selected branch is evaluated for the row, though both branches' slots
				// are in the required mask.
				return selected == TRUE ? result.evaluator.eval(row) : alternative.evaluator.eval(row);
			});
		}
		if (expr instanceof Bound) {
			ValueExpr arg = ((Bound) expr).getArg();
			// Only a variable without a fixed value can be tested; BOUND on a constant or any
			// other expression is left to the generic path.
			if (!(arg instanceof Var) || ((Var) arg).hasValue()) {
				return null;
			}
			int slot = slots.slot(((Var) arg).getName());
			if (slot == NO_SLOT) {
				return null;
			}
			// An assured slot folds to a constant TRUE evaluator; otherwise the row's ID for the
			// slot is checked with IdCapability.BOUND on each row.
			return assured(slot) ? truth(1L << slot, row -> TRUE)
					: truth(1L << slot,
							row -> IdCapability.BOUND.test(row.id(slot)) ? TRUE : FALSE);
		}
		if (expr instanceof SameTerm) {
			return compileSameTerm((SameTerm) expr);
		}
		if (expr instanceof Compare) {
			return compileCompare((Compare) expr);
		}
		if (expr instanceof FunctionCall) {
			return compileFunctionTruth((FunctionCall) expr);
		}
		if (expr instanceof Regex) {
			return compileRegex((Regex) expr);
		}
		if (expr instanceof IsURI || expr instanceof IsResource || expr instanceof IsLiteral
				|| expr instanceof IsBNode || expr instanceof IsTriple || expr instanceof IsNumeric) {
			return compileTypeTest(expr);
		}
		if (expr instanceof LangMatches) {
			return compileLangMatches((LangMatches) expr);
		}
		if (expr instanceof HasLang) {
			return compileHasLang(((HasLang) expr).getArg(), false);
		}
		if (expr instanceof HasLangDir) {
			return compileHasLang(((HasLangDir) expr).getArg(), true);
		}
		return null;
	}

	/** SPARQL {@code hasLANG} / {@code hasLANGDIR}: error for an error argument, false for non-literals. */
	private LmdbNativeCompiledTruth compileHasLang(ValueExpr argExpr, boolean requireDirection) {
		LmdbNativeCompiledValue arg = compileValue(argExpr);
		if (arg == null) {
			return null;
		}
		return truth(arg.requiredMask, row -> {
			LmdbNativeValueCodec.DecodedValue decoded = arg.evaluator.eval(row);
			if (decoded.error()) {
				return ERROR;
			}
			if (!decoded.literal()) {
				return FALSE;
			}
			boolean result = requireDirection
					? decoded.language().isPresent() && decoded.baseDirection() != Literal.BaseDirection.NONE
					: decoded.language().isPresent();
			return result ? TRUE : FALSE;
		});
	}

	/** SPARQL language-range test; both arguments must be simple literals. */
	private LmdbNativeCompiledTruth compileLangMatches(LangMatches langMatches) {
		LmdbNativeCompiledValue tag = compileValue(langMatches.getLeftArg());
		LmdbNativeCompiledValue range = compileValue(langMatches.getRightArg());
		if (tag == null || range == null) {
			return null;
		}
		return truth(tag.requiredMask | range.requiredMask, row -> {
			LmdbNativeValueCodec.DecodedValue tagValue = tag.evaluator.eval(row);
			LmdbNativeValueCodec.DecodedValue rangeValue = range.evaluator.eval(row);
			// Both sides are decoded before the check, and a non-simple literal on either side
			// makes the row ERROR rather than FALSE.
			if (!LmdbNativeFunctionLibrary.simpleLiteral(tagValue)
					|| !LmdbNativeFunctionLibrary.simpleLiteral(rangeValue)) {
				return ERROR;
			}
			return Literals.langMatches(tagValue.label(), rangeValue.label()) ? TRUE : FALSE;
		});
	}

	/**
	 * Tries raw ID equality first, which needs no decoding; if either side cannot be compiled to
	 * an ID it falls back to comparing materialized Values with equals.
	 */
	private LmdbNativeCompiledTruth compileSameTerm(SameTerm sameTerm) {
		LmdbNativeCompiledId left = compileId(sameTerm.getLeftArg());
		LmdbNativeCompiledId right = compileId(sameTerm.getRightArg());
		if (left != null && right != null) {
			// Only sides that may be unbound need a check for missing IDs.
			boolean checkLeft = mayBeUnbound(left.requiredMask);
			boolean checkRight = mayBeUnbound(right.requiredMask);
			return truth(left.requiredMask | right.requiredMask, row -> {
				long l = left.evaluator.eval(row);
				long r = right.evaluator.eval(row);
				// A missing or unbound ID on a checked side makes the test an error.
				if ((checkLeft && (l == -1L || l == 0L))
						|| (checkRight && (r == -1L || r == 0L))) {
					return ERROR;
				}
				return l == r ? TRUE : FALSE;
			});
		}
		LmdbNativeCompiledValue leftValue = compileValue(sameTerm.getLeftArg());
		LmdbNativeCompiledValue rightValue = compileValue(sameTerm.getRightArg());
		if (leftValue == null || rightValue == null) {
			return null;
		}
		return truth(leftValue.requiredMask | rightValue.requiredMask, row -> {
			Value l = LmdbNativeValueCodec.toValue(leftValue.evaluator.eval(row));
			Value r = LmdbNativeValueCodec.toValue(rightValue.evaluator.eval(row));
			// toValue returning null on either side makes the test ERROR.
			if (l == null || r == null) {
				return ERROR;
			}
			return l.equals(r) ? TRUE : FALSE;
		});
	}

	/**
	 * Both sides must compile and at least one must be anchored; otherwise null is returned even
	 * though each side compiled.
	 */
	private LmdbNativeCompiledTruth compileCompare(Compare compare) {
		LmdbNativeCompiledValue left = compileValue(compare.getLeftArg());
		LmdbNativeCompiledValue right = compileValue(compare.getRightArg());
		if (left == null || right == null || !anchoredComparison(compare.getLeftArg(), compare.getRightArg())) {
			return null;
		}
		Compare.CompareOp op = compare.getOperator();
		// The strictness flag is copied into a local so the lambda captures the value itself
		// rather than the compiler instance.
		boolean strict = strictCompare;
		return truth(left.requiredMask | right.requiredMask,
				row -> LmdbNativeExpressionOps.compareValues(left.evaluator.eval(row),
						right.evaluator.eval(row), op, strict));
	}

	private boolean anchoredComparison(ValueExpr left, ValueExpr right) {
		return anchoredValue(left) || anchoredValue(right);
	}

	/**
	 * A side counts as anchored when it is a numeric or string-literal constant, one of the listed
	 * computed shapes, or a function call whose library entry sets comparableResult.
	 */
	private boolean anchoredValue(ValueExpr expr) {
		if (expr instanceof ValueConstant) {
			return comparableConstant(((ValueConstant) expr).getValue());
		}
		if (expr instanceof Var && ((Var) expr).hasValue()) {
			return comparableConstant(((Var) expr).getValue());
		}
		if (expr instanceof MathExpr || expr instanceof Str || expr instanceof Lang || expr instanceof Datatype) {
			return true;
		}
		// Conditionals count as anchored even without a direct constant on either side.
		if (expr instanceof If || expr instanceof Coalesce) {
			return true;
		}
		if (expr instanceof FunctionCall call) {
			LmdbNativeFunctionLibrary.Entry entry = LmdbNativeFunctionLibrary.entry(call.getURI());
			return entry != null && entry.comparableResult;
		}
		return false;
	}

	private boolean comparableConstant(Value value) {
		// Example: a plain string literal or an integer literal is anchored; an IRI constant is
		// not, so comparing a variable with an IRI constant is not compiled.
		LmdbNativeValueCodec.DecodedValue decoded = LmdbNativeValueCodec.fromValue(value);
		return decoded.numeric() || decoded.stringLiteral();
	}

	/**
	 * Static pass-through to LmdbNativeExpressionOps so callers in this package can use the same
	 * comparison rules without a compiler instance.
	 */
	static Boolean compareAsBoolean(LmdbNativeValueCodec.DecodedValue left, LmdbNativeValueCodec.DecodedValue right,
			Compare.CompareOp op, boolean strict) {
		return LmdbNativeExpressionOps.compareAsBoolean(left, right, op, strict);
	}

	/**
	 * Static pass-through to LmdbNativeExpressionOps.compareDecoded.
	 */
	static Integer compareDecoded(LmdbNativeValueCodec.DecodedValue left, LmdbNativeValueCodec.DecodedValue right) {
		return LmdbNativeExpressionOps.compareDecoded(left, right);
	}

	/**
	 * Only fn:contains, fn:starts-with and fn:ends-with with exactly two arguments are handled;
	 * any other call returns null and is left to the scalar compiler or the generic path.
	 */
	private LmdbNativeCompiledTruth compileFunctionTruth(FunctionCall call) {
		String uri = call.getURI();
		List<ValueExpr> args = call.getArgs();
		if (!FN.CONTAINS.stringValue().equals(uri) && !FN.STARTS_WITH.stringValue().equals(uri)
				&& !FN.ENDS_WITH.stringValue().equals(uri)) {
			return null;
		}
		if (args.size() != 2) {
			return null;
		}
		LmdbNativeCompiledValue left = compileValue(args.get(0));
		LmdbNativeCompiledValue right = compileValue(args.get(1));
		if (left == null || right == null) {
			return null;
		}
		return truth(left.requiredMask | right.requiredMask, row -> {
			LmdbNativeValueCodec.DecodedValue l = left.evaluator.eval(row);
			LmdbNativeValueCodec.DecodedValue r = right.evaluator.eval(row);
			// An error, a non-string literal, or a pair that compatibleStringLiteralArguments
			// rejects on either side gives ERROR rather than FALSE.
			if (l.error() || r.error() || !l.stringLiteral() || !r.stringLiteral()
					|| !LmdbNativeExpressionOps.compatibleStringLiteralArguments(l, r)) {
				return ERROR;
			}
			boolean result;
			// The function URI is compared again on each row to choose among contains, startsWith
			// and endsWith on the two lexical labels.
			if (FN.CONTAINS.stringValue().equals(uri)) {
				result = l.label().contains(r.label());
			} else if (FN.STARTS_WITH.stringValue().equals(uri)) {
				result = l.label().startsWith(r.label());
			} else {
				result = l.label().endsWith(r.label());
			}
			return result ? TRUE : FALSE;
		});
	}

	/**
	 * Folds SPARQL {@code REGEX} with a constant pattern: the flag letters are decoded and the pattern compiled once at
	 * select time (an invalid flag or pattern folds to {@code ERROR}), and each row applies one {@code find} against
	 * the lexical form.
	 */
	private LmdbNativeCompiledTruth compileRegex(Regex regex) {
		LmdbNativeCompiledString text = compileString(regex.getArg());
		// The pattern must be a constant string; a missing flags argument counts as the empty
		// string, while a non-constant one makes flagsText null and the regex is not compiled.
		String patternText = constantString(regex.getPatternArg());
		String flagsText = regex.getFlagsArg() == null ? "" : constantString(regex.getFlagsArg());
		if (text == null || patternText == null || flagsText == null) {
			return null;
		}
		// An unknown flag letter still compiles, but to an evaluator that gives ERROR for every
		// row while keeping the text argument's slot requirements.
		Integer flags = regexFlags(flagsText);
		if (flags == null) {
			return truth(text.requiredMask, row -> ERROR);
		}
		Pattern pattern;
		try {
			pattern = Pattern.compile(patternText, flags);
		} catch (PatternSyntaxException e) {
			return truth(text.requiredMask, row -> ERROR);
		}
		return truth(text.requiredMask, row -> {
			String value = text.evaluator.eval(row);
			// A null lexical form from the string evaluator gives ERROR; otherwise find succeeds
			// on a match anywhere in the text, not only on the whole string.
			return value == null ? ERROR : pattern.matcher(value).find() ? TRUE : FALSE;
		});
	}

	/**
	 * Maps each flag letter to java.util.regex flags, ORing them together. Example: "is" gives
	 * CASE_INSENSITIVE, UNICODE_CASE and DOTALL; "" gives 0; "g" gives null. Repeated letters are
	 * harmless.
	 */
	private Integer regexFlags(String flags) {
		int patternFlags = 0;
		for (int i = 0; i < flags.length(); i++) {
			switch (flags.charAt(i)) {
			case 'd' -> patternFlags |= Pattern.UNIX_LINES;
			case 'i' -> patternFlags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
			case 'm' -> patternFlags |= Pattern.MULTILINE;
			case 'q' -> patternFlags |= Pattern.LITERAL;
			case 's' -> patternFlags |= Pattern.DOTALL;
			case 'u' -> patternFlags |= Pattern.UNICODE_CASE;
			case 'x' -> patternFlags |= Pattern.COMMENTS;
			default -> {
				return null;
			}
			}
		}
		return patternFlags;
	}

	/**
	 * Only a variable argument without a fixed value and with an assigned slot is compiled; for
	 * IsNumeric a value evaluator is also prepared for reading datatypes that the ID alone does
	 * not reveal.
	 */
	private LmdbNativeCompiledTruth compileTypeTest(ValueExpr expr) {
		ValueExpr arg = unaryArg(expr);
		if (!(arg instanceof Var) || ((Var) arg).hasValue()) {
			return null;
		}
		int slot = slots.slot(((Var) arg).getName());
		if (slot == NO_SLOT) {
			return null;
		}
		boolean checkBound = !assured(slot);
		LmdbNativeCompiledValue decodedForNumeric = expr instanceof IsNumeric ? compileValue(arg) : null;
		// Store IDs are classified by their ID type; IDs from another term authority are tested on the
		// materialized value.
		return truth(1L << slot, row -> {
			long id = row.id(slot);
			// An ID of 0 always gives ERROR; -1 gives ERROR only when the slot is not assured.
			if ((checkBound && id == -1L) || id == 0L) {
				return ERROR;
			}
			// When the row has a term authority and the ID is not a STORE kind, the value is
			// resolved through that authority and tested with the Value type methods; a null value
			// gives ERROR.
			NativeTermAuthority authority = row.termAuthority();
			if (authority != null && authority.kind(id) != NativeIdKind.STORE) {
				Value value = authority.valueOf(id);
				if (value == null) {
					return ERROR;
				}
				boolean result;
				if (expr instanceof IsURI) {
					result = value.isIRI();
				} else if (expr instanceof IsResource) {
					result = value.isResource();
				} else if (expr instanceof IsLiteral) {
					result = value.isLiteral();
				} else if (expr instanceof IsBNode) {
					result = value.isBNode();
				} else if (expr instanceof IsTriple) {
					result = value.isTripleTerm();
				} else {
					CoreDatatype.XSD xsd = value instanceof Literal literal
							? literal.getCoreDatatype().asXSDDatatypeOrNull() : null;
					result = xsd != null && xsd.isNumericDatatype();
				}
				return result ? TRUE : FALSE;
			}
			// Store IDs are classified by their type code as each branch shows; IsResource accepts
			// both the code used for IsURI and the one used for IsBNode.
			int type = ValueIds.getIdType(id);
			boolean result;
			if (expr instanceof IsURI) {
				result = type == 1;
			} else if (expr instanceof IsResource) {
				result = type == 1 || type == 3;
			} else if (expr instanceof IsLiteral) {
				// Literals are recognized by the ValueIds predicates for literal references and
				// inlined values rather than by a single type code.
				result = ValueIds.isLiteralReference(id) || ValueIds.isInlined(id);
			} else if (expr instanceof IsBNode) {
				result = type == 3;
			} else if (expr instanceof IsTriple) {
				result = type == 4;
			} else if (numericType(type)) {
				// isNumeric: these ID types always denote numeric literals.
				result = true;
			} else if (ValueIds.isLiteralReference(id) && decodedForNumeric != null) {
				// Core-datatype references are classified from the ID; others are decoded to read the datatype.
				CoreDatatype coreDatatype = ValueIds.coreDatatypeOfCoreLiteral(id);
				// The value is decoded only when the ID carries no core datatype; otherwise the
				// datatype read from the ID decides without materializing anything.
				LmdbNativeValueCodec.DecodedValue decoded = coreDatatype == CoreDatatype.NONE
						? decodedForNumeric.evaluator.eval(row) : null;
				CoreDatatype.XSD xsd = coreDatatype != CoreDatatype.NONE
						? coreDatatype.asXSDDatatypeOrNull()
						: decoded.error() ? null : decoded.coreDatatype().asXSDDatatypeOrNull();
				result = xsd != null && xsd.isNumericDatatype();
			} else {
				result = false;
			}
			return result ? TRUE : FALSE;
		});
	}

	/**
	 * Falls through to an IsNumeric cast; compileTypeTest is reached only after compileTruth has
	 * checked one of the six test types, so the cast holds.
	 */
	private ValueExpr unaryArg(ValueExpr expr) {
		if (expr instanceof IsURI) {
			return ((IsURI) expr).getArg();
		}
		if (expr instanceof IsResource) {
			return ((IsResource) expr).getArg();
		}
		if (expr instanceof IsLiteral) {
			return ((IsLiteral) expr).getArg();
		}
		if (expr instanceof IsBNode) {
			return ((IsBNode) expr).getArg();
		}
		if (expr instanceof IsTriple) {
			return ((IsTriple) expr).getArg();
		}
		return ((IsNumeric) expr).getArg();
	}

	/**
	 * A fixed set of ID type codes that the IsNumeric branch accepts without decoding; any code
	 * not listed falls through to the literal-reference datatype check.
	 */
	private boolean numericType(int type) {
		return switch (type) {
		case -1, 16, 17, 18, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
				44 -> true;
		default -> false;
		};
	}

	/**
	 * Order matters: If, Coalesce, IRI, language-direction and triple shapes are matched here
	 * before the scalar compiler sees the node, and a boolean operator is tried last, so each node
	 * has one compiled form.
	 */
	private LmdbNativeCompiledValue compileValue(ValueExpr expr) {
		if (expr instanceof If branch) {
			// Same rule as in compileTruth: the condition must be provably error-free, and the
			// selected branch's value is returned with only that branch evaluated.
			if (!LmdbNativeAggregateFilterCompiler.cannotProduceError(branch.getCondition())) {
				return null;
			}
			LmdbNativeCompiledTruth condition = compileTruth(branch.getCondition());
			LmdbNativeCompiledValue result = compileValue(branch.getResult());
			LmdbNativeCompiledValue alternative = compileValue(branch.getAlternative());
			if (condition == null || result == null || alternative == null) {
				return null;
			}
			return new LmdbNativeCompiledValue(condition.requiredMask | result.requiredMask | alternative.requiredMask,
					row -> {
						LmdbNativeTruth selected = condition.evaluator.eval(row);
						if (selected == ERROR) {
							return LmdbNativeValueCodec.DecodedValue.ERROR;
						}
						return selected == TRUE ? result.evaluator.eval(row) : alternative.evaluator.eval(row);
					});
		}
		// Coalesce delegates each alternative to its own compiled evaluator and returns the
		// first non-error value, evaluating the alternatives in order only as far as needed.
		if (expr instanceof Coalesce) {
			ArrayList<LmdbNativeCompiledValue> args = new ArrayList<>();
			long requiredMask = 0L;
			// Every alternative must compile; one uncompilable argument rejects the whole
			// Coalesce.
			for (ValueExpr arg : ((Coalesce) expr).getArguments()) {
				LmdbNativeCompiledValue compiled = compileValue(arg);
				if (compiled == null) {
					return null;
				}
				args.add(compiled);
				requiredMask |= compiled.requiredMask;
			}
			// Final copy for the lambda. An empty argument list compiles to an evaluator that
			// always returns ERROR with no required slots.
			long mask = requiredMask;
			return new LmdbNativeCompiledValue(mask, row -> {
				for (LmdbNativeCompiledValue argument : args) {
					LmdbNativeValueCodec.DecodedValue value = argument.evaluator.eval(row);
					if (!value.error()) {
						return value;
					}
				}
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			});
		}
		if (expr instanceof IRIFunction node) {
			return compileIriFunction(node);
		}
		if (expr instanceof LangDir node) {
			return compileLangDir(node);
		}
		if (expr instanceof StrLangDir node) {
			return compileStrLangDir(node);
		}
		if (expr instanceof TripleComponent node) {
			return compileTripleComponent(node);
		}
		if (expr instanceof ValueExprTripleRef node) {
			return compileTripleConstructor(node);
		}
		// Anything the scalar compiler handles takes priority over the boolean fallback below.
		LmdbNativeCompiledValue scalarValue = scalar.compileValue(expr);
		if (scalarValue != null) {
			return scalarValue;
		}
		// A boolean operator used as an argument yields a boolean literal or error;
		// its three-valued evaluator supplies that exact value.
		LmdbNativeCompiledTruth booleanProducer = compileTruth(expr);
		if (booleanProducer != null) {
			// Maps each truth value to a shared xsd:boolean literal, so a comparison nested as an
			// argument behaves like its boolean result.
			return new LmdbNativeCompiledValue(booleanProducer.requiredMask, row -> switch (booleanProducer.evaluator
					.eval(row)) {
				case TRUE -> BOOLEAN_TRUE;
				case FALSE -> BOOLEAN_FALSE;
				case ERROR -> LmdbNativeValueCodec.DecodedValue.ERROR;
			});
		}
		return null;
	}

	/**
	 * Shared decoded xsd:boolean literals with no language, reused by every boolean-valued
	 * evaluator in value position.
	 */
	private static final LmdbNativeValueCodec.DecodedValue BOOLEAN_TRUE = LmdbNativeValueCodec.DecodedValue
			.literal("true", null, CoreDatatype.XSD.BOOLEAN.getIri().stringValue(), CoreDatatype.XSD.BOOLEAN);
	private static final LmdbNativeValueCodec.DecodedValue BOOLEAN_FALSE = LmdbNativeValueCodec.DecodedValue
			.literal("false", null, CoreDatatype.XSD.BOOLEAN.getIri().stringValue(), CoreDatatype.XSD.BOOLEAN);

	/**
	 * A literal argument is parsed as an IRI. A relative one is resolved against the node's base
	 * URI when that is set, and gives ERROR when it is not. An IRI argument passes through
	 * unchanged, and any other value gives ERROR.
	 */
	private LmdbNativeCompiledValue compileIriFunction(IRIFunction node) {
		LmdbNativeCompiledValue arg = compileValue(node.getArg());
		if (arg == null) {
			return null;
		}
		String baseURI = node.getBaseURI();
		return new LmdbNativeCompiledValue(arg.requiredMask, row -> {
			LmdbNativeValueCodec.DecodedValue decoded = arg.evaluator.eval(row);
			if (decoded.error()) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
			if (decoded.literal()) {
				String uriString = decoded.label();
				try {
					ParsedIRI iri = ParsedIRI.create(uriString);
					if (!iri.isAbsolute() && baseURI != null) {
						uriString = ParsedIRI.create(baseURI).resolve(iri).toString();
					} else if (!iri.isAbsolute()) {
						return LmdbNativeValueCodec.DecodedValue.ERROR;
					}
					// The IRI object is created only to validate the string and is then discarded;
					// an IllegalArgumentException from parsing, resolving or this call gives
					// ERROR.
					SimpleValueFactory.getInstance().createIRI(uriString);
				} catch (IllegalArgumentException e) {
					return LmdbNativeValueCodec.DecodedValue.ERROR;
				}
				return LmdbNativeValueCodec.DecodedValue.iri(uriString);
			}
			if (decoded.iri()) {
				return decoded;
			}
			return LmdbNativeValueCodec.DecodedValue.ERROR;
		});
	}

	private LmdbNativeCompiledValue compileLangDir(LangDir node) {
		LmdbNativeCompiledValue arg = compileValue(node.getArg());
		if (arg == null) {
			return null;
		}
		return new LmdbNativeCompiledValue(arg.requiredMask, row -> {
			LmdbNativeValueCodec.DecodedValue decoded = arg.evaluator.eval(row);
			if (decoded.error() || !decoded.literal()) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
			// An explicit base direction is used when present; otherwise the text after "--" in
			// the language tag is taken. Example: tag "ar--rtl" with no direction gives "rtl",
			// while tag "en" gives the empty string.
			Literal.BaseDirection direction = decoded.baseDirection();
			String label;
			if (direction != null && direction != Literal.BaseDirection.NONE) {
				label = direction.toString().substring(2); // strip '--', giving "ltr"/"rtl"
			} else {
				String lang = decoded.language().orElse("");
				int sep = lang.indexOf("--");
				label = sep >= 0 ? lang.substring(sep + 2) : "";
			}
			// The result is a plain xsd:string literal with no language, even when empty.
			return LmdbNativeValueCodec.DecodedValue.literal(label, null, CoreDatatype.XSD.STRING.getIri().stringValue(),
					CoreDatatype.XSD.STRING);
		});
	}

	private LmdbNativeCompiledValue compileStrLangDir(StrLangDir node) {
		LmdbNativeCompiledValue lex = compileValue(node.getLexicalFormArg());
		LmdbNativeCompiledValue lang = compileValue(node.getLangArg());
		LmdbNativeCompiledValue dir = compileValue(node.getDirArg());
		if (lex == null || lang == null || dir == null) {
			return null;
		}
		// All three arguments are evaluated before any is checked; an error or non-literal in any
		// of them gives ERROR.
		return new LmdbNativeCompiledValue(lex.requiredMask | lang.requiredMask | dir.requiredMask, row -> {
			LmdbNativeValueCodec.DecodedValue lexValue = lex.evaluator.eval(row);
			LmdbNativeValueCodec.DecodedValue langValue = lang.evaluator.eval(row);
			LmdbNativeValueCodec.DecodedValue dirValue = dir.evaluator.eval(row);
			if (lexValue.error() || !lexValue.literal() || langValue.error() || !langValue.literal()
					|| dirValue.error() || !dirValue.literal()) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
			String direction = dirValue.label();
			// With && binding tighter than ||, this rejects a direction other than "ltr" or "rtl",
			// and separately an empty language label.
			if (!"ltr".equals(direction) && !"rtl".equals(direction) || langValue.label().isEmpty()) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
			Literal.BaseDirection baseDirection = Literal.BaseDirection.fromString("--" + direction);
			// The result uses the lexical form and language labels as given, with the
			// rdf:dirLangString datatype and the parsed base direction.
			return LmdbNativeValueCodec.DecodedValue.literal(lexValue.label(), langValue.label(),
					CoreDatatype.RDF.DIRLANGSTRING.getIri().stringValue(), CoreDatatype.RDF.DIRLANGSTRING,
					baseDirection);
		});
	}

	private LmdbNativeCompiledValue compileTripleComponent(TripleComponent node) {
		// Controlled by a codec-wide switch; while native triple terms are off, triple component
		// access stays on the generic path.
		if (!LmdbNativeValueCodec.nativeTripleTermsEnabled()) {
			// Native triple terms are disabled: not compiled
			return null;
		}
		LmdbNativeCompiledValue arg = compileValue(node.getTripleTermExpr());
		if (arg == null) {
			return null;
		}
		TripleComponent.Role role = node.getRole();
		return new LmdbNativeCompiledValue(arg.requiredMask, row -> {
			LmdbNativeValueCodec.DecodedValue decoded = arg.evaluator.eval(row);
			// A non-triple argument, including an error value, gives ERROR; otherwise the selected
			// component is re-encoded with fromValue.
			if (!decoded.triple()) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
			TripleTerm term = (TripleTerm) decoded.tripleValue();
			Value component = switch (role) {
			case SUBJECT -> term.getSubject();
			case PREDICATE -> term.getPredicate();
			case OBJECT -> term.getObject();
			};
			return LmdbNativeValueCodec.fromValue(component);
		});
	}

	private LmdbNativeCompiledValue compileTripleConstructor(ValueExprTripleRef node) {
		if (!LmdbNativeValueCodec.nativeTripleTermsEnabled()) {
			return null;
		}
		// Checked against the same codec-wide switch as compileTripleComponent, then each
		// component must compile natively.
		LmdbNativeCompiledValue subject = compileValue(node.getSubjectExpr());
		LmdbNativeCompiledValue predicate = compileValue(node.getPredicateExpr());
		LmdbNativeCompiledValue object = compileValue(node.getObjectExpr());
		if (subject == null || predicate == null || object == null) {
			return null;
		}
		// Each component is validated in order; an invalid one makes the result an error.
		return new LmdbNativeCompiledValue(subject.requiredMask | predicate.requiredMask | object.requiredMask,
				row -> {
					// The subject must materialize to a Resource, the predicate to an IRI and the
					// object to any non-null value; later components are not evaluated once one
					// fails.
					Value subj = LmdbNativeValueCodec.toValue(subject.evaluator.eval(row));
					if (!(subj instanceof Resource)) {
						return LmdbNativeValueCodec.DecodedValue.ERROR;
					}
					Value pred = LmdbNativeValueCodec.toValue(predicate.evaluator.eval(row));
					if (!(pred instanceof IRI)) {
						return LmdbNativeValueCodec.DecodedValue.ERROR;
					}
					Value obj = LmdbNativeValueCodec.toValue(object.evaluator.eval(row));
					if (obj == null) {
						return LmdbNativeValueCodec.DecodedValue.ERROR;
					}
					return LmdbNativeValueCodec.DecodedValue.triple(SimpleValueFactory.getInstance()
							.createTripleTerm((Resource) subj, (IRI) pred, obj));
				});
	}

	/**
	 * Example: assuredMask 0b100 with slot 2 gives true, and with slot 1 gives false.
	 */
	private boolean assured(int slot) {
		return (assuredMask & (1L << slot)) != 0;
	}

	/**
	 * True when requiredMask has any bit that is not in assuredMask, meaning at least one slot
	 * read by the expression may be unbound on some row.
	 */
	private boolean mayBeUnbound(long requiredMask) {
		return (requiredMask & ~assuredMask) != 0;
	}

	/**
	 * Strings, constant strings and IDs are compiled only by the scalar compiler; these helpers
	 * keep the call sites above short.
	 */
	private LmdbNativeCompiledString compileString(ValueExpr expr) {
		return scalar.compileString(expr);
	}

	private String constantString(ValueExpr expr) {
		return scalar.constantString(expr);
	}

	private LmdbNativeCompiledId compileId(ValueExpr expr) {
		return scalar.compileId(expr);
	}

	/**
	 * Pairs a per-row truth evaluator with the mask of slots it reads; every truth result in this
	 * class is built through it.
	 */
	private static LmdbNativeCompiledTruth truth(long requiredMask, LmdbNativeTruthEvaluator evaluator) {
		return new LmdbNativeCompiledTruth(requiredMask, evaluator);
	}
}
