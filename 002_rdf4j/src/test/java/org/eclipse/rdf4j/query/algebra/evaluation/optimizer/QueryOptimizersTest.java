/*
 * Runs single query optimizers over hand-built algebra trees and asserts the shape each one
 * leaves, by node identity where a node must survive unchanged. Each tree is wrapped in a
 * QueryRoot so the optimizer can replace its top node. The run helper follows every optimizer with
 * a ParentReferenceChecker pass over the same root. The cases cover filter placement and its
 * envelope analysis, join ordering by estimated size, cheaper rewrites of comparisons and regexes,
 * constraint splitting, slice merging, and SameTerm and VALUES rewrites.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.junit.jupiter.api.Test;

class QueryOptimizersTest {

	private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	private static StatementPattern pattern(String s, String p, String o) {
		// The predicate variable is named after its label and bound to urn: plus that label, so
		// two patterns built with the same arguments match the same statements.
		return new StatementPattern(new Var(s), Var.of(p, VF.createIRI("urn:" + p)), new Var(o));
	}

	private static ValueConstant literal(String label) {
		return new ValueConstant(VF.createLiteral(label));
	}

	/**
	 * The checker is given the optimizer it follows and walks the same root right after that
	 * optimizer.
	 */
	private static void run(QueryOptimizer optimizer, TupleExpr root) {
		optimizer.optimize(root, null, EmptyBindingSet.getInstance());
		new ParentReferenceChecker(optimizer).optimize(root, null, EmptyBindingSet.getInstance());
	}

	@Test
	void aFilterMovesToThePatternThatBindsWhatItReads() {
		StatementPattern people = pattern("s", "p", "o");
		StatementPattern ages = pattern("o", "q", "x");
		QueryRoot root = new QueryRoot(new Filter(new Join(people, ages), new Compare(new Var("x"), literal("5"))));

		// Only ages binds x, so the filter wraps ages, and the join above it keeps people on its
		// left.
		run(new FilterOptimizer(null, false, false), root);

		Join join = assertInstanceOf(Join.class, root.getArg());
		assertSame(people, join.getLeftArg());
		assertSame(ages, assertInstanceOf(Filter.class, join.getRightArg()).getArg());
	}

	@Test
	void aFilterReadingBothSidesGoesRightAndOneOnTheOptionalSideStays() {
		// the right argument of a join is evaluated with the rows of the left one
		StatementPattern ages = pattern("o", "q", "x");
		// The filter reads s from the left pattern and x from the right one. Because the right
		// pattern sees the left's s, the filter can be checked there.
		QueryRoot both = new QueryRoot(new Filter(new Join(pattern("s", "p", "o"), ages),
				new Compare(new Var("x"), new Var("s"))));
		run(new FilterOptimizer(null, false, false), both);
		assertSame(ages, assertInstanceOf(Filter.class, ((Join) both.getArg()).getRightArg()).getArg());

		// Above the LeftJoin, a row with x unbound fails the comparison and is dropped. Inside the
		// optional side the same row would survive with x unbound, so the filter stays on top.
		QueryRoot optional = new QueryRoot(new Filter(new LeftJoin(pattern("s", "p", "o"), pattern("o", "q", "x")),
				new Compare(new Var("x"), literal("5"))));
		run(new FilterOptimizer(null, false, false), optional);
		assertInstanceOf(LeftJoin.class, assertInstanceOf(Filter.class, optional.getArg()).getArg());
	}

	@Test
	void theEnvelopeOfAFilterListsItsPlacements() {
		StatementPattern left = pattern("s", "p", "o");
		StatementPattern right = pattern("s", "q", "o");
		Filter filter = new Filter(new Union(left, right), new Compare(new Var("o"), literal("5")));
		QueryRoot root = new QueryRoot(filter);

		// The analyzer gets the root and a binding analysis seeded with no bindings. The tree has
		// one filter, so its envelope is the first entry.
		List<FilterPlacementAnalyzer.Envelope> envelopes = new FilterPlacementAnalyzer(root,
				QueryAlgebraBindingAnalysis.withBindingValues(root, EmptyBindingSet.getInstance())).analyzeAll();

		FilterPlacementAnalyzer.Envelope envelope = envelopes.get(0);
		assertSame(filter.getArg(), envelope.originalSite().argument());
		// When every node is accepted, the earliest complete cut reaches both union branches, left
		// then right. Rejecting right leaves no cut that covers both branches, so none is
		// returned.
		List<TupleExpr> deepest = envelope.earliestCompleteCut(node -> true).orElseThrow().cut().stream()
				.map(FilterPlacementAnalyzer.Site::argument)
				.toList();
		assertEquals(List.of(left, right), deepest);
		assertTrue(envelope.earliestCompleteCut(node -> node != right).isEmpty());
	}

	@Test
	void joinArgumentsAreOrderedByTheirEstimatedSize() {
		StatementPattern large = pattern("s", "p", "o");
		StatementPattern small = pattern("s", "q", "x");
		StatementPattern medium = pattern("x", "r", "y");
		// The estimates are set by hand, so the order follows from them alone: 10, then 100, then
		// 1000.
		large.setResultSizeEstimate(1000);
		small.setResultSizeEstimate(10);
		medium.setResultSizeEstimate(100);
		QueryRoot root = new QueryRoot(new Join(new Join(large, small), medium));

		run(new QueryJoinOptimizer(new EvaluationStatistics(), null), root);

		Join top = assertInstanceOf(Join.class, root.getArg());
		Join first = assertInstanceOf(Join.class, top.getLeftArg());
		// The joins come back left-deep, with small and medium in the inner join and large last.
		// small shares x with medium and s with large.
		assertEquals(List.of(small, medium, large), List.of(first.getLeftArg(), first.getRightArg(), top.getRightArg()));
	}

	@Test
	void aReorderedScopedJoinStaysInTheReorderedOuterJoin() {
		StatementPattern large = pattern("s", "p", "o");
		StatementPattern small = pattern("s", "q", "x");
		StatementPattern outerLarge = pattern("x", "r", "y");
		StatementPattern outerSmall = pattern("y", "t", "z");
		large.setResultSizeEstimate(1000);
		small.setResultSizeEstimate(10);
		outerLarge.setResultSizeEstimate(1000);
		outerSmall.setResultSizeEstimate(1);
		Join scoped = new Join(large, small);
		// Marking the inner join as a scope change keeps its two patterns together as one argument
		// of the outer join.
		scoped.setVariableScopeChange(true);
		QueryRoot root = new QueryRoot(new Join(new Join(outerLarge, outerSmall), scoped));

		run(new QueryJoinOptimizer(new EvaluationStatistics(), null), root);

		Join top = assertInstanceOf(Join.class, root.getArg());
		// outerSmall, with estimate 1, moves to the front of the outer join. large and small are
		// swapped only within the scoped join, which stays whole on the right.
		assertSame(outerSmall, assertInstanceOf(Join.class, top.getLeftArg()).getLeftArg());
		Join inner = assertInstanceOf(Join.class, top.getRightArg());
		assertEquals(List.of(small, large), List.of(inner.getLeftArg(), inner.getRightArg()));
	}

	@Test
	void argumentsThatDependOnOthersKeepTheirPlace() {
		StatementPattern large = pattern("s", "p", "o");
		LeftJoin optional = new LeftJoin(pattern("s", "q", "x"), pattern("x", "r", "y"));
		// small has the lowest estimate but reads y, which only the optional side binds. So
		// neither small nor the LeftJoin is moved ahead of what it depends on.
		StatementPattern small = pattern("y", "t", "z");
		large.setResultSizeEstimate(1000);
		small.setResultSizeEstimate(1);
		QueryRoot root = new QueryRoot(new Join(new Join(large, optional), small));
		run(new QueryJoinOptimizer(new EvaluationStatistics(), null), root);
		Join top = assertInstanceOf(Join.class, root.getArg());
		assertSame(small, top.getRightArg());
		assertSame(optional, ((Join) top.getLeftArg()).getRightArg());

		// a filter that reads what another pattern binds, against one that reads only its own pattern
		StatementPattern first = pattern("s", "p", "o");
		StatementPattern second = pattern("s", "q", "x");
		second.setResultSizeEstimate(1);
		// The condition reads o, which only first binds, so the filter stays on the right even
		// though its pattern's estimate is 1.
		Filter readsFirst = new Filter(second, new Compare(new Var("x"), new Var("o")));
		QueryRoot dependent = new QueryRoot(new Join(first, readsFirst));
		run(new QueryJoinOptimizer(new EvaluationStatistics(), null), dependent);
		assertSame(readsFirst, ((Join) dependent.getArg()).getRightArg());
		// The same tree is optimized again after the condition is changed to read only x. The
		// filter no longer depends on first and is moved to the left.
		readsFirst.setCondition(new Compare(new Var("x"), literal("1")));
		run(new QueryJoinOptimizer(new EvaluationStatistics(), null), dependent);
		assertSame(readsFirst, ((Join) dependent.getArg()).getLeftArg());
	}

	@Test
	void comparisonsAndRegexesBecomeCheaperEquivalents() {
		// The four filters share one tree, so each of the two optimizers runs once over all of
		// them.
		Filter onIri = new Filter(pattern("s", "p", "o"),
				new Compare(new Var("o"), new ValueConstant(VF.createIRI("urn:a"))));
		Filter onLiteral = new Filter(pattern("s", "p", "o"), new Compare(new Var("o"), literal("a")));
		Filter prefix = new Filter(pattern("s", "p", "o"), new Regex(new Var("o"), literal("^ab"), null));
		Filter pattern = new Filter(pattern("s", "p", "o"), new Regex(new Var("o"), literal("^a.b"), null));
		QueryRoot root = new QueryRoot(new Join(new Join(onIri, onLiteral), new Join(prefix, pattern)));

		run(new CompareOptimizer(), root);
		run(new RegexAsStringFunctionOptimizer(VF), root);

		// Equality with an IRI becomes SameTerm and equality with a literal stays a Compare. A
		// regex that is only an anchored plain prefix becomes fn:starts-with, while one containing
		// a dot stays a regex.
		assertInstanceOf(SameTerm.class, onIri.getCondition());
		assertInstanceOf(Compare.class, onLiteral.getCondition());
		assertEquals(FN.STARTS_WITH.stringValue(), assertInstanceOf(FunctionCall.class, prefix.getCondition()).getURI());
		assertInstanceOf(Regex.class, pattern.getCondition());
	}

	@Test
	void conjunctionsSplitAndEmptyJoinsAndNestedSlicesCollapse() {
		StatementPattern sp = pattern("s", "p", "o");
		Filter filter = new Filter(new Join(new SingletonSet(), sp), new And(
				new Compare(new Var("o"), literal("a")), new Compare(new Var("s"), literal("b"))));
		// Slice takes argument, offset and limit: the inner slice skips 2 and keeps 10, and the
		// outer one skips 3 of those and keeps 5.
		QueryRoot root = new QueryRoot(new Slice(new Slice(filter, 2, 10), 3, 5));

		run(new ConjunctiveConstraintSplitterOptimizer(), root);
		run(new QueryModelNormalizerOptimizer(), root);
		run(new OrderLimitOptimizer(), root);

		Slice slice = assertInstanceOf(Slice.class, root.getArg());
		// Merged, the offset is 2 + 3 = 5, and the limit is the smaller of 5 and 10 - 3 = 7, which
		// is 5.
		assertEquals(5, slice.getOffset());
		assertEquals(5, slice.getLimit());
		// The And is split into two nested filters with one Compare each. The join with the
		// singleton is gone, which leaves sp directly under the inner filter.
		Filter inner = assertInstanceOf(Filter.class, filter.getArg());
		assertSame(sp, inner.getArg());
		assertTrue(filter.getCondition() instanceof Compare && inner.getCondition() instanceof Compare);
	}

	@Test
	void aValuesRowLeavingTheFilteredVariableUnboundIsKept() {
		BindingSetAssignment values = new BindingSetAssignment();
		// The VALUES block declares o, but its only row binds nothing.
		values.setBindingNames(Set.of("o"));
		values.setBindingSets(List.of(EmptyBindingSet.getInstance()));
		QueryRoot root = new QueryRoot(new Filter(new Join(values, pattern("s", "p", "o")),
				new SameTerm(new Var("o"), literal("a"))));

		run(new FilterInValuesOptimizer(), root);

		// The empty row leaves o unbound, so it cannot be tested against "a" at the VALUES. It is
		// kept in a BindingSetAssignment that is the left argument of an inner join.
		Join join = assertInstanceOf(Join.class, root.getArg());
		Join kept = assertInstanceOf(Join.class, join.getRightArg());
		assertEquals(List.of(EmptyBindingSet.getInstance()),
				assertInstanceOf(BindingSetAssignment.class, kept.getLeftArg()).getBindingSets());
	}

	@Test
	void sameTermOnABoundVariableBecomesAValuesJoin() {
		StatementPattern sp = pattern("s", "p", "o");
		QueryRoot root = new QueryRoot(new Filter(sp, new SameTerm(new Var("o"), literal("a"))));
		// Only the optional side of the LeftJoin binds x, so x may be unbound.
		LeftJoin optional = new LeftJoin(pattern("s", "p", "o"), pattern("o", "q", "x"));
		QueryRoot unbound = new QueryRoot(new Filter(optional, new SameTerm(new Var("x"), literal("a"))));

		run(new SameTermFilterOptimizer(), root);
		run(new SameTermFilterOptimizer(), unbound);

		// sp always binds o, so that filter becomes a join of a BindingSetAssignment with sp. The
		// filter on x is left as it was.
		Join join = assertInstanceOf(Join.class, root.getArg());
		assertInstanceOf(BindingSetAssignment.class, join.getLeftArg());
		assertSame(sp, join.getRightArg());
		assertInstanceOf(Filter.class, unbound.getArg());
	}
}
