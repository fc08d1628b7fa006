package org.eclipse.rdf4j.collection.factory.api;

import java.util.Iterator;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Probe index for answering which indexed rows are compatible with a candidate.
 *
 * <p>Implementations retain any references required to return the matched rows via {@link #candidateRows(BindingSet)}.
 *
 */
@Experimental
@InternalUseOnly
public interface BindingSetCompatibilityIndex extends AutoCloseable {

	/**
	 * Records a row and indexes it under every shared variable, whether that variable is bound or
	 * not.
	 */
	void add(BindingSet bindingSet);

	/**
	 * Returns stored rows that may be compatible with the given bindings; the caller still has to
	 * check full compatibility.
	 */
	Iterator<BindingSet> candidateRows(BindingSet bindings);

	/**
	 * Releases every retained row; later calls fail.
	 */
	@Override
	void close();
}
