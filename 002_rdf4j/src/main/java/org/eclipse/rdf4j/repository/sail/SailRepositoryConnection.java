/*
 * Exposes a store connection through the repository connection interface. Reads and transaction
 * calls pass straight to the store connection and rewrap store exceptions. Queries and updates are
 * parsed here and handed to the query and update classes, which evaluate through
 * getSailConnection. Single-statement and namespace changes run through change, and bulk loads
 * through load. Both open and commit a transaction of their own only when none is active, and roll
 * back only that transaction on failure. The parser configuration held here is used by loads and
 * by updates.
 */
package org.eclipse.rdf4j.repository.sail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.parser.ParsedBooleanQuery;
import org.eclipse.rdf4j.query.parser.ParsedGraphQuery;
import org.eclipse.rdf4j.query.parser.ParsedTupleQuery;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.repository.util.RDFInserter;
import org.eclipse.rdf4j.repository.util.RDFLoader;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;

/**
 * A connection to a {@link SailRepository}, on a connection to its store. Outside a transaction each change is
 * committed on its own.
 */
public class SailRepositoryConnection implements RepositoryConnection {

	private final SailRepository repository;

	private final SailConnection sailConnection;

	/**
	 * Replaced by setParserConfig and read again on each load and update, so a config set later
	 * applies only to later operations.
	 */
	private ParserConfig parserConfig = new ParserConfig();

	protected SailRepositoryConnection(SailRepository repository, SailConnection sailConnection) {
		this.repository = repository;
		this.sailConnection = sailConnection;
	}

	public SailConnection getSailConnection() {
		return sailConnection;
	}

	@Override
	public Repository getRepository() {
		return repository;
	}

	@Override
	public ValueFactory getValueFactory() {
		// Values come from the repository, which takes them from the store's factory.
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
		try {
			return sailConnection.isOpen();
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public void close() throws RepositoryException {
		try {
			sailConnection.close();
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public SailTupleQuery prepareTupleQuery(QueryLanguage ql, String query, String baseURI)
			throws MalformedQueryException {
		// A malformed query fails here with MalformedQueryException, before any query object
		// exists; evaluation waits until evaluate is called on the returned query.
		ParsedTupleQuery parsedQuery = QueryParserUtil.parseTupleQuery(ql, query, baseURI);
		return new SailTupleQuery(parsedQuery, this);
	}

	@Override
	public SailGraphQuery prepareGraphQuery(QueryLanguage ql, String query, String baseURI)
			throws MalformedQueryException {
		ParsedGraphQuery parsedQuery = QueryParserUtil.parseGraphQuery(ql, query, baseURI);
		return new SailGraphQuery(parsedQuery, this);
	}

	@Override
	public SailBooleanQuery prepareBooleanQuery(QueryLanguage ql, String query, String baseURI)
			throws MalformedQueryException {
		ParsedBooleanQuery parsedQuery = QueryParserUtil.parseBooleanQuery(ql, query, baseURI);
		return new SailBooleanQuery(parsedQuery, this);
	}

	@Override
	public SailUpdate prepareUpdate(QueryLanguage ql, String update, String baseURI)
			throws MalformedQueryException {
		return new SailUpdate(QueryParserUtil.parseUpdate(ql, update, baseURI), this);
	}

	@Override
	public RepositoryResult<Resource> getContextIDs() throws RepositoryException {
		try {
			CloseableIteration<? extends Resource> contexts = sailConnection.getContextIDs();
			// A store that can expose its result values gets to wrap the context iteration before
			// it is handed out.
			if (sailConnection instanceof SailResultValueExposure exposure) {
				contexts = exposure.exposeIteration(contexts, SailResultValueExtractor.RESOURCES);
			}
			return new RepositoryResult<>(contexts);
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public boolean hasStatement(Resource subj, IRI pred, Value obj, boolean includeInferred, Resource... contexts)
			throws RepositoryException {
		try {
			return sailConnection.hasStatement(subj, pred, obj, includeInferred, contexts);
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public long size(Resource... contexts) throws RepositoryException {
		try {
			return sailConnection.size(contexts);
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public void begin() throws RepositoryException {
		try {
			sailConnection.begin();
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isActive() throws RepositoryException {
		try {
			return sailConnection.isActive();
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public void commit() throws RepositoryException {
		// Flush, prepare, then commit, so pending changes reach the store and are prepared before
		// the commit. commit itself does not roll back when a step fails.
		try {
			sailConnection.flush();
			sailConnection.prepare();
			sailConnection.commit();
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public void rollback() throws RepositoryException {
		try {
			sailConnection.rollback();
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public void add(Resource subject, IRI predicate, Value object, Resource... contexts) throws RepositoryException {
		// Outside a transaction, this single statement is committed on its own through change.
		change(() -> sailConnection.addStatement(subject, predicate, object, contexts));
	}

	@Override
	public void add(InputStream in, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException {
		// Each parsed statement goes through an RDFInserter on this connection with the given
		// contexts, so it joins the transaction that load opened or the caller's own.
		load(loader -> loader.load(in, null, baseURI, format, new RDFInserter(this, contexts)));
	}

	@Override
	public void add(File file, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException {
		load(loader -> loader.load(file, baseURI, format, new RDFInserter(this, contexts)));
	}

	@Override
	public void add(URL url, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException {
		load(loader -> loader.load(url, baseURI, format, new RDFInserter(this, contexts)));
	}

	@Override
	public RepositoryResult<Namespace> getNamespaces() throws RepositoryException {
		try {
			return new RepositoryResult<>(sailConnection.getNamespaces());
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public String getNamespace(String prefix) throws RepositoryException {
		try {
			return sailConnection.getNamespace(prefix);
		} catch (SailException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public void setNamespace(String prefix, String name) throws RepositoryException {
		change(() -> sailConnection.setNamespace(prefix, name));
	}

	/**
	 * Runs a change in the open transaction, or in one of its own that is committed when the change succeeds and
	 * rolled back when it fails.
	 */
	void change(Runnable change) throws RepositoryException {
		// local is true only when no transaction was open. Only then does this method begin,
		// commit or roll back, so a caller's transaction stays under the caller's control.
		boolean local = !isActive();
		if (local) {
			begin();
		}
		try {
			// The commit is inside the try, so a failing commit also triggers the local rollback.
			change.run();
			if (local) {
				commit();
			}
		} catch (SailException e) {
			rollbackLocal(local);
			throw new RepositoryException(e.getMessage(), e);
		} catch (RuntimeException | Error e) {
			rollbackLocal(local);
			throw e;
		}
	}

	/**
	 * Follows the same transaction rule as change, for a parser run through an RDFLoader built
	 * from the current parser config and value factory.
	 */
	private void load(Load load) throws IOException, RDFParseException, RepositoryException {
		boolean local = !isActive();
		if (local) {
			begin();
		}
		try {
			load.into(new RDFLoader(parserConfig, getValueFactory()));
			if (local) {
				commit();
			}
		} catch (RDFHandlerException e) {
			rollbackLocal(local);
			// A failure of the repository while inserting reaches here wrapped by the parser.
			if (e.getCause() instanceof RepositoryException repositoryException) {
				throw repositoryException;
			}
			throw new RepositoryException(e.getMessage(), e);
		} catch (IOException | RuntimeException | Error e) {
			rollbackLocal(local);
			throw e;
		}
	}

	private void rollbackLocal(boolean local) {
		// Rolls back only a transaction this call began, and only while it is still active.
		if (local && isActive()) {
			rollback();
		}
	}

	/**
	 * Lets each add overload choose which RDFLoader.load variant to call, while load supplies the
	 * transaction handling.
	 */
	private interface Load {
		void into(RDFLoader loader) throws IOException;
	}
}
