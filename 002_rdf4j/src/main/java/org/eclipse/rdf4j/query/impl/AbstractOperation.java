package org.eclipse.rdf4j.query.impl;

import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.Operation;

/**
 * The settings that a query or update keeps until it runs: its bindings, dataset, inference setting and time limit.
 */
public abstract class AbstractOperation implements Operation {

	private final MapBindingSet bindings = new MapBindingSet();

	private Dataset dataset;

	private boolean includeInferred = true;

	private int maxExecutionTime;

	@Override
	public void setBinding(String name, Value value) {
		bindings.setBinding(name, value);
	}

	@Override
	public void removeBinding(String name) {
		bindings.removeBinding(name);
	}

	@Override
	public void clearBindings() {
		for (String name : Set.copyOf(bindings.getBindingNames())) {
			bindings.removeBinding(name);
		}
	}

	@Override
	public BindingSet getBindings() {
		return bindings;
	}

	@Override
	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

	@Override
	public Dataset getDataset() {
		return dataset;
	}

	@Override
	public void setIncludeInferred(boolean includeInferred) {
		this.includeInferred = includeInferred;
	}

	@Override
	public boolean getIncludeInferred() {
		return includeInferred;
	}

	@Override
	public void setMaxExecutionTime(int maxExecutionTimeSeconds) {
		this.maxExecutionTime = maxExecutionTimeSeconds;
	}

	@Override
	public int getMaxExecutionTime() {
		return maxExecutionTime;
	}
}
