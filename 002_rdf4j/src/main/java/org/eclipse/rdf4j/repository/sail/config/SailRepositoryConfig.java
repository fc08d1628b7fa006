/*
 * Holds, validates, writes and reads the store configuration nested in a repository configuration.
 * export writes the store's configuration as a node linked from the repository node. parse reads
 * it back through the store registry, using the current predicate or, when that is absent, the
 * older one. validate requires that a store configuration is present and valid, and turns store
 * configuration errors into repository configuration errors.
 */
package org.eclipse.rdf4j.repository.sail.config;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;
import org.eclipse.rdf4j.repository.config.AbstractRepositoryImplConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.sail.config.SailConfigException;
import org.eclipse.rdf4j.sail.config.SailImplConfig;
import org.eclipse.rdf4j.sail.config.SailRegistry;

/**
 * The configuration of a repository on a store: the store's own configuration.
 */
public class SailRepositoryConfig extends AbstractRepositoryImplConfig {

	/** The store predicate of the older configuration vocabulary, still read. */
	private static final IRI LEGACY_SAIL_IMPL = SimpleValueFactory.getInstance()
			.createIRI("http://www.openrdf.org/config/repository/sail#sailImpl");

	private SailImplConfig sailImplConfig;

	public SailRepositoryConfig() {
		// The repository type comes from SailRepositoryFactory; the second constructor goes
		// through this one, so both set it.
		super(SailRepositoryFactory.REPOSITORY_TYPE);
	}

	public SailRepositoryConfig(SailImplConfig sailImplConfig) {
		this();
		this.sailImplConfig = sailImplConfig;
	}

	public SailImplConfig getSailImplConfig() {
		return sailImplConfig;
	}

	public void setSailImplConfig(SailImplConfig sailImplConfig) {
		this.sailImplConfig = sailImplConfig;
	}

	@Override
	public void validate() throws RepositoryConfigException {
		// Base checks run first. A missing store configuration then fails before the store's own
		// validate is called.
		super.validate();
		if (sailImplConfig == null) {
			throw new RepositoryConfigException("No Sail implementation specified for Sail repository");
		}
		try {
			sailImplConfig.validate();
		} catch (SailConfigException e) {
			throw new RepositoryConfigException(e.getMessage(), e);
		}
	}

	@Override
	public Resource export(Model model) {
		Resource implNode = super.export(model);
		// With no store configuration, only the base repository triples are written.
		if (sailImplConfig != null) {
			model.add(implNode, CONFIG.Sail.impl, sailImplConfig.export(model));
		}
		return implNode;
	}

	@Override
	public void parse(Model model, Resource implNode) throws RepositoryConfigException {
		super.parse(model, implNode);
		try {
			// The current predicate wins when both are present. When neither yields a resource,
			// for example a literal, the store configuration already held is left unchanged. A
			// SailConfigException from the registry is rethrown as a RepositoryConfigException.
			Models.object(model.filter(implNode, CONFIG.Sail.impl, null))
					.or(() -> Models.object(model.filter(implNode, LEGACY_SAIL_IMPL, null)))
					.filter(Resource.class::isInstance)
					.ifPresent(sailNode -> setSailImplConfig(
							SailRegistry.getInstance().parse(model, (Resource) sailNode)));
		} catch (SailConfigException e) {
			throw new RepositoryConfigException(e.getMessage(), e);
		}
	}
}
