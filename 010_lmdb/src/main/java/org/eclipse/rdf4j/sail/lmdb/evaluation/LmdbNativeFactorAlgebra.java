/*
 * Evaluates slot plans as factorized cursors, whose rows each carry a FactorEnvironment and a bag
 * multiplicity, and falls back to scalar row cursors for plans with no factorized form. open
 * dispatches recursively on the plan type: joins, optional joins, unions and extensions get their
 * own cursors (Joined, Union, Extended). Ordered evaluation goes through openOrdered and Ordered,
 * which switch on the shared RowState's encounterOrderRequired flag and restore it afterwards, and
 * logical turns weighted rows back into repeated plain rows. All cursors share one RowState and
 * use its mark/rollback to undo bindings made for a row before moving on. On failure a cursor
 * closes itself, and close errors are attached as suppressed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;

/**
 * Factorized evaluation of slot plans: joins, unions, extensions and filters that keep factor environments where
 * possible and fall back to row-based cursors otherwise.
 */
final class LmdbNativeFactorAlgebra {
	private LmdbNativeFactorAlgebra() {
	}

	/**
	 * Factorized algebra is on only when both the packed ftree and the factor rows are enabled and
	 * the system property is not exactly "false"; an absent property or any other value keeps it
	 * on.
	 */
	static boolean enabled() {
		return LmdbNativePackedFtree.enabled() && LmdbNativeFactorRows.enabled() && !"false".equals(
				System.getProperty("rdf4j.lmdb.packedFtree.algebra.enabled"));
	}

	/**
	 * Returns true when the tree reaches a union, ordered union, extension or left join. It looks
	 * through aliases, filters, entry compatibility and distinct wrappers, and for minus, drain
	 * guards, joins and multi-joins any one child is enough. Patterns and all other plans give
	 * false.
	 */
	static boolean candidate(SlotPlan plan) {
		if (!enabled() || plan == null) {
			return false;
		}
		// Judges the alias by its original plan, while open evaluates alias.select(row) instead.
		if (plan instanceof NativeAliasJoinPlan alias) {
			return candidate(alias.original);
		}
		if (plan instanceof UnionPlan || plan instanceof ExtensionPlan || plan instanceof LeftJoinPlan) {
			return true;
		}
		if (plan instanceof FilterPlan filter) {
			return candidate(filter.arg);
		}
		if (plan instanceof EntryBindingCompatibilityPlan entry) {
			return candidate(entry.arg);
		}
		if (plan instanceof RowDistinctPlan distinct) {
			return candidate(distinct.arg);
		}
		if (plan instanceof OrderedUnionPlan) {
			return true;
		}
		if (plan instanceof MinusPlan minus) {
			return candidate(minus.left) || candidate(minus.right);
		}
		if (plan instanceof DrainGuardPlan guard) {
			return candidate(guard.delegate) || candidate(guard.drained);
		}
		if (plan instanceof JoinPlan join) {
			return candidate(join.left) || candidate(join.right);
		}
		if (plan instanceof MultiJoinPlan multiJoin) {
			for (SlotPlan child : multiJoin.children) {
				if (candidate(child)) {
					return true;
				}
			}
		}
		return false;
	}

	// Returns null when factorization is disabled, encounter order is required or the plan needs physical cells
	static LmdbNativeFactorCursor tryOpen(SlotPlan plan, RowState row) throws IOException {
		if (!enabled() || row.encounterOrderRequired || SlotPlan.requiresPhysicalCells(plan)) {
			return null;
		}
		return open(plan, row);
	}

	/**
	 * Open a factorized cursor for {@code plan}, or {@code null} if the plan requires physical cells. Operators without
	 * a factorized implementation are wrapped as scalar row cursors.
	 */
	static LmdbNativeFactorCursor open(SlotPlan plan, RowState row) throws IOException {
		// Checked before dispatch, so every recursive call, including those made for union
		// branches and right join sides, yields null for such plans.
		if (SlotPlan.requiresPhysicalCells(plan)) {
			return null;
		}
		if (plan instanceof NativeAliasJoinPlan alias) {
			return open(alias.select(row), row);
		}
		if (plan instanceof UnionPlan union) {
			return new Union(union, row);
		}
		if (plan instanceof OrderedUnionPlan) {
			// The ordered union is evaluated row by row with encounter order enforced for its whole subtree.
			boolean previous = row.encounterOrderRequired;
			// The flag is raised only while the subtree opens and is restored in finally; the
			// Ordered wrapper raises it again around each later next and close.
			row.encounterOrderRequired = true;
			try {
				return LmdbNativeFactorRows.scalar(new Ordered(plan.open(row), row), row.slots.length);
			} finally {
				row.encounterOrderRequired = previous;
			}
		}
		if (plan instanceof ExtensionPlan extension) {
			return extension(extension, row);
		}
		if (plan instanceof LeftJoinPlan optional) {
			// Without lexical problem or shared slots the optional join runs as a factorized join; otherwise the
			// compatibility check runs over logical rows produced through factorized boundaries.
			if (optional.lexicalProblemSlots == null && optional.lexicalSharedSlots == null) {
				return join(optional.left, optional.right, row, true);
			}
			// Each side is wrapped in a Boundary, so the lexical left-join cursors consume logical
			// rows taken from factorized evaluation of that side.
			SlotPlan left = new Boundary(optional.left);
			SlotPlan right = new Boundary(optional.right);
			RowCursor cursor = optional.lexicalProblemSlots != null
					? new LexicalFrameLeftJoinCursor(left, right, optional.lexicalProblemSlots, row)
					: new LexicalLeftJoinCursor(left, right, optional.lexicalSharedSlots, row);
			return LmdbNativeFactorRows.scalar(cursor, row.slots.length);
		}
		if (plan instanceof JoinPlan join) {
			return join(join.left, join.right, row, false);
		}
		if (plan instanceof FilterPlan filter) {
			// A negative mask sends the filter down the row path: the argument opens in encounter
			// order, is expanded to logical rows, is filtered row by row and is wrapped back as
			// scalar. Otherwise restrict applies the filter to the factorized input with the mask.
			if (filter.filterMask < 0L) {
				return LmdbNativeFactorRows.scalar(new FilterCursor(logical(openOrdered(filter.arg, row), row),
						filter.filter, row), row.slots.length);
			}
			LmdbNativeFactorCursor input = open(filter.arg, row);
			// The input is already open, so a failure inside restrict must close it here, keeping
			// the original exception and adding any close error as suppressed.
			try {
				return LmdbNativeFactorRows.restrict(input, filter.filter, row, filter.filterMask);
			} catch (RuntimeException | Error failure) {
				closeSuppressing(input, failure);
				throw failure;
			}
		}
		if (plan instanceof MultiJoinPlan multi) {
			// Try the packed leaf first; otherwise rebuild the derived order as a chain of joins and filters.
			LmdbNativeFactorCursor packed = LmdbNativePackedFtree.openLeaf(multi, row);
			if (packed != null) {
				return packed;
			}
			// With no children there is no order to derive, so the plan opens as plain rows.
			if (multi.children.length == 0) {
				return LmdbNativeFactorRows.scalar(multi.open(row), row.slots.length);
			}
			MultiJoinPlan.OrderedPlan ordered = multi.derivedPlan(row);
			SlotPlan chain = null;
			// Each filter is attached right after the join that reaches its depth. Example: order
			// [A, B, C] with one filter at depth 1 gives Join(Filter(Join(A, B), f), C).
			for (int depth = 0; depth < ordered.order.length; depth++) {
				chain = chain == null ? ordered.order[depth] : new JoinPlan(chain, ordered.order[depth]);
				for (int f = 0; f < multi.filters.length; f++) {
					if (ordered.filterDepth[f] == depth) {
						chain = new FilterPlan(chain, multi.filters[f].filter, multi.filters[f].mask);
					}
				}
			}
			return open(chain, row);
		}
		if (plan instanceof PatternPlan pattern) {
			// A single pattern is offered to the packed leaf as a one-child multi-join with no
			// filters.
			LmdbNativeFactorCursor packed = LmdbNativePackedFtree.openLeaf(new MultiJoinPlan(
					new SlotPlan[] { pattern }, new MaskedFilter[0]), row);
			return packed != null ? packed : LmdbNativeFactorRows.scalar(pattern.open(row), row.slots.length);
		}
		// Any other plan may supply its own factorized cursor; null means it has none, and its row
		// cursor is wrapped instead.
		LmdbNativeFactorCursor grouped = plan.openFactors(row);
		return grouped != null ? grouped : LmdbNativeFactorRows.scalar(plan.open(row), row.slots.length);
	}

	private static LmdbNativeFactorCursor extension(ExtensionPlan plan, RowState row) throws IOException {
		NativeExecutionPhaseEvent.activateInput("expressions", row.cancellation);
		long reads = 0L;
		for (CopyBinding copy : plan.copies) {
			// A single copy that is not replay safe forces the whole extension onto the ordered,
			// logical row path.
			if (!copy.encounterOrderReplaySafe) {
				return LmdbNativeFactorRows.scalar(new ExtensionCursor(logical(openOrdered(plan.arg,
						row), row), plan.copies, row), row.slots.length);
			}
			// Collects every slot the copies read plus each target slot. Example: a copy reading
			// slots 0 and 2 into slot 5 adds the bits 0b100101.
			reads |= copy.requiredMask() | (1L << copy.targetSlot);
		}
		// The input opens only after every copy has been checked, so the early return above never
		// leaves a factorized input open.
		LmdbNativeFactorCursor input = open(plan.arg, row);
		try {
			return new Extended(LmdbNativeFactorRows.expand(input, row, reads), plan.copies, row);
		} catch (RuntimeException | Error failure) {
			closeSuppressing(input, failure);
			throw failure;
		}
	}

	private static LmdbNativeFactorCursor join(SlotPlan leftPlan, SlotPlan rightPlan, RowState row, boolean optional)
			throws IOException {
		// If the right plan cannot be replayed in encounter order, the left side is evaluated
		// ordered as logical rows of weight 1, so the right side is opened once per logical left
		// row.
		boolean replaySafe = SlotPlan.encounterOrderReplaySafe(rightPlan);
		LmdbNativeFactorCursor left = replaySafe
				? open(leftPlan, row)
				: LmdbNativeFactorRows.scalar(logical(openOrdered(leftPlan, row), row), row.slots.length);
		try {
			// Expand the left side to every slot the right plan reads or produces.
			long demand = LmdbNativeAggregateCompiler.memoReadMask(rightPlan) | rightPlan.producedMask();
			return new Joined(LmdbNativeFactorRows.expand(left, row, demand), rightPlan, row, optional);
		} catch (RuntimeException | Error failure) {
			closeSuppressing(left, failure);
			throw failure;
		}
	}

	/**
	 * Adapts a factorized subtree to a row-producing SlotPlan: it opens the delegate through the
	 * algebra, converts it to rows and expands multiplicities into repeated rows.
	 */
	private record Boundary(SlotPlan delegate) implements SlotPlan {
		@Override
		public RowCursor open(RowState row) throws IOException {
			return logical(LmdbNativeFactorRows.asRows(LmdbNativeFactorAlgebra.open(delegate, row), row), row);
		}

		@Override
		public long producedMask() {
			return delegate.producedMask();
		}
	}

	static RowCursor openOrdered(SlotPlan plan, RowState row) throws IOException {
		boolean previous = row.encounterOrderRequired;
		row.encounterOrderRequired = true;
		try {
			return new Ordered(LmdbNativeFactorRows.asRows(open(plan, row), row), row);
		} finally {
			row.encounterOrderRequired = previous;
		}
	}

	/**
	 * Runs every next and close of the wrapped cursor with encounter order required, restoring the
	 * caller's flag afterwards. The closed flag makes close idempotent and makes next return false
	 * after close.
	 */
	private static final class Ordered implements FactorizedRowCursor {
		final RowCursor input;
		final RowState row;
		boolean closed;

		Ordered(RowCursor input, RowState row) {
			this.input = input;
			this.row = row;
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			boolean previous = row.encounterOrderRequired;
			row.encounterOrderRequired = true;
			try {
				return input.next();
			} finally {
				row.encounterOrderRequired = previous;
			}
		}

		@Override
		public long multiplicity() {
			return input instanceof FactorizedRowCursor weighted ? weighted.multiplicity() : 1L;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			boolean previous = row.encounterOrderRequired;
			row.encounterOrderRequired = true;
			try {
				input.close();
			} finally {
				row.encounterOrderRequired = previous;
			}
		}
	}

	/**
	 * Expand a row cursor into logical rows: a factorized row with multiplicity n is reported n times, any other row
	 * once.
	 */
	static RowCursor logical(RowCursor input, RowState row) {
		// The cursor keeps a count of pending repeats of the current input row and checks
		// cancellation on every call. Example: weight 3 returns true, sets the count to 2, and
		// then returns true twice more without advancing the input. A non-positive weight is
		// rejected.
		return new RowCursor() {
			long repeat;
			boolean closed;
			int tick;

			@Override
			public boolean next() throws IOException {
				if (closed) {
					return false;
				}
				try {
					if (LmdbNativeFactorRows.cancelled(row, ++tick)) {
						close();
						return false;
					}
					if (repeat > 0L) {
						repeat--;
						return true;
					}
					if (!input.next()) {
						close();
						return false;
					}
					long weight = input instanceof FactorizedRowCursor weighted ? weighted.multiplicity() : 1L;
					if (weight <= 0L) {
						throw new IllegalStateException("invalid logical bag weight");
					}
					repeat = weight - 1L;
					return true;
				} catch (IOException | RuntimeException | Error failure) {
					// Any failure closes this cursor, and with it the input, before it is
					// rethrown.
					KernelRuntime.closeCursor(this, failure);
					throw failure;
				}
			}

			@Override
			public void close() {
				if (!closed) {
					closed = true;
					input.close();
				}
			}
		};
	}

	/**
	 * A row has no solutions when its multiplicity is not positive or when any group leader's
	 * factor count is zero. The loop visits the leader bits lowest first, clearing each with rest
	 * & (rest - 1): for example, mask 0b1010 checks groups 1 and then 3.
	 */
	static boolean hasSolutions(LmdbNativeFactorCursor input) {
		if (input.multiplicity() <= 0L) {
			return false;
		}
		FactorEnvironment factors = input.factors();
		for (long rest = factors.groupLeaders(); rest != 0L; rest &= rest - 1L) {
			if (factors.count(Long.numberOfTrailingZeros(rest)) == 0L) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Catches everything thrown by close, so the original failure is the one that propagates.
	 * Skipping the same object avoids addSuppressed, which throws when asked to suppress an
	 * exception into itself.
	 */
	static void closeSuppressing(AutoCloseable resource, Throwable original) {
		try {
			resource.close();
		} catch (Throwable closing) {
			if (closing != original) {
				original.addSuppressed(closing);
			}
		}
	}

	/**
	 * Streams the left branch and then the right one. The mark is taken at construction and rolled
	 * back when each branch ends and on close, so bindings from the left branch never reach the
	 * right. Rows without solutions are skipped, and multiplicity and factors read the current
	 * branch, so they are valid only after next returned true.
	 */
	private static final class Union implements LmdbNativeFactorCursor {
		final UnionPlan plan;
		final RowState row;
		final int mark;
		LmdbNativeFactorCursor current;
		int branch;
		boolean closed;
		int tick;

		Union(UnionPlan plan, RowState row) {
			this.plan = plan;
			this.row = row;
			this.mark = row.mark();
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			try {
				// branch and current are fields, so a later call resumes inside the branch that
				// produced the last row.
				for (; branch < 2; branch++) {
					if (LmdbNativeFactorRows.cancelled(row, ++tick)) {
						close();
						return false;
					}
					if (current == null) {
						current = LmdbNativeFactorAlgebra.open(branch == 0 ? plan.left : plan.right, row);
					}
					while (true) {
						if (!current.next()) {
							LmdbNativeFactorCursor finished = current;
							current = null;
							finished.close();
							row.rollback(mark);
							break;
						}
						if (hasSolutions(current)) {
							return true;
						}
						if (LmdbNativeFactorRows.cancelled(row, ++tick)) {
							close();
							return false;
						}
					}
				}
				close();
				return false;
			} catch (IOException | RuntimeException | Error failure) {
				closeSuppressing(this, failure);
				throw failure;
			}
		}

		@Override
		public long multiplicity() {
			return current.multiplicity();
		}

		@Override
		public FactorEnvironment factors() {
			return current.factors();
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			try {
				if (current != null) {
					current.close();
				}
			} finally {
				current = null;
				row.rollback(mark);
			}
		}
	}

	/**
	 * For each input row that has solutions, marks the RowState and binds the copies with the
	 * input as expression producer. A row whose copies fail to bind is rolled back and skipped. A
	 * returned row's bindings stay in place until release runs at the start of the next call or on
	 * close.
	 */
	private static final class Extended implements LmdbNativeFactorCursor {
		final LmdbNativeFactorCursor input;
		final CopyBinding[] copies;
		final RowState row;
		int mark = -1;
		int tick;
		boolean closed;

		Extended(LmdbNativeFactorCursor input, CopyBinding[] copies, RowState row) {
			this.input = input;
			this.copies = copies;
			this.row = row;
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			try {
				release();
				while (input.next()) {
					if (LmdbNativeFactorRows.cancelled(row, ++tick)) {
						close();
						return false;
					}
					if (!LmdbNativeFactorAlgebra.hasSolutions(input)) {
						continue;
					}
					mark = row.mark();
					RowCursor previous = row.expressionProducer;
					row.expressionProducer = LmdbNativeFactorRows.expressionProducer(input);
					try {
						if (ExtensionCursor.bindCopies(copies, row)) {
							return true;
						}
					} finally {
						// The caller's producer is restored even when bindCopies throws.
						row.expressionProducer = previous;
					}
					release();
				}
				close();
				return false;
			} catch (IOException | RuntimeException | Error failure) {
				LmdbNativeFactorAlgebra.closeSuppressing(this, failure);
				throw failure;
			}
		}

		private void release() {
			if (mark >= 0) {
				row.rollback(mark);
				mark = -1;
			}
		}

		@Override
		public long multiplicity() {
			return input.multiplicity();
		}

		@Override
		public FactorEnvironment factors() {
			return input.factors();
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					release();
				} finally {
					input.close();
				}
			}
		}
	}

	/**
	 * Nested-loop join. For each left row that has solutions it marks the RowState and opens the
	 * right plan, then merges both environments into the reused result. The weight is the left
	 * weight times the right multiplicity (3 and 4 give 12), and multiplyExact throws on overflow.
	 * In optional mode, a left row with no right match is emitted alone with its own weight.
	 */
	private static final class Joined implements LmdbNativeFactorCursor {
		final LmdbNativeFactorCursor left;
		final SlotPlan rightPlan;
		final RowState row;
		final boolean optional;
		final FactorEnvironment result;
		LmdbNativeFactorCursor right;
		long leftWeight;
		long weight;
		int rightMark = -1;
		int tick;
		boolean matched;
		boolean closed;

		Joined(LmdbNativeFactorCursor left, SlotPlan rightPlan, RowState row, boolean optional) {
			this.left = left;
			this.rightPlan = rightPlan;
			this.row = row;
			this.optional = optional;
			this.result = new FactorEnvironment(row.slots.length);
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			try {
				while (true) {
					if (LmdbNativeFactorRows.cancelled(row, ++tick)) {
						close();
						return false;
					}
					// result is reused, so factors returned by an earlier row are valid only until
					// the next call.
					result.clear();
					if (right != null) {
						if (right.next()) {
							if (!hasSolutions(right)) {
								continue;
							}
							result.append(left.factors(), -1L);
							result.append(right.factors(), -1L);
							weight = Math.multiplyExact(leftWeight, right.multiplicity());
							matched = true;
							return true;
						}
						// Closing the right cursor also rolls back to rightMark, undoing bindings
						// made while the right side was evaluated for this left row.
						closeRight();
						if (optional && !matched) {
							result.append(left.factors(), -1L);
							weight = leftWeight;
							return true;
						}
					}
					if (!left.next()) {
						close();
						return false;
					}
					if (!hasSolutions(left)) {
						continue;
					}
					leftWeight = left.multiplicity();
					matched = false;
					rightMark = row.mark();
					right = LmdbNativeFactorAlgebra.open(rightPlan, row);
				}
			} catch (IOException | RuntimeException | Error failure) {
				closeSuppressing(this, failure);
				throw failure;
			}
		}

		/**
		 * right is cleared before closing, so a repeated call or a failing close never closes it
		 * twice, and the rollback runs even if the close throws.
		 */
		private void closeRight() {
			LmdbNativeFactorCursor closing = right;
			right = null;
			try {
				if (closing != null) {
					closing.close();
				}
			} finally {
				if (rightMark >= 0) {
					row.rollback(rightMark);
					rightMark = -1;
				}
			}
		}

		@Override
		public long multiplicity() {
			return weight;
		}

		@Override
		public FactorEnvironment factors() {
			return result;
		}

		/**
		 * If closing the right side fails, the left cursor is still closed, and its close error is
		 * added as suppressed.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			result.clear();
			try {
				closeRight();
			} catch (RuntimeException | Error failure) {
				closeSuppressing(left, failure);
				throw failure;
			}
			left.close();
		}
	}
}
