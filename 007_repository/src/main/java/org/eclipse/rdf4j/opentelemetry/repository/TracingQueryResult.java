/*
 * Query result that hands on its delegate's elements, counts them, and ends the evaluation's span
 * with that count when it is closed.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import io.opentelemetry.api.trace.Span;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryResult;

class TracingQueryResult<T> implements QueryResult<T> {

	static final String RESULT_COUNT = "org.eclipse.rdf4j.resultCount";

	private final QueryResult<T> delegate;
	private final Span span;
	private long count;
	private boolean closed;

	TracingQueryResult(QueryResult<T> delegate, Span span) {
		this.delegate = delegate;
		this.span = span;
	}

	QueryResult<T> getDelegate() {
		return delegate;
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		return delegate.hasNext();
	}

	@Override
	public T next() throws QueryEvaluationException {
		T next = delegate.next();
		count++;
		return next;
	}

	@Override
	public void remove() throws QueryEvaluationException {
		delegate.remove();
	}

	/**
	 * Ends the span once, after the delegate is closed, even when closing it fails.
	 */
	@Override
	public void close() throws QueryEvaluationException {
		try {
			delegate.close();
		} finally {
			if (!closed) {
				closed = true;
				span.setAttribute(RESULT_COUNT, count);
				span.end();
			}
		}
	}
}
