/*
 * Decides whether a repository's default graph should be addressed as the RDF4J nil context, by
 * walking down to its underlying store and recognising only a fixed set of store and wrapper
 * types. A local repository is unwrapped through plain RepositoryWrapper layers until a
 * SailRepository or HTTPRepository is found. A local sail stack is then checked by exact class. A
 * remote repository is checked through its configuration fetched from the manager, using type
 * strings. Each walk keeps an identity set of visited nodes, so a cyclic chain ends with false
 * instead of looping.
 */
package org.eclipse.rdf4j.workbench.commands;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.base.RepositoryWrapper;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.http.HTTPRepository;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.StackableSail;
import org.eclipse.rdf4j.sail.config.DelegatingSailImplConfig;
import org.eclipse.rdf4j.sail.config.SailImplConfig;
import org.eclipse.rdf4j.sail.helpers.NotifyingSailWrapper;
import org.eclipse.rdf4j.sail.helpers.SailWrapper;
import org.eclipse.rdf4j.sail.inferencer.fc.CustomGraphQueryInferencer;
import org.eclipse.rdf4j.sail.inferencer.fc.DedupingInferencer;
import org.eclipse.rdf4j.sail.inferencer.fc.DirectTypeHierarchyInferencer;
import org.eclipse.rdf4j.sail.inferencer.fc.SchemaCachingRDFSInferencer;
import org.eclipse.rdf4j.sail.lmdb.LmdbStore;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.eclipse.rdf4j.sail.nativerdf.NativeStore;
import org.eclipse.rdf4j.sail.shacl.ShaclSail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ExploreGraphMode {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExploreGraphMode.class);
	/**
	 * Configuration type strings of the accepted stores, matching the store classes tested in
	 * physicalSail.
	 */
	private static final Set<String> STORE_TYPES = Set.of("openrdf:MemoryStore", "openrdf:NativeStore",
			"rdf4j:LmdbStore");
	/**
	 * Configuration type strings of the wrappers that remote checking may pass through on the way
	 * to a store.
	 */
	private static final Set<String> WRAPPER_TYPES = Set.of("rdf4j:SchemaCachingRDFSInferencer",
			"openrdf:DedupingInferencer", "openrdf:DirectTypeHierarchyInferencer", "openrdf:CustomGraphQueryInferencer",
			"rdf4j:ShaclSail");

	private ExploreGraphMode() {
	}

	static boolean physical(Repository repository, RepositoryManager manager, String repositoryId) {
		var visited = Collections.newSetFromMap(new IdentityHashMap<Repository, Boolean>());
		// Only the exact RepositoryWrapper class is unwrapped, so a subclass ends the walk and
		// yields false.
		for (var current = repository; current != null && visited.add(current); current = current
				.getClass() == RepositoryWrapper.class
						? ((RepositoryWrapper) current).getDelegate()
						: null) {
			// Over HTTP the sail stack can't be seen locally, so the decision falls to the
			// server-side configuration held by the manager.
			if (current instanceof HTTPRepository) {
				return remotePhysical(manager, repositoryId);
			}
			if (current instanceof SailRepository sailRepository) {
				return physicalSail(sailRepository.getSail());
			}
		}
		return false;
	}

	// Only known stores, reached through known pass-through wrappers, count as physical;
	// any other sail type is rejected.
	private static boolean physicalSail(Sail sail) {
		var visited = Collections.newSetFromMap(new IdentityHashMap<Sail, Boolean>());
		for (var current = sail; current != null && visited.add(current); current = ((StackableSail) current)
				.getBaseSail()) {
			var type = current.getClass();
			// Exact class equality means a subclass of a store, or of a listed wrapper, is
			// rejected rather than accepted.
			if (type == MemoryStore.class || type == NativeStore.class || type == LmdbStore.class) {
				return true;
			}
			// The cast to StackableSail in the loop's update step only runs after a type has
			// passed this wrapper check.
			if (type != SailWrapper.class
					&& type != NotifyingSailWrapper.class
					&& type != SchemaCachingRDFSInferencer.class
					&& type != DedupingInferencer.class
					&& type != DirectTypeHierarchyInferencer.class
					&& type != CustomGraphQueryInferencer.class
					&& type != ShaclSail.class) {
				return false;
			}
		}
		return false;
	}

	private static boolean remotePhysical(RepositoryManager manager, String repositoryId) {
		// With no manager or no usable id, the configuration can't be looked up, so the answer
		// falls back to false.
		if (manager == null || repositoryId == null || repositoryId.isBlank()) {
			return false;
		}
		try {
			RepositoryConfig configuration = manager.getRepositoryConfig(repositoryId);
			// Any repository implementation config other than a sail repository config, or a
			// missing config, counts as not physical.
			if (configuration == null || !(configuration.getRepositoryImplConfig() instanceof SailRepositoryConfig sail)) {
				return false;
			}
			var visited = Collections.newSetFromMap(new IdentityHashMap<SailImplConfig, Boolean>());
			for (var current = sail.getSailImplConfig(); current != null && visited.add(current); current = ((DelegatingSailImplConfig) current)
					.getDelegate()) {
				if (STORE_TYPES.contains(current.getType())) {
					return true;
				}
				// Both checks are needed, since the next step casts to DelegatingSailImplConfig to
				// reach the delegate.
				if (!WRAPPER_TYPES.contains(current.getType()) || !(current instanceof DelegatingSailImplConfig)) {
					return false;
				}
			}
		}
		catch (RuntimeException failure) {
			// A lookup failure is logged at debug level only and falls through to false.
			LOGGER.debug("Unable to determine default-graph semantics for repository {}", repositoryId, failure);
		}
		return false;
	}
}
