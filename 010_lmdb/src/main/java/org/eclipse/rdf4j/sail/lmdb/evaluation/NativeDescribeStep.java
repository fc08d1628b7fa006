/*
 * Evaluates a DESCRIBE over a natively compiled child plan by streaming the statements about each
 * described value. For each child row, every bound describe variable gives a start value. Its
 * outgoing statements, with the value as subject, are scanned first, then its incoming ones, with
 * the value as object, all within the default-context constraint, and each statement becomes
 * subject, predicate and object bindings laid over the parent bindings. Blank nodes at the far end
 * are queued and scanned in the same direction, so blank-node neighbourhoods expand transitively.
 * Cancellation, IO failures and close are passed on to the open record cursor and the child rows.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.DescribeOperator;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

@Experimental
final class NativeDescribeStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {

	private static final String SUBJECT = "subject";
	private static final String PREDICATE = "predicate";
	private static final String OBJECT = "object";

	private final QueryEvaluationStep child;
	private final NativeLmdbQuerySource source;
	private final List<String> describeNames;
	private final ContextConstraint contexts;

	private NativeDescribeStep(final QueryEvaluationStep child, final NativeLmdbQuerySource source,
			final Set<String> describeNames, final ContextConstraint contexts) {
		this.child = child;
		this.source = source;
		// Copied into a list to fix the order in which names are tried for each row.
		this.describeNames = new ArrayList<>(describeNames);
		this.contexts = contexts;
	}

	/**
	 * Returns null when the root is not a DESCRIBE or the child cannot be compiled natively (null
	 * or GenericRootPlan), leaving evaluation to the caller's other path.
	 */
	static QueryEvaluationStep tryCompile(final TupleExpr expr,
			final QueryEvaluationContext context, final LmdbNativeEvaluationStrategy strategy,
			final NativeLmdbQuerySource source) {
		final TupleExpr root = expr instanceof QueryRoot ? ((QueryRoot) expr).getArg() : expr;
		if (!(root instanceof DescribeOperator)) {
			return null;
		}
		final DescribeOperator describe = (DescribeOperator) root;
		final QueryEvaluationStep child = LmdbNativeAggregateCompiler.tryCompile(
				describe.getArg(), context, strategy, source);
		if (child == null || child instanceof GenericRootPlan) {
			return null;
		}
		final LmdbNativeAggregatePlanner contextCompiler =
				new LmdbNativeAggregatePlanner(context, strategy, source);
		final ContextConstraint contexts = contextCompiler.compileContextConstraint(
				StatementPattern.Scope.DEFAULT_CONTEXTS, context.getDataset());
		return new NativeDescribeStep(child, source, describe.getBindingNames(), contexts);
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(final BindingSet bindings) {
		// The child rows are opened before the iteration exists, so if construction fails nothing
		// else owns them and they are closed here.
		final CloseableIteration<BindingSet> rows = child.evaluate(bindings);
		try {
			return new NativeDescribeIteration(rows, source, describeNames, contexts, bindings);
		} catch (final RuntimeException | Error e) {
			try {
				rows.close();
			} catch (final RuntimeException | Error cleanup) {
				if (cleanup != e) {
					e.addSuppressed(cleanup);
				}
			}
			throw e;
		}
	}

	@Override
	public void explainStrategies() {
		LmdbNativeStrategyPreview.inspect(child);
	}

	@Override
	public String nativePhysicalPlan() {
		final String childPlan = child instanceof LmdbNativePhysicalPlan
				? ((LmdbNativePhysicalPlan) child).nativePhysicalPlan()
				: child.getClass().getSimpleName();
		return "NativeDescribeStep(child=" + childPlan + ")";
	}

	private enum Mode {
		OUTGOING, INCOMING
	}

	private static final class NativeDescribeIteration extends LookAheadIteration<BindingSet>
			implements CooperativeCancellation {

		private final CloseableIteration<BindingSet> sourceRows;
		private final NativeLmdbQuerySource source;
		private final List<String> describeNames;
		private final ContextConstraint contexts;
		private final BindingSet parentBindings;
		private final Queue<BNode> nodeQueue = new ArrayDeque<>();
		/**
		 * Blank nodes are added here when first seen, so a node reached again, for example through
		 * a cycle, is never queued twice.
		 */
		private final Set<BNode> processedNodes = new HashSet<>();
		private final NativeCancellationToken cancellation = new NativeCancellationToken();

		private BindingSet currentBindings;
		/**
		 * Position of the next describe name to read from currentBindings; reset to 0 when a row
		 * is used up.
		 */
		private int describeNameIndex;
		private Value startValue;
		private Mode mode = Mode.OUTGOING;
		private NativeDescribeRecordCursor records;

		private NativeDescribeIteration(final CloseableIteration<BindingSet> sourceRows,
				final NativeLmdbQuerySource source, final List<String> describeNames,
				final ContextConstraint contexts, final BindingSet parentBindings) {
			this.sourceRows = sourceRows;
			this.source = source;
			this.describeNames = describeNames;
			this.contexts = contexts;
			this.parentBindings = parentBindings;
		}

		@Override
		protected BindingSet getNextElement() {
			try {
				// Priority on each pass: drain the open cursor, then queued blank nodes, then
				// switch the start value from outgoing to incoming, then drop it, then fetch the
				// next start value.
				while (!cancellation.isCancellationRequested()) {
					if (records != null) {
						final long[] ids = records.next(cancellation);
						if (ids != null) {
							final BindingSet result = materialize(ids);
							// A statement that conflicts with a parent binding for subject,
							// predicate or object is skipped, not returned.
							if (result == null) {
								continue;
							}
							// The far end is the object when scanning outgoing and the subject
							// when scanning incoming; a queued node is later opened in whatever
							// mode is current.
							final Value next = result.getValue(mode == Mode.OUTGOING ? OBJECT : SUBJECT);
							if (next instanceof BNode && processedNodes.add((BNode) next)) {
								nodeQueue.add((BNode) next);
							}
							return result;
						}
						records.close();
						records = null;
					}
					if (!nodeQueue.isEmpty()) {
						final BNode next = nodeQueue.poll();
						processedNodes.add(next);
						records = open(next, mode);
						continue;
					}
					// Example for start value x: outgoing scan of x and its queued blank nodes,
					// then mode becomes INCOMING and x is opened as object, then its incoming
					// blank nodes; the next pass resets to OUTGOING and clears x.
					if (startValue != null) {
						if (mode == Mode.OUTGOING) {
							mode = Mode.INCOMING;
							records = open(startValue, mode);
						} else {
							mode = Mode.OUTGOING;
							startValue = null;
						}
						continue;
					}
					startValue = nextStartValue();
					if (startValue == null) {
						return null;
					}
					mode = Mode.OUTGOING;
					records = open(startValue, mode);
				}
				// Reached only after cancellation.
				return null;
			} catch (final IOException e) {
				final QueryEvaluationException failure = new QueryEvaluationException(e);
				closePreserving(failure);
				throw failure;
			} catch (final RuntimeException | Error e) {
				closePreserving(e);
				throw e;
			}
		}

		/**
		 * Walks the describe names of each child row in order, skipping unbound ones. Example:
		 * names [a, b], row {b=y}: a is unbound, the index moves to 1; b gives y, the index
		 * reaches 2, so it resets and the row is cleared before y is returned; the next call pulls
		 * a new row.
		 */
		private Value nextStartValue() {
			if (describeNames.isEmpty()) {
				return null;
			}
			while (!cancellation.isCancellationRequested()) {
				if (currentBindings == null) {
					if (!sourceRows.hasNext()) {
						return null;
					}
					currentBindings = sourceRows.next();
				}
				while (describeNameIndex < describeNames.size()) {
					final Value value = currentBindings.getValue(describeNames.get(describeNameIndex++));
					// Resetting before returning makes the next call move to the next child row.
					if (describeNameIndex == describeNames.size()) {
						describeNameIndex = 0;
						currentBindings = null;
					}
					if (value != null) {
						return value;
					}
					// A row whose remaining names were all unbound is used up, so the outer loop
					// fetches another row.
					if (currentBindings == null) {
						break;
					}
				}
			}
			return null;
		}

		private NativeDescribeRecordCursor open(final Value value, final Mode mode) {
			// A value with id -1 or an empty context constraint gets the shared empty cursor;
			// otherwise the id fills only the subject slot or only the object slot, and the other
			// stays -1.
			final long id = source.idOf(value, mode == Mode.OUTGOING ? 1 : 4);
			if (id == -1 || contexts.isEmpty()) {
				return NativeDescribeRecordCursor.empty();
			}
			return new NativeDescribeRecordCursor(source, mode == Mode.OUTGOING ? id : -1,
					mode == Mode.INCOMING ? id : -1, contexts);
		}

		private BindingSet materialize(final long[] ids) {
			// ids holds subject, predicate and object ids in that order.
			final Value subject = source.lazyValue(ids[0], 1);
			final Value predicate = source.lazyValue(ids[1], 2);
			final Value object = source.lazyValue(ids[2], 4);
			if (!compatible(SUBJECT, subject) || !compatible(PREDICATE, predicate)
					|| !compatible(OBJECT, object)) {
				return null;
			}
			final QueryBindingSet result = new QueryBindingSet(parentBindings);
			result.setBinding(SUBJECT, subject);
			result.setBinding(PREDICATE, predicate);
			result.setBinding(OBJECT, object);
			return result;
		}

		private boolean compatible(final String name, final Value value) {
			final Value existing = parentBindings.getValue(name);
			return existing == null || existing.equals(value);
		}

		@Override
		public boolean requestCancellation() {
			// After close it reports false; otherwise its own token stops the loops here and in
			// the cursor, and the request is passed to the child rows.
			if (isClosed()) {
				return false;
			}
			cancellation.requestCancellation();
			if (sourceRows instanceof CooperativeCancellation) {
				((CooperativeCancellation) sourceRows).requestCancellation();
			}
			return true;
		}

		@Override
		protected void handleClose() {
			// Cancelling first makes any loop that checks the token stop. The cursor closes before
			// the child rows; the first failure is thrown and later ones are suppressed.
			cancellation.requestCancellation();
			Throwable failure = null;
			if (records != null) {
				try {
					records.close();
				} catch (final RuntimeException | Error e) {
					failure = e;
				} finally {
					records = null;
				}
			}
			try {
				sourceRows.close();
			} catch (final RuntimeException | Error e) {
				failure = failure == null ? e : chain(failure, e);
			}
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			if (failure instanceof Error) {
				throw (Error) failure;
			}
		}

		/**
		 * Used after a failure so that close errors are attached to the original throwable rather
		 * than replacing it.
		 */
		private void closePreserving(final Throwable primary) {
			try {
				close();
			} catch (final RuntimeException | Error e) {
				if (e != primary) {
					primary.addSuppressed(e);
				}
			}
		}

		private static Throwable chain(final Throwable primary, final Throwable cleanup) {
			if (cleanup != primary) {
				primary.addSuppressed(cleanup);
			}
			return primary;
		}
	}

	private static final class NativeDescribeRecordCursor implements AutoCloseable {

		/**
		 * Created already closed, so next returns null at once; one instance is shared by every
		 * empty result.
		 */
		private static final NativeDescribeRecordCursor EMPTY = new NativeDescribeRecordCursor();

		private final NativeLmdbQuerySource source;
		private final long subject;
		private final long object;
		/**
		 * Null means no fixed contexts, giving one scan with context -1; otherwise there is one
		 * scan per fixed id, in order.
		 */
		private final long[] contextIds;
		private int contextIndex;
		/**
		 * Incremented on every record read and handed to the deadline poll.
		 */
		private int pollTick;
		private RecordIterator current;
		private boolean closed;

		private NativeDescribeRecordCursor() {
			this.source = null;
			this.subject = -1;
			this.object = -1;
			this.contextIds = new long[0];
			this.closed = true;
		}

		private NativeDescribeRecordCursor(final NativeLmdbQuerySource source, final long subject,
				final long object, final ContextConstraint contexts) {
			this.source = source;
			this.subject = subject;
			this.object = object;
			this.contextIds = contexts.isFixed() ? contexts.ids : null;
		}

		static NativeDescribeRecordCursor empty() {
			return EMPTY;
		}

		long[] next(final NativeCancellationToken cancellation) throws IOException {
			while (!closed && !cancellation.isCancellationRequested()) {
				if (current == null) {
					if (contextIds == null) {
						// With no fixed contexts, contextIndex acts as a flag: the first pass
						// opens the single scan, later passes return null.
						if (contextIndex++ != 0) {
							return null;
						}
						current = source.statements(subject, -1, object, -1);
					} else {
						if (contextIndex >= contextIds.length) {
							return null;
						}
						current = source.statements(subject, -1, object, contextIds[contextIndex++]);
					}
				}
				final long[] next = current.next();
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (next != null) {
					return next;
				}
				// An exhausted scan is closed before the next context's scan is opened.
				current.close();
				current = null;
			}
			return null;
		}

		@Override
		public void close() {
			// Repeated calls do nothing once closed.
			if (!closed) {
				closed = true;
				if (current != null) {
					current.close();
					current = null;
				}
			}
		}
	}
}
