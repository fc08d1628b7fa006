package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Signals that kernel execution was cancelled by the probe deadline. A shared instance without stack trace.
 */
@Experimental
@InternalUseOnly
public final class KernelCancelledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Throw this single instance instead of allocating one per cancellation.
	 */
	public static final KernelCancelledException INSTANCE = new KernelCancelledException();

	private KernelCancelledException() {
		// No cause, and suppression and stack trace are disabled, so the shared instance carries
		// no per-throw state.
		super("kernel execution cancelled by probe deadline", null, false, false);
	}
}
