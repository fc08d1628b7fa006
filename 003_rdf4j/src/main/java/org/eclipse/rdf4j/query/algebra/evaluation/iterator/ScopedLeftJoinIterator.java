package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.impl.BindingSetSnapshots;

/**
 * A left join (or, via {@link #innerWithGraphFrames}, an inner join) that evaluates its right arms per left row, with
 * the left row's graph frames supplied to the arms under their parameter names, and looks up each arm's rows by the
 * join attributes. Right rows that are incompatible with the left row or do not satisfy the join condition are
 * skipped; for an optional join, left rows without any match are returned unchanged.
 */
public final class ScopedLeftJoinIterator extends LookAheadIteration<BindingSet> {

	private static final String[] NO_FRAME = new String[0];

	/**
	 * The maximum total weight of rows retained for replay.
	 */
	private static final int REPLAY_WEIGHT_LIMIT = 4096;

	private final CloseableIteration<BindingSet> leftIter;

	/**
	 * The bindings the left iteration was opened for; the base of every arm input.
	 */
	private final BindingSet inputBindings;

	private final Predicate<BindingSet> condition;

	private final QueryEvaluationContext context;

	private final String[] joinAttributes;

	/**
	 * The caller-provided frames an arm needs: the left row binds them via the source name, the arm reads them via
	 * the parameter name.
	 */
	private final GraphFrameMapping[] graphFrames;

	/**
	 * Right-only parameter names to remove from rows exported to the parent.
	 */
	private final String[] privateParameters;

	private final boolean optional;

	private final RightArm[] arms;

	/**
	 * The materialized eager arms, indexed by arm; slots are cleared once an arm has been consumed.
	 */
	private final List<PartialKeyHashLookup<BindingSet>> eagerLookups;

	/**
	 * Rows of streaming arms by arm and frame, bounded by a total weight; {@code null} if no arm streams. Insertion
	 * and invalidation synchronize on the cache itself.
	 */
	private final Cache<ReplayFrame, ReplayRows> replay;

	private final AtomicReference<CloseableIteration<BindingSet>> rightIter = new AtomicReference<>();

	private volatile boolean released;

	private Iterator<BindingSet> currentRightRows;

	private BindingSet currentLeft;

	/**
	 * The arm input for the current left row.
	 */
	private BindingSet currentFrameInput;

	/**
	 * The join key of the current left side, precomputed once per left row for key lookups.
	 */
	private BindingSetHashKey currentJoinKey;

	/**
	 * The next arm not yet consumed for the current left row.
	 */
	private int nextArm;

	private boolean currentLeftMatched;

	public ScopedLeftJoinIterator(QueryEvaluationStep left, QueryEvaluationStep right,
			QueryValueEvaluationStep condition, BindingSet bindings, QueryEvaluationContext context,
			String[] joinAttributes) throws QueryEvaluationException {
		this(left, right, condition, bindings, context, joinAttributes, NO_FRAME);
	}

	/**
	 * @param frameNames the caller-provided frames the right arm needs, by name.
	 */
	public ScopedLeftJoinIterator(QueryEvaluationStep left, QueryEvaluationStep right,
			QueryValueEvaluationStep condition, BindingSet bindings, QueryEvaluationContext context,
			String[] joinAttributes, String[] frameNames) throws QueryEvaluationException {
		// A null name array means no frames; each name is both source and parameter name.
		this(left, right, condition, bindings, context, joinAttributes,
				Arrays.stream(frameNames == null ? NO_FRAME : frameNames)
						.map(name -> new GraphFrameMapping(name, name))
						.toArray(GraphFrameMapping[]::new));
	}

	/**
	 * @param graphFrames the caller-provided frames an arm needs, by source name of the left row and the parameter name
	 *                    the arm reads them under.
	 */
	public static ScopedLeftJoinIterator withGraphFrames(QueryEvaluationStep left,
			QueryEvaluationStep right, QueryValueEvaluationStep condition, BindingSet bindings,
			QueryEvaluationContext context, String[] joinAttributes, GraphFrameMapping[] graphFrames) {
		return new ScopedLeftJoinIterator(left, right, condition, bindings, context, joinAttributes, graphFrames);
	}

	/**
	 * An inner-join variant of {@link #withGraphFrames}: left rows without a match on the right side are skipped
	 * instead of emitted, and no join condition applies.
	 */
	public static ScopedLeftJoinIterator innerWithGraphFrames(QueryEvaluationStep left,
			QueryEvaluationStep right, BindingSet bindings, QueryEvaluationContext context, String[] joinAttributes,
			GraphFrameMapping[] graphFrames) {
		return new ScopedLeftJoinIterator(left, right, null, bindings, context, joinAttributes, graphFrames, false);
	}

	private ScopedLeftJoinIterator(QueryEvaluationStep left, QueryEvaluationStep right,
			QueryValueEvaluationStep condition, BindingSet bindings, QueryEvaluationContext context,
			String[] joinAttributes, GraphFrameMapping[] graphFrames) {
		this(left, right, condition, bindings, context, joinAttributes, graphFrames, true);
	}

	private ScopedLeftJoinIterator(QueryEvaluationStep left, QueryEvaluationStep right,
			QueryValueEvaluationStep condition, BindingSet bindings, QueryEvaluationContext context,
			String[] joinAttributes, GraphFrameMapping[] graphFrames, boolean optional) {
		// The single arm of these constructors caches its materialized rows per frame and is
		// neither eager nor streaming.
		this(left, condition, bindings, context, joinAttributes, graphFrames, optional,
				new RightArm[] { new RightArm(right,
						Arrays.stream(graphFrames).map(GraphFrameMapping::parameterName).distinct()
								.toArray(String[]::new),
						false,
						false,
						new LinkedHashMap<>()) });
	}

	/**
	 * Creates the iterator for several parameterized right arms.
	 *
	 * @param rightArms  the right arms, consumed in order for each left row
	 * @param parameters the names supplied from the left row to the arms under the same name
	 * @param optional   whether left rows without a match are emitted
	 */
	@InternalUseOnly
	public static ScopedLeftJoinIterator withParameters(QueryEvaluationStep left,
			List<ParameterizedArm> rightArms,
			QueryValueEvaluationStep condition, BindingSet bindings, QueryEvaluationContext context,
			String[] joinAttributes, Set<String> parameters, boolean optional) {
		GraphFrameMapping[] graphFrames = parameters.stream()
				.map(name -> new GraphFrameMapping(name, name))
				.toArray(GraphFrameMapping[]::new);
		RightArm[] arms = rightArms.stream()
				.map(arm -> new RightArm(arm.step(), arm.parameters().toArray(String[]::new),
						!arm.discardable(), arm.repeatable() && arm.discardable(), null))
				.toArray(RightArm[]::new);
		return new ScopedLeftJoinIterator(left, condition, bindings, context, joinAttributes, graphFrames, optional,
				arms);
	}

	private ScopedLeftJoinIterator(QueryEvaluationStep left, QueryValueEvaluationStep condition,
			BindingSet bindings, QueryEvaluationContext context, String[] joinAttributes,
			GraphFrameMapping[] graphFrames, boolean optional, RightArm[] arms) {
		this.optional = optional;
		this.arms = arms;

		// Filled with nulls so slots can be set by arm index.
		eagerLookups = Arrays.stream(arms).anyMatch(RightArm::eager)
				? new ArrayList<>(java.util.Collections.nCopies(arms.length, null))
				: null;

		replay = Arrays.stream(arms).anyMatch(RightArm::streams)
				? CacheBuilder.newBuilder().maximumWeight(REPLAY_WEIGHT_LIMIT)
						.weigher((ReplayFrame frame, ReplayRows rows) -> rows.weight)
						.build()
				: null;
		this.joinAttributes = PartialKeyHashLookup.capKeyNames(joinAttributes);
		this.graphFrames = graphFrames;
		// Only mappings that rename a frame yield right-only names; for a mapping from g to h, h
		// is private, while an identity mapping is already bound on the left row.
		privateParameters = Arrays.stream(graphFrames)
				.filter(f -> !f.sourceName().equals(f.parameterName()))
				.map(GraphFrameMapping::parameterName)
				.distinct()
				.toArray(String[]::new);

		leftIter = left.evaluate(bindings);
		inputBindings = bindings;
		// Without a condition every compatible merged row matches.
		this.condition = condition == null ? values -> true : condition.asPredicate();
		this.context = context;
	}

	@Override
	protected BindingSet getNextElement() throws QueryEvaluationException {
		try {
			while (!released) {
				var leftRow = currentLeft;
				if (leftRow != null) {
					while (!released) {
						var rightRows = currentRightRows;
						if (rightRows != null && rightRows.hasNext()) {
							CancellationPoints.check(isCancellationRequested());
							var rightRow = rightRows.next();
							// released is volatile and may be set by a concurrent close; returning
							// null ends the iteration.
							if (released) {
								return null;
							}
							if (leftRow.isCompatible(rightRow)) {
								var merged = merge(leftRow, rightRow);
								if (condition.test(merged)) {
									currentLeftMatched = true;
									return released ? null : merged;
								}
							}
							continue;
						}
						// Arms are opened strictly in order, each only after the previous one is
						// exhausted.
						if (nextArm == arms.length) {
							break;
						}
						CancellationPoints.check(isCancellationRequested());
						currentRightRows = openArm(nextArm++);
						if (released) {
							return null;
						}
					}
					if (released) {
						return null;
					}

					// State is reset before an unmatched left row is returned, so the next call
					// reads a new left row.
					var matched = currentLeftMatched;
					currentLeft = null;
					currentLeftMatched = false;

					if (optional && !matched) {
						return leftRow;
					}
				}

				CancellationPoints.check(isCancellationRequested());
				if (!leftIter.hasNext()) {
					// Closing at the end of the left side releases the right iteration and all
					// cached rows.
					close();
					return null;
				}
				var nextLeft = leftIter.next();
				if (released) {
					return null;
				}
				currentLeft = nextLeft;
				currentLeftMatched = false;
				var frameInput = frameInput(nextLeft);
				currentFrameInput = frameInput;
				// Computed once here and reused for every arm and cached frame of this left row.
				currentJoinKey = BindingSetHashKey.create(joinAttributes, nextLeft);
				currentRightRows = null;
				nextArm = 0;

				// Eager arms are all materialized when the left row is read, before any arm is
				// opened.
				if (eagerLookups != null) {
					for (var i = 0; i < arms.length; i++) {
						if (arms[i].eager()) {
							eagerLookups.set(i, lookup(arms[i], frameInput));
							if (released) {
								return null;
							}
						}
					}
				}
			}
			return null;
		} catch (RuntimeException | Error e) {
			// Any failure closes this iteration, with close failures attached as suppressed,
			// before it is rethrown.
			ExternalValuePreparation.closeWithSuppressed(this, e);
			throw e;
		}
	}

	/**
	 * Opens the candidate rows of the given arm for the current left row: streaming arms are replayed from the cache
	 * or evaluated anew, eager arms hand out their materialized rows, other arms are looked up or materialized for the
	 * current frame.
	 */
	private Iterator<BindingSet> openArm(int idx) {
		// The fields are read into locals first because handleClose clears them.
		var frameInput = currentFrameInput;
		var joinKey = currentJoinKey;
		if (released) {
			return Collections.emptyIterator();
		}
		RightArm arm = arms[idx];
		if (arm.streams()) {
			return streamArm(idx, arm, frameInput, joinKey);
		}
		// set returns the previous slot value and clears it, so an eager arm's materialized rows
		// are handed out once and not kept after use.
		PartialKeyHashLookup<BindingSet> rows = arm.eager() ? eagerLookups.set(idx, null) : lookup(arm, frameInput);
		return released ? Collections.emptyIterator() : rows.candidates(joinKey);
	}

	private Iterator<BindingSet> streamArm(int idx, RightArm arm, BindingSet frameInput,
			BindingSetHashKey joinKey) {
		// Replay is keyed by arm index and the arm's parameter values in the frame input, so left
		// rows with equal parameter values share the cached rows.
		var frame = new ReplayFrame(idx, BindingSetHashKey.create(arm.parameters(), frameInput));
		var cached = replay.getIfPresent(frame);
		if (cached != null) {
			return cached.candidates(joinKey);
		}
		var source = openRight(arm.step(), frameInput);
		if (source == null) {
			return Collections.emptyIterator();
		}
		// rows are recorded for replay until the weight limit is exceeded; streaming goes on regardless
		return new Iterator<>() {
			private List<BindingSet> rows = new ArrayList<>();
			// The starting weight charges the frame key, one unit plus one per parameter, so an
			// arm with 2 parameters starts at 3 and a 4-binding row then costs 5.
			private int weight = 1 + arm.parameters().length;
			private boolean exhausted;

			@Override
			public boolean hasNext() {
				if (released || exhausted) {
					return false;
				}
				CancellationPoints.check(isCancellationRequested());
				if (source.hasNext()) {
					return !released;
				}
				exhausted = true;
				closeRight(source);
				// Only a fully read arm whose recording was never dropped is cached; rows is null
				// once the limit was hit.
				if (rows != null && weight <= REPLAY_WEIGHT_LIMIT) {
					synchronized (replay) {
						// The put is made under the cache's lock and only while not released, and
						// handleClose invalidates under the same lock, so no entry survives close.
						// A cancelled run is not cached because its rows may be incomplete.
						if (!released && !isCancellationRequested()) {
							replay.put(frame, new ReplayRows(rows, weight));
						}
					}
				}
				rows = null;
				return false;
			}

			@Override
			public BindingSet next() {
				// Rows are exported before they are recorded, so replayed rows already lack the
				// right-only parameters.
				var row = export(source.next());
				if (rows != null) {
					var cost = 1L + row.getBindingNames().size();
					// Written as a subtraction so the sum cannot overflow; weight never exceeds
					// the limit, so the right side is never negative. Once a row does not fit,
					// recording stops for this frame but rows keep streaming.
					if (cost > REPLAY_WEIGHT_LIMIT - weight) {
						rows = null;
					} else {
						weight += (int) cost;
						rows.add(snapshot(row));
					}
				}
				return row;
			}
		};
	}

	/**
	 * An independent copy of a row retained for replay, keeping its graph frame bindings.
	 */
	private static BindingSet snapshot(BindingSet row) {
		// Rows with graph frames are copied by hand so the frames are carried over to the copy.
		var frames = GraphFrameBindings.from(row);
		if (frames == GraphFrameBindings.EMPTY) {
			return BindingSetSnapshots.copyOf(row);
		}
		var copy = new QueryBindingSet(row.size());
		for (var name : row.getBindingNames()) {
			if (row.hasBinding(name)) {
				copy.setBinding(name, row.getValue(name));
			}
		}
		copy.setGraphFrameBindings(frames);
		return copy;
	}

	private PartialKeyHashLookup<BindingSet> lookup(RightArm arm, BindingSet frameInput) {
		if (arm.rowsByFrame() == null) {
			return materializeRight(arm.step(), frameInput);
		}
		var frame = BindingSetHashKey.create(arm.parameters(), frameInput);
		var rows = arm.rowsByFrame().get(frame);
		if (rows == null) {
			// A result read while releasing may be partial, so it is cached only if still not
			// released.
			rows = materializeRight(arm.step(), frameInput);
			synchronized (arm.rowsByFrame()) {
				if (!released) {
					arm.rowsByFrame().put(frame, rows);
				}
			}
		}
		return rows;
	}

	private PartialKeyHashLookup<BindingSet> materializeRight(QueryEvaluationStep step, BindingSet frameInput) {
		var rowsByKey = new LinkedHashMap<BindingSetHashKey, List<BindingSet>>();
		var iter = openRight(step, frameInput);
		if (iter != null) {
			// the whole arm is read before any of its rows is joined
			while (!released) {
				CancellationPoints.check(isCancellationRequested());
				if (!iter.hasNext()) {
					break;
				}
				var row = export(iter.next());
				rowsByKey.computeIfAbsent(BindingSetHashKey.create(joinAttributes, row), k -> new ArrayList<>())
						.add(row);
			}
			closeRight(iter);
		}

		return new PartialKeyHashLookup<>(rowsByKey);
	}

	/**
	 * Evaluates a right side and registers it for closing and cancellation; returns {@code null} if the iterator has
	 * been released.
	 */
	private CloseableIteration<BindingSet> openRight(QueryEvaluationStep step, BindingSet frameInput) {
		if (released) {
			return null;
		}
		var iteration = step.evaluate(frameInput);
		// Only the latest right iteration is registered; closeRight and handleClose both take it
		// through this reference.
		rightIter.set(iteration);
		if (released) {
			closeRight(iteration);
			return null;
		}
		// catches a cancellation requested before the side was registered
		CancellationPoints.check(isCancellationRequested());
		return iteration;
	}

	/**
	 * Deregisters and closes the iteration unless it is no longer registered, so it is never closed twice.
	 */
	private void closeRight(CloseableIteration<BindingSet> iteration) {
		// handleClose takes the reference with getAndSet, so exactly one of the two closes the
		// iteration.
		if (rightIter.compareAndSet(iteration, null)) {
			iteration.close();
		}
	}

	/**
	 * Removes right-only parameters from a row of a right arm.
	 */
	private BindingSet export(BindingSet row) {
		MutableBindingSet result = null;
		for (var parameter : privateParameters) {
			if (row.hasBinding(parameter)) {
				if (result == null) {
					// A copy is made only when the row carries a right-only parameter; otherwise
					// the row itself is returned.
					result = context.createBindingSet(row);
				}
				result.removeBinding(parameter);
			}
		}
		return result == null ? row : result;
	}

	/**
	 * The arm input: the input bindings with the left row's values supplied as frames under their parameter names,
	 * unless the input bindings already supply them. Unsupplied input bindings under right-only parameter names are
	 * removed.
	 */
	private BindingSet frameInput(BindingSet leftRow) {
		MutableBindingSet arm = null;
		for (var parameter : privateParameters) {
			// Caller bindings under a right-only name that are not supplied as frames are removed,
			// so the arm never reads them as its parameter.
			if (inputBindings.hasBinding(parameter)
					&& !GraphFrameBindings.isSupplied(inputBindings, parameter)) {
				if (arm == null) {
					arm = GraphFrameBindings.preserve(inputBindings, context.createBindingSet(inputBindings));
				}
				arm.removeBinding(parameter);
			}
		}
		for (var frame : graphFrames) {
			// A frame already supplied by the input bindings wins over the left row; an unbound
			// source value supplies nothing.
			if (!GraphFrameBindings.isSupplied(inputBindings, frame.parameterName())) {
				var value = leftRow.getValue(frame.sourceName());
				if (value != null) {
					if (arm == null) {
						arm = GraphFrameBindings.preserve(inputBindings, context.createBindingSet(inputBindings));
					}
					// supply returns the binding set to use, so the result is reassigned.
					arm = GraphFrameBindings.supply(arm, frame.parameterName(), value);
				}
			}
		}

		return arm == null ? inputBindings : arm;
	}

	private BindingSet merge(BindingSet leftRow, BindingSet rightRow) {
		var merged = HashJoinIteration.merge(context.createBindingSet(leftRow), rightRow);
		return GraphFrameBindings.preserveClearedSiblingInputs(rightRow, merged);
	}

	@Override
	protected void handleClose() throws QueryEvaluationException {
		released = true;
		// The registered right iteration is closed after the left one even if that close fails; a
		// null resource is skipped.
		try (var iter = rightIter.getAndSet(null)) {
			leftIter.close();
		} finally {
			for (RightArm arm : arms) {
				if (arm.rowsByFrame() != null) {
					synchronized (arm.rowsByFrame()) {
						arm.rowsByFrame().clear();
					}
				}
			}
			if (eagerLookups != null) {
				java.util.Collections.fill(eagerLookups, null);
			}
			if (replay != null) {
				synchronized (replay) {
					replay.invalidateAll();
				}
			}
			currentRightRows = null;
			currentLeft = null;
			currentFrameInput = null;
			currentJoinKey = null;
			currentLeftMatched = false;
		}
	}

	@Override
	protected boolean forwardCancellation() {
		CooperativeCancellation.forwardAll(leftIter, rightIter.get());
		return true;
	}

	/**
	 * A caller-provided frame an arm needs.
	 *
	 * @param sourceName    the name the frame carries on the left row
	 * @param parameterName the name the arm reads the frame under after it has been supplied
	 */
	public record GraphFrameMapping(String sourceName, String parameterName) {

		/**
		 * The mappings by which the caller-provided frames of the first subquery's projections are forwarded to their
		 * arms, in projection order, deduplicated.
		 */
		public static GraphFrameMapping[] forSubqueries(TupleExpr expression,
				Set<String> callerNames) {
			return forSubqueries(expression, () -> callerNames);
		}

		/**
		 * As {@link #forSubqueries(TupleExpr, Set)}, but the caller names are the binding names of the carrier, taken
		 * only when needed.
		 */
		public static GraphFrameMapping[] forSubqueries(TupleExpr expression,
				TupleExpr carrier) {
			return forSubqueries(expression, carrier::getBindingNames);
		}

		private static GraphFrameMapping[] forSubqueries(TupleExpr expression,
				Supplier<Set<String>> names) {
			var result = new LinkedHashSet<GraphFrameMapping>();
			// computed only once a projection needs them
			Set<String> callerNames = null;
			for (var projection : QueryEvaluationUtility.firstSubqueryProjections(expression)) {
				var context = projection.getProjectionContext();
				var frameName = projection.getInheritedGraphParameter();
				// Only projection contexts that are unbound variables with an inherited graph
				// parameter are forwarded, and only if the caller binds the context name.
				if (context != null && !context.hasValue() && frameName != null) {
					if (callerNames == null) {
						callerNames = names.get();
					}
					if (callerNames.contains(context.getName())) {
						result.add(new GraphFrameMapping(context.getName(), frameName));
					}
				}
			}
			return result.toArray(GraphFrameMapping[]::new);
		}
	}

	/**
	 * A right arm with its parameter names: arms that are not discardable are materialized as soon as a left row is
	 * read, discardable and repeatable arms are streamed and retained for replay, other discardable arms are
	 * materialized when opened.
	 */
	@InternalUseOnly
	public record ParameterizedArm(QueryEvaluationStep step, Set<String> parameters, boolean repeatable,
			boolean discardable) {
	}

	/**
	 * A right arm with its parameter names and materialization behavior: eager arms are materialized as soon as a left
	 * row is read, streaming arms are evaluated per left row and retained for replay where possible, other arms are
	 * materialized when opened, cached by frame if {@code rowsByFrame} is present.
	 */
	private record RightArm(QueryEvaluationStep step, String[] parameters, boolean eager, boolean streams,
			Map<BindingSetHashKey, PartialKeyHashLookup<BindingSet>> rowsByFrame) {
	}

	private final class ReplayRows {

		private List<BindingSet> rows;

		private PartialKeyHashLookup<ReplayRow> lookup;

		private final int weight;

		private ReplayRows(List<BindingSet> rows, int weight) {
			this.rows = rows;
			this.weight = weight;
		}

		private Iterator<BindingSet> candidates(BindingSetHashKey key) {
			// The key index is built on the first replay only; the row list is then dropped, since
			// the index holds every row.
			if (lookup == null) {
				var rowsByKey = new LinkedHashMap<BindingSetHashKey, List<ReplayRow>>();
				for (var index = 0; index < rows.size(); index++) {
					var bindings = rows.get(index);
					rowsByKey.computeIfAbsent(BindingSetHashKey.create(joinAttributes, bindings),
							k -> new ArrayList<>()).add(new ReplayRow(index, bindings));
				}
				lookup = new PartialKeyHashLookup<>(rowsByKey);
				rows = null;
			}
			// Candidates come back in their original streamed order, by ordinal, even when several
			// key groups match.
			return Iterators.transform(lookup.candidates(key,
					Comparator.comparingInt(ReplayRow::ordinal)), ReplayRow::bindings);
		}
	}

	private record ReplayFrame(int arm, BindingSetHashKey key) {
	}

	private record ReplayRow(int ordinal, BindingSet bindings) {
	}
}
