package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/** Shared stackless signal that an aggregate worker was stopped by its peer. */
@Experimental
@InternalUseOnly
public final class KernelPeerCancelledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * One shared instance is thrown each time. It has no stack trace and no suppressed exceptions,
	 * so throwing it is cheap but shows no throw site.
	 */
	public static final KernelPeerCancelledException INSTANCE = new KernelPeerCancelledException();

	private KernelPeerCancelledException() {
		super("aggregate worker stopped by its peer", null, false, false);
	}
}
