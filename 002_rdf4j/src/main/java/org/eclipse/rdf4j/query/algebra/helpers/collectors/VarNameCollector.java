package org.eclipse.rdf4j.query.algebra.helpers.collectors;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * Collects the names of the variables of a subtree, in the order they are met.
 */
public class VarNameCollector extends AbstractSimpleQueryModelVisitor<RuntimeException> {

	private final Set<String> varNames = new LinkedHashSet<>();

	public static Set<String> process(QueryModelNode node) {
		VarNameCollector collector = new VarNameCollector();
		node.visit(collector);
		return collector.varNames;
	}

	@Override
	public void meet(Var var) {
		varNames.add(var.getName());
	}
}
