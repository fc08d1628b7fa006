/*
 * Evaluates an OPTIONAL (left outer join) over slot-based rows that share one RowState. The
 * constructor runs the right plan once and copies each of its rows into a replay buffer, then
 * opens the left plan on the same row. For each left row, next replays the buffered right rows,
 * keeps those whose shared slots agree with the left bindings and binds their slots into the row.
 * It emits the left row alone when no right row matched. Bindings added for an emitted right row
 * are undone by rolling back to a saved mark at the start of the following next or close.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Lexical OPTIONAL operator. The right side is materialized once and replayed for each left row.
 */
@Experimental
final class LexicalLeftJoinCursor implements RowCursor {
	private final RowState row;
	private final RowCursor left;
	private final int[] sharedSlots;
	private final int[] rightSlots;
	private final NativeResultReplay rightRows;
	private NativeResultCursor right;
	private int activeMark = -1;
	private boolean haveLeft;
	private boolean matchedLeft;
	private boolean closed;
	private Throwable terminalFailure;
	private int pollTick;

	LexicalLeftJoinCursor(SlotPlan left, SlotPlan right, int[] sharedSlots, RowState row) throws IOException {
		this.row = row;
		this.sharedSlots = sharedSlots;
		this.rightSlots = LmdbNativeAggregateCompiler.slotsOf(right.producedMask());
		// The right side is materialized before the left cursor opens; if opening the left fails,
		// the buffer is closed with that failure attached and the failure is rethrown.
		this.rightRows = materializeRight(right);
		try {
			this.left = left.open(row);
		} catch (IOException | RuntimeException | Error failure) {
			closeSuppressing(rightRows, failure);
			throw failure;
		}
	}

	private NativeResultReplay materializeRight(SlotPlan right) throws IOException {
		var names = new String[rightSlots.length];
		for (int i = 0; i < rightSlots.length; i++) {
			names[i] = row.layout.slotName(rightSlots[i]);
		}
		var schema = new NativeResultRow.Schema(names);
		NativeExecutionContext executionContext = row.source instanceof SyntheticValueSource synthetic
				? synthetic.executionContext()
				: null;
		var replay = new NativeResultReplay(schema, executionContext, row.cancellation,
				row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()),
				Math.max(8192L, NativeCountGroupStore.configuredMaxBytes()), false).resolvingStoreTermsWith(row.source);
		// Bindings the right plan writes into the shared row are rolled back in the finally block,
		// so the left cursor starts from the row as it was on entry.
		int entryMark = row.mark();
		try {
			try (RowCursor cursor = right.open(row)) {
				while (true) {
					check();
					boolean hasNext = cursor.next();
					check();
					if (!hasNext) {
						break;
					}
					var cells = new NativeResultCell[rightSlots.length];
					for (int i = 0; i < rightSlots.length; i++) {
						int slot = rightSlots[i];
						// A slot holding a lexical summary is copied as-is. Otherwise -1 means
						// unbound and any other id is resolved to its RDF value, so buffered rows
						// no longer depend on the row's ids.
						NativeResultCell summary = row.summaryCell(slot);
						cells[i] = summary != null
								? summary
								: row.slots[slot] == -1L
										? NativeResultCell.unbound()
										: NativeResultCell.term(term(row.slots[slot]));
					}
					replay.append(new NativeResultRow(schema, cells));
				}
			}
			check();
			replay.finish();
			return replay;
		} catch (IOException | RuntimeException | Error failure) {
			closeSuppressing(replay, failure);
			throw failure;
		} finally {
			row.rollback(entryMark);
		}
	}

	@Override
	public boolean next() throws IOException {
		if (terminalFailure != null) {
			NativeContextClosingIteration.throwFailure(terminalFailure);
		}
		if (closed) {
			return false;
		}
		try {
			// Undoes the right-side bindings of the row emitted by the previous call before
			// advancing.
			releaseRight();
			while (true) {
				check();
				if (haveLeft) {
					while (true) {
						NativeResultRow values = right.next();
						// This left row's replay is exhausted; if nothing matched, returning true
						// emits the left row with the right-only slots still unbound, as OPTIONAL
						// requires.
						if (values == null) {
							check();
							right.close();
							right = null;
							haveLeft = false;
							if (!matchedLeft) {
								return true;
							}
							break;
						}
						check();
						// Example: the left binds ?x to an id resolving to <a>. A right row with
						// ?x unbound or <a> is kept, and one with <b> is skipped.
						if (sharedKeyMatches(values) && bindRight(values)) {
							matchedLeft = true;
							return true;
						}
					}
				}
				boolean hasLeft = left.next();
				check();
				if (!hasLeft) {
					close();
					return false;
				}
				// Each left row gets a fresh cursor over the same materialized rows.
				right = rightRows.cursor();
				haveLeft = true;
				matchedLeft = false;
			}
		} catch (IOException | RuntimeException | Error failure) {
			terminalFailure = failure;
			closeSuppressing(this, failure);
			throw failure;
		}
	}

	private void check() {
		row.cancellation.check();
		LmdbNativeProbeDeadline.poll(++pollTick);
	}

	/**
	 * A slot that is unbound on either side counts as compatible; only two bound, unequal terms
	 * reject the right row.
	 */
	private boolean sharedKeyMatches(NativeResultRow rightValues) {
		for (int slot : sharedSlots) {
			row.requireRdfTerm(slot);
			long leftValue = row.slots[slot];
			NativeResultCell rightValue = valueForSlot(rightValues, slot);
			if (rightValue.kind() != NativeResultCell.Kind.RDF_TERM) {
				throw new IllegalStateException("Unconsumed summary at lexical OPTIONAL compatibility boundary");
			}
			if (leftValue != -1L && rightValue.state() == NativeResultCell.State.BOUND
					&& !term(leftValue).equals(rightValue.value())) {
				return false;
			}
		}
		return true;
	}

	private NativeResultCell valueForSlot(NativeResultRow values, int slot) {
		for (int i = 0; i < rightSlots.length; i++) {
			if (rightSlots[i] == slot) {
				return values.cell(i);
			}
		}
		// Slots the right side does not produce take their value from the base binding set, if it
		// has one.
		var inherited = row.base.getValue(row.layout.slotName(slot));
		return inherited == null ? NativeResultCell.unbound() : NativeResultCell.term(inherited);
	}

	private boolean bindRight(NativeResultRow values) {
		// The mark is kept in activeMark so releaseRight can undo these bindings later. On a
		// conflict, the partial bindings are rolled back at once and the row is rejected.
		int mark = row.mark();
		activeMark = mark;
		for (int i = 0; i < rightSlots.length; i++) {
			int slot = rightSlots[i];
			NativeResultCell value = values.cell(i);
			if (value.kind() == NativeResultCell.Kind.LEXICAL_SUMMARY) {
				row.bindSummary(slot, value);
			} else if (value.state() == NativeResultCell.State.BOUND) {
				row.requireRdfTerm(slot);
				if (row.slots[slot] != -1L) {
					if (!term(row.slots[slot]).equals(value.value())) {
						row.rollback(mark);
						activeMark = -1;
						return false;
					}
				} else {
					// An unbound slot needs a native id: synthetic sources intern the computed
					// value, other sources look it up, and -1 means there is no id for it.
					long id = row.source instanceof SyntheticValueSource synthetic
							? synthetic.internComputedValue(value.value(), row.positionMask(slot))
							: row.source.idOf(value.value(), row.positionMask(slot));
					if (id == -1L) {
						throw new QueryEvaluationException("Replayed RDF term has no native term authority");
					}
					row.bind(slot, id);
				}
			}
		}
		return true;
	}

	private Value term(long id) {
		var value = row.source.lazyValue(id);
		if (value == null) {
			throw new QueryEvaluationException("Native lexical OPTIONAL term is unresolved: " + id);
		}
		return value;
	}

	private void releaseRight() {
		if (activeMark >= 0) {
			row.rollback(activeMark);
			activeMark = -1;
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Every resource is closed even if an earlier close failed; closeResource threads the
		// failure through, and the resulting failure is kept as terminalFailure unless one is
		// already recorded.
		Throwable failure = KernelRuntime.closeResource(this::releaseRight, null);
		failure = KernelRuntime.closeResource(right, failure);
		right = null;
		failure = KernelRuntime.closeResource(rightRows, failure);
		failure = KernelRuntime.closeResource(left, failure);
		if (failure != null) {
			if (terminalFailure == null) {
				terminalFailure = failure;
			}
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	private static void closeSuppressing(AutoCloseable resource, Throwable failure) {
		KernelRuntime.closeResource(resource, failure);
	}
}
