/*
 * Turns a fused operator's filter hook into a compiled long-predicate fragment, or returns null
 * when it cannot. The recursive walk maps comparison leaves and AND/OR combinations to
 * FragmentNode trees. It appends each constant id to one shared list, so a Constant node's index
 * is its position in that list. The root is then validated as a predicate IR, compiled, and paired
 * with the collected constants. Every call increments exactly one of the DECLINED and RECOGNIZED
 * counters.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentBinding;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentCompareOp;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentCompiler;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentIR;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentNode;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentTelemetry;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.LongPredicateFragment;

/**
 * Recognises the filter of a fused operator's filter hook as a {@link FragmentNode} predicate tree and compiles it.
 * <p>
 * Positional argument indices are taken from each leaf's own slot (by position in the hook's argument slots), so the
 * recogniser neither depends on nor permutes the hook's argument order.
 */
@Experimental
final class LmdbNativeFragmentRecognizer {

	/**
	 * A recognised predicate: its compiled fragment and the binding of its constants, produced from one walk of the
	 * filter tree.
	 */
	record Recognized(LongPredicateFragment fragment, FragmentBinding binding) {
	}

	private LmdbNativeFragmentRecognizer() {
	}

	/**
	 * Returns the recognised predicate (tree + constants) for the hook's filter, or {@code null} if it is not a pure
	 * supported-leaf combination.
	 */
	static Recognized recognize(LmdbNativeKernelBindings.FilterHook hook) {
		// Shared by the whole recursive walk; Constant(k) in the tree refers to entry k.
		final List<Long> constants = new ArrayList<>();
		final FragmentNode root = node(hook.source.filter, hook.argSlots, constants);
		final FragmentIR ir;
		if (root == null) {
			FragmentTelemetry.DECLINED.increment();
			return null;
		}
		// A tree the IR rejects by throwing a RuntimeException is counted as declined instead of
		// propagating.
		try {
			ir = FragmentIR.predicate(root);
		} catch (RuntimeException invalidTree) {
			FragmentTelemetry.DECLINED.increment();
			return null;
		}
		// Order is preserved, so constantIds[k] is the value bound to Constant(k).
		final long[] constantIds = new long[constants.size()];
		for (int i = 0; i < constantIds.length; i++) {
			constantIds[i] = constants.get(i);
		}
		FragmentTelemetry.RECOGNIZED.increment();
		return new Recognized(FragmentCompiler.compilePredicate(ir),
				new FragmentBinding(constantIds, null, null));
	}

	private static FragmentNode node(NativeBooleanFilter filter, int[] argSlots,
			List<Long> constants) {
		if (filter instanceof CachedCompareFilter cached) {
			// Comparisons that do not check their slot's binding are declined.
			if (!cached.checkBound) {
				return null;
			}
			// The argument index is the slot's position in the hook's argument slots, not the slot
			// number itself.
			final int argument = argIndex(argSlots, cached.slot);
			if (argument < 0) {
				return null;
			}
			final FragmentCompareOp op = map(cached.op);
			// Both sides are decoded as ordered integers, so all six operators compare
			// numerically; for example, x < 5 becomes Compare(LT, Decode(Argument(i)),
			// Decode(Constant(k))).
			if (ValueIds.isOrderedInteger(cached.constant)) {
				final int slot = constants.size();
				constants.add(cached.constant);
				final FragmentNode argDecode = new FragmentNode.DecodeInline(new FragmentNode.Argument(argument),
						FragmentNode.DecodeInline.InlineKind.ORDERED_INTEGER);
				final FragmentNode constDecode = new FragmentNode.DecodeInline(new FragmentNode.Constant(slot),
						FragmentNode.DecodeInline.InlineKind.ORDERED_INTEGER);
				// Keeps the operands in their written order, so 5 < x stays distinct from x < 5.
				return cached.constantOnLeft
						? new FragmentNode.Compare(op, constDecode, argDecode)
						: new FragmentNode.Compare(op, argDecode, constDecode);
			}
			// Other constants are compared as raw dictionary ids, and only equality and inequality
			// are accepted for them.
			if ((op != FragmentCompareOp.EQ && op != FragmentCompareOp.NE)) {
				return null;
			}
			final int slot = constants.size();
			constants.add(cached.constant);
			return cached.constantOnLeft
					? new FragmentNode.Compare(op, new FragmentNode.Constant(slot), new FragmentNode.Argument(argument))
					: new FragmentNode.Compare(op, new FragmentNode.Argument(argument), new FragmentNode.Constant(slot));
		}
		if (filter instanceof OrderedSlotCompareFilter ordered) {
			// Both slots must be bound-checked, or the leaf is declined.
			if (!ordered.checkLeftBound || !ordered.checkRightBound) {
				return null;
			}
			final int left = argIndex(argSlots, ordered.leftSlot);
			final int right = argIndex(argSlots, ordered.rightSlot);
			if (left < 0 || right < 0) {
				return null;
			}
			return new FragmentNode.Compare(map(ordered.op), new FragmentNode.Argument(left),
					new FragmentNode.Argument(right));
		}
		if (filter instanceof BooleanCombinationFilter combination) {
			// The left side is walked first, so constants are numbered left to right, and a
			// failure on the left skips the right.
			final FragmentNode left = node(combination.left, argSlots, constants);
			if (left == null) {
				return null;
			}
			final FragmentNode right = node(combination.right, argSlots, constants);
			if (right == null) {
				return null;
			}
			return combination.conjunction
					? new FragmentNode.BooleanAnd(left, right)
					: new FragmentNode.BooleanOr(left, right);
		}
		// Any other filter type declines the whole tree.
		return null;
	}

	private static int argIndex(int[] argSlots, int slot) {
		// Only the first three slots can become arguments. With argSlots {4,7,9,2}, slot 9 gives
		// 2, while slot 2 gives -1.
		final int limit = Math.min(argSlots.length, 3);
		for (int i = 0; i < limit; i++) {
			if (argSlots[i] == slot) {
				return i;
			}
		}
		return -1;
	}

	private static FragmentCompareOp map(Compare.CompareOp op) {
		switch (op) {
		case EQ:
			return FragmentCompareOp.EQ;
		case NE:
			return FragmentCompareOp.NE;
		case LT:
			return FragmentCompareOp.LT;
		case LE:
			return FragmentCompareOp.LE;
		case GT:
			return FragmentCompareOp.GT;
		case GE:
			return FragmentCompareOp.GE;
		default:
			return FragmentCompareOp.GE;
		}
	}
}
