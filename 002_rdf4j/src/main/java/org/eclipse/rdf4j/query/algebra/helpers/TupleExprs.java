package org.eclipse.rdf4j.query.algebra.helpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.AggregateOperator;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.VariableScopeChange;

/**
 * Questions about tuple expressions that the optimizers and the binding analysis ask.
 */
public final class TupleExprs {

	private TupleExprs() {
	}

	/**
	 * Whether the expression opens a new variable scope.
	 */
	public static boolean isVariableScopeChange(TupleExpr expr) {
		return expr instanceof VariableScopeChange scoped && scoped.isVariableScopeChange();
	}

	/**
	 * The tuple expressions directly below the expression, in order.
	 */
	public static List<TupleExpr> getChildren(TupleExpr expr) {
		List<TupleExpr> children = new ArrayList<>();
		expr.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				if (node instanceof TupleExpr tuple) {
					children.add(tuple);
				}
			}
		});
		return children;
	}

	/**
	 * Whether the expression holds a sub-select.
	 */
	public static boolean containsSubquery(TupleExpr expr) {
		return contains(expr, node -> node instanceof Projection projection && projection.isSubquery());
	}

	/**
	 * Whether the expression holds an extension (BIND or a SELECT expression).
	 */
	public static boolean containsExtension(TupleExpr expr) {
		return contains(expr, node -> node instanceof Extension);
	}

	private static boolean contains(QueryModelNode root, Predicate<QueryModelNode> test) {
		boolean[] found = { false };
		root.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				if (test.test(node)) {
					found[0] = true;
				} else if (!found[0]) {
					super.meetNode(node);
				}
			}
		});
		return found[0];
	}

	/**
	 * Whether the element computes a value, rather than naming the result of an aggregate of the enclosing group.
	 */
	public static boolean isEvaluatedExtensionElement(ExtensionElem element) {
		return !(element.getExpr() instanceof AggregateOperator);
	}

	/**
	 * Whether one of the elements projects the given source name.
	 */
	public static boolean projectsSourceName(ProjectionElemList elements, String name) {
		for (ProjectionElem element : elements.getElements()) {
			if (element.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a sub-select reached from the expression without crossing another sub-select projects one of the names
	 * under its own name, so that a binding of the name given to the expression reaches inside the sub-select.
	 */
	public static boolean preservesDirectSubSelectBindings(TupleExpr expr, Set<String> names) {
		if (expr instanceof Projection projection && projection.isSubquery()) {
			for (ProjectionElem element : projection.getProjectionElemList().getElements()) {
				if (names.contains(element.getName())
						&& element.getProjectionAlias().map(element.getName()::equals).orElse(true)) {
					return true;
				}
			}
			return false;
		}
		for (TupleExpr child : getChildren(expr)) {
			if (preservesDirectSubSelectBindings(child, names)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a sub-select in the subtree uses one of the names inside without projecting it under the same name: a
	 * binding of that name pushed into the subtree would then change the sub-select's results.
	 */
	public static boolean subqueryObservesInjectedBindings(TupleExpr subtree, Set<String> names) {
		return contains(subtree, node -> {
			if (!(node instanceof Projection projection) || !projection.isSubquery()) {
				return false;
			}
			Set<String> inner = new HashSet<>(projection.getArg().getBindingNames());
			inner.retainAll(names);
			for (ProjectionElem element : projection.getProjectionElemList().getElements()) {
				if (element.getProjectionAlias().map(element.getName()::equals).orElse(true)) {
					inner.remove(element.getName());
				}
			}
			return !inner.isEmpty();
		});
	}

	/**
	 * The name of the context variable of the pattern when only the context binds it, or null.
	 */
	public static String contextOnlyBindingName(StatementPattern statement) {
		Var context = statement.getContextVar();
		if (context == null || context.hasValue()) {
			return null;
		}
		String name = context.getName();
		for (Var var : List.of(statement.getSubjectVar(), statement.getPredicateVar(), statement.getObjectVar())) {
			if (var.getName().equals(name)) {
				return null;
			}
		}
		return name;
	}

	/**
	 * Whether the pattern can read statements of the null context, leaving its context variable unbound: a pattern of
	 * the default graph, with no dataset, a dataset without default graphs, or one that names the null graph.
	 */
	public static boolean canScanDefaultContext(StatementPattern statement, Dataset dataset) {
		if (statement.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS) {
			return false;
		}
		if (dataset == null) {
			return true;
		}
		Set<Resource> graphs = dataset.getDefaultGraphResources();
		return graphs.isEmpty() || graphs.contains(RDF4J.NIL) || graphs.contains(SESAME.NIL);
	}
}
