package org.eclipse.rdf4j.repository.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.rdf4j.http.client.RDF4JProtocolSession;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryConfigSecrets;
import org.eclipse.rdf4j.repository.config.RepositoryConfigUtil;
import org.eclipse.rdf4j.repository.http.HTTPRepository;

/**
 * A manager of the repositories of a server, over its repository protocol: configurations are read and stored on the
 * server, each repository is an {@link HTTPRepository}. The server shows configurations with their secrets redacted,
 * and keeps a stored secret where a changed configuration leaves it as it was.
 */
public class RemoteRepositoryManager extends RepositoryManager {

	private final String serverURL;

	private String username;

	private String password;

	private final Map<String, HTTPRepository> repositories = new HashMap<>();

	public RemoteRepositoryManager(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setUsernameAndPassword(String username, String password) {
		this.username = username;
		this.password = password;
	}

	private RDF4JProtocolSession session() {
		RDF4JProtocolSession session = new RDF4JProtocolSession(serverURL, null);
		session.setUsernameAndPassword(username, password);
		return session;
	}

	/**
	 * Asks the server for its protocol, and so fails when it can't be reached or refuses the credentials.
	 */
	@Override
	public void init() throws RepositoryException {
		session().getServerProtocol();
	}

	@Override
	public Set<String> getRepositoryIDs() throws RepositoryException {
		Set<String> ids = new TreeSet<>();
		for (BindingSet row : session().getRepositoryList()) {
			ids.add(row.getValue("id").stringValue());
		}
		return ids;
	}

	/**
	 * The configuration as the server shows it: its secrets are redaction markers.
	 */
	@Override
	public RepositoryConfig getRepositoryConfig(String repositoryID)
			throws RepositoryConfigException, RepositoryException {
		Model model = session().getRepositoryConfig(repositoryID);
		return model == null ? null : RepositoryConfigUtil.validateRepositoryConfig(model, repositoryID);
	}

	/**
	 * The configuration without its secrets, for a person to read and edit; null when there is no such repository.
	 */
	public Model getPublicRepositoryConfigModel(String repositoryID) throws RepositoryException {
		Model model = session().getRepositoryConfig(repositoryID);
		return model == null ? null : RepositoryConfigSecrets.publicProjection(model);
	}

	/**
	 * Stores an edited public configuration: a secret it leaves out, where its destination is unchanged, is kept from
	 * the stored configuration.
	 *
	 * @param restart whether the repository is restarted to run on the new configuration
	 */
	public void updateRepositoryConfigModel(String repositoryID, Model config, boolean restart)
			throws RepositoryConfigException, RepositoryException {
		RDF4JProtocolSession session = session();
		Model current = session.getRepositoryConfig(repositoryID);
		Model edited = new LinkedHashModel(config);
		if (current != null) {
			RepositoryConfigSecrets.carryForwardMarkers(current, edited, repositoryID);
		}
		RepositoryConfigUtil.validateRepositoryConfig(edited, repositoryID);
		session.updateRepositoryConfig(repositoryID, edited, restart);
		if (restart) {
			forget(repositoryID);
		}
	}

	@Override
	public void addRepositoryConfig(RepositoryConfig config) throws RepositoryConfigException, RepositoryException {
		store(config, false);
	}

	@Override
	public void updateRepositoryConfig(RepositoryConfig config)
			throws RepositoryConfigException, RepositoryException {
		store(config, true);
		forget(config.getID());
	}

	private void store(RepositoryConfig config, boolean restart) {
		config.validate();
		Model model = new LinkedHashModel();
		config.export(model);
		session().updateRepositoryConfig(config.getID(), model, restart);
	}

	@Override
	public synchronized Repository getRepository(String repositoryID)
			throws RepositoryConfigException, RepositoryException {
		HTTPRepository repository = repositories.get(repositoryID);
		if (repository != null) {
			return repository;
		}
		if (!hasRepositoryConfig(repositoryID)) {
			return null;
		}
		repository = new HTTPRepository(serverURL, repositoryID);
		repository.setUsernameAndPassword(username, password);
		repository.init();
		repositories.put(repositoryID, repository);
		return repository;
	}

	@Override
	public boolean removeRepository(String repositoryID) throws RepositoryConfigException, RepositoryException {
		forget(repositoryID);
		return session().deleteRepository(repositoryID);
	}

	private synchronized void forget(String repositoryID) {
		HTTPRepository repository = repositories.remove(repositoryID);
		if (repository != null) {
			repository.shutDown();
		}
	}

	@Override
	public synchronized void shutDown() {
		repositories.values().forEach(HTTPRepository::shutDown);
		repositories.clear();
	}
}
