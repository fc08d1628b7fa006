/**
 * Marks the whole evaluation package as internal use only.
 */
@InternalUseOnly
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
