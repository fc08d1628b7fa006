/*
 * A single reusable exception signalling that a probe overran its deadline, built with no cause,
 * no suppression and no stack trace.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class LmdbNativeProbeDeadlineExceeded extends RuntimeException
		implements KernelRuntime.SuppressionDisabledControl {

	private static final long serialVersionUID = 1L;
	static final LmdbNativeProbeDeadlineExceeded INSTANCE = new LmdbNativeProbeDeadlineExceeded();

	private LmdbNativeProbeDeadlineExceeded() {
		super("probe execution exceeded its deadline", null, false, false);
	}
}
