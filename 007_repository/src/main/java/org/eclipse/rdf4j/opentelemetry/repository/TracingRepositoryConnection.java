/*
 * Connection that hands every call on to its delegate and wraps the tuple queries it prepares in
 * TracingTupleQuery.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import io.opentelemetry.api.trace.Tracer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.opentelemetry.RDF4JOpenTelemetryConfig;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.repository.DelegatingRepositoryConnection;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;

/**
 * prepareTupleQuery is the only method shown here that adds tracing; every other method hands its
 * arguments unchanged to the delegate and returns the delegate's result.
 */
class TracingRepositoryConnection implements DelegatingRepositoryConnection {

	/**
	 * The tracing repository that created this connection, not the delegate's own repository.
	 */
	private final Repository repository;
	/**
	 * Received open from the caller; this wrapper closes it in close, and all untraced calls go to
	 * it.
	 */
	private final RepositoryConnection delegate;
	private final String repositoryId;
	private final RDF4JOpenTelemetryConfig config;
	private final Tracer tracer;

	/**
	 * Takes over the delegate connection and keeps the repository id, config and tracer for the
	 * tuple queries it prepares.
	 */
	TracingRepositoryConnection(Repository repository, RepositoryConnection delegate, String repositoryId,
			RDF4JOpenTelemetryConfig config, Tracer tracer) {
		this.repository = repository;
		this.delegate = delegate;
		this.repositoryId = repositoryId;
		this.config = config;
		this.tracer = tracer;
	}

	@Override
	public RepositoryConnection getDelegate() {
		return delegate;
	}

	@Override
	public TupleQuery prepareTupleQuery(QueryLanguage ql, String query, String baseURI)
			throws RepositoryException, MalformedQueryException {
		// Preparing is not traced; the span opens only when the wrapped query is evaluated. The
		// query string is kept as the operation text that startSpan records as db.query.text when
		// the config asks for query text, while ql and baseURI go only to the delegate.
		return new TracingTupleQuery(delegate.prepareTupleQuery(ql, query, baseURI), query, repositoryId, config,
				tracer);
	}

	@Override
	public Repository getRepository() {
		// Returns the wrapper, so code that reaches the repository through this connection gets
		// connections that trace too.
		return repository;
	}

	@Override
	public ValueFactory getValueFactory() {
		return delegate.getValueFactory();
	}

	@Override
	public void setParserConfig(ParserConfig parserConfig) {
		delegate.setParserConfig(parserConfig);
	}

	@Override
	public ParserConfig getParserConfig() {
		return delegate.getParserConfig();
	}

	@Override
	public boolean isOpen() throws RepositoryException {
		return delegate.isOpen();
	}

	@Override
	public void close() throws RepositoryException {
		// Closes only the delegate; spans of results still open are ended by those results' own
		// close.
		delegate.close();
	}

	@Override
	public GraphQuery prepareGraphQuery(QueryLanguage ql, String query, String baseURI)
			throws RepositoryException, MalformedQueryException {
		// Graph and boolean queries and updates are prepared by the delegate and returned without
		// a tracing wrapper, so their evaluations open no span.
		return delegate.prepareGraphQuery(ql, query, baseURI);
	}

	@Override
	public BooleanQuery prepareBooleanQuery(QueryLanguage ql, String query, String baseURI)
			throws RepositoryException, MalformedQueryException {
		return delegate.prepareBooleanQuery(ql, query, baseURI);
	}

	@Override
	public Update prepareUpdate(QueryLanguage ql, String update, String baseURI)
			throws RepositoryException, MalformedQueryException {
		return delegate.prepareUpdate(ql, update, baseURI);
	}

	@Override
	public RepositoryResult<Resource> getContextIDs() throws RepositoryException {
		return delegate.getContextIDs();
	}

	@Override
	public boolean hasStatement(Resource subj, IRI pred, Value obj, boolean includeInferred, Resource... contexts)
			throws RepositoryException {
		return delegate.hasStatement(subj, pred, obj, includeInferred, contexts);
	}

	@Override
	public long size(Resource... contexts) throws RepositoryException {
		return delegate.size(contexts);
	}

	@Override
	public void begin() throws RepositoryException {
		// Transaction calls pass straight through and open no span.
		delegate.begin();
	}

	@Override
	public boolean isActive() throws RepositoryException {
		return delegate.isActive();
	}

	@Override
	public void commit() throws RepositoryException {
		delegate.commit();
	}

	@Override
	public void rollback() throws RepositoryException {
		delegate.rollback();
	}

	@Override
	public void add(Resource subject, IRI predicate, Value object, Resource... contexts) throws RepositoryException {
		// Writes, including parsing from a stream, file or URL, go to the delegate untraced.
		delegate.add(subject, predicate, object, contexts);
	}

	@Override
	public void add(InputStream in, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException {
		delegate.add(in, baseURI, format, contexts);
	}

	@Override
	public void add(File file, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException {
		delegate.add(file, baseURI, format, contexts);
	}

	@Override
	public void add(URL url, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException {
		delegate.add(url, baseURI, format, contexts);
	}

	@Override
	public RepositoryResult<Namespace> getNamespaces() throws RepositoryException {
		return delegate.getNamespaces();
	}

	@Override
	public String getNamespace(String prefix) throws RepositoryException {
		return delegate.getNamespace(prefix);
	}

	@Override
	public void setNamespace(String prefix, String name) throws RepositoryException {
		delegate.setNamespace(prefix, name);
	}
}
