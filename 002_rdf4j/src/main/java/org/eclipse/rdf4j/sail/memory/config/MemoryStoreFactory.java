/*
 * Ties the memory store to one type string. getConfig gives a new config of that type, and getSail
 * accepts only a config whose type equals it, returning a fresh, uninitialised store.
 */
package org.eclipse.rdf4j.sail.memory.config;

import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.config.SailConfigException;
import org.eclipse.rdf4j.sail.config.SailFactory;
import org.eclipse.rdf4j.sail.config.SailImplConfig;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

/**
 * Builds a {@link MemoryStore} from its {@link MemoryStoreConfig}.
 */
public class MemoryStoreFactory implements SailFactory {

	public static final String SAIL_TYPE = "openrdf:MemoryStore";

	@Override
	public String getSailType() {
		return SAIL_TYPE;
	}

	@Override
	public MemoryStoreConfig getConfig() {
		return new MemoryStoreConfig();
	}

	@Override
	public Sail getSail(SailImplConfig config) throws SailConfigException {
		// A config of any other type is rejected with SailConfigException. No other setting of the
		// config is read.
		if (!SAIL_TYPE.equals(config.getType())) {
			throw new SailConfigException("Invalid Sail type: " + config.getType());
		}
		return new MemoryStore();
	}
}
