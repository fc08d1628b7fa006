/*
 * Compiles SPARQL value expressions into per-row evaluator closures, each paired with a bitmask of
 * the row slots it reads. compileValue is the main dispatcher, and compileString, compileNumeric
 * and compileId give typed evaluators for string, numeric and id contexts. These methods call each
 * other and compileChildValue recursively, so a nested tree compiles bottom-up and the child masks
 * are ORed together. A null result at any level means the expression can't be compiled here, and
 * that null propagates upward and aborts the enclosing compile. Failures at evaluation time are
 * returned as ERROR values or null strings rather than thrown.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Label;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LocalName;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Namespace;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;

@Experimental
final class LmdbNativeScalarExpressionCompiler {
	/**
	 * Returned by slots.slot for a variable with no slot; compile paths treat it as unsupported,
	 * except the STRLEN summary lookup, which only skips the summary.
	 */
	private static final int NO_SLOT = -1;

	private final NativeLmdbQuerySource source;
	private final LmdbNativeValueCodec codec;
	private final LmdbNativeSlotResolver slots;
	/**
	 * Bit i set means slot i is decoded with assured=true; for example, a mask of 0b101 marks
	 * slots 0 and 2.
	 */
	private final long assuredMask;
	/**
	 * When false, library functions whose effect class is VOLATILE fail to compile.
	 */
	private final boolean allowVolatile;
	/**
	 * Together with a non-null compileContext, this enables BNODE and the scoped NOW function;
	 * otherwise both return null.
	 */
	private final boolean scopedEvaluation;
	private final QueryEvaluationContext compileContext;
	/**
	 * Optional hook for compiling sub-expressions, which lets an outer compiler intercept
	 * children; when null, this instance's compileValue is used.
	 */
	private final Function<ValueExpr, LmdbNativeCompiledValue> childValueCompiler;

	LmdbNativeScalarExpressionCompiler(NativeLmdbQuerySource source, LmdbNativeValueCodec codec,
			LmdbNativeSlotResolver slots) {
		// Defaults give no assured slots, no volatile functions, no scoped evaluation and no child
		// hook.
		this(source, codec, slots, 0L);
	}

	LmdbNativeScalarExpressionCompiler(NativeLmdbQuerySource source, LmdbNativeValueCodec codec,
			LmdbNativeSlotResolver slots, long assuredMask) {
		this(source, codec, slots, assuredMask, false, false, null);
	}

	LmdbNativeScalarExpressionCompiler(NativeLmdbQuerySource source, LmdbNativeValueCodec codec,
			LmdbNativeSlotResolver slots, long assuredMask, boolean allowVolatile, boolean scopedEvaluation,
			QueryEvaluationContext compileContext) {
		this(source, codec, slots, assuredMask, allowVolatile, scopedEvaluation, compileContext, null);
	}

	LmdbNativeScalarExpressionCompiler(NativeLmdbQuerySource source, LmdbNativeValueCodec codec,
			LmdbNativeSlotResolver slots, long assuredMask, boolean allowVolatile, boolean scopedEvaluation,
			QueryEvaluationContext compileContext,
			Function<ValueExpr, LmdbNativeCompiledValue> childValueCompiler) {
		this.source = source;
		this.codec = codec;
		this.slots = slots;
		this.assuredMask = assuredMask;
		this.allowVolatile = allowVolatile;
		this.scopedEvaluation = scopedEvaluation;
		this.compileContext = compileContext;
		this.childValueCompiler = childValueCompiler;
	}

	private LmdbNativeCompiledValue compileChildValue(ValueExpr expression) {
		return childValueCompiler == null ? compileValue(expression) : childValueCompiler.apply(expression);
	}

	/**
	 * Returns null for any unsupported node. A variable in slot 2 yields requiredMask 4, and
	 * constants yield mask 0 because they read no slot.
	 */
	LmdbNativeCompiledValue compileValue(ValueExpr expr) {
		if (expr instanceof Var) {
			var var = (Var) expr;
			if (var.hasValue()) {
				// A bound variable is decoded once at compile time, and every row returns that
				// same decoded constant.
				LmdbNativeValueCodec.DecodedValue constant = LmdbNativeValueCodec.fromValue(var.getValue());
				return value(0L, row -> constant);
			}
			int slot = slots.slot(var.getName());
			if (slot == NO_SLOT) {
				return null;
			}
			return value(1L << slot, row -> decode(row, slot, assured(slot)));
		}
		if (expr instanceof ValueConstant) {
			LmdbNativeValueCodec.DecodedValue constant = LmdbNativeValueCodec
					.fromValue(((ValueConstant) expr).getValue());
			return value(0L, row -> constant);
		}
		if (expr instanceof Str) {
			LmdbNativeCompiledValue arg = compileChildValue(((Str) expr).getArg());
			// STR of a plain string literal returns the argument value itself; anything else
			// becomes an xsd:string of its lexical form, or ERROR.
			return arg == null ? null : value(arg.requiredMask, row -> strValue(arg.evaluator.eval(row)));
		}
		if (expr instanceof Lang) {
			// Routed through compileString, which gives "" for an untagged literal and null for a
			// non-literal; stringLiteral turns null into ERROR.
			LmdbNativeCompiledString language = compileString(expr);
			return language == null ? null : value(language.requiredMask, row -> {
				String result = language.evaluator.eval(row);
				return stringLiteral(result);
			});
		}
		if (expr instanceof Datatype) {
			LmdbNativeCompiledValue arg = compileChildValue(((Datatype) expr).getArg());
			return arg == null ? null : value(arg.requiredMask, row -> {
				LmdbNativeValueCodec.DecodedValue value = arg.evaluator.eval(row);
				// Non-literals and literals with no datatype IRI give ERROR.
				if (!value.literal() || value.datatypeIri() == null) {
					return LmdbNativeValueCodec.DecodedValue.ERROR;
				}
				return LmdbNativeValueCodec.DecodedValue.iri(value.datatypeIri());
			});
		}
		if (expr instanceof BNodeGenerator) {
			return compileBNode((BNodeGenerator) expr);
		}
		if (expr instanceof Label) {
			LmdbNativeCompiledValue arg = compileChildValue(((Label) expr).getArg());
			return arg == null ? null : value(arg.requiredMask, row -> {
				LmdbNativeValueCodec.DecodedValue decoded = arg.evaluator.eval(row);
				return decoded.literal() ? stringLiteral(decoded.label())
						: LmdbNativeValueCodec.DecodedValue.ERROR;
			});
		}
		if (expr instanceof LocalName) {
			LmdbNativeCompiledValue arg = compileChildValue(((LocalName) expr).getArg());
			return arg == null ? null : value(arg.requiredMask, row -> {
				LmdbNativeValueCodec.DecodedValue decoded = arg.evaluator.eval(row);
				if (!decoded.iri()) {
					return LmdbNativeValueCodec.DecodedValue.ERROR;
				}
				// The local name comes from SimpleValueFactory's own IRI split. NAMESPACE below
				// uses the same split but returns an IRI, not a literal.
				String localName = SimpleValueFactory.getInstance().createIRI(decoded.stringValue())
						.getLocalName();
				return stringLiteral(localName);
			});
		}
		if (expr instanceof Namespace) {
			LmdbNativeCompiledValue arg = compileChildValue(((Namespace) expr).getArg());
			return arg == null ? null : value(arg.requiredMask, row -> {
				LmdbNativeValueCodec.DecodedValue decoded = arg.evaluator.eval(row);
				if (!decoded.iri()) {
					return LmdbNativeValueCodec.DecodedValue.ERROR;
				}
				String namespace = SimpleValueFactory.getInstance().createIRI(decoded.stringValue())
						.getNamespace();
				return LmdbNativeValueCodec.DecodedValue.iri(namespace);
			});
		}
		if (expr instanceof MathExpr) {
			// Arithmetic is evaluated in numeric form, and asValue converts the result back to a
			// decoded value.
			LmdbNativeCompiledNumeric numeric = compileNumeric(expr);
			return numeric == null ? null : value(numeric.requiredMask, row -> numeric.evaluator.eval(row).asValue());
		}
		if (expr instanceof FunctionCall) {
			FunctionCall call = (FunctionCall) expr;
			String uri = call.getURI();
			// STRLEN and ABS, CEIL, FLOOR and ROUND use the numeric path; every other function URI
			// is looked up in the function library.
			if (FN.STRING_LENGTH.stringValue().equals(uri) || numericBuiltin(uri)) {
				LmdbNativeCompiledNumeric numeric = compileNumeric(expr);
				return numeric == null ? null : value(numeric.requiredMask, row -> numeric.evaluator.eval(row).asValue());
			}
			return compileLibraryFunction(call);
		}
		// Expression types not matched above are unsupported.
		return null;
	}

	private LmdbNativeValueCodec.DecodedValue decode(LmdbNativeSlotReader row, int slot, boolean assured) {
		return row.decodedValue(slot, codec, assured);
	}

	private LmdbNativeCompiledValue compileBNode(BNodeGenerator generator) {
		// BNODE needs the per-row execution scope, so it can compile only when scoped evaluation
		// is on and a compile context exists.
		if (!scopedEvaluation || compileContext == null) {
			return null;
		}
		ValueExpr labelExpression = generator.getNodeIdExpr();
		if (labelExpression == null) {
			// BNODE() with no label creates a new blank node on every evaluation, and gives ERROR
			// for a row with no scope.
			return value(0L, row -> {
				SyntheticValueSource scope = row.evaluationScope();
				return scope == null ? LmdbNativeValueCodec.DecodedValue.ERROR
						: LmdbNativeValueCodec.fromValue(scope.executionContext().createBNode());
			});
		}
		// A constant IRI or blank-node label can never be valid, so it compiles to a constant
		// ERROR without compiling the child.
		if (labelExpression instanceof ValueConstant
				&& !(((ValueConstant) labelExpression).getValue() instanceof Literal)) {
			return value(0L, row -> LmdbNativeValueCodec.DecodedValue.ERROR);
		}
		LmdbNativeCompiledValue label = compileChildValue(labelExpression);
		if (label == null) {
			return null;
		}
		return value(label.requiredMask, row -> {
			LmdbNativeValueCodec.DecodedValue decoded = label.evaluator.eval(row);
			SyntheticValueSource scope = row.evaluationScope();
			// Labelled blank nodes are keyed by the row's logical solution identity plus the
			// label, so the same label within one solution maps to the same node. An identity of 0
			// is treated as absent and gives ERROR.
			if (decoded.error() || !decoded.literal() || scope == null || row.logicalSolutionIdentity() == 0L) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
			return LmdbNativeValueCodec.fromValue(
					scope.executionContext().getOrCreateBNode(row.logicalSolutionIdentity(),
							decoded.stringValue()));
		});
	}

	/**
	 * Checks run in this order: known URI, arity within [minArity, maxArity], volatility, scope
	 * needs, then a non-null evaluator. A failure at any check returns null.
	 */
	private LmdbNativeCompiledValue compileLibraryFunction(FunctionCall call) {
		LmdbNativeFunctionLibrary.Entry entry = LmdbNativeFunctionLibrary.entry(call.getURI());
		if (entry == null) {
			return null;
		}
		List<ValueExpr> args = call.getArgs();
		if (args.size() < entry.minArity || args.size() > entry.maxArity) {
			return null;
		}
		if (entry.effect == EffectClass.VOLATILE
				&& !allowVolatile) {
			return null;
		}
		if (entry.needsEvaluationScope) {
			return compileScopedFunction(entry, args);
		}
		if (entry.evaluator == null) {
			return null;
		}
		LmdbNativeFunctionLibrary.FunctionEvaluator evaluator = entry.evaluator;
		// The fast path applies only to a single unbound variable argument. It first tries to
		// answer from the raw store id without decoding; a null from fastPath falls back to
		// decoding and the general evaluator.
		if (entry.inlineFastPath != null && LmdbNativeFunctionLibrary.inlineFastPathEnabled()
				&& args.size() == 1 && args.get(0) instanceof Var && !((Var) args.get(0)).hasValue()) {
			int slot = slots.slot(((Var) args.get(0)).getName());
			if (slot != NO_SLOT) {
				LmdbNativeFunctionLibrary.InlineFastPath fastPath = entry.inlineFastPath;
				boolean assured = assured(slot);
				return value(1L << slot, row -> {
					long id = row.id(slot);
					LmdbNativeValueCodec.DecodedValue fast = fastPath.apply(id);
					if (fast != null) {
						return fast;
					}
					LmdbNativeValueCodec.DecodedValue decoded = decode(row, slot, assured);
					return evaluator.apply(new LmdbNativeValueCodec.DecodedValue[] { decoded });
				});
			}
		}
		// General path: one argument that can't be compiled aborts the whole call, and the mask is
		// the union of the argument masks.
		LmdbNativeCompiledValue[] compiled = new LmdbNativeCompiledValue[args.size()];
		long mask = 0L;
		for (int i = 0; i < args.size(); i++) {
			LmdbNativeCompiledValue arg = compileChildValue(args.get(i));
			if (arg == null) {
				return null;
			}
			compiled[i] = arg;
			mask |= arg.requiredMask;
		}
		return value(mask, row -> {
			// A fresh argument array is built for every row before it is handed to the evaluator.
			LmdbNativeValueCodec.DecodedValue[] decoded = new LmdbNativeValueCodec.DecodedValue[compiled.length];
			for (int i = 0; i < compiled.length; i++) {
				decoded[i] = compiled[i].evaluator.eval(row);
			}
			return evaluator.apply(decoded);
		});
	}

	private LmdbNativeCompiledValue compileScopedFunction(LmdbNativeFunctionLibrary.Entry entry,
			List<ValueExpr> args) {
		// Of the scope-needing functions, only NOW with zero arguments is supported.
		if (!scopedEvaluation || compileContext == null || !args.isEmpty() || !LmdbNativeFunctionLibrary.NOW_URI
				.equals(entry.uri)) {
			return null;
		}
		QueryEvaluationContext capturedCompileContext = compileContext;
		return value(0L, row -> {
			SyntheticValueSource scope = row.evaluationScope();
			NativeExecutionContext executionContext = scope == null ? null : scope.executionContext();
			if (executionContext == null) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
			// The timestamp comes from the generic context built from the captured compile
			// context. The literal is registered with the scope before it is returned.
			Literal now = executionContext.genericContext(capturedCompileContext, null).getNow();
			scope.retainQueryScopedValue(now);
			return LmdbNativeValueCodec.fromValue(now);
		});
	}

	/**
	 * A null return means the expression can't be compiled. At run time a null string means the
	 * value was not a usable string, and callers map that to ERROR.
	 */
	LmdbNativeCompiledString compileString(ValueExpr expr) {
		if (expr instanceof ValueConstant) {
			String constant = constantString(expr);
			return constant == null ? null : string(0L, row -> constant);
		}
		if (expr instanceof Var) {
			LmdbNativeCompiledValue value = compileChildValue(expr);
			return value == null ? null : string(value.requiredMask, row -> {
				LmdbNativeValueCodec.DecodedValue decoded = value.evaluator.eval(row);
				// Only string literals give their label; IRIs, numbers and other literals give
				// null.
				return decoded.stringLiteral() ? decoded.label() : null;
			});
		}
		if (expr instanceof Str) {
			LmdbNativeCompiledValue value = compileChildValue(((Str) expr).getArg());
			return value == null ? null : string(value.requiredMask, row -> {
				LmdbNativeValueCodec.DecodedValue decoded = value.evaluator.eval(row);
				// Gives the lexical form of an IRI, literal or triple, and null for errors and
				// other kinds.
				return strLexicalValue(decoded);
			});
		}
		if (expr instanceof Lang) {
			LmdbNativeCompiledValue value = compileChildValue(((Lang) expr).getArg());
			return value == null ? null : string(value.requiredMask, row -> {
				LmdbNativeValueCodec.DecodedValue decoded = value.evaluator.eval(row);
				if (!decoded.literal()) {
					return null;
				}
				// Gives "" for a literal without a language tag, and null for a non-literal.
				return decoded.language().orElse("");
			});
		}
		if (expr instanceof FunctionCall) {
			FunctionCall call = (FunctionCall) expr;
			// LCASE and UCASE are handled here only with exactly one argument. They use
			// Locale.ROOT, so case mapping doesn't depend on the JVM default locale.
			if (call.getArgs().size() == 1
					&& (FN.LOWER_CASE.stringValue().equals(call.getURI())
							|| FN.UPPER_CASE.stringValue().equals(call.getURI()))) {
				List<ValueExpr> args = call.getArgs();
				LmdbNativeCompiledString arg = compileString(args.get(0));
				if (arg == null) {
					return null;
				}
				String uri = call.getURI();
				if (FN.LOWER_CASE.stringValue().equals(uri)) {
					return string(arg.requiredMask, row -> {
						String value = arg.evaluator.eval(row);
						return value == null ? null : value.toLowerCase(Locale.ROOT);
					});
				}
				if (FN.UPPER_CASE.stringValue().equals(uri)) {
					return string(arg.requiredMask, row -> {
						String value = arg.evaluator.eval(row);
						return value == null ? null : value.toUpperCase(Locale.ROOT);
					});
				}
			}
		}
		// Fallback: compiles as a value and accepts only string literals.
		LmdbNativeCompiledValue value = compileChildValue(expr);
		return value == null ? null : string(value.requiredMask, row -> {
			LmdbNativeValueCodec.DecodedValue decoded = value.evaluator.eval(row);
			return decoded.stringLiteral() ? decoded.label() : null;
		});
	}

	/**
	 * Produces store ids directly, only for variables and constants; every other expression
	 * returns null.
	 */
	LmdbNativeCompiledId compileId(ValueExpr expr) {
		if (expr instanceof Var) {
			var var = (Var) expr;
			if (var.hasValue()) {
				// The constant's id is looked up once at compile time through source.idOf.
				long id = source.idOf(var.getValue());
				return id(0L, row -> id);
			}
			int slot = slots.slot(var.getName());
			return slot == NO_SLOT ? null : id(1L << slot, row -> row.id(slot));
		}
		if (expr instanceof ValueConstant) {
			long id = source.idOf(((ValueConstant) expr).getValue());
			return id(0L, row -> id);
		}
		return null;
	}

	/**
	 * Returns null unless the expression is a ValueConstant whose value is a string literal.
	 */
	String constantString(ValueExpr expr) {
		if (!(expr instanceof ValueConstant)) {
			return null;
		}
		LmdbNativeValueCodec.DecodedValue value = LmdbNativeValueCodec.fromValue(((ValueConstant) expr).getValue());
		return value.stringLiteral() ? value.label() : null;
	}

	LmdbNativeCompiledNumeric compileNumeric(ValueExpr expr) {
		if (expr instanceof MathExpr) {
			var math = (MathExpr) expr;
			LmdbNativeCompiledNumeric left = compileNumeric(math.getLeftArg());
			LmdbNativeCompiledNumeric right = compileNumeric(math.getRightArg());
			if (left == null || right == null) {
				return null;
			}
			return numeric(left.requiredMask | right.requiredMask, row -> {
				LmdbNativeNumericValue l = left.evaluator.eval(row);
				LmdbNativeNumericValue r = right.evaluator.eval(row);
				// An error on either side short-circuits to ERROR before the operator is applied.
				if (l.error || r.error) {
					return LmdbNativeNumericValue.ERROR;
				}
				return LmdbNativeExpressionOps.compute(l, r, math.getOperator());
			});
		}
		if (expr instanceof FunctionCall && FN.STRING_LENGTH.stringValue()
				.equals(((FunctionCall) expr).getURI())) {
			List<ValueExpr> args = ((FunctionCall) expr).getArgs();
			if (args.size() != 1) {
				return null;
			}
			LmdbNativeCompiledString arg = compileString(args.get(0));
			// For an unbound variable with a slot, a per-row summary cell can supply a precomputed
			// code-point length without decoding. A summary that is not BOUND gives ERROR.
			int summarySlot = args.get(0) instanceof Var && !((Var) args.get(0)).hasValue()
					? slots.slot(((Var) args.get(0)).getName()) : NO_SLOT;
			return arg == null ? null : numeric(arg.requiredMask, row -> {
				NativeResultCell summary = summarySlot < 0 ? null : row.summaryCell(summarySlot);
				if (summary != null) {
					return summary.state() == NativeResultCell.State.BOUND
							? LmdbNativeNumericValue.decimal(BigDecimal.valueOf(summary.codePointLength()), CoreDatatype.XSD.INTEGER)
							: LmdbNativeNumericValue.ERROR;
				}
				// Without a summary, code points are counted rather than UTF-16 chars: "a"
				// followed by one emoji has 3 chars but length 2.
				String value = arg.evaluator.eval(row);
				return value == null ? LmdbNativeNumericValue.ERROR : LmdbNativeNumericValue
						.decimal(BigDecimal.valueOf(value.codePointCount(0, value.length())), CoreDatatype.XSD.INTEGER);
			});
		}
		if (expr instanceof FunctionCall && numericBuiltin(((FunctionCall) expr).getURI())) {
			FunctionCall call = (FunctionCall) expr;
			List<ValueExpr> args = call.getArgs();
			if (args.size() != 1) {
				return null;
			}
			LmdbNativeCompiledNumeric arg = compileNumeric(args.get(0));
			// The function URI is compared again on every row inside applyNumericBuiltin; the
			// argument's error state passes through as ERROR.
			return arg == null ? null : numeric(arg.requiredMask,
					row -> applyNumericBuiltin(call.getURI(), arg.evaluator.eval(row)));
		}
		LmdbNativeCompiledValue value = compileChildValue(expr);
		if (value == null) {
			return null;
		}
		// Fallback: compiles as a value and converts it with LmdbNativeNumericValue.from.
		return numeric(value.requiredMask, row -> LmdbNativeNumericValue.from(value.evaluator.eval(row)));
	}

	/**
	 * Keeps the input datatype. Floating values use Math on the double, and others use BigDecimal:
	 * CEIL of -1.2 gives -1, FLOOR gives -2, and an integer-scaled value stays unchanged.
	 */
	private static LmdbNativeNumericValue applyNumericBuiltin(String uri, LmdbNativeNumericValue value) {
		if (value.error) {
			return LmdbNativeNumericValue.ERROR;
		}
		if (FN.NUMERIC_ABS.stringValue().equals(uri)) {
			return value.floating ? LmdbNativeNumericValue.floating(Math.abs(value.doubleValue), value.coreDatatype)
					: LmdbNativeNumericValue.decimal(value.decimal.abs(), value.coreDatatype);
		}
		if (FN.NUMERIC_CEIL.stringValue().equals(uri)) {
			return value.floating ? LmdbNativeNumericValue.floating(Math.ceil(value.doubleValue), value.coreDatatype)
					: LmdbNativeNumericValue.decimal(value.decimal.setScale(0, RoundingMode.CEILING), value.coreDatatype);
		}
		if (FN.NUMERIC_FLOOR.stringValue().equals(uri)) {
			return value.floating ? LmdbNativeNumericValue.floating(Math.floor(value.doubleValue), value.coreDatatype)
					: LmdbNativeNumericValue.decimal(value.decimal.setScale(0, RoundingMode.FLOOR), value.coreDatatype);
		}
		// Only ROUND reaches this point, because numericBuiltin gates the callers. For decimals,
		// halves round toward positive infinity, so 2.5 becomes 3 and -2.5 becomes -2. Math.round
		// also rounds halves toward positive infinity, so -2.5 becomes -2.
		return value.floating ? LmdbNativeNumericValue.floating(Math.round(value.doubleValue), value.coreDatatype)
				: LmdbNativeNumericValue.decimal(value.decimal.setScale(0,
						value.decimal.signum() < 0 ? RoundingMode.HALF_DOWN : RoundingMode.HALF_UP), value.coreDatatype);
	}

	/**
	 * Callers use this to route exactly these four functions to applyNumericBuiltin, which depends
	 * on ROUND being the only remaining case.
	 */
	private static boolean numericBuiltin(String uri) {
		return FN.NUMERIC_ABS.stringValue().equals(uri)
				|| FN.NUMERIC_CEIL.stringValue().equals(uri)
				|| FN.NUMERIC_FLOOR.stringValue().equals(uri)
				|| FN.NUMERIC_ROUND.stringValue().equals(uri);
	}

	/**
	 * With assuredMask 0b101, slot 2 gives true and slot 1 gives false.
	 */
	private boolean assured(int slot) {
		return (assuredMask & (1L << slot)) != 0L;
	}

	/**
	 * A null string becomes ERROR; otherwise the result is an xsd:string literal with no language
	 * tag.
	 */
	private LmdbNativeValueCodec.DecodedValue stringLiteral(String result) {
		return result == null ? LmdbNativeValueCodec.DecodedValue.ERROR
				: LmdbNativeValueCodec.DecodedValue.literal(result, null, CoreDatatype.XSD.STRING.getIri().stringValue(),
						CoreDatatype.XSD.STRING);
	}

	/**
	 * A plain string literal is returned as is, which avoids building a new literal.
	 */
	private LmdbNativeValueCodec.DecodedValue strValue(LmdbNativeValueCodec.DecodedValue value) {
		if (value.plainStringLiteral()) {
			return value;
		}
		return stringLiteral(strLexicalValue(value));
	}

	/**
	 * Triples use the string form of tripleValue(), while IRIs and literals use stringValue().
	 */
	private static String strLexicalValue(LmdbNativeValueCodec.DecodedValue value) {
		if (value.error() || (!value.iri() && !value.literal() && !value.triple())) {
			return null;
		}
		return value.triple() ? value.tripleValue().stringValue() : value.stringValue();
	}

	/**
	 * These factories pair a mask with its evaluator; the mask lists the slots a row must supply.
	 */
	private static LmdbNativeCompiledValue value(long requiredMask, LmdbNativeValueEvaluator evaluator) {
		return new LmdbNativeCompiledValue(requiredMask, evaluator);
	}

	private static LmdbNativeCompiledString string(long requiredMask, LmdbNativeStringEvaluator evaluator) {
		return new LmdbNativeCompiledString(requiredMask, evaluator);
	}

	private static LmdbNativeCompiledNumeric numeric(long requiredMask, LmdbNativeNumericEvaluator evaluator) {
		return new LmdbNativeCompiledNumeric(requiredMask, evaluator);
	}

	private static LmdbNativeCompiledId id(long requiredMask, LmdbNativeIdEvaluator evaluator) {
		return new LmdbNativeCompiledId(requiredMask, evaluator);
	}
}
