package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/** Opens matching-quad cursors for generated kernels. */
@Experimental
@InternalUseOnly
public interface KernelScanner {

	/** Opens a quad cursor in the given quad order. */
	KernelQuadCursor open(int quadOrder, long placement, long constantA, long constantB, long blockedScan);
}
