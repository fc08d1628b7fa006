/*
 * Describes one lowering alternative by an id, a decision point and an admission step that may
 * throw IOException.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

/**
 * Names one lowering alternative at one compiler decision point.
 */
interface LmdbNativeStrategy<C, T> {

	String id();

	LmdbNativeDecisionPoint point();

	LmdbNativeAdmission<T> admit(C context) throws IOException;

	/**
	 * Wraps the given point, id and admitter in an anonymous strategy whose admit delegates to the
	 * admitter and whose toString reads id@point.
	 */
	static <C, T> LmdbNativeStrategy<C, T> of(LmdbNativeDecisionPoint point, String id, Admitter<C, T> admitter) {
		return new LmdbNativeStrategy<>() {
			@Override
			public String id() {
				return id;
			}

			@Override
			public LmdbNativeDecisionPoint point() {
				return point;
			}

			@Override
			public LmdbNativeAdmission<T> admit(C context) throws IOException {
				return admitter.admit(context);
			}

			@Override
			public String toString() {
				return id + "@" + point;
			}
		};
	}

	@FunctionalInterface
	interface Admitter<C, T> {
		LmdbNativeAdmission<T> admit(C context) throws IOException;
	}
}
