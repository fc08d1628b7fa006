/*
 * Tests how FilterBindingScope decides which bindings a Filter's condition may read. Its condition
 * compares x with s, and s is bound only by a sibling pattern in a Join. The filter sees that
 * sibling's bindings only when it is the right argument of the join and has no variable scope
 * change. An explicitly set scope is returned as it is. A condition that reads only names bound by
 * its own argument keeps all bindings.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.junit.jupiter.api.Test;

class FilterBindingScopeTest {

	private static StatementPattern pattern(String s, String p, String o) {
		return new StatementPattern(new Var(s), new Var(p), new Var(o));
	}

	/**
	 * The argument binds o, q and x, but the condition also reads s, which only a sibling can
	 * bind.
	 */
	private static Filter readsLeftName() {
		return new Filter(pattern("o", "q", "x"), new Compare(new Var("x"), new Var("s")));
	}

	@Test
	void aFilterOnTheRightOfAJoinSeesTheLeftBindings() {
		Filter filter = readsLeftName();
		// The constructor attaches the filter as the join's right argument; the join itself is not
		// kept.
		new Join(pattern("s", "p", "o"), filter);

		Filter.ConditionBindingScope scope = FilterBindingScope.resolve(filter);

		assertEquals(Set.of("o", "q", "x", "s", "p"), scope.bindingNames());
		assertTrue(FilterBindingScope.allowsAllConditionBindings(filter));
	}

	@Test
	void aFilterOnTheLeftOrInAScopeChangeDoesNot() {
		Filter left = readsLeftName();
		new Join(left, pattern("s", "p", "o"));
		assertEquals(Set.of("o", "q", "x"), FilterBindingScope.resolve(left).bindingNames());
		assertFalse(FilterBindingScope.allowsAllConditionBindings(left));

		Filter scoped = readsLeftName();
		// A scope change cuts the filter off from the left sibling even on the right side.
		scoped.setVariableScopeChange(true);
		new Join(pattern("s", "p", "o"), scoped);
		assertFalse(FilterBindingScope.allowsAllConditionBindings(scoped));
	}

	@Test
	void anExplicitScopeWinsAndAFullArgumentKeepsAll() {
		Filter filter = readsLeftName();
		filter.setConditionBindingScope(Filter.ConditionBindingScope.ALL);
		assertSame(Filter.ConditionBindingScope.ALL, FilterBindingScope.resolve(filter));

		// Both names the condition reads, s and o, are bound by the argument itself.
		Filter local = new Filter(pattern("s", "p", "o"), new Compare(new Var("s"), new Var("o")));
		assertTrue(FilterBindingScope.resolve(local).retainsAllBindings());
	}
}
