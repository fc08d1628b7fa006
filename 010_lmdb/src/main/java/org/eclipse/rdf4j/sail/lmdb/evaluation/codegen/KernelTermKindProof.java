/*
 * Builds immutable trees of term-kind checks on the arguments of a kernel result row, joined with
 * and, or and not, and compared by structure. Evaluating a tree takes a function that gives the
 * possible term-kind bits for each argument index. Each node turns those bits into a mask of
 * possible true, false and error outcomes by delegating to LmdbNativePageProof. A tree can also be
 * printed as a canonical key, or as Java source that rebuilds an equal proof through the public
 * factories.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.Objects;
import java.util.function.IntUnaryOperator;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativePageProof;

/**
 * Closed algebra of RDF term-kind evidence for an executable source-kernel result row.
 */
@Experimental
@InternalUseOnly
public final class KernelTermKindProof {
	/**
	 * Outcome bits returned by evaluate; a result can hold several of them, up to ALL_OUTCOMES (7)
	 * when nothing is known.
	 */
	public static final int TRUE_BIT = 1;
	public static final int FALSE_BIT = 2;
	public static final int ERROR_BIT = 4;
	public static final int ALL_OUTCOMES = TRUE_BIT | FALSE_BIT | ERROR_BIT;
	/**
	 * Six term-kind bits, 0 through 5; maskForId only ever sets one of bits 1 to 4 for a known
	 * kind.
	 */
	public static final int ALL_TERM_KINDS = 0x3f;
	private static final String JAVA_TYPE = KernelTermKindProof.class.getName();
	/**
	 * Root of the tree; wrapper equality and hashing depend on it alone.
	 */
	private final Node node;

	private KernelTermKindProof(Node node) {
		this.node = Objects.requireNonNull(node, "node");
	}

	public static KernelTermKindProof unknown() {
		return new KernelTermKindProof(UnknownNode.INSTANCE);
	}

	/**
	 * A negative index throws, and so does any bit outside 0x3f: 0x12 is accepted and 0x40 throws.
	 * Zero is accepted as an empty set.
	 */
	public static KernelTermKindProof forKind(int argIndex, int acceptedKinds) {
		if (argIndex < 0) {
			throw new IllegalArgumentException("argument index must be non-negative: " + argIndex);
		}
		if (acceptedKinds < 0 || (acceptedKinds & ~ALL_TERM_KINDS) != 0) {
			throw new IllegalArgumentException("unknown RDF term-kind bits: " + acceptedKinds);
		}
		return new KernelTermKindProof(new KindNode(argIndex, acceptedKinds));
	}

	public static KernelTermKindProof and(KernelTermKindProof left, KernelTermKindProof right) {
		return combine(left, right, true);
	}

	public static KernelTermKindProof or(KernelTermKindProof left, KernelTermKindProof right) {
		return combine(left, right, false);
	}

	public static KernelTermKindProof not(KernelTermKindProof input) {
		// Wraps the input's node directly, so not(not(p)) stays a two-level tree and is not equal
		// to p.
		return new KernelTermKindProof(new NotNode(Objects.requireNonNull(input, "input").node));
	}

	private static KernelTermKindProof combine(KernelTermKindProof left, KernelTermKindProof right,
			boolean conjunction) {
		Objects.requireNonNull(left, "left");
		Objects.requireNonNull(right, "right");
		return new KernelTermKindProof(new BinaryNode(left.node, right.node, conjunction));
	}

	/**
	 * possibleKindsByArg is called once per kind leaf with that leaf's argument index and must
	 * return a term-kind mask; the result is the outcome bits, such as 3 for true or false.
	 */
	public int evaluate(IntUnaryOperator possibleKindsByArg) {
		return node.evaluate(Objects.requireNonNull(possibleKindsByArg, "possibleKindsByArg")).bits();
	}

	/**
	 * Example: a kind of 2 yields 1 << 2 = 4, while a kind of 0 or 5 yields 0x3f.
	 */
	public static int maskForId(long id) {
		int kind = ValueIds.termKind(id);
		// kinds 1..4 are known exactly; anything else may be any term kind
		return kind >= 1 && kind <= 4
				? 1 << kind
				: ALL_TERM_KINDS;
	}

	/**
	 * A synthetic namespace ignores whatever kind the id carries and reports every term kind.
	 */
	public static int maskForId(long id, boolean syntheticNamespace) {
		return syntheticNamespace ? ALL_TERM_KINDS : maskForId(id);
	}

	/**
	 * Text form such as and(kind(0,0x6),not(unknown)); operand order is kept, so and(a,b) and
	 * and(b,a) give different keys and are unequal.
	 */
	public String canonicalKey() {
		return node.canonicalKey();
	}

	/**
	 * Java source that calls the public factories through the fully qualified class name and so
	 * rebuilds a proof equal to this one.
	 */
	public String javaExpression() {
		return node.javaExpression();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof KernelTermKindProof && node.equals(((KernelTermKindProof) obj).node);
	}

	@Override
	public int hashCode() {
		return node.hashCode();
	}

	@Override
	public String toString() {
		return canonicalKey();
	}

	/**
	 * Each node yields outcomes plus the two text forms; all four implementations are immutable.
	 */
	private interface Node {
		LmdbNativePageProof.OutcomeMask evaluate(IntUnaryOperator possibleKindsByArg);

		String canonicalKey();

		String javaExpression();
	}

	private enum UnknownNode implements Node {
		INSTANCE;

		@Override
		public LmdbNativePageProof.OutcomeMask evaluate(IntUnaryOperator possibleKindsByArg) {
			// With no evidence, true, false and error all stay possible whatever the argument
			// kinds are.
			return LmdbNativePageProof.OutcomeMask.ofBits(ALL_OUTCOMES);
		}

		@Override
		public String canonicalKey() {
			return "unknown";
		}

		@Override
		public String javaExpression() {
			return JAVA_TYPE + ".unknown()";
		}
	}

	private static final class KindNode implements Node {
		private final int argIndex;
		private final int acceptedKinds;

		private KindNode(int argIndex, int acceptedKinds) {
			this.argIndex = argIndex;
			this.acceptedKinds = acceptedKinds;
		}

		@Override
		public LmdbNativePageProof.OutcomeMask evaluate(IntUnaryOperator possibleKindsByArg) {
			// Looks up the possible kinds of this argument and lets termKindFilterOutcomes compare
			// them with the accepted set.
			return LmdbNativePageProof.termKindFilterOutcomes(possibleKindsByArg.applyAsInt(argIndex),
					acceptedKinds);
		}

		@Override
		public String canonicalKey() {
			return "kind(" + argIndex + ",0x" + Integer.toHexString(acceptedKinds) + ")";
		}

		@Override
		public String javaExpression() {
			return JAVA_TYPE + ".forKind(" + argIndex + ",0x" + Integer.toHexString(acceptedKinds) + ")";
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof KindNode
					&& argIndex == ((KindNode) obj).argIndex
					&& acceptedKinds == ((KindNode) obj).acceptedKinds;
		}

		@Override
		public int hashCode() {
			// Matches equals, which compares exactly these two fields.
			return 31 * argIndex + acceptedKinds;
		}
	}

	private static final class BinaryNode implements Node {
		private final Node left;
		private final Node right;
		private final boolean conjunction;

		private BinaryNode(Node left, Node right, boolean conjunction) {
			this.left = Objects.requireNonNull(left, "left");
			this.right = Objects.requireNonNull(right, "right");
			this.conjunction = conjunction;
		}

		@Override
		public LmdbNativePageProof.OutcomeMask evaluate(IntUnaryOperator possibleKindsByArg) {
			// Both operands are always evaluated, with no short-circuit, before their masks are
			// combined.
			LmdbNativePageProof.OutcomeMask leftOutcomes = left.evaluate(possibleKindsByArg);
			LmdbNativePageProof.OutcomeMask rightOutcomes = right.evaluate(possibleKindsByArg);
			return conjunction ? LmdbNativePageProof.and(leftOutcomes, rightOutcomes)
					: LmdbNativePageProof.or(leftOutcomes, rightOutcomes);
		}

		@Override
		public String canonicalKey() {
			return (conjunction ? "and(" : "or(") + left.canonicalKey() + ","
					+ right.canonicalKey() + ")";
		}

		@Override
		public String javaExpression() {
			String operation = conjunction ? "and" : "or";
			return JAVA_TYPE + "." + operation + "(" + left.javaExpression() + ","
					+ right.javaExpression() + ")";
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof BinaryNode)) {
				return false;
			}
			BinaryNode other = (BinaryNode) obj;
			return conjunction == other.conjunction && left.equals(other.left)
					&& right.equals(other.right);
		}

		@Override
		public int hashCode() {
			return Objects.hash(left, right, conjunction);
		}
	}

	private static final class NotNode implements Node {
		private final Node input;

		private NotNode(Node input) {
			this.input = Objects.requireNonNull(input, "input");
		}

		@Override
		public LmdbNativePageProof.OutcomeMask evaluate(IntUnaryOperator possibleKindsByArg) {
			return LmdbNativePageProof.not(input.evaluate(possibleKindsByArg));
		}

		@Override
		public String canonicalKey() {
			return "not(" + input.canonicalKey() + ")";
		}

		@Override
		public String javaExpression() {
			return JAVA_TYPE + ".not(" + input.javaExpression() + ")";
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof NotNode && input.equals(((NotNode) obj).input);
		}

		@Override
		public int hashCode() {
			return 31 * input.hashCode() + 1;
		}
	}
}
