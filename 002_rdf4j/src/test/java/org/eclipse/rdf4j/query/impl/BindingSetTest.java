/*
 * Checks that binding sets compare by their bound names and values whatever their class, and how
 * isCompatible treats names that both sets bind.
 */
package org.eclipse.rdf4j.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.junit.jupiter.api.Test;

class BindingSetTest {

	private final ValueFactory vf = SimpleValueFactory.getInstance();

	@Test
	void setsOfDifferentKindsWithTheSameBindingsAreEqual() {
		MapBindingSet map = new MapBindingSet();
		map.setBinding("a", vf.createLiteral("x"));
		map.addBinding("b", vf.createIRI("urn:b"));
		// The list form binds c to null, which counts as unbound: c is left out of the names, of
		// equality and of the hash, so the list equals the map even though its names come in a
		// different order.
		ListBindingSet list = new ListBindingSet(List.of("b", "c", "a"),
				Arrays.<Value>asList(vf.createIRI("urn:b"), null, vf.createLiteral("x")));

		assertEquals(map, list);
		assertEquals(map.hashCode(), list.hashCode());
		assertEquals(Set.of("a", "b"), list.getBindingNames());
		assertFalse(list.hasBinding("c"));

		map.removeBinding("b");
		assertNotEquals(map, list);
		// An empty MapBindingSet equals the shared empty instance.
		assertEquals(EmptyBindingSet.getInstance(), new MapBindingSet(0));
	}

	@Test
	void compatibleSetsAgreeOnTheNamesBothBind() {
		MapBindingSet one = new MapBindingSet();
		one.setBinding("a", vf.createLiteral(1));
		MapBindingSet other = new MapBindingSet();
		other.setBinding("b", vf.createLiteral(2));

		// Sets with no common name are compatible; once both bind a to different values, they are
		// not.
		assertTrue(one.isCompatible(other));
		other.setBinding("a", vf.createLiteral(2));
		assertFalse(one.isCompatible(other));
	}
}
