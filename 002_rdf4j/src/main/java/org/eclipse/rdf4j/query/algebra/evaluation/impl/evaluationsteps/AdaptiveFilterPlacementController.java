/*
 * Learns, for each filter, which candidate site to use by timing input cohorts. After a baseline
 * window, it moves one filter to a candidate site for a trial window, then moves it back for a
 * control window. The move is kept only if the trial mean beats both the baseline mean and the
 * control mean. Callers bracket each cohort with beginCohort and completeCohort, and placement
 * only changes between cohorts. A LearningBudget caps the total number of trial cohorts and lets
 * only one controller hold a trial at a time.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

/**
 * Adaptive placement controller for filters: trials candidate filter sites one filter at a time, measured per input
 * cohort, and bumps a generation counter whenever the placement changes.
 */
final class AdaptiveFilterPlacementController {
	static final int CONTROL_COHORTS = 64;
	static final int TRIAL_COHORTS = 32;
	private static final int MAX_INTERVAL = 4096;

	@FunctionalInterface
	interface Candidates {
		/**
		 * Returns the next site to try for this filter given its current site, or a negative value
		 * when there is nothing to try.
		 */
		int next(int filter, int currentSite);
	}

	private final Candidates candidates;
	private final LearningBudget budget;
	/**
	 * Current site per filter index, starting at zero; when every entry is 0 the placement counts
	 * as original.
	 */
	private final int[] selected;
	private final Window window = new Window();
	private Phase phase = Phase.BASELINE;
	private int filter;
	private int baselineSite;
	private int trialSite;
	/**
	 * Baseline cohorts needed before a trial; it doubles after each finished trial (64, 128, ...
	 * up to 4096) and also sets the cooldown length.
	 */
	private int interval = CONTROL_COHORTS;
	private int cooldown;
	private int completed;
	/**
	 * Increments only when a site really changes, so an unchanged value means the placement has
	 * not moved since it was last read.
	 */
	private long generation;
	private long commits;
	private long rejectedTrials;
	private long trials;
	private double beforeNanos;
	private double trialNanos;
	private boolean cohortOpen;
	private boolean closed;
	private boolean rootState = true;

	AdaptiveFilterPlacementController(Candidates candidates, int filterCount, LearningBudget budget) {
		this.candidates = candidates;
		this.budget = budget;
		this.selected = new int[filterCount];
	}

	void beginCohort() {
		if (closed || cohortOpen) {
			throw new IllegalStateException("Adaptive input cohort is already open or closed");
		}
		cohortOpen = true;
	}

	int selected(int filter) {
		return selected[filter];
	}

	boolean atOriginalPlacement() {
		return rootState;
	}

	void completeCohort(long activeNanos) {
		if (!cohortOpen) {
			throw new IllegalStateException("Adaptive input cohort was not opened");
		}
		// Cleared before any placement change, because change refuses to run while a cohort is
		// open.
		cohortOpen = false;
		completed++;
		// Cooldown cohorts are not timed; finishTrial already cleared the window, so baseline
		// timing starts fresh afterwards.
		if (phase == Phase.COOLDOWN) {
			if (--cooldown == 0) {
				phase = Phase.BASELINE;
			}
			return;
		}
		window.add(activeNanos);
		if (phase == Phase.BASELINE && window.count >= interval) {
			startTrial();
		} else if (phase == Phase.TRIAL) {
			// Charges the budget on every trial cohort; a false result ends the trial early with
			// the mean measured so far.
			boolean available = budget.trialCompleted();
			if (window.count >= TRIAL_COHORTS || !available) {
				trialNanos = window.mean();
				change(baselineSite);
				phase = Phase.CONTROL;
				window.clear();
			}
		} else if (phase == Phase.CONTROL && window.count >= CONTROL_COHORTS) {
			finishTrial();
		}
	}

	private void startTrial() {
		// If the budget is spent or held, the baseline window is discarded and a full interval
		// must pass before the next try.
		if (!budget.acquire(this)) {
			window.clear();
			return;
		}
		// Checks each filter at most once, starting at the current one and wrapping around; with
		// three filters starting at 2, it checks 2, 0, 1.
		for (int attempts = 0; attempts++ < selected.length; filter = (filter + 1) % selected.length) {
			int site = candidates.next(filter, selected[filter]);
			if (site >= 0) {
				baselineSite = selected[filter];
				trialSite = site;
				beforeNanos = window.mean();
				change(trialSite);
				phase = Phase.TRIAL;
				trials++;
				window.clear();
				return;
			}
		}
		budget.release(this);
		window.clear();
	}

	private void finishTrial() {
		// Example: before 100, trial 90, control 95 commits, while control 85 rejects the move.
		if (trialNanos < beforeNanos && trialNanos < window.mean()) {
			change(trialSite);
			commits++;
		} else {
			rejectedTrials++;
		}
		budget.release(this);
		filter = (filter + 1) % selected.length;
		interval = Math.min(MAX_INTERVAL, interval * 2);
		cooldown = interval;
		phase = Phase.COOLDOWN;
		window.clear();
	}

	private void change(int site) {
		if (cohortOpen) {
			throw new IllegalStateException("Cannot change filter placement inside an input cohort");
		}
		if (selected[filter] == site) {
			return;
		}
		selected[filter] = site;
		// Recomputed over all filters: true only when every site is 0.
		rootState = true;
		for (int candidate : selected) {
			if (candidate != 0) {
				rootState = false;
				break;
			}
		}
		generation++;
	}

	void abort() {
		cohortOpen = false;
		closed = true;
		budget.release(this);
	}

	void close() {
		abort();
	}

	long generation() {
		return generation;
	}

	long commits() {
		return commits;
	}

	long trials() {
		return trials;
	}

	long rejectedTrials() {
		return rejectedTrials;
	}

	int completedCohorts() {
		return completed;
	}

	private enum Phase {
		BASELINE,
		TRIAL,
		CONTROL,
		COOLDOWN
	}

	static final class LearningBudget {
		private static final int MAX_TRIAL_COHORTS = 512;
		private int remaining = MAX_TRIAL_COHORTS;
		private AdaptiveFilterPlacementController owner;
		private boolean reservedTrialCohort;

		boolean acquire(AdaptiveFilterPlacementController controller) {
			// Refuses while another owner holds the budget; acquiring charges one cohort up front,
			// so 512 becomes 511.
			if (remaining == 0 || owner != null) {
				return false;
			}
			owner = controller;
			remaining--;
			reservedTrialCohort = true;
			return true;
		}

		boolean trialCompleted() {
			// The first trial cohort after acquire uses the up-front charge, and each later cohort
			// decrements.
			if (reservedTrialCohort) {
				reservedTrialCohort = false;
			} else {
				remaining--;
			}
			return remaining > 0;
		}

		void release(AdaptiveFilterPlacementController controller) {
			// Only the current owner can release, so aborting a controller that holds nothing
			// leaves the budget untouched.
			if (owner == controller) {
				owner = null;
				reservedTrialCohort = false;
			}
		}
	}

	private static final class Window {
		private int count;
		private double total;

		void add(long nanos) {
			count++;
			// Negative durations count as zero, and an empty window has mean 0.
			total += Math.max(0, nanos);
		}

		double mean() {
			return count == 0 ? 0 : total / count;
		}

		void clear() {
			count = 0;
			total = 0;
		}
	}
}
