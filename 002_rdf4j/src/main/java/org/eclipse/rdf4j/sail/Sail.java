package org.eclipse.rdf4j.sail;

import java.io.File;
import java.util.List;

import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.model.ValueFactory;

/**
 * A store of statements and namespaces that is read and changed through its connections.
 */
public interface Sail {

	void setDataDir(File dataDir);

	File getDataDir();

	void init() throws SailException;

	void shutDown() throws SailException;

	boolean isWritable() throws SailException;

	SailConnection getConnection() throws SailException;

	ValueFactory getValueFactory();

	List<IsolationLevel> getSupportedIsolationLevels();

	IsolationLevel getDefaultIsolationLevel();
}
