package org.eclipse.rdf4j.query.algebra.evaluation.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare.CompareOp;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Now;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * Rules of SPARQL expression evaluation shared by the evaluation steps, the optimizers and the functions.
 * <p>
 * Function calls are <em>pinned</em> to the function that the registry holds when the query is prepared.
 */
public final class QueryEvaluationUtility {

	/** The outcome of a comparison that reports a type error as a value instead of throwing it. */
	public enum Result {
		_true,
		_false,
		incompatible;

		static Result of(boolean value) {
			return value ? _true : _false;
		}
	}

	private QueryEvaluationUtility() {
	}

	/**
	 * A step that prepares query model trees for evaluation and may keep state between the trees of one query until it
	 * is closed.
	 */
	public interface QueryModelPreparation extends AutoCloseable {

		/** The prepared form of {@code node}, which may be the node itself. */
		QueryModelNode prepare(QueryModelNode node);

		/** Forgets what was prepared for {@code changedNode} and its ancestors. */
		void invalidate(QueryModelNode changedNode);

		/** Forgets what was prepared for every tree, keeping the state of the query. */
		void resetTraversal();

		/** The outermost sub-query projections under {@code expression}. */
		default List<Projection> firstSubqueryProjections(TupleExpr expression) {
			return QueryEvaluationUtility.firstSubqueryProjections(expression);
		}

		@Override
		void close();
	}

	/**
	 * Whether the tree is repeatable within one prepared query, whose function calls are pinned: the same rule as
	 * {@link #isRepeatable(QueryModelNode)}.
	 */
	public static boolean isRepeatableWithinPreparation(QueryModelNode node) {
		return isRepeatable(node);
	}

	/** The outermost sub-query projections under {@code expression}, without those nested in them. */
	public static List<Projection> firstSubqueryProjections(TupleExpr expression) {
		List<Projection> found = new ArrayList<>();
		expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Projection node) {
				if (node.isSubquery()) {
					found.add(node);
				} else {
					super.meet(node);
				}
			}
		});
		return found;
	}

	/**
	 * Whether evaluating the tree substitutes the incoming row into a nested pattern: it holds an EXISTS, IN, ANY or ALL
	 * sub-query or a LATERAL join, whose results depend on the whole row rather than on the tree's own variables.
	 */
	public static boolean usesMappingParameterizedEvaluation(QueryModelNode tree) {
		boolean[] parameterized = { false };
		tree.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				if (node instanceof SubQueryValueOperator || node instanceof Lateral) {
					parameterized[0] = true;
				} else {
					super.meetNode(node);
				}
			}
		});
		return parameterized[0];
	}

	/** The names among {@code candidates} that the tree reads as variables, in order. */
	public static Set<String> mappingParameterNames(QueryModelNode tree, Set<String> candidates) {
		Set<String> names = new TreeSet<>();
		tree.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Var node) {
				if (!node.hasValue() && candidates.contains(node.getName())) {
					names.add(node.getName());
				}
			}
		});
		return names;
	}

	/** The effective boolean value of {@code value}; empty when it has none. */
	public static Optional<Boolean> getEffectiveBooleanValue(Value value) {
		try {
			return Optional.of(QueryEvaluationUtil.getEffectiveBooleanValue(value));
		} catch (ValueExprEvaluationException e) {
			return Optional.empty();
		}
	}

	/** {@link QueryEvaluationUtil#compare(Value, Value, CompareOp, boolean)}, with an error as {@code incompatible}. */
	public static Result compare(Value left, Value right, CompareOp operator, boolean strict) {
		try {
			return Result.of(QueryEvaluationUtil.compare(left, right, operator, strict));
		} catch (ValueExprEvaluationException e) {
			return Result.incompatible;
		}
	}

	/** Whether {@code literal} is a string literal: simple, {@code xsd:string} or language-tagged. */
	public static boolean isStringLiteral(Literal literal) {
		CoreDatatype datatype = literal.getCoreDatatype();
		return datatype == CoreDatatype.XSD.STRING || literal.getLanguage().isPresent();
	}

	/**
	 * Whether two string literals are compatible arguments of a SPARQL string function: both simple or
	 * {@code xsd:string}, both with the same language tag, or the first tagged and the second not.
	 */
	public static boolean compatibleArguments(Literal first, Literal second) {
		if (!isStringLiteral(first) || !isStringLiteral(second)) {
			return false;
		}
		return second.getLanguage().isEmpty() || second.getLanguage().equals(first.getLanguage());
	}

	/** A literal with {@code label} and the same language tag and direction, or the same datatype, as {@code source}. */
	public static Literal createStringLiteralOfSameKind(String label, Literal source, ValueFactory vf) {
		if (source.getLanguage().isPresent()) {
			Literal.BaseDirection direction = source.getBaseDirection();
			return direction == Literal.BaseDirection.NONE ? vf.createLiteral(label, source.getLanguage().get())
					: vf.createLiteral(label, source.getLanguage().get(), direction);
		}
		return vf.createLiteral(label, source.getDatatype());
	}

	private static final String PINNED_FUNCTION = QueryEvaluationUtility.class.getName() + ".pinnedFunction";

	/**
	 * The function that a call names: the one pinned to it, or else the one registered under its IRI.
	 */
	public static Optional<Function> resolveFunction(FunctionCall call) {
		if (call.getQueryModelMetadata(PINNED_FUNCTION) instanceof Function pinned) {
			return Optional.of(pinned);
		}
		return FunctionRegistry.getInstance().get(call.getURI());
	}

	/**
	 * Pins to each function call in the tree the function it resolves to now, so that the plan keeps it whatever is
	 * registered later; returns the tree.
	 */
	public static <T extends QueryModelNode> T pinFunctions(T tree) {
		tree.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(FunctionCall node) {
				resolveFunction(node).ifPresent(function -> node.setQueryModelMetadata(PINNED_FUNCTION, function));
				super.meet(node);
			}
		});
		return tree;
	}

	/**
	 * Whether the function gives the same value for the same arguments.
	 */
	public static boolean isRepeatable(Function function) {
		return function.getDeterminism() == Function.Determinism.DETERMINISTIC;
	}

	/**
	 * Whether evaluating the tree twice gives the same result: it calls no volatile or unknown function and makes no
	 * fresh blank node.
	 */
	public static boolean isRepeatable(QueryModelNode tree) {
		boolean[] repeatable = { true };
		tree.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(FunctionCall node) {
				if (!resolveFunction(node).map(QueryEvaluationUtility::isRepeatable).orElse(false)) {
					repeatable[0] = false;
				}
				super.meet(node);
			}

			@Override
			public void meet(BNodeGenerator node) {
				repeatable[0] = false;
			}

			@Override
			public void meetOther(QueryModelNode node) {
				if (node instanceof TupleFunctionCall) {
					repeatable[0] = false;
				}
				super.meetOther(node);
			}
		});
		return repeatable[0];
	}

	/**
	 * Whether evaluating the tree may fail the whole query: a call of an unknown function or tuple function, or a
	 * SERVICE that is not silent.
	 */
	public static boolean mayRaiseQueryFatalError(QueryModelNode tree) {
		boolean[] fatal = { false };
		tree.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(FunctionCall node) {
				fatal[0] |= resolveFunction(node).isEmpty();
				super.meet(node);
			}

			@Override
			public void meetOther(QueryModelNode node) {
				if (node instanceof TupleFunctionCall call) {
					fatal[0] |= TupleFunctionRegistry.getInstance().get(call.getURI()).isEmpty();
				}
				super.meetOther(node);
			}

			@Override
			public void meet(Service node) {
				fatal[0] |= !node.isSilent();
				super.meet(node);
			}
		});
		return fatal[0];
	}

	/**
	 * Whether the tree may be left out of a plan without being evaluated: nothing in it can fail the query.
	 */
	public static boolean canDiscardWithoutEvaluation(QueryModelNode tree) {
		return !mayRaiseQueryFatalError(tree);
	}

	/**
	 * Whether a constant call of the function may be folded into the plan.
	 */
	public static boolean isSafeForPlanConstantFolding(Function function, QueryExecutionPolicy policy) {
		// NOW is the same within one query, but its instant is the query's own, not the planner's.
		return isRepeatable(function) && !(function instanceof Now);
	}

	/**
	 * Whether fixed values of the names may be bound into the tree before it is evaluated: no BIND, VALUES,
	 * aggregate or subquery inside it assigns or hides one of them.
	 */
	public static boolean permitsBindingInjection(TupleExpr tree, Set<String> names) {
		boolean[] permitted = { true };
		tree.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(ExtensionElem node) {
				permitted[0] &= !names.contains(node.getName());
				super.meet(node);
			}

			@Override
			public void meet(BindingSetAssignment node) {
				permitted[0] &= Collections.disjoint(node.getBindingNames(), names);
			}

			@Override
			public void meet(Group node) {
				permitted[0] &= Collections.disjoint(node.getAggregateBindingNames(), names);
				super.meet(node);
			}

			@Override
			public void meet(Projection node) {
				permitted[0] &= node.getBindingNames().containsAll(names);
				super.meet(node);
			}
		});
		return permitted[0];
	}

	/**
	 * The safety facts of a query tree, with its function calls pinned as they resolve now.
	 */
	public static QuerySafetySnapshot querySafetySnapshot(QueryModelNode root, QueryExecutionPolicy policy) {
		return new QuerySafetySnapshot(pinFunctions(root), policy);
	}

	/**
	 * What a planner may do with the nodes of one query tree.
	 */
	public static final class QuerySafetySnapshot {

		private final QueryModelNode root;
		private final QueryExecutionPolicy policy;

		private QuerySafetySnapshot(QueryModelNode root, QueryExecutionPolicy policy) {
			this.root = root;
			this.policy = policy;
		}

		public boolean isRepeatable(QueryModelNode node) {
			return QueryEvaluationUtility.isRepeatable(node);
		}

		public boolean mayRaiseQueryFatalError(QueryModelNode node) {
			return QueryEvaluationUtility.mayRaiseQueryFatalError(node);
		}

		public boolean permitsBindingInjection(TupleExpr tree, Set<String> names) {
			return QueryEvaluationUtility.permitsBindingInjection(tree, names);
		}
	}
}
