/*
 * Turns a query root made of LIMIT/OFFSET, ORDER BY, DISTINCT and REDUCED wrappers around an inner
 * expression into a chain of native evaluation steps over a root compiled by the LMDB aggregate
 * planner. tryCompile peels the wrappers from the outside in and compiles their sort keys. It then
 * asks the planner for an inner root and rebuilds the wrappers from the inside out, merging an
 * Order that sits directly under a bounded Slice into one top-K step. Each step's iteration takes
 * a lease on its source's execution context and gives it back when it closes. The order and top-K
 * iterations read their whole source on first access, close it, and then serve buffered rows.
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
import org.eclipse.rdf4j.query.algebra.LmdbIndexOrder;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ValueComparator;

@Experimental
final class NativeRootPipeline {

	/**
	 * System property read on every call to enabled(); any value other than "false" (ignoring
	 * case), including an absent property, leaves the pipeline on.
	 */
	static final String ENABLED_FLAG = "rdf4j.lmdb.rootPipeline.enabled";

	/**
	 * Cap on offset plus limit for a merged top-K, 2^20 rows; it also keeps the retained count
	 * small enough for Math.toIntExact in TopKIteration.
	 */
	static final long MAX_TOP_K_ROWS = 1_048_576L;

	private NativeRootPipeline() {
	}

	static boolean enabled() {
		return !"false".equalsIgnoreCase(System.getProperty(ENABLED_FLAG));
	}

	/**
	 * Same as the full overload with rootEvaluationScoped set to true.
	 */
	static QueryEvaluationStep tryCompile(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource nativeSource) {
		return tryCompile(expr, context, strategy, nativeSource, true);
	}

	static QueryEvaluationStep tryCompile(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource nativeSource,
			boolean rootEvaluationScoped) {
		// A QueryRoot adds nothing to the pipeline, so matching starts at its argument.
		TupleExpr current = expr;
		if (current instanceof QueryRoot) {
			current = ((QueryRoot) current).getArg();
		}

		// Wrappers are collected outermost first; for Slice(Order(Distinct(X))) the list is
		// [Slice, Order, Distinct] and current ends at X.
		List<TupleExpr> wrappers = new ArrayList<>();
		while (current instanceof Slice || current instanceof Order || current instanceof Distinct
				|| current instanceof Reduced) {
			wrappers.add(current);
			current = ((UnaryTupleOperator) current).getArg();
		}
		// A bare expression gains nothing from this pipeline, so null tells the caller the shape
		// is not handled here.
		if (wrappers.isEmpty()) {
			return null;
		}

		// Keyed by identity so that two structurally equal Order nodes keep their own keys; keys
		// are compiled before the planner runs, so an unsupported sort expression rejects the root
		// early.
		Map<Order, OrderKey[]> orders = new IdentityHashMap<>();
		for (TupleExpr wrapper : wrappers) {
			if (wrapper instanceof Order) {
				Order order = (Order) wrapper;
				OrderKey[] keys = compileOrderKeys(order, strategy, context);
				if (keys == null) {
					return null;
				}
				orders.put(order, keys);
			}
		}

		// The planner is tried in three forms in turn: aggregate, then multi-projection, then
		// plain row root; the first non-null step wins.
		LmdbNativeAggregatePlanner planner = new LmdbNativeAggregatePlanner(context, strategy, nativeSource);
		planner.rootEvaluationScoped = rootEvaluationScoped;
		QueryEvaluationStep step = planner.compileAggregateRoot(current);
		if (step == null) {
			step = planner.compileMultiProjectionRoot(current);
		}
		if (step == null) {
			step = planner.compileRowRoot(current);
		}
		// A root the planner cannot compile, or one with more than 60 slot names, is rejected as a
		// whole.
		if (step == null || planner.slotNames.size() > 60) {
			return null;
		}

		QueryEvaluationStep root = step;
		StringBuilder pipelinePlan = new StringBuilder();
		boolean strict = strategy.getQueryEvaluationMode() == QueryEvaluationMode.STRICT;
		boolean sawTopK = false;
		// Walking from the innermost wrapper outward makes each new step wrap the one built before
		// it. Each label is inserted at the front, so the plan reads outermost first. For [Slice,
		// Order, Distinct] the loop builds Distinct, then a merged TopK, giving "TopK(...) ->
		// Distinct".
		for (int i = wrappers.size() - 1; i >= 0; i--) {
			TupleExpr wrapper = wrappers.get(i);
			String label;
			if (wrapper instanceof Slice) {
				Slice slice = (Slice) wrapper;
				step = new NativeSliceStep(step, slice.getOffset(), slice.getLimit());
				label = "Slice(offset=" + slice.getOffset() + ", limit=" + slice.getLimit() + ")";
			} else if (wrapper instanceof Order && i > 0 && wrappers.get(i - 1) instanceof Slice
					&& boundedTopK((Slice) wrappers.get(i - 1))) {
				// Reached only when the wrapper just outside this Order is a bounded Slice. A
				// negative offset counts as zero, and retained = offset + limit; offset 10 with
				// limit 5 keeps the best 15 rows and emits ranks 11 to 15.
				Order order = (Order) wrapper;
				Slice slice = (Slice) wrappers.get(i - 1);
				long offset = Math.max(0L, slice.getOffset());
				long retained = offset + slice.getLimit();
				step = new NativeTopKStep(step, orders.get(order), strict, strategy.getQueryExecutionPolicy(),
						offset, slice.getLimit(), retained);
				label = "TopK(offset=" + offset + ", limit=" + slice.getLimit() + ", keys="
						+ order.getElements().size() + ")";
				sawTopK = true;
				// Skips the Slice already folded into the top-K so that it is not applied a second
				// time.
				i--;
			} else if (wrapper instanceof Order) {
				Order order = (Order) wrapper;
				step = new NativeOrderStep(step, orders.get(order), strict, strategy.getQueryExecutionPolicy());
				label = "Order(keys=" + order.getElements().size() + ")";
			} else if (wrapper instanceof Distinct) {
				step = new NativeDistinctStep(step);
				label = "Distinct";
			} else {
				// REDUCED allows any number of duplicates to be dropped, so full deduplication
				// meets its contract.
				step = new NativeDistinctStep(step);
				label = "Reduced";
			}

			if (pipelinePlan.length() > 0) {
				pipelinePlan.insert(0, " -> ");
			}
			pipelinePlan.insert(0, label);
		}

		// Counters are bumped only for roots that actually compiled, because every rejection
		// returned earlier.
		LmdbNativeAggregateCompiler.PIPELINE_ROOTS.incrementAndGet();
		if (sawTopK) {
			LmdbNativeAggregateCompiler.TOP_K_ROOTS.incrementAndGet();
		}
		// The inner description comes from the compiled root when it exposes a native plan, or its
		// class name otherwise.
		String inner = root instanceof LmdbNativePhysicalPlan
				? ((LmdbNativePhysicalPlan) root).nativePhysicalPlan()
				: root.getClass().getSimpleName();
		// Example description: "RootPipeline(stages=[TopK(offset=10, limit=5, keys=1) ->
		// Distinct], plan=...)".
		return new PipelineStep(step, "RootPipeline(stages=[" + pipelinePlan + "], plan=" + inner + ")");
	}

	/**
	 * A negative limit means no limit, so it can never be bounded. The test is written as limit <=
	 * MAX - offset so that offset + limit cannot overflow. With offset 1_000_000, a limit of
	 * 48_576 passes and 48_577 fails; an offset above the cap makes the right side negative, so
	 * every limit fails.
	 */
	private static boolean boundedTopK(Slice slice) {
		long limit = slice.getLimit();
		long offset = Math.max(0L, slice.getOffset());
		return limit >= 0L && limit <= MAX_TOP_K_ROWS - offset;
	}

	/**
	 * Builds a stand-alone full-sort step over an already compiled argument, without the rest of
	 * the root pipeline.
	 */
	static QueryEvaluationStep order(QueryEvaluationStep arg, Order order,
			LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		OrderKey[] keys = compileOrderKeys(order, strategy, context);
		if (keys == null) {
			return null;
		}
		return new NativeOrderStep(arg, keys, strategy.getQueryEvaluationMode() == QueryEvaluationMode.STRICT,
				strategy.getQueryExecutionPolicy());
	}

	/**
	 * Builds one evaluator and direction per ORDER BY element, in the same order as the elements.
	 */
	private static OrderKey[] compileOrderKeys(Order order, LmdbNativeEvaluationStrategy strategy,
			QueryEvaluationContext context) {
		OrderKey[] keys = new OrderKey[order.getElements().size()];
		for (int i = 0; i < keys.length; i++) {
			OrderElem element = order.getElements().get(i);
			// A STABLE_INDEX(...) sort fails the query with an exception instead of returning
			// null, since an in-memory sort cannot supply backend index order.
			if (LmdbIndexOrder.isFunctionCall(element.getExpr())) {
				throw new QueryEvaluationException(
						"STABLE_INDEX(...) could not be satisfied by backend stable index order");
			}
			NativeBindingSetValueEvaluator evaluator = NativeBindingSetValueCompiler.compile(element.getExpr(),
					strategy, context);
			keys[i] = new OrderKey(evaluator, element.isAscending());
		}
		return keys;
	}

	/**
	 * Outermost step of a compiled pipeline: it forwards evaluation and strategy inspection to the
	 * staged chain and adds only the full plan description.
	 */
	static final class PipelineStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {

		private final QueryEvaluationStep staged;
		private final String physicalPlan;

		private PipelineStep(QueryEvaluationStep staged, String physicalPlan) {
			this.staged = staged;
			this.physicalPlan = physicalPlan;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			return staged.evaluate(bindings);
		}

		@Override
		public void explainStrategies() {
			LmdbNativeStrategyPreview.inspect(staged);
		}

		@Override
		public String nativePhysicalPlan() {
			return physicalPlan;
		}
	}

	/**
	 * Applies OFFSET and LIMIT to its argument's rows; the constructor turns a negative offset
	 * into zero, and SliceIteration treats a negative limit as unlimited.
	 */
	private static final class NativeSliceStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {
		private final QueryEvaluationStep arg;
		private final long offset;
		private final long limit;

		private NativeSliceStep(QueryEvaluationStep arg, long offset, long limit) {
			this.arg = arg;
			this.offset = Math.max(0L, offset);
			this.limit = limit;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			CloseableIteration<BindingSet> source = arg.evaluate(bindings);
			// The execution context is taken from the source iteration, so outer stages see the
			// same context as the inner root.
			return new SliceIteration(source, offset, limit,
					NativeExecutionContextCarrier.contextOf(source));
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
	 * Keeps only the best offset + limit rows under the ORDER BY keys, so memory is bounded by
	 * that count rather than by the input size.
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
			// The dispatch choice is logged on each evaluation, not once at compile time.
			LmdbNativeStrategyArbiter.logDirect(null, "ORDER BY dispatch", "orderedTopK",
					"Bounded top-K over the staged input");
			CloseableIteration<BindingSet> source = arg.evaluate(bindings);
			return new TopKIteration(source, keys, strict, NativeExecutionContextCarrier.contextOf(source), policy,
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

	private static final class NativeDistinctStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {
		private final QueryEvaluationStep arg;

		private NativeDistinctStep(QueryEvaluationStep arg) {
			this.arg = arg;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			CloseableIteration<BindingSet> source = arg.evaluate(bindings);
			return new DistinctIteration(source, NativeExecutionContextCarrier.contextOf(source));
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
	 * Pairs a compiled sort expression with its direction; an unbound result is handed to the
	 * ValueComparator as null.
	 */
	private record OrderKey(NativeBindingSetValueEvaluator evaluator, boolean ascending) {
		private Value value(BindingSet bindings, NativeExecutionContext executionContext) {
			NativeValueOutcome outcome = evaluator.evaluate(bindings, executionContext);
			return outcome.isBound() ? outcome.value() : null;
		}
	}

	/**
	 * Holds one row with its sort-key values computed once, so heap comparisons never evaluate
	 * keys again. The sequence number records arrival order, and integerMask bit i marks key i as
	 * an xsd:integer already parsed into integers[i].
	 */
	private static final class TopKEntry {
		final BindingSet row;
		final Value[] values;
		final long[] integers;
		final long integerMask;
		final long sequence;

		TopKEntry(BindingSet row, Value[] values, long sequence) {
			this.row = row;
			this.values = values;
			this.sequence = sequence;
			long[] parsed = null;
			long mask = 0L;
			// Only the first 64 keys can be cached, because the mask holds one bit per key.
			for (int i = 0; i < values.length && i < Long.SIZE; i++) {
				if (values[i] instanceof Literal
						&& ((Literal) values[i]).getCoreDatatype() == CoreDatatype.XSD.INTEGER) {
					String label = ((Literal) values[i]).getLabel();
					// Labels of at most 18 characters always fit in a long, even with a sign, so
					// parsing cannot overflow; longer integers are left to ValueComparator.
					if (label.length() <= 18) {
						try {
							long number = Long.parseLong(label);
							if (parsed == null) {
								// The array is allocated only once some key parses, so rows with
								// no integer keys keep it null; a zero mask bit ensures compare
								// never reads it.
								parsed = new long[values.length];
							}
							parsed[i] = number;
							mask |= 1L << i;
						} catch (NumberFormatException ignored) {
							// Exact comparison below remains authoritative for malformed integer labels.
						}
					}
				}
			}
			integers = parsed;
			integerMask = mask;
		}
	}

	/**
	 * Delays all work until the first access, then reads the whole source through a bounded
	 * max-heap and serves the selected rows from memory.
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
		/**
		 * Fits an int because boundedTopK caps offset + limit at MAX_TOP_K_ROWS; Math.toIntExact
		 * would throw if that bound were ever bypassed.
		 */
		private final int retained;
		/**
		 * Volatile so that a close or cancellation request from another thread stops the read loop
		 * in createIteration.
		 */
		private volatile boolean cancellationRequested;

		private TopKIteration(CloseableIteration<BindingSet> source, OrderKey[] keys, boolean strict,
				NativeExecutionContext executionContext, QueryExecutionPolicy policy, long offset, long limit,
				long retained) {
			this.source = source;
			this.keys = keys;
			this.comparator = new ValueComparator(policy);
			this.comparator.setStrict(strict);
			this.executionContext = executionContext;
			this.lease = NativeExecutionContextCarrier.retain(source);
			this.offset = offset;
			this.limit = limit;
			this.retained = Math.toIntExact(retained);
		}

		@Override
		protected CloseableIteration<? extends BindingSet> createIteration() {
			try {
				// A zero limit gives an empty result without reading any row; the finally block
				// still closes the source and the lease.
				if (retained == 0 || limit == 0L) {
					return new CloseableIteratorIteration<>(java.util.List.<BindingSet>of().iterator());
				}
				Comparator<TopKEntry> order = this::compare;
				// Reversing the order makes peek return the worst row kept so far. With retained 3
				// and keys 5, 1, 4, 2, the heap holds {5, 1, 4}; then 2 beats 5, so 5 is removed
				// and 2 added, leaving {1, 2, 4}. Initial capacity is capped at 65_537 so a large
				// retained count does not allocate up front.
				PriorityQueue<TopKEntry> heap = new PriorityQueue<>(Math.min(retained, 65_536) + 1, order.reversed());
				long sequence = 0L;
				while (!cancellationRequested && source.hasNext()) {
					BindingSet row = source.next();
					// Each row gets a rising sequence number that breaks ties by arrival order.
					TopKEntry entry = new TopKEntry(row, keyValues(row), sequence++);
					if (heap.size() < retained) {
						heap.add(entry);
					} else if (compare(entry, heap.peek()) < 0) {
						heap.poll();
						heap.add(entry);
					}
				}
				// A cancelled run returns no rows instead of a partial selection.
				if (cancellationRequested) {
					return new CloseableIteratorIteration<>(java.util.List.<BindingSet>of().iterator());
				}
				// Heap iteration order is not sorted, so the kept rows are copied and sorted
				// before the offset is skipped. With 15 rows kept and offset 10, indexes 10 to 14
				// are emitted; with only 8 rows the loop starts at 8 and emits nothing.
				List<TopKEntry> ordered = new ArrayList<>(heap);
				ordered.sort(order);
				List<BindingSet> rows = new ArrayList<>((int) Math.min(ordered.size(), Math.max(0L,
						ordered.size() - offset)));
				for (int i = (int) Math.min(ordered.size(), offset); i < ordered.size(); i++) {
					rows.add(ordered.get(i).row);
				}
				return new CloseableIteratorIteration<>(rows.iterator());
			} finally {
				// Nested finally blocks release the lease even when closing the source throws.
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
		 * Compares one key at a time, taking the first nonzero result; the result is 0 once
		 * cancellation is requested.
		 */
		private int compare(TopKEntry left, TopKEntry right) {
			if (cancellationRequested) {
				return 0;
			}
			for (int i = 0; i < keys.length; i++) {
				long bit = 1L << i;
				// The long fast path is used only when both rows parsed key i; otherwise
				// ValueComparator decides. The i < Long.SIZE guard is needed because Java masks
				// shift counts, so 1L << 64 equals 1L and would test the bit of key 0.
				int c = i < Long.SIZE && (left.integerMask & right.integerMask & bit) != 0L
						? Long.compare(left.integers[i], right.integers[i])
						: comparator.compare(left.values[i], right.values[i]);
				if (c != 0) {
					// A descending key negates the comparison.
					return keys[i].ascending() ? c : -c;
				}
			}
			// Rows with equal keys fall back to arrival order, so the result is deterministic.
			return Long.compare(left.sequence, right.sequence);
		}

		@Override
		protected void handleClose() {
			// Sets the flag before anything else so that a createIteration running at the same
			// time stops reading.
			cancellationRequested = true;
			try {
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
			// Sets the local flag, then passes the request on to a cooperative source; the return
			// value is the source's answer. The source is copied to a local first because
			// releaseSource can set the field to null.
			if (isClosed()) {
				return false;
			}
			cancellationRequested = true;
			CloseableIteration<BindingSet> active = source;
			return active instanceof CooperativeCancellation
					&& ((CooperativeCancellation) active).requestCancellation();
		}

		@Override
		public NativeExecutionContext executionContext() {
			return executionContext;
		}

		/**
		 * Sets the field to null before closing, so a later call from handleClose after
		 * createIteration's finally does nothing.
		 */
		private void releaseSource() {
			CloseableIteration<BindingSet> owned = source;
			source = null;
			if (owned != null) {
				owned.close();
			}
		}

		private void releaseLease() {
			if (lease != null) {
				lease.close();
			}
		}
	}

	/**
	 * Skips offset rows lazily on the first hasNext, then passes on at most limit rows, closing
	 * the source once the limit is used up or the source runs out.
	 */
	private static final class SliceIteration implements CloseableIteration<BindingSet>,
			CooperativeCancellation, NativeExecutionContextCarrier {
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
			// Long.MAX_VALUE stands for unlimited, and next never decrements it, so an unlimited
			// slice never counts down.
			this.limitRemaining = limit < 0L ? Long.MAX_VALUE : limit;
			this.executionContext = executionContext;
			this.lease = NativeExecutionContextCarrier.retain(delegate);
		}

		@Override
		public boolean hasNext() {
			if (closed) {
				return false;
			}
			// An exhausted limit closes the source without reading another row.
			if (limitRemaining == 0L) {
				close();
				return false;
			}
			try {
				if (!offsetApplied) {
					// If the source runs out while skipping, the skip stops early and the hasNext
					// call below returns false, which closes the iteration.
					while (offsetRemaining > 0L && delegate.hasNext()) {
						delegate.next();
						offsetRemaining--;
					}
					offsetApplied = true;
				}
				boolean result = delegate.hasNext();
				if (!result) {
					close();
				}
				return result;
			} catch (RuntimeException | Error e) {
				try {
					close();
				} catch (RuntimeException | Error closeFailure) {
					if (closeFailure != e) {
						e.addSuppressed(closeFailure);
					}
				}
				throw e;
			}
		}

		@Override
		public BindingSet next() {
			// Delegates to hasNext, which applies the pending offset and the limit check before
			// each row.
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			try {
				if (limitRemaining != Long.MAX_VALUE) {
					limitRemaining--;
				}
				return delegate.next();
			} catch (RuntimeException | Error e) {
				try {
					close();
				} catch (RuntimeException | Error closeFailure) {
					if (closeFailure != e) {
						e.addSuppressed(closeFailure);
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
				NativeExecutionContextCarrier.closeWithLease(delegate, lease);
			}
		}

		@Override
		public boolean requestCancellation() {
			// Once closed, the request is declined; otherwise it is passed to the delegate only if
			// the delegate supports cooperative cancellation.
			return !closed && delegate instanceof CooperativeCancellation
					&& ((CooperativeCancellation) delegate).requestCancellation();
		}

		@Override
		public NativeExecutionContext executionContext() {
			return executionContext;
		}
	}

	/**
	 * Removes duplicate rows by BindingSet equality, keeping the first occurrence; the seen set
	 * grows with every distinct row until close.
	 */
	private static final class DistinctIteration implements CloseableIteration<BindingSet>,
			CooperativeCancellation, NativeExecutionContextCarrier {
		private final CloseableIteration<BindingSet> delegate;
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
				// The next field is a one-row lookahead, so repeated hasNext calls do not consume
				// rows; duplicates are skipped until a new row or the end of the source.
				while (next == null && delegate.hasNext()) {
					BindingSet candidate = delegate.next();
					if (seen.add(candidate)) {
						next = candidate;
					}
				}
				// The end of input closes the iteration at once, freeing the seen set and the
				// source.
				if (next == null) {
					close();
				}
				return next != null;
			} catch (RuntimeException | Error e) {
				try {
					close();
				} catch (RuntimeException | Error closeFailure) {
					if (closeFailure != e) {
						e.addSuppressed(closeFailure);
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
			BindingSet result = next;
			// Clearing the lookahead makes the next hasNext pull a fresh row.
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
				// Clearing on close frees memory for long result sets even while the iteration
				// object is still referenced.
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
	 * Sorts the entire input in memory; used when no bounded slice sits directly above the Order.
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
			LmdbNativeStrategyArbiter.logDirect(null, "ORDER BY dispatch", "orderedFullSort",
					"Sort the complete staged input");
			CloseableIteration<BindingSet> source = arg.evaluate(bindings);
			return new OrderIteration(source, keys, strict, NativeExecutionContextCarrier.contextOf(source),
					policy);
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
			this.comparator = new ValueComparator(policy);
			this.comparator.setStrict(strict);
			this.executionContext = executionContext;
			this.lease = NativeExecutionContextCarrier.retain(source);
		}

		@Override
		protected CloseableIteration<? extends BindingSet> createIteration() {
			List<BindingSet> rows = new ArrayList<>();
			try {
				// Every source row is buffered before any row is returned, so memory grows with
				// the input size.
				while (!cancellationRequested && source.hasNext()) {
					rows.add(source.next());
				}
				if (!cancellationRequested) {
					// List.sort is stable, so rows with equal keys keep arrival order, as in the
					// top-K tie-break; key values are evaluated again on each comparison.
					rows.sort(this::compare);
				} else {
					// A cancelled run drops the partial buffer and returns no rows.
					rows.clear();
				}
				return new CloseableIteratorIteration<>(rows.iterator());
			} finally {
				try {
					releaseSource();
				} finally {
					releaseLease();
				}
			}
		}

		/**
		 * Compares one key at a time; 0 overall means the rows are equal, which leaves them in
		 * source order.
		 */
		private int compare(BindingSet left, BindingSet right) {
			if (cancellationRequested) {
				return 0;
			}
			for (OrderKey key : keys) {
				int c = comparator.compare(key.value(left, executionContext), key.value(right, executionContext));
				if (c != 0) {
					return key.ascending() ? c : -c;
				}
			}
			return 0;
		}

		@Override
		protected void handleClose() {
			// Sets the flag first so that a running createIteration stops reading, then releases
			// the source and the lease as in TopKIteration.
			cancellationRequested = true;
			try {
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
			// Copied to a local because releaseSource may set the field to null at the same time.
			CloseableIteration<BindingSet> active = source;
			return active instanceof CooperativeCancellation
					&& ((CooperativeCancellation) active).requestCancellation();
		}

		@Override
		public NativeExecutionContext executionContext() {
			return executionContext;
		}

		/**
		 * Setting the field to null first makes the release idempotent across createIteration and
		 * handleClose.
		 */
		private void releaseSource() {
			CloseableIteration<BindingSet> owned = source;
			source = null;
			if (owned != null) {
				owned.close();
			}
		}

		private void releaseLease() {
			if (lease != null) {
				lease.close();
			}
		}
	}
}
