package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
public enum EffectClass {
	/** No nondeterminism from any source; identical repeated evaluations. */
	PURE,
	/** Deterministic within one execution. */
	QUERY_STABLE,
	/** Deterministic from the row, not shared query state. */
	ROW_STABLE,
	/** Environmental or time-varying. */
	VOLATILE,
	/** Side-effecting, or not supported by fragments. */
	SIDE_EFFECTING_OR_UNSUPPORTED;

	/**
	 * True only for the three deterministic classes. VOLATILE and SIDE_EFFECTING_OR_UNSUPPORTED
	 * are never restartable.
	 */
	public boolean restartable() {
		return this == PURE || this == QUERY_STABLE || this == ROW_STABLE;
	}

}
