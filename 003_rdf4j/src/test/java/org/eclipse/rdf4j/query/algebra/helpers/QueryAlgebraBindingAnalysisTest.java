/*
 * Checks that the binding analysis of a query tree gives each node facts about its outputs: an
 * optional join guarantees only its left side's variables while the right side's may also be
 * bound, and a union guarantees only what both branches bind.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.Var;
import org.junit.jupiter.api.Test;

class QueryAlgebraBindingAnalysisTest {

	/**
	 * Each position is a variable named by the given string, with no value.
	 */
	private static StatementPattern pattern(String s, String p, String o) {
		return new StatementPattern(new Var(s), new Var(p), new Var(o));
	}

	@Test
	void outputFactsFollowTheShapeOfTheTree() {
		LeftJoin optional = new LeftJoin(pattern("s", "p", "o"), pattern("o", "q", "x"));
		Union union = new Union(pattern("s", "a", "b"), pattern("s", "c", "d"));
		QueryRoot root = new QueryRoot(new Join(optional, union));
		QueryAlgebraBindingAnalysis analysis = QueryAlgebraBindingAnalysis.withBindingValues(root, null);

		QueryAlgebraBindingAnalysis.OutputFacts optionalFacts = analysis.outputFacts(optional);
		assertEquals(Set.of("s", "p", "o"), optionalFacts.guaranteedOutputs());
		assertEquals(Set.of("s", "p", "o", "q", "x"), optionalFacts.possibleOutputs());
		// Both branches bind s, while a, b, c and d each come from one branch only.
		assertEquals(Set.of("s"), analysis.outputFacts(union).guaranteedOutputs());
	}
}
