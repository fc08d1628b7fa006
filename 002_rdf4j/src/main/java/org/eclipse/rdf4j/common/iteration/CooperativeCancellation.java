package org.eclipse.rdf4j.common.iteration;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Allows an object to participate in an outer iteration's cooperative cancellation.
 */
@Experimental
@InternalUseOnly
public interface CooperativeCancellation {

	/**
	 * Requests cancellation of all future work owned by the receiver.
	 *
	 * @return {@code true} if owned work was or will be cancelled, {@code false} if the receiver no longer has
	 *         cancellable work.
	 */
	boolean requestCancellation();

	/**
	 * Forwards cancellation to an object when it implements this interface.
	 */
	static boolean forward(Object delegate) {
		// Objects that do not implement the interface count as not accepting.
		return delegate instanceof CooperativeCancellation cancellation && cancellation.requestCancellation();
	}

	/**
	 * Forwards cancellation to all supplied objects and returns whether at least one delegate accepted it.
	 */
	static boolean forwardAll(Object... delegates) {
		boolean accepted = false;
		for (Object delegate : delegates) {
			// Non-short-circuit, so every delegate gets the request even after one has accepted.
			accepted |= forward(delegate);
		}
		return accepted;
	}
}
