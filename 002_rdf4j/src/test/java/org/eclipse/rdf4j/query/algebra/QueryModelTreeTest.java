/*
 * Tests the query algebra tree: swapping a node in its parent, deep cloning, the binding-name
 * rules of patterns, joins, optionals, unions and projections, visiting, and the tree text. Most
 * cases start from a Filter over a Join of two statement patterns that share o, with the condition
 * x > 3.
 */
package org.eclipse.rdf4j.query.algebra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class QueryModelTreeTest {

	private static StatementPattern pattern(String s, String p, String o) {
		return new StatementPattern(new Var(s), new Var(p), new Var(o));
	}

	/**
	 * Builds Filter(Join(s p o, o q x), x > 3), whose binding names are s, p, o, q and x.
	 */
	private static Filter filteredJoin() {
		Join join = new Join(pattern("s", "p", "o"), pattern("o", "q", "x"));
		return new Filter(join, new Compare(new Var("x"),
				new ValueConstant(SimpleValueFactory.getInstance().createLiteral(3)), Compare.CompareOp.GT));
	}

	@Nested
	class Replacing {

		@Test
		void replaceWithPutsTheNewNodeInTheParent() {
			Filter filter = filteredJoin();
			Join join = (Join) filter.getArg();
			StatementPattern right = (StatementPattern) join.getRightArg();
			EmptySet empty = new EmptySet();

			// replaceWith has the parent swap in the new node, which also sets the new node's
			// parent to the join.
			right.replaceWith(empty);

			assertSame(empty, join.getRightArg());
			assertSame(join, empty.getParentNode());
			// The binding names shrink to those of the left pattern, so they are computed from the
			// current children.
			assertEquals(Set.of("s", "p", "o"), filter.getBindingNames());
		}

		@Test
		void replacingTheConditionOfAFilter() {
			Filter filter = filteredJoin();
			Bound bound = new Bound(new Var("x"));

			filter.getCondition().replaceWith(bound);

			assertSame(bound, filter.getCondition());
			assertSame(filter, bound.getParentNode());
		}

		@Test
		void aNodeThatIsNotAChildIsRefused() {
			Join join = new Join(pattern("a", "b", "c"), pattern("c", "d", "e"));
			// A fresh pattern with the same variables is not taken for the join's child and is
			// refused.
			assertThrows(IllegalArgumentException.class,
					() -> join.replaceChildNode(pattern("a", "b", "c"), new SingletonSet()));
			// A node that has no parent cannot replace itself.
			assertThrows(IllegalStateException.class, () -> new SingletonSet().replaceWith(new EmptySet()));
		}
	}

	@Nested
	class Cloning {

		@Test
		void aCloneIsAnEqualTreeOfNewNodes() {
			QueryRoot root = new QueryRoot(filteredJoin());
			Filter filter = (Filter) root.getArg();

			// Deep copy: new nodes with parent links rewired inside the copy, and no parent at the
			// top, although the original sits under a QueryRoot.
			Filter copy = filter.clone();

			assertEquals(filter, copy);
			assertEquals(filter.hashCode(), copy.hashCode());
			assertNull(copy.getParentNode());
			Join copiedJoin = (Join) copy.getArg();
			assertNotSame(filter.getArg(), copiedJoin);
			assertSame(copy, copiedJoin.getParentNode());
			assertSame(copiedJoin, copiedJoin.getLeftArg().getParentNode());
			assertSame(copy, copy.getCondition().getParentNode());
		}

		@Test
		void changingTheCloneLeavesTheOriginal() {
			Filter filter = filteredJoin();
			Filter copy = filter.clone();

			((Join) copy.getArg()).getLeftArg().replaceWith(new SingletonSet());

			// Editing the copy leaves the original tree and its names untouched.
			assertNotEquals(filter, copy);
			assertEquals(Set.of("s", "p", "o", "q", "x"), filter.getBindingNames());
		}
	}

	@Nested
	class BindingNames {

		@Test
		void aDefaultGraphPatternDoesNotAssureItsContext() {
			// Both patterns carry the context variable g. The named-contexts scope assures g,
			// while the default scope lists g but does not assure it.
			StatementPattern named = new StatementPattern(StatementPattern.Scope.NAMED_CONTEXTS, new Var("s"),
					new Var("p"), new Var("o"), new Var("g"));
			StatementPattern inDefault = new StatementPattern(StatementPattern.Scope.DEFAULT_CONTEXTS, new Var("s"),
					new Var("p"), new Var("o"), new Var("g"));

			assertEquals(Set.of("s", "p", "o", "g"), named.getAssuredBindingNames());
			assertEquals(Set.of("s", "p", "o", "g"), inDefault.getBindingNames());
			assertEquals(Set.of("s", "p", "o"), inDefault.getAssuredBindingNames());
		}

		@Test
		void joinsAssureBothSidesOptionalsOnlyTheLeftUnionsOnlyTheCommonNames() {
			TupleExpr left = pattern("s", "p", "o");
			TupleExpr right = pattern("o", "q", "x");

			// A join assures the names of both sides, and a left join assures only its left side.
			// A union assures only o, the one name both sides share.
			assertEquals(Set.of("s", "p", "o", "q", "x"), new Join(left.clone(), right.clone()).getAssuredBindingNames());
			LeftJoin optional = new LeftJoin(left.clone(), right.clone());
			assertEquals(Set.of("s", "p", "o", "q", "x"), optional.getBindingNames());
			assertEquals(Set.of("s", "p", "o"), optional.getAssuredBindingNames());
			assertEquals(Set.of("o"), new Union(left.clone(), right.clone()).getAssuredBindingNames());
		}

		@Test
		void aProjectionRenamesAndKeepsOnlyItsElements() {
			LeftJoin optional = new LeftJoin(pattern("s", "p", "o"), pattern("o", "q", "x"));
			// The projection renames s to subject and keeps x. x comes from the optional right
			// side, so it is listed but not assured.
			Projection projection = new Projection(optional,
					new ProjectionElemList(new ProjectionElem("s", "subject"), new ProjectionElem("x")), true);

			assertEquals(Set.of("subject", "x"), projection.getBindingNames());
			assertEquals(Set.of("subject"), projection.getAssuredBindingNames());
			// A projection nested in a join counts as a subquery.
			assertEquals(true, TupleExprs.containsSubquery(new Join(projection, new SingletonSet())));
		}
	}

	@Nested
	class Visiting {

		@Test
		void theSimpleVisitorCanSkipTheVariablesOfPatterns() {
			Filter filter = filteredJoin();
			List<String> seen = new ArrayList<>();
			// With false, the visitor does not meet the variables inside statement patterns, so
			// only the condition's x reaches meet. The collector still gathers all five names.
			filter.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
				@Override
				public void meet(Var node) {
					seen.add(node.getName());
				}
			});

			assertEquals(List.of("x"), seen);
			assertEquals(Set.of("x", "s", "p", "o", "q"), VarNameCollector.process(filter));
		}

		@Test
		void theTreeTextNamesTheConstants() {
			Filter three = filteredJoin();
			Filter four = filteredJoin();
			((Compare) four.getCondition())
					.setRightArg(new ValueConstant(SimpleValueFactory.getInstance().createLiteral(4)));

			// The tree text includes constant values, so 3 and 4 give different strings.
			assertNotEquals(three.toString(), four.toString());
		}
	}
}
