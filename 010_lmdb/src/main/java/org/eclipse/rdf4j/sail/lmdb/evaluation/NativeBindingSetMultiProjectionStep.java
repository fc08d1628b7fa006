/*
 * Evaluates a multi-projection: each solution from the argument step is emitted once per
 * projection, in projection order, with variables renamed to their aliases.
 * MultiProjectionIteration pulls one delegate row at a time and walks an index over the
 * projections before advancing to the next row. Per projection it remembers the last row it
 * emitted and skips a candidate equal to it, so repeats within that projection are dropped only
 * when they are consecutive. Closing releases the delegate and its execution-context lease and
 * clears all buffered state.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

@Experimental
final class NativeBindingSetMultiProjectionStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {

	private final QueryEvaluationStep arg;
	private final ProjectionSpec[] projections;

	NativeBindingSetMultiProjectionStep(QueryEvaluationStep arg, MultiProjection multiProjection) {
		this.arg = arg;
		this.projections = multiProjection.getProjections()
				.stream()
				.map(ProjectionSpec::create)
				.toArray(ProjectionSpec[]::new);
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		CloseableIteration<BindingSet> delegate = arg.evaluate(bindings);
		return new MultiProjectionIteration(delegate, bindings, projections,
				NativeExecutionContextCarrier.contextOf(delegate));
	}

	@Override
	public void explainStrategies() {
		LmdbNativeStrategyPreview.inspect(arg);
	}

	@Override
	public String nativePhysicalPlan() {
		String inner = arg instanceof LmdbNativePhysicalPlan physical
				? physical.nativePhysicalPlan()
				: arg.getClass().getSimpleName();
		return "NativeMultiProjection(projections=" + projections.length + ", arg=" + inner + ")";
	}

	/**
	 * Parallel arrays: position i maps source variable sourceNames[i] to output name
	 * targetNames[i].
	 */
	private record ProjectionSpec(
			String[] sourceNames,
			String[] targetNames) {

		private static ProjectionSpec create(ProjectionElemList projection) {
			List<ProjectionElem> elements = projection.getElements();
			String[] sourceNames = new String[elements.size()];
			String[] targetNames = new String[elements.size()];
			for (int i = 0; i < elements.size(); i++) {
				ProjectionElem element = elements.get(i);
				sourceNames[i] = element.getName();
				// Without an alias the variable keeps its own name.
				targetNames[i] = element.getProjectionAlias().orElse(element.getName());
			}
			return new ProjectionSpec(sourceNames, targetNames);
		}
	}

	/**
	 * With projections P0 and P1 and delegate rows r1 and r2, the output order is P0(r1), P1(r1),
	 * P0(r2), P1(r2). P0(r2) is skipped if it equals P0(r1).
	 */
	private static final class MultiProjectionIteration
			implements CloseableIteration<BindingSet>, CooperativeCancellation, NativeExecutionContextCarrier {

		private final CloseableIteration<BindingSet> delegate;
		private final BindingSet parentBindings;
		private final ProjectionSpec[] projections;
		/**
		 * One slot per projection index, holding the last binding set that projection emitted,
		 * used to suppress consecutive duplicates.
		 */
		private final BindingSet[] previousBindings;
		private final NativeExecutionContext executionContext;
		private final NativeExecutionContext.Lease lease;

		private BindingSet currentBindings;
		private BindingSet next;
		/**
		 * An index of -1 means no delegate row has been read yet. An index equal to
		 * projections.length means the current row is exhausted.
		 */
		private int nextProjectionIndex = -1;
		private boolean closed;

		private MultiProjectionIteration(CloseableIteration<BindingSet> delegate, BindingSet parentBindings,
				ProjectionSpec[] projections, NativeExecutionContext executionContext) {
			this.delegate = delegate;
			this.parentBindings = parentBindings;
			this.projections = projections;
			this.executionContext = executionContext;
			this.lease = NativeExecutionContextCarrier.retain(delegate);
			this.previousBindings = new BindingSet[projections.length];
		}

		@Override
		public boolean hasNext() {
			if (closed) {
				return false;
			}
			try {
				while (next == null) {
					if (nextProjectionIndex >= 0 && nextProjectionIndex < projections.length) {
						int projectionIndex = nextProjectionIndex++;
						ProjectionSpec projection = projections[projectionIndex];
						BindingSet candidate = NativeBindingSetProjectionStep.project(currentBindings, parentBindings,
								projection.sourceNames(), projection.targetNames(), false);
						// A skipped candidate leaves next null, so the loop moves on to the next
						// projection or the next delegate row.
						if (!candidate.equals(previousBindings[projectionIndex])) {
							previousBindings[projectionIndex] = candidate;
							next = candidate;
						}
						continue;
					}

					// Exhaustion closes the iteration at once, releasing the delegate without
					// waiting for an explicit close.
					if (!delegate.hasNext()) {
						close();
						return false;
					}
					currentBindings = delegate.next();
					nextProjectionIndex = 0;
				}
				return true;
			} catch (RuntimeException | Error e) {
				try {
					close();
				} catch (RuntimeException | Error cleanup) {
					if (cleanup != e) {
						e.addSuppressed(cleanup);
					}
				}
				throw e;
			}
		}

		/**
		 * The buffered row is handed out and cleared, so the following hasNext call computes a new
		 * one.
		 */
		@Override
		public BindingSet next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			BindingSet result = next;
			next = null;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Buffered rows are cleared as well, so nothing stays referenced after close and hasNext
		 * keeps returning false.
		 */
		@Override
		public void close() {
			if (!closed) {
				closed = true;
				currentBindings = null;
				next = null;
				nextProjectionIndex = -1;
				Arrays.fill(previousBindings, null);
				NativeExecutionContextCarrier.closeWithLease(delegate, lease);
			}
		}

		@Override
		public boolean requestCancellation() {
			if (!closed && delegate instanceof CooperativeCancellation cancellation) {
				return cancellation.requestCancellation();
			}
			return false;
		}

		@Override
		public NativeExecutionContext executionContext() {
			return executionContext;
		}
	}
}
