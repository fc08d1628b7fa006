/*
 * Names the four positions of a quad pattern: subject, predicate, object and context.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
enum NativePatternField {
	SUBJECT,
	PREDICATE,
	OBJECT,
	CONTEXT
}
