/*
 * Evaluates a lateral join: for each row of the left cursor it opens the right plan against the
 * shared RowState and emits the right side's rows. Multiplicity is passed through
 * JoinWeightDelivery. Around each open or advance of the right side, bound slots outside the
 * visible input mask are saved and overwritten with -1, then restored. That right-side work also
 * runs inside a lexical scope and a lateral occurrence that is new for each left row. When the
 * right side is exhausted it is closed and the next left row is pulled, and an exhausted left side
 * closes the whole cursor.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Opens the right plan once per left row, hiding left bindings that are not visible to the right side while it is
 * opened and advanced.
 */
@Experimental
final class LateralCursor implements FactorizedRowCursor {
	private final RowCursor left;
	private final SlotPlan rightPlan;
	private final long visibleInputMask;
	private final RowState row;
	private final JoinWeightDelivery weights = new JoinWeightDelivery();
	private final int[] hiddenSlots;
	private final long[] hiddenValues;
	private RowCursor right;
	private int hiddenCount;
	private long rightLexicalInputMask;
	private RowState.LateralOccurrence lateralOccurrence;
	private boolean leftHidden;
	private boolean closed;
	private int pollTick;

	LateralCursor(RowCursor left, SlotPlan rightPlan, long visibleInputMask, RowState row) {
		// The left cursor is wrapped by logical when encounter order is required or when the right
		// plan is not replay-safe for encounter order.
		this.left = row.encounterOrderRequired
				|| !SlotPlan.encounterOrderReplaySafe(rightPlan) ? LmdbNativeFactorAlgebra.logical(left, row) : left;
		this.rightPlan = rightPlan;
		this.visibleInputMask = visibleInputMask;
		this.row = row;
		// Sized to the slot count because at most one entry is recorded per slot.
		hiddenSlots = new int[row.slots.length];
		hiddenValues = new long[row.slots.length];
	}

	@Override
	public boolean next() throws IOException {
		try {
			return advance();
		} catch (IOException | RuntimeException | Error problem) {
			Throwable combined = JoinCleanup.close(this, problem);
			// If cleanup raised further failures, the combined throwable is thrown; otherwise the
			// original problem is rethrown unchanged.
			if (combined != problem)
				NativeContextClosingIteration.throwFailure(combined);
			throw problem;
		}
	}

	private boolean advance() throws IOException {
		if (closed || row.cancellation.isCancellationRequested())
			return false;
		LmdbNativeProbeDeadline.poll(++pollTick);
		// repeat() can answer true without touching either cursor.
		if (weights.repeat())
			return true;
		while (true) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (right != null) {
				// Left bindings are restored after every step, so between calls the left cursor
				// and the caller see their own values.
				hideLeftBindings();
				long previousScope = row.enterLexicalScope(rightLexicalInputMask);
				boolean available;
				long rightWeight = 1;
				try (RowState.LateralOccurrenceScope ignored = row
						.activateLateralOccurrence(lateralOccurrence)) {
					available = right.next();
					if (available)
						rightWeight = JoinWeightDelivery.claim(right);
				} finally {
					row.restoreLexicalScope(previousScope);
					restoreLeftBindings();
				}
				if (available) {
					weights.emit(rightWeight);
					return true;
				}
				closeRight();
			}
			if (!left.next()) {
				close();
				return false;
			}
			weights.left(left);
			captureAndHideLeftBindings();
			// Captured once per left row and reused for every advance of this right cursor.
			rightLexicalInputMask = row.boundMask();
			RowState.LateralOccurrence nextOccurrence = row.newLateralOccurrence();
			lateralOccurrence = nextOccurrence;
			long previousScope = row.enterLexicalScope(rightLexicalInputMask);
			try (RowState.LateralOccurrenceScope ignored = row.activateLateralOccurrence(nextOccurrence)) {
				right = rightPlan.open(row);
			} finally {
				row.restoreLexicalScope(previousScope);
				restoreLeftBindings();
			}
		}
	}

	private void closeRight() {
		RowCursor closingRight = right;
		right = null;
		RowState.LateralOccurrence closingOccurrence = lateralOccurrence;
		lateralOccurrence = null;
		Throwable failure = null;
		if (closingRight != null)
			try (RowState.LateralOccurrenceScope ignored = row
					.activateLateralOccurrence(closingOccurrence)) {
				// Failures are accumulated instead of thrown, so the occurrence is still closed
				// when closing the right cursor fails.
				failure = JoinCleanup.close(closingRight, failure);
			} catch (RuntimeException | Error problem) {
				failure = JoinCleanup.combine(failure, problem);
			}
		if (closingOccurrence != null)
			failure = JoinCleanup.close(() -> row.closeLateralOccurrence(closingOccurrence), failure);
		if (failure != null)
			NativeContextClosingIteration.throwFailure(failure);
	}

	private void captureAndHideLeftBindings() {
		hiddenCount = 0;
		// Collects bound slots outside visibleInputMask, clearing the lowest set bit each pass;
		// for example, bound 0b1010 with visible 0b0010 hides slot 3 only.
		long hiddenMask = row.boundMask() & ~visibleInputMask;
		while (hiddenMask != 0) {
			int slot = Long.numberOfTrailingZeros(hiddenMask);
			hiddenMask &= hiddenMask - 1;
			hiddenSlots[hiddenCount] = slot;
			hiddenValues[hiddenCount] = row.slots[slot];
			hiddenCount++;
		}
		hideLeftBindings();
	}

	private void hideLeftBindings() {
		// The leftHidden flag makes hide and restore idempotent, so the finally blocks and close
		// can call restore unconditionally.
		if (leftHidden)
			return;
		for (int i = 0; i < hiddenCount; i++)
			row.replaceSlot(hiddenSlots[i], -1L);
		leftHidden = true;
	}

	private void restoreLeftBindings() {
		if (!leftHidden)
			return;
		for (int i = 0; i < hiddenCount; i++)
			row.replaceSlot(hiddenSlots[i], hiddenValues[i]);
		leftHidden = false;
	}

	@Override
	public void close() {
		if (closed)
			return;
		closed = true;
		weights.clear();
		// Closes right, then left, then restores the hidden bindings, attempting each step even if
		// an earlier one failed.
		Throwable failure = JoinCleanup.close(this::closeRight, null);
		failure = JoinCleanup.close(left, failure);
		failure = JoinCleanup.close(this::restoreLeftBindings, failure);
		if (failure != null)
			NativeContextClosingIteration.throwFailure(failure);
	}

	@Override
	public long multiplicity() {
		return weights.multiplicity();
	}
}
