/*
 * Describes, per filter, whether the adaptive evaluator may move it and how costly its condition
 * is judged to be. forFilter walks the condition with a visitor that adds fixed unit weights per
 * expression kind. It declines filters whose condition is not repeatable. withRequiredMask later
 * attaches the mask of slots the filter reads, and demotes the metadata to ineligible when that
 * mask is negative. Instances are immutable, so each change returns either a new object or the
 * same one.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

@Experimental
final class AdaptiveFilterMetadata {

	/**
	 * Unit weights charged per expression node; for example a Compare under an And scores 4 + 4 =
	 * 8.
	 */
	static final int CHEAP = 1;
	static final int MEDIUM = 4;
	static final int EXPENSIVE = 16;
	static final int MAX_COMPOSITE_COST = 64;

	/**
	 * Shared placeholder for filters without metadata: id -1, mask -1, zero cost, and ineligible.
	 */
	private static final AdaptiveFilterMetadata MISSING =
			new AdaptiveFilterMetadata(-1, -1L, 0, false, AdaptiveDeclineReason.MISSING_METADATA);

	final int filterId;
	final long requiredMask;
	final int estimatedCostUnits;
	final boolean adaptiveEligible;
	final AdaptiveDeclineReason declineReason;

	private AdaptiveFilterMetadata(int filterId, long requiredMask, int estimatedCostUnits, boolean adaptiveEligible,
			AdaptiveDeclineReason declineReason) {
		this.filterId = filterId;
		this.requiredMask = requiredMask;
		this.estimatedCostUnits = estimatedCostUnits;
		this.adaptiveEligible = adaptiveEligible;
		this.declineReason = declineReason;
	}

	/**
	 * Both eligible and ineligible instances start with mask -1 until withRequiredMask supplies
	 * the real mask.
	 */
	static AdaptiveFilterMetadata eligible(int filterId, int estimatedCostUnits) {
		return new AdaptiveFilterMetadata(filterId, -1L, estimatedCostUnits, true, AdaptiveDeclineReason.NONE);
	}

	static AdaptiveFilterMetadata ineligible(int filterId, int estimatedCostUnits, AdaptiveDeclineReason reason) {
		return new AdaptiveFilterMetadata(filterId, -1L, estimatedCostUnits, false, reason);
	}

	static AdaptiveFilterMetadata missing() {
		return MISSING;
	}

	static AdaptiveFilterMetadata forFilter(int filterId, Filter filter) {
		ValueExpr condition = filter.getCondition();
		CostClassifier classifier = new CostClassifier();
		condition.visit(classifier);
		// Cost is computed before the repeatability check, so declined metadata still reports it.
		if (!NativeExpressionFacts.of(condition).repeatable()) {
			return ineligible(filterId, classifier.cost(), AdaptiveDeclineReason.VOLATILE_FILTER);
		}
		return eligible(filterId, classifier.cost());
	}

	AdaptiveFilterMetadata withRequiredMask(long requiredMask) {
		// Reuse this instance when nothing changes; an eligible instance given a negative mask
		// still falls through so it gets demoted.
		if (this.requiredMask == requiredMask && (requiredMask >= 0L || !adaptiveEligible)) {
			return this;
		}
		// a negative mask means the filter's inputs are unknown, so it cannot be moved
		if (requiredMask < 0L) {
			return new AdaptiveFilterMetadata(filterId, requiredMask, estimatedCostUnits, false,
					AdaptiveDeclineReason.STICKY_FILTER);
		}
		return new AdaptiveFilterMetadata(filterId, requiredMask, estimatedCostUnits, adaptiveEligible, declineReason);
	}

	private static final class CostClassifier extends AbstractQueryModelVisitor<RuntimeException> {
		private int units;

		int cost() {
			// Clamped to the range 1..64, so an empty condition still costs CHEAP; for example a
			// Regex inside a Not gives 4 + 16 = 20.
			return Math.max(CHEAP, Math.min(MAX_COMPOSITE_COST, units));
		}

		private void add(int value) {
			// Saturates at MAX_COMPOSITE_COST on every add, so deep expression trees cannot
			// overflow the int.
			units = Math.min(MAX_COMPOSITE_COST, units + value);
		}

		@Override
		public void meet(Bound node) {
			add(CHEAP);
			// super.meet descends into children, so nested nodes add their own weight on top of
			// this one.
			super.meet(node);
		}

		@Override
		public void meet(ListMemberOperator node) {
			add(CHEAP);
			super.meet(node);
		}

		@Override
		public void meet(Compare node) {
			add(MEDIUM);
			super.meet(node);
		}

		@Override
		public void meet(MathExpr node) {
			add(MEDIUM);
			super.meet(node);
		}

		@Override
		public void meet(And node) {
			add(MEDIUM);
			super.meet(node);
		}

		@Override
		public void meet(Or node) {
			add(MEDIUM);
			super.meet(node);
		}

		@Override
		public void meet(Not node) {
			add(MEDIUM);
			super.meet(node);
		}

		@Override
		public void meet(Regex node) {
			add(EXPENSIVE);
			super.meet(node);
		}

		@Override
		public void meet(FunctionCall node) {
			String uri = node.getURI();
			// XML Schema casts are cheaper than arbitrary extension functions
			add(uri != null && uri.startsWith("http://www.w3.org/2001/XMLSchema#") ? MEDIUM : EXPENSIVE);
			super.meet(node);
		}

		@Override
		public void meet(Exists node) {
			add(EXPENSIVE);
			super.meet(node);
		}
	}
}
