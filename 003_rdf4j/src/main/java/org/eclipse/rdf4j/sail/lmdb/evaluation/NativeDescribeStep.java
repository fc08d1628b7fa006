/*
 * Evaluates a DESCRIBE query natively by wrapping the rows of a compiled child plan in a lazy
 * iteration. For each child row, each bound describe variable gives a start value. The iteration
 * streams the statements that have this value as subject, then those that have it as object. Blank
 * nodes found on the far side of a returned statement are queued, and each is scanned once in the
 * direction current at the time it is dequeued. A per-context record cursor reads the LMDB
 * statements, and one cancellation token per iteration is polled by both the iteration and its
 * cursors.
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

/**
 * Native DESCRIBE evaluator. For each described value it streams outgoing and incoming statements from LMDB and
 * follows blank nodes found in those statements.
 */
@Experimental
final class NativeDescribeStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {

	/**
	 * Binding names of every emitted row; parent bindings for the same names filter rows instead
	 * of being overwritten.
	 */
	private static final String SUBJECT = "subject";
	private static final String PREDICATE = "predicate";
	private static final String OBJECT = "object";

	private final QueryEvaluationStep child;
	private final NativeLmdbQuerySource source;
	private final List<String> describeNames;
	private final ContextConstraint contexts;

	private enum Mode {
		OUTGOING,
		INCOMING
	}

	private NativeDescribeStep(QueryEvaluationStep child, NativeLmdbQuerySource source, Set<String> describeNames,
			ContextConstraint contexts) {
		this.child = child;
		this.source = source;
		this.describeNames = new ArrayList<>(describeNames);
		this.contexts = contexts;
	}

	/**
	 * Returns null unless the expression, or the argument of a QueryRoot, is a DescribeOperator
	 * whose argument compiles to a plan that is neither null nor a GenericRootPlan.
	 */
	static QueryEvaluationStep tryCompile(TupleExpr expr, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source) {
		TupleExpr root = expr instanceof QueryRoot ? ((QueryRoot) expr).getArg() : expr;
		if (!(root instanceof DescribeOperator)) {
			return null;
		}
		DescribeOperator describe = (DescribeOperator) root;
		QueryEvaluationStep child = LmdbNativeAggregateCompiler.tryCompile(describe.getArg(), context, strategy,
				source);
		if (child == null || child instanceof GenericRootPlan) {
			return null;
		}

		LmdbNativeAggregatePlanner compiler = new LmdbNativeAggregatePlanner(context, strategy, source);
		ContextConstraint contexts = compiler.compileContextConstraint(StatementPattern.Scope.DEFAULT_CONTEXTS,
				context.getDataset());
		return new NativeDescribeStep(child, source, describe.getBindingNames(), contexts);
	}

	/**
	 * If building the iteration fails, the child rows are closed before rethrowing, and any close
	 * failure is attached to the creation failure as suppressed.
	 */
	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		CloseableIteration<BindingSet> rows = child.evaluate(bindings);
		try {
			return new NativeDescribeIteration(rows, source, describeNames, contexts, bindings);
		} catch (RuntimeException | Error creationFailure) {
			try {
				rows.close();
			} catch (RuntimeException | Error closeFailure) {
				// Throwable.addSuppressed rejects self-suppression, so a failure that is the same
				// object is not attached.
				if (closeFailure != creationFailure) {
					creationFailure.addSuppressed(closeFailure);
				}
			}
			throw creationFailure;
		}
	}

	@Override
	public void explainStrategies() {
		LmdbNativeStrategyPreview.inspect(child);
	}

	@Override
	public String nativePhysicalPlan() {
		String childPlan = child instanceof LmdbNativePhysicalPlan
				? ((LmdbNativePhysicalPlan) child).nativePhysicalPlan()
				: child.getClass().getSimpleName();
		return "NativeDescribeStep(child=" + childPlan + ")";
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
		 * Never cleared, so a blank node is followed at most once per iteration, across all start
		 * values and both directions.
		 */
		private final Set<BNode> processedNodes = new HashSet<>();
		/**
		 * A root token of its own, not linked to any ambient token; requestCancellation and
		 * handleClose both set it.
		 */
		private final NativeCancellationToken cancellation = new NativeCancellationToken();

		private BindingSet currentBindings;
		private int describeNameIndex;
		/**
		 * Non-null while the outgoing or incoming scans of a start value are still pending; set
		 * back to null once both are done.
		 */
		private Value startValue;
		private Mode mode = Mode.OUTGOING;
		private NativeDescribeRecordCursor records;

		private NativeDescribeIteration(CloseableIteration<BindingSet> sourceRows, NativeLmdbQuerySource source,
				List<String> describeNames, ContextConstraint contexts, BindingSet parentBindings) {
			this.sourceRows = sourceRows;
			this.source = source;
			this.describeNames = describeNames;
			this.contexts = contexts;
			this.parentBindings = parentBindings;
		}

		/**
		 * Priority on each pass: drain the open cursor, then queued blank nodes, then switch the
		 * start value from outgoing to incoming (or retire it), then fetch the next start value.
		 * For example, for start value a with statement (a p _:b), the row is returned and _:b is
		 * queued. _:b's outgoing scan runs before a's incoming scan.
		 */
		@Override
		protected BindingSet getNextElement() {
			try {
				while (!cancellation.isCancellationRequested()) {
					if (records != null) {
						long[] record = records.next(cancellation);
						if (record != null) {
							BindingSet result = materialize(record);
							// A statement that conflicts with a parent binding is skipped, and its
							// blank node is not followed.
							if (result == null) {
								continue;
							}

							// The side opposite the matched id is the one that can lead further:
							// the object when scanning outgoing, the subject when scanning
							// incoming.
							Value discovered = result.getValue(mode == Mode.OUTGOING ? OBJECT : SUBJECT);
							if (discovered instanceof BNode) {
								BNode node = (BNode) discovered;
								if (processedNodes.add(node)) {
									nodeQueue.add(node);
								}
							}
							return result;
						}
						records.close();
						records = null;
					}

					if (!nodeQueue.isEmpty()) {
						BNode nextNode = nodeQueue.poll();
						processedNodes.add(nextNode);
						records = open(nextNode, mode);
						continue;
					}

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
				// Cancellation ends the iteration quietly rather than throwing.
				return null;
			} catch (IOException e) {
				QueryEvaluationException queryException = new QueryEvaluationException(e);
				closePreserving(queryException);
				throw queryException;
			} catch (RuntimeException | Error fault) {
				closePreserving(fault);
				throw fault;
			}
		}

		/**
		 * Resumes from describeNameIndex within currentBindings and clears both after the last
		 * name, so the next call pulls a new row. For names [x, y] with only x bound, the first
		 * call returns x's value with index 1. The next call reads y as null, resets, and pulls
		 * the following row.
		 */
		private Value nextStartValue() {
			// Without this guard an empty name list would never clear currentBindings, and the
			// outer loop would spin.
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
					String describeName = describeNames.get(describeNameIndex++);
					Value value = currentBindings.getValue(describeName);
					if (describeNameIndex == describeNames.size()) {
						describeNameIndex = 0;
						currentBindings = null;
					}
					if (value != null) {
						return value;
					}
					if (currentBindings == null) {
						break;
					}
				}
			}
			return null;
		}

		/**
		 * An id of -1L, or an empty context constraint, yields the shared empty cursor, so nothing
		 * is scanned.
		 */
		private NativeDescribeRecordCursor open(Value value, Mode mode) {
			long id = source.idOf(value, mode == Mode.OUTGOING ? 1 : 4);
			if (id == -1L || contexts.isEmpty()) {
				return NativeDescribeRecordCursor.empty();
			}
			long subject = mode == Mode.OUTGOING ? id : -1L;
			long object = mode == Mode.INCOMING ? id : -1L;
			return new NativeDescribeRecordCursor(source, subject, object, contexts);
		}

		/**
		 * Record slots 0, 1 and 2 hold the subject, predicate and object ids. Returns null when
		 * any of them conflicts with a parent binding.
		 */
		private BindingSet materialize(long[] record) {
			Value subject = source.lazyValue(record[0], 1);
			Value predicate = source.lazyValue(record[1], 2);
			Value object = source.lazyValue(record[2], 4);
			if (!compatible(SUBJECT, subject) || !compatible(PREDICATE, predicate)
					|| !compatible(OBJECT, object)) {
				return null;
			}

			QueryBindingSet result = new QueryBindingSet(parentBindings);
			result.setBinding(SUBJECT, subject);
			result.setBinding(PREDICATE, predicate);
			result.setBinding(OBJECT, object);
			return result;
		}

		private boolean compatible(String variable, Value value) {
			Value bound = parentBindings.getValue(variable);
			return bound == null || bound.equals(value);
		}

		/**
		 * Returns false once the iteration is closed. Otherwise it sets the local token and
		 * forwards the request to the child rows when they support cooperative cancellation.
		 */
		@Override
		public boolean requestCancellation() {
			if (isClosed()) {
				return false;
			}
			cancellation.requestCancellation();
			if (sourceRows instanceof CooperativeCancellation) {
				((CooperativeCancellation) sourceRows).requestCancellation();
			}
			return true;
		}

		/**
		 * Sets the token first so that polling loops stop. It then closes the cursor and the child
		 * rows, rethrowing the first failure with any later one suppressed.
		 */
		@Override
		protected void handleClose() {
			cancellation.requestCancellation();
			Throwable closeFailure = null;
			if (records != null) {
				try {
					records.close();
				} catch (RuntimeException | Error failure) {
					closeFailure = failure;
				} finally {
					records = null;
				}
			}
			try {
				sourceRows.close();
			} catch (RuntimeException | Error failure) {
				if (closeFailure == null) {
					closeFailure = failure;
				} else if (failure != closeFailure) {
					closeFailure.addSuppressed(failure);
				}
			}
			if (closeFailure instanceof RuntimeException) {
				throw (RuntimeException) closeFailure;
			}
			if (closeFailure instanceof Error) {
				throw (Error) closeFailure;
			}
		}

		/**
		 * Used on failure paths so that an exception from close() cannot replace the failure being
		 * thrown.
		 */
		private void closePreserving(Throwable primary) {
			try {
				close();
			} catch (RuntimeException | Error closeFailure) {
				if (closeFailure != primary) {
					primary.addSuppressed(closeFailure);
				}
			}
		}
	}

	/**
	 * Streams the records matching a fixed subject or object id. It runs one scan without a
	 * context filter when contextIds is null, or one scan per fixed context id otherwise.
	 */
	private static final class NativeDescribeRecordCursor implements AutoCloseable {

		/**
		 * Created already closed, so next() returns null at once; holding no mutable state, it can
		 * be shared.
		 */
		private static final NativeDescribeRecordCursor EMPTY = new NativeDescribeRecordCursor();

		private final NativeLmdbQuerySource source;
		private final long subject;
		private final long object;
		private final long[] contextIds;
		/**
		 * Without fixed contexts this acts as a run-once flag: 0 before the single scan, and
		 * non-zero afterwards.
		 */
		private int contextIndex;
		private NativeLmdbQuerySource.CursorCancellation cursorCancellation;
		/** Tick counter for deadline polling, advanced once per record read. */
		private int pollTick;
		private RecordIterator current;
		private boolean closed;

		private NativeDescribeRecordCursor() {
			this.source = null;
			this.subject = -1L;
			this.object = -1L;
			this.contextIds = new long[0];
			this.closed = true;
		}

		private NativeDescribeRecordCursor(NativeLmdbQuerySource source, long subject, long object,
				ContextConstraint contexts) {
			this.source = source;
			this.subject = subject;
			this.object = object;
			this.contextIds = contexts.isFixed() ? contexts.ids : null;
		}

		static NativeDescribeRecordCursor empty() {
			return EMPTY;
		}

		long[] next(NativeCancellationToken cancellation) throws IOException {
			while (!closed && !cancellation.isCancellationRequested()) {
				// Captured on the first next() from the token passed in, then reused for every
				// context scan.
				if (cursorCancellation == null) {
					cursorCancellation = NativeLmdbQuerySource.captureCursorCancellation(cancellation);
				}
				if (current == null) {
					if (contextIds == null) {
						// The first call sees 0 and opens the one unfiltered scan; once that scan
						// is exhausted, the next pass sees 1 and ends the cursor.
						if (contextIndex++ != 0) {
							return null;
						}
						current = source.statements(subject, -1L, object, -1L, null, cursorCancellation);
					} else {
						if (contextIndex >= contextIds.length) {
							return null;
						}
						current = source.statements(subject, -1L, object, contextIds[contextIndex++], null,
								cursorCancellation);
					}
				}
				long[] record = current.next();
				// Advanced on every read, including the read that ends a scan, so deadline polling
				// also happens on empty contexts.
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (record != null) {
					return record;
				}
				current.close();
				current = null;
			}
			return null;
		}

		/**
		 * Idempotent. It closes only the open scan, and a later next() returns null.
		 */
		@Override
		public void close() {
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
