/*
 * Merges the rows of two branch cursors by the plan's order slots into one shared output frame.
 * Each Branch runs its cursor on a private copy of the parent row and snapshots each produced row
 * into head. next compares the two heads, binds the produced slots of the smaller one into output,
 * and advances that branch only on the following call. The previous row's bindings are undone by
 * rolling output back to the mark taken before binding.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class OrderedUnionCursor implements RowCursor {
	final OrderedUnionPlan plan;
	final RowState output;
	final Branch left;
	final Branch right;

	Branch pendingAdvance;
	int activeMark = -1;
	boolean closed;

	OrderedUnionCursor(OrderedUnionPlan plan, RowState output) throws IOException {
		this.plan = plan;
		this.output = output;
		Branch openedLeft = null;
		try {
			// If opening the right branch fails, the already opened left branch is closed before
			// the exception propagates.
			openedLeft = new Branch(plan.left, output);
			left = openedLeft;
			right = new Branch(plan.right, output);
		} catch (IOException | RuntimeException | Error e) {
			if (openedLeft != null) {
				openedLeft.close();
			}
			throw e;
		}
	}

	@Override
	public boolean next() throws IOException {
		if (closed) {
			return false;
		}
		release();
		if (pendingAdvance != null) {
			// The branch that supplied the last row is advanced only now, after that row's
			// bindings were rolled back.
			pendingAdvance.advance();
			pendingAdvance = null;
		}
		left.ensureHead();
		right.ensureHead();
		final Branch selected;
		if (!left.hasHead) {
			selected = right.hasHead ? right : null;
		} else if (!right.hasHead) {
			selected = left;
		} else {
			// Ties go to the left branch; the equal right row follows on a later call, so
			// duplicates are kept.
			selected = compare(left.head, right.head) <= 0 ? left : right;
		}
		if (selected == null) {
			close();
			return false;
		}
		activeMark = output.mark();
		for (long mask = plan.producedMask; mask != 0; mask &= mask - 1) {
			final int slot = Long.numberOfTrailingZeros(mask);
			final long value = selected.head[slot];
			// Unbound head slots are skipped; a false bind means the branch produced a value that
			// differs from one already bound in output.
			if (value != -1L && !output.bind(slot, value)) {
				throw new IllegalStateException(
						"Ordered UNION branch changed an outer binding at slot " + slot);
			}
		}
		pendingAdvance = selected;
		return true;
	}

	private int compare(long[] first, long[] second) {
		for (int slot : plan.orderSlots) {
			final long leftValue = normalize(first[slot]);
			final long rightValue = normalize(second[slot]);
			final int comparison = Long.compareUnsigned(leftValue, rightValue);
			if (comparison != 0) {
				return comparison;
			}
		}
		return 0;
	}

	private long normalize(long value) {
		// An unbound slot (-1) is compared as 0, so it sorts before every bound id.
		return value == -1L ? 0L : value;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		release();
		left.close();
		right.close();
		pendingAdvance = null;
	}

	private void release() {
		if (activeMark >= 0) {
			output.rollback(activeMark);
			activeMark = -1;
		}
	}

	private static final class Branch {
		final RowState row;
		final RowCursor cursor;
		final long[] head;
		boolean hasHead;
		boolean initial = true;

		Branch(SlotPlan plan, RowState parent) throws IOException {
			// The branch gets its own frame seeded with the parent's current slots, so its cursor
			// sees the outer bindings while working on separate slots.
			row = new RowState(parent.source, parent.layout, parent.base, parent.telemetryTarget,
					parent.exactValuesMetrics, parent.cancellation);
			row.memoryScope = parent.memoryScope;
			row.runtimePlan = parent.runtimePlan;
			row.scalarFilterTelemetryEnabled = parent.scalarFilterTelemetryEnabled;
			row.scalarFilterAttempt = parent.scalarFilterAttempt;
			System.arraycopy(parent.slots, 0, row.slots, 0, parent.slots.length);
			row.recomputeBoundMask();
			cursor = plan.open(row);
			head = new long[row.slots.length];
		}

		void ensureHead() throws IOException {
			if (initial) {
				initial = false;
				advance();
			}
		}

		void advance() throws IOException {
			hasHead = cursor.next();
			if (hasHead) {
				// The cursor leaves its result in row.slots, which the next call overwrites, so
				// the values are copied into head.
				System.arraycopy(row.slots, 0, head, 0, row.slots.length);
			}
		}

		void close() {
			cursor.close();
			hasHead = false;
		}
	}
}
