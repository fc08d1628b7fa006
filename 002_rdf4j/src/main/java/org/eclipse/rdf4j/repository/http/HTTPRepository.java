package org.eclipse.rdf4j.repository.http;

import java.io.File;
import java.util.List;

import org.eclipse.rdf4j.http.client.RDF4JProtocolSession;
import org.eclipse.rdf4j.http.protocol.LmdbForceableStrategy;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.repository.DelegatingRepositoryConnection;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;

/**
 * A repository of a server, reached over its repository protocol ({@link RDF4JProtocolSession}) by the server's URL
 * and the repository's id, with a user and password where the server asks for them.
 */
public class HTTPRepository implements Repository {

	private final String serverURL;

	private final String repositoryID;

	private String username;

	private String password;

	private File dataDir;

	private volatile boolean initialized;

	public HTTPRepository(String serverURL, String repositoryID) {
		this.serverURL = serverURL;
		this.repositoryID = repositoryID;
	}

	public String getServerURL() {
		return serverURL;
	}

	public String getRepositoryID() {
		return repositoryID;
	}

	public void setUsernameAndPassword(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * A new session on this repository with its credentials.
	 */
	public RDF4JProtocolSession createHTTPClient() {
		RDF4JProtocolSession session = new RDF4JProtocolSession(serverURL, repositoryID);
		session.setUsernameAndPassword(username, password);
		return session;
	}

	/**
	 * A folder of this client's own; the repository's data stays on its server.
	 */
	@Override
	public void setDataDir(File dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public File getDataDir() {
		return dataDir;
	}

	@Override
	public void init() throws RepositoryException {
		initialized = true;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void shutDown() throws RepositoryException {
		initialized = false;
	}

	@Override
	public boolean isWritable() throws RepositoryException {
		return true;
	}

	@Override
	public RepositoryConnection getConnection() throws RepositoryException {
		init();
		return new HTTPRepositoryConnection(this, createHTTPClient());
	}

	@Override
	public ValueFactory getValueFactory() {
		return SimpleValueFactory.getInstance();
	}

	/**
	 * Cancels the query that runs on the server under a request id.
	 *
	 * @throws RDF4JProtocolSession.QueryCancellationNotFoundException when the server runs none under that id
	 */
	public void cancelQuery(String queryRequestId) throws RepositoryException {
		createHTTPClient().cancelQuery(queryRequestId);
	}

	/**
	 * The strategies that the server's LMDB store for this repository can be forced to use; none for another store.
	 */
	public List<LmdbForceableStrategy> getLmdbForceableStrategies() throws RepositoryException {
		return createHTTPClient().getLmdbForceableStrategies();
	}

	/**
	 * Asks the server of an HTTP connection, or of the HTTP connection that a delegating connection wraps, for the
	 * origins of blank nodes in query results: stored nodes are then told from those the query made, by their
	 * identifiers in the repository. Other connections are left as they are.
	 */
	public static void setBNodeOriginEnabled(RepositoryConnection connection, boolean enabled) {
		RepositoryConnection current = connection;
		while (current instanceof DelegatingRepositoryConnection delegating) {
			current = delegating.getDelegate();
		}
		if (current instanceof HTTPRepositoryConnection http) {
			http.getSession().setBNodeOriginEnabled(enabled);
		}
	}

	@Override
	public String toString() {
		return serverURL + " " + repositoryID;
	}
}
