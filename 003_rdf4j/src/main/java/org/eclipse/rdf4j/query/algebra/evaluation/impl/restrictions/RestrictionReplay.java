/*
 * Evaluates a producer step lazily, once, with the original input, and records its rows in a
 * collection-factory map through RestrictionReplaySpill, so that any number of probes can walk the
 * same rows and keep those their frame accepts. Probes share the recorded rows. Under the instance
 * lock, a probe pulls a further row from the producer only when it runs past the end of what is
 * stored. Cancellation sets a volatile flag and forwards it to the live source. close runs once:
 * it cancels, closes the source, records the spill file size when telemetry is on, and clears the
 * rows.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.Map;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.impl.RemoteBNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replays the rows of a producer for restriction probes, keeping them in spillable storage.
 */
final class RestrictionReplay implements RestrictedInvocation {
	private static final Logger logger = LoggerFactory.getLogger(RestrictionReplay.class);
	private static final String SPILL_FILE_BYTES = "graphRestrictionReplaySpillFileBytes";
	private final QueryEvaluationStep producer;
	private final BindingSet originalInput;
	private final Supplier<CollectionFactory> collections;
	private final Function<Value, Value> capture;
	private final QueryModelNode metrics;
	private final RestrictionReplaySpill spill = new RestrictionReplaySpill();
	private CollectionFactory collectionFactory;
	private Map<Long, RestrictionReplaySpill.Row> rows;
	private long rowCount;
	/**
	 * Volatile because requestCancellation reads it without holding the lock.
	 */
	private volatile CloseableIteration<BindingSet> source;
	private boolean exhausted;
	private volatile boolean cancelled;
	private boolean closed;

	RestrictionReplay(QueryEvaluationStep producer, BindingSet originalInput,
			Supplier<CollectionFactory> collections, Function<Value, Value> capture, QueryModelNode metrics) {
		this.producer = producer;
		this.originalInput = originalInput;
		this.collections = collections;
		this.capture = capture;
		// Telemetry is kept only when it is enabled, so later checks need just a null test.
		this.metrics = metrics != null && metrics.isRuntimeTelemetryEnabled() ? metrics : null;
	}

	@Override
	public CloseableIteration<BindingSet> probe(RestrictionFrame frame) {
		return new LookAheadIteration<>() {
			// Each probe has its own cursor into the shared, zero-based row keys.
			private long index;

			@Override
			protected BindingSet getNextElement() {
				synchronized (RestrictionReplay.this) {
					for (;;) {
						if (isCancellationRequested() || RestrictionReplay.this.cancelled
								|| Thread.currentThread().isInterrupted()) {
							return null;
						}
						// A probe past the stored rows pulls one more from the producer; a row
						// another probe already stored is restored instead of being read again.
						if (index >= rowCount && !readNext()) {
							return null;
						}
						BindingSet row = spill.restore(rows.get(index++));
						if (frame.accepts(row)) {
							return new QueryBindingSet(row);
						}
					}
				}
			}

			@Override
			protected void handleClose() {
				// No per-probe resources.
			}

			@Override
			protected boolean forwardCancellation() {
				// Cancelling any probe cancels the whole replay, and with it every probe that
				// shares it.
				return RestrictionReplay.this.requestCancellation();
			}
		};
	}

	private boolean readNext() {
		if (exhausted || cancelled) {
			return false;
		}
		// The first pull creates the storage and starts the producer, so a replay that is never
		// probed never evaluates it.
		if (collectionFactory == null) {
			collectionFactory = collections.get();
			rows = collectionFactory.createMap();
			source = producer.evaluate(originalInput);
		}
		// Cancellation is checked again after hasNext, which may block.
		if (cancelled || !source.hasNext() || cancelled) {
			// exhausted is set on cancellation too, so later calls return false at once.
			exhausted = true;
			closeSource();
			return false;
		}
		BindingSet row = source.next();
		if (metrics != null) {
			metrics.incrementLongMetricActual("graphRestrictionReplayRows");
		}
		// Only values that capture changed replace the originals, with provenance preserved, and
		// graph frame bindings are carried over from the source row.
		QueryBindingSet owned = new QueryBindingSet(row);
		if (capture != null) {
			for (Binding binding : row) {
				Value value = binding.getValue();
				Value captured = RemoteBNode.preserveProvenance(value, capture.apply(value));
				if (value != captured) {
					owned.setBinding(binding.getName(), captured);
				}
			}
			GraphFrameBindings.preserve(row, owned);
		}
		// Keys run consecutively from 0, matching the probes' indexes.
		rows.put(rowCount++, spill.store(owned));
		return true;
	}

	private void closeSource() {
		// The field is cleared before close, so a repeated call closes nothing.
		CloseableIteration<BindingSet> current = source;
		source = null;
		if (current != null) {
			current.close();
		}
	}

	@Override
	public boolean requiresReplay() {
		return true;
	}

	@Override
	public boolean hasSeekCapability() {
		return false;
	}

	@Override
	public boolean requestCancellation() {
		cancelled = true;
		CooperativeCancellation.forward(source);
		return true;
	}

	@Override
	public void close() {
		// Cancellation is requested before taking the lock, which lets it reach a source that a
		// probe holding the lock may be waiting on.
		requestCancellation();
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			// try-with-resources closes the collection factory and then the spill even when
			// closing the source fails; a null factory is skipped.
			try (RestrictionReplaySpill spill = this.spill; CollectionFactory storage = collectionFactory) {
				try {
					closeSource();
				} catch (RuntimeException | Error failure) {
					try {
						clearRows();
					} catch (RuntimeException | Error closeFailure) {
						if (failure != closeFailure) {
							failure.addSuppressed(closeFailure);
						}
					}
					throw failure;
				}
				// The spill size is observed before the storage is closed by the enclosing try.
				try {
					observeSpillFileBytes(storage);
				} finally {
					clearRows();
				}
			}
		}
	}

	private void observeSpillFileBytes(CollectionFactory storage) {
		if (metrics == null || storage == null) {
			return;
		}
		try {
			OptionalLong footprint = storage.getSpillFileBytes();
			if (footprint.isPresent()) {
				// The metric keeps the largest footprint seen across the replays that report to
				// this node.
				metrics.setLongMetricActual(SPILL_FILE_BYTES, Math.max(
						metrics.getLongMetricActual(SPILL_FILE_BYTES), footprint.getAsLong()));
			}
		} catch (RuntimeException unavailable) {
			// Spill-file sizing is diagnostic only; it must not affect query execution.
			logger.debug("Unable to observe restriction replay spill file size", unavailable);
		}
	}

	private void clearRows() {
		if (rows != null) {
			rows.clear();
			rows = null;
		}
	}
}
