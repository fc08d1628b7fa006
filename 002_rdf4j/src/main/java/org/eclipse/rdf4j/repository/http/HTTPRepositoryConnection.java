/*
 * Connects to one repository on a server through a single protocol session, which all its queries
 * and updates share. Reads go straight to that session. Each write shown here is built as a
 * Runnable and handed to change: the adds, the namespace changes, and executed updates through
 * HTTPUpdate. change runs the write at once, or queues it in the transaction list, and commit then
 * runs the queue in order. A non-null transaction list is the only sign of an active transaction,
 * so begin, commit, rollback and close all work by setting or clearing that one field.
 */
package org.eclipse.rdf4j.repository.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.http.client.RDF4JProtocolSession;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.repository.util.RDFLoader;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;

/**
 * A connection to an {@link HTTPRepository}. Data to add is read here and sent as one request; outside a transaction
 * each change is sent at once, inside one the changes wait for the commit and are then sent in their order.
 */
public class HTTPRepositoryConnection implements RepositoryConnection {

	private final HTTPRepository repository;

	private final RDF4JProtocolSession session;

	/**
	 * Used by each add that reads a stream, file or URL. setParserConfig replaces it whole.
	 */
	private ParserConfig parserConfig = new ParserConfig();

	/**
	 * Changes queued by the active transaction, in the order they were made.
	 */
	private List<Runnable> transaction;

	/**
	 * Volatile, so a close made on one thread shows in isOpen on another.
	 */
	private volatile boolean open = true;

	public HTTPRepositoryConnection(HTTPRepository repository, RDF4JProtocolSession session) {
		this.repository = repository;
		this.session = session;
	}

	public RDF4JProtocolSession getSession() {
		return session;
	}

	@Override
	public Repository getRepository() {
		return repository;
	}

	@Override
	public ValueFactory getValueFactory() {
		return repository.getValueFactory();
	}

	@Override
	public void setParserConfig(ParserConfig config) {
		parserConfig = config;
	}

	@Override
	public ParserConfig getParserConfig() {
		return parserConfig;
	}

	@Override
	public boolean isOpen() throws RepositoryException {
		return open;
	}

	/**
	 * Closes the connection; changes of a transaction that was not committed are dropped.
	 */
	@Override
	public void close() throws RepositoryException {
		open = false;
		transaction = null;
	}

	@Override
	public HTTPTupleQuery prepareTupleQuery(QueryLanguage ql, String query, String baseURI) {
		return new HTTPTupleQuery(session, query, baseURI);
	}

	@Override
	public HTTPGraphQuery prepareGraphQuery(QueryLanguage ql, String query, String baseURI) {
		return new HTTPGraphQuery(session, query, baseURI);
	}

	@Override
	public HTTPBooleanQuery prepareBooleanQuery(QueryLanguage ql, String query, String baseURI) {
		return new HTTPBooleanQuery(session, query, baseURI);
	}

	@Override
	public HTTPUpdate prepareUpdate(QueryLanguage ql, String update, String baseURI) {
		// The update gets the connection rather than only the session, so its execute goes through
		// change and joins an active transaction.
		return new HTTPUpdate(this, update, baseURI);
	}

	@Override
	public RepositoryResult<Resource> getContextIDs() throws RepositoryException {
		// The session's list is wrapped in a closeable iteration because RepositoryResult takes
		// one.
		return new RepositoryResult<>(new CloseableIteratorIteration<>(session.getContextIDs().iterator()));
	}

	@Override
	public boolean hasStatement(Resource subj, IRI pred, Value obj, boolean includeInferred, Resource... contexts)
			throws RepositoryException {
		// Answers by asking the session for the matching statements and checking whether any came
		// back.
		return !session.getStatements(subj, pred, obj, includeInferred, contexts).isEmpty();
	}

	@Override
	public long size(Resource... contexts) throws RepositoryException {
		return session.size(contexts);
	}

	@Override
	public void begin() throws RepositoryException {
		// A second begin fails and leaves the queued changes of the first transaction as they are.
		if (transaction != null) {
			throw new RepositoryException("A transaction is already active");
		}
		transaction = new ArrayList<>();
	}

	@Override
	public boolean isActive() throws RepositoryException {
		return transaction != null;
	}

	@Override
	public void commit() throws RepositoryException {
		if (transaction == null) {
			throw new RepositoryException("No transaction is active");
		}
		// The list is detached before any change runs, so the changes run with no transaction
		// active. If one change throws, the later ones are not run, the ones already sent stay on
		// the server, and no transaction remains.
		List<Runnable> changes = transaction;
		transaction = null;
		changes.forEach(Runnable::run);
	}

	@Override
	public void rollback() throws RepositoryException {
		// Also accepted when no transaction is active; then it does nothing.
		transaction = null;
	}

	/**
	 * Sends a change, or keeps it for the commit of the active transaction.
	 */
	void change(Runnable change) {
		// Each queued change captures data that was already built, so its Model is held until
		// commit, or dropped with the list.
		if (transaction != null) {
			transaction.add(change);
		} else {
			change.run();
		}
	}

	@Override
	public void add(Resource subject, IRI predicate, Value object, Resource... contexts) throws RepositoryException {
		// The statement goes into its own Model at this call, so a queued change later sends
		// exactly what was added here.
		Model data = new LinkedHashModel();
		data.add(subject, predicate, object, contexts);
		change(() -> session.addData(data));
	}

	@Override
	public void add(InputStream in, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException {
		Model data = new LinkedHashModel();
		// Parsing happens now, before change. Parse errors therefore come from the add call even
		// inside a transaction, and the stream is read here rather than at commit.
		new RDFLoader(parserConfig, getValueFactory()).load(in, null, baseURI, format, collector(data, contexts));
		change(() -> session.addData(data));
	}

	@Override
	public void add(File file, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException {
		Model data = new LinkedHashModel();
		new RDFLoader(parserConfig, getValueFactory()).load(file, baseURI, format, collector(data, contexts));
		change(() -> session.addData(data));
	}

	@Override
	public void add(URL url, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException {
		Model data = new LinkedHashModel();
		new RDFLoader(parserConfig, getValueFactory()).load(url, baseURI, format, collector(data, contexts));
		change(() -> session.addData(data));
	}

	/**
	 * Collects parsed statements, in the given contexts where there are any, and the namespaces of the data.
	 */
	private static AbstractRDFHandler collector(Model data, Resource... contexts) {
		return new AbstractRDFHandler() {
			@Override
			public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
				data.setNamespace(prefix, uri);
			}

			@Override
			public void handleStatement(Statement st) throws RDFHandlerException {
				// Without contexts, each statement keeps its own context, or none. With contexts,
				// its own context is dropped and it is added once for each given context, so two
				// contexts turn one parsed statement into two.
				if (contexts.length == 0) {
					data.add(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext());
				} else {
					data.add(st.getSubject(), st.getPredicate(), st.getObject(), contexts);
				}
			}
		};
	}

	@Override
	public RepositoryResult<Namespace> getNamespaces() throws RepositoryException {
		return new RepositoryResult<>(new CloseableIteratorIteration<>(session.getNamespaces().iterator()));
	}

	@Override
	public String getNamespace(String prefix) throws RepositoryException {
		return session.getNamespace(prefix);
	}

	@Override
	public void setNamespace(String prefix, String name) throws RepositoryException {
		// Queued like data changes, so inside a transaction getNamespace still returns the old
		// name until commit.
		change(() -> session.setNamespace(prefix, name));
	}
}
