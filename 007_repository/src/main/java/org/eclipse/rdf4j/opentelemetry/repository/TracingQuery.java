/*
 * Wraps a Query so that calls reach the delegate query, while a query logging context built from
 * the repository id and the current span's trace identifiers is active. The protected
 * activateLoggingContext builds that context for any span, so subclasses can apply it around their
 * own calls.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.Tracer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.http.client.QueryLoggingContext;
import org.eclipse.rdf4j.opentelemetry.RDF4JOpenTelemetryConfig;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.explanation.Explanation;

abstract class TracingQuery<T extends Query> extends TracingOperation<T> implements Query {

	TracingQuery(T delegate, String operationString, String repositoryId, RDF4JOpenTelemetryConfig config,
			Tracer tracer) {
		super(delegate, operationString, repositoryId, config, tracer);
	}

	@Override
	public Explanation explain(Explanation.Level level) {
		// The try-with-resources block closes the activation when explain returns or throws, so
		// the context stays set only during the delegate's call.
		try (QueryLoggingContext.Activation ignored = activateLoggingContext(Span.current())) {
			return getDelegate().explain(level);
		}
	}

	protected QueryLoggingContext.Activation activateLoggingContext(Span span) {
		Map<String, String> context = new HashMap<>();
		context.put("org.eclipse.rdf4j.repositoryId", repositoryId);
		SpanContext spanContext = span.getSpanContext();
		// With no active span the context is invalid, so only the repositoryId entry goes into the
		// map.
		if (spanContext.isValid()) {
			context.put("traceId", spanContext.getTraceId());
			context.put("spanId", spanContext.getSpanId());
			context.put("traceFlags", spanContext.getTraceFlags().asHex());
		}
		return QueryLoggingContext.activateMdc(context);
	}

	/*
	 * setMaxQueryTime and getMaxQueryTime are deprecated and are forwarded to the new methods.
	 */
	@Deprecated
	public void setMaxQueryTime(int maxQueryTime) {
		getDelegate().setMaxExecutionTime(maxQueryTime);
	}

	@Deprecated
	public int getMaxQueryTime() {
		return getDelegate().getMaxExecutionTime();
	}
}
