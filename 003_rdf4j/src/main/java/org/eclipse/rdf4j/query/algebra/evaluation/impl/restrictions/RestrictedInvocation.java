package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * One invocation of a prepared restriction scope.
 */
public interface RestrictedInvocation extends AutoCloseable {

	/**
	 * Opens a cursor for one frame.
	 */
	CloseableIteration<BindingSet> probe(RestrictionFrame frame);

	/**
	 * Signals successful normal consumption. Failure and close paths do not call this.
	 */
	default void completeNormally() {
	}

	/**
	 * The defaults describe a plain invocation: no replay, seek available, cancellation not
	 * accepted, and nothing to close.
	 */
	default boolean requiresReplay() {
		return false;
	}

	default boolean hasSeekCapability() {
		return true;
	}

	default boolean requestCancellation() {
		return false;
	}

	@Override
	default void close() {
	}
}
