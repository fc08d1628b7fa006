/*
 * Serves statement lookups inside one native worker from NativeLmdbQuerySource. getStatements
 * resolves the pattern's values to ids, then scans lazily one context at a time, checking
 * cancellation before each record. Each record is turned back into a Statement of captured values.
 * A bound value with no id can match nothing, so it yields an empty iteration without a scan.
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

/**
 * RDF-term access for ordinary RDF4J subquery fallback inside one native worker. Returned values are captured as
 * copies so they stay detached from LMDB memory.
 */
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
		// -1 marks an unbound position; idOf also returns -1 for a value the store lacks, which
		// the next check tells apart.
		long subjectId = subject == null ? -1 : source.idOf(subject);
		long predicateId = predicate == null ? -1 : source.idOf(predicate);
		long objectId = object == null ? -1 : source.idOf(object);
		if ((subject != null && subjectId == -1) || (predicate != null && predicateId == -1)
				|| (object != null && objectId == -1)) {
			return new EmptyIteration<>();
		}
		// Ordered set, so a context listed twice is scanned once, in request order. No contexts
		// gives -1, meaning every context. A null context maps to id 0, and contexts unknown to
		// the store are dropped. If all of them are dropped the set is empty and nothing is
		// scanned.
		LinkedHashSet<Long> requested = new LinkedHashSet<>();
		if (contexts.length == 0) {
			requested.add(-1L);
		} else {
			for (Resource context : contexts) {
				long id = context == null ? 0 : source.idOf(context);
				if (context == null || id != -1) {
					requested.add(id);
				}
			}
		}
		Iterator<Long> contextIds = requested.iterator();
		NativeCancellationToken cancellation = NativeCancellationToken.forSource(source);
		return new LookAheadIteration<>() {
			/*
			 * Scan over the current context; it is closed before moving to the next context and when the
			 * iteration is closed.
			 */
			private RecordIterator records;

			@Override
			protected Statement getNextElement() {
				try {
					while (true) {
						cancellation.check();
						// A scan is opened only after the previous one is exhausted and closed.
						if (records == null) {
							if (!contextIds.hasNext()) {
								return null;
							}
							records = source.statements(subjectId, predicateId, objectId, contextIds.next());
						}
						long[] record = records.next();
						if (record != null) {
							// Records are laid out subject, predicate, object, context; context id
							// 0 becomes a null context.
							return valueFactory.createStatement((Resource) value(record[0]),
									(IRI) value(record[1]), value(record[2]),
									record[3] == 0 ? null : (Resource) value(record[3]));
						}
						records.close();
						records = null;
					}
				} catch (IOException failure) {
					// IOException from the store is rethrown unchecked, as getNextElement cannot
					// declare it.
					throw new QueryEvaluationException(failure);
				}
			}

			@Override
			protected void handleClose() {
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
	 * Round-trips through RdfTermKey to get a copy of the value; null stays null.
	 */
	private static Value capture(Value value) {
		return value == null ? null : RdfTermKey.of(value).toValue();
	}

	public Function<Value, Value> getValueCapturer() {
		return NativeWorkerTripleSource::capture;
	}

	@Override
	public ValueFactory getValueFactory() {
		return valueFactory;
	}
}
