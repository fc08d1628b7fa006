package org.eclipse.rdf4j.common.transaction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A level serves a request for itself or any weaker level, which decides whether a transaction reads a snapshot.
 */
class IsolationLevelsTest {

	@Test
	void strongerLevelsServeWeakerRequests() {
		assertTrue(IsolationLevels.SERIALIZABLE.isCompatibleWith(IsolationLevels.SNAPSHOT));
		assertTrue(IsolationLevels.SNAPSHOT.isCompatibleWith(IsolationLevels.SNAPSHOT));
		assertFalse(IsolationLevels.SNAPSHOT_READ.isCompatibleWith(IsolationLevels.SNAPSHOT));
		assertFalse(IsolationLevels.NONE.isCompatibleWith(IsolationLevels.READ_COMMITTED));
		assertTrue(IsolationLevels.READ_COMMITTED.isCompatibleWith(IsolationLevels.NONE));
	}
}
