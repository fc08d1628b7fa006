/*
 * Builds a fixed set of statements, serves it to SketchBasedJoinEstimator through an anonymous
 * SketchStatementSource, and checks the join orders and row estimates the estimator derives from
 * it. estimator() runs rebuild() once the source is in place and returns the built estimator, and
 * each test starts from that call. Every pattern shares the subject variable s and differs only by
 * its constant predicate, so the statement counts per predicate are what separate the patterns.
 * The tests cover every planner algorithm, a VALUES block and a filtered pattern as arguments, an
 * argument kind that yields no plan, and single-pattern sizes with and without a bound subject.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;
import org.eclipse.rdf4j.query.impl.ListBindingSet;
import org.junit.jupiter.api.Test;

class SketchBasedJoinEstimatorTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/** Statements of three predicates on the same subjects: 10 of small, 100 of medium, 1000 of large. */
	private static SketchBasedJoinEstimator estimator() {
		List<Statement> statements = new ArrayList<>();
		// Subjects cycle with i % 200, so the 1000 large statements cover urn:s0 to urn:s199 five
		// times each. The 100 medium statements, added only while i is below 100, fall on urn:s0
		// to urn:s99 once each, and the 10 small ones fall on urn:s0 to urn:s9.
		for (int i = 0; i < 1000; i++) {
			IRI subject = VF.createIRI("urn:s" + (i % 200));
			statements.add(VF.createStatement(subject, VF.createIRI("urn:large"), VF.createLiteral(i)));
			if (i < 100) {
				statements.add(VF.createStatement(subject, VF.createIRI("urn:medium"), VF.createLiteral(i)));
			}
			if (i < 10) {
				statements.add(VF.createStatement(subject, VF.createIRI("urn:small"), VF.createLiteral(i)));
			}
		}
		SketchBasedJoinEstimator estimator = new SketchBasedJoinEstimator(new SketchStatementSource() {
			@Override
			public CloseableIteration<? extends Statement> getStatements(Resource subject, IRI predicate,
					Value object, Resource... contexts) {
				// The source ignores every argument and replays the whole list on each call, with
				// a fresh iterator each time; close has nothing to release.
				Iterator<Statement> iterator = statements.iterator();
				return new CloseableIteration<Statement>() {
					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public Statement next() {
						return iterator.next();
					}

					@Override
					public void close() {
					}
				};
			}

			@Override
			public ValueFactory getValueFactory() {
				return VF;
			}
		});
		estimator.rebuild();
		return estimator;
	}

	private static StatementPattern pattern(String predicate, String object) {
		// The subject is always the shared variable s and the predicate a constant variable named
		// p_ plus the predicate, so patterns join only on s and each gets its own object variable.
		return new StatementPattern(new Var("s"), Var.of("p_" + predicate, VF.createIRI("urn:" + predicate)),
				new Var(object));
	}

	@Test
	void threePatternsAreOrderedByTheirEstimatedSizes() {
		SketchBasedJoinEstimator estimator = estimator();
		StatementPattern large = pattern("large", "a");
		StatementPattern small = pattern("small", "b");
		StatementPattern medium = pattern("medium", "c");

		// Every algorithm must reach the same order, small then medium then large, even though the
		// arguments are passed with large first.
		for (JoinOrderPlanner.Algorithm algorithm : JoinOrderPlanner.Algorithm.values()) {
			JoinOrderPlanner.JoinOrderPlan plan = estimator
					.estimateJoinOrder(List.of(large, small, medium), Set.of(), algorithm, List.of())
					.orElseThrow();
			assertEquals(List.<TupleExpr>of(small, medium, large), plan.getOrderedArgs(), algorithm.name());
			// 10 small rows on 10 subjects, each with 1 medium and 5 large rows
			assertTrue(plan.getEstimatedRows() > 10 && plan.getEstimatedRows() < 200, algorithm.name());
		}
	}

	@Test
	void aValuesRowLeadsAndAnUnsupportedArgumentGivesNoPlan() {
		SketchBasedJoinEstimator estimator = estimator();
		StatementPattern large = pattern("large", "a");
		// The Filter wraps the medium pattern, so a filtered pattern is also accepted as a join
		// argument.
		Filter filtered = new Filter(pattern("medium", "c"), new Compare(new Var("c"), new ValueConstant(
				VF.createLiteral(3))));
		// A one-row VALUES block that binds s to urn:s1, which GREEDY is expected to place first,
		// ahead of both patterns.
		BindingSetAssignment values = new BindingSetAssignment();
		values.setBindingNames(Set.of("s"));
		values.setBindingSets(List.of(new ListBindingSet(List.of("s"), VF.createIRI("urn:s1"))));

		JoinOrderPlanner.JoinOrderPlan plan = estimator
				.estimateJoinOrder(List.of(large, filtered, values), Set.of(), JoinOrderPlanner.Algorithm.GREEDY,
						List.of())
				.orElseThrow();
		assertEquals(values, plan.getOrderedArgs().get(0));

		// A LeftJoin argument makes estimateJoinOrder return an empty Optional instead of a plan.
		assertTrue(estimator.estimateJoinOrder(List.of(large, new LeftJoin(pattern("small", "b"), filtered)),
				Set.of(), JoinOrderPlanner.Algorithm.GREEDY, List.of()).isEmpty());
	}

	@Test
	void patternSizesComeFromThePredicateCountsAndBoundComponents() {
		SketchBasedJoinEstimator estimator = estimator();
		// With no bound variables, the size of the large pattern is its full predicate count of
		// 1000.
		assertEquals(1000, estimator.factorOutputRowsForJoinOrdering(pattern("large", "a"), Set.of()), 1e-6);
		// with the subject bound: 1000 statements over 200 subjects
		assertEquals(5, estimator.factorOutputRowsForJoinOrdering(pattern("large", "a"), Set.of("s")), 0.5);
		// A predicate that no statement uses gives zero rows.
		assertEquals(0, estimator.factorOutputRowsForJoinOrdering(pattern("unknown", "a"), Set.of()), 1e-6);
	}
}
