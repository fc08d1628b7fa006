/*
 * Marker subtype of JaninoKernel that adds no members of its own.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

@Experimental
@InternalUseOnly
public interface PackedFtreeKernel extends JaninoKernel {
}
