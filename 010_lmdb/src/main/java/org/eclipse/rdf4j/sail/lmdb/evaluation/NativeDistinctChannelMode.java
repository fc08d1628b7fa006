/*
 * Names three modes for native distinct channels; no behaviour here.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
enum NativeDistinctChannelMode {
	HASH,
	MONOTONIC,
	CONSTANT_ONCE
}
