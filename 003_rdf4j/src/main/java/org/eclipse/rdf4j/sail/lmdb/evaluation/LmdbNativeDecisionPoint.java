/*
 * Lists the native decision points, each fixed to a display label and a forced-mandatory flag:
 * ROW, GROUP and GROUP_PHYSICAL set it true, while ORDER and TYPE_MATRIX_MORSEL set it false.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

/** A native decision point with its display label and forced-mandatory flag. */
enum LmdbNativeDecisionPoint {
	ROW("row/join dispatch", true),
	ORDER("ORDER BY dispatch", false),
	GROUP("GROUP BY dispatch", true),
	GROUP_PHYSICAL("GROUP BY physical quote", true),
	TYPE_MATRIX_MORSEL("type-matrix morsel dispatch", false);

	private final String label;
	private final boolean forcedMandatory;

	LmdbNativeDecisionPoint(final String label, final boolean forcedMandatory) {
		this.label = label;
		this.forcedMandatory = forcedMandatory;
	}

	String label() {
		return label;
	}

	boolean forcedMandatory() {
		return forcedMandatory;
	}
}
