/*
 * Binds a restriction blueprint and layout to one query execution and opens invocations through a
 * replaceable opener. open checks that the owner carries the plan's execution identity, copies the
 * input, and wraps the opener's result in ManagedInvocation. ManagedInvocation allows at most one
 * live probe at a time and tracks a terminal state set by completion, cancellation or close. A
 * failure from a probe, its iteration or completion closes the whole invocation before the
 * exception is rethrown.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.IndexReportingIterator;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.ArrayBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * Immutable prepared restriction scope.
 */
public final class PreparedRestrictionPlan {

	@FunctionalInterface
	public interface Opener {
		RestrictedInvocation open(BindingSet inputSnapshot, InvocationOwner owner);
	}

	private final RestrictionBlueprint blueprint;
	private final RestrictionLayout layout;
	private final QueryEvaluationContext context;
	private final Object executionIdentity;
	private final Set<String> seekNames;
	private final Opener opener;

	public PreparedRestrictionPlan(RestrictionBlueprint blueprint, RestrictionLayout layout,
			QueryEvaluationContext context, Set<String> seekNames, Opener opener) {
		this.blueprint = Objects.requireNonNull(blueprint);
		this.layout = Objects.requireNonNull(layout);
		this.context = Objects.requireNonNull(context);
		// Captured once, so open can check owners by reference.
		this.executionIdentity = context.getExecutionIdentity();
		// Immutable copy, and Set.copyOf rejects null elements.
		this.seekNames = Set.copyOf(seekNames);
		this.opener = Objects.requireNonNull(opener);
	}

	public RestrictionLayout layout() {
		return layout;
	}

	public RestrictionBlueprint blueprint() {
		return blueprint;
	}

	public Set<String> seekNames() {
		return seekNames;
	}

	/**
	 * Returns a plan with the same blueprint, layout and seek names that opens invocations with the given opener.
	 */
	public PreparedRestrictionPlan withOpener(Opener specialized) {
		// The context is reused, so the new plan accepts owners of the same execution.
		return new PreparedRestrictionPlan(blueprint, layout, context, seekNames, specialized);
	}

	/**
	 * Opens one invocation on a snapshot of the supplied input. The owner must belong to this plan's query execution.
	 */
	public RestrictedInvocation open(BindingSet originalSemanticInput, InvocationOwner invocationOwner) {
		if (!invocationOwner.belongsTo(executionIdentity)) {
			throw new IllegalArgumentException("Restriction plan belongs to a different query execution");
		}
		return new ManagedInvocation(opener.open(snapshotInput(originalSemanticInput), invocationOwner));
	}

	private BindingSet snapshotInput(BindingSet original) {
		// The shared empty instance is returned as is.
		if (original == EmptyBindingSet.getInstance()) {
			return original;
		}
		// An ArrayBindingSet copy from the context is used only if it has exactly the same binding
		// names. Otherwise a QueryBindingSet copy is made.
		if (original instanceof ArrayBindingSet) {
			BindingSet copy = context.createBindingSet(original);
			if (copy.getBindingNames().equals(original.getBindingNames())) {
				return copy;
			}
		}
		return new QueryBindingSet(original);
	}

	public static RestrictedInvocation iteratorInvocation(
			Function<RestrictionFrame, CloseableIteration<BindingSet>> probe) {
		// Adapts the function to the single probe method, and every other method keeps the
		// interface default.
		return probe::apply;
	}

	private final class ManagedInvocation implements RestrictedInvocation {

		private final RestrictedInvocation delegate;
		/**
		 * Current probe iteration. It is volatile so requestCancellation can read it outside the
		 * lock.
		 */
		private volatile CloseableIteration<BindingSet> active;
		/**
		 * True while delegate.probe runs outside the lock. During that time it blocks a second
		 * probe and completion.
		 */
		private boolean admitting;
		private boolean terminal;
		private boolean closed;

		private ManagedInvocation(RestrictedInvocation delegate) {
			this.delegate = Objects.requireNonNull(delegate);
		}

		@Override
		public CloseableIteration<BindingSet> probe(RestrictionFrame frame) {
			// Frames are matched to this plan's layout by reference.
			if (frame.layout() != layout) {
				throw new IllegalArgumentException("Restriction frame belongs to a different prepared scope");
			}
			synchronized (this) {
				if (terminal || admitting || active != null) {
					throw new IllegalStateException(
							"Restriction invocation is terminal or already has an active probe");
				}
				admitting = true;
			}
			try {
				var wrapped = new ProbeIteration(delegate.probe(frame));
				synchronized (this) {
					admitting = false;
					// If cancellation or close arrived while the delegate was probing, the new
					// cursor is closed and an empty iteration is returned instead.
					if (!terminal) {
						active = wrapped;
						return wrapped;
					}
				}
				wrapped.close();
				return QueryEvaluationStep.EMPTY_ITERATION;
			} catch (RuntimeException | Error failure) {
				closeAfterFailure(failure);
				throw failure;
			}
		}

		private final class ProbeIteration extends IterationWrapper<BindingSet>
				implements IndexReportingIterator {

			private final IndexReportingIterator reporter;

			private ProbeIteration(CloseableIteration<BindingSet> cursor) {
				super(cursor);
				this.reporter = cursor instanceof IndexReportingIterator index ? index : null;
			}

			@Override
			public boolean hasNext() {
				try {
					return super.hasNext();
				} catch (RuntimeException | Error failure) {
					closeAfterFailure(failure);
					throw failure;
				}
			}

			@Override
			public BindingSet next() {
				try {
					return super.next();
				} catch (NoSuchElementException exhausted) {
					throw exhausted;
				} catch (RuntimeException | Error failure) {
					closeAfterFailure(failure);
					throw failure;
				}
			}

			@Override
			protected void handleClose() {
				try {
					super.handleClose();
				} finally {
					synchronized (ManagedInvocation.this) {
						// Clears active only if no newer cursor replaced it, which lets the next
						// probe start.
						if (active == this) {
							active = null;
						}
					}
				}
			}

			@Override
			public String getIndexName() {
				return reporter == null ? "" : reporter.getIndexName();
			}

			@Override
			public long getSourceRowsScannedActual() {
				return reporter == null ? -1 : reporter.getSourceRowsScannedActual();
			}

			@Override
			public long getSourceRowsMatchedActual() {
				return reporter == null ? -1 : reporter.getSourceRowsMatchedActual();
			}

			@Override
			public long getSourceRowsFilteredActual() {
				return reporter == null ? -1 : reporter.getSourceRowsFilteredActual();
			}
		}

		@Override
		public void completeNormally() {
			synchronized (this) {
				if (terminal) {
					return;
				}
				// The active probe must be closed before completion.
				if (admitting || active != null) {
					throw new IllegalStateException("Close the active restriction probe before completion");
				}
				// Set before the delegate is called, so a second call returns early, even after
				// the delegate fails.
				terminal = true;
			}
			try {
				delegate.completeNormally();
			} catch (RuntimeException | Error failure) {
				closeAfterFailure(failure);
				throw failure;
			}
		}

		@Override
		public boolean requiresReplay() {
			// Replay is needed if either the blueprint realization or the delegate requires it.
			return blueprint.realization() == RestrictionBlueprint.Realization.REPLAY || delegate.requiresReplay();
		}

		@Override
		public boolean hasSeekCapability() {
			// Seeking needs at least one seek name as well as delegate support.
			return !seekNames.isEmpty() && delegate.hasSeekCapability();
		}

		@Override
		public boolean requestCancellation() {
			synchronized (this) {
				// Marks terminal without closing. Cancellation goes to the active cursor first,
				// and to the delegate only if that returns false.
				terminal = true;
			}
			CloseableIteration<BindingSet> cursor = active;
			return CooperativeCancellation.forward(cursor) || delegate.requestCancellation();
		}

		@Override
		public void close() {
			CloseableIteration<BindingSet> cursor;
			synchronized (this) {
				if (closed) {
					return;
				}
				closed = true;
				terminal = true;
				cursor = active;
			}
			// try-with-resources closes the delegate after the cursor, even if the cursor's close
			// throws.
			try (var ignored = delegate) {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		private void closeAfterFailure(Throwable failure) {
			try {
				close();
			} catch (RuntimeException | Error closeFailure) {
				// addSuppressed rejects self-suppression, so the same throwable is not attached to
				// itself.
				if (closeFailure != failure) {
					failure.addSuppressed(closeFailure);
				}
			}
		}
	}
}
