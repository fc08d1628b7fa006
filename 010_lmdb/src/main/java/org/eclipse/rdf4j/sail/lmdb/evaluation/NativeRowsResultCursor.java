/*
 * Runs the native physical row loop and yields NativeResultRow cells keyed by the SELECT target
 * names instead of BindingSets. next() marks the cursor active under the lock, advances outside
 * the lock inside cancellation and input-phase scopes, then decides under the lock whether it must
 * run cleanup. close() cleans up at once when no advance is running; otherwise the advancing
 * thread does it on its way out. cleanup runs at most once and closes the input, decoded inputs,
 * input phases, lease and, when owned, the context, chaining failures through closeResource.
 * Factorized rows are repeated, and OFFSET and LIMIT apply per copy.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/** Native SPARQL physical-row loop projected into SELECT-column cells. */
final class NativeRowsResultCursor implements NativeResultCursor {
	private final NativeRowsStep step;
	private final NativeLmdbQuerySource source;
	private final BindingSet base;
	private final NativeExecutionContext context;
	private final NativeExecutionContext.Lease lease;
	private final boolean closeContext;
	private final NativeCancellationToken cancellation;
	private final NativeExecutionPhaseEvent.InputOwner inputPhases;
	private final NativeResultRow.Schema schema;
	private final int[] targets;
	private RowState row;
	private RowCursor input;
	private NativeResultRow repeated;
	private long remainingCopies;
	private long remainingOffset;
	private long remainingLimit;
	private boolean initialized;
	private boolean active;
	private boolean closeRequested;
	private boolean cleanupStarted;
	private boolean completed;

	NativeRowsResultCursor(
			NativeRowsStep step,
			NativeLmdbQuerySource source,
			BindingSet base,
			NativeExecutionContext context,
			boolean closeContext) {
		this.step = step;
		this.source = source;
		this.base = base;
		this.context = context;
		this.closeContext = closeContext;
		// An owning cursor holds one lease for its whole life; otherwise a lease is taken for each
		// next() call only.
		lease = closeContext && context != null ? context.retainLease() : null;
		cancellation = NativeCancellationToken.forSource(source);
		inputPhases = NativeExecutionPhaseEvent.inputOwner(cancellation);
		remainingOffset = Math.max(0L, step.offset);
		remainingLimit = step.limit < 0L ? Long.MAX_VALUE : step.limit;
		Map<String, Integer> indices = new LinkedHashMap<>();
		targets = new int[step.targetNames.length];
		// Each source position maps to a column, and repeated names share one column in first-seen
		// order, e.g. names [a, b, a] give targets [0, 1, 0] and schema [a, b].
		for (int index = 0; index < targets.length; index++) {
			targets[index] = indices
					.computeIfAbsent(step.targetNames[index], ignored -> indices.size());
		}
		schema = new NativeResultRow.Schema(indices.keySet().toArray(String[]::new));
	}

	@Override
	public NativeExecutionContext executionContext() {
		return context;
	}

	@Override
	public NativeCancellationToken cancellation() {
		return cancellation;
	}

	@Override
	public NativeResultRow next() {
		NativeResultRow result;
		Throwable failure;
		NativeExecutionContext.Lease activeLease = null;
		synchronized (this) {
			if (closeRequested) {
				return null;
			}
			// Only one advance may run at a time; `active` also tells close() to leave cleanup to
			// the advancing thread.
			if (active) {
				throw new IllegalStateException("Concurrent physical row advances are not supported");
			}
			active = true;
			result = null;
			failure = null;
		}
		try (NativeCancellationToken.Scope ignored = cancellation.enter();
				NativeExecutionPhaseEvent.InputScope inputScope = inputPhases.enter()) {
			if (context != null && lease == null) {
				activeLease = context.retainActiveLease();
			}
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			result = advance();
			cancellation.check();
			// A null result means the input is exhausted, so cleanup may complete the input
			// phases.
			completed = result == null;
		} catch (Throwable problem) {
			failure = problem;
		}
		boolean cleanup;
		synchronized (this) {
			active = false;
			// Preserve a close request made while the advance was in flight.
			closeRequested |= failure != null || result == null;
			cleanup = closeRequested && !cleanupStarted;
			cleanupStarted |= cleanup;
		}
		if (cleanup) {
			failure = cleanup(failure);
		}
		failure = KernelRuntime.closeResource(activeLease, failure);
		// Report a cancellation that arrived after a successful advance.
		if (failure == null && result != null) {
			try {
				cancellation.check();
			} catch (Throwable problem) {
				failure = problem;
			}
		}
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
		return result;
	}

	private NativeResultRow advance() throws Exception {
		if (remainingLimit == 0L) {
			return null;
		}
		if (!initialized) {
			initialized = true;
			row = new RowState(source, step.layout, base, step.originalExpr, cancellation);
			if (!LmdbNativeAggregateCompiler.initializeRow(row, base, source, step.layout)) {
				return null;
			}
			input = step.arg.open(row);
			LmdbNativeExplain.recordExecutionPath(step.originalExpr, "nativePhysicalCells");
		}
		while (true) {
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			// A new physical row is fetched and projected only after every copy of the previous
			// one is used up.
			if (remainingCopies == 0L) {
				if (!input.next()) {
					cancellation.check();
					return null;
				}
				cancellation.check();
				remainingCopies = input instanceof FactorizedRowCursor factorized
						? factorized.multiplicity()
						: 1L;
				if (remainingCopies <= 0L) {
					throw new IllegalStateException("Physical row multiplicity must be positive");
				}
				repeated = project();
			}
			if (remainingOffset == 0L) {
				remainingCopies--;
				remainingLimit--;
				return repeated;
			}
			// The offset is skipped across copies, e.g. offset 3 with multiplicity 2 skips both
			// and leaves offset 1 for the next row.
			long skip = Math.min(remainingOffset, remainingCopies);
			remainingCopies -= skip;
			remainingOffset -= skip;
		}
	}

	private NativeResultRow project() {
		NativeResultCell[] cells = new NativeResultCell[schema.size()];
		Arrays.fill(cells, NativeResultCell.unbound());
		for (int index = 0; index < step.sourceSlots.length; index++) {
			int slot = step.sourceSlots[index];
			// A summary cell takes precedence; otherwise the slot id is resolved lazily, and ids
			// -1 and 0 give an unbound cell.
			NativeResultCell cell = row.summaryCell(slot);
			if (cell == null) {
				long id = row.id(slot);
				Value value = id != -1L && id != 0L
						? source.lazyValue(id, row.positionMask(slot))
						: null;
				cell = value == null ? NativeResultCell.unbound() : NativeResultCell.term(value);
			}
			// When several slots feed one column, a bound cell replaces an unbound one, a later
			// bound cell overwrites an earlier one, and an unbound cell never hides a bound one.
			if (cell.state() == NativeResultCell.State.BOUND
					|| cells[targets[index]].state() != NativeResultCell.State.BOUND) {
				cells[targets[index]] = cell;
			}
		}
		return new NativeResultRow(schema, cells);
	}

	@Override
	public synchronized boolean requestCancellation() {
		cancellation.requestCancellation();
		return true;
	}

	@Override
	public void close() {
		boolean cleanup;
		synchronized (this) {
			if (closeRequested) {
				return;
			}
			closeRequested = true;
			cancellation.requestCancellation();
			// When an advance is running, its next() epilogue sees closeRequested and performs the
			// cleanup instead.
			cleanup = !active && !cleanupStarted;
			cleanupStarted |= cleanup;
		}
		if (cleanup) {
			Throwable failure = cleanup(null);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	private Throwable cleanup(Throwable failure) {
		// Close the storage-backed input before any counter finalization.
		failure = KernelRuntime.closeResource(input, failure);
		if (row != null) {
			failure = KernelRuntime.closeResource(row::closeDecodedInputs, failure);
		}
		// Input phases are only completed for work that finished without failure.
		if (completed && failure == null) {
			inputPhases.complete();
		}
		failure = KernelRuntime.closeResource(inputPhases, failure);
		repeated = null;
		failure = KernelRuntime.closeResource(lease, failure);
		// The context is closed only when this cursor was created to own it.
		return closeContext ? KernelRuntime.closeResource(context, failure) : failure;
	}
}
