/*
 * Joins each left row with right-side rows, evaluating the right side once per distinct graph
 * frame and caching the result. For each left row, frameInput copies the left values named by the
 * GraphFrameMapping entries into the outer bindings. That frame's key then selects or builds a
 * PartialKeyHashLookup in rightRowsByFrame, and the row's join-attribute key picks candidate right
 * rows, which must be compatible and pass the condition before being merged. In optional mode a
 * left row with no accepted match is returned alone, while the inner variant drops it.
 * materializeRight publishes its open iteration in rightIter so that close and cancellation can
 * reach it mid-build.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

public final class ScopedLeftJoinIterator extends LookAheadIteration<BindingSet> {

	private static final String[] NO_FRAME = new String[0];

	private final CloseableIteration<BindingSet> leftIter;

	private final QueryEvaluationStep rightStep;

	private final BindingSet inputBindings;

	private final Predicate<BindingSet> condition;

	private final QueryEvaluationContext context;

	private final String[] joinAttributes;

	/**
	 * Distinct parameter names in mapping order; the frame cache key is built from these names
	 * over the frame input.
	 */
	private final String[] frameNames;

	/**
	 * Each entry copies the left row's value of sourceName into the right side's input under
	 * parameterName.
	 */
	private final GraphFrameMapping[] graphFrames;

	/**
	 * Parameter names that differ from their source name; they are stripped from the outer input
	 * and from every stored right row, so they do not reach merged output.
	 */
	private final String[] privateParameters;

	private final boolean optional;

	/**
	 * Volatile because handleClose and forwardCancellation read it while materializeRight may be
	 * running; it is non-null only during a build.
	 */
	private volatile CloseableIteration<BindingSet> rightIter;

	public record GraphFrameMapping(String sourceName, String parameterName) {
		public static GraphFrameMapping[] forSubqueries(TupleExpr expression, Set<String> callerNames) {
			return forSubqueries(expression, () -> callerNames);
		}

		public static GraphFrameMapping[] forSubqueries(TupleExpr expression, TupleExpr carrier) {
			return forSubqueries(expression, carrier::getBindingNames);
		}

		/**
		 * Scans the first subquery projections for an unbound projection-context variable that has
		 * an inherited graph parameter, and maps that variable to the parameter when the caller
		 * binds its name. The caller's names are fetched at most once, and only when some
		 * projection qualifies; the LinkedHashSet drops duplicate mappings while keeping discovery
		 * order.
		 */
		private static GraphFrameMapping[] forSubqueries(TupleExpr expression, Supplier<Set<String>> names) {
			Set<GraphFrameMapping> frames = new LinkedHashSet<>();
			Set<String> callerNames = null;
			for (Projection projection : QueryEvaluationUtility.firstSubqueryProjections(expression)) {
				Var caller = projection.getProjectionContext();
				String parameter = projection.getInheritedGraphParameter();
				if (caller != null && !caller.hasValue() && parameter != null) {
					if (callerNames == null) {
						callerNames = names.get();
					}
					if (callerNames.contains(caller.getName())) {
						frames.add(new GraphFrameMapping(caller.getName(), parameter));
					}
				}
			}
			return frames.toArray(GraphFrameMapping[]::new);
		}
	}

	/**
	 * Materialized right sides keyed by frame; left rows sharing frame values reuse one
	 * evaluation. Cleared on close.
	 */
	private final Map<BindingSetHashKey, PartialKeyHashLookup> rightRowsByFrame = new LinkedHashMap<>();

	private Iterator<BindingSet> currentRightRows;

	private BindingSet currentLeft;

	private boolean currentLeftMatched;

	public ScopedLeftJoinIterator(QueryEvaluationStep leftStep, QueryEvaluationStep rightStep,
			QueryValueEvaluationStep condition, BindingSet bindings, QueryEvaluationContext context,
			String[] joinAttributes) throws QueryEvaluationException {
		// With no frames there are no private parameters, so every left row uses the outer
		// bindings unchanged as the right input.
		this(leftStep, rightStep, condition, bindings, context, joinAttributes, NO_FRAME);
	}

	public ScopedLeftJoinIterator(QueryEvaluationStep leftStep, QueryEvaluationStep rightStep,
			QueryValueEvaluationStep condition, BindingSet bindings, QueryEvaluationContext context,
			String[] joinAttributes, String[] frameVars) throws QueryEvaluationException {
		// Each frame variable maps to itself, so privateParameters stays empty and the value stays
		// visible in right rows; a null array means no frames.
		this(leftStep, rightStep, condition, bindings, context, joinAttributes,
				Arrays.stream(frameVars == null ? NO_FRAME : frameVars)
						.map(name -> new GraphFrameMapping(name, name))
						.toArray(GraphFrameMapping[]::new));
	}

	public static ScopedLeftJoinIterator withGraphFrames(QueryEvaluationStep leftStep, QueryEvaluationStep rightStep,
			QueryValueEvaluationStep condition, BindingSet bindings, QueryEvaluationContext context,
			String[] joinAttributes, GraphFrameMapping[] graphFrames) {
		return new ScopedLeftJoinIterator(leftStep, rightStep, condition, bindings, context, joinAttributes,
				graphFrames);
	}

	/**
	 * Inner variant: no condition, and left rows without a match are dropped.
	 */
	public static ScopedLeftJoinIterator innerWithGraphFrames(QueryEvaluationStep leftStep, QueryEvaluationStep rightStep,
			BindingSet bindings, QueryEvaluationContext context, String[] joinAttributes,
			GraphFrameMapping[] graphFrames) {
		return new ScopedLeftJoinIterator(leftStep, rightStep, null, bindings, context, joinAttributes, graphFrames,
				false);
	}

	private ScopedLeftJoinIterator(QueryEvaluationStep leftStep, QueryEvaluationStep rightStep,
			QueryValueEvaluationStep condition, BindingSet bindings, QueryEvaluationContext context,
			String[] joinAttributes, GraphFrameMapping[] graphFrames) {
		this(leftStep, rightStep, condition, bindings, context, joinAttributes, graphFrames, true);
	}

	private ScopedLeftJoinIterator(QueryEvaluationStep leftStep, QueryEvaluationStep rightStep,
			QueryValueEvaluationStep condition, BindingSet bindings, QueryEvaluationContext context,
			String[] joinAttributes, GraphFrameMapping[] graphFrames, boolean optional) {
		this.optional = optional;
		this.joinAttributes = PartialKeyHashLookup.capKeyNames(joinAttributes);
		this.graphFrames = graphFrames;
		// Example: mappings (g,g1) and (h,g1) give frameNames [g1] and privateParameters [g1];
		// adding (k,k) puts k in frameNames only.
		this.frameNames = Arrays.stream(graphFrames).map(GraphFrameMapping::parameterName)
				.distinct().toArray(String[]::new);
		this.privateParameters = Arrays.stream(graphFrames)
				.filter(frame -> !frame.sourceName().equals(frame.parameterName()))
				.map(GraphFrameMapping::parameterName).distinct().toArray(String[]::new);
		// The left side is evaluated here, so construction already opens the left iteration.
		this.leftIter = leftStep.evaluate(bindings);
		this.rightStep = rightStep;
		this.inputBindings = bindings;
		// A null condition accepts every merged row.
		this.condition = condition == null ? binding -> true : condition.asPredicate();
		this.context = context;
	}

	@Override
	protected BindingSet getNextElement() throws QueryEvaluationException {
		try {
			while (true) {
				if (currentLeft != null) {
					// Candidates come from the lookup by join key; isCompatible still rejects any
					// whose shared bindings conflict with the left row.
					while (currentRightRows.hasNext()) {
						BindingSet rightRow = currentRightRows.next();
						if (!currentLeft.isCompatible(rightRow)) {
							continue;
						}
						BindingSet merged = merge(currentLeft, rightRow);
						// Returning here leaves currentLeft set, so the next call resumes the same
						// candidate iterator.
						if (condition.test(merged)) {
							currentLeftMatched = true;
							return merged;
						}
					}

					// The left row is exhausted; its state is reset before it may be emitted, so
					// the next call fetches a new left row.
					BindingSet completedLeft = currentLeft;
					boolean matched = currentLeftMatched;
					currentLeft = null;
					currentLeftMatched = false;
					if (optional && !matched) {
						return completedLeft;
					}
				}

				CancellationPoints.check(isCancellationRequested());

				if (!leftIter.hasNext()) {
					// Null tells LookAheadIteration that iteration has ended; closing first
					// releases the left iteration and the cache.
					close();
					return null;
				}

				currentLeft = leftIter.next();
				currentLeftMatched = false;

				BindingSet frameInput = frameInput();
				BindingSetHashKey frame = BindingSetHashKey.create(frameNames, frameInput);
				PartialKeyHashLookup rightRows = rightRowsByFrame.get(frame);
				if (rightRows == null) {
					rightRows = materializeRight(frameInput);
					// If close ran during materialization, the lookup may be partial, so it is not
					// cached and iteration ends.
					if (isClosed()) {
						return null;
					}
					rightRowsByFrame.put(frame, rightRows);
				}
				// Example: with joinAttributes [x] and left row {x=1, g=a}, candidates come from
				// the x=1 bucket of the lookup built for frame g1=a.
				currentRightRows = rightRows.candidates(BindingSetHashKey.create(joinAttributes, currentLeft));
			}
		} catch (RuntimeException | Error e) {
			// Closes on any failure, attaching a close error as suppressed so that the original
			// exception is the one that propagates.
			closeOnFailure(e);
			throw e;
		}
	}

	private PartialKeyHashLookup materializeRight(BindingSet frameInput) throws QueryEvaluationException {
		Map<BindingSetHashKey, List<BindingSet>> rowsByKey = new LinkedHashMap<>();
		CloseableIteration<BindingSet> iter = rightStep.evaluate(frameInput);
		rightIter = iter;
		try {
			// isClosed is checked per row, so a concurrent close stops the build early; the caller
			// then discards the result.
			while (!isClosed() && iter.hasNext()) {
				CancellationPoints.check(isCancellationRequested());
				BindingSet row = iter.next();
				MutableBindingSet exported = null;
				// Private parameters are removed from a copy only when a row binds one, so rows
				// without them are stored as they are.
				for (String parameter : privateParameters) {
					if (row.hasBinding(parameter)) {
						if (exported == null) {
							exported = context.createBindingSet(row);
						}
						exported.removeBinding(parameter);
					}
				}
				if (exported != null) {
					row = exported;
				}
				rowsByKey.computeIfAbsent(BindingSetHashKey.create(joinAttributes, row), ignored -> new ArrayList<>())
						.add(row);
			}
		} finally {
			// Cleared before closing so that handleClose does not close the same iteration a
			// second time.
			rightIter = null;
			iter.close();
		}
		return new PartialKeyHashLookup(rowsByKey);
	}

	private BindingSet frameInput() {
		MutableBindingSet input = null;
		for (String parameter : privateParameters) {
			// A private parameter bound in the outer input but not supplied as a frame value is
			// removed, so the right side does not see the outer value under that name.
			if (inputBindings.hasBinding(parameter)
					&& !GraphFrameBindings.isSupplied(inputBindings, parameter)) {
				if (input == null) {
					input = GraphFrameBindings.preserve(inputBindings, context.createBindingSet(inputBindings));
				}
				input.removeBinding(parameter);
			}
		}
		// A frame already supplied by the outer input keeps that value; otherwise the left row's
		// source value is supplied, and an unbound source leaves the parameter untouched.
		for (GraphFrameMapping frame : graphFrames) {
			if (GraphFrameBindings.isSupplied(inputBindings, frame.parameterName())) {
				continue;
			}
			Value value = currentLeft.getValue(frame.sourceName());
			if (value != null) {
				if (input == null) {
					input = GraphFrameBindings.preserve(inputBindings, context.createBindingSet(inputBindings));
				}
				input = GraphFrameBindings.supply(input, frame.parameterName(), value);
			}
		}
		// When nothing needed changing, the outer bindings are returned without creating a new
		// set.
		return input == null ? inputBindings : input;
	}

	private BindingSet merge(BindingSet left, BindingSet right) {
		return HashJoinIteration.merge(context.createBindingSet(left), right);
	}

	private void closeOnFailure(Throwable failure) {
		try {
			close();
		} catch (RuntimeException | Error closeFailure) {
			failure.addSuppressed(closeFailure);
		}
	}

	@Override
	protected void handleClose() throws QueryEvaluationException {
		try {
			// Nested finally blocks close the right iteration even if closing the left one throws,
			// and reset the cache and per-row state in every case.
			try {
				leftIter.close();
			} finally {
				// Read once into a local so that the null check and the close act on the same
				// reference.
				CloseableIteration<BindingSet> iter = rightIter;
				rightIter = null;
				if (iter != null) {
					iter.close();
				}
			}
		} finally {
			rightRowsByFrame.clear();
			currentRightRows = null;
			currentLeft = null;
			currentLeftMatched = false;
		}
	}

	@Override
	protected boolean forwardCancellation() {
		// The non-short-circuit | still calls forwardAll on both iterations, but the method always
		// returns true.
		return CooperativeCancellation.forwardAll(leftIter, rightIter) | true;
	}
}
