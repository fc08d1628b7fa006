package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToLongFunction;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentCompareOp;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentIR;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentNode;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentNode.Arithmetic.ArithmeticOp;

/**
 * Translates a pure typed-id boolean/comparison {@link ValueExpr} tree over at most three variables into a predicate
 * {@link FragmentIR}. Unbound variables become positional arguments in order of first occurrence, and every constant
 * is a committed dictionary id.
 * <p>
 * Scope: boolean connectives ({@code And} / {@code Or} / {@code Not} / {@code Bound} / {@code SameTerm}) and compares
 * over {@link Var} / {@link ValueConstant} operands. Compares without arithmetic compare raw dictionary ids; compares
 * involving a {@link MathExpr} ({@code + - * /}) decode their operands as ordered integers. For any other shape
 * {@link #translatePredicate} returns {@code null}.
 */
@Experimental
final class LmdbNativeFragmentTranslator {

	/**
	 * Process-wide counters that only ever increase, once per translatePredicate call.
	 */
	static final AtomicLong TRANSLATED = new AtomicLong();
	static final AtomicLong DECLINED = new AtomicLong();

	private LmdbNativeFragmentTranslator() {
	}

	/**
	 * Canonical predicate shape. Argument names are listed in positional order as discovered while walking
	 * left-to-right; {@code constants} holds the ids referenced by the tree's constant nodes.
	 */
	static final class Translation {
		final FragmentIR ir;
		final List<String> argumentNames;
		final long[] constants;

		Translation(FragmentIR ir, List<String> argumentNames, long[] constants) {
			this.ir = ir;
			this.argumentNames = argumentNames;
			this.constants = constants;
		}
	}

	/**
	 * Translates {@code expr} into a predicate {@link Translation}, where {@code idOf} resolves a constant
	 * {@link Value} to its committed id (-1 if not a committed id, which declines the translation). Returns
	 * {@code null} when the tree is outside the pure typed-id subset.
	 */
	static Translation translatePredicate(ValueExpr expr, ToLongFunction<Value> idOf) {
		// A fresh builder per call keeps the argument and constant numbering local to one
		// translation.
		final Builder builder = new Builder(idOf);
		final FragmentNode root = builder.truth(expr);
		if (root == null) {
			DECLINED.incrementAndGet();
			return null;
		}
		final long[] constants = new long[builder.constants.size()];
		for (int i = 0; i < constants.length; i++) {
			constants[i] = builder.constants.get(i);
		}
		TRANSLATED.incrementAndGet();
		// The argument list is the builder's own list. Index i in it names Argument(i) in the
		// tree.
		return new Translation(FragmentIR.predicate(root), builder.arguments, constants);
	}

	private static final class Builder {
		final List<String> arguments = new ArrayList<>(3);
		final List<Long> constants = new ArrayList<>(4);
		final ToLongFunction<Value> idOf;

		Builder(ToLongFunction<Value> idOf) {
			this.idOf = idOf;
		}

		/** A boolean-producing fragment node, or {@code null} if the tree is out of scope. */
		FragmentNode truth(ValueExpr expr) {
			if (expr instanceof And) {
				final And and = (And) expr;
				final FragmentNode l = truth(and.getLeftArg());
				// The right side is translated only when the left succeeded. A null on either side
				// declines the whole And, and likewise for Or and SameTerm.
				final FragmentNode r = l == null ? null : truth(and.getRightArg());
				return r == null ? null : new FragmentNode.BooleanAnd(l, r);
			}
			if (expr instanceof Or) {
				final Or o = (Or) expr;
				final FragmentNode l = truth(o.getLeftArg());
				final FragmentNode r = l == null ? null : truth(o.getRightArg());
				return r == null ? null : new FragmentNode.BooleanOr(l, r);
			}
			if (expr instanceof Not) {
				final FragmentNode input = truth(((Not) expr).getArg());
				return input == null ? null : new FragmentNode.BooleanNot(input);
			}
			if (expr instanceof Bound) {
				final FragmentNode v = idOperand(((Bound) expr).getArg());
				return v == null ? null : new FragmentNode.IsBound(v);
			}
			if (expr instanceof SameTerm) {
				final SameTerm st = (SameTerm) expr;
				final FragmentNode l = idOperand(st.getLeftArg());
				final FragmentNode r = l == null ? null : idOperand(st.getRightArg());
				return r == null ? null : new FragmentNode.SameTerm(l, r);
			}
			if (expr instanceof Compare) {
				final Compare c = (Compare) expr;
				final FragmentNode l;
				final FragmentNode r;
				// If either side is arithmetic, both sides are decoded as ordered integers so they
				// compare as numbers. For example, ?a + 1 < ?b becomes LT(ADD(decode(arg0),
				// decode(const0)), decode(arg1)).
				final boolean numeric = c.getLeftArg() instanceof MathExpr
						|| c.getRightArg() instanceof MathExpr;
				l = numeric ? numericOperand(c.getLeftArg()) : idOperand(c.getLeftArg());
				r = l == null ? null : (numeric ? numericOperand(c.getRightArg()) : idOperand(c.getRightArg()));
				return r == null ? null
						: new FragmentNode.Compare(compareOp(c.getOperator()), l, r);
			}
			return null;
		}

		/** An exact dictionary-id operand, or {@code null} if it is not a variable or constant. */
		private FragmentNode idOperand(ValueExpr expr) {
			if (expr instanceof Var) {
				final Var v = (Var) expr;
				// A variable without a value becomes a positional argument. A variable that
				// carries a value is folded to a constant id.
				if (!v.hasValue()) {
					return argument(v.getName());
				}
				return constant(v.getValue());
			}
			if (expr instanceof ValueConstant) {
				return constant(((ValueConstant) expr).getValue());
			}
			return null;
		}

		/**
		 * Reached only from numericOperand for MathExpr inputs. Non-math expressions fall back to
		 * a raw id operand.
		 */
		private FragmentNode valueOperand(ValueExpr expr) {
			if (expr instanceof MathExpr) {
				final MathExpr math = (MathExpr) expr;
				final ArithmeticOp op = arithmeticOp(math.getOperator());
				// A math operator with no ArithmeticOp mapping declines the translation.
				if (op == null) {
					return null;
				}
				final FragmentNode l = numericOperand(math.getLeftArg());
				final FragmentNode r = l == null ? null : numericOperand(math.getRightArg());
				return r == null ? null : new FragmentNode.Arithmetic(op, l, r);
			}
			return idOperand(expr);
		}

		private FragmentNode numericOperand(ValueExpr expr) {
			if (expr instanceof MathExpr) {
				return valueOperand(expr);
			}
			// Leaves under arithmetic are decoded so that the operations act on integer values,
			// not on dictionary ids.
			final FragmentNode id = idOperand(expr);
			return id == null ? null
					: new FragmentNode.DecodeInline(id, FragmentNode.DecodeInline.InlineKind.ORDERED_INTEGER);
		}

		private FragmentNode argument(String name) {
			// A repeated name reuses its index. For example, ?x > ?y && ?x != ?z gives x=0, y=1,
			// z=2. A fourth distinct name declines the translation.
			int index = arguments.indexOf(name);
			if (index < 0) {
				if (arguments.size() == 3) {
					return null;
				}
				index = arguments.size();
				arguments.add(name);
			}
			return new FragmentNode.Argument(index);
		}

		private FragmentNode constant(Value value) {
			// Constants are not deduplicated, so a value used twice occupies two slots.
			final long id = idOf.applyAsLong(value);
			// A value without a committed id cannot be folded to a typed-id constant.
			if (id == -1) {
				return null;
			}
			constants.add(id);
			return new FragmentNode.Constant(constants.size() - 1);
		}

		private static FragmentCompareOp compareOp(Compare.CompareOp op) {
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

		private static ArithmeticOp arithmeticOp(MathExpr.MathOp op) {
			switch (op) {
			case PLUS:
				return ArithmeticOp.ADD;
			case MINUS:
				return ArithmeticOp.SUBTRACT;
			case MULTIPLY:
				return ArithmeticOp.MULTIPLY;
			case DIVIDE:
				return ArithmeticOp.DIVIDE;
			default:
				return null;
			}
		}
	}
}
