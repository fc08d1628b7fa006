/*
 * Base of the tracing wrappers of an Operation: hands the bindings, dataset, inference and time limit
 * on to the delegate, and opens the spans of its subclasses' evaluations.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

import org.eclipse.rdf4j.http.client.QueryLoggingContext;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.opentelemetry.RDF4JOpenTelemetryConfig;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.Operation;

abstract class TracingOperation<T extends Operation> implements Operation {

	private final T delegate;
	private final String operation;
	protected final String repositoryId;
	private final RDF4JOpenTelemetryConfig config;
	private final Tracer tracer;

	TracingOperation(T delegate, String operation, String repositoryId, RDF4JOpenTelemetryConfig config,
			Tracer tracer) {
		this.delegate = delegate;
		this.operation = operation;
		this.repositoryId = repositoryId;
		this.config = config;
		this.tracer = tracer;
	}

	T getDelegate() {
		return delegate;
	}

	/**
	 * Starts a span as a child of the current one, with the repository id and, if configured, the operation's text.
	 */
	Span startSpan(String name) {
		SpanBuilder builder = tracer.spanBuilder(name).setAttribute(QueryLoggingContext.REPOSITORY_ID, repositoryId);
		if (config.recordQueryText()) {
			builder.setAttribute("db.query.text", operation);
		}
		return builder.startSpan();
	}

	/**
	 * Marks the span failed and ends it.
	 */
	static void fail(Span span, RuntimeException failure) {
		span.recordException(failure);
		span.setStatus(StatusCode.ERROR);
		span.end();
	}

	@Override
	public void setBinding(String name, Value value) {
		delegate.setBinding(name, value);
	}

	@Override
	public void removeBinding(String name) {
		delegate.removeBinding(name);
	}

	@Override
	public void clearBindings() {
		delegate.clearBindings();
	}

	@Override
	public BindingSet getBindings() {
		return delegate.getBindings();
	}

	@Override
	public void setDataset(Dataset dataset) {
		delegate.setDataset(dataset);
	}

	@Override
	public Dataset getDataset() {
		return delegate.getDataset();
	}

	@Override
	public void setIncludeInferred(boolean includeInferred) {
		delegate.setIncludeInferred(includeInferred);
	}

	@Override
	public boolean getIncludeInferred() {
		return delegate.getIncludeInferred();
	}

	@Override
	public void setMaxExecutionTime(int maxExecutionTimeSeconds) {
		delegate.setMaxExecutionTime(maxExecutionTimeSeconds);
	}

	@Override
	public int getMaxExecutionTime() {
		return delegate.getMaxExecutionTime();
	}
}
