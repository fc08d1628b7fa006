package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Notification that query evaluation cancelled kernel execution. The shared {@link #INSTANCE} carries no provenance;
 * other instances record an observer and an origin.
 */
@Experimental
@InternalUseOnly
public final class KernelQueryCancelledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The shared instance has no stack trace and no provenance, and copy() returns it unchanged.
	 */
	public static final KernelQueryCancelledException INSTANCE = new KernelQueryCancelledException();

	private final Object observer;
	private final Object origin;

	private KernelQueryCancelledException() {
		super("kernel execution cancelled by query evaluation", null, false, false);
		observer = null;
		origin = null;
	}

	/**
	 * @param observer the observing domain, or null
	 * @param origin the source identity, or null
	 */
	public KernelQueryCancelledException(final Object observer, final Object origin) {
		// Unlike the shared instance, provenance-carrying instances record a stack trace.
		super("kernel execution cancelled by query evaluation", null, true, true);
		this.observer = observer;
		this.origin = origin;
	}

	/**
	 * @return the origin of this cancellation, or null
	 */
	public Object origin() {
		return origin;
	}

	/** Whether this cancellation was observed by {@code token}. */
	public boolean observedBy(final Object token) {
		// This compares by identity, not equals(). A null token matches the shared instance.
		return observer == token;
	}

	/**
	 * Returns a fresh exception with the same provenance, or the shared instance itself.
	 */
	KernelQueryCancelledException copy() {
		// A fresh copy gets its own stack trace but the same observer and origin.
		return this == INSTANCE ? this : new KernelQueryCancelledException(observer, origin);
	}

	/** Whether both cancellations have the same observer and origin. */
	boolean sameProvenance(final KernelQueryCancelledException other) {
		// Observer and origin are compared by identity.
		return observer == other.observer && origin == other.origin;
	}
}
