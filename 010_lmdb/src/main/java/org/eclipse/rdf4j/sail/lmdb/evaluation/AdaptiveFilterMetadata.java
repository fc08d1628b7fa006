/*
 * Builds immutable per-filter records for adaptive arrival gating by walking a filter condition
 * once, summing a capped cost estimate and deciding eligibility. An EXISTS anywhere in the
 * condition, or a condition that is not repeatable within one preparation, makes the filter
 * ineligible with a matching reason; otherwise it is eligible. A required-variable mask is
 * attached afterwards through withRequiredMask, which returns a new record rather than mutating,
 * and a negative mask marks the filter sticky.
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
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * Metadata for one filter considered for LMDB adaptive arrival gating.
 */
@Experimental
final class AdaptiveFilterMetadata {

	/**
	 * Cost units per node kind; a condition's total is clamped to at most MAX_COMPOSITE_COST.
	 */
	static final int CHEAP = 1;
	static final int MEDIUM = 4;
	static final int EXPENSIVE = 16;
	static final int MAX_COMPOSITE_COST = 64;

	/**
	 * Shared ineligible instance with filter id -1 and zero cost, returned by every missing()
	 * call.
	 */
	private static final AdaptiveFilterMetadata MISSING = new AdaptiveFilterMetadata(-1, -1L, 0, false,
			AdaptiveDeclineReason.MISSING_METADATA);

	final int filterId;
	/**
	 * Starts at -1 from every factory; a negative value marks a sticky filter once set through
	 * withRequiredMask.
	 */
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

		// Checked before repeatability, so a condition that both contains EXISTS and is volatile
		// reports EXISTS_FILTER.
		if (classifier.containsExists) {
			return ineligible(filterId, classifier.cost(), AdaptiveDeclineReason.EXISTS_FILTER);
		}

		if (!QueryEvaluationUtility.isRepeatableWithinPreparation(condition)) {
			return ineligible(filterId, classifier.cost(), AdaptiveDeclineReason.VOLATILE_FILTER);
		}

		return eligible(filterId, classifier.cost());
	}

	AdaptiveFilterMetadata withRequiredMask(long requiredMask) {
		// A fresh record already holds -1, so withRequiredMask(-1) on it returns it unchanged and
		// eligible; only a change to a negative mask forces STICKY_FILTER.
		if (this.requiredMask == requiredMask) {
			return this;
		}
		if (requiredMask < 0) {
			return new AdaptiveFilterMetadata(filterId, requiredMask, estimatedCostUnits, false,
					AdaptiveDeclineReason.STICKY_FILTER);
		}
		return new AdaptiveFilterMetadata(filterId, requiredMask, estimatedCostUnits, adaptiveEligible, declineReason);
	}

	private static final class CostClassifier extends AbstractQueryModelVisitor<RuntimeException> {
		private int units;
		private boolean containsExists;

		int cost() {
			// Floors at CHEAP, so a condition with no counted nodes, such as a bare variable,
			// still costs 1. Example: an And of two Compare nodes gives 4 + 4 + 4 = 12.
			return Math.max(CHEAP, Math.min(MAX_COMPOSITE_COST, units));
		}

		private void add(int value) {
			// Saturates at 64 on each add, so deep trees cannot overflow the running total.
			units = Math.min(MAX_COMPOSITE_COST, units + value);
		}

		@Override
		public void meet(Bound node) {
			add(CHEAP);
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
			// Calls in the XML Schema namespace, such as casts, count as MEDIUM; any other or null
			// URI counts as EXPENSIVE.
			add(uri != null && uri.startsWith("http://www.w3.org/2001/XMLSchema#") ? MEDIUM : EXPENSIVE);
			super.meet(node);
		}

		@Override
		public void meet(Exists node) {
			// Children are still visited, so nested costs are added before forFilter rejects the
			// filter.
			containsExists = true;
			add(EXPENSIVE);
			super.meet(node);
		}
	}
}
