package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * The variable names of a path expression, so that the variables that a path evaluation adds for its own steps
 * clash with none of them.
 */
public final class PathVariableScope {

	private static final String PREFIX = "-path-";

	private final Set<String> names;

	private PathVariableScope(Set<String> names) {
		this.names = names;
	}

	public static PathVariableScope prepare(TupleExpr expression) {
		Set<String> names = new HashSet<>();
		expression.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Var node) {
				names.add(node.getName());
			}
		});
		return new PathVariableScope(Set.copyOf(names));
	}

	/**
	 * A prefix that no name of the expression and no name of the bindings starts with.
	 */
	public String freshPrefix(BindingSet bindings) {
		String prefix = PREFIX;
		for (int i = 1; clashes(prefix, bindings); i++) {
			prefix = PREFIX + i + "-";
		}
		return prefix;
	}

	private boolean clashes(String prefix, BindingSet bindings) {
		for (String name : names) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		for (String name : bindings.getBindingNames()) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
