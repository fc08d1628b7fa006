/*
 * Lazily opens the left input, then for each left row builds a restriction frame from the right
 * seed and that row's values, and opens one probe of the right invocation with it. In INNER and
 * OPTIONAL mode, compatible probed rows are merged with the left row and may be filtered by a
 * condition. OPTIONAL and MINUS also emit the bare left row when nothing matched. In MINUS mode
 * the frame restricts only the minus names, and a single witness row drops the left row. The
 * fields currentLeft, matched and rightCursor carry progress between calls to getNextElement, and
 * cancellation or thread interruption ends the stream early.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/** Joins each left row with a restricted probe of the right side (inner, optional or minus). */
public final class RestrictionBindJoinIteration extends LookAheadIteration<BindingSet> {
	/**
	 * INNER emits only merged rows, OPTIONAL also emits unmatched left rows, and MINUS emits only
	 * left rows that have no witness.
	 */
	public enum Mode {
		INNER, OPTIONAL, MINUS
	}

	private final Supplier<CloseableIteration<BindingSet>> openLeft;
	private final RestrictedInvocation right;
	private final RestrictionFrame rightSeed;
	private final QueryEvaluationContext context;
	private final Function<Value, Value> capturer;
	private final QueryValueEvaluationStep condition;
	private final Set<String> minusNames;
	private final Mode mode;
	/**
	 * When true, this iteration completes, cancels and closes the right invocation itself.
	 */
	private final boolean ownsRight;
	/**
	 * When true, the probed row is the base of each merged set, and the left row's values fill its
	 * unbound names.
	 */
	private final boolean reversed;
	/**
	 * Volatile so that a forwardCancellation call on another thread sees the cursors that are
	 * currently open.
	 */
	private volatile CloseableIteration<BindingSet> leftCursor;
	private volatile CloseableIteration<BindingSet> rightCursor;
	/**
	 * A null value makes the next pass pull a new left row. matched records whether that row
	 * produced output or a MINUS witness.
	 */
	private BindingSet currentLeft;
	private boolean matched;

	public RestrictionBindJoinIteration(Supplier<CloseableIteration<BindingSet>> openLeft, RestrictedInvocation right,
			RestrictionFrame rightSeed, QueryEvaluationContext context,
			Function<Value, Value> capturer, boolean reversed) {
		// Inner join with no condition and no minus names, owning the right invocation.
		this(openLeft, right, rightSeed, context, capturer, Mode.INNER, null, Set.of(), true, reversed);
	}

	RestrictionBindJoinIteration(Supplier<CloseableIteration<BindingSet>> openLeft, RestrictedInvocation right,
			RestrictionFrame rightSeed, QueryEvaluationContext context,
			Function<Value, Value> capturer,
			Mode mode, QueryValueEvaluationStep condition, Set<String> minusNames, boolean ownsRight, boolean reversed) {
		this.openLeft = openLeft;
		this.right = right;
		this.rightSeed = rightSeed;
		this.context = context;
		this.capturer = capturer;
		this.mode = mode;
		this.condition = condition;
		this.minusNames = minusNames;
		this.ownsRight = ownsRight;
		this.reversed = reversed;
	}

	@Override
	protected BindingSet getNextElement() {
		try {
			// The left side opens on the first call, unless cancellation was already requested.
			if (!isCancellationRequested() && leftCursor == null) {
				leftCursor = openLeft.get();
			}

			while (!isCancellationRequested() && !Thread.currentThread().isInterrupted()) {
				if (currentLeft == null) {
					if (!leftCursor.hasNext()) {
						// Completion is reported only when the left side ran out without
						// cancellation or interruption, so an aborted run is never marked
						// complete.
						if (ownsRight && !isCancellationRequested() && !Thread.currentThread().isInterrupted()) {
							right.completeNormally();
						}
						return null;
					}
					if (isCancellationRequested()) {
						return null;
					}
					currentLeft = leftCursor.next();
					matched = false;
					// Do not open a probe once cancelled or interrupted.
					if (isCancellationRequested() || Thread.currentThread().isInterrupted()) {
						return null;
					}
					// A probe stays open across calls while its rows are emitted one at a time.
					rightCursor = right.probe(originalLeftFrame());
				}

				// Because currentLeft stays set after a merged row is returned, the next call
				// resumes this same probe.
				while (!isCancellationRequested() && rightCursor.hasNext()) {
					if (isCancellationRequested()) {
						return null;
					}
					BindingSet probedRight = rightCursor.next();
					if (isCancellationRequested()) {
						return null;
					}
					if (mode == Mode.MINUS) {
						if (minusWitness(currentLeft, probedRight)) {
							matched = true;
							break;
						}
						continue;
					}
					if (!QueryResults.bindingSetsCompatible(currentLeft, probedRight)) {
						continue;
					}
					MutableBindingSet merged = reversed ? merge(probedRight, currentLeft)
							: merge(currentLeft, probedRight);
					// A row that fails the condition is not a match, so OPTIONAL still emits the
					// bare left row if every probed row fails.
					if (condition != null && !matchesCondition(merged)) {
						continue;
					}
					matched = true;
					return isCancellationRequested() ? null : merged;
				}

				// The probe is exhausted, or a MINUS witness was found; it is closed before the
				// next left row is read.
				closeProbe();
				BindingSet finishedLeft = currentLeft;
				currentLeft = null;
				// Example: an OPTIONAL left row whose probe yields only incompatible rows keeps
				// matched false and is returned unchanged. A MINUS row with no witness is returned
				// the same way.
				if (mode != Mode.INNER && !matched && !isCancellationRequested()) {
					return finishedLeft;
				}
			}
			return null;
		} catch (RuntimeException | Error e) {
			// This iteration is closed before the failure is rethrown.
			ExternalValuePreparation.closeWithSuppressed(this, e);
			throw e;
		}
	}

	/** Builds the right-side probe frame for the current left row. */
	private RestrictionFrame originalLeftFrame() {
		// Outside MINUS, every layout slot bound in the left row is conjoined onto the seed. In
		// MINUS, only minus names present in the layout (slot not -1) and bound in the left row
		// restrict it.
		RestrictionLayout layout = rightSeed.layout();
		if (mode != Mode.MINUS) {
			return rightSeed.conjoin(layout.capture(currentLeft, capturer));
		}
		RestrictionFrame frame = rightSeed;
		for (String name : minusNames) {
			Value value = currentLeft.getValue(name);
			int slot = layout.slot(name);
			if (slot >= 0 && value != null) {
				frame = frame.restrict(slot,
						capturer == null ? value
								: RemoteBNode.preserveProvenance(value, capturer.apply(value)));
			}
		}
		return frame;
	}

	// Evaluation errors count as a failed condition.
	private boolean matchesCondition(BindingSet result) {
		try {
			return QueryEvaluationUtility
					.getEffectiveBooleanValue(condition.evaluate(result))
					.orElse(false);
		} catch (ValueExprEvaluationException e) {
			return false;
		}
	}

	// A right row eliminates the left row when they share at least one bound MINUS name
	// and agree on every such name.
	private boolean minusWitness(BindingSet left, BindingSet right) {
		// Example with minus names {x, y}: left x=1, y=2 against right x=1 with y unbound is a
		// witness. Right x=1, y=3 is not, and a right row sharing no bound name is not either.
		boolean witness = false;
		for (String name : minusNames) {
			Value l = left.getValue(name);
			Value r = right.getValue(name);
			if (l != null && r != null) {
				if (!l.equals(r)) {
					return false;
				}
				witness = true;
			}
		}
		return witness;
	}

	// Copies the left row and adds the right row's values for names the left leaves unbound.
	private MutableBindingSet merge(BindingSet left, BindingSet right) {
		// Names already valued in the base are kept. A name the base lists without a value is
		// filled with setBinding, and other names are added.
		MutableBindingSet result = context.createBindingSet(left);
		for (String name : right.getBindingNames()) {
			Value value = right.getValue(name);
			if (value == null || result.getValue(name) != null) {
				continue;
			}
			if (result.hasBinding(name)) {
				result.setBinding(name, value);
			} else {
				result.addBinding(name, value);
			}
		}
		return result;
	}

	private void closeProbe() {
		// The field is cleared before closing, so a repeated call does nothing.
		CloseableIteration<BindingSet> cursor = rightCursor;
		rightCursor = null;
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	protected void handleClose() {
		// Try-with-resources closes the probe, then the left cursor, then the owned right
		// invocation, skipping null resources.
		try (RestrictedInvocation ownedRight = ownsRight ? right : null;
				CloseableIteration<BindingSet> ownedLeft = leftCursor) {
			closeProbe();
		}
	}

	@Override
	protected boolean forwardCancellation() {
		CooperativeCancellation.forward(leftCursor);
		// If forwarding to the probe returns false, an owned right invocation is asked to cancel
		// directly.
		if (!CooperativeCancellation.forward(rightCursor) && ownsRight) {
			right.requestCancellation();
		}
		return true;
	}
}
