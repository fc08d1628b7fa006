/*
 * Compiles query algebra into native plans over LMDB value ids: statement patterns, extensions,
 * VALUES rows, equality or IN filters on one variable, and integer range comparisons. Equality and
 * IN filters become one constrained PatternPlan per distinct id, grouped in a
 * MultiValuePatternPlan with an unconstrained fallback. Integer range filters become an
 * LmdbKeyRange on an index whose constant fields come first in its key order. A null result means
 * the shape cannot be compiled natively or the pattern is proven empty from exact predicate counts
 * or degrees. The source's index access profile is fetched lazily, once, and then shared by every
 * plan this instance builds.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.common.transaction.QueryEvaluationMode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.Varint;

/**
 * Abstract compiler layer that relies on inherited helpers such as slot, layout, idOf, compileTerm
 * and compileContextConstraint. Every compile method returns null, rather than throwing, when the
 * input cannot be compiled natively.
 */
@Experimental
abstract class LmdbNativeAggregatePatternCompiler extends LmdbNativeAggregatePlannerBase {

	/**
	 * Read on every range-pushdown attempt with a default of "true", so only an explicit value
	 * other than "true" (case-insensitive) turns range pushdown off.
	 */
	private static final String RANGE_PUSHDOWN_ENABLED = "rdf4j.lmdb.native.rangePushdown";

	/**
	 * When unset, pruning is on; any value other than "true" (case-insensitive) turns it off.
	 */
	static final String EXACT_EMPTY_PRUNING_PROPERTY = "rdf4j.lmdb.directAdjacency.exactEmptyPruning.enabled";

	/**
	 * Static, so it counts prunes from every compiler instance; it is incremented once for each
	 * pattern that provablyEmptyByAdjacency rejects.
	 */
	static final AtomicLong EXACT_EMPTY_PRUNES = new AtomicLong();

	private NativeLmdbQuerySource.IndexAccessProfile accessProfile;

	/**
	 * Kept separate from the profile so that a null profile is also cached and the source is not
	 * asked again.
	 */
	private boolean accessProfileCaptured;

	/**
	 * Reads the system property on each call, so a change at runtime affects the next compiled
	 * pattern.
	 */
	static boolean exactEmptyPruningEnabled() {
		String configured = System.getProperty(EXACT_EMPTY_PRUNING_PROPERTY);
		return configured == null || Boolean.parseBoolean(configured);
	}

	LmdbNativeAggregatePatternCompiler(
			QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		super(context, strategy, source);
	}

	private NativeLmdbQuerySource.IndexAccessProfile accessProfile() {
		if (!accessProfileCaptured) {
			accessProfile = source.indexAccessProfile();
			accessProfileCaptured = true;
		}
		return accessProfile;
	}

	/**
	 * Returns one CopyBinding per element, in element order. Constants become fixed ids, unbound
	 * variables become slot-to-slot copies, and any other expression goes through the inline-id
	 * expression compiler, using strict mode when the strategy is STRICT. A single uncompilable
	 * element makes the whole result null.
	 */
	CopyBinding[] compileExtensionCopies(Extension extension) {
		CopyBinding[] copies = new CopyBinding[extension.getElements().size()];
		for (int i = 0; i < copies.length; i++) {
			ExtensionElem elem = extension.getElements().get(i);
			ValueExpr expression = elem.getExpr();
			long id;
			// A ValueConstant with no id does not abort here; it falls through to the computed
			// branch below, where the expression compiler gets its own chance.
			if (expression instanceof ValueConstant valueConstant
					&& (id = idOfExtensionConstant(valueConstant.getValue(), elem.getName())) != -1) {
				copies[i] = CopyBinding.constant(slot(elem.getName()), id);
			} else if (expression instanceof Var sourceVar) {
				// A bound Var is handled like a constant, but here a missing id fails the whole
				// extension at once.
				if (sourceVar.hasValue()) {
					long id1 = idOfExtensionConstant(sourceVar.getValue(), elem.getName());
					if (id1 == -1) {
						return null;
					}
					copies[i] = CopyBinding.constant(slot(elem.getName()), id1);
				} else {
					copies[i] = CopyBinding.slot(slot(elem.getName()), slot(sourceVar.getName()));
				}
			} else {
				LmdbNativeCompiledInlineId computed = LmdbNativeExpressionCompiler.compileInlineId(
						expression,
						source,
						this::slot,
						strategy.getQueryEvaluationMode() == QueryEvaluationMode.STRICT);
				if (computed == null) {
					return null;
				}
				copies[i] = CopyBinding.computed(slot(elem.getName()), computed);
			}
		}
		return configureExtensionErrorMode(extension, copies);
	}

	/**
	 * Handles filters such as ?x = a || ?x = b or ?x IN (a, b). The deduplicated ids become one
	 * pattern alternative each. keepBinding is true so ?x still receives its value, and
	 * allowPartial is false so a single id that cannot fit the pattern position rejects the
	 * pushdown.
	 */
	SlotPlan compileFilterIntoStatementPattern(StatementPattern pattern, ValueExpr condition) {
		ConstantFilter constantFilter = extractConstantFilter(condition);
		if (constantFilter == null || constantFilter.ids.length == 0) {
			return null;
		}
		// The filter variable must occur in the pattern as an unbound, non-constant variable, or
		// the constants would constrain nothing here.
		if (!patternContainsVariable(pattern, constantFilter.variable)) {
			return null;
		}
		if (!LmdbNativeAggregateCompiler.allValueProbeSafeIds(constantFilter.ids, constantFilter.values)) {
			return null;
		}

		SlotPlan plan = compileMultiValueStatementPattern(
				pattern,
				constantFilter.variable,
				constantFilter.ids,
				constantFilter.values,
				true,
				false);
		if (plan != null) {
			// Counts only pushdowns that produced a plan.
			LmdbNativeAggregateCompiler.FILTER_INTO_PATTERN_PUSHDOWNS.incrementAndGet();
		}
		return plan;
	}

	/**
	 * Range pushdown applies only when the property allows it, the comparison is against an
	 * integer literal within ±2^55, no statement order is requested, the variable occupies exactly
	 * one position, and the predicate is constant. The source must also report an ordered integer
	 * domain for that position.
	 */
	PatternPlan compileRangeFilterIntoStatementPattern(StatementPattern pattern, ValueExpr condition) {
		if (!Boolean.parseBoolean(System.getProperty(RANGE_PUSHDOWN_ENABLED, "true"))) {
			return null;
		}
		OrderedRangeFilter filter = extractOrderedRangeFilter(condition);
		if (filter == null || pattern.getStatementOrder() != null) {
			return null;
		}
		int varyingField = uniqueVariableField(pattern, filter.variable);
		if (varyingField < 0) {
			return null;
		}

		PatternPlan base = compileStatementPattern(pattern);
		if (base == null || !base.p.isConstant()) {
			return null;
		}
		// Non-constant positions are passed to the source as -1 wildcards.
		long subj = constant(base.s);
		long pred = constant(base.p);
		long obj = constant(base.o);
		long contextId = constant(base.c);
		NativeLmdbQuerySource.OrderedIntegerDomain domain;
		try {
			domain = source.orderedIntegerDomain(subj, pred, obj, contextId, varyingField);
		} catch (RuntimeException ignored) {
			return null;
		}
		// The varying field must be the first non-constant field in the domain's index order. For
		// ?s :p ?v, index "pos" yields o (field 2) and matches, while "spo" yields s (field 0) and
		// is rejected.
		if (domain == null || firstVaryingField(domain.indexFieldSeq(), base) != varyingField) {
			return null;
		}
		LmdbKeyRange range = orderedIntegerRange(
				domain.indexFieldSeq(),
				base,
				varyingField,
				filter.operator,
				filter.constant);
		if (range == null) {
			return null;
		}
		double estimate = rangedEstimate(
				base.staticEstimate,
				domain.minValue(),
				domain.maxValue(),
				filter.operator,
				filter.constant);
		// Reuses the base plan's terms and context scope, but swaps in the domain's index, the key
		// range and the scaled estimate.
		return new PatternPlan(
				base.s,
				base.p,
				base.o,
				base.c,
				base.contexts,
				base.namedContextScope,
				base.statementOrder,
				domain.indexFieldSeq(),
				range,
				estimate,
				base.accessProfile);
	}

	SlotPlan compileTupleWithRangeFilter(TupleExpr expr, ValueExpr condition, boolean duplicateInsensitive) {
		OrderedRangeFilter range = extractOrderedRangeFilter(condition);
		// The range variable must be among the expression's binding names before the recursive
		// descent starts.
		if (range == null || !expr.getBindingNames().contains(range.variable)) {
			return null;
		}
		return compileTupleWithRangeFilter(expr, condition, range.variable, duplicateInsensitive);
	}

	/**
	 * For a join, the range goes to the left argument if it accepts it, otherwise to the right;
	 * the other side is compiled normally. For an extension, the range is pushed into its argument
	 * and the copies are applied on top. For a union, both branches must take the range, because
	 * the filter applies to each branch.
	 */
	private SlotPlan compileTupleWithRangeFilter(
			TupleExpr expr,
			ValueExpr condition,
			String variable,
			boolean duplicateInsensitive) {
		if (!expr.getBindingNames().contains(variable)) {
			return null;
		}
		if (expr instanceof StatementPattern) {
			return compileRangeFilterIntoStatementPattern((StatementPattern) expr, condition);
		}
		if (expr instanceof Join join) {
			SlotPlan leftRange = compileTupleWithRangeFilter(
					join.getLeftArg(),
					condition,
					variable,
					duplicateInsensitive);
			if (leftRange != null) {
				SlotPlan right = compileTuple(join.getRightArg(), duplicateInsensitive);
				return right == null ? null : SlotPlan.join(leftRange, right);
			}
			SlotPlan rightRange = compileTupleWithRangeFilter(
					join.getRightArg(),
					condition,
					variable,
					duplicateInsensitive);
			if (rightRange != null) {
				SlotPlan left = compileTuple(join.getLeftArg(), duplicateInsensitive);
				// The range-restricted side is always passed first to SlotPlan.join, even when it
				// came from the right argument.
				return left == null ? null : SlotPlan.join(rightRange, left);
			}
			return null;
		}
		if (expr instanceof Extension extension) {
			SlotPlan arg = compileTupleWithRangeFilter(
					extension.getArg(),
					condition,
					variable,
					duplicateInsensitive);
			if (arg == null) {
				return null;
			}
			CopyBinding[] copies = compileExtensionCopies(extension);
			return copies == null ? null : SlotPlan.extension(arg, copies);
		}
		if (expr instanceof Union union) {
			SlotPlan left = compileTupleWithRangeFilter(
					union.getLeftArg(),
					condition,
					variable,
					duplicateInsensitive);
			SlotPlan right = compileTupleWithRangeFilter(
					union.getRightArg(),
					condition,
					variable,
					duplicateInsensitive);
			return left != null && right != null ? SlotPlan.union(left, right) : null;
		}
		return null;
	}

	/**
	 * Normalises "constant op ?var" into "?var op' constant" with the operator mirrored. For
	 * example, 5 < ?x becomes ?x > 5.
	 */
	private OrderedRangeFilter extractOrderedRangeFilter(ValueExpr condition) {
		if (!(condition instanceof Compare compare)) {
			return null;
		}
		Compare.CompareOp operator = compare.getOperator();
		if (!orderedRangeOperator(operator)) {
			return null;
		}
		String variable = rangeVariable(compare.getLeftArg());
		Value constant = constantValue(compare.getRightArg());
		if (variable == null || constant == null) {
			// Reached when the left side is not an unbound variable or the right side is not a
			// constant, so the operands are swapped.
			variable = rangeVariable(compare.getRightArg());
			constant = constantValue(compare.getLeftArg());
			operator = reverseRangeOperator(operator);
		}
		if (variable == null || constant == null) {
			return null;
		}
		Long integer = orderedIntegerConstant(constant);
		return integer == null ? null : new OrderedRangeFilter(variable, operator, integer);
	}

	/**
	 * Accepts only literals whose XSD datatype is in the integer family. Values that do not fit a
	 * long, or whose lexical form cannot be parsed, yield null instead of an exception.
	 */
	private Long orderedIntegerConstant(Value value) {
		if (!(value instanceof Literal literal)) {
			return null;
		}
		CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		if (datatype == null || !datatype.isIntegerDatatype()) {
			return null;
		}
		try {
			long integer = literal.integerValue().longValueExact();
			// Limits the value to [-2^55, 2^55), the span that orderedIntegerBoundary can encode.
			return integer >= -(1L << 55) && integer < (1L << 55) ? integer : null;
		} catch (ArithmeticException | IllegalArgumentException ignored) {
			return null;
		}
	}

	private boolean orderedRangeOperator(Compare.CompareOp operator) {
		return operator == Compare.CompareOp.LT
				|| operator == Compare.CompareOp.LE
				|| operator == Compare.CompareOp.GT
				|| operator == Compare.CompareOp.GE;
	}

	/**
	 * Mirrors the operator for swapped operands; it does not negate it. LT becomes GT, not GE.
	 */
	private Compare.CompareOp reverseRangeOperator(Compare.CompareOp operator) {
		return switch (operator) {
		case LT -> Compare.CompareOp.GT;
		case LE -> Compare.CompareOp.GE;
		case GT -> Compare.CompareOp.LT;
		case GE -> Compare.CompareOp.LE;
		default -> operator;
		};
	}

	private String rangeVariable(ValueExpr expression) {
		if (!(expression instanceof Var variable) || variable.hasValue() || variable.isConstant()) {
			return null;
		}
		return variable.getName();
	}

	/**
	 * Returns 0 to 3 for s, p, o or c. It returns -1 when the variable is absent or occurs twice,
	 * as in ?x :p ?x.
	 */
	private int uniqueVariableField(StatementPattern pattern, String variable) {
		int found = -1;
		Var[] vars = { pattern.getSubjectVar(), pattern.getPredicateVar(), pattern.getObjectVar(),
				pattern.getContextVar() };
		for (int field = 0; field < vars.length; field++) {
			if (varNameEquals(vars[field], variable)) {
				if (found >= 0) {
					return -1;
				}
				found = field;
			}
		}
		return found;
	}

	/**
	 * Walks the index letters in key order. It returns -1 for an unknown letter or when every
	 * field is constant.
	 */
	private int firstVaryingField(String indexName, PatternPlan pattern) {
		for (int i = 0; i < indexName.length(); i++) {
			int field = indexField(indexName.charAt(i));
			if (field < 0) {
				return -1;
			}
			if (!term(pattern, field).isConstant()) {
				return field;
			}
		}
		return -1;
	}

	/**
	 * Builds an inclusive low bound and an exclusive high bound, leaving the unused bound null.
	 * For ?v <= 10, high is boundary(11); for ?v > 10, low is boundary(11). At the largest
	 * encodable value, where constant + 1 cannot be encoded, the successor of the whole prefix is
	 * used instead.
	 */
	private LmdbKeyRange orderedIntegerRange(
			String indexName,
			PatternPlan pattern,
			int varyingField,
			Compare.CompareOp operator,
			long constant) {
		byte[] prefix = rangePrefix(indexName, pattern, varyingField);
		if (prefix == null) {
			return null;
		}
		// Largest value accepted by orderedIntegerConstant, namely 2^55 - 1.
		long orderedMax = (1L << 55) - 1;
		byte[] low = null;
		byte[] high = null;
		switch (operator) {
		case LT -> high = orderedIntegerBoundary(prefix, constant);
		case LE -> high = constant == orderedMax ? prefixSuccessor(prefix)
				: orderedIntegerBoundary(prefix, constant + 1);
		case GT -> {
			low = constant == orderedMax ? prefixSuccessor(prefix) : orderedIntegerBoundary(prefix, constant + 1);
			// A GT at the maximum with a prefix that has no successor matches nothing, so no range
			// plan is built.
			if (low == null) {
				return null;
			}
		}
		case GE -> low = orderedIntegerBoundary(prefix, constant);
		default -> {
			return null;
		}
		}
		return new LmdbKeyRange(low, high, indexName, varyingField);
	}

	/**
	 * Concatenates the varint-encoded constant ids of the fields that precede the varying field in
	 * index order. It returns null if any of them is not constant, if a letter is unknown, or if
	 * the varying field never appears.
	 */
	private byte[] rangePrefix(String indexName, PatternPlan pattern, int varyingField) {
		ByteBuffer buffer = ByteBuffer.allocate(36);
		for (int i = 0; i < indexName.length(); i++) {
			int field = indexField(indexName.charAt(i));
			if (field == varyingField) {
				return Arrays.copyOf(buffer.array(), buffer.position());
			}
			Term term = term(pattern, field);
			if (field < 0 || !term.isConstant()) {
				return null;
			}
			Varint.writeUnsigned(buffer, term.constant);
		}
		return null;
	}

	// Encodes the prefix followed by the biased, shifted integer so keys sort in numeric order.
	private byte[] orderedIntegerBoundary(byte[] prefix, long value) {
		// The bias maps [-2^55, 2^55) onto [0, 2^56). After the 7-bit shift the largest key is
		// (2^56 - 1) * 128 = 2^63 - 128, which still fits a non-negative long. For example, value
		// 0 gives raw 2^55 and key 2^62, and value -2^55 gives key 0.
		long rawValue = value + (1L << 55);
		long key = rawValue << 7;
		ByteBuffer buffer = ByteBuffer.allocate(prefix.length + 8 + 1);
		buffer.put(prefix);
		Varint.writeUnsigned(buffer, key);
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * Returns the smallest byte string that sorts after every key starting with the prefix. It
	 * increments the last byte that is not 0xff and drops the bytes after it, so {01, 05, ff}
	 * becomes {01, 06}. It returns null for an empty prefix or one made only of 0xff bytes.
	 */
	private byte[] prefixSuccessor(byte[] prefix) {
		byte[] successor = Arrays.copyOf(prefix, prefix.length);
		for (int i = successor.length - 1; i >= 0; i--) {
			int value = successor[i] & 0xff;
			if (value != 0xff) {
				successor[i] = (byte) (value + 1);
				return Arrays.copyOf(successor, i + 1);
			}
		}
		return null;
	}

	/**
	 * Assumes the values are spread evenly over [min, max]. It counts the integers in that span
	 * that satisfy the operator and scales the base estimate by that share. For example, min 1,
	 * max 100, ?v < 11 and base 500 give included 10, fraction 0.1 and estimate 50.
	 */
	private double rangedEstimate(
			double base,
			long min,
			long max,
			Compare.CompareOp operator,
			long constant) {
		// An unknown (infinite or NaN) base estimate is passed through without scaling.
		if (!Double.isFinite(base)) {
			return base;
		}
		double included = switch (operator) {
		case LT -> constant <= min ? 0.0 : (double) Math.min(max, constant - 1) - min + 1;
		case LE -> constant < min ? 0.0 : (double) Math.min(max, constant) - min + 1;
		case GT -> constant >= max ? 0.0 : (double) max - Math.max(min, constant + 1L) + 1;
		case GE -> constant > max ? 0.0 : (double) max - Math.max(min, constant) + 1;
		default -> (double) max - min + 1;
		};
		double domain = (double) max - min + 1;
		// Clamped to [0, 1], so a constant outside the domain cannot push the estimate below zero
		// or above the base.
		double fraction = Math.max(0.0, Math.min(1.0, included / domain));
		return Math.max(0.0, base * fraction);
	}

	/**
	 * Letter-to-field mapping; the numbering matches the positions used by uniqueVariableField and
	 * term.
	 */
	private int indexField(char field) {
		return switch (field) {
		case 's' -> 0;
		case 'p' -> 1;
		case 'o' -> 2;
		case 'c' -> 3;
		default -> -1;
		};
	}

	private Term term(PatternPlan pattern, int field) {
		return switch (field) {
		case 0 -> pattern.s;
		case 1 -> pattern.p;
		case 2 -> pattern.o;
		case 3 -> pattern.c;
		// An unknown field reads as an unbound term, so callers treat it as non-constant.
		default -> Term.unbound();
		};
	}

	private long constant(Term term) {
		return term.isConstant() ? term.constant : -1L;
	}

	boolean patternContainsVariable(StatementPattern pattern, String variable) {
		return varNameEquals(pattern.getSubjectVar(), variable)
				|| varNameEquals(pattern.getPredicateVar(), variable)
				|| varNameEquals(pattern.getObjectVar(), variable)
				|| varNameEquals(pattern.getContextVar(), variable);
	}

	boolean varNameEquals(Var var, String variable) {
		// A null variable, for example a pattern with no context, and bound or constant variables
		// never match.
		return var != null && !var.hasValue() && !var.isConstant() && variable.equals(var.getName());
	}

	/**
	 * Same as compileStatementPattern, except that the named variable is fixed to constantId. The
	 * estimate comes from the source statistics through staticEstimate instead of the algebra
	 * estimate, so each alternative gets its own figure.
	 */
	PatternPlan compileStatementPatternWithConstant(
			StatementPattern sp,
			String variable,
			long constantId,
			boolean keepBinding) {
		ContextConstraint contexts = compileContextConstraint(sp, context.getDataset());
		if (contexts == ContextConstraint.EMPTY) {
			return null;
		}

		Term s = compileTermWithConstant(sp.getSubjectVar(), NativePatternField.SUBJECT, variable, constantId,
				keepBinding);
		Term p = compileTermWithConstant(sp.getPredicateVar(), NativePatternField.PREDICATE, variable, constantId,
				keepBinding);
		Term o = compileTermWithConstant(sp.getObjectVar(), NativePatternField.OBJECT, variable, constantId,
				keepBinding);
		Term c = compileTermWithConstant(sp.getContextVar(), NativePatternField.CONTEXT, variable, constantId,
				keepBinding);
		if (s == null || p == null || o == null || c == null) {
			return null;
		}
		// A constant that makes the pattern provably empty yields null, which
		// compileMultiValueStatementPattern treats like an id that cannot be used.
		if (provablyEmptyByAdjacency(s, p, o)) {
			return null;
		}

		return new PatternPlan(
				s,
				p,
				o,
				c,
				contexts,
				isNamedContextScope(sp, c),
				sp.getStatementOrder(),
				indexName(sp.getStatementOrder(), s, p, o, c),
				null,
				staticEstimate(s, p, o, c, contexts),
				accessProfile());
	}

	SlotPlan compileMultiValueStatementPattern(
			StatementPattern pattern,
			String variable,
			long[] ids,
			boolean keepBinding,
			boolean allowPartial) {
		// Without values, ids are checked with allSafeExactIds instead of the value-probe check.
		return compileMultiValueStatementPattern(pattern, variable, ids, null, keepBinding, allowPartial);
	}

	SlotPlan compileMultiValueStatementPattern(
			StatementPattern pattern,
			String variable,
			long[] ids,
			Value[] values,
			boolean keepBinding,
			boolean allowPartial) {
		return compileMultiValueStatementPattern(
				pattern,
				variable,
				ids,
				values,
				keepBinding,
				allowPartial,
				false,
				0);
	}

	/**
	 * Builds one alternative per id. With allowPartial, ids that do not fit the position or give a
	 * provably empty pattern are skipped; without it, any such id fails the whole plan. validIds
	 * stays index-aligned with alternatives.
	 */
	SlotPlan compileMultiValueStatementPattern(
			StatementPattern pattern,
			String variable,
			long[] ids,
			Value[] values,
			boolean keepBinding,
			boolean allowPartial,
			boolean exactFilterRewrite,
			int exactProbeCount) {
		if (values != null
				? !LmdbNativeAggregateCompiler.allValueProbeSafeIds(ids, values)
				: !LmdbNativeAggregateCompiler.allSafeExactIds(ids)) {
			return null;
		}
		ArrayList<PatternPlan> alternatives = new ArrayList<>(ids.length);
		long[] validIds = new long[ids.length];
		int validSize = 0;
		for (long id : ids) {
			PatternPlan constrained = compileStatementPatternWithConstant(pattern, variable, id, keepBinding);
			if (constrained == null) {
				if (!allowPartial) {
					return null;
				}
				continue;
			}
			alternatives.add(constrained);
			validIds[validSize++] = id;
		}
		// Reached when every id was skipped or ids was empty; the result is a plan that matches
		// nothing.
		if (alternatives.isEmpty()) {
			return SlotPlan.empty();
		}
		// A single alternative is used directly unless an exact filter rewrite needs the
		// multi-value wrapper.
		if (alternatives.size() == 1 && !exactFilterRewrite) {
			return alternatives.get(0);
		}

		// The unconstrained plan for the pattern goes in as the fallback; it is null if that
		// pattern is itself provably empty or cannot be compiled.
		PatternPlan fallback = compileStatementPattern(pattern);
		return new MultiValuePatternPlan(
				source,
				slot(variable),
				Arrays.copyOf(validIds, validSize),
				alternatives.toArray(PatternPlan[]::new),
				fallback,
				exactFilterRewrite,
				exactProbeCount);
	}

	/**
	 * When the term is the filtered variable, the id is first checked with validIdForField for its
	 * position. Subject, predicate and context are checked, object is not, and a context id of 0
	 * skips the check. Other terms compile normally.
	 */
	Term compileTermWithConstant(
			Var var,
			NativePatternField field,
			String variable,
			long constantId,
			boolean keepBinding) {
		if (varNameEquals(var, variable)) {
			if (field == NativePatternField.SUBJECT && !validIdForField(constantId, NativePatternField.SUBJECT)) {
				return null;
			}
			if (field == NativePatternField.PREDICATE && !validIdForField(constantId, NativePatternField.PREDICATE)) {
				return null;
			}
			if (field == NativePatternField.CONTEXT
					&& constantId != 0
					&& !validIdForField(constantId, NativePatternField.CONTEXT)) {
				return null;
			}
			// With keepBinding, the constant is also written into the variable's slot so later
			// operators can read it.
			return keepBinding ? Term.constantSlot(slot(variable), constantId) : Term.constant(constantId);
		}
		return compileTerm(var, field);
	}

	/**
	 * Decides only from the type code that ValueIds.getIdType reports for the id, plus the special
	 * context id 0.
	 */
	boolean validIdForField(long id, NativePatternField field) {
		int type = ValueIds.getIdType(id);
		return switch (field) {
		case SUBJECT -> type == 1 || type == 3 || type == 4;
		case PREDICATE -> type == 1;
		case OBJECT -> true;
		case CONTEXT -> id == 0 || type == 1 || type == 3;
		};
	}

	/**
	 * Collects the ids and values, then removes duplicate ids.
	 */
	ConstantFilter extractConstantFilter(ValueExpr condition) {
		ArrayList<Long> ids = new ArrayList<>();
		ArrayList<Value> values = new ArrayList<>();
		String variable = collectConstantFilter(condition, ids, values, null);
		return variable == null ? null : uniqueConstantFilter(variable, ids, values);
	}

	/**
	 * Keeps the first occurrence of each id, with the value list kept aligned. For example, ids
	 * [7, 3, 7] become [7, 3].
	 */
	ConstantFilter uniqueConstantFilter(String variable, ArrayList<Long> ids, ArrayList<Value> values) {
		LongHashSet seen = new LongHashSet(ids.size());
		long[] uniqueIds = new long[ids.size()];
		Value[] uniqueValues = new Value[ids.size()];
		int size = 0;
		for (int i = 0; i < ids.size(); i++) {
			long id = ids.get(i);
			if (seen.add(id)) {
				uniqueIds[size] = id;
				uniqueValues[size] = values.get(i);
				size++;
			}
		}
		return new ConstantFilter(
				variable,
				Arrays.copyOf(uniqueIds, size),
				Arrays.copyOf(uniqueValues, size));
	}

	/**
	 * Accepts Or trees whose leaves are EQ comparisons or IN lists, all on the same variable, and
	 * returns that variable or null. currentVariable carries the variable fixed by earlier leaves.
	 * On a null result the lists may already hold partial entries, which the caller discards.
	 */
	String collectConstantFilter(
			ValueExpr expr,
			ArrayList<Long> ids,
			ArrayList<Value> values,
			String currentVariable) {
		if (expr instanceof Or) {
			String left = collectConstantFilter(((Or) expr).getLeftArg(), ids, values, currentVariable);
			return left == null ? null
					: collectConstantFilter(((Or) expr).getRightArg(), ids, values, left);
		}
		if (expr instanceof ListMemberOperator) {
			List<ValueExpr> args = ((ListMemberOperator) expr).getArguments();
			// IN needs an unbound variable as its first argument and at least one candidate after
			// it.
			if (args.size() < 2 || !(args.get(0) instanceof Var) || ((Var) args.get(0)).hasValue()) {
				return null;
			}
			String variable = ((Var) args.get(0)).getName();
			if (currentVariable != null && !currentVariable.equals(variable)) {
				return null;
			}
			for (int i = 1; i < args.size(); i++) {
				Value value = constantValue(args.get(i));
				if (value == null) {
					return null;
				}
				// Each constant is resolved with the position mask of the variable; a missing id
				// (-1) abandons the whole filter.
				long id = idOf(value, layout.positionMask(variable));
				if (id == -1) {
					return null;
				}
				ids.add(id);
				values.add(value);
			}
			return variable;
		}
		// Tries var = constant first and then constant = var. collectConstantEquality adds entries
		// only when it succeeds.
		if (expr instanceof Compare && ((Compare) expr).getOperator() == Compare.CompareOp.EQ) {
			Compare compare = (Compare) expr;
			String variable = collectConstantEquality(compare.getLeftArg(), compare.getRightArg(), ids, values);
			if (variable != null) {
				// A variable that differs from the one already collected rejects the filter
				// without trying the swapped orientation.
				return currentVariable == null || currentVariable.equals(variable) ? variable : null;
			}
			variable = collectConstantEquality(compare.getRightArg(), compare.getLeftArg(), ids, values);
			return variable != null && (currentVariable == null || currentVariable.equals(variable))
					? variable
					: null;
		}
		return null;
	}

	String collectConstantEquality(
			ValueExpr varExpr,
			ValueExpr constExpr,
			ArrayList<Long> ids,
			ArrayList<Value> values) {
		if (varExpr instanceof Var && !((Var) varExpr).hasValue()) {
			Value value = constantValue(constExpr);
			if (value == null) {
				return null;
			}
			long id = idOf(value, layout.positionMask(((Var) varExpr).getName()));
			if (id == -1) {
				return null;
			}
			ids.add(id);
			values.add(value);
			return ((Var) varExpr).getName();
		}
		return null;
	}

	/**
	 * Treats both ValueConstant and a Var bound to a value as constants; anything else yields
	 * null.
	 */
	Value constantValue(ValueExpr expr) {
		if (expr instanceof ValueConstant) {
			return ((ValueConstant) expr).getValue();
		}
		if (expr instanceof Var && ((Var) expr).hasValue()) {
			return ((Var) expr).getValue();
		}
		return null;
	}

	/**
	 * Returns null for an empty context constraint, for a term compileTerm rejects, or for a
	 * pattern proven empty by exact counts.
	 */
	PatternPlan compileStatementPattern(StatementPattern sp) {
		ContextConstraint contexts = compileContextConstraint(sp, context.getDataset());
		if (contexts == ContextConstraint.EMPTY) {
			return null;
		}

		Term s = compileTerm(sp.getSubjectVar(), NativePatternField.SUBJECT);
		Term p = compileTerm(sp.getPredicateVar(), NativePatternField.PREDICATE);
		Term o = compileTerm(sp.getObjectVar(), NativePatternField.OBJECT);
		Term c = compileTerm(sp.getContextVar(), NativePatternField.CONTEXT);
		if (s == null || p == null || o == null || c == null) {
			return null;
		}
		if (provablyEmptyByAdjacency(s, p, o)) {
			return null;
		}
		return new PatternPlan(
				s,
				p,
				o,
				c,
				contexts,
				isNamedContextScope(sp, c),
				sp.getStatementOrder(),
				indexName(sp.getStatementOrder(), s, p, o, c),
				null,
				algebraEstimate(sp),
				accessProfile());
	}

	/**
	 * Named-context scope counts unless the context is fixed to id 0.
	 */
	private static boolean isNamedContextScope(StatementPattern pattern, Term contextTerm) {
		return pattern.getScope() == StatementPattern.Scope.NAMED_CONTEXTS
				&& (!contextTerm.isConstant() || contextTerm.constant != 0);
	}

	// Uses exact predicate counts and degrees to detect patterns that cannot match anything.
	private boolean provablyEmptyByAdjacency(Term s, Term p, Term o) {
		// Applies only when pruning is enabled and the predicate is a constant positive id. Checks
		// run in order: the predicate count, then the subject degree, then the object degree.
		if (!exactEmptyPruningEnabled() || !p.isConstant() || p.constant <= 0) {
			return false;
		}
		OptionalLong predicateCount = source.exactPredicateCount(p.constant);
		if (predicateCount.isPresent() && predicateCount.getAsLong() == 0) {
			EXACT_EMPTY_PRUNES.incrementAndGet();
			return true;
		}
		if (s.isConstant() && s.constant > 0) {
			OptionalLong degree = source.exactDegree(p.constant, s.constant, true);
			if (degree.isPresent()) {
				if (degree.getAsLong() == 0) {
					EXACT_EMPTY_PRUNES.incrementAndGet();
					return true;
				}
				// A known nonzero subject degree settles the case, and the object degree is not
				// consulted.
				return false;
			}
		}
		if (o.isConstant() && o.constant > 0) {
			OptionalLong degree = source.exactDegree(p.constant, o.constant, false);
			if (degree.isPresent() && degree.getAsLong() == 0) {
				EXACT_EMPTY_PRUNES.incrementAndGet();
				return true;
			}
		}
		return false;
	}

	private String indexName(Term s, Term p, Term o, Term c) {
		return source.indexName(s.isConstant() ? s.constant : -1L, p.isConstant() ? p.constant : -1L,
				o.isConstant() ? o.constant : -1L, c.isConstant() ? c.constant : -1L);
	}

	/**
	 * With a requested statement order, the source picks an index that can serve that order;
	 * otherwise only the constant positions guide the choice.
	 */
	private String indexName(StatementOrder order, Term s, Term p, Term o, Term c) {
		if (order == null) {
			return indexName(s, p, o, c);
		}
		return source.indexName(order, s.isConstant() ? s.constant : -1L, p.isConstant() ? p.constant : -1L,
				o.isConstant() ? o.constant : -1L, c.isConstant() ? c.constant : -1L);
	}

	/**
	 * A non-positive or non-finite algebra estimate becomes positive infinity, meaning unknown.
	 */
	double algebraEstimate(StatementPattern sp) {
		double estimate = sp.getResultSizeEstimate();
		return Double.isFinite(estimate) && estimate > 0 ? estimate : Double.POSITIVE_INFINITY;
	}

	/**
	 * With a fixed set of contexts, a constant context counts only if it belongs to the set;
	 * otherwise the per-context estimates are summed. Any infinite part or any runtime failure
	 * gives positive infinity, and negative source estimates count as 0.
	 */
	double staticEstimate(Term s, Term p, Term o, Term c, ContextConstraint contexts) {
		if (contexts == ContextConstraint.EMPTY) {
			return 0;
		}
		long subj = s.isConstant() ? s.constant : -1L;
		long pred = p.isConstant() ? p.constant : -1L;
		long obj = o.isConstant() ? o.constant : -1L;
		long context = c.isConstant() ? c.constant : -1L;
		try {
			if (contexts.isFixed()) {
				if (context != -1L) {
					return contexts.contains(context)
							? Math.max(0, source.estimate(subj, pred, obj, context))
							: 0;
				}
				double estimate = 0;
				for (long contextId : contexts.ids) {
					double sourceEstimate = source.estimate(subj, pred, obj, contextId);
					if (!Double.isFinite(sourceEstimate)) {
						return Double.POSITIVE_INFINITY;
					}
					estimate += Math.max(0, sourceEstimate);
				}
				return estimate;
			}
			return Math.max(0, source.estimate(subj, pred, obj, context));
		} catch (RuntimeException e) {
			return Double.POSITIVE_INFINITY;
		}
	}

	/**
	 * Turns each VALUES row into matching slot and id arrays. A value with no store id, or with an
	 * id that fails the probe check, may use a plan catalog id, but only for synthetic variable
	 * names; otherwise the whole block returns null.
	 */
	SlotPlan compileValues(BindingSetAssignment values) {
		ArrayList<BindingSet> bindingSets = new ArrayList<>();
		for (BindingSet bindingSet : values.getBindingSets()) {
			bindingSets.add(bindingSet);
		}
		ValuesRow[] rows = new ValuesRow[bindingSets.size()];
		for (int i = 0; i < bindingSets.size(); i++) {
			BindingSet bindings = bindingSets.get(i);
			int[] rowSlots = new int[bindings.size()];
			long[] rowValues = new long[bindings.size()];
			int size = 0;
			for (Binding binding : bindings) {
				Value value = binding.getValue();
				long id = idOf(value, layout.positionMask(binding.getName()));
				if (id == -1 || !LmdbNativeAggregateCompiler.valueProbeSafeId(id, value)) {
					long synthetic = syntheticVarNames.contains(binding.getName())
							? planValueCatalog.idOf(value)
							: -1L;
					if (synthetic == -1) {
						return null;
					}
					id = synthetic;
				}
				rowSlots[size] = slot(binding.getName());
				rowValues[size] = id;
				size++;
			}
			rows[i] = new ValuesRow(Arrays.copyOf(rowSlots, size), Arrays.copyOf(rowValues, size));
		}
		// The exact flag is set only when the optimizer metric "optimizer.exactValues" equals 1.
		return SlotPlan.values(rows, values.getLongMetricPlanned("optimizer.exactValues") == 1L);
	}

	/**
	 * Normalised range filter: the variable is always on the left and the constant is within
	 * ±2^55.
	 */
	private record OrderedRangeFilter(String variable, Compare.CompareOp operator, long constant) {
	}
}
