package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Compiled-kernel entry point. {@link #bind} is called before the kernel produces output.
 */
@Experimental
@InternalUseOnly
public interface JaninoKernel {

	/**
	 * Prepares the kernel for the given context.
	 */
	void bind(KernelContext ctx);

	/**
	 * Writes output of the bound kernel into {@code out}, bounded by {@code max}, and returns the number written.
	 */
	int fill(long[] out, int max);

	/**
	 * Consumes the bound input and accumulates its solutions. Unsupported by default; only kernels that support morsel
	 * accumulation implement it.
	 */
	default void runBound() {
		// Kernels without morsel accumulation fail fast here rather than silently producing
		// nothing.
		throw new UnsupportedOperationException("kernel does not support morsel accumulation");
	}

	/**
	 * Work counters for kernels that support morsel accumulation; {@code null} by default.
	 */
	default KernelWorkCounters workCounters() {
		// Callers must handle null. Only accumulating kernels return counters.
		return null;
	}

	/**
	 * Releases resources held by the kernel; does nothing by default.
	 */
	default void close() {
	}
}
