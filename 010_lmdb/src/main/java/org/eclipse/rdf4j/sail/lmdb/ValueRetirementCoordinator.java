/*
 * Records retired value ids against a revision before that revision is published. Disposable does
 * nothing, and its CANDIDATES set drops every add and stays empty; Durable passes a copy of the
 * candidates to the value store as a list.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

interface ValueRetirementCoordinator {

	final class Disposable implements ValueRetirementCoordinator {
		static final Set<Long> CANDIDATES = new AbstractSet<>() {
			@Override
			public boolean add(Long ignored) {
				return false;
			}

			@Override
			public Iterator<Long> iterator() {
				return Collections.emptyIterator();
			}

			@Override
			public int size() {
				return 0;
			}
		};

		@Override
		public void recordBeforePublication(Set<Long> candidates, long revision) {
		}
	}

	void recordBeforePublication(Set<Long> candidates, long revision) throws IOException;

	final class Durable implements ValueRetirementCoordinator {
		private final ValueStore values;

		Durable(ValueStore values) {
			this.values = values;
		}

		@Override
		public void recordBeforePublication(Set<Long> candidates, long revision) throws IOException {
			// An empty candidate set skips the store call.
			if (!candidates.isEmpty()) {
				values.recordPublicationRetiredIds(new ArrayList<>(candidates), revision);
			}
		}
	}
}
