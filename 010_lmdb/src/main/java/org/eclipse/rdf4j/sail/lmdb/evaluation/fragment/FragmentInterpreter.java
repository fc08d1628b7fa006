package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Tree-walking interpreter for predicate fragments of the fragment IR.
 *
 * <p>
 * A recursive walk of the IR that decodes ids only via {@link ValueIds} and {@link IdCapability}.
 */
@Experimental
public final class FragmentInterpreter {

	private FragmentInterpreter() {
	}

	/**
	 * Evaluates a predicate fragment for one row. An unbound operand ({@code -1}) of a comparison resolves to
	 * {@link PredicateStatus#ERROR}; a {@link FragmentNode.Compare} over ids that are not safely comparable resolves
	 * to {@link PredicateStatus#ESCAPE}.
	 */
	public static PredicateStatus testPredicate(FragmentIR ir, long a0, long a1, long a2, FragmentBinding binding) {
		// Only PREDICATE fragments carry a three-valued truth; other result kinds are rejected
		// before any node is walked.
		if (ir.resultKind() != FragmentResultKind.PREDICATE) {
			throw new IllegalArgumentException("not a predicate fragment: " + ir);
		}
		return truth(ir.root(), a0, a1, a2, binding);
	}

	/** Filter-site contract: {@code TRUE} accepts, {@code FALSE}/{@code ERROR} reject, {@code ESCAPE} runs exact. */
	public static boolean testAtFilterSite(FragmentIR ir, long a0, long a1, long a2, FragmentBinding binding) {
		PredicateStatus status = testPredicate(ir, a0, a1, a2, binding);
		// ESCAPE is never folded to a boolean here; the binding's exact evaluator decides the row
		// instead. Both FALSE and ERROR reject.
		if (status == PredicateStatus.ESCAPE) {
			return binding.escapeToExact(a0, a1, a2);
		}
		return status == PredicateStatus.TRUE;
	}

	/**
	 * Three-valued truth. {@link PredicateStatus#ESCAPE} propagates through {@code And}/{@code Or} unless a definite
	 * {@code FALSE}/{@code TRUE} operand decides the result.
	 */
	static PredicateStatus truth(FragmentNode node, long a0, long a1, long a2, FragmentBinding binding) {
		// Node kinds are tested in turn; a value-only node such as Argument or Arithmetic reaching
		// here falls through to the final throw.
		if (node instanceof FragmentNode.IsBound n) {
			long id = idValue(n.input(), a0, a1, a2, binding);
			return IdCapability.BOUND.test(id) ? PredicateStatus.TRUE : PredicateStatus.FALSE;
		}
		if (node instanceof FragmentNode.TypeGuard n) {
			long id = idValue(n.input(), a0, a1, a2, binding);
			return n.capability().test(id) ? PredicateStatus.TRUE : PredicateStatus.FALSE;
		}
		if (node instanceof FragmentNode.Compare n) {
			return compareTruth(n, a0, a1, a2, binding);
		}
		if (node instanceof FragmentNode.SameTerm n) {
			long a = idValue(n.left(), a0, a1, a2, binding);
			long b = idValue(n.right(), a0, a1, a2, binding);
			// Unbound on either side is a SPARQL error, not FALSE, so a surrounding Not cannot
			// turn it into TRUE.
			if (a == -1L || b == -1L) {
				return PredicateStatus.ERROR;
			}
			return a == b ? PredicateStatus.TRUE : PredicateStatus.FALSE;
		}
		if (node instanceof FragmentNode.BooleanAnd n) {
			// Left is evaluated first and a FALSE skips the right side. Precedence is FALSE over
			// ESCAPE over ERROR over TRUE, so an undecided operand never hides a definite FALSE.
			PredicateStatus l = truth(n.left(), a0, a1, a2, binding);
			if (l == PredicateStatus.FALSE) {
				return PredicateStatus.FALSE;
			}
			PredicateStatus r = truth(n.right(), a0, a1, a2, binding);
			if (r == PredicateStatus.FALSE) {
				return PredicateStatus.FALSE;
			}
			if (l == PredicateStatus.ESCAPE || r == PredicateStatus.ESCAPE) {
				return PredicateStatus.ESCAPE;
			}
			if (l == PredicateStatus.ERROR || r == PredicateStatus.ERROR) {
				return PredicateStatus.ERROR;
			}
			return PredicateStatus.TRUE;
		}
		if (node instanceof FragmentNode.BooleanOr n) {
			// Mirror of And: a TRUE skips the right side, and ESCAPE outranks ERROR, so the exact
			// tier still sees rows the fragment could not decide.
			PredicateStatus l = truth(n.left(), a0, a1, a2, binding);
			if (l == PredicateStatus.TRUE) {
				return PredicateStatus.TRUE;
			}
			PredicateStatus r = truth(n.right(), a0, a1, a2, binding);
			if (r == PredicateStatus.TRUE) {
				return PredicateStatus.TRUE;
			}
			if (l == PredicateStatus.ESCAPE || r == PredicateStatus.ESCAPE) {
				return PredicateStatus.ESCAPE;
			}
			if (l == PredicateStatus.ERROR || r == PredicateStatus.ERROR) {
				return PredicateStatus.ERROR;
			}
			return PredicateStatus.FALSE;
		}
		if (node instanceof FragmentNode.BooleanNot n) {
			PredicateStatus in = truth(n.input(), a0, a1, a2, binding);
			if (in == PredicateStatus.TRUE) {
				return PredicateStatus.FALSE;
			}
			if (in == PredicateStatus.FALSE) {
				return PredicateStatus.TRUE;
			}
			return in; // ERROR/ESCAPE propagate
		}
		if (node instanceof FragmentNode.Escape) {
			return PredicateStatus.ESCAPE;
		}
		throw new IllegalArgumentException("node is not a predicate: " + node);
	}

	private static PredicateStatus compareTruth(FragmentNode.Compare n, long a0, long a1, long a2,
			FragmentBinding binding) {
		// Both operands must be numeric-valued or both id-valued; a mix throws rather than
		// comparing a decoded number with a raw id.
		boolean lNumeric = isNumericValued(n.left());
		boolean rNumeric = isNumericValued(n.right());
		if (lNumeric != rNumeric) {
			throw new IllegalArgumentException("mixed id/numeric comparison operands: " + n);
		}
		if (lNumeric) {
			long[] num = new long[1];
			// num is reused for both operands, so the left value is copied to lv before the right
			// call overwrites num[0]. A left ERROR or ESCAPE returns without evaluating the right
			// side.
			int status = value(n.left(), a0, a1, a2, binding, num);
			if (status == V_ERROR) {
				return PredicateStatus.ERROR;
			}
			if (status == V_ESCAPE) {
				return PredicateStatus.ESCAPE;
			}
			long lv = num[0];
			status = value(n.right(), a0, a1, a2, binding, num);
			if (status == V_ERROR) {
				return PredicateStatus.ERROR;
			}
			if (status == V_ESCAPE) {
				return PredicateStatus.ESCAPE;
			}
			int c = Long.compare(lv, num[0]);
			return n.op().test(c) ? PredicateStatus.TRUE : PredicateStatus.FALSE;
		}
		long a = idValue(n.left(), a0, a1, a2, binding);
		long b = idValue(n.right(), a0, a1, a2, binding);
		if (a == -1L || b == -1L) {
			return PredicateStatus.ERROR;
		}
		// Two ordered-integer ids are compared without decoding; any other ordering comparison
		// falls through and escapes.
		if (ValueIds.isOrderedInteger(a) && ValueIds.isOrderedInteger(b)) {
			int c = ValueIds.compareOrderedIntegers(a, b);
			return n.op().test(c) ? PredicateStatus.TRUE : PredicateStatus.FALSE;
		}
		// For EQ/NE, equal non-double ids decide equality, and distinct ids both IDENTITY_SAFE
		// decide inequality. Every other pair, including two doubles, escapes.
		FragmentCompareOp op = n.op();
		if ((op == FragmentCompareOp.EQ || op == FragmentCompareOp.NE)) {
			// Only ids that are statically identity-safe are decided; never fabricate a decision on doubles or other
			// physical ids (identity-safety boundary).
			if (a == b && !ValueIds.isDouble(a)) {
				return op == FragmentCompareOp.EQ ? PredicateStatus.TRUE : PredicateStatus.FALSE;
			}
			if (IdCapability.IDENTITY_SAFE.test(a) && IdCapability.IDENTITY_SAFE.test(b)) {
				return op == FragmentCompareOp.EQ ? PredicateStatus.FALSE : PredicateStatus.TRUE;
			}
		}
		return PredicateStatus.ESCAPE;
	}

	private static boolean isNumericValued(FragmentNode node) {
		// Only these two kinds go through value(); Argument and Constant are read as raw ids.
		return node instanceof FragmentNode.DecodeInline || node instanceof FragmentNode.Arithmetic;
	}

	/** Reads an id-valued node (argument or constant); other nodes are not id-valued. */
	private static long idValue(FragmentNode node, long a0, long a1, long a2, FragmentBinding binding) {
		// Argument's constructor restricts index to 0..2, so the default branch always means index
		// 2.
		if (node instanceof FragmentNode.Argument n) {
			return switch (n.index()) {
			case 0 -> a0;
			case 1 -> a1;
			default -> a2;
			};
		}
		if (node instanceof FragmentNode.Constant n) {
			// The slot is bounds-checked only by the array access here.
			return binding.constants[n.slot()];
		}
		throw new IllegalArgumentException("node is not id-valued: " + node);
	}

	/**
	 * Status codes returned by value(); the numeric result itself travels in out[0].
	 */
	private static final int V_OK = 0;
	private static final int V_ERROR = 1;
	private static final int V_ESCAPE = 2;

	/**
	 * Evaluates a numeric-valued node over one row. Arithmetic ops ({@link FragmentNode.Arithmetic}) combine the
	 * {@code decode_inline} leaves exactly, with overflow treated as {@code ESCAPE} rather than a wrong value, and
	 * division escaping unless it is exact over the integers; division by zero errors. Writes the result into
	 * {@code out[0]} and returns {@code V_OK}/{@code V_ERROR}/{@code V_ESCAPE}: a non-recognized operand escapes, an
	 * unbound one errors.
	 */
	private static int value(FragmentNode node, long a0, long a1, long a2, FragmentBinding binding, long[] out) {
		// An unbound id errors, and an id of the wrong inline kind escapes. Any kind other than
		// ORDERED_INTEGER is read as a date key.
		if (node instanceof FragmentNode.DecodeInline n) {
			long id = idValue(n.input(), a0, a1, a2, binding);
			if (id == -1L) {
				return V_ERROR;
			}
			if (n.kind() == FragmentNode.DecodeInline.InlineKind.ORDERED_INTEGER) {
				if (!ValueIds.isOrderedInteger(id)) {
					return V_ESCAPE;
				}
				out[0] = ValueIds.orderedIntegerValue(id);
			} else {
				if (!IdCapability.INLINE_DATE.test(id)) {
					return V_ESCAPE;
				}
				out[0] = KernelRuntime.datePackedKey(ValueIds.getValue(id));
			}
			return V_OK;
		}
		// Reached only for Arithmetic, because callers pass value() only nodes accepted by
		// isNumericValued.
		FragmentNode.Arithmetic n = (FragmentNode.Arithmetic) node;
		// Left before right, and the first non-OK status returns at once, so ERROR and ESCAPE from
		// the left side win.
		int status = value(n.left(), a0, a1, a2, binding, out);
		if (status != V_OK) {
			return status;
		}
		long lv = out[0];
		status = value(n.right(), a0, a1, a2, binding, out);
		if (status != V_OK) {
			return status;
		}
		long rv = out[0];
		try {
			switch (n.op()) {
			case ADD:
				out[0] = Math.addExact(lv, rv);
				break;
			case SUBTRACT:
				out[0] = Math.subtractExact(lv, rv);
				break;
			case MULTIPLY:
				out[0] = Math.multiplyExact(lv, rv);
				break;
			// Division runs for any op that is not ADD, SUBTRACT or MULTIPLY. Example: 6 / 3 gives
			// 2, while 7 / 2 escapes because 7 % 2 is 1.
			default: // DIVIDE — exact only over the integers
				if (rv == 0L) {
					return V_ERROR;
				}
				if (lv % rv != 0L) {
					return V_ESCAPE; // inexact numeric division widens
				}
				out[0] = lv / rv;
				break;
			}
		} catch (ArithmeticException overflow) {
			return V_ESCAPE; // widen to exact rather than yield a wrong value
		}
		return V_OK;
	}
}
