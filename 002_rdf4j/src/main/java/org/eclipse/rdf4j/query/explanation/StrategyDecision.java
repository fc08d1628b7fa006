package org.eclipse.rdf4j.query.explanation;

import java.util.List;

/**
 * A choice between execution strategies at one point of the plan: the strategies that were weighed, the one chosen
 * and why.
 */
public record StrategyDecision(String decisionPoint, long timestampMillis, String mode, String selected,
		String fallback, String reason, List<Candidate> candidates) {

	/**
	 * The key under which a plan node holds the decisions taken for it.
	 */
	public static final String METADATA_KEY = "strategyDecisions";

	/**
	 * One strategy that was weighed: its rank among the usable ones, whether it could be used, and why not.
	 */
	public record Candidate(String strategy, Integer rank, Boolean available, String status, String declineReason,
			String note) {
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(decisionPoint).append(": ").append(mode);
		if (selected != null) {
			text.append(" -> ").append(selected);
		}
		if (fallback != null) {
			text.append(" (fallback ").append(fallback).append(')');
		}
		if (reason != null) {
			text.append(" [").append(reason).append(']');
		}
		for (Candidate candidate : candidates) {
			text.append(System.lineSeparator()).append("   ").append(candidate.strategy()).append(": ")
					.append(candidate.status());
			String why = candidate.declineReason() != null ? candidate.declineReason() : candidate.note();
			if (why != null) {
				text.append(" (").append(why).append(')');
			}
		}
		return text.toString();
	}
}
