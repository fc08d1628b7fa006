package org.eclipse.rdf4j.sail.lmdb;

import java.util.function.Consumer;

final class LmdbStartupDiagnostics {

	enum Operation {
		DISCOVERY,
		CATALOG_SCAN,
		REFCOUNT_INTEGRITY,
		REFCOUNT_REBUILD,
		VALUE_RECLAMATION,
		RETIREMENT_RECOVERY
	}

	/**
	 * Thread-scoped observer of startup operations; an unset slot makes {@link #observe(Operation)} a no-op.
	 */
	static final ThreadLocal<Consumer<Operation>> OBSERVER = new ThreadLocal<>();

	private LmdbStartupDiagnostics() {
	}

	/**
	 * Only the observer set on the calling thread sees the operation; without one, nothing happens
	 * and nothing is recorded.
	 */
	static void observe(Operation operation) {
		Consumer<Operation> observer = OBSERVER.get();
		if (observer != null) {
			observer.accept(operation);
		}
	}
}
