package org.eclipse.rdf4j.sail.memory.config;

import org.eclipse.rdf4j.sail.config.AbstractSailImplConfig;

/**
 * The configuration of a {@link org.eclipse.rdf4j.sail.memory.MemoryStore}.
 */
public class MemoryStoreConfig extends AbstractSailImplConfig {

	public MemoryStoreConfig() {
		super(MemoryStoreFactory.SAIL_TYPE);
	}
}
