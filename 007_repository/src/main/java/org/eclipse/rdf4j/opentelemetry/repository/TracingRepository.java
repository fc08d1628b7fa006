/*
 * Repository wrapper whose connections trace the evaluation of their tuple queries with the given
 * tracer, under the given repository id.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import io.opentelemetry.api.trace.Tracer;

import org.eclipse.rdf4j.opentelemetry.RDF4JOpenTelemetryConfig;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.base.RepositoryWrapper;

/**
 * getConnection is the only override; everything else is inherited from RepositoryWrapper.
 */
public class TracingRepository extends RepositoryWrapper {

	/**
	 * Fixed at construction and handed to every connection, so all spans from this repository
	 * carry the same id, config and tracer.
	 */
	private final String repositoryId;
	private final RDF4JOpenTelemetryConfig config;
	private final Tracer tracer;

	public TracingRepository(Repository delegate, String repositoryId, RDF4JOpenTelemetryConfig config,
			Tracer tracer) {
		super(delegate);
		this.repositoryId = repositoryId;
		this.config = config;
		this.tracer = tracer;
	}

	@Override
	public RepositoryConnection getConnection() throws RepositoryException {
		// Each call opens a new delegate connection and wraps it, passing this wrapper as the
		// connection's repository, so getRepository on the connection returns the tracing wrapper.
		return new TracingRepositoryConnection(this, super.getConnection(), repositoryId, config, tracer);
	}
}
