package org.eclipse.rdf4j.query.algebra.evaluation;

import java.util.Collection;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

/**
 * The mutable binding set that the evaluation builds its solutions in. It carries the graph frames of its row, which
 * take no part in its equality.
 */
public class QueryBindingSet extends MapBindingSet implements GraphFrameBindings.MutableCarrier {

	private static final long serialVersionUID = 1L;

	private GraphFrameBindings graphFrameBindings;

	public QueryBindingSet() {
		super();
	}

	public QueryBindingSet(int capacity) {
		super(capacity);
	}

	/**
	 * A copy of the given bindings.
	 */
	public QueryBindingSet(BindingSet bindingSet) {
		this(bindingSet.size());
		addAll(bindingSet);
	}

	/**
	 * Sets every binding of the set, and takes over its graph frames where it has some.
	 */
	public void addAll(BindingSet bindingSet) {
		for (Binding binding : bindingSet) {
			setBinding(binding);
		}
		if (bindingSet instanceof GraphFrameBindings.Carrier carrier && carrier.getGraphFrameBindings() != null) {
			graphFrameBindings = carrier.getGraphFrameBindings();
		}
	}

	@Override
	public GraphFrameBindings getGraphFrameBindings() {
		return graphFrameBindings;
	}

	@Override
	public void setGraphFrameBindings(GraphFrameBindings frames) {
		this.graphFrameBindings = frames;
	}

	public void removeAll(Collection<String> names) {
		for (String name : names) {
			removeBinding(name);
		}
	}

	public void retainAll(Collection<String> names) {
		getBindingNames().stream().filter(name -> !names.contains(name)).toList().forEach(this::removeBinding);
	}

	public void addBinding(String name, Value value) {
		setBinding(name, value);
	}
}
