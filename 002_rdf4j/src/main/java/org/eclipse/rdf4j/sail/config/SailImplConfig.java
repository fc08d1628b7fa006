package org.eclipse.rdf4j.sail.config;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;

/**
 * The configuration of a store: its type, which names the {@link SailFactory} that builds it, and its settings.
 */
public interface SailImplConfig {

	String getType();

	void validate() throws SailConfigException;

	/**
	 * Writes this configuration into the model.
	 *
	 * @return the node that describes it
	 */
	Resource export(Model model);

	/**
	 * Reads this configuration from the node of the model that describes it.
	 */
	void parse(Model model, Resource implNode) throws SailConfigException;
}
