package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.ConvertingIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/**
 * Caches source-carrier results per frame.
 *
 * <p>
 * A result is admitted only if the whole cancellation-observed pull completes. Close, cancellation, interruption, an
 * oversized result or a triple term during result capture discards the accumulation.
 */
public final class RestrictionResultCache implements RestrictedInvocation {

	/** Cached restriction keys admitted by distinct carrier frames. */
	static final int MAX_KEYS = 64;

	/** Cap on the accounted bytes of materialized bindings. */
	static final long MAX_ACCOUNTED_BYTES = 1_048_576;

	private final RestrictedInvocation delegate;

	private final Function<Value, Value> capture;

	private final Join telemetry;

	private record Entry(List<BindingSet> rows, long bytes) {
	}

	/** Access-ordered; reads promote the entry so the least recently used key leaves first. */
	private final LinkedHashMap<RestrictionFrame, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

	/**
	 * Sum of the bytes of admitted entries. Accumulations still in progress are not included.
	 */
	private long bytes;

	public RestrictionResultCache(RestrictedInvocation delegate, Function<Value, Value> capture, Join telemetry) {
		this.delegate = delegate;
		this.capture = capture;
		this.telemetry = telemetry;
	}

	/** Estimated key size: header, carrier slots and terms; negative when a remote blank node or triple term prevents reuse. */
	static long keyBytes(RestrictionFrame frame) {
		// Example: two slots, holding a 20-char IRI and an unbound value, give 96 + 32 + (64 + 40)
		// + 0 = 232.
		long total = 96 + 16L * frame.layout().size();
		for (int i = 0; i < frame.layout().size(); i++) {
			var value = frame.value(i);
			if (value instanceof RemoteBNode || value instanceof TripleTerm) {
				return -1;
			}
			total += termBytes(value);
		}
		return total;
	}

	@Override
	public CloseableIteration<BindingSet> probe(RestrictionFrame frame) {
		long keyBytes = keyBytes(frame);
		// Uncacheable or oversized keys bypass the cache entirely.
		if (keyBytes < 0 || keyBytes > MAX_ACCOUNTED_BYTES) {
			return delegate.probe(frame);
		}

		var hit = entries.get(frame);
		if (hit != null) {
			if (telemetry.isRuntimeTelemetryEnabled()) {
				telemetry.incrementLongMetricActual("graphRestrictionCacheHits");
			}
			// Each hit row is copied, so a caller's changes never reach the cached list.
			return new ConvertingIteration<>(new CloseableIteratorIteration<>(hit.rows.iterator())) {
				@Override
				protected BindingSet convert(BindingSet row) {
					return new QueryBindingSet(row);
				}
			};
		}

		var source = delegate.probe(frame);
		// A scan that closes without exhaustion must not admit a prefix.
		final long initialBytes = keyBytes;
		// Makes room for the key's own charge before any rows arrive.
		trimFor(initialBytes);
		return new LookAheadIteration<>() {
			private ArrayList<BindingSet> pending = new ArrayList<>();

			private long charge = initialBytes;

			@Override
			protected BindingSet getNextElement() {
				if (!source.hasNext()) {
					// A result is admitted only after exhaustion. It is never admitted when
					// capture was abandoned, the thread is interrupted or cancellation was
					// requested.
					if (pending != null && !Thread.currentThread().isInterrupted() && !isCancellationRequested()) {
						remember(frame, new Entry(List.copyOf(pending), charge));
					}
					return null;
				}
				var original = source.next();
				if (pending != null) {
					// Example: one binding named x holding a 10-char IRI adds 96 + 48 + 2 + (64 +
					// 20) = 230.
					charge += 96 + 48L * original.size();
					for (var binding : original) {
						if (binding.getValue() instanceof TripleTerm) {
							// Capture is abandoned but rows keep flowing, so the caller still sees
							// the full result.
							pending = null;
							return original;
						}
						charge += 2L * binding.getName().length() + termBytes(binding.getValue());
					}
					if (charge > MAX_ACCOUNTED_BYTES) {
						pending = null;
						return original;
					}
					// Retain the cache's own row, not a mutation aliased by this operator's caller.
					trimFor(charge);
					var retained = new QueryBindingSet(original);
					if (capture != null) {
						for (var binding : original) {
							var value = binding.getValue();
							retained.setBinding(binding.getName(),
									RemoteBNode.preserveProvenance(value, capture.apply(value)));
						}
					}
					pending.add(GraphFrameBindings.preserve(original, retained));
				}
				return original;
			}

			@Override
			protected boolean forwardCancellation() {
				return CooperativeCancellation.forward(source);
			}

			@Override
			protected void handleClose() {
				pending = null;
				source.close();
			}
		};
	}

	private void remember(RestrictionFrame key, Entry entry) {
		var previous = entries.remove(key);
		if (previous != null) {
			bytes -= previous.bytes;
		}
		// At MAX_KEYS the least recently used entry leaves first.
		if (entries.size() >= MAX_KEYS) {
			bytes -= entries.pollFirstEntry().getValue().bytes;
		}
		entries.put(key, entry);
		bytes += entry.bytes;
	}

	/** Evicts completed results until the next accumulation fits the cap, and records the peak size. */
	private void trimFor(long pending) {
		// pending never exceeds the cap here, because larger keys and accumulations are turned
		// away first. Evicting down to an empty cache therefore always suffices.
		while (!entries.isEmpty() && bytes + pending > MAX_ACCOUNTED_BYTES) {
			bytes -= entries.pollFirstEntry().getValue().bytes;
		}
		if (telemetry.isRuntimeTelemetryEnabled()) {
			telemetry.setLongMetricActual("graphRestrictionPeakCacheBytes",
					Math.max(bytes + pending, telemetry.getLongMetricActual("graphRestrictionPeakCacheBytes")));
		}
	}

	/**
	 * Rough size estimate of a term: an object header plus the UTF-16 string value, and for literals the datatype and
	 * language.
	 */
	private static long termBytes(Value term) {
		// An unbound slot costs nothing.
		if (term == null) {
			return 0;
		}
		long total = 64 + 2L * term.stringValue().length();
		if (term instanceof Literal literal) {
			total += 2L * literal.getDatatype().stringValue().length();
			total += literal.getLanguage().map(language -> 2L * language.length()).orElse(0L);
		}
		return total;
	}

	@Override
	public boolean requestCancellation() {
		return delegate.requestCancellation();
	}

	@Override
	public void completeNormally() {
		delegate.completeNormally();
	}

	@Override
	public void close() {
		// Drops all entries and resets the count before closing the delegate.
		entries.clear();
		bytes = 0;
		delegate.close();
	}
}
