/*
 * Names the aggregate kinds a spec can carry; CUSTOM covers extension aggregates.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
enum AggKind {
	COUNT, SUM, MIN, MAX, AVG, SAMPLE, GROUP_CONCAT, CUSTOM;
}
