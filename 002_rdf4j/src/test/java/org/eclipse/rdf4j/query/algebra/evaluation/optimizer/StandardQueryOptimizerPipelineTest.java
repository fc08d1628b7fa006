/*
 * Evaluates SPARQL and algebra trees with a DefaultEvaluationStrategy over an in-memory model of
 * twenty generated people. It checks that the standard optimizer pipeline leaves query results
 * unchanged and that single optimizers rewrite trees as expected. run parses a query, optimizes it
 * with the full pipeline or with none, evaluates it and returns the rows as sorted strings, so
 * results can be compared regardless of row order.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.query.impl.ListBindingSet;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.junit.jupiter.api.Test;

class StandardQueryOptimizerPipelineTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();
	private static final String EX = "http://example.org/";

	/** Twenty people with a name and an age; every third knows the next. */
	private static TripleSource data() {
		// Person i gets the name "name" + i and the age 20 + i. When i is divisible by 3 that
		// person knows person i + 1, so p0 knows p1, p3 knows p4 and so on up to p18 knows p19:
		// seven knows statements in all.
		Model model = new LinkedHashModel();
		for (int i = 0; i < 20; i++) {
			IRI person = VF.createIRI(EX, "p" + i);
			model.add(person, VF.createIRI(EX, "name"), VF.createLiteral("name" + i));
			model.add(person, VF.createIRI(EX, "age"), VF.createLiteral(20 + i));
			if (i % 3 == 0) {
				model.add(person, VF.createIRI(EX, "knows"), VF.createIRI(EX, "p" + (i + 1)));
			}
		}
		return new TripleSource() {
			@Override
			public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
					Resource... contexts) {
				// Lookups filter the model on the given subject, predicate, object and contexts,
				// and Model.filter treats null as matching anything.
				return new CloseableIteratorIteration<>(model.filter(subj, pred, obj, contexts).iterator());
			}

			@Override
			public ValueFactory getValueFactory() {
				return VF;
			}
		};
	}

	private static List<String> run(String query, boolean optimized) {
		TripleSource source = data();
		DefaultEvaluationStrategy strategy = new DefaultEvaluationStrategy(source, null);
		EvaluationStatistics statistics = new EvaluationStatistics();
		// List::of serves as a pipeline that yields no optimizers, so the plain run applies none.
		strategy.setOptimizerPipeline(optimized ? new StandardQueryOptimizerPipeline(strategy, source, statistics)
				: List::of);
		// The parsed tree is wrapped in a QueryRoot so optimizers can replace its top node.
		TupleExpr tree = new QueryRoot(
				QueryParserUtil.parseTupleQuery(QueryLanguage.SPARQL, query, null).getTupleExpr());
		TupleExpr prepared = strategy.optimize(tree, statistics, EmptyBindingSet.getInstance());
		List<String> rows = new ArrayList<>();
		try (CloseableIteration<BindingSet> result = strategy.evaluate(prepared, EmptyBindingSet.getInstance())) {
			while (result.hasNext()) {
				rows.add(result.next().toString());
			}
		}
		// Sorting by string form makes the two runs comparable whatever order each one produces
		// its rows in.
		rows.sort(null);
		return rows;
	}

	@Test
	void queriesGiveTheSameResultsWithAndWithoutThePipeline() {
		String prefix = "PREFIX ex: <" + EX + "> ";
		// The queries mix joins with filters, an OPTIONAL, a UNION, a folded sum and disjunctive
		// conditions.
		for (String query : List.of(
				"SELECT ?n ?m WHERE { ?p ex:name ?n ; ex:age ?a ; ex:knows ?q . ?q ex:name ?m FILTER(?a > 20 + 5) }",
				"SELECT ?p ?q WHERE { ?p ex:age ?a OPTIONAL { ?p ex:knows ?q } FILTER(regex(str(?a), \"^3\") && ?a != 33) }",
				"SELECT ?x WHERE { { ?x ex:knows ?y } UNION { ?y ex:knows ?x } ?x ex:age ?a FILTER(?a < 30) }",
				"SELECT ?p WHERE { ?p ex:name ?n FILTER(sameTerm(?p, ex:p4) || ?n = \"name7\") }")) {
			List<String> plain = run(prefix + query, false);
			// Requiring a non-empty plain result keeps the comparison from passing on two empty
			// lists.
			assertFalse(plain.isEmpty(), query);
			assertEquals(plain, run(prefix + query, true), query);
		}
	}

	@Test
	void filtersDecidedByTheirInputAreDroppedOrEmptied() {
		EvaluationStrategy strategy = new DefaultEvaluationStrategy(data(), null);
		for (int value : new int[] { 1, 2 }) {
			BindingSetAssignment values = new BindingSetAssignment();
			values.setBindingNames(Set.of("x"));
			// One VALUES row binds x to 1.
			values.setBindingSets(List.of(new ListBindingSet(List.of("x"), VF.createLiteral(1))));
			QueryRoot root = new QueryRoot(new Projection(
					new Filter(values, new Compare(new Var("x"), new ValueConstant(VF.createLiteral(value)))),
					new ProjectionElemList(new ProjectionElem("x"))));

			// For value 1 the comparison holds for the only row, so the filter is removed and the
			// BindingSetAssignment remains. For value 2 it fails for that row, so the subtree
			// becomes an EmptySet.
			new FilterOptimizer(strategy, true, false).optimize(root, null, EmptyBindingSet.getInstance());

			TupleExpr arg = ((Projection) root.getArg()).getArg();
			assertEquals(value == 1 ? BindingSetAssignment.class : EmptySet.class, arg.getClass());
		}
	}

	@Test
	void constantExpressionsAreFoldedOnce() {
		TripleSource source = data();
		EvaluationStrategy strategy = new DefaultEvaluationStrategy(source, null);
		// 20 + 5 is a constant sub-expression. After the ConstantOptimizer pass, the right
		// argument of the comparison is a ValueConstant holding 25.
		Compare compare = new Compare(new Var("a"), new MathExpr(new ValueConstant(VF.createLiteral(20)),
				new ValueConstant(VF.createLiteral(5)), MathExpr.MathOp.PLUS), Compare.CompareOp.GT);
		QueryRoot root = new QueryRoot(new Filter(
				new StatementPattern(new Var("p"), Var.of("age", VF.createIRI(EX, "age")), new Var("a")), compare));

		new ConstantOptimizer(strategy, EmptyBindingSet.getInstance()).optimize(root, null,
				EmptyBindingSet.getInstance());

		Value folded = assertInstanceOf(ValueConstant.class, compare.getRightArg()).getValue();
		assertEquals(25, ((Literal) folded).intValue());
	}
}
