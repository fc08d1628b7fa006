/*
 * Defines one operation that turns a slot reader into a decoded value.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
interface LmdbNativeValueEvaluator {

	LmdbNativeValueCodec.DecodedValue eval(LmdbNativeSlotReader slotReader);
}
