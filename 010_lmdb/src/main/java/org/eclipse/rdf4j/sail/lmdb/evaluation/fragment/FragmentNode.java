package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Expression nodes of the fragment IR. Nodes reference positional run {@link Argument}s and bind-time
 * {@link Constant}s; there are no literal-comparison nodes.
 */
@Experimental
public sealed interface FragmentNode permits
		// references
		FragmentNode.Argument, FragmentNode.Constant,
		// guards (predicate)
		FragmentNode.IsBound, FragmentNode.TypeGuard,
		// inline-decode leaf (value)
		FragmentNode.DecodeInline,
		// comparison + boolean (predicate)
		FragmentNode.Compare, FragmentNode.SameTerm,
		FragmentNode.BooleanAnd, FragmentNode.BooleanOr, FragmentNode.BooleanNot,
		// arithmetic (numeric value), over decode_inline results
		FragmentNode.Arithmetic,
		// explicit off-core boundary
		FragmentNode.Escape {

	/** Positional run argument ({@code 0..2}); the concrete binding is chosen at the call site. */
	@Experimental
	record Argument(int index) implements FragmentNode {
		/**
		 * The range matches the three run arguments a0, a1 and a2 passed to the interpreter.
		 */
		public Argument {
			if (index < 0 || index > 2) {
				throw new IllegalArgumentException("fragment argument index out of range: " + index);
			}
		}
	}

	/** Slot in the binding's bind-time constants. */
	@Experimental
	record Constant(int slot) implements FragmentNode {
		/**
		 * No upper bound is checked here; the slot must be below the length of binding.constants
		 * at evaluation time.
		 */
		public Constant {
			if (slot < 0) {
				throw new IllegalArgumentException("negative constant slot: " + slot);
			}
		}
	}

	/** {@code is_bound(input)}. */
	@Experimental
	record IsBound(FragmentNode input) implements FragmentNode {
	}

	/** {@code is_type_guard(input, capability)}: tests the input id against an {@link IdCapability}. */
	@Experimental
	record TypeGuard(FragmentNode input, IdCapability capability) implements FragmentNode {
	}

	/**
	 * {@code decode_inline(input)}: decodes an inline id into an exact numeric value. {@link InlineKind} fixes how the
	 * id is interpreted.
	 */
	@Experimental
	record DecodeInline(FragmentNode input, InlineKind kind) implements FragmentNode {

		/**
		 * The interpreter treats any kind other than ORDERED_INTEGER as DATE_KEY.
		 */
		@Experimental
		public enum InlineKind {
			/**
			 * Ordered integer value, via {@code ValueIds.isOrderedInteger} (tag test) and
			 * {@code ValueIds.orderedIntegerValue} (value).
			 */
			ORDERED_INTEGER,
			/**
			 * Inline date reduced to the packed key {@code KernelRuntime.datePackedKey(ValueIds.getValue(input))}.
			 */
			DATE_KEY
		}
	}

	/** {@code lhs op rhs} over argument ids, constants or numeric-valued operands. */
	@Experimental
	record Compare(FragmentCompareOp op, FragmentNode left, FragmentNode right) implements FragmentNode {
	}

	/** {@code a same_term b}. */
	@Experimental
	record SameTerm(FragmentNode left, FragmentNode right) implements FragmentNode {
	}

	/** Conjunction; short-circuits and participates in escape composition. */
	@Experimental
	record BooleanAnd(FragmentNode left, FragmentNode right) implements FragmentNode {
	}

	/** Disjunction; same escape-composition role as {@link BooleanAnd}. */
	@Experimental
	record BooleanOr(FragmentNode left, FragmentNode right) implements FragmentNode {
	}

	/**
	 * Inverts TRUE and FALSE only; ERROR and ESCAPE pass through unchanged.
	 */
	@Experimental
	record BooleanNot(FragmentNode input) implements FragmentNode {
	}

	/**
	 * Exact-integer arithmetic over {@link DecodeInline} leaves: {@code +}/{@code -}/{@code *} compute exactly, with
	 * overflow escaping rather than producing a wrong value, and {@code /} escapes unless exact.
	 */
	@Experimental
	record Arithmetic(ArithmeticOp op, FragmentNode left, FragmentNode right) implements FragmentNode {

		/**
		 * The interpreter treats any op not listed before DIVIDE as division.
		 */
		@Experimental
		public enum ArithmeticOp {
			ADD, SUBTRACT, MULTIPLY, DIVIDE
		}
	}

	/** Explicit off-core boundary marker carrying its canonical escape site. */
	@Experimental
	record Escape(int canonicalSite) implements FragmentNode {
		/**
		 * Canonical escape sites are non-negative; the interpreter itself only returns ESCAPE and
		 * does not read the site.
		 */
		public Escape {
			if (canonicalSite < 0) {
				throw new IllegalArgumentException("negative canonical escape site: " + canonicalSite);
			}
		}
	}
}
