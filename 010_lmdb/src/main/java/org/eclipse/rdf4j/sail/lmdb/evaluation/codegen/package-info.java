/**
 * Annotates the codegen package as a whole with InternalUseOnly.
 */
@InternalUseOnly
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
