/*
 * Coordinates blank-node mapping for a compiled query in two phases held in thread locals. During
 * compilation, prepare pushes a Preparation. Components call bind, delayedGroup,
 * requireSolutionOccurrences and requireInputAdmission to record their needs in the innermost one,
 * and close folds those flags into the enclosing Preparation and restores it. When its flags call
 * for it, the Preparation decorates compiled steps so that evaluation and each later iterator call
 * run inside an Execution published in EXECUTING. Mappers made at bind time resolve through that
 * Execution to one response scope per Mapper and one substitute token per original token.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionCompiler;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

@InternalUseOnly
public final class PreparedBlankNodeExecution {

	/**
	 * Innermost open Preparation on this thread; each one links to the one it replaced.
	 */
	private static final ThreadLocal<Preparation> PREPARING = new ThreadLocal<>();
	/**
	 * Execution whose call is currently running on this thread, or null.
	 */
	private static final ThreadLocal<Execution> EXECUTING = new ThreadLocal<>();

	private PreparedBlankNodeExecution() {
	}

	public static Preparation prepare() {
		// Preparations nest, and callers must close them in reverse order, because close restores
		// its predecessor without checking that it is the current one.
		Preparation preparation = new Preparation(PREPARING.get());
		PREPARING.set(preparation);
		return preparation;
	}

	public static Mapper bind(BlankNodeAllocationScope allocation, ValueFactory factory, Object token) {
		Preparation preparation = PREPARING.get();
		if (preparation != null) {
			// Any bind during preparation makes steps decorated by that preparation run inside an
			// execution.
			preparation.required = true;
		}
		return new Mapper(allocation, factory, token);
	}

	public static void delayedGroup(boolean canReenter) {
		Preparation preparation = PREPARING.get();
		if (preparation != null) {
			// One delayed group is enough for input admission, but an execution is needed only
			// from two groups on, or for one that can reenter.
			preparation.delayedGroups++;
			preparation.reentrantGroup |= canReenter;
		}
	}

	public static void requireSolutionOccurrences() {
		Preparation preparation = PREPARING.get();
		if (preparation != null) {
			preparation.labelled = true;
		}
	}

	public static boolean requiresSolutionOccurrences() {
		Execution execution = EXECUTING.get();
		return execution != null && execution.labelled;
	}

	static void requireInputAdmission() {
		Preparation preparation = PREPARING.get();
		if (preparation != null) {
			preparation.inputAdmission = true;
		}
	}

	public record Mapper(BlankNodeAllocationScope allocation, ValueFactory factory, Object token) {

		public RemoteBNode.ResponseScope forExecution() {
			Execution execution = EXECUTING.get();
			if (execution == null) {
				// Outside any execution each call gets a fresh scope and a fresh token object, so
				// nothing is shared between calls.
				return RemoteBNode.foreignValues(allocation, factory, token == null ? null : new Object());
			}
			return execution.mapper(this);
		}

		@Override
		public boolean equals(Object other) {
			// Equality uses the identity of all three components, matching hashCode, so the
			// per-execution cache keys on the exact objects passed to bind.
			return this == other || other instanceof Mapper mapped && allocation == mapped.allocation
					&& factory == mapped.factory && token == mapped.token;
		}

		@Override
		public int hashCode() {
			int hash = 31 * System.identityHashCode(allocation) + System.identityHashCode(factory);
			return 31 * hash + System.identityHashCode(token);
		}
	}

	public static final class Preparation implements AutoCloseable {

		private final Preparation previous;
		private boolean required;
		private boolean inputAdmission;
		private boolean labelled;
		private int delayedGroups;
		private boolean reentrantGroup;

		private Preparation(Preparation previous) {
			this.previous = previous;
		}

		public QueryEvaluationStep decorate(QueryEvaluationStep step) {
			return needsExecution()
					? RestrictionCompiler.decorate(step,
							delegate -> bindings -> {
								// The Execution is picked once per evaluate call and shared by the
								// delegate's evaluation and the returned iteration, so later
								// hasNext and next calls see the same mappers.
								Execution execution = execution();
								return execution.call(() ->
										new ExecutionIteration(delegate.evaluate(bindings), execution));
							})
					: step;
		}

		public QueryValueEvaluationStep decorate(QueryValueEvaluationStep step) {
			if (!needsExecution()) {
				return step;
			}
			return QueryValueEvaluationStep.withBlankNodeEffects(
					bindings -> execution().call(() -> step.evaluate(bindings)),
					step.blankNodeEffects());
		}

		public <T> T execute(Supplier<T> action) {
			return needsExecution() ? execution().call(action) : action.get();
		}

		private Execution execution() {
			Execution active = EXECUTING.get();
			// A top-level evaluation gets a new Execution; a nested one joins the active one and,
			// if this preparation is labelled, turns labelling on there as well.
			if (active == null) {
				return new Execution(labelled);
			}
			if (labelled) {
				active.labelled = true;
			}
			return active;
		}

		private boolean needsExecution() {
			// For example one delayed group that cannot reenter, with no other flag, needs input
			// admission but no execution.
			return required || labelled || reentrantGroup || delayedGroups > 1;
		}

		boolean needsInputAdmission() {
			return inputAdmission || delayedGroups > 0;
		}

		@Override
		public void close() {
			// Flags are ORed and group counts added into the enclosing preparation, so its
			// decorate accounts for the needs of the parts prepared inside it.
			if (previous == null) {
				PREPARING.set(null);
			} else {
				previous.required |= required;
				previous.inputAdmission |= inputAdmission;
				previous.labelled |= labelled;
				previous.delayedGroups += delayedGroups;
				previous.reentrantGroup |= reentrantGroup;
				PREPARING.set(previous);
			}
		}
	}

	private static final class Execution {

		private final BlankNodeAllocationScope.SolutionExecution solutions = new BlankNodeAllocationScope.SolutionExecution();
		/**
		 * Can be switched on after creation, when a labelled nested preparation joins this
		 * execution.
		 */
		private volatile boolean labelled;
		private Map<Object, Object> tokens;
		private Map<Mapper, RemoteBNode.ResponseScope> mappers;

		private Execution(boolean labelled) {
			this.labelled = labelled;
		}

		synchronized RemoteBNode.ResponseScope mapper(Mapper prepared) {
			if (mappers == null) {
				// Created on first use; the identity-keyed token map gives each original token one
				// substitute object, shared by every mapper with that token in this execution.
				tokens = new IdentityHashMap<>();
				mappers = new HashMap<>();
			}
			return mappers.computeIfAbsent(prepared, mapper -> RemoteBNode.foreignValues(mapper.allocation,
					mapper.factory, mapper.token == null ? null : tokens.computeIfAbsent(mapper.token, key -> new Object())));
		}

		<T> T call(Supplier<T> action) {
			Execution previous = EXECUTING.get();
			// A reentrant call runs directly, so the solution activation is not opened twice.
			if (previous == this) {
				return action.get();
			}
			EXECUTING.set(this);
			// The previous execution is restored afterwards, so a different execution nested
			// inside this one leaves the thread pointing back at it.
			try (BlankNodeAllocationScope.SolutionExecutionActivation activation = solutions.activate()) {
				return action.get();
			} finally {
				if (previous == null) {
					EXECUTING.set(null);
				} else {
					EXECUTING.set(previous);
				}
			}
		}
	}

	/**
	 * Iterators are pulled after evaluate has returned, so each method re-enters the execution;
	 * requestCancellation is forwarded without entering it.
	 */
	private record ExecutionIteration(CloseableIteration<BindingSet> source, Execution execution)
			implements CloseableIteration<BindingSet>, CooperativeCancellation {

		@Override
		public boolean hasNext() {
			return execution.call(source::hasNext);
		}

		@Override
		public BindingSet next() {
			return execution.call(source::next);
		}

		@Override
		public void remove() {
			execution.call(() -> {
				source.remove();
				return null;
			});
		}

		@Override
		public void close() {
			execution.call(() -> {
				source.close();
				return null;
			});
		}

		@Override
		public boolean requestCancellation() {
			return CooperativeCancellation.forward(source);
		}
	}
}
