/*
 * Turns a tree of slot plans into native factor cursors, where each step yields a group of factor
 * assignments with a multiplicity instead of one row. open() dispatches on the plan type: unions,
 * joins, extensions and multi-joins get native combinators, while ordered unions, lexical left
 * joins, non-replay-safe extensions and filters without a grouped read mask are wrapped as scalar
 * row cursors. All cursors share one RowState: combinators take a row mark before binding and roll
 * back to it when they advance or close. encounterOrderRequired is set around ordered work and
 * always restored. When a wrapper cannot be built, the input that was already opened is closed,
 * and any close failure is attached to the original error as suppressed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;

/**
 * Composes native factor cursors over slot plans.
 *
 * <p>
 * Each cursor exposes {@code next()}, {@code multiplicity()}, {@code factors()} and {@code close()}. Where encounter
 * order must be preserved or physical cells are required, the composition falls back to scalar row cursors.
 */
final class LmdbNativeFactorAlgebra {

	private LmdbNativeFactorAlgebra() {
	}

	/**
	 * Any property value other than the literal "false", including none at all, leaves the algebra
	 * on as long as both native layers are enabled.
	 */
	static boolean enabled() {
		return LmdbNativePackedFtree.enabled() && LmdbNativeFactorRows.enabled()
				&& !"false".equals(System.getProperty("rdf4j.lmdb.packedFtree.algebra.enabled"));
	}

	/**
	 * Whether structural native composition can reduce duplicated retraversal below this plan. This is not an
	 * eligibility gate: open() still tries any plan that is reached.
	 */
	static boolean candidate(SlotPlan plan) {
		if (!enabled() || plan == null) {
			return false;
		}
		// Wrappers that forward to a single child are candidates only if that child is; binary and
		// n-ary plans are candidates if any child is, and every other plan type is not.
		if (plan instanceof NativeAliasJoinPlan alias) {
			return candidate(alias.original);
		}
		if (plan instanceof UnionPlan || plan instanceof ExtensionPlan || plan instanceof LeftJoinPlan) {
			// These use native combinators/expansion even when both children are scalar leaves.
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
		if (plan instanceof MultiJoinPlan join) {
			for (SlotPlan child : join.children) {
				if (candidate(child)) {
					return true;
				}
			}
		}
		return false;
	}

	static LmdbNativeFactorCursor tryOpen(SlotPlan plan, RowState row) throws IOException {
		// A null result tells the caller to stay on the row path. This happens when the algebra is
		// off, when the caller needs encounter order, or when the plan needs physical cells.
		return enabled() && !row.encounterOrderRequired && !SlotPlan.requiresPhysicalCells(plan) ? open(plan, row)
				: null;
	}

	static LmdbNativeFactorCursor open(SlotPlan plan, RowState row) throws IOException {
		// Callers of open() must be ready for null, because plans that need physical cells are
		// refused here too.
		if (SlotPlan.requiresPhysicalCells(plan)) {
			return null;
		}
		if (plan instanceof NativeAliasJoinPlan alias) {
			// The alias chooses its concrete plan from the current row state, and that plan is
			// opened in its place.
			return open(alias.select(row), row);
		}
		if (plan instanceof UnionPlan union) {
			return new Union(union, row);
		}
		if (plan instanceof OrderedUnionPlan) {
			// The ordered union's row cursor is opened with the flag set, and the Ordered wrapper
			// keeps it set on each later call; the previous value comes back even if opening
			// throws.
			boolean previous = row.encounterOrderRequired;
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
			// When lexical slots exist, both sides are bridged back to rows through Boundary and
			// joined by a lexical cursor. Problem slots take precedence over shared slots.
			if (optional.lexicalProblemSlots != null || optional.lexicalSharedSlots != null) {
				SlotPlan left = new Boundary(optional.left);
				SlotPlan right = new Boundary(optional.right);
				RowCursor cursor = optional.lexicalProblemSlots != null
						? new LexicalFrameLeftJoinCursor(left, right, optional.lexicalProblemSlots, row)
						: new LexicalLeftJoinCursor(left, right, optional.lexicalSharedSlots, row);
				return LmdbNativeFactorRows.scalar(cursor, row.slots.length);
			}
			return join(optional.left, optional.right, row, true);
		}
		if (plan instanceof JoinPlan join) {
			return join(join.left, join.right, row, false);
		}
		if (plan instanceof FilterPlan filter) {
			long reads = filter.groupedReadMask();
			// A negative read mask means the filter cannot be checked per group, so it runs row by
			// row over the ordered input after multiplicities have been expanded.
			if (reads < 0L) {
				return LmdbNativeFactorRows
						.scalar(new FilterCursor(logical(openOrdered(filter.arg, row), row), filter.filter, row),
								row.slots.length);
			}
			LmdbNativeFactorCursor input = open(filter.arg, row);
			try {
				return LmdbNativeFactorRows.restrict(input, filter.filter, row, reads);
			} catch (RuntimeException | Error failure) {
				closeSuppressing(input, failure);
				throw failure;
			}
		}
		if (plan instanceof MultiJoinPlan multi) {
			// The packed tree is tried first; null means it cannot serve this multi-join.
			LmdbNativeFactorCursor packed = LmdbNativePackedFtree.openLeaf(multi, row);
			if (packed != null) {
				return packed;
			}
			if (multi.children.length == 0) {
				// No children: the plan's own row cursor is wrapped as a scalar relation.
				return LmdbNativeFactorRows.scalar(multi.open(row), row.slots.length);
			}
			// A left-deep chain is built in the derived order, and each filter is placed right
			// after the depth it is assigned to. Example: order [A,B,C] with filterDepth [1] gives
			// Join(Filter(Join(A,B)), C).
			MultiJoinPlan.OrderedPlan ordered = multi.derivedPlan(row);
			SlotPlan chain = null;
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
			// A lone pattern is wrapped as a one-child multi-join so it can use the packed leaf.
			LmdbNativeFactorCursor packed = LmdbNativePackedFtree.openLeaf(
					new MultiJoinPlan(new SlotPlan[] { pattern }, new MaskedFilter[0]), row);
			return packed != null ? packed : LmdbNativeFactorRows.scalar(pattern.open(row), row.slots.length);
		}
		// Any other plan supplies its own grouped cursor, or else its row cursor wrapped as
		// scalar.
		LmdbNativeFactorCursor grouped = plan.openFactors(row);
		return grouped != null ? grouped : LmdbNativeFactorRows.scalar(plan.open(row), row.slots.length);
	}

	private static LmdbNativeFactorCursor extension(ExtensionPlan plan, RowState row) throws IOException {
		NativeExecutionPhaseEvent.activateInput("expressions", row.cancellation);
		long reads = 0L;
		for (CopyBinding copy : plan.copies) {
			// One copy that is not replay safe sends the whole extension down the scalar path,
			// over ordered logical rows.
			if (!copy.encounterOrderReplaySafe) {
				return LmdbNativeFactorRows.scalar(new ExtensionCursor(logical(openOrdered(plan.arg, row), row),
						plan.copies, row), row.slots.length);
			}
			// The input must be expanded over every slot a copy reads and over its target.
			// Example: a copy that reads slots 2 and 5 into slot 7 gives reads = 4|32|128 = 164.
			reads |= copy.requiredMask() | (1L << copy.targetSlot);
		}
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
		// If the right side is not replay safe, the left side is replayed in encounter order as
		// weighted scalar rows, not as native groups.
		boolean replaySafe = SlotPlan.encounterOrderReplaySafe(rightPlan);
		LmdbNativeFactorCursor left = replaySafe ? open(leftPlan, row)
				: LmdbNativeFactorRows.scalar(logical(openOrdered(leftPlan, row), row), row.slots.length);
		try {
			// The left groups are expanded over the slots the right plan reads through its memo
			// and the slots it produces, before the nested loop reopens the right side for each
			// left group.
			long demand = LmdbNativeAggregateCompiler.memoReadMask(rightPlan) | rightPlan.producedMask();
			return new Joined(LmdbNativeFactorRows.expand(left, row, demand), rightPlan, row, optional);
		} catch (RuntimeException | Error failure) {
			closeSuppressing(left, failure);
			throw failure;
		}
	}

	/** Exact lazy row-form Boundary implemented once over the native representation. */
	private record Boundary(SlotPlan delegate) implements SlotPlan {

		/**
		 * Opens the delegate natively, then turns it back into rows and replays each row's
		 * multiplicity lazily.
		 */
		@Override
		public RowCursor open(RowState row) throws IOException {
			return logical(LmdbNativeFactorRows.asRows(
					LmdbNativeFactorAlgebra.open(delegate, row), row), row);
		}

		@Override
		public long producedMask() {
			return delegate.producedMask();
		}
	}

	static RowCursor openOrdered(SlotPlan plan, RowState row) throws IOException {
		// The flag is only raised while the plan is opened; Ordered raises it again around each
		// later call.
		boolean previous = row.encounterOrderRequired;
		row.encounterOrderRequired = true;
		try {
			return new Ordered(LmdbNativeFactorRows.asRows(open(plan, row), row), row);
		} finally {
			row.encounterOrderRequired = previous;
		}
	}

	/**
	 * Wraps a row cursor so that every next() and close() runs with encounterOrderRequired set,
	 * because nested cursors may open plans lazily during those calls.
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
			// A cursor that carries no weight counts as one row.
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

	/** Replay a native bag lazily under native cooperative cancellation. */
	static RowCursor logical(RowCursor input, RowState row) {
		// repeat holds the number of copies of the current input row still to be emitted. Example:
		// multiplicity 3 makes the first call return true with repeat 2, and the next two calls
		// return true without advancing the input. Cancellation is checked on every call, and a
		// weight of zero or less is rejected.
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
					long multiplicity = input instanceof FactorizedRowCursor weighted ? weighted.multiplicity() : 1L;
					if (multiplicity <= 0L) {
						throw new IllegalStateException("invalid logical bag weight");
					}
					repeat = multiplicity - 1L;
					return true;
				} catch (IOException | RuntimeException | Error failure) {
					// On failure the cursor closes itself through the kernel runtime with that
					// failure, then rethrows it.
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
	 * True when the multiplicity is positive and every grouped component is nonempty.
	 */
	static boolean hasSolutions(LmdbNativeFactorCursor input) {
		if (input.multiplicity() <= 0L) {
			return false;
		}
		FactorEnvironment factors = input.factors();
		// rest &= rest - 1 clears the lowest set bit, so each group leader is visited once.
		// Example: leaders 0b1010 checks groups 1 and 3.
		for (long rest = factors.groupLeaders(); rest != 0L; rest &= rest - 1L) {
			if (factors.count(Long.numberOfTrailingZeros(rest)) == 0L) {
				return false;
			}
		}
		return true;
	}

	static void closeSuppressing(AutoCloseable resource, Throwable original) {
		try {
			resource.close();
		} catch (Throwable closing) {
			// Throwable.addSuppressed rejects self-suppression, so a close that rethrows the same
			// failure is not added.
			if (closing != original) {
				original.addSuppressed(closing);
			}
		}
	}

	/** Multiplicity-preserving branch boundary. Errors cannot lead to the other branch. */
	private static final class Union implements LmdbNativeFactorCursor {
		/**
		 * The mark is taken at construction; rolling back to it after a branch ends means the
		 * right branch starts from the bindings that existed before the left branch ran.
		 */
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
				// branch counts 0 for left, 1 for right, and 2 once both are done. Groups for
				// which hasSolutions is false are skipped.
				while (branch < 2) {
					if (LmdbNativeFactorRows.cancelled(row, ++tick)) {
						close();
						return false;
					}
					if (current == null) {
						// Only the currently selected branch is opened.
						current = LmdbNativeFactorAlgebra.open(branch == 0 ? plan.left : plan.right, row);
					}
					while (true) {
						if (!current.next()) {
							LmdbNativeFactorCursor finished = current;
							current = null;
							finished.close();
							row.rollback(mark);
							branch++;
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
			// Only valid after next() has returned true, since current is null otherwise.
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
	 * Incremental native BIND expander. It owns the rollback mark for its current grouped assignment.
	 */
	private static final class Extended implements LmdbNativeFactorCursor {
		final LmdbNativeFactorCursor input;
		final CopyBinding[] copies;
		final RowState row;
		/**
		 * A mark of -1 means no grouped assignment is held; otherwise it is the rollback point for
		 * the current one.
		 */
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
				// The bindings of the previous group are undone before the input advances.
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
					// The copies read their values from the current input group through the
					// expression producer, and the previous producer is restored afterwards.
					row.expressionProducer = LmdbNativeFactorRows.expressionProducer(input);
					try {
						if (ExtensionCursor.bindCopies(copies, row)) {
							return true;
						}
					} finally {
						row.expressionProducer = previous;
					}
					// The copies did not bind for this group, so its partial bindings are undone
					// and the next group is tried.
					release();
				}
				close();
				return false;
			} catch (IOException | RuntimeException | Error failure) {
				closeSuppressing(this, failure);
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
			if (closed) {
				return;
			}
			closed = true;
			try {
				release();
			} finally {
				input.close();
			}
		}
	}

	/**
	 * Nested-loop join over native factor cursors. When optional, a left group without any right match is emitted on
	 * its own.
	 */
	private static final class Joined implements LmdbNativeFactorCursor {
		final LmdbNativeFactorCursor left;
		final SlotPlan rightPlan;
		final RowState row;
		final boolean optional;
		/**
		 * One environment is reused for every output, so the factors of a group stay valid only
		 * until the next call.
		 */
		final FactorEnvironment result;
		LmdbNativeFactorCursor right;
		long leftWeight;
		long weight;
		/**
		 * The mark is taken just before each right-side open, so closeRight undoes everything the
		 * right side bound.
		 */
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
					result.clear();
					if (right != null) {
						if (right.next()) {
							if (!hasSolutions(right)) {
								continue;
							}
							result.append(left.factors(), -1L);
							result.append(right.factors(), -1L);
							// The weights multiply, so left 3 and right 4 give 12. multiplyExact
							// throws on overflow, and the catch below then closes the join.
							weight = Math.multiplyExact(leftWeight, right.multiplicity());
							matched = true;
							return true;
						}
						closeRight();
						// An optional join whose left group found no right match emits that group
						// alone, with its own weight.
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
