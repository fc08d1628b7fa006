package org.eclipse.rdf4j.query;

import org.eclipse.rdf4j.model.Value;

/**
 * A prepared query or update: its bindings, dataset, inference setting and time limit.
 */
public interface Operation {

	void setBinding(String name, Value value);

	void removeBinding(String name);

	void clearBindings();

	BindingSet getBindings();

	void setDataset(Dataset dataset);

	Dataset getDataset();

	void setIncludeInferred(boolean includeInferred);

	boolean getIncludeInferred();

	/**
	 * @param maxExecutionTimeSeconds the time limit in seconds; zero or less means none
	 */
	void setMaxExecutionTime(int maxExecutionTimeSeconds);

	int getMaxExecutionTime();
}
