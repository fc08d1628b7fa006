package org.eclipse.rdf4j.sail.lmdb;

import java.util.Set;

import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;

/**
 * The store's statistics: statement pattern cardinalities counted in the triple indexes, and which bound components
 * lead the key of the index that the store reads a pattern with.
 */
class LmdbEvaluationStatistics extends EvaluationStatistics {

	private final TripleStore tripleStore;
	private final LmdbStatementPatternCardinalitySource cardinalities;

	LmdbEvaluationStatistics(ValueStore valueStore, TripleStore tripleStore) {
		this.tripleStore = tripleStore;
		this.cardinalities = new LmdbStatementPatternCardinalitySource(valueStore, tripleStore);
	}

	@Override
	protected CardinalityCalculator createCardinalityCalculator() {
		return new CardinalityCalculator() {
			@Override
			protected double getCardinality(StatementPattern sp) {
				double estimate = cardinalities.estimate(sp);
				return estimate < 0 ? super.getCardinality(sp) : estimate;
			}
		};
	}

	/**
	 * The components of the pattern that fill the leading key fields of the index the store picks when the pattern's
	 * constants and the given names are bound: one bit per {@code SketchBasedJoinEstimator.Component} ordinal (S, P,
	 * O, C).
	 */
	int fallbackAccessPrefixMask(StatementPattern pattern, Set<String> boundNames) {
		Var[] vars = { pattern.getSubjectVar(), pattern.getPredicateVar(), pattern.getObjectVar(),
				pattern.getContextVar() };
		long[] quad = new long[4];
		for (int i = 0; i < 4; i++) {
			boolean bound = vars[i] != null && (vars[i].hasValue() || boundNames.contains(vars[i].getName()));
			quad[i] = bound ? 0L : -1L;
		}
		TripleIndex index = tripleStore.getBestIndex(quad[0], quad[1], quad[2], quad[3]);
		int prefix = index.getPatternScore(quad[0], quad[1], quad[2], quad[3]);
		char[] fieldSeq = index.getFieldSeq();
		int mask = 0;
		for (int i = 0; i < prefix; i++) {
			mask |= 1 << "spoc".indexOf(fieldSeq[i]);
		}
		return mask;
	}
}
