/*
 * Adds computed bindings to each solution from an argument step, evaluating the non-aggregate
 * elements of an extension in declaration order. tryCreate compiles every element into an
 * Assignment holding two evaluators, one over binding sets and one over native result rows, and
 * returns null when any element cannot be compiled. At run time, evaluate streams plain binding
 * sets through ExtensionIteration unless the argument needs native rows, in which case
 * evaluateNative extends each row's schema and fills the new cells. physicalPlan wraps the child's
 * plan, summing per-assignment operation counts and deriving output-column evidence, and supplies
 * a rebind recipe that reuses this step's structure when the child plan can be rebound.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.AggregateOperator;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.MathUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

@Experimental
final class NativeBindingSetExtensionStep implements NativeResultStep, LmdbNativePhysicalPlan {

	private final QueryEvaluationStep arg;
	private final Assignment[] assignments;

	/**
	 * Returns null when the extension cannot be handled here, or the argument itself when every
	 * element is an aggregate already produced by the group, so no wrapper is needed.
	 */
	static QueryEvaluationStep tryCreate(QueryEvaluationStep arg, Extension extension, Group group,
			LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		List<Assignment> assignments = new ArrayList<>();

		for (ExtensionElem element : extension.getElements()) {
			// An aggregate is not recomputed: it is accepted only if the group already binds the
			// same name to an equal operator.
			if (element.getExpr() instanceof AggregateOperator) {
				if (!matchesGroupBinding(element, group)) {
					return null;
				}
				continue;
			}

			NativeBindingSetValueEvaluator evaluator = NativeBindingSetValueCompiler.compile(element.getExpr(),
					strategy, context);
			if (evaluator == null) {
				return null;
			}
			// The expression is cloned so later changes to the query tree do not affect the stored
			// copy, and the fresh Object gives each assignment a unique identity used as its
			// column definition in output evidence.
			assignments.add(new Assignment(element.getName(), evaluator,
					physicalEvaluator(element.getExpr(), strategy, context),
					physicalOperations(element.getExpr()),
					element.getExpr().clone(), new Object()));
		}

		return assignments.isEmpty() ? arg : new NativeBindingSetExtensionStep(arg, assignments.toArray(Assignment[]::new));
	}

	/**
	 * Both the name and the operator must match on the same group element; a matching name with a
	 * different aggregate does not count.
	 */
	private static boolean matchesGroupBinding(ExtensionElem extensionElem, Group group) {
		for (GroupElem groupElem : group.getGroupElements()) {
			if (extensionElem.getName().equals(groupElem.getName())
					&& extensionElem.getExpr().equals(groupElem.getOperator())) {
				return true;
			}
		}
		return false;
	}

	private NativeBindingSetExtensionStep(QueryEvaluationStep arg, Assignment[] assignments) {
		this.arg = arg;
		this.assignments = assignments;
	}

	/**
	 * Returns null, meaning no physical plan, when any assignment has an expression the native
	 * path does not model or when the argument is not a native step. Math.addExact throws
	 * ArithmeticException instead of letting the operation total wrap around.
	 */
	@Override
	public NativePhysicalResultPlan physicalPlan(BindingSet bindings) {
		int operations = 0;
		for (Assignment assignment : assignments) {
			if (assignment.operations() < 0) {
				return null;
			}
			operations = Math.addExact(operations, assignment.operations());
		}
		NativePhysicalResultPlan child = arg instanceof NativeResultStep nativeArg
				? nativeArg.physicalPlan(bindings)
				: null;
		return child == null ? null : physicalResult(child, operations);
	}

	/**
	 * Columns are resolved in assignment order over a map that grows as each one is added, so an
	 * assignment can read a column an earlier assignment produced. If any column cannot be
	 * derived, all evidence is dropped, not just that column.
	 */
	private NativePhysicalResultPlan physicalResult(NativePhysicalResultPlan child, int operations) {
		NativeAggregateCostQuotes.Input input = child.input().expressions(operations);
		NativePhysicalOutputEvidence evidence = child.outputEvidence();
		if (evidence != null) {
			Map<String, NativePhysicalOutputEvidence.Column> columns = new LinkedHashMap<>(evidence.columns());
			for (Assignment assignment : assignments) {
				NativePhysicalOutputEvidence.Column column = outputColumn(assignment.expression(), columns,
						assignment.definition());
				if (column == null) {
					evidence = null;
					break;
				}
				columns.put(assignment.name(), column);
			}
			if (evidence != null) {
				evidence = evidence.withColumns(input, columns);
			}
		}
		return physicalResult(child, operations, input, evidence);
	}

	/**
	 * The rebind recipe is offered only when the child plan has one. It accepts a prepared step
	 * only if that step has the same number of assignments with equal names, operation counts and
	 * expressions, position by position. It then rebinds the child against the prepared step's own
	 * argument and reuses this plan's cost input and evidence.
	 */
	private NativePhysicalResultPlan physicalResult(
			NativePhysicalResultPlan child, int operations, NativeAggregateCostQuotes.Input input,
			NativePhysicalOutputEvidence evidence) {
		return new NativePhysicalResultPlan(new NativeBindingSetExtensionStep(child.step(), assignments), input,
				child.rebindRecipe() == null ? null : (prepared, worker, bindings) -> {
					if (!(prepared instanceof NativeBindingSetExtensionStep actual)
							|| assignments.length != actual.assignments.length) {
						return null;
					}
					for (int index = 0; index < assignments.length; index++) {
						if (!assignments[index].name().equals(actual.assignments[index].name())
								|| assignments[index].operations() != actual.assignments[index].operations()
								|| !assignments[index].expression().equals(actual.assignments[index].expression())) {
							return null;
						}
					}
					NativePhysicalResultPlan rebound = child.rebind(actual.arg, worker, bindings);
					return rebound == null ? null : actual.physicalResult(rebound, operations, input, evidence);
				},
				"EXTENSION[" + child.physicalProperties() + "]", evidence);
	}

	/**
	 * Returns null when the column's contents cannot be described. An unbound variable passes
	 * through its source column, which is itself null if the source has no such column. A constant
	 * or bound variable is always BOUND. For a math expression the result may be BOUND, UNBOUND or
	 * ERROR, since the operation can fail even when both inputs are bound.
	 */
	private static NativePhysicalOutputEvidence.Column outputColumn(
			ValueExpr expression, Map<String, NativePhysicalOutputEvidence.Column> columns, Object definition) {
		if (expression instanceof Var variable && !variable.hasValue()) {
			return columns.get(variable.getName());
		}
		if (expression instanceof Var || expression instanceof ValueConstant) {
			return new NativePhysicalOutputEvidence.Column(
					definition, NativeResultCell.Kind.RDF_TERM, NativePhysicalOutputEvidence.Domain.RDF_TERM,
					NativeAggregateResultDemand.FULL_VALUE, List.of(NativeResultCell.State.BOUND));
		}
		if (expression instanceof FunctionCall function
				&& FN.STRING_LENGTH.stringValue().equals(function.getURI())
				&& function.getArgs().size() == 1) {
			NativePhysicalOutputEvidence.Column argument = outputColumn(function.getArgs().getFirst(), columns,
					definition);
			return argument == null ? null : argument.length(definition);
		}
		if (expression instanceof MathExpr math) {
			NativePhysicalOutputEvidence.Column left = outputColumn(math.getLeftArg(), columns, definition);
			NativePhysicalOutputEvidence.Column right = outputColumn(math.getRightArg(), columns, definition);
			return left == null || right == null
					|| left.kind() != NativeResultCell.Kind.RDF_TERM
					|| right.kind() != NativeResultCell.Kind.RDF_TERM
					? null : new NativePhysicalOutputEvidence.Column(
							definition, NativeResultCell.Kind.RDF_TERM, NativePhysicalOutputEvidence.Domain.RDF_TERM,
							NativeAggregateResultDemand.FULL_VALUE,
							List.of(NativeResultCell.State.BOUND, NativeResultCell.State.UNBOUND,
									NativeResultCell.State.ERROR));
		}
		// Any other expression form gives no evidence, which drops evidence for the whole step.
		return null;
	}

	/**
	 * Counts nodes in the expression tree, and returns -1 if any node is of a form the native path
	 * does not handle. For example, ?x + STRLEN(?y) gives 1 + 1 + (1 + 1) = 4.
	 */
	private static int physicalOperations(ValueExpr expression) {
		if (expression instanceof Var || expression instanceof ValueConstant) {
			return 1;
		}
		if (expression instanceof FunctionCall function
				&& FN.STRING_LENGTH.stringValue().equals(function.getURI())
				&& function.getArgs().size() == 1) {
			int child = physicalOperations(function.getArgs().get(0));
			return child < 0 ? -1 : Math.addExact(1, child);
		}
		if (expression instanceof MathExpr math) {
			int left = physicalOperations(math.getLeftArg());
			int right = physicalOperations(math.getRightArg());
			return left < 0 || right < 0 ? -1 : Math.addExact(1, Math.addExact(left, right));
		}
		return -1;
	}

	/**
	 * Native rows are converted back to RDF binding sets only when the argument insists on
	 * producing native results. Otherwise the plain binding-set path is used.
	 */
	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		if (requiresPhysicalResults()) {
			return NativeResultSteps.rdf(evaluateNative(bindings));
		}
		CloseableIteration<BindingSet> delegate = arg.evaluate(bindings);
		return new ExtensionIteration(delegate, assignments, NativeExecutionContextCarrier.contextOf(delegate));
	}

	@Override
	public boolean requiresPhysicalResults() {
		return arg instanceof NativeResultStep nativeStep && nativeStep.requiresPhysicalResults();
	}

	/**
	 * The schema is rebuilt for each source row from that row's own schema. Source columns keep
	 * their positions and assignment names not already present are appended. For example, with
	 * source columns [a, b] and assignments c then a, the indices are a=0, b=1, c=2, and a is
	 * overwritten in place.
	 */
	@Override
	public NativeResultCursor evaluateNative(BindingSet bindings) {
		NativeResultCursor delegate = NativeResultSteps.open(arg, bindings);
		return NativeResultSteps.map(delegate, source -> {
			Map<String, Integer> indices = new LinkedHashMap<>();
			for (int index = 0; index < source.schema().size(); index++) {
				indices.put(source.schema().name(index), index);
			}
			for (Assignment assignment : assignments) {
				indices.computeIfAbsent(assignment.name(), ignored -> indices.size());
			}
			NativeResultRow.Schema schema = new NativeResultRow.Schema(indices.keySet().toArray(String[]::new));
			NativeResultCell[] cells = new NativeResultCell[schema.size()];
			for (int index = 0; index < cells.length; index++) {
				cells[index] = source.cell(schema.name(index));
			}
			NativeResultRow current = new NativeResultRow(schema, cells);
			// The row is rebuilt after each assignment so the next evaluator sees the values
			// assigned before it.
			for (Assignment assignment : assignments) {
				cells[indices.get(assignment.name())] = assignment.physical()
						.evaluate(current, delegate.executionContext());
				current = new NativeResultRow(schema, cells);
			}
			return current;
		});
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
		return "NativeBindingSetExtension(assignments=" + assignments.length + ", arg=" + inner + ")";
	}

	private record Assignment(
			String name, NativeBindingSetValueEvaluator evaluator, PhysicalEvaluator physical, int operations,
			ValueExpr expression, Object definition) {}

	@FunctionalInterface
	private interface PhysicalEvaluator {
		NativeResultCell evaluate(NativeResultRow row, NativeExecutionContext execution);
	}

	/**
	 * Var, constant, STRLEN with one argument and MathExpr are evaluated directly on row cells.
	 * Any other expression falls back to the compiled binding-set evaluator, which converts the
	 * row to a binding set first.
	 */
	private static PhysicalEvaluator physicalEvaluator(
			ValueExpr expression, LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		if (expression instanceof Var variable) {
			return variable.hasValue() ? (row, execution) -> NativeResultCell.term(variable.getValue())
					: (row, execution) -> row.cell(variable.getName());
		}
		if (expression instanceof ValueConstant constant) {
			return (row, execution) -> NativeResultCell.term(constant.getValue());
		}
		final ValueFactory factory = strategy.valueFactory();
		if (expression instanceof FunctionCall function
				&& FN.STRING_LENGTH.stringValue().equals(function.getURI())
				&& function.getArgs().size() == 1) {
			PhysicalEvaluator input = physicalEvaluator(function.getArgs().get(0), strategy, context);
			return (row, execution) -> {
				NativeResultCell cell = input.evaluate(row, execution);
				// An unbound or errored input makes the string length an error, not an unbound
				// result.
				if (cell.state() != NativeResultCell.State.BOUND) {
					return NativeResultCell.error();
				}
				final long length;
				// A lexical summary already carries the code-point count, so the value need not be
				// materialised. Otherwise the label is measured in code points rather than UTF-16
				// chars, so a supplementary character counts as 1.
				if (cell.kind() == NativeResultCell.Kind.LEXICAL_SUMMARY) {
					length = cell.codePointLength();
				} else {
					Value value = cell.value();
					if (!(value instanceof Literal literal) || !QueryEvaluationUtility.isStringLiteral(literal)) {
						return NativeResultCell.error();
					}
					String label = literal.getLabel();
					length = label.codePointCount(0, label.length());
				}
				return NativeResultCell.term(factory.createLiteral(Long.toString(length), CoreDatatype.XSD.INTEGER));
			};
		}
		if (expression instanceof MathExpr math) {
			PhysicalEvaluator left = physicalEvaluator(math.getLeftArg(), strategy, context);
			PhysicalEvaluator right = physicalEvaluator(math.getRightArg(), strategy, context);
			return (row, execution) -> {
				NativeResultCell l = left.evaluate(row, execution);
				NativeResultCell r = right.evaluate(row, execution);
				// Both operands must be bound literals. MathUtil failures such as an incompatible
				// datatype are turned into an error cell and not thrown.
				if (l.state() != NativeResultCell.State.BOUND || r.state() != NativeResultCell.State.BOUND) {
					return NativeResultCell.error();
				}
				var leftValue = l.value();
				var rightValue = r.value();
				if (!(leftValue instanceof Literal leftLiteral)
						|| !(rightValue instanceof Literal rightLiteral)) {
					return NativeResultCell.error();
				}
				try {
					return NativeResultCell.term(
							MathUtil.compute(leftLiteral, rightLiteral, math.getOperator(), factory));
				} catch (ValueExprEvaluationException failure) {
					return NativeResultCell.error();
				}
			};
		}
		NativeBindingSetValueEvaluator fallback = NativeBindingSetValueCompiler.compile(expression, strategy, context);
		return (row, execution) -> {
			NativeValueOutcome outcome = fallback.evaluate(row.toBindingSet(), execution);
			// A non-error unbound outcome yields an unbound cell, so the assigned variable stays
			// unset rather than erroring.
			return outcome.isBound()
					? NativeResultCell.term(outcome.value())
					: outcome.kind() == NativeValueOutcome.Kind.ERROR
							? NativeResultCell.error()
							: NativeResultCell.unbound();
		};
	}

	/**
	 * Streams binding sets for the non-native path. It closes itself when the delegate is
	 * exhausted or throws, and it keeps a lease on the delegate's execution context until close.
	 */
	private static final class ExtensionIteration implements CloseableIteration<BindingSet>, CooperativeCancellation,
			NativeExecutionContextCarrier {

		private final CloseableIteration<BindingSet> delegate;
		private final Assignment[] assignments;
		private final NativeExecutionContext executionContext;
		private final NativeExecutionContext.Lease lease;
		private boolean closed;

		private ExtensionIteration(CloseableIteration<BindingSet> delegate, Assignment[] assignments,
				NativeExecutionContext executionContext) {
			this.delegate = delegate;
			this.assignments = assignments;
			this.executionContext = executionContext;
			this.lease = NativeExecutionContextCarrier.retain(delegate);
		}

		@Override
		public boolean hasNext() {
			if (closed) {
				return false;
			}
			try {
				boolean result = delegate.hasNext();
				if (!result) {
					close();
				}
				return result;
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
			try {
				BindingSet source = delegate.next();
				// The source bindings are copied into a new mutable set, so the delegate's binding
				// set is never modified.
				MapBindingSet result = new MapBindingSet(source.size() + assignments.length);
				for (Binding binding : source) {
					result.setBinding(binding);
				}
				// Each assignment sees the bindings set by earlier ones. An unbound or error
				// outcome removes the name, which also drops a value of that name coming from the
				// source.
				for (Assignment assignment : assignments) {
					NativeValueOutcome outcome = assignment.evaluator().evaluate(result, executionContext);
					if (outcome.isBound()) {
						result.setBinding(assignment.name(), outcome.value());
					} else {
						result.removeBinding(assignment.name());
					}
				}
				return result;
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

		/**
		 * Idempotent, so the lease is released only once even when hasNext and an error path both
		 * close.
		 */
		@Override
		public void close() {
			if (!closed) {
				closed = true;
				NativeExecutionContextCarrier.closeWithLease(delegate, lease);
			}
		}

		/**
		 * After close no cancellation is forwarded. Otherwise the request goes to the delegate
		 * only if it supports cooperative cancellation.
		 */
		@Override
		public boolean requestCancellation() {
			return !closed && delegate instanceof CooperativeCancellation cancellation
					&& cancellation.requestCancellation();
		}

		@Override
		public NativeExecutionContext executionContext() {
			return executionContext;
		}
	}
}
