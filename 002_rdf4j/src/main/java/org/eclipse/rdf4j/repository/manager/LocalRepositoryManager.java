/*
 * Keeps each repository's configuration as a Turtle file in a directory of its own. A repository
 * is opened the first time it is asked for, and then cached by id until it is updated, removed, or
 * the manager shuts down. Each method that takes an id resolves that id's directory through
 * RepositoryIdValidator, so they all agree on where a repository lives. The methods that write
 * files or touch the cache are synchronized on the manager; listing and reading configurations are
 * not.
 */
package org.eclipse.rdf4j.repository.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryConfigUtil;
import org.eclipse.rdf4j.repository.config.RepositoryFactory;
import org.eclipse.rdf4j.repository.config.RepositoryImplConfig;
import org.eclipse.rdf4j.repository.config.RepositoryRegistry;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;

/**
 * A manager of the repositories under a data directory: each lives in {@code repositories/<id>/}, which holds its
 * configuration in {@code config.ttl} and is the data directory of its store.
 */
public class LocalRepositoryManager extends RepositoryManager {

	public static final String REPOSITORIES_DIR = "repositories";

	public static final String CONFIG_FILE = "config.ttl";

	private final Path repositoriesDir;

	/**
	 * Open repositories by id. It is a plain HashMap, and it is used only inside synchronized
	 * methods.
	 */
	private final Map<String, Repository> repositories = new HashMap<>();

	public LocalRepositoryManager(File baseDir) {
		// Nothing is created here; init makes the directory.
		this.repositoriesDir = baseDir.toPath().resolve(REPOSITORIES_DIR);
	}

	@Override
	public void init() throws RepositoryException {
		try {
			// createDirectories succeeds when the directory already exists, so init can be called
			// again.
			Files.createDirectories(repositoriesDir);
		} catch (IOException e) {
			throw new RepositoryException("Could not create the repositories directory " + repositoriesDir, e);
		}
	}

	/**
	 * The directory of a repository, which need not exist yet.
	 */
	public File getRepositoryDir(String repositoryID) {
		return RepositoryIdValidator.resolveRepositoryDirectory(repositoriesDir, repositoryID).toFile();
	}

	@Override
	public Set<String> getRepositoryIDs() throws RepositoryException {
		Set<String> ids = new TreeSet<>();
		// A missing directory gives an empty set rather than an error, as before init.
		if (Files.isDirectory(repositoriesDir)) {
			try (Stream<Path> dirs = Files.list(repositoriesDir)) {
				// Only entries holding a regular config.ttl count, so a directory left without
				// one, say after a write failed, is not listed. The TreeSet returns the ids
				// sorted.
				dirs.filter(dir -> Files.isRegularFile(dir.resolve(CONFIG_FILE)))
						.forEach(dir -> ids.add(dir.getFileName().toString()));
			} catch (IOException e) {
				throw new RepositoryException("Could not list the repositories in " + repositoriesDir, e);
			}
		}
		return ids;
	}

	@Override
	public RepositoryConfig getRepositoryConfig(String repositoryID)
			throws RepositoryConfigException, RepositoryException {
		Path configFile = RepositoryIdValidator.resolveRepositoryDirectory(repositoriesDir, repositoryID)
				.resolve(CONFIG_FILE);
		// A missing file means there is no such repository: the method returns null rather than
		// throwing, and hasRepositoryConfig relies on that.
		if (!Files.isRegularFile(configFile)) {
			return null;
		}
		Model model;
		try (InputStream in = Files.newInputStream(configFile)) {
			// The file's URI is the base, so relative IRIs in the Turtle resolve against the
			// file's location.
			model = Rio.parse(in, configFile.toUri().toString(), RDFFormat.TURTLE);
		} catch (IOException e) {
			// Read failures and bad Turtle are kept apart: the first gives a repository error, the
			// second a configuration error.
			throw new RepositoryException("Could not read " + configFile, e);
		} catch (RDFParseException e) {
			throw new RepositoryConfigException("Could not parse " + configFile + ": " + e.getMessage(), e);
		}
		return RepositoryConfigUtil.validateRepositoryConfig(model, repositoryID);
	}

	@Override
	public synchronized void addRepositoryConfig(RepositoryConfig config)
			throws RepositoryConfigException, RepositoryException {
		// Validation comes before any file is touched, so an invalid configuration leaves the disk
		// unchanged.
		config.validate();
		Path dir = RepositoryIdValidator.resolveRepositoryDirectory(repositoriesDir, config.getID());
		Model model = new LinkedHashModel();
		config.export(model);
		Path configFile = dir.resolve(CONFIG_FILE);
		Path partFile = dir.resolve(CONFIG_FILE + ".part");
		// Written beside and then renamed, so a reader never sees a half-written configuration.
		try {
			Files.createDirectories(dir);
			try (OutputStream out = Files.newOutputStream(partFile)) {
				Rio.write(model, out, RDFFormat.TURTLE);
			}
			try {
				// REPLACE_EXISTING lets a stored configuration be overwritten. Where the file
				// system can't move atomically, a plain move still replaces the file, but without
				// the atomic guarantee.
				Files.move(partFile, configFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(partFile, configFile, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not store the configuration of repository " + config.getID(), e);
		}
	}

	@Override
	public synchronized void updateRepositoryConfig(RepositoryConfig config)
			throws RepositoryConfigException, RepositoryException {
		addRepositoryConfig(config);
		// The running repository is shut down and dropped only after the new file is written, so
		// the next getRepository opens it afresh from the new configuration. If writing fails, the
		// old repository keeps running.
		Repository running = repositories.remove(config.getID());
		if (running != null) {
			running.shutDown();
		}
	}

	@Override
	public synchronized Repository getRepository(String repositoryID)
			throws RepositoryConfigException, RepositoryException {
		Repository repository = repositories.get(repositoryID);
		if (repository != null) {
			return repository;
		}
		RepositoryConfig config = getRepositoryConfig(repositoryID);
		if (config == null) {
			return null;
		}
		RepositoryImplConfig implConfig = config.getRepositoryImplConfig();
		RepositoryFactory factory = RepositoryRegistry.getInstance().get(implConfig.getType())
				.orElseThrow(() -> new RepositoryConfigException("Unsupported repository type: "
						+ implConfig.getType()));
		repository = factory.getRepository(implConfig);
		// The data directory is set before init, so the store keeps its data in repositories/<id>/
		// beside config.ttl.
		repository.setDataDir(getRepositoryDir(repositoryID));
		repository.init();
		// The repository is cached only after init succeeds, so a failed init is tried again on
		// the next call.
		repositories.put(repositoryID, repository);
		return repository;
	}

	@Override
	public synchronized boolean removeRepository(String repositoryID)
			throws RepositoryConfigException, RepositoryException {
		Path dir = RepositoryIdValidator.resolveRepositoryDirectory(repositoriesDir, repositoryID);
		// The repository is shut down before any file is deleted, and this happens even when no
		// directory exists.
		Repository running = repositories.remove(repositoryID);
		if (running != null) {
			running.shutDown();
		}
		if (!Files.isDirectory(dir)) {
			return false;
		}
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order puts each path before its parent, for example a/b/c before a/b before
			// a, so every directory is already empty when it is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(path -> {
				try {
					Files.delete(path);
				} catch (IOException e) {
					// The lambda can't throw IOException, so the error is wrapped and caught
					// below. A failure can leave the directory partly deleted.
					throw new UncheckedIOException(e);
				}
			});
		} catch (IOException | UncheckedIOException e) {
			throw new RepositoryException("Could not delete repository " + repositoryID, e);
		}
		return true;
	}

	@Override
	public synchronized void shutDown() {
		for (Repository repository : repositories.values()) {
			repository.shutDown();
		}
		// Cleared after the loop, so later getRepository calls reopen each repository from disk.
		repositories.clear();
	}
}
