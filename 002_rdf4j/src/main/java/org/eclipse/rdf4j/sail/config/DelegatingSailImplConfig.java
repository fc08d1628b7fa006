package org.eclipse.rdf4j.sail.config;

/**
 * The configuration of a store that wraps another store.
 */
public interface DelegatingSailImplConfig extends SailImplConfig {

	SailImplConfig getDelegate();
}
