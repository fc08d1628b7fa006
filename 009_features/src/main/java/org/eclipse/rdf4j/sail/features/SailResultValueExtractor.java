/*
 * Defines, per result element type, how to report the RDF values reachable from an element to a
 * consumer, how to snapshot that element, and whether extraction can yield anything at all.
 * Explanations delegate to the query-model walker, which in turn delegates to the binding-set
 * extractor for inline binding sets. Namespaces and arbitrary objects share a no-op extractor
 * whose hasValues returns false.
 */
package org.eclipse.rdf4j.sail.features;

import java.util.function.Consumer;

import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.GenericStatement;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

@FunctionalInterface
public interface SailResultValueExtractor<T> {

	SailResultValueExtractor<Value> VALUES = (value, roots) -> roots.accept(value);

	SailResultValueExtractor<Resource> RESOURCES = (value, roots) -> roots.accept(value);

	SailResultValueExtractor<BindingSet> BINDING_SETS = new SailResultValueExtractor<>() {
		@Override
		public void extract(BindingSet bindings, Consumer<Value> roots) {
			// Only binding values are reported; binding names are dropped.
			bindings.forEach(binding -> roots.accept(binding.getValue()));
		}

		@Override
		public BindingSet snapshot(BindingSet bindings) {
			// Snapshot copies each name/value pair into a new MapBindingSet sized to the source,
			// so the result is a separate instance from the one passed in.
			MapBindingSet copy = new MapBindingSet(bindings.size());
			bindings.forEach(binding -> copy.addBinding(binding.getName(), binding.getValue()));
			return copy;
		}
	};

	SailResultValueExtractor<Statement> STATEMENTS = new SailResultValueExtractor<>() {
		@Override
		public void extract(Statement statement, Consumer<Value> roots) {
			roots.accept(statement.getSubject());
			roots.accept(statement.getPredicate());
			roots.accept(statement.getObject());
			// Statements without a context report three roots, those with one report four.
			if (statement.getContext() != null) {
				roots.accept(statement.getContext());
			}
		}

		@Override
		public Statement snapshot(Statement statement) {
			// Rebuilds the statement from its four parts; a null context is passed through
			// unchanged.
			return new GenericStatement(statement.getSubject(), statement.getPredicate(),
					statement.getObject(), statement.getContext());
		}
	};

	SailResultValueExtractor<Namespace> NAMESPACES = noValues();

	SailResultValueExtractor<Object> NONE = noValues();

	SailResultValueExtractor<QueryModelNode> QUERY_MODELS = (expression, roots) -> {
		// A null expression reports no roots.
		if (expression == null) {
			return;
		}
		expression.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(ValueConstant node) {
				roots.accept(node.getValue());
			}

			@Override
			public void meet(Var node) {
				// Unbound variables carry no value and are skipped.
				if (node.hasValue()) {
					roots.accept(node.getValue());
				}
			}

			@Override
			public void meet(BindingSetAssignment node) {
				// Binding sets are only iterated when the node reports them as repeatable;
				// otherwise nothing is reported for this node.
				if (node.hasRepeatableBindingSets()) {
					for (BindingSet bindings : node.getBindingSets()) {
						BINDING_SETS.extract(bindings, roots);
					}
				}
			}
		});
	};

	SailResultValueExtractor<Explanation> EXPLANATIONS = (explanation, roots) -> {
		Object tupleExpr = explanation.tupleExpr();
		// The tuple expression is typed as Object, so null or non-QueryModelNode values report
		// nothing.
		if (tupleExpr instanceof QueryModelNode) {
			QUERY_MODELS.extract((QueryModelNode) tupleExpr, roots);
		}
	};

	void extract(T element, Consumer<Value> roots);

	/**
	 * Returns the element itself, with no copy, unless an extractor overrides it.
	 */
	default T snapshot(T element) {
		return element;
	}

	default boolean hasValues() {
		return true;
	}

	// Extractor for element types that never carry any values.
	private static <T> SailResultValueExtractor<T> noValues() {
		// Each call builds a new instance whose extract ignores its arguments.
		return new SailResultValueExtractor<>() {
			@Override
			public void extract(T element, Consumer<Value> roots) {
			}

			@Override
			public boolean hasValues() {
				return false;
			}
		};
	}
}
