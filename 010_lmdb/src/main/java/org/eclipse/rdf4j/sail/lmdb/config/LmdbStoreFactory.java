/*
 * Creates LMDB-backed stores for the sail configuration framework, under the type name that
 * LmdbStoreConfig defines.
 */
package org.eclipse.rdf4j.sail.lmdb.config;

import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.config.SailConfigException;
import org.eclipse.rdf4j.sail.config.SailFactory;
import org.eclipse.rdf4j.sail.config.SailImplConfig;
import org.eclipse.rdf4j.sail.lmdb.LmdbStore;

/**
 * Builds an {@link LmdbStore} from its {@link LmdbStoreConfig}.
 */
public class LmdbStoreFactory implements SailFactory {

	public static final String SAIL_TYPE = LmdbStoreConfig.SAIL_TYPE;

	@Override
	public String getSailType() {
		return SAIL_TYPE;
	}

	@Override
	public LmdbStoreConfig getConfig() {
		return new LmdbStoreConfig();
	}

	@Override
	public Sail getSail(SailImplConfig config) throws SailConfigException {
		// The type is checked before anything is built, so a config of another type throws instead
		// of yielding a store.
		if (!SAIL_TYPE.equals(config.getType())) {
			throw new SailConfigException("Invalid Sail type: " + config.getType());
		}
		// A config with the right type but another class still yields a store, built with
		// LmdbStore's own defaults instead of its settings.
		return config instanceof LmdbStoreConfig lmdbConfig ? new LmdbStore(lmdbConfig) : new LmdbStore();
	}
}
