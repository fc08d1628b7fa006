/*
 * Kinds of id distinguished by native evaluation; the constants carry no behaviour.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
enum NativeIdKind {
	STORE,
	PLAN,
	RUNTIME,
	NULL_CONTEXT,
	UNKNOWN
}
