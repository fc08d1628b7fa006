/*
 * Builds a small graph in a fresh memory store before each test, evaluates hand-built algebra
 * trees through the store's connection and collects each result as a list of rows. The data is a
 * three-node knows cycle A to B to C to A, a name and a numeric age for A, and a non-numeric age
 * for B. The tests use this data to check SPARQL's rules for OPTIONAL, filter errors, empty
 * aggregates, ordering, property paths, datasets, tuple functions and cancellation. tearDown
 * closes the connection before shutting the store down.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupConcat;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Min;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Sum;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Algebra trees evaluated through a memory store's connection.
 */
class DefaultEvaluationStrategyTest {

	/**
	 * One factory serves all constants, and its IRIs and literals compare equal by content, so
	 * assertions can build expected values afresh.
	 */
	private static final ValueFactory VF = SimpleValueFactory.getInstance();
	private static final IRI A = VF.createIRI("urn:a");
	private static final IRI B = VF.createIRI("urn:b");
	private static final IRI C = VF.createIRI("urn:c");
	private static final IRI KNOWS = VF.createIRI("urn:knows");
	private static final IRI NAME = VF.createIRI("urn:name");
	private static final IRI AGE = VF.createIRI("urn:age");

	/**
	 * setUp recreates the store and its connection for every test, so statements added by one test
	 * never reach another.
	 */
	private MemoryStore store;
	private SailConnection connection;

	@BeforeEach
	void setUp() {
		store = new MemoryStore();
		store.init();
		connection = store.getConnection();
		// The data is added between begin and commit. The three knows statements form the cycle
		// that the path test walks, and B's age is a string so that comparing it with a number
		// fails.
		connection.begin();
		connection.addStatement(A, KNOWS, B);
		connection.addStatement(B, KNOWS, C);
		connection.addStatement(C, KNOWS, A);
		connection.addStatement(A, NAME, VF.createLiteral("Alice"));
		connection.addStatement(A, AGE, VF.createLiteral(30));
		connection.addStatement(B, AGE, VF.createLiteral("unknown"));
		connection.commit();
	}

	@AfterEach
	void tearDown() {
		// The connection belongs to the store, so it is closed first.
		connection.close();
		store.shutDown();
	}

	/**
	 * Shorthand for evaluating without a dataset.
	 */
	private List<BindingSet> evaluate(TupleExpr expr) {
		return evaluate(expr, null);
	}

	private List<BindingSet> evaluate(TupleExpr expr, Dataset dataset) {
		List<BindingSet> rows = new ArrayList<>();
		// No bindings are given in advance and no inferred statements are asked for. Every row is
		// copied out before try-with-resources closes the iteration, so the returned list stays
		// usable afterwards.
		try (CloseableIteration<? extends BindingSet> result = connection.evaluate(expr, dataset,
				EmptyBindingSet.getInstance(), false)) {
			result.forEachRemaining(rows::add);
		}
		return rows;
	}

	/**
	 * Wraps a fixed predicate in a variable flagged anonymous and constant, named after the IRI's
	 * local name: urn:knows gives -const-knows, the same name the dataset test builds by hand.
	 */
	private static StatementPattern pattern(Var s, IRI p, Var o) {
		return new StatementPattern(s, Var.of("-const-" + p.getLocalName(), p, true, true), o);
	}

	@Test
	void optionalKeepsTheLeftSolutionWithItsVariableUnbound() {
		// Each knows statement gives one left row: (A,B), (B,C) and (C,A). Only the row with y = A
		// finds a name, so the other two keep y, lose n and are not dropped.
		TupleExpr expr = new LeftJoin(pattern(new Var("x"), KNOWS, new Var("y")),
				pattern(new Var("y"), NAME, new Var("n")));

		List<BindingSet> rows = evaluate(expr);

		assertThat(rows).hasSize(3);
		assertThat(rows).filteredOn(row -> row.getValue("y").equals(A))
				.singleElement()
				.satisfies(row -> assertThat(row.getValue("n")).isEqualTo(VF.createLiteral("Alice")));
		assertThat(rows).filteredOn(row -> !row.getValue("y").equals(A))
				.allSatisfy(row -> assertThat(row.hasBinding("n")).isFalse());
	}

	@Test
	void filterErrorsDropTheSolutionUnlessAnOrDecidesWithoutTheError() {
		Var age = new Var("age");
		// A's age 30 > 18 holds, while B's age is a string, so the comparison raises an error. The
		// clones give each Filter below its own copy of the condition and pattern, so no node ends
		// up with two parents.
		Compare older = new Compare(age, new ValueConstant(VF.createLiteral(18)), Compare.CompareOp.GT);
		TupleExpr ages = pattern(new Var("x"), AGE, age);

		// "unknown" > 18 is an error: the solution is dropped
		assertThat(evaluate(new Filter(ages.clone(), older.clone())))
				.extracting(row -> row.getValue("x")).containsExactly(A);
		// error || true is true
		Or orTrue = new Or(older.clone(), new ValueConstant(VF.createLiteral(true)));
		// Or is true when either side is true, even if the other side raises an error, so B is
		// kept along with A.
		assertThat(evaluate(new Filter(ages.clone(), orTrue))).hasSize(2);
		// an unbound variable is an error too
		Compare unbound = new Compare(new Var("missing"), new ValueConstant(VF.createLiteral(1)));
		// No pattern binds missing, so the comparison fails for both rows and nothing is kept.
		assertThat(evaluate(new Filter(ages.clone(), unbound))).isEmpty();
	}

	@Test
	void aggregatesOverAnEmptyGroupGiveTheirNeutralValues() {
		// No statement uses urn:none, so the group gets no input rows. With no grouping variables
		// it still gives one row holding each aggregate's empty-input value.
		Group group = new Group(pattern(new Var("x"), VF.createIRI("urn:none"), new Var("v")));
		group.addGroupElement(new GroupElem("count", new Count(null)));
		group.addGroupElement(new GroupElem("sum", new Sum(new Var("v"))));
		group.addGroupElement(new GroupElem("min", new Min(new Var("v"))));
		group.addGroupElement(new GroupElem("concat", new GroupConcat(new Var("v"), false)));

		List<BindingSet> rows = evaluate(group);

		assertThat(rows).singleElement().satisfies(row -> {
			// Count and Sum give 0 and GroupConcat gives an empty string, while Min has no value
			// and leaves its name unbound.
			assertThat(row.getValue("count").stringValue()).isEqualTo("0");
			assertThat(row.getValue("sum").stringValue()).isEqualTo("0");
			assertThat(row.hasBinding("min")).isFalse();
			assertThat(row.getValue("concat").stringValue()).isEmpty();
		});
	}

	@Test
	void orderPutsUnboundThenBlankNodesThenIrisThenLiteralsByValue() {
		BindingSetAssignment values = new BindingSetAssignment();
		List<BindingSet> rows = new ArrayList<>();
		// The array holds one value of each kind plus null, and null becomes a row with no binding
		// for v. The literals are listed out of order, so the sort must compare them by number.
		for (Value value : new Value[] { VF.createLiteral(10), A, null, VF.createBNode("b1"),
				VF.createLiteral(2) }) {
			MapBindingSet row = new MapBindingSet();
			if (value != null) {
				row.setBinding("v", value);
			}
			rows.add(row);
		}
		values.setBindingSets(rows);

		List<BindingSet> ordered = evaluate(new Order(values, new OrderElem(new Var("v"), true)));

		// Ascending order puts the unbound row first, then the blank node, then the IRI, then the
		// literals by numeric value, so 2 comes before 10.
		assertThat(ordered).extracting(row -> row.getValue("v"))
				.containsExactly(null, VF.createBNode("b1"), A, VF.createLiteral(2), VF.createLiteral(10));
	}

	@Test
	void pathOfOneOrMoreStepsFollowsACycleOnce() {
		// s is fixed to A while o is free. Each variable is cloned for every place it appears so
		// no Var node has two parents.
		Var start = Var.of("s", A);
		Var end = new Var("o");
		TupleExpr path = new ArbitraryLengthPath(StatementPattern.Scope.DEFAULT_CONTEXTS, start.clone(),
				pattern(start.clone(), KNOWS, end.clone()), end.clone(), null, 1);

		// From A the cycle reaches B, then C, then A again after three steps. Each end node
		// appears once, so the walk stops instead of going round the cycle again.
		assertThat(evaluate(path)).extracting(row -> row.getValue("o")).containsExactlyInAnyOrder(B, C, A);
	}

	@Test
	void aDatasetSelectsTheDefaultAndNamedGraphs() {
		IRI g1 = VF.createIRI("urn:g1");
		IRI g2 = VF.createIRI("urn:g2");
		connection.begin();
		// These two statements go into graphs g1 and g2, beside the context-free B knows C from
		// setUp.
		connection.addStatement(A, KNOWS, C, g1);
		connection.addStatement(B, KNOWS, C, g2);
		connection.commit();
		SimpleDataset dataset = new SimpleDataset();
		dataset.addDefaultGraph(g1);
		dataset.addNamedGraph(g2);
		Var x = new Var("x");
		Var c = Var.of("-const-c", C, true, true);
		Var knows = Var.of("-const-knows", KNOWS, true, true);

		// The default graph is only g1, so the context-free statements from setUp are not read and
		// A is the only subject that knows C.
		assertThat(evaluate(new StatementPattern(x, knows, c), dataset)).extracting(row -> row.getValue("x"))
				.containsExactly(A);
		// In named-graph scope only g2 is visible, which gives x = B with g bound to g2.
		assertThat(evaluate(new StatementPattern(StatementPattern.Scope.NAMED_CONTEXTS, x.clone(), knows.clone(),
				c.clone(), new Var("g")), dataset))
				.extracting(row -> row.getValue("x"), row -> row.getValue("g"))
				.containsExactly(tuple(B, g2));
	}

	@Test
	void aMagicPropertyCallsItsTupleFunctionForEachLeftRow() {
		// STRF.split is called with n and the separator "l", and each piece it yields is bound to
		// part.
		TupleFunctionCall split = new TupleFunctionCall();
		split.setURI(STRF.split.stringValue());
		split.addArg(new Var("n"));
		split.addArg(new ValueConstant(VF.createLiteral("l")));
		split.addResultVar(new Var("part"));
		TupleExpr names = pattern(new Var("x"), NAME, new Var("n"));

		// Only A has a name, so there is one left row. Splitting "Alice" on "l" gives "A" and
		// "ice", one output row per piece.
		assertThat(evaluate(new Lateral(names, split, Set.of("n")))).extracting(row -> row.getValue("part"))
				.containsExactly(VF.createLiteral("A"), VF.createLiteral("ice"));
	}

	@Test
	void aCancelledQueryStopsItsRunningEvaluation() {
		// The join gives three rows, one per knows statement, so rows remain after the first one
		// is read.
		TupleExpr join = new Join(pattern(new Var("x"), KNOWS, new Var("y")),
				pattern(new Var("y"), KNOWS, new Var("z")));
		CancellationSignal signal = new CancellationSignal();
		// swapCurrent makes the new signal current and returns the one it replaced. The finally
		// block restores that one even when an assertion fails, so later code is not left with a
		// cancelled signal.
		CancellationSignal previous = CancellationSignal.swapCurrent(signal);
		try (CloseableIteration<? extends BindingSet> rows = connection.evaluate(join, null,
				EmptyBindingSet.getInstance(), false)) {
			assertThat(rows.hasNext()).isTrue();
			rows.next();
			// Cancelling only after the first row shows that a query already producing results is
			// stopped: reading on through the remaining rows must throw QueryInterruptedException.
			signal.cancel();
			assertThatThrownBy(() -> {
				while (rows.hasNext()) {
					rows.next();
				}
			}).isInstanceOf(QueryInterruptedException.class);
		} finally {
			CancellationSignal.restoreCurrent(previous);
		}
	}
}
