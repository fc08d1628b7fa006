/*
 * Turns predicate fragment trees into LongPredicateFragment lambdas over three ID arguments plus a
 * FragmentBinding. compilePredicate rejects non-predicate IRs, looks in a shared LRU cache keyed
 * by the IR's shapeKey, and otherwise compiles. primitiveFor matches a few root shapes (bound
 * test, type guard, comparison, sameTerm, two-sided integer range) to specialised lambdas, and
 * every other tree gets a lambda that delegates to FragmentInterpreter. The comparison, sameTerm
 * and range lambdas return ERROR when a compared ID is -1 and ESCAPE when the IDs alone cannot
 * decide the result.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

@Experimental
public final class FragmentCompiler {
	private static final int CACHE_CAPACITY = 512;
	/**
	 * Access order (the `true` flag) makes each get move its entry to the end, so
	 * removeEldestEntry evicts the least recently used shape once a put pushes the size to 513.
	 */
	private static final Map<String, LongPredicateFragment> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, LongPredicateFragment> eldest) {
			return size() > CACHE_CAPACITY;
		}
	};

	private FragmentCompiler() {
	}

	public static LongPredicateFragment compilePredicate(FragmentIR ir) {
		if (ir.resultKind() != FragmentResultKind.PREDICATE) {
			throw new IllegalArgumentException("not a predicate fragment: " + ir);
		}

		// Even the lookup needs the lock, because in an access-ordered LinkedHashMap a get
		// reorders entries.
		synchronized (CACHE) {
			LongPredicateFragment cached = CACHE.get(ir.shapeKey());
			if (cached != null) {
				return cached;
			}
		}

		// Compilation runs outside the lock, so two threads can compile the same shape at once;
		// putIfAbsent keeps the first entry, and the later thread returns its own equivalent
		// fragment without caching it.
		LongPredicateFragment compiled = compile(ir);
		synchronized (CACHE) {
			CACHE.putIfAbsent(ir.shapeKey(), compiled);
		}
		return compiled;
	}

	private static LongPredicateFragment compile(FragmentIR ir) {
		LongPredicateFragment primitive = primitiveFor(ir.root());
		if (primitive != null) {
			return primitive;
		}

		// This lambda captures this particular IR, and it is cached under the shapeKey, so later
		// IRs with an equal key run on this tree and differ only in the constants their binding
		// supplies.
		return (term0, term1, term2, binding) -> FragmentInterpreter.testPredicate(
				ir, term0, term1, term2, binding);
	}

	/**
	 * Returns null when no specialised shape matches, which makes compile fall back to the
	 * interpreter.
	 */
	private static LongPredicateFragment primitiveFor(FragmentNode root) {
		// Only an IsBound or TypeGuard applied directly to an argument is specialised; these two
		// lambdas return only TRUE or FALSE.
		if (root instanceof FragmentNode.IsBound isBound
				&& isBound.input() instanceof FragmentNode.Argument argument) {
			int index = argument.index();
			return (term0, term1, term2, binding) -> IdCapability.BOUND.test(
					argumentAt(index, term0, term1, term2)) ? PredicateStatus.TRUE : PredicateStatus.FALSE;
		}
		if (root instanceof FragmentNode.TypeGuard guard
				&& guard.input() instanceof FragmentNode.Argument argument) {
			int index = argument.index();
			IdCapability capability = guard.capability();
			return (term0, term1, term2, binding) -> capability.test(argumentAt(index, term0, term1, term2))
					? PredicateStatus.TRUE : PredicateStatus.FALSE;
		}

		// comparePrimitive and sameTermPrimitive return null for operand shapes they do not
		// handle, and the search then goes on to the later checks.
		if (root instanceof FragmentNode.Compare compare) {
			LongPredicateFragment comparePrimitive = comparePrimitive(compare);
			if (comparePrimitive != null) {
				return comparePrimitive;
			}
		}
		if (root instanceof FragmentNode.SameTerm sameTerm) {
			LongPredicateFragment identity = sameTermPrimitive(sameTerm);
			if (identity != null) {
				return identity;
			}
		}

		// An And of two Compares becomes a range lambda only when orderedRangePrimitive accepts
		// both sides.
		if (root instanceof FragmentNode.BooleanAnd and
				&& and.left() instanceof FragmentNode.Compare lower
				&& and.right() instanceof FragmentNode.Compare upper) {
			LongPredicateFragment range = orderedRangePrimitive(lower, upper);
			if (range != null) {
				return range;
			}
		}

		return null;
	}

	private static LongPredicateFragment comparePrimitive(FragmentNode.Compare compare) {
		// Two families: comparisons of decoded ordered integers, and comparisons of the raw IDs.
		if (compare.left() instanceof FragmentNode.DecodeInline left
				&& compare.right() instanceof FragmentNode.DecodeInline right
				&& left.kind() == FragmentNode.DecodeInline.InlineKind.ORDERED_INTEGER
				&& right.kind() == FragmentNode.DecodeInline.InlineKind.ORDERED_INTEGER) {
			if (left.input() instanceof FragmentNode.Argument argument
					&& right.input() instanceof FragmentNode.Constant constant) {
				return orderedCompareToConstant(argument.index(), constant.slot(), compare.op(), false);
			}
			if (left.input() instanceof FragmentNode.Constant constant
					&& right.input() instanceof FragmentNode.Argument argument) {
				// With the constant on the left the operator is flipped, so `5 < x` is tested as
				// `x > 5`; the lambda always compares (id, constant).
				return orderedCompareToConstant(argument.index(), constant.slot(), compare.op().flip(), true);
			}
			if (left.input() instanceof FragmentNode.Argument leftArgument
					&& right.input() instanceof FragmentNode.Argument rightArgument) {
				return orderedCompareArguments(leftArgument.index(), rightArgument.index(), compare.op());
			}
			// Decoded operands over any other pair of inputs are not specialised.
			return null;
		}

		if (compare.left() instanceof FragmentNode.Argument leftArgument) {
			if (compare.right() instanceof FragmentNode.Constant constant) {
				// A right argument index of -1 tells rawIdCompare to read the right side from the
				// constant slot.
				return rawIdCompare(leftArgument.index(), -1, constant.slot(), compare.op());
			}
			if (compare.right() instanceof FragmentNode.Argument rightArgument) {
				return rawIdCompare(leftArgument.index(), rightArgument.index(), -1, compare.op());
			}
		}
		if (compare.left() instanceof FragmentNode.Constant constant
				&& compare.right() instanceof FragmentNode.Argument rightArgument) {
			return rawIdCompare(rightArgument.index(), -1, constant.slot(), compare.op().flip());
		}
		return null;
	}

	private static LongPredicateFragment sameTermPrimitive(FragmentNode.SameTerm sameTerm) {
		if (sameTerm.left() instanceof FragmentNode.Argument leftArgument) {
			if (sameTerm.right() instanceof FragmentNode.Argument rightArgument) {
				return sameTermIdentity(leftArgument.index(), rightArgument.index(), -1);
			}
			if (sameTerm.right() instanceof FragmentNode.Constant constant) {
				return sameTermIdentity(leftArgument.index(), -1, constant.slot());
			}
		}
		if (sameTerm.left() instanceof FragmentNode.Constant constant
				&& sameTerm.right() instanceof FragmentNode.Argument rightArgument) {
			return sameTermIdentity(rightArgument.index(), -1, constant.slot());
		}
		return null;
	}

	private static LongPredicateFragment sameTermIdentity(int leftIndex, int rightArgumentIndex,
			int rightConstantSlot) {
		return (term0, term1, term2, binding) -> {
			long left = argumentAt(leftIndex, term0, term1, term2);
			// A non-negative rightArgumentIndex selects an argument; -1 selects
			// binding.constants[rightConstantSlot].
			long right = rightArgumentIndex >= 0
					? argumentAt(rightArgumentIndex, term0, term1, term2)
					: binding.constants[rightConstantSlot];
			// An ID of -1 on either side yields ERROR rather than a comparison.
			if (left == -1L || right == -1L) {
				return PredicateStatus.ERROR;
			}
			return left == right ? PredicateStatus.TRUE : PredicateStatus.FALSE;
		};
	}

	private static LongPredicateFragment orderedCompareToConstant(int argumentIndex, int constantSlot,
			FragmentCompareOp op, boolean constantOnLeft) {
		return (term0, term1, term2, binding) -> {
			long id = argumentAt(argumentIndex, term0, term1, term2);
			long constant = binding.constants[constantSlot];
			// first and second only fix which side is checked first: with the constant on the
			// left, a -1 or non-integer constant is reported before anything about the argument.
			long first = constantOnLeft ? constant : id;
			long second = constantOnLeft ? id : constant;
			if (first == -1L) {
				return PredicateStatus.ERROR;
			}
			if (!ValueIds.isOrderedInteger(first)) {
				return PredicateStatus.ESCAPE;
			}
			if (second == -1L) {
				return PredicateStatus.ERROR;
			}
			if (!ValueIds.isOrderedInteger(second)) {
				return PredicateStatus.ESCAPE;
			}
			return op.test(ValueIds.compareOrderedIntegers(id, constant)) ? PredicateStatus.TRUE
					: PredicateStatus.FALSE;
		};
	}

	private static LongPredicateFragment orderedCompareArguments(int leftIndex, int rightIndex,
			FragmentCompareOp op) {
		return (term0, term1, term2, binding) -> {
			long left = argumentAt(leftIndex, term0, term1, term2);
			if (left == -1L) {
				return PredicateStatus.ERROR;
			}
			if (!ValueIds.isOrderedInteger(left)) {
				return PredicateStatus.ESCAPE;
			}
			long right = argumentAt(rightIndex, term0, term1, term2);
			if (right == -1L) {
				return PredicateStatus.ERROR;
			}
			if (!ValueIds.isOrderedInteger(right)) {
				return PredicateStatus.ESCAPE;
			}
			return op.test(ValueIds.compareOrderedIntegers(left, right)) ? PredicateStatus.TRUE
					: PredicateStatus.FALSE;
		};
	}

	private static LongPredicateFragment rawIdCompare(int leftIndex, int rightArgumentIndex,
			int rightConstantSlot, FragmentCompareOp op) {
		return (term0, term1, term2, binding) -> {
			long left = argumentAt(leftIndex, term0, term1, term2);
			long right = rightArgumentIndex >= 0
					? argumentAt(rightArgumentIndex, term0, term1, term2)
					: binding.constants[rightConstantSlot];
			if (left == -1L || right == -1L) {
				return PredicateStatus.ERROR;
			}
			// When both IDs are ordered integers, every operator is decided by comparing them
			// numerically.
			if (ValueIds.isOrderedInteger(left) && ValueIds.isOrderedInteger(right)) {
				return op.test(ValueIds.compareOrderedIntegers(left, right)) ? PredicateStatus.TRUE
						: PredicateStatus.FALSE;
			}
			// For mixed or non-integer IDs only EQ and NE can be settled from the IDs alone; LT,
			// LE, GT and GE fall through to ESCAPE.
			if (op == FragmentCompareOp.EQ || op == FragmentCompareOp.NE) {
				// ID equality is taken as value equality only when the ID is not a double,
				// since a NaN is not equal to itself.
				if (left == right && !ValueIds.isDouble(left)) {
					return op == FragmentCompareOp.EQ ? PredicateStatus.TRUE : PredicateStatus.FALSE;
				}
				// Distinct identity-safe IDs name distinct values.
				if (IdCapability.IDENTITY_SAFE.test(left) && IdCapability.IDENTITY_SAFE.test(right)) {
					return op == FragmentCompareOp.EQ ? PredicateStatus.FALSE : PredicateStatus.TRUE;
				}
			}
			// Equal doubles, or distinct IDs that are not both identity-safe, cannot be decided
			// here.
			return PredicateStatus.ESCAPE;
		};
	}

	private static LongPredicateFragment orderedRangePrimitive(FragmentNode.Compare lower,
			FragmentNode.Compare upper) {
		// The range must be `arg op c1 AND arg op c2`: all four operands decoded as ordered
		// integers, argument on the left and a constant on the right in both Compares.
		if (!(lower.left() instanceof FragmentNode.DecodeInline lowerLeft)
				|| !(lower.right() instanceof FragmentNode.DecodeInline lowerRight)
				|| !(upper.left() instanceof FragmentNode.DecodeInline upperLeft)
				|| !(upper.right() instanceof FragmentNode.DecodeInline upperRight)) {
			return null;
		}
		if (lowerLeft.kind() != FragmentNode.DecodeInline.InlineKind.ORDERED_INTEGER
				|| lowerRight.kind() != FragmentNode.DecodeInline.InlineKind.ORDERED_INTEGER
				|| upperLeft.kind() != FragmentNode.DecodeInline.InlineKind.ORDERED_INTEGER
				|| upperRight.kind() != FragmentNode.DecodeInline.InlineKind.ORDERED_INTEGER) {
			return null;
		}
		if (!(lowerLeft.input() instanceof FragmentNode.Argument lowerArgument)
				|| !(lowerRight.input() instanceof FragmentNode.Constant lowerConstant)
				|| !(upperLeft.input() instanceof FragmentNode.Argument upperArgument)
				|| !(upperRight.input() instanceof FragmentNode.Constant upperConstant)) {
			return null;
		}
		// Bounds on two different arguments are not a range on one value.
		if (lowerArgument.index() != upperArgument.index()) {
			return null;
		}

		int argumentIndex = lowerArgument.index();
		int lowerSlot = lowerConstant.slot();
		int upperSlot = upperConstant.slot();
		FragmentCompareOp lowerOp = lower.op();
		FragmentCompareOp upperOp = upper.op();

		// Status precedence is FALSE, then ESCAPE, then ERROR, then TRUE; for example lower ESCAPE
		// with upper FALSE gives FALSE, and a lower FALSE returns before the upper bound is
		// tested.
		return (term0, term1, term2, binding) -> {
			long id = argumentAt(argumentIndex, term0, term1, term2);
			if (id == -1L) {
				return PredicateStatus.ERROR;
			}

			long lowerId = binding.constants[lowerSlot];
			long upperId = binding.constants[upperSlot];
			PredicateStatus lowerStatus = orderedSideStatus(id, lowerId, lowerOp);
			if (lowerStatus == PredicateStatus.FALSE) {
				return PredicateStatus.FALSE;
			}
			PredicateStatus upperStatus = orderedSideStatus(id, upperId, upperOp);
			if (upperStatus == PredicateStatus.FALSE) {
				return PredicateStatus.FALSE;
			}
			if (lowerStatus == PredicateStatus.ESCAPE || upperStatus == PredicateStatus.ESCAPE) {
				return PredicateStatus.ESCAPE;
			}
			if (lowerStatus == PredicateStatus.ERROR || upperStatus == PredicateStatus.ERROR) {
				return PredicateStatus.ERROR;
			}
			return PredicateStatus.TRUE;
		};
	}

	/**
	 * The row's ID is checked before the constant, so a non-integer ID yields ESCAPE even when the
	 * constant is -1.
	 */
	private static PredicateStatus orderedSideStatus(long id, long constant, FragmentCompareOp op) {
		if (!ValueIds.isOrderedInteger(id)) {
			return PredicateStatus.ESCAPE;
		}
		if (constant == -1L) {
			return PredicateStatus.ERROR;
		}
		if (!ValueIds.isOrderedInteger(constant)) {
			return PredicateStatus.ESCAPE;
		}
		return op.test(ValueIds.compareOrderedIntegers(id, constant)) ? PredicateStatus.TRUE
				: PredicateStatus.FALSE;
	}

	/**
	 * Indexes 0 and 1 pick term0 and term1; any other index reads term2.
	 */
	private static long argumentAt(int index, long term0, long term1, long term2) {
		return switch (index) {
		case 0 -> term0;
		case 1 -> term1;
		default -> term2;
		};
	}
}
