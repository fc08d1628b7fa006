/*
 * Answers TripleSource statement queries for a worker from a native LMDB query source. It
 * translates the bound terms to ids, scans stored records one requested context at a time, and
 * turns the ids back into values. Each term is materialized through RdfTermKey so that returned
 * statements hold standalone values. The iteration checks cancellation before each record and
 * keeps at most one record cursor open.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.model.RdfTermKey;

final class NativeWorkerTripleSource implements TripleSource {

	final NativeLmdbQuerySource source;
	private final ValueFactory valueFactory;

	NativeWorkerTripleSource(NativeLmdbQuerySource source, ValueFactory valueFactory) {
		this.source = source;
		this.valueFactory = valueFactory;
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subject, IRI predicate, Value object,
			Resource... contexts) {
		// -1 serves as the wildcard for an unbound position.
		long subj = subject == null ? -1 : source.idOf(subject);
		long pred = predicate == null ? -1 : source.idOf(predicate);
		long obj = object == null ? -1 : source.idOf(object);
		// A bound term that resolves to -1 has no stored id and cannot match, so the method
		// returns an empty iteration without opening any cursor.
		if ((subject != null && subj == -1) || (predicate != null && pred == -1)
				|| (object != null && obj == -1)) {
			return new EmptyIteration<>();
		}
		// Keeps request order and drops duplicates. For example, contexts (g, g, null) become [id
		// of g, 0], and each context is scanned once.
		LinkedHashSet<Long> requested = new LinkedHashSet<>();
		if (contexts.length == 0) {
			// -1 matches any context
			requested.add(-1L);
		} else {
			for (Resource context : contexts) {
				// 0 is the default graph
				long contextId = context == null ? 0L : source.idOf(context);
				// A named context without an id is dropped. If every requested context is dropped,
				// the set is empty and the first call to getNextElement returns null.
				if (context == null || contextId != -1) {
					requested.add(contextId);
				}
			}
		}
		Iterator<Long> contextIds = requested.iterator();
		// Cancellation is captured once here and shared by every cursor this iteration opens.
		NativeCancellationToken cancellation = NativeCancellationToken.forSource(source);
		NativeLmdbQuerySource.CursorCancellation cursorCancellation =
				NativeLmdbQuerySource.captureCursorCancellation(cancellation);
		return new LookAheadIteration<>() {

			private RecordIterator records;

			@Override
			protected Statement getNextElement() {
				try {
					// Opens a cursor for the next context when none is open and returns its first
					// remaining record. When the cursor is exhausted, it is closed and the loop
					// moves on to the next context.
					while (true) {
						cancellation.check();
						if (records == null) {
							if (!contextIds.hasNext()) {
								return null;
							}
							records = source.statements(subj, pred, obj, contextIds.next(), null,
									cursorCancellation);
						}
						long[] stored = records.next();
						if (stored != null) {
							// A stored context id of 0 is the default graph, so the statement gets
							// a null context.
							return valueFactory.createStatement((Resource) value(stored[0]),
									(IRI) value(stored[1]), value(stored[2]),
									stored[3] == 0 ? null : (Resource) value(stored[3]));
						}
						// Closing the exhausted cursor before the next context is opened keeps a
						// single cursor open at a time.
						records.close();
						records = null;
					}
				} catch (IOException ioe) {
					throw new QueryEvaluationException(ioe);
				}
			}

			@Override
			protected void handleClose() {
				// Releases the current cursor when iteration stops before all contexts are
				// drained.
				if (records != null) {
					records.close();
					records = null;
				}
			}
		};
	}

	private Value value(long id) {
		return capture(source.lazyValue(id));
	}

	/**
	 * Rebuilds the value through RdfTermKey; null passes through unchanged.
	 */
	private static Value capture(Value value) {
		return value == null ? null : RdfTermKey.of(value).toValue();
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		// Exposes the same materialization that statement construction uses.
		return NativeWorkerTripleSource::capture;
	}

	@Override
	public ValueFactory getValueFactory() {
		return valueFactory;
	}
}
