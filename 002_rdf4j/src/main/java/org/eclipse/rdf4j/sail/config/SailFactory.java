package org.eclipse.rdf4j.sail.config;

import org.eclipse.rdf4j.sail.Sail;

/**
 * Builds stores of one type from their configuration; found through the {@link SailRegistry}.
 */
public interface SailFactory {

	String getSailType();

	SailImplConfig getConfig();

	Sail getSail(SailImplConfig config) throws SailConfigException;
}
