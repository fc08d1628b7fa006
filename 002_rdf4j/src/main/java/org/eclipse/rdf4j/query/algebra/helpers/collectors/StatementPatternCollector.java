package org.eclipse.rdf4j.query.algebra.helpers.collectors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * Collects the statement patterns of a subtree, in the order they are met.
 */
public class StatementPatternCollector extends AbstractSimpleQueryModelVisitor<RuntimeException> {

	private final List<StatementPattern> statementPatterns = new ArrayList<>();

	public StatementPatternCollector() {
		super(false);
	}

	public static List<StatementPattern> process(QueryModelNode node) {
		StatementPatternCollector collector = new StatementPatternCollector();
		node.visit(collector);
		return collector.statementPatterns;
	}

	@Override
	public void meet(StatementPattern node) {
		statementPatterns.add(node);
	}
}
