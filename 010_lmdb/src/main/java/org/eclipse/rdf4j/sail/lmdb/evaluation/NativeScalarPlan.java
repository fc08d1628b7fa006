/*
 * Builds a reusable plan for one SPARQL value expression over native LMDB evaluation. `create`
 * clones the expression, collects its unbound variable names, maps each to a slot in 0..63 through
 * the resolver and folds the slots into a 64-bit dependency mask. It then classifies the tree's
 * effect by joining child effects and builds a structural key that records shape, operators and
 * slot numbers instead of variable names. Equality and hashing use that key plus the plan flags.
 * Binding hands the plan to `LmdbNativeExpressionCompiler`, picking the entry point from the
 * result kind.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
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
import org.eclipse.rdf4j.query.algebra.Label;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LangDir;
import org.eclipse.rdf4j.query.algebra.LangMatches;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.LocalName;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Namespace;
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
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;

/**
 * Immutable plan over a cloned value expression, with its variable slot mapping, effect class and structural key.
 */
@Experimental
final class NativeScalarPlan {

    /**
     * Chooses which compiler entry point `bind` dispatches to; each constant corresponds to
     * exactly one `bindXxx` method below.
     */
    enum ResultKind {
        BOOLEAN, INLINE_ID, TRUTH, VALUE, STRING, NUMERIC, ID
    }

    /**
     * Per-source value codec plus the propagated per-query QueryEvaluationContext.
     */
    record WorkerContext(NativeLmdbQuerySource source, LmdbNativeValueCodec codec,
			QueryEvaluationContext evaluationContext) {

		/**
		 * Only the source is required; the codec and the evaluation context may be null.
		 */
		WorkerContext {
			Objects.requireNonNull(source, "source");
		}

		/**
		 * An explicit evaluation context wins; only when it is null and the source is a
		 * `SyntheticValueSource` does the scope fall back to that source's execution context, and
		 * it stays null if that is absent too. The codec always comes from the source.
		 */
		static WorkerContext forSource(NativeLmdbQuerySource source, QueryEvaluationContext evaluationContext) {
			Objects.requireNonNull(source, "source");
			QueryEvaluationContext scope = evaluationContext;
			if (scope == null && source instanceof SyntheticValueSource syntheticSource) {
				NativeExecutionContext execution = syntheticSource.executionContext();
				scope = execution == null ? null : execution.genericContextOrNull();
			}
			return new WorkerContext(source, source.nativeValueCodec(), scope);
		}
	}

    /**
     * Value-style identity for an expression tree: record equality compares operator tag,
     * attribute and child keys recursively, so two trees with the same shape and slots produce
     * equal keys.
     */
    private record StructuralKey(String operator, Object attribute, List<StructuralKey> children) {

		/**
		 * Children are copied into an unmodifiable list so a key cannot change after it has been
		 * used in equality or hashing.
		 */
		private StructuralKey {
			operator = Objects.requireNonNull(operator, "operator");
			children = List.copyOf(children);
		}
	}

    /**
     * Key attribute for subtrees the key builder does not understand; equality and hash are by
     * object identity, so such a subtree only matches the very same node instance.
     */
    private static final class OpaqueExpressionKey {
        private final ValueExpr expression;

		private OpaqueExpressionKey(ValueExpr expression) {
			this.expression = expression;
		}

		@Override
        public boolean equals(Object obj) {
            return obj instanceof OpaqueExpressionKey other && expression == other.expression;
        }

		@Override
        public int hashCode() {
            return System.identityHashCode(expression);
        }
    }

    /**
     * The plan's own clone of the expression. Because each `create` call clones, opaque subtrees
     * of two separately created plans are different instances, and such plans never compare equal.
     */
    private final ValueExpr expression;

    /**
     * Variable name to slot, holding only the unbound names the expression reads.
     */
    private final Map<String, Integer> slotMapping;

    /**
     * Bit n is set when some unbound variable maps to slot n; for example a→3 and b→5 give 0x28.
     */
    private final long dependencyMask;

    private final EffectClass effect;

    private final ResultKind resultKind;

    private final boolean strictCompare;

    private final long assuredMask;

    private final boolean allowVolatile;

    private final boolean scopedEvaluation;

    private final StructuralKey structuralKey;

    private NativeScalarPlan(ValueExpr expression, Map<String, Integer> slotMapping, long dependencyMask,
			EffectClass effect, ResultKind resultKind, boolean strictCompare, long assuredMask, boolean allowVolatile,
			boolean scopedEvaluation, StructuralKey structuralKey) {
		this.expression = expression;
		this.slotMapping = Map.copyOf(slotMapping);
		this.dependencyMask = dependencyMask;
		this.effect = effect;
		this.resultKind = resultKind;
		this.strictCompare = strictCompare;
		// Bits for slots the expression does not read are dropped, e.g. an assured mask of 0xFF
		// with dependencies 0x28 is stored as 0x28.
		this.assuredMask = assuredMask & dependencyMask;
		this.allowVolatile = allowVolatile;
		this.scopedEvaluation = scopedEvaluation;
		this.structuralKey = structuralKey;
	}

    /**
     * Returns null instead of a plan when any required variable resolves to a slot outside 0..63,
     * which includes a resolver answering -1 for an unknown name. Names are iterated in sorted
     * order.
     */
    static NativeScalarPlan create(ValueExpr expression, LmdbNativeSlotResolver slots, ResultKind resultKind,
			boolean strictCompare, long assuredMask, boolean allowVolatile, boolean scopedEvaluation) {
		Objects.requireNonNull(expression, "expression");
		Objects.requireNonNull(resultKind, "resultKind");
		Objects.requireNonNull(slots, "slots");
		// Mask, effect, key and the stored expression are all derived from this one clone, so
		// later changes to the caller's tree do not desynchronize them.
		ValueExpr ownedExpression = expression.clone();
		Set<String> names = requiredNames(ownedExpression);
		TreeMap<String, Integer> mapping = new TreeMap<>();
		long dependencyMask = 0;
		for (String name : names) {
			int slot = slots.slot(name);
			// The range check is required: a long shift uses only the low six bits of its count,
			// so slot 64 would silently set bit 0 and slot -1 would set bit 63.
			if (slot < 0 || slot >= 64) {
				return null;
			}
			mapping.put(name, slot);
			dependencyMask |= 1L << slot;
		}
		return new NativeScalarPlan(ownedExpression, mapping, dependencyMask, effect(ownedExpression), resultKind,
				strictCompare, assuredMask, allowVolatile, scopedEvaluation, structuralKey(ownedExpression, mapping));
	}

    /**
     * Shorthand for `create` with `ResultKind.VALUE`.
     */
    static NativeScalarPlan value(ValueExpr expression, LmdbNativeSlotResolver slots, boolean strictCompare,
			long assuredMask, boolean allowVolatile, boolean scopedEvaluation) {
		return create(expression, slots, ResultKind.VALUE, strictCompare, assuredMask, allowVolatile, scopedEvaluation);
	}

    /**
     * Gathers each named `Var` that carries no constant value; vars with a value are treated as
     * constants and need no slot. The `TreeSet` removes duplicates and sorts.
     */
    private static Set<String> requiredNames(ValueExpr expression) {
        TreeSet<String> names = new TreeSet<>();
        expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
            @Override
            public void meet(Var var) {
                if (!var.hasValue() && var.getName() != null) {
                    names.add(var.getName());
                }
            }
        });
        return names;
    }

    long dependencyMask() {
        return dependencyMask;
    }

    EffectClass effect() {
        return effect;
    }

    ResultKind resultKind() {
        return resultKind;
    }

    boolean strictCompare() {
        return strictCompare;
    }

    long assuredMask() {
        return assuredMask;
    }

    boolean allowVolatile() {
        return allowVolatile;
    }

    boolean scopedEvaluation() {
        return scopedEvaluation;
    }

    Map<String, Integer> slotMapping() {
        return slotMapping;
    }

    /**
     * Resolver answering from this plan's fixed mapping; any name the expression does not read
     * yields -1.
     */
    LmdbNativeSlotResolver frozenSlotResolver() {
        return name -> {
            Integer slot = slotMapping.get(name);
            return slot == null ? -1 : slot;
        };
    }

    /**
     * Hands out a fresh clone on every call so callers cannot mutate the tree the key and mask
     * were computed from.
     */
    ValueExpr expression() {
        return expression.clone();
    }

    /**
     * Recognizes exactly `fn:string-length(?x)` with an unbound `?x` and a PURE overall effect,
     * and returns the slot of `?x`; e.g. STRLEN(?name) with name→2 returns 2. Any other shape
     * returns -1.
     */
    int lexicalLengthInputSlot() {
        if (expression instanceof FunctionCall f && FN.STRING_LENGTH.stringValue().equals(f.getURI())
                && f.getArgs().size() == 1 && f.getArgs().getFirst() instanceof Var var && !var.hasValue()
                && effect == EffectClass.PURE) {
            return slotMapping.getOrDefault(var.getName(), -1);
        }
        return -1;
    }

    /**
     * Derives a term-kind proof from the immutable original expression, using the supplied argument-to-slot mapping.
     */
    KernelTermKindProof termKindProof(int[] argSlots) {
        // The caller's array is copied before the recursive walk.
        Objects.requireNonNull(argSlots, "argSlots");
        int[] ownedSlots = argSlots.clone();
        return termKindProof(expression, ownedSlots);
    }

    // Accepted-kind bits: 2 IRI, 4 literal, 8 blank node, 16 triple.
    private KernelTermKindProof termKindProof(ValueExpr valueExpr, int[] argSlots) {
        if (valueExpr instanceof IsURI uri) {
            return directTermKind(uri.getArg(), argSlots, 2);
        }
        if (valueExpr instanceof IsResource resource) {
            // 10 is 2|8: IRI or blank node.
            return directTermKind(resource.getArg(), argSlots, 10);
        }
        if (valueExpr instanceof IsLiteral literal) {
            return directTermKind(literal.getArg(), argSlots, 4);
        }
        if (valueExpr instanceof IsBNode bnode) {
            return directTermKind(bnode.getArg(), argSlots, 8);
        }
        if (valueExpr instanceof IsTriple triple) {
            return directTermKind(triple.getArg(), argSlots, 16);
        }
        // Boolean combinations recurse into both sides and leave the combining rules to
        // `KernelTermKindProof`; any node not listed here gives an unknown proof.
        if (valueExpr instanceof And and) {
            return KernelTermKindProof.and(termKindProof(and.getLeftArg(), argSlots),
                    termKindProof(and.getRightArg(), argSlots));
        }
        if (valueExpr instanceof Or or) {
            return KernelTermKindProof.or(termKindProof(or.getLeftArg(), argSlots),
                    termKindProof(or.getRightArg(), argSlots));
        }
        if (valueExpr instanceof Not not) {
            return KernelTermKindProof.not(termKindProof(not.getArg(), argSlots));
        }
        return KernelTermKindProof.unknown();
    }

    /**
     * Only a plain unbound named variable that the plan maps to a slot can be proven. The argument
     * index is the first position in argSlots holding that slot; e.g. argSlots {4, 7} with the
     * variable on slot 7 gives `forKind(1, acceptedKinds)`. If no position matches, the proof is
     * unknown.
     */
    private KernelTermKindProof directTermKind(ValueExpr valueExpr, int[] argSlots, int acceptedKinds) {
        if (!(valueExpr instanceof Var var)) {
            return KernelTermKindProof.unknown();
        }
        if (var.hasValue() || var.getName() == null) {
            return KernelTermKindProof.unknown();
        }
        Integer slot = slotMapping.get(var.getName());
        if (slot == null) {
            return KernelTermKindProof.unknown();
        }
        for (int argIndex = 0; argIndex < argSlots.length; argIndex++) {
            if (argSlots[argIndex] == slot) {
                return KernelTermKindProof.forKind(argIndex, acceptedKinds);
            }
        }
        return KernelTermKindProof.unknown();
    }

    /**
     * Every effect class except SIDE_EFFECTING_OR_UNSUPPORTED can be bound on a worker.
     */
    boolean workerBindable() {
        return effect != EffectClass.SIDE_EFFECTING_OR_UNSUPPORTED;
    }

    /**
     * `&&` binds tighter than `||`: PURE is always reusable, and QUERY_STABLE only when the
     * expression reads no slots.
     */
    boolean canReuseAcrossSolutions() {
        return effect == EffectClass.PURE
                || effect == EffectClass.QUERY_STABLE && dependencyMask == 0;
    }

    /**
     * Here QUERY_STABLE is reusable whatever the dependencies, provided the caller reports that
     * the query scope was propagated.
     */
    boolean canReuseAcrossSolutions(boolean queryScopePropagated) {
        return effect == EffectClass.PURE
                || effect == EffectClass.QUERY_STABLE && queryScopePropagated;
    }

    /**
     * Anything up to ROW_STABLE may be cached inside one solution; VOLATILE and
     * SIDE_EFFECTING_OR_UNSUPPORTED may not.
     */
    boolean canReuseWithinSolution() {
        return effect == EffectClass.PURE || effect == EffectClass.QUERY_STABLE
                || effect == EffectClass.ROW_STABLE;
    }

    /**
     * True only for QUERY_STABLE with an empty dependency mask; a PURE plan returns false.
     */
    boolean queryStableAtInput() {
        return effect == EffectClass.QUERY_STABLE && dependencyMask == 0;
    }

    LmdbNativeCompiledBoolean bindBoolean(WorkerContext context) {
        return LmdbNativeExpressionCompiler.bindBoolean(this, context);
    }

    LmdbNativeCompiledInlineId bindInlineId(WorkerContext context) {
        return LmdbNativeExpressionCompiler.bindInlineId(this, context);
    }

    LmdbNativeCompiledTruth bindTruth(WorkerContext context) {
        return LmdbNativeExpressionCompiler.bindTruth(this, context);
    }

    LmdbNativeCompiledValue bindValue(WorkerContext context) {
        return LmdbNativeExpressionCompiler.bindValue(this, context);
    }

    LmdbNativeCompiledString bindString(WorkerContext context) {
        return LmdbNativeExpressionCompiler.bindString(this, context);
    }

    LmdbNativeCompiledNumeric bindNumeric(WorkerContext context) {
        return LmdbNativeExpressionCompiler.bindNumeric(this, context);
    }

    LmdbNativeCompiledId bindId(WorkerContext context) {
        return LmdbNativeExpressionCompiler.bindId(this, context);
    }

    /**
     * The switch expression has no default, so adding a `ResultKind` constant fails compilation
     * until a case is added here.
     */
    Object bind(WorkerContext context) {
        return switch (resultKind) {
            case BOOLEAN -> bindBoolean(context);
            case INLINE_ID -> bindInlineId(context);
            case TRUTH -> bindTruth(context);
            case VALUE -> bindValue(context);
            case STRING -> bindString(context);
            case NUMERIC -> bindNumeric(context);
            case ID -> bindId(context);
        };
    }

    /**
     * Variable names are not compared, only slots; for example `?a > 1` and `?b > 1` with both
     * names on slot 3 are equivalent. Effect and dependency mask are not compared separately.
     */
    boolean semanticallyEquivalent(NativeScalarPlan other) {
        return other != null && structuralKey.equals(other.structuralKey) && resultKind == other.resultKind
				&& strictCompare == other.strictCompare && assuredMask == other.assuredMask
				&& allowVolatile == other.allowVolatile && scopedEvaluation == other.scopedEvaluation;
	}

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NativeScalarPlan other && semanticallyEquivalent(other);
    }

    /**
     * Hashes the same fields that `semanticallyEquivalent` compares, so equal plans hash equally.
     */
    @Override
    public int hashCode() {
        return Objects.hash(structuralKey, resultKind, strictCompare, assuredMask, allowVolatile, scopedEvaluation);
    }

    /**
     * Dependencies are printed in hex, so a→3 and b→5 appear as 0x28.
     */
    @Override
    public String toString() {
        return "NativeScalarPlan[" + resultKind + ", effect=" + effect + ", dependencies=0x"
				+ Long.toHexString(dependencyMask) + "]";
	}

    /**
     * Walks the tree and returns the highest-ranked effect among a node and its operands. A null
     * operand, such as an absent optional argument, counts as PURE.
     */
    private static EffectClass effect(ValueExpr expression) {
        if (expression == null) {
            return EffectClass.PURE;
        }
        if (expression instanceof Var || expression instanceof ValueConstant) {
            return EffectClass.PURE;
        }
        if (expression instanceof FunctionCall call) {
            // A function missing from the native library makes the whole expression
            // SIDE_EFFECTING_OR_UNSUPPORTED; a known function contributes its library effect
            // joined with its arguments.
            LmdbNativeFunctionLibrary.Entry entry = LmdbNativeFunctionLibrary.entry(call.getURI());
            if (entry == null) {
                return EffectClass.SIDE_EFFECTING_OR_UNSUPPORTED;
            }
            return join(entry.effect, childEffects(call.getArgs()));
        }
        if (expression instanceof BNodeGenerator generator) {
            ValueExpr label = generator.getNodeIdExpr();
            // With no label argument the generator is VOLATILE; with one it is at least
            // ROW_STABLE, or higher if the label expression is.
            return label == null ? EffectClass.VOLATILE : join(EffectClass.ROW_STABLE, effect(label));
        }
        if (expression instanceof If conditional) {
            return join(effect(conditional.getCondition()), effect(conditional.getResult()),
                    effect(conditional.getAlternative()));
        }
        if (expression instanceof Coalesce coalesce) {
            // An empty argument list folds to PURE.
            return childEffects(coalesce.getArguments());
        }
        if (expression instanceof MathExpr math) {
            return join(effect(math.getLeftArg()), effect(math.getRightArg()));
        }
        // This list must stay aligned with `unaryArg`: a type added here but not there would yield
        // a null operand and so be classified PURE.
        if (expression instanceof Str || expression instanceof Lang || expression instanceof Datatype
                || expression instanceof IRIFunction || expression instanceof LangDir || expression instanceof Label
                || expression instanceof LocalName || expression instanceof Namespace
                || expression instanceof TripleComponent || expression instanceof IsURI
                || expression instanceof IsResource || expression instanceof IsLiteral
                || expression instanceof IsBNode || expression instanceof IsTriple
                || expression instanceof IsNumeric || expression instanceof HasLang
                || expression instanceof HasLangDir || expression instanceof Bound || expression instanceof Not) {
            return effect(unaryArg(expression));
        }
        if (expression instanceof StrLangDir s) {
            return join(effect(s.getLexicalFormArg()), effect(s.getLangArg()), effect(s.getDirArg()));
        }
        if (expression instanceof ValueExprTripleRef triple) {
            return join(effect(triple.getSubjectExpr()), effect(triple.getPredicateExpr()),
                    effect(triple.getObjectExpr()));
        }
        if (expression instanceof And and) {
            return join(effect(and.getLeftArg()), effect(and.getRightArg()));
        }
        if (expression instanceof Or or) {
            return join(effect(or.getLeftArg()), effect(or.getRightArg()));
        }
        if (expression instanceof SameTerm sameTerm) {
            return join(effect(sameTerm.getLeftArg()), effect(sameTerm.getRightArg()));
        }
        if (expression instanceof Compare compare) {
            return join(effect(compare.getLeftArg()), effect(compare.getRightArg()));
        }
        if (expression instanceof Regex regex) {
            return join(effect(regex.getArg()), effect(regex.getPatternArg()), effect(regex.getFlagsArg()));
        }
        if (expression instanceof LangMatches langMatches) {
            return join(effect(langMatches.getLeftArg()), effect(langMatches.getRightArg()));
        }
        if (expression instanceof ListMemberOperator listMember) {
            return childEffects(listMember.getArguments());
        }
        // Any node type not listed above is given the highest rank.
        return EffectClass.SIDE_EFFECTING_OR_UNSUPPORTED;
    }

    /**
     * Returns the single operand of the unary forms (the triple-term expression for
     * `TripleComponent`) and null for any other type.
     */
    private static ValueExpr unaryArg(ValueExpr expression) {
        if (expression instanceof Str value) {
            return value.getArg();
        }
        if (expression instanceof Lang value) {
            return value.getArg();
        }
        if (expression instanceof Datatype value) {
            return value.getArg();
        }
        if (expression instanceof IRIFunction value) {
            return value.getArg();
        }
        if (expression instanceof LangDir value) {
            return value.getArg();
        }
        if (expression instanceof Label value) {
            return value.getArg();
        }
        if (expression instanceof LocalName value) {
            return value.getArg();
        }
        if (expression instanceof Namespace value) {
            return value.getArg();
        }
        if (expression instanceof TripleComponent value) {
            return value.getTripleTermExpr();
        }
        if (expression instanceof IsURI value) {
            return value.getArg();
        }
        if (expression instanceof IsResource value) {
            return value.getArg();
        }
        if (expression instanceof IsLiteral value) {
            return value.getArg();
        }
        if (expression instanceof IsBNode value) {
            return value.getArg();
        }
        if (expression instanceof IsTriple value) {
            return value.getArg();
        }
        if (expression instanceof IsNumeric value) {
            return value.getArg();
        }
        if (expression instanceof HasLang value) {
            return value.getArg();
        }
        if (expression instanceof HasLangDir value) {
            return value.getArg();
        }
        if (expression instanceof Bound value) {
            return value.getArg();
        }
        if (expression instanceof Not value) {
            return value.getArg();
        }
        return null;
    }

    /**
     * Folds `join` over the children starting from PURE.
     */
    private static EffectClass childEffects(List<? extends ValueExpr> children) {
        EffectClass result = EffectClass.PURE;
        for (ValueExpr child : children) {
            result = join(result, effect(child));
        }
        return result;
    }

    /**
     * Keeps the highest-ranked argument, and the earlier one on ties; for example
     * join(QUERY_STABLE, ROW_STABLE, PURE) gives ROW_STABLE. No arguments give PURE.
     */
    private static EffectClass join(EffectClass... effects) {
        EffectClass result = EffectClass.PURE;
        for (EffectClass candidate : effects) {
            if (rank(candidate) > rank(result)) {
                result = candidate;
            }
        }
        return result;
    }

    /**
     * Total order used by `join`; the switch is exhaustive, so a new `EffectClass` constant needs
     * a rank here before this compiles.
     */
    private static int rank(EffectClass effect) {
        return switch (effect) {
            case PURE -> 0;
            case QUERY_STABLE -> 1;
            case ROW_STABLE -> 2;
            case VOLATILE -> 3;
            case SIDE_EFFECTING_OR_UNSUPPORTED -> 4;
        };
    }

    /**
     * Unbound variables are keyed by slot number, bound variables and constants by their value. A
     * null subtree gets its own leaf, so an absent optional argument still occupies a child
     * position.
     */
    private static StructuralKey structuralKey(ValueExpr expression, Map<String, Integer> slots) {
        if (expression == null) {
            return leaf("null", null);
        }
        if (expression instanceof Var var) {
            if (var.hasValue()) {
                return leaf("bound-var", var.getValue());
            }
            // `slots` holds every unbound named variable gathered by `requiredNames`, so the
            // lookup finds a slot for each of them.
            return leaf("var", var.getName() == null ? null : slots.get(var.getName()));
        }
        if (expression instanceof ValueConstant value) {
            return leaf("constant", value.getValue());
        }
        if (expression instanceof FunctionCall call) {
            // Mirrors `effect`: a function unknown to the native library becomes an identity-only
            // leaf, so such plans match only themselves.
            if (LmdbNativeFunctionLibrary.entry(call.getURI()) == null) {
                return leaf("opaque-function", new OpaqueExpressionKey(call));
            }
            return node("function", call.getURI(), keys(call.getArgs(), slots));
        }
        if (expression instanceof BNodeGenerator generator) {
            return node("bnode", null, generator.getNodeIdExpr() == null
                    ? List.of() : List.of(structuralKey(generator.getNodeIdExpr(), slots)));
        }
        if (expression instanceof If conditional) {
            return node("if", null, List.of(structuralKey(conditional.getCondition(), slots),
                    structuralKey(conditional.getResult(), slots),
                    structuralKey(conditional.getAlternative(), slots)));
        }
        if (expression instanceof Coalesce coalesce) {
            return node("coalesce", null, keys(coalesce.getArguments(), slots));
        }
        if (expression instanceof MathExpr math) {
            // Operand order is kept: `1 + a` and `a + 1` get different keys.
            return node("math", math.getOperator(),
                    List.of(structuralKey(math.getLeftArg(), slots), structuralKey(math.getRightArg(), slots)));
        }
        // `IRIFunction` and `TripleComponent` are handled before the generic unary group because
        // their base URI and role must be part of the key.
        if (expression instanceof IRIFunction iri) {
            return node("iri", iri.getBaseURI(), List.of(structuralKey(iri.getArg(), slots)));
        }
        if (expression instanceof TripleComponent component) {
            return node("triple-component", component.getRole(), List
                    .of(structuralKey(component.getTripleTermExpr(), slots)));
        }
        if (expression instanceof Str || expression instanceof Lang || expression instanceof Datatype
                || expression instanceof LangDir || expression instanceof Label || expression instanceof LocalName
                || expression instanceof Namespace || expression instanceof IsURI || expression instanceof IsResource
                || expression instanceof IsLiteral || expression instanceof IsBNode
                || expression instanceof IsTriple || expression instanceof IsNumeric
                || expression instanceof HasLang || expression instanceof HasLangDir
                || expression instanceof Bound || expression instanceof Not) {
            // The generic unary types use the fully qualified class name as the operator tag and
            // carry no attribute.
            return node(expression.getClass().getName(), null, List.of(structuralKey(unaryArg(expression), slots)));
        }
        if (expression instanceof StrLangDir s) {
            return node("str-lang-dir", null, List.of(structuralKey(s.getLexicalFormArg(), slots),
                    structuralKey(s.getLangArg(), slots), structuralKey(s.getDirArg(), slots)));
        }
        if (expression instanceof ValueExprTripleRef triple) {
            return node("triple-ref", null, List.of(structuralKey(triple.getSubjectExpr(), slots),
                    structuralKey(triple.getPredicateExpr(), slots), structuralKey(triple.getObjectExpr(), slots)));
        }
        if (expression instanceof And and) {
            return node("and", null,
                    List.of(structuralKey(and.getLeftArg(), slots), structuralKey(and.getRightArg(), slots)));
        }
        if (expression instanceof Or or) {
            return node("or", null,
                    List.of(structuralKey(or.getLeftArg(), slots), structuralKey(or.getRightArg(), slots)));
        }
        if (expression instanceof SameTerm sameTerm) {
            return node("same-term", null, List.of(structuralKey(sameTerm.getLeftArg(), slots),
                    structuralKey(sameTerm.getRightArg(), slots)));
        }
        if (expression instanceof Compare compare) {
            // Preserve argument order.
            return node("compare", compare.getOperator(), List.of(structuralKey(compare.getLeftArg(), slots),
                    structuralKey(compare.getRightArg(), slots)));
        }
        if (expression instanceof Regex regex) {
            return node("regex", null, List.of(structuralKey(regex.getArg(), slots),
                    structuralKey(regex.getPatternArg(), slots), structuralKey(regex.getFlagsArg(), slots)));
        }
        if (expression instanceof LangMatches langMatches) {
            return node("lang-matches", null, List.of(structuralKey(langMatches.getLeftArg(), slots),
                    structuralKey(langMatches.getRightArg(), slots)));
        }
        if (expression instanceof ListMemberOperator listMember) {
            return node("list-member", null, keys(listMember.getArguments(), slots));
        }
        // Fallback for types the builder does not recognize: identity-only, like an unknown
        // function.
        return leaf("opaque", new OpaqueExpressionKey(expression));
    }

    /**
     * Keeps argument order, so reordered argument lists give different keys.
     */
    private static List<StructuralKey> keys(List<? extends ValueExpr> expressions, Map<String, Integer> slots) {
        List<StructuralKey> result = new ArrayList<>(expressions.size());
        for (ValueExpr expression : expressions) {
            result.add(structuralKey(expression, slots));
        }
        return result;
    }

    /**
     * Leaf key with no children.
     */
    private static StructuralKey leaf(String operator, Object attribute) {
        return new StructuralKey(operator, attribute, List.of());
    }

    /**
     * Inner key; the record constructor copies the children list.
     */
    private static StructuralKey node(String operator, Object attribute, List<StructuralKey> children) {
        return new StructuralKey(operator, attribute, children);
    }
}
