/*
 * Decides whether a repository is backed by an LMDB store, and remembers the answer for each
 * repository object. isLmdbBacked consults a weak, synchronized cache; on a miss it calls inspect,
 * which follows the repository delegation chain. A SailRepository is answered by walking its sail
 * stack for an LmdbStore. An HTTPRepository, or a chain that ends without either kind, is answered
 * from the manager's stored configuration by matching the sail type string. Only definite answers
 * are cached: a failed configuration read yields null, which is reported as false and retried on
 * the next call.
 */
package org.eclipse.rdf4j.workbench.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.rdf4j.repository.DelegatingRepository;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.http.HTTPRepository;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.StackableSail;
import org.eclipse.rdf4j.sail.config.DelegatingSailImplConfig;
import org.eclipse.rdf4j.sail.config.SailImplConfig;
import org.eclipse.rdf4j.sail.lmdb.LmdbStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells whether a repository is backed by an LMDB store.
 * <p>
 * For a repository that lives inside the workbench, the store is reached by unwrapping the sail
 * chain. For a remote ({@code HTTPRepository}) repository, or when no sail repository is found,
 * the repository's configuration is read from the manager instead.
 */
public final class LmdbRepositories {

	private static final Logger LOGGER = LoggerFactory.getLogger(LmdbRepositories.class);

	/** The LMDB sail type, as written in a repository configuration. */
	private static final String LMDB_STORE_TYPE = "rdf4j:LmdbStore";

	/** Cached verdicts, keyed by repository identity. */
	private static final Map<Repository, Boolean> KNOWN = Collections.synchronizedMap(new WeakHashMap<>());

	private LmdbRepositories() {
	}

	/**
	 * Tells whether the repository is LMDB-backed. Local repositories can be inspected directly;
	 * a remote repository is identified from its configuration.
	 *
	 * @param repository   the repository to test, may be {@code null}
	 * @param manager      the manager the repository was opened in, used to read a remote
	 *                     repository's configuration, may be {@code null}
	 * @param repositoryId the identifier of the repository, may be {@code null}
	 * @return whether the repository is LMDB-backed
	 */
	public static boolean isLmdbBacked(Repository repository, RepositoryManager manager, String repositoryId) {
		if (repository == null) {
			return false;
		}
		// A cached answer skips the chain walk and the configuration read, including any remote
		// call the manager would make.
		Boolean known = KNOWN.get(repository);
		if (known != null) {
			return known;
		}
		// inspect returns null only when reading the configuration threw.
		Boolean found = inspect(repository, manager, repositoryId);
		if (found == null) {
			// The verdict could not be determined yet, so nothing is cached and the question is
			// re-asked on the next call.
			return false;
		}
		KNOWN.put(repository, found);
		return found;
	}

	/**
	 * Determines whether the repository is backed by an LMDB store.
	 *
	 * @param repository   the repository to test
	 * @param manager      the manager the repository was opened in, or {@code null}
	 * @param repositoryId the identifier of the repository, or {@code null}
	 * @return whether the repository is LMDB-backed, or {@code null} when unknown
	 */
	private static Boolean inspect(Repository repository, RepositoryManager manager, String repositoryId) {
		// Identity set of repositories already seen; visited.add returns false on a repeat, ending
		// the walk if delegates form a cycle.
		Set<Repository> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Repository current = repository; current != null && visited.add(current);) {
			if (current instanceof SailRepository) {
				return isLmdb(((SailRepository) current).getSail());
			}
			if (current instanceof HTTPRepository) {
				// The store is remote: only its configuration says what it runs.
				return remoteConfigurationIsLmdb(manager, repositoryId);
			}
			// Only a DelegatingRepository has a next link; any other type ends the loop and falls
			// through to the configuration lookup.
			current = current instanceof DelegatingRepository ? ((DelegatingRepository) current).getDelegate() : null;
		}
		// Reached when the chain ends, or cycles, without a sail or HTTP repository.
		return remoteConfigurationIsLmdb(manager, repositoryId);
	}

	/**
	 * Tells whether the sail chain contains an LMDB store at any level.
	 *
	 * @param sail the sail to unwrap
	 * @return whether the chain contains an LMDB store
	 */
	private static boolean isLmdb(Sail sail) {
		Set<Sail> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		// Walks wrapper sails down to their base, so an LmdbStore stacked under other sails still
		// counts. A sail repeated in the chain ends the walk with false.
		for (Sail current = sail; current != null && visited.add(current);) {
			if (current instanceof LmdbStore) {
				return true;
			}
			current = current instanceof StackableSail ? ((StackableSail) current).getBaseSail() : null;
		}
		return false;
	}

	/**
	 * Tells whether the repository's configuration names an LMDB store at any level of its sail
	 * delegation chain.
	 *
	 * @param manager      the manager the repository was opened in, or {@code null}
	 * @param repositoryId the identifier of the repository, or {@code null}
	 * @return whether its configuration names one, or {@code null} when unknown
	 */
	private static Boolean remoteConfigurationIsLmdb(RepositoryManager manager, String repositoryId) {
		// Without a manager or an identifier nothing can be looked up, and this false is definite,
		// so the caller caches it.
		if (manager == null || repositoryId == null) {
			return false;
		}
		try {
			RepositoryConfig config = manager.getRepositoryConfig(repositoryId);
			// A repository whose configuration is not sail-based is never LMDB-backed.
			if (config == null || !(config.getRepositoryImplConfig() instanceof SailRepositoryConfig)) {
				return false;
			}
			SailImplConfig sail = ((SailRepositoryConfig) config.getRepositoryImplConfig()).getSailImplConfig();
			// Follows delegating sail configurations down, so an LMDB configuration wrapped by
			// another sail configuration is still found; the type must match the string exactly.
			while (sail != null) {
				if (LMDB_STORE_TYPE.equals(sail.getType())) {
					return true;
				}
				sail = sail instanceof DelegatingSailImplConfig
						? ((DelegatingSailImplConfig) sail).getDelegate()
						: null;
			}
			return false;
		} catch (RuntimeException e) {
			// Reading the configuration failed, so the store can be neither ruled in nor out.
			LOGGER.debug("Unable to read the configuration of repository {}", repositoryId, e);
			// null rather than false keeps isLmdbBacked from caching a guess, so a later call can
			// succeed.
			return null;
		}
	}

}
