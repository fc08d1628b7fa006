package org.eclipse.rdf4j.query.explanation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * The explanation that the current thread is preparing. While one is open, the plan steps preview their strategy
 * choices into it instead of running them.
 */
public final class QueryExplanationContext implements AutoCloseable {

	private static final ThreadLocal<QueryExplanationContext> ACTIVE = new ThreadLocal<>();

	private final QueryExplanationContext outer;
	private final BindingSet bindings;
	private final Set<Object> inspected = Collections.newSetFromMap(new IdentityHashMap<>());
	private final List<StrategyDecision> decisions = new ArrayList<>();
	private String runtimeCondition;

	private QueryExplanationContext(BindingSet bindings) {
		this.outer = ACTIVE.get();
		this.bindings = bindings == null ? EmptyBindingSet.getInstance() : bindings;
	}

	/**
	 * Opens an explanation of a query with the given bindings on this thread, until it is closed.
	 */
	public static QueryExplanationContext open(BindingSet bindings) {
		QueryExplanationContext context = new QueryExplanationContext(bindings);
		ACTIVE.set(context);
		return context;
	}

	/**
	 * Whether an explanation is being prepared on this thread.
	 */
	public static boolean isPreview() {
		return ACTIVE.get() != null;
	}

	/**
	 * The bindings of the query being explained; none outside an explanation.
	 */
	public static BindingSet bindings() {
		QueryExplanationContext context = ACTIVE.get();
		return context == null ? EmptyBindingSet.getInstance() : context.bindings;
	}

	/**
	 * True the first time that the identity is inspected in the open explanation, so that a shared part of the plan
	 * is explained once; false outside an explanation.
	 */
	public static boolean inspectOnce(Object identity) {
		QueryExplanationContext context = ACTIVE.get();
		return context != null && context.inspected.add(identity);
	}

	/**
	 * Adds a decision to the open explanation; inside {@link #withRuntimeCondition} its reason names the condition.
	 */
	public static void record(StrategyDecision decision) {
		QueryExplanationContext context = ACTIVE.get();
		if (context == null) {
			return;
		}
		if (context.runtimeCondition != null) {
			String reason = decision.reason() == null ? context.runtimeCondition
					: context.runtimeCondition + ": " + decision.reason();
			decision = new StrategyDecision(decision.decisionPoint(), decision.timestampMillis(), decision.mode(),
					decision.selected(), decision.fallback(), reason, decision.candidates());
		}
		context.decisions.add(decision);
	}

	/**
	 * Runs the action with the decisions that it records depending on the condition.
	 */
	public static void withRuntimeCondition(String condition, Runnable action) {
		QueryExplanationContext context = ACTIVE.get();
		if (context == null) {
			action.run();
			return;
		}
		String previous = context.runtimeCondition;
		context.runtimeCondition = previous == null ? condition : previous + "; " + condition;
		try {
			action.run();
		} finally {
			context.runtimeCondition = previous;
		}
	}

	/**
	 * The decisions recorded so far.
	 */
	public List<StrategyDecision> getDecisions() {
		return List.copyOf(decisions);
	}

	@Override
	public void close() {
		if (ACTIVE.get() == this) {
			if (outer == null) {
				ACTIVE.remove();
			} else {
				ACTIVE.set(outer);
			}
		}
	}
}
