/*
 * Tuple query whose evaluation runs in a span: the result keeps the span open until it is closed,
 * and the delegate evaluates with the span current and the query logging context active.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import org.eclipse.rdf4j.http.client.QueryLoggingContext;
import org.eclipse.rdf4j.opentelemetry.RDF4JOpenTelemetryConfig;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.TupleQueryResultHandlerException;

class TracingTupleQuery extends TracingQuery<TupleQuery> implements TupleQuery {

	private static final String SPAN_NAME = "tupleQuery";

	TracingTupleQuery(TupleQuery delegate, String query, String repositoryId, RDF4JOpenTelemetryConfig config,
			Tracer tracer) {
		super(delegate, query, repositoryId, config, tracer);
	}

	@Override
	public TupleQueryResult evaluate() throws QueryEvaluationException {
		// The span is started before evaluation, so a failure while preparing the result is still
		// recorded on it.
		Span span = startSpan(SPAN_NAME);
		try (Scope ignored = span.makeCurrent();
				QueryLoggingContext.Activation context = activateLoggingContext(span)) {
			// The span is handed to the result rather than ended here. The scope and the logging
			// context close when the try block exits, but the span stays open until the result is
			// closed, as the test checks.
			return new TracingTupleQueryResult(getDelegate().evaluate(), span);
		} catch (RuntimeException e) {
			// fail records the exception, sets the error status and ends the span; the same
			// exception is then rethrown.
			fail(span, e);
			throw e;
		}
	}

	@Override
	public void evaluate(TupleQueryResultHandler handler)
			throws QueryEvaluationException, TupleQueryResultHandlerException {
		Span span = startSpan(SPAN_NAME);
		try (Scope ignored = span.makeCurrent();
				QueryLoggingContext.Activation context = activateLoggingContext(span)) {
			getDelegate().evaluate(handler);
		} catch (RuntimeException e) {
			fail(span, e);
			throw e;
		}
		// The handler form consumes every solution inside the call, so the span ends right after
		// it. This line is reached only on success, because on failure fail has already ended the
		// span.
		span.end();
	}
}
