/*
 * Walks a repository's delegate chain to list its LMDB forceable strategies: the first HTTP
 * repository reached answers with its own list, a Sail repository has its native strategies copied
 * into protocol records, and otherwise the result is empty.
 */
package org.eclipse.rdf4j.workbench.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.http.protocol.LmdbForceableStrategy;
import org.eclipse.rdf4j.repository.DelegatingRepository;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.http.HTTPRepository;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeForceableStrategies;

/**
 * Uniform retrieval of LMDB strategies for local and remote repositories.
 */
public final class LmdbStrategies {

	private LmdbStrategies() {
	}

	public static List<LmdbForceableStrategy> list(Repository repository) {
		// Tracked by identity, so a delegate chain that loops back ends the walk instead of
		// spinning forever.
		Set<Repository> visitedRepositories = Collections.newSetFromMap(new IdentityHashMap<>());
		Repository current = repository;
		while (current != null && visitedRepositories.add(current)) {
			if (current instanceof HTTPRepository httpRepository) {
				return httpRepository.getLmdbForceableStrategies();
			}
			if (current instanceof SailRepository sailRepository) {
				return LmdbNativeForceableStrategies.list(sailRepository.getSail()).stream()
						.map(strategy -> new LmdbForceableStrategy(
								strategy.name(), strategy.description()))
						.toList();
			}
			// A repository that does not delegate sets null, ending the loop with the empty list.
			current = current instanceof DelegatingRepository delegating ? delegating.getDelegate() : null;
		}
		return List.of();
	}
}
