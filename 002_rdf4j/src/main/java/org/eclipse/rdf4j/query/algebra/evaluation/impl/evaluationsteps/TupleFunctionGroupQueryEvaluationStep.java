package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.CancellationPoints;

/**
 * Internal evaluation step for regions made up only of tuple functions.
 *
 * <p>
 * The region is collected during preparation only when every node is either a tuple-function call or a
 * non-scope-changing join, and every function argument is a variable or a constant. Other subtrees stay on their
 * existing compiler path.
 */
@InternalUseOnly
public final class TupleFunctionGroupQueryEvaluationStep implements QueryEvaluationStep {

	/**
	 * Prepared calls, in the left-to-right order of the join tree.
	 */
	private final QueryEvaluationStep[] calls;
	/**
	 * For each call, the names of its arguments that are Vars without a value; these must be bound
	 * before the call can run.
	 */
	private final String[][] requiredNames;

	private TupleFunctionGroupQueryEvaluationStep(QueryEvaluationStep[] calls, String[][] requiredNames) {
		this.calls = calls;
		this.requiredNames = requiredNames;
	}

	/**
	 * Return whether an expression consists entirely of a tuple-function region.
	 */
	public static boolean isTupleFunctionGroup(TupleExpr expression) {
		return collectCalls(expression) != null;
	}

	/**
	 * Collect all function nodes in a supported non-scope-changing join region.
	 */
	private static List<TupleFunctionCall> collectCalls(TupleExpr root) {
		List<TupleFunctionCall> calls = new ArrayList<>();
		// A stack preserves left-to-right order without making tree depth part of Java stack usage.
		Deque<TupleExpr> expressions = new ArrayDeque<>();
		expressions.push(root);
		while (!expressions.isEmpty()) {
			TupleExpr expression = expressions.pop();
			// The root Join is always expanded, even when it changes variable scope; nested
			// scope-changing joins reject the region.
			if (expression instanceof Join join
					&& (expression == root || !join.isVariableScopeChange())) {
				// Right is pushed before left so the left argument pops first.
				expressions.push(join.getRightArg());
				expressions.push(join.getLeftArg());
			} else if (expression instanceof TupleFunctionCall call) {
				calls.add(call);
			} else {
				// Keep unrelated algebra, including variable-scope-changing joins, on its prepared path.
				return null;
			}
		}
		return calls;
	}

	/**
	 * Prepare the group when its function arguments can be checked safely.
	 */
	static QueryEvaluationStep tryPrepare(
			TupleExpr right,
			EvaluationStrategy strategy,
			QueryEvaluationContext context) {
		List<TupleFunctionCall> calls = collectCalls(right);
		if (calls == null) {
			// Null tells the caller to fall back to the ordinary prepared path.
			return null;
		}
		QueryEvaluationStep[] prepared = new QueryEvaluationStep[calls.size()];
		// Extract and validate argument names before compiling any call.
		String[][] required = new String[calls.size()][];
		for (int i = 0; i < calls.size(); i++) {
			TupleFunctionCall call = calls.get(i);
			Set<String> names = new LinkedHashSet<>();
			for (ValueExpr argument : call.getArgs()) {
				if (argument instanceof Var var) {
					if (!var.hasValue()) {
						names.add(var.getName());
					}
				} else if (!(argument instanceof ValueConstant)) {
					// A custom argument expression cannot be inspected for scheduling, so do not optimize it.
					return null;
				}
			}
			required[i] = names.toArray(String[]::new);
		}
		for (int i = 0; i < calls.size(); i++) {
			// Compilation only starts after every call has passed validation, so a rejected region
			// is never partly compiled.
			prepared[i] = strategy.precompile(calls.get(i), context);
		}
		return new TupleFunctionGroupQueryEvaluationStep(prepared, required);
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return new LookAheadIteration<>() {
			// Each frame owns the iterator of one active function call; depth is at most the number of calls.
			private final Deque<Frame> frames = new ArrayDeque<>();
			// Marks calls that are on the current search path; each call runs at most once per
			// row.
			private final boolean[] selected = new boolean[calls.length];
			private BindingSet pending = bindings;

			@Override
			protected boolean forwardCancellation() {
				return true;
			}

			@Override
			protected BindingSet getNextElement() {
				try {
					while (true) {
						CancellationPoints.check(isCancellationRequested());
						if (pending != null) {
							// Each frame holds one distinct call, so a full stack means every call
							// has been applied to this row.
							if (frames.size() == calls.length) {
								BindingSet result = pending;
								pending = null;
								// Every call has contributed to this row.
								return result;
							}
							int call = readyCall(pending, selected);
							if (call < 0) {
								// No remaining call has all of its inputs bound; drop the row.
								pending = null;
								continue;
							}
							CloseableIteration<BindingSet> iterator;
							try {
								iterator = calls[call].evaluate(pending);
							} catch (ValueExprEvaluationException ignored) {
								pending = null;
								continue;
							}
							frames.push(new Frame(call, iterator));
							selected[call] = true;
							pending = null;
						}

						if (frames.isEmpty()) {
							return null;
						}
						Frame frame = frames.peek();
						if (frame.results.hasNext()) {
							pending = frame.results.next();
						} else {
							// Exhausted branches are closed in LIFO order.
							frames.pop();
							// Unmarking the call lets another branch schedule it again.
							selected[frame.call] = false;
							frame.results.close();
						}
					}
				} catch (RuntimeException | Error failure) {
					try {
						close();
					} catch (RuntimeException | Error closeFailure) {
						if (failure != closeFailure) {
							failure.addSuppressed(closeFailure);
						}
					}
					throw failure;
				}
			}

			@Override
			protected void handleClose() {
				// Clearing the marks keeps selected consistent with the now-empty frame stack.
				pending = null;
				Throwable closeFailure = null;
				// Close every open iterator, then rethrow the first close failure with the others suppressed.
				while (!frames.isEmpty()) {
					Frame frame = frames.pop();
					selected[frame.call] = false;
					try {
						frame.results.close();
					} catch (RuntimeException | Error error) {
						if (closeFailure == null) {
							closeFailure = error;
						} else if (closeFailure != error) {
							closeFailure.addSuppressed(error);
						}
					}
				}
				if (closeFailure instanceof RuntimeException runtime) {
					throw runtime;
				}
				if (closeFailure instanceof Error error) {
					throw error;
				}
			}
		};
	}

	/**
	 * Select the first unselected function whose unbound variable arguments are all bound. Constant arguments are
	 * ignored.
	 */
	private int readyCall(BindingSet bindings, boolean[] selected) {
		// The first ready call wins. Because collection order is fixed, the schedule for a given
		// set of bindings is deterministic.
		for (int i = 0; i < calls.length; i++) {
			if (selected[i]) {
				continue;
			}
			boolean ready = true;
			for (String name : requiredNames[i]) {
				if (!bindings.hasBinding(name)) {
					ready = false;
					break;
				}
			}
			if (ready) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Depth-first search state: the index of a call and its open result iterator.
	 */
	private record Frame(int call, CloseableIteration<BindingSet> results) {
	}
}
