/*
 * Enumerates the phases a bulk load reports to observers; declaration order fixes each ordinal, so
 * inserting a constant shifts every later ordinal.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * The observable phases of a bulk load.
 */
@Experimental
public enum BulkLoadPhase {
	PREFLIGHT,
	STAGE_INPUTS,
	DISTINCT_AND_ANALYZE_VALUES,
	PLAN_VALUE_IDS,
	BUILD_MAPPED_DICTIONARY,
	RESOLVE_IDS,
	BUILD_NATIVE_RUNS,
	WRITE_GENERATION,
	VALIDATE_GENERATION,
	PUBLISH_AND_CLEAN;
}
