/*
 * Streams the argument cursor's rows and binds each copy's value into its target slot, all under a
 * row mark. The mark is rolled back before the next pull, so every rejected or already consumed
 * row leaves the slots as they were. next polls the deadline and cancellation for each row, then
 * binds the copies with the argument installed as expression producer. It returns on the first row
 * whose bindings all succeed; once the argument runs out, it completes the phase span and closes
 * itself.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class ExtensionCursor implements FactorizedRowCursor {
	final RowCursor arg;
	final CopyBinding[] copies;
	final RowState row;
	/**
	 * Mark taken before binding the current row's copies; -1 means there is nothing to roll back.
	 */
	int activeMark = -1;
	int probePollTick;
	boolean closed;
	final NativeExecutionPhaseEvent.Span executionPhase;

	ExtensionCursor(RowCursor arg, CopyBinding[] copies, RowState row) {
		// Only when every copy is encounter-order replay safe may the argument cursor be used as is;
		// otherwise it is wrapped as a logical cursor.
		boolean replaySafe = true;
		for (CopyBinding copy : copies) {
			replaySafe &= copy.encounterOrderReplaySafe;
		}
		this.arg = replaySafe ? arg : LmdbNativeFactorAlgebra.logical(arg, row);
		this.copies = copies;
		this.row = row;
		this.executionPhase = NativeExecutionPhaseEvent.inputStage("expressions",
				row.cancellation);
	}

	@Override
	public boolean next() throws IOException {
		if (closed) {
			return false;
		}
		try {
			// Undo the previously returned row's bindings before pulling the next argument row.
			release();
			while (arg.next()) {
				LmdbNativeProbeDeadline.poll(++probePollTick);
				row.cancellation.poll(probePollTick);
				activeMark = row.mark();
				// Expose the argument cursor as the expression producer while the copies are bound.
				RowCursor previous = row.expressionProducer;
				row.expressionProducer = arg;
				try {
					if (bindCopies(copies, row)) {
						return true;
					}
				} finally {
					row.expressionProducer = previous;
				}
				// A rejected binding drops this row, and its partial bindings are undone before
				// the next pull.
				release();
			}
			executionPhase.complete();
			close();
			return false;
		} catch (IOException | RuntimeException | Error failure) {
			// Any failure closes this cursor through closeSuppressing with that failure before it
			// is rethrown.
			LmdbNativeFactorAlgebra.closeSuppressing(this, failure);
			throw failure;
		}
	}

	static boolean bindCopies(CopyBinding[] copies, RowState row) throws IOException {
		row.beginLogicalSolution();
		for (CopyBinding copy : copies) {
			// A negative source slot means the copy has no summary cell; when a summary cell
			// exists, it is bound directly and the copy's value is never computed.
			NativeResultCell summary = copy.sourceSlot < 0 ? null : row.summaryCell(copy.sourceSlot);
			if (summary != null) {
				row.bindSummary(copy.targetSlot, summary);
				continue;
			}
			long value = copy.value(row);
			if (value == -1L) {
				// Without setNullOnError, an evaluation error (-1) leaves the target slot
				// untouched and the row still passes.
				if (!copy.setNullOnError) {
					continue;
				}
				// an error binds the null value 0 instead of leaving the slot untouched
				value = 0L;
			}
			boolean accepted = copy.termChecked
					? row.bindOrCheckTerm(copy.targetSlot, value)
					: row.bind(copy.targetSlot, value);
			// One refused bind rejects the whole row; the caller rolls back any copies already
			// bound.
			if (!accepted) {
				return false;
			}
		}
		return true;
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
			try {
				arg.close();
			} finally {
				executionPhase.close();
			}
		}
	}

	void release() {
		if (activeMark >= 0) {
			row.rollback(activeMark);
			activeMark = -1;
		}
	}

	@Override
	public long multiplicity() {
		// Multiplicity passes through from a factorized argument; a plain argument counts each row
		// once.
		return arg instanceof FactorizedRowCursor
				? ((FactorizedRowCursor) arg).multiplicity()
				: 1L;
	}
}
