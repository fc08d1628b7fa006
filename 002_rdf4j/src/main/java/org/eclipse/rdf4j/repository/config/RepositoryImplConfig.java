package org.eclipse.rdf4j.repository.config;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;

/**
 * The configuration of a repository implementation: its type, which names the {@link RepositoryFactory} that builds
 * it, and its settings.
 */
public interface RepositoryImplConfig {

	String getType();

	void validate() throws RepositoryConfigException;

	/**
	 * Writes this configuration into the model.
	 *
	 * @return the node that describes it
	 */
	Resource export(Model model);

	/**
	 * Reads this configuration from the node of the model that describes it.
	 */
	void parse(Model model, Resource implNode) throws RepositoryConfigException;
}
