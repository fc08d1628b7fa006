/*
 * Compiles the row-level wrappers above a query root (Slice, Order, Distinct, Reduced) into a
 * chain of native evaluation steps stacked over a driver step from the aggregate planner.
 * tryCompile strips the wrappers from the outside in and compiles their ORDER BY keys first. It
 * then asks the planner for an aggregate, a multi-projection or a row root, and wraps that root
 * from the inside out, so each step evaluates its argument and wraps the iteration it gets back.
 * An ORDER BY directly beneath a bounded Slice becomes a heap-based top-K; any other ORDER BY
 * becomes a full sort. Each iteration takes a lease on its delegate's execution context, and on
 * close it closes the delegate and then the lease.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.DelayedIteration;
import org.eclipse.rdf4j.common.transaction.QueryEvaluationMode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.OrderByHint;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ValueComparator;

/**
 * Compiles root tuple wrappers above proven native work into one explicit pipeline.
 *
 */
@Experimental
final class NativeRootPipeline {

	/**
	 * System property controlling the root pipeline. Set to {@code "false"} to force the recursive fallback path.
	 */
	static final String ENABLED_FLAG = "rdf4j.lmdb.rootPipeline.enabled";

	/** Upper bound on offset plus limit for which ORDER BY + Slice is compiled into a bounded top-K. */
	static final long MAX_TOP_K_ROWS = 1048576L;

	private NativeRootPipeline() {
	}

	/**
	 * Returns {@code true} when the root pipeline is used by default.
	 *
	 */
	static boolean enabled() {
		// The pipeline is on when the property is absent or holds any value other than "false" in
		// any letter case.
		return !"false".equalsIgnoreCase(System.getProperty(ENABLED_FLAG));
	}

	static QueryEvaluationStep tryCompile(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source) {
		// Callers without an explicit scope get root-evaluation scoping turned on.
		return tryCompile(expr, context, strategy, source, true);
	}

	static QueryEvaluationStep tryCompile(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source, boolean rootEvaluationScoped) {
		TupleExpr node = expr;
		// A QueryRoot is unwrapped so that the wrappers under it are seen.
		if (node instanceof QueryRoot) {
			node = ((QueryRoot) node).getArg();
		}
		// Collect the consecutive row-level wrappers sitting directly above the root and
		// remember the innermost node they wrap.
		List<TupleExpr> wrappers = new ArrayList<>();
		// The list runs outermost first: Slice(Order(Distinct(X))) gives [Slice, Order, Distinct],
		// and node ends at X.
		while (node instanceof Slice || node instanceof Order || node instanceof Distinct
				|| node instanceof Reduced) {
			wrappers.add(node);
			node = ((UnaryTupleOperator) node).getArg();
		}
		// Only worthwhile when there is something above the root to pipeline.
		if (wrappers.isEmpty()) {
			return null;
		}
		// Pre-compile any ORDER BY expressions before building the root pipeline, so that an
		// unsupported key aborts the whole compilation rather than mid-way.
		Map<Order, OrderKey[]> compiledOrderKeys = new IdentityHashMap<>();
		for (TupleExpr wrapper : wrappers) {
			if (wrapper instanceof Order) {
				Order order = (Order) wrapper;
				OrderKey[] keys = compileOrderKeys(order, strategy, context);
				if (keys == null) {
					return null;
				}
				compiledOrderKeys.put(order, keys);
			}
		}
		LmdbNativeAggregatePlanner planner = new LmdbNativeAggregatePlanner(context, strategy, source);
		// The scoping flag must be set before any compile call, because the planner reads it while
		// compiling.
		planner.rootEvaluationScoped = rootEvaluationScoped;
		QueryEvaluationStep step = planner.compileAggregateRoot(node);
		if (step == null) {
			step = planner.compileMultiProjectionRoot(node);
		}
		// Row roots are offered only after the aggregate attempts declined.
		if (step == null) {
			step = planner.compileRowRoot(node);
		}
		// Decline when no driver was compiled or when more than 60 slots are needed.
		if (step == null || planner.slotNames.size() > 60) {
			return null;
		}
		QueryEvaluationStep root = step;
		StringBuilder stages = new StringBuilder();
		boolean strict = strategy.getQueryEvaluationMode() == QueryEvaluationMode.STRICT;
		boolean topK = false;
		// Walks the list from innermost to outermost so each new step wraps the one built before
		// it. For [Slice, Order, Distinct], Distinct wraps the root first, and then Order plus
		// Slice fuse into one top-K.
		for (int i = wrappers.size() - 1; i >= 0; i--) {
			TupleExpr wrapper = wrappers.get(i);
			final String description;
			if (wrapper instanceof Slice) {
				Slice slice = (Slice) wrapper;
				step = new NativeSliceStep(step, slice.getOffset(), slice.getLimit());
				description = "Slice(offset=" + slice.getOffset() + ", limit=" + slice.getLimit() + ")";
			} else if (wrapper instanceof Order && i > 0 && wrappers.get(i - 1) instanceof Slice
					&& boundedTopK((Slice) wrappers.get(i - 1))) {
				// The Slice just outside this Order supplies the bounds. The i-- below skips that
				// Slice, because the top-K already applies its offset and limit.
				Slice slice = (Slice) wrappers.get(i - 1);
				// Offset 10 with limit 5 retains 15 rows in the heap, of which positions 10 to 14
				// are emitted.
				long retained = Math.max(0L, slice.getOffset()) + slice.getLimit();
				step = new NativeTopKStep(step, compiledOrderKeys.get(wrapper), strict,
						strategy.getQueryExecutionPolicy(), Math.max(0L, slice.getOffset()), slice.getLimit(),
						retained);
				description = "TopK(offset=" + Math.max(0L, slice.getOffset()) + ", limit=" + slice.getLimit()
						+ ", keys=" + ((Order) wrapper).getElements().size() + ")";
				topK = true;
				i--;
			} else if (wrapper instanceof Order) {
				Order order = (Order) wrapper;
				step = new NativeOrderStep(step, compiledOrderKeys.get(order), strict,
						strategy.getQueryExecutionPolicy());
				description = "Order(keys=" + order.getElements().size() + ")";
			} else if (wrapper instanceof Distinct) {
				step = new NativeDistinctStep(step);
				description = "Distinct";
			} else {
				// Reduced is served by full duplicate elimination, as for Distinct.
				step = new NativeDistinctStep(step);
				description = "Reduced";
			}
			// Prepending keeps the text outermost first, for example "Slice(offset=0, limit=5) ->
			// Distinct".
			if (stages.length() > 0) {
				stages.insert(0, " -> ");
			}
			stages.insert(0, description);
		}
		// Counts each compiled pipeline, and separately each one that holds a top-K stage.
		LmdbNativeAggregateCompiler.PIPELINE_ROOTS.incrementAndGet();
		if (topK) {
			LmdbNativeAggregateCompiler.TOP_K_ROOTS.incrementAndGet();
		}
		// Uses the compiled root's own plan text when it provides one, otherwise its class name.
		String innerPlan = root instanceof LmdbNativePhysicalPlan
				? ((LmdbNativePhysicalPlan) root).nativePhysicalPlan()
				: root.getClass().getSimpleName();
		// The returned step evaluates the outermost stage. Its plan text combines the stage list
		// with the driver's plan.
		return new PipelineStep(step,
				"RootPipeline(stages=[" + stages + "], plan=" + innerPlan + ")");
	}

	/**
	 * A negative limit means no limit, so the slice is not bounded. The test is written as limit
	 * <= MAX - offset so that offset + limit cannot overflow. Offset 1000 with limit 10 passes; an
	 * offset above MAX_TOP_K_ROWS makes the right side negative and fails.
	 */
	private static boolean boundedTopK(Slice slice) {
		long limit = slice.getLimit();
		long offset = Math.max(0L, slice.getOffset());
		return limit >= 0 && limit <= MAX_TOP_K_ROWS - offset;
	}

	/**
	 * Compiles an ORDER BY above a supported native source without folding it into an aggregate row pipeline.
	 */
	static QueryEvaluationStep order(QueryEvaluationStep arg, Order order,
			LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		// Returns null when the keys do not compile, letting the caller choose another plan.
		OrderKey[] keys = compileOrderKeys(order, strategy, context);
		return keys == null ? null : new NativeOrderStep(arg, keys,
				strategy.getQueryEvaluationMode() == QueryEvaluationMode.STRICT, strategy.getQueryExecutionPolicy());
	}

	private static OrderKey[] compileOrderKeys(Order order, LmdbNativeEvaluationStrategy strategy,
			QueryEvaluationContext context) {
		// Keys keep the order of the ORDER BY elements, and an earlier key takes priority when
		// comparing.
		OrderKey[] keys = new OrderKey[order.getElements().size()];
		for (int i = 0; i < keys.length; i++) {
			OrderElem element = order.getElements().get(i);
			// A function call that resolves to an OrderByHint function fails the query with that
			// function's message. An unresolved function yields null and falls through to normal
			// compilation.
			if (element.getExpr() instanceof FunctionCall) {
				Function function = QueryEvaluationUtility.resolveFunction(
						(FunctionCall) element.getExpr()).orElse(null);
				if (function instanceof OrderByHint) {
					throw new QueryEvaluationException(
							((OrderByHint) function).getUnsupportedOrderByMessage());
				}
			}
			NativeBindingSetValueEvaluator evaluator = NativeBindingSetValueCompiler
					.compile(element.getExpr(), strategy, context);
			keys[i] = new OrderKey(evaluator, element.isAscending());
		}
		return keys;
	}

	/** The compiled pipeline; delegates evaluation to the staged steps built over the compiled root. */
	static final class PipelineStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {
		private final QueryEvaluationStep staged;
		private final String physicalPlan;

		private PipelineStep(QueryEvaluationStep staged, String physicalPlan) {
			this.staged = staged;
			this.physicalPlan = physicalPlan;
		}

		/**
		 * Each evaluation builds a fresh iteration chain from the outermost stage down to the
		 * driver.
		 */
		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			return staged.evaluate(bindings);
		}

		@Override
		public void explainStrategies() {
			// Reports the strategies of the whole staged chain, starting at its outermost stage.
			LmdbNativeStrategyPreview.inspect(staged);
		}

		@Override
		public String nativePhysicalPlan() {
			return physicalPlan;
		}
	}

	/**
	 * Emits one window of the ordered input by keeping only the best offset + limit rows seen so
	 * far, instead of sorting everything.
	 */
	private static final class NativeTopKStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {
		private final QueryEvaluationStep arg;
		private final OrderKey[] keys;
		private final boolean strict;
		private final QueryExecutionPolicy policy;
		private final long offset;
		private final long limit;
		private final long retained;

		private NativeTopKStep(QueryEvaluationStep arg, OrderKey[] keys, boolean strict,
				QueryExecutionPolicy policy, long offset, long limit, long retained) {
			this.arg = arg;
			this.keys = keys;
			this.strict = strict;
			this.policy = policy;
			this.offset = offset;
			this.limit = limit;
			this.retained = retained;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			// Logs the chosen ORDER BY strategy on every evaluation.
			LmdbNativeDispatchLoop.logDirect(null, "ORDER BY dispatch", "orderedTopK",
					"Bounded top-K over the staged input");
			CloseableIteration<BindingSet> delegate = arg.evaluate(bindings);
			// The delegate's execution context is passed on so that key evaluation runs in the
			// same context.
			return new TopKIteration(delegate, keys, strict,
					NativeExecutionContextCarrier.contextOf(delegate), policy,
					offset, limit, retained);
		}

		@Override
		public void explainStrategies() {
			LmdbNativeStrategyPreview.direct("ORDER BY dispatch", "orderedTopK",
					"Bounded top-K over the staged input", null);
			LmdbNativeStrategyPreview.inspect(arg);
		}

		@Override
		public String nativePhysicalPlan() {
			return "NativeTopK(offset=" + offset + ", limit=" + limit + ", keys=" + keys.length + ")";
		}
	}

	/**
	 * Holds one input row with its key values computed once, so that heap comparisons do not
	 * re-evaluate expressions.
	 */
	private static final class TopKEntry {
		final BindingSet row;
		final Value[] values;
		final long[] integers;
		final long integerMask;
		/**
		 * Arrival order of the row, used as the last tie-break so that equal keys keep input
		 * order.
		 */
		final long sequence;

		TopKEntry(BindingSet row, Value[] values, long sequence) {
			this.row = row;
			this.values = values;
			this.sequence = sequence;
			long[] integers = null;
			long mask = 0L;
			// Only the first 64 keys can use the integer fast path, because the mask is a single
			// 64-bit long.
			for (int i = 0; i < values.length && i < 64; i++) {
				if (values[i] instanceof Literal && ((Literal) values[i]).getCoreDatatype()
						== CoreDatatype.XSD.INTEGER) {
					String label = ((Literal) values[i]).getLabel();
					// A label of at most 18 characters always fits in a long, so parsing cannot
					// overflow. Longer labels stay on the value comparator path.
					if (label.length() <= 18) {
						try {
							long parsed = Long.parseLong(label);
							if (integers == null) {
								// The array is allocated only once some key turns out to be an
								// integer; otherwise it stays null.
								integers = new long[values.length];
							}
							integers[i] = parsed;
							// Bit i set means key i was parsed into integers[i].
							mask |= 1L << i;
						} catch (NumberFormatException ignored) {
							// Not a parseable integer; the value comparator handles this key.
						}
					}
				}
			}
			this.integers = integers;
			this.integerMask = mask;
		}
	}

	/**
	 * Reads its whole source on first access (DelayedIteration calls createIteration), keeps the
	 * top rows in a bounded heap and then emits the requested window.
	 */
	private static final class TopKIteration extends DelayedIteration<BindingSet>
			implements CooperativeCancellation, NativeExecutionContextCarrier {
		private CloseableIteration<BindingSet> source;
		private final OrderKey[] keys;
		private final ValueComparator comparator;
		private final NativeExecutionContext executionContext;
		private final NativeExecutionContext.Lease lease;
		private final long offset;
		private final long limit;
		private final int retained;
		private volatile boolean cancellationRequested;

		private TopKIteration(CloseableIteration<BindingSet> source, OrderKey[] keys,
				boolean strict, NativeExecutionContext executionContext, QueryExecutionPolicy policy,
				long offset, long limit, long retained) {
			this.source = source;
			this.keys = keys;
			this.comparator = new ValueComparator(policy);
			this.comparator.setStrict(strict);
			this.executionContext = executionContext;
			this.lease = NativeExecutionContextCarrier.retain(source);
			this.offset = offset;
			this.limit = limit;
			// tryCompile only builds a top-K when offset + limit is at most MAX_TOP_K_ROWS, so the
			// value fits in an int here.
			this.retained = Math.toIntExact(retained);
		}

		@Override
		protected CloseableIteration<? extends BindingSet> createIteration() {
			try {
				// Nothing can be emitted, so the source is never read; the finally block still
				// releases it.
				if (retained == 0 || limit == 0) {
					return new CloseableIteratorIteration<>(List.<BindingSet>of().iterator());
				}
				Comparator<TopKEntry> order = this::compare;
				// The reversed order makes this a max-heap, so peek returns the worst retained
				// row. The initial capacity is capped so that a large window does not reserve its
				// full size up front.
				PriorityQueue<TopKEntry> heap = new PriorityQueue<>(
						Math.min(retained, 65536) + 1, order.reversed());
				long sequence = 0L;
				while (!cancellationRequested && source.hasNext()) {
					BindingSet row = source.next();
					Value[] values = keyValues(row);
					TopKEntry entry = new TopKEntry(row, values, sequence++);
					// With retained 3 and keys 5, 2, 8 the heap holds {8, 5, 2}. A new 4 beats 8,
					// so 8 is evicted, leaving {5, 4, 2}. A later row with equal keys has a higher
					// sequence and never evicts, so earlier rows win ties.
					if (heap.size() < retained) {
						heap.add(entry);
					} else if (compare(entry, heap.peek()) < 0) {
						heap.poll();
						heap.add(entry);
					}
				}
				// A cancelled read returns no rows at all, even if some were collected.
				if (cancellationRequested) {
					return new CloseableIteratorIteration<>(List.<BindingSet>of().iterator());
				}
				// Sorts the survivors best first and skips the offset. With 15 rows and offset 10,
				// rows 10 to 14 are emitted; with 7 rows and offset 10, nothing is emitted.
				List<TopKEntry> ordered = new ArrayList<>(heap);
				ordered.sort(order);
				List<BindingSet> rows = new ArrayList<>((int) Math.min(ordered.size(),
						Math.max(0L, ordered.size() - offset)));
				for (int i = (int) Math.min(ordered.size(), offset); i < ordered.size(); i++) {
					rows.add(ordered.get(i).row);
				}
				return new CloseableIteratorIteration<>(rows.iterator());
			} finally {
				// Release the source first, then the lease, even if closing the source fails.
				try {
					releaseSource();
				} finally {
					releaseLease();
				}
			}
		}

		private Value[] keyValues(BindingSet row) {
			Value[] values = new Value[keys.length];
			for (int i = 0; i < keys.length; i++) {
				values[i] = keys[i].value(row, executionContext);
			}
			return values;
		}

		/**
		 * Returning 0 once cancelled lets a heap operation or sort already in progress finish
		 * quickly. The integer path applies only when both entries parsed that key. Descending
		 * keys flip the sign, but the sequence tie-break is never flipped.
		 */
		private int compare(TopKEntry left, TopKEntry right) {
			if (cancellationRequested) {
				return 0;
			}
			for (int i = 0; i < keys.length; i++) {
				long bit = 1L << i;
				int comparison = i < 64 && (left.integerMask & right.integerMask & bit) != 0L
						? Long.compare(left.integers[i], right.integers[i])
						: comparator.compare(left.values[i], right.values[i]);
				if (comparison != 0) {
					return keys[i].ascending() ? comparison : -comparison;
				}
			}
			return Long.compare(left.sequence, right.sequence);
		}

		@Override
		protected void handleClose() {
			cancellationRequested = true;
			try {
				// Runs the delayed-iteration terminal close before releasing the source.
				super.handleClose();
			} finally {
				try {
					releaseSource();
				} finally {
					releaseLease();
				}
			}
		}

		@Override
		public boolean requestCancellation() {
			if (isClosed()) {
				return false;
			}
			cancellationRequested = true;
			CloseableIteration<BindingSet> current = source;
			return current instanceof CooperativeCancellation
					&& ((CooperativeCancellation) current).requestCancellation();
		}

		@Override
		public NativeExecutionContext executionContext() {
			return executionContext;
		}

		/**
		 * Clearing the field before closing makes a second call a no-op, since both
		 * createIteration and handleClose call this.
		 */
		private void releaseSource() {
			CloseableIteration<BindingSet> current = source;
			source = null;
			if (current != null) {
				current.close();
			}
		}

		private void releaseLease() {
			if (lease != null) {
				lease.close();
			}
		}
	}

	private static final class NativeSliceStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {
		private final QueryEvaluationStep arg;
		private final long offset;
		private final long limit;

		private NativeSliceStep(QueryEvaluationStep arg, long offset, long limit) {
			this.arg = arg;
			// A negative offset is treated as zero.
			this.offset = Math.max(0L, offset);
			this.limit = limit;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			CloseableIteration<BindingSet> delegate = arg.evaluate(bindings);
			return new SliceIteration(delegate, offset, limit,
					NativeExecutionContextCarrier.contextOf(delegate));
		}

		@Override
		public void explainStrategies() {
			LmdbNativeStrategyPreview.inspect(arg);
		}

		@Override
		public String nativePhysicalPlan() {
			return "NativeSlice(offset=" + offset + ", limit=" + limit + ")";
		}
	}

	/**
	 * Applies OFFSET and LIMIT lazily as the consumer pulls rows, closing its delegate as soon as
	 * the window is used up.
	 */
	private static final class SliceIteration
			implements CloseableIteration<BindingSet>, CooperativeCancellation, NativeExecutionContextCarrier {
		private final CloseableIteration<BindingSet> delegate;
		private long offsetRemaining;
		private long limitRemaining;
		private boolean offsetApplied;
		private boolean closed;
		private final NativeExecutionContext executionContext;
		private final NativeExecutionContext.Lease lease;

		private SliceIteration(CloseableIteration<BindingSet> delegate, long offset, long limit,
				NativeExecutionContext executionContext) {
			this.delegate = delegate;
			this.offsetRemaining = offset;
			// A negative limit means unlimited and is stored as Long.MAX_VALUE.
			this.limitRemaining = limit < 0 ? Long.MAX_VALUE : limit;
			this.executionContext = executionContext;
			this.lease = NativeExecutionContextCarrier.retain(delegate);
		}

		@Override
		public boolean hasNext() {
			if (closed) {
				return false;
			}
			// Once the limit is used up, the delegate is closed at once rather than waiting for
			// the consumer to close.
			if (limitRemaining == 0) {
				close();
				return false;
			}
			try {
				// The offset rows are read and dropped once, on the first hasNext call. If the
				// input is shorter than the offset, the delegate check below reports exhaustion.
				if (!offsetApplied) {
					while (offsetRemaining > 0 && delegate.hasNext()) {
						delegate.next();
						offsetRemaining -= 1;
					}
					offsetApplied = true;
				}
				// An exhausted delegate closes this iteration, releasing the delegate and the
				// lease.
				boolean result = delegate.hasNext();
				if (!result) {
					close();
				}
				return result;
			} catch (RuntimeException | Error e) {
				// On failure the iteration closes and the original error is rethrown, with any
				// close failure attached as suppressed.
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

		@Override
		public BindingSet next() {
			// Going through hasNext ensures the offset is applied and the limit and closed checks
			// run before a row is taken.
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			try {
				// An unlimited slice keeps its remaining count at Long.MAX_VALUE.
				if (limitRemaining != Long.MAX_VALUE) {
					limitRemaining -= 1;
				}
				return delegate.next();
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

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				// Closes the delegate together with the execution-context lease taken at
				// construction.
				NativeExecutionContextCarrier.closeWithLease(delegate, lease);
			}
		}

		@Override
		public boolean requestCancellation() {
			// A closed slice, or a delegate that cannot cooperate, reports that cancellation was
			// not accepted.
			return !closed && delegate instanceof CooperativeCancellation
					&& ((CooperativeCancellation) delegate).requestCancellation();
		}

		@Override
		public NativeExecutionContext executionContext() {
			return executionContext;
		}
	}

	private static final class NativeDistinctStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {
		private final QueryEvaluationStep arg;

		private NativeDistinctStep(QueryEvaluationStep arg) {
			this.arg = arg;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			CloseableIteration<BindingSet> delegate = arg.evaluate(bindings);
			return new DistinctIteration(delegate, NativeExecutionContextCarrier.contextOf(delegate));
		}

		@Override
		public void explainStrategies() {
			LmdbNativeStrategyPreview.inspect(arg);
		}

		@Override
		public String nativePhysicalPlan() {
			return "NativeDistinct";
		}
	}

	/**
	 * Removes duplicate rows by remembering every row already emitted and reading ahead to the
	 * next row not yet seen. Rows are compared with BindingSet equals and hashCode.
	 */
	private static final class DistinctIteration
			implements CloseableIteration<BindingSet>, CooperativeCancellation, NativeExecutionContextCarrier {
		private final CloseableIteration<BindingSet> delegate;
		/**
		 * Grows with the number of distinct rows, and is cleared only on close.
		 */
		private final Set<BindingSet> seen = new HashSet<>();
		private final NativeExecutionContext executionContext;
		private final NativeExecutionContext.Lease lease;
		private BindingSet next;
		private boolean closed;

		private DistinctIteration(CloseableIteration<BindingSet> delegate,
				NativeExecutionContext executionContext) {
			this.delegate = delegate;
			this.executionContext = executionContext;
			this.lease = NativeExecutionContextCarrier.retain(delegate);
		}

		@Override
		public boolean hasNext() {
			if (closed) {
				return false;
			}
			try {
				// Pulls rows until one is added to the seen set for the first time or the delegate
				// runs dry.
				while (next == null && delegate.hasNext()) {
					BindingSet candidate = delegate.next();
					if (seen.add(candidate)) {
						next = candidate;
					}
				}
				// Exhaustion closes the iteration at once, releasing the delegate and the lease.
				if (next == null) {
					close();
				}
				return next != null;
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

		@Override
		public BindingSet next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// Hands out the buffered row and clears the buffer so that the next hasNext reads
			// ahead again.
			BindingSet result = next;
			next = null;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				next = null;
				// Clearing the set frees the remembered rows as soon as the iteration closes.
				seen.clear();
				NativeExecutionContextCarrier.closeWithLease(delegate, lease);
			}
		}

		@Override
		public boolean requestCancellation() {
			return !closed && delegate instanceof CooperativeCancellation
					&& ((CooperativeCancellation) delegate).requestCancellation();
		}

		@Override
		public NativeExecutionContext executionContext() {
			return executionContext;
		}
	}

	/**
	 * Sorts its whole input by the compiled keys before returning the first row; used when no
	 * bounded Slice sits directly above the ORDER BY.
	 */
	private static final class NativeOrderStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {
		private final QueryEvaluationStep arg;
		private final OrderKey[] keys;
		private final boolean strict;
		private final QueryExecutionPolicy policy;

		private NativeOrderStep(QueryEvaluationStep arg, OrderKey[] keys, boolean strict,
				QueryExecutionPolicy policy) {
			this.arg = arg;
			this.keys = keys;
			this.strict = strict;
			this.policy = policy;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			// Logs the full-sort ORDER BY strategy on every evaluation.
			LmdbNativeDispatchLoop.logDirect(null, "ORDER BY dispatch", "orderedFullSort",
					"Sort the complete staged input");
			CloseableIteration<BindingSet> delegate = arg.evaluate(bindings);
			return new OrderIteration(delegate, keys, strict,
					NativeExecutionContextCarrier.contextOf(delegate), policy);
		}

		@Override
		public void explainStrategies() {
			LmdbNativeStrategyPreview.direct("ORDER BY dispatch", "orderedFullSort",
					"Sort the complete staged input", null);
			LmdbNativeStrategyPreview.inspect(arg);
		}

		@Override
		public String nativePhysicalPlan() {
			return "NativeOrder(keys=" + keys.length + ")";
		}
	}

	private record OrderKey(NativeBindingSetValueEvaluator evaluator, boolean ascending) {
		/**
		 * Evaluates one key against a row, mapping an unbound result to null before it reaches the
		 * comparator.
		 */
		private Value value(BindingSet bindings, NativeExecutionContext executionContext) {
			NativeValueOutcome outcome = evaluator.evaluate(bindings, executionContext);
			return outcome.isBound() ? outcome.value() : null;
		}
	}

	/**
	 * Buffers every source row, sorts them once on first access and then serves the sorted list.
	 */
	private static final class OrderIteration extends DelayedIteration<BindingSet>
			implements CooperativeCancellation, NativeExecutionContextCarrier {
		private CloseableIteration<BindingSet> source;
		private final OrderKey[] keys;
		private final ValueComparator comparator;
		private final NativeExecutionContext executionContext;
		private final NativeExecutionContext.Lease lease;
		private volatile boolean cancellationRequested;

		private OrderIteration(CloseableIteration<BindingSet> source, OrderKey[] keys, boolean strict,
				NativeExecutionContext executionContext, QueryExecutionPolicy policy) {
			this.source = source;
			this.keys = keys;
			// The comparator follows the strategy's execution policy, and strict mode follows the
			// evaluation mode.
			this.comparator = new ValueComparator(policy);
			this.comparator.setStrict(strict);
			this.executionContext = executionContext;
			this.lease = NativeExecutionContextCarrier.retain(source);
		}

		@Override
		protected CloseableIteration<? extends BindingSet> createIteration() {
			List<BindingSet> rows = new ArrayList<>();
			try {
				// The source is read until it is exhausted or cancellation is requested.
				while (!cancellationRequested && source.hasNext()) {
					rows.add(source.next());
				}
				if (!cancellationRequested) {
					// ArrayList sorting is stable, so rows with equal keys keep their input order
					// without a sequence number.
					rows.sort(this::compare);
				} else {
					// A cancelled read discards the partial buffer and yields no rows.
					rows.clear();
				}
				return new CloseableIteratorIteration<>(rows.iterator());
			} finally {
				// Release the source first, then the lease, even if closing the source fails.
				try {
					releaseSource();
				} finally {
					releaseLease();
				}
			}
		}

		/**
		 * Unlike the top-K path, key values are not cached, so each comparison evaluates both
		 * rows' keys again.
		 */
		private int compare(BindingSet left, BindingSet right) {
			if (cancellationRequested) {
				return 0;
			}
			for (OrderKey key : keys) {
				int comparison = comparator.compare(key.value(left, executionContext),
						key.value(right, executionContext));
				if (comparison != 0) {
					return key.ascending() ? comparison : -comparison;
				}
			}
			return 0;
		}

		@Override
		protected void handleClose() {
			// Setting the flag first stops a buffering loop that is still running, and makes any
			// sort in progress compare everything as equal.
			cancellationRequested = true;
			try {
				// Runs the delayed-iteration terminal close before releasing the source.
				super.handleClose();
			} finally {
				try {
					releaseSource();
				} finally {
					releaseLease();
				}
			}
		}

		@Override
		public boolean requestCancellation() {
			// A closed iteration refuses cancellation. Otherwise the flag is set and the request
			// is passed on to a cooperating source.
			if (isClosed()) {
				return false;
			}
			cancellationRequested = true;
			CloseableIteration<BindingSet> current = source;
			return current instanceof CooperativeCancellation
					&& ((CooperativeCancellation) current).requestCancellation();
		}

		@Override
		public NativeExecutionContext executionContext() {
			return executionContext;
		}

		/**
		 * Clearing the field before closing makes a second call a no-op, whether it comes from
		 * createIteration or handleClose.
		 */
		private void releaseSource() {
			CloseableIteration<BindingSet> current = source;
			source = null;
			if (current != null) {
				current.close();
			}
		}

		private void releaseLease() {
			if (lease != null) {
				lease.close();
			}
		}
	}

}
