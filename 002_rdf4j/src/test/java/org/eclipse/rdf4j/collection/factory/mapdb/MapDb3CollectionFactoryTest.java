/*
 * Checks, with a threshold of 2, that maps and sets from the factory keep map and set behaviour
 * for entries beyond the threshold: put returning the old value, removal, containment and
 * full-content comparison.
 */
package org.eclipse.rdf4j.collection.factory.mapdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Maps and sets that move to disk past the threshold still behave as maps and sets.
 */
class MapDb3CollectionFactoryTest {

	@Test
	void entriesPastTheThresholdAreReadWrittenAndRemovedLikeTheOthers() {
		// Five entries against a threshold of 2 put some of them past it. The try-with-resources
		// closes the factory afterwards.
		try (MapDb3CollectionFactory factory = new MapDb3CollectionFactory(2)) {
			Map<Long, String> map = factory.createMap();
			for (long i = 0; i < 5; i++) {
				assertNull(map.put(i, "v" + i));
			}
			assertEquals("v3", map.put(3L, "w3"), "a spilled value is replaced and the old one given back");
			assertEquals(5, map.size());
			assertEquals("w3", map.get(3L));
			assertEquals("v4", map.remove(4L));
			assertFalse(map.containsKey(4L));
			// Map.copyOf compares the whole content, so an entry lost or left behind after the
			// replace and remove would fail here.
			assertEquals(Map.of(0L, "v0", 1L, "v1", 2L, "v2", 3L, "w3"), Map.copyOf(map));

			Set<Long> set = factory.createSet();
			for (long i = 0; i < 5; i++) {
				assertTrue(set.add(i));
			}
			// add returns false because 3 is already in the set.
			assertFalse(set.add(3L), "a spilled element is not added twice");
			assertTrue(set.remove(4L));
			assertEquals(Set.of(0L, 1L, 2L, 3L), Set.copyOf(set));
		}
	}
}
