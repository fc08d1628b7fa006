/*
 * Chooses a placement site for each filter by trial over measured input cohorts, one filter at a
 * time in round-robin order. After a baseline window it moves one filter to a candidate site for
 * up to 32 cohorts, moves it back for a 64-cohort control window, and keeps the new site only if
 * the trial mean beat both other means. Callers bracket each cohort with beginCohort and
 * completeCohort, and a shared LearningBudget lets one controller trial at a time and caps total
 * trial cohorts.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

/**
 * A trial placement is measured, rolled back to the baseline site for a control window, and committed only if it is
 * faster than both baseline and control.
 */
final class AdaptiveFilterPlacementController {

	static final int CONTROL_COHORTS = 64;
	static final int TRIAL_COHORTS = 32;

	private static final int MAX_INTERVAL = 4096;

	@FunctionalInterface
	interface Candidates {
		int next(int filter, int current);
	}

	/**
	 * acquire already counts the first trial cohort, so trialCompleted skips one decrement: from
	 * 512, acquire leaves 511, the first completed cohort keeps 511 and each later one takes one,
	 * so a 32-cohort trial costs 32.
	 */
	static final class LearningBudget {
		private static final int MAX_TRIAL_COHORTS = 512;
		private int remaining = MAX_TRIAL_COHORTS;
		private AdaptiveFilterPlacementController owner;
		private boolean reservedTrialCohort;

		boolean acquire(AdaptiveFilterPlacementController controller) {
			if (remaining == 0 || owner != null) {
				return false;
			}
			owner = controller;
			remaining--;
			reservedTrialCohort = true;
			return true;
		}

		boolean trialCompleted() {
			if (reservedTrialCohort) {
				reservedTrialCohort = false;
			} else {
				remaining--;
			}
			return remaining > 0;
		}

		void release(AdaptiveFilterPlacementController controller) {
			if (owner == controller) {
				owner = null;
				reservedTrialCohort = false;
			}
		}
	}

	private enum Phase {
		BASELINE,
		TRIAL,
		CONTROL,
		COOLDOWN
	}

	private final LearningBudget budget;
	private final Candidates candidates;
	private final int[] selected;
	private final Window window = new Window();

	private Phase phase = Phase.BASELINE;
	private int coordinate;
	private int baselineSite;
	private int trialSite;
	private int interval = CONTROL_COHORTS;
	private int cooldown;
	private int completed;
	private long generation;
	private long commits;
	private long rejectedTrials;
	private long trials;
	private double beforeNanos;
	private double trialNanos;
	private boolean cohortOpen;
	private boolean closed;
	private boolean originalPlacement = true;

	AdaptiveFilterPlacementController(Candidates candidates, int filters, LearningBudget budget) {
		this.candidates = candidates;
		this.budget = budget;
		this.selected = new int[filters];
	}

	void beginCohort() {
		if (closed || cohortOpen) {
			throw new IllegalStateException("Adaptive input cohort is already open or closed");
		}
		cohortOpen = true;
	}

	boolean measuresCohort() {
		// Baseline cohorts need timing only while budget remains to start a trial; cooldown
		// cohorts are never timed.
		return phase == Phase.TRIAL || phase == Phase.CONTROL || phase == Phase.BASELINE && budget.remaining > 0;
	}

	int selected(int filter) {
		return selected[filter];
	}

	boolean atOriginalPlacement() {
		return originalPlacement;
	}

	void completeCohort(long activeNanos) {
		if (!cohortOpen) {
			throw new IllegalStateException("Adaptive input cohort was not opened");
		}
		// The cohort is closed before any placement change below, because change refuses to run
		// inside an open cohort.
		cohortOpen = false;
		completed++;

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
			boolean budgetAvailable = budget.trialCompleted();
			// A trial ends early when the shared budget runs out and is judged on the cohorts it
			// got.
			if (window.count >= TRIAL_COHORTS || !budgetAvailable) {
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
		if (!budget.acquire(this)) {
			// Clearing makes the baseline collect a full new interval before the next attempt.
			window.clear();
			return;
		}
		int searched = 0;
		// Each filter is tried at most once, starting from the current coordinate; a negative
		// candidate moves on to the next filter.
		while (searched++ < selected.length) {
			int candidate = candidates.next(coordinate, selected[coordinate]);
			if (candidate >= 0) {
				baselineSite = selected[coordinate];
				trialSite = candidate;
				beforeNanos = window.mean();
				change(trialSite);
				phase = Phase.TRIAL;
				trials++;
				window.clear();
				return;
			}
			coordinate = (coordinate + 1) % selected.length;
		}
		budget.release(this);
		window.clear();
	}

	private void finishTrial() {
		// The trial mean must be strictly below both the pre-trial baseline mean and the control
		// mean measured with the old site restored.
		if (trialNanos < beforeNanos && trialNanos < window.mean()) {
			change(trialSite);
			commits++;
		} else {
			rejectedTrials++;
		}
		budget.release(this);
		coordinate = (coordinate + 1) % selected.length;
		// Waits grow 64, 128, and so on up to 4096 cohorts; the cooldown and the next baseline
		// window each last that long.
		interval = Math.min(MAX_INTERVAL, interval * 2);
		cooldown = interval;
		phase = Phase.COOLDOWN;
		window.clear();
	}

	private void change(int site) {
		if (cohortOpen) {
			throw new IllegalStateException("Cannot change filter placement inside an input cohort");
		}
		if (selected[coordinate] != site) {
			selected[coordinate] = site;
			// originalPlacement holds only while every filter sits at site 0; generation counts
			// each real site change.
			originalPlacement = true;
			for (int selectedSite : selected) {
				if (selectedSite != 0) {
					originalPlacement = false;
					break;
				}
			}
			generation++;
		}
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

	private static final class Window {
		private int count;
		private double total;

		void add(long nanos) {
			count++;
			// Negative durations count as zero but still add to the window size.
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
