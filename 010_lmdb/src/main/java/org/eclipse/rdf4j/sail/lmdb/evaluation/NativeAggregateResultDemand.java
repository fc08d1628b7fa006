/*
 * Lists what an aggregate needs from its value: the full value or only its lexical length.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

enum NativeAggregateResultDemand {
	FULL_VALUE,
	LEXICAL_LENGTH
}
