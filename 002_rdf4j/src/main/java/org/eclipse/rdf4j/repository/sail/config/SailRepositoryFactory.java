/*
 * Turns a repository configuration into a working repository. The Sail type named in the
 * configuration is looked up in the Sail registry, and its factory builds the Sail. Any chain of
 * delegates that the configuration describes is then built recursively beneath that Sail, before
 * it is wrapped in a SailRepository. Sail configuration failures come out as
 * RepositoryConfigException, so callers handle one exception type.
 */
package org.eclipse.rdf4j.repository.sail.config;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryFactory;
import org.eclipse.rdf4j.repository.config.RepositoryImplConfig;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.StackableSail;
import org.eclipse.rdf4j.sail.config.DelegatingSailImplConfig;
import org.eclipse.rdf4j.sail.config.SailConfigException;
import org.eclipse.rdf4j.sail.config.SailFactory;
import org.eclipse.rdf4j.sail.config.SailImplConfig;
import org.eclipse.rdf4j.sail.config.SailRegistry;

/**
 * Builds a {@link SailRepository} on the store that its {@link SailRepositoryConfig} describes.
 */
public class SailRepositoryFactory implements RepositoryFactory {

	public static final String REPOSITORY_TYPE = "openrdf:SailRepository";

	@Override
	public String getRepositoryType() {
		return REPOSITORY_TYPE;
	}

	@Override
	public SailRepositoryConfig getConfig() {
		// Each call returns a new, empty configuration for the caller to fill in.
		return new SailRepositoryConfig();
	}

	@Override
	public Repository getRepository(RepositoryImplConfig config) throws RepositoryConfigException {
		// Any configuration class other than SailRepositoryConfig is rejected before any lookup or
		// construction.
		if (!(config instanceof SailRepositoryConfig sailRepositoryConfig)) {
			throw new RepositoryConfigException("Invalid configuration class: " + config.getClass());
		}
		SailImplConfig sailConfig = sailRepositoryConfig.getSailImplConfig();
		// An unregistered Sail type fails before anything is built.
		SailFactory factory = SailRegistry.getInstance().get(sailConfig.getType())
				.orElseThrow(() -> new RepositoryConfigException("Unsupported Sail type: " + sailConfig.getType()));
		try {
			Sail sail = factory.getSail(sailConfig);
			// The whole delegate chain is attached before the repository wraps the Sail, so the
			// repository receives the finished stack.
			addDelegate(sailConfig, sail);
			return new SailRepository(sail);
		} catch (SailConfigException e) {
			// Keeps the message and the cause, so callers of getRepository only need to handle
			// RepositoryConfigException.
			throw new RepositoryConfigException(e.getMessage(), e);
		}
	}

	/**
	 * Builds the stack from the top down. For A delegating to B delegating to C, the Sail for B is
	 * created, the recursive call sets C beneath B, and only then does B become A's base. A
	 * configuration that does not delegate, or whose delegate is null, ends the recursion.
	 */
	private void addDelegate(SailImplConfig sailConfig, Sail sail)
			throws RepositoryConfigException, SailConfigException {
		if (!(sailConfig instanceof DelegatingSailImplConfig delegatingConfig)
				|| delegatingConfig.getDelegate() == null) {
			return;
		}
		// A delegate can only be attached to a Sail that accepts a base Sail; otherwise the
		// configuration cannot be honoured.
		if (!(sail instanceof StackableSail stackableSail)) {
			throw new RepositoryConfigException("Delegate configured but " + sail.getClass() + " is not a StackableSail");
		}
		SailImplConfig delegateConfig = delegatingConfig.getDelegate();
		SailFactory delegateFactory = SailRegistry.getInstance().get(delegateConfig.getType())
				.orElseThrow(() -> new RepositoryConfigException("Unsupported Sail type: " + delegateConfig.getType()));
		Sail baseSail = delegateFactory.getSail(delegateConfig);
		// The delegate's own delegates are attached first, so the base passed to setBaseSail is
		// already complete.
		addDelegate(delegateConfig, baseSail);
		stackableSail.setBaseSail(baseSail);
	}
}
