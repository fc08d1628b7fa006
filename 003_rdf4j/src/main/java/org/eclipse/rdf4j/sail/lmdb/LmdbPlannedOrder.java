package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.BinaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.JoinQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.JoinIterator;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.LeftJoinIterator;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * Walks a planned query tree's single-source spine to find which statement pattern governs row ordering at a given
 * output binding - either the physical index order of that pattern's LMDB scan or the guaranteed natural emission
 * order of the query tree itself. Both modes share the same walker: they differ only in which operators on the spine
 * are traversed and which block.
 */
final class LmdbPlannedOrder {

	private final TupleExpr arg;
	private final Dataset dataset;
	private final boolean naturalOrder;
	/**
	 * Built lazily on the first right-side query and then reused; it analyses the whole tree from
	 * `arg` with an empty binding set.
	 */
	private QueryAlgebraBindingAnalysis bindingAnalysis;

	/**
	 * LMDB physical index order: projections, extensions, unary modifiers and order-preserving joins are traversed.
	 */
	LmdbPlannedOrder(TupleExpr arg, Dataset dataset) {
		this(arg, dataset, false);
	}

	/**
	 * Guaranteed natural emission order: only {@code BinaryTupleOperator} spines and repeatable filters are traversed,
	 * all other operators block.
	 */
	static LmdbPlannedOrder forNaturalOrder(TupleExpr arg) {
		return new LmdbPlannedOrder(arg, null, true);
	}

	private LmdbPlannedOrder(TupleExpr arg, Dataset dataset, boolean naturalOrder) {
		this.arg = arg;
		this.dataset = dataset;
		this.naturalOrder = naturalOrder;
	}

	/**
	 * The first visible binding, in sorted name order, that maps to the leading pattern's order variable, or empty
	 * when there is none.
	 */
	Optional<String> partitionBindingName() {
		final StatementPattern pattern = leadingStatementPattern();
		if (pattern == null) {
			return Optional.empty();
		}
		final Var order = pattern.getOrder();
		if (order == null || order.getName() == null) {
			return Optional.empty();
		}
		// Sorted so the answer is the same on every run when several visible bindings map to the
		// same order variable.
		final List<String> bindingNames = new ArrayList<>(arg.getBindingNames());
		Collections.sort(bindingNames);
		for (String bindingName : bindingNames) {
			if (order.getName().equals(sourceNameAt(bindingName))) {
				return Optional.of(bindingName);
			}
		}
		return Optional.empty();
	}

	boolean isOrderedBy(String bindingName) {
		final Leading leading = walk(bindingName);
		if (leading == null || leading.sourceName == null) {
			return false;
		}
		final Var order = leading.statementPattern.getOrder();
		return order != null && leading.sourceName.equals(order.getName());
	}

	/**
	 * The statement pattern the spine ultimately iterates, independent of any binding question; null when the spine
	 * does not bottom out in a single pattern.
	 */
	StatementPattern leadingStatementPattern() {
		final Leading leading = walk(null);
		return leading == null ? null : leading.statementPattern;
	}

	/**
	 * Maps a binding visible at the spine's top to its name in the leading pattern's emitted rows, or null when no
	 * single leading binding provably supplies it.
	 */
	String sourceNameAt(String visibleBindingName) {
		final Leading leading = walk(visibleBindingName);
		return leading == null ? null : leading.sourceName;
	}

	private Leading walk(String bindingName) {
		TupleExpr current = arg;
		String physical = bindingName;
		// Keeps the name as it is seen at the top, even after `physical` is renamed by
		// projections, because the natural-order injection check works with top-level names.
		final Set<String> naturalKey = naturalOrder && physical != null ? Set.of(physical) : null;
		// Set once a projection or a join may drop or supply the key: the leading pattern must then bind it on every
		// row.
		boolean verifyPartition = false;
		while (true) {
			if (current instanceof StatementPattern) {
				final StatementPattern pattern = (StatementPattern) current;
				// Checked only after a projection or join could have dropped or supplied the key;
				// until then, the pattern's own bindings decide.
				if (verifyPartition && !bindsKeyOnEveryRow(pattern, physical, dataset)) {
					return null;
				}
				return new Leading(pattern, physical);
			}
			// In natural-order mode, a unary operator other than a filter with a repeatable
			// condition stops the walk. Binary operators get past this check, but any that are not
			// joins still end at the final else.
			if (naturalOrder && !(current instanceof BinaryTupleOperator)
					&& !(current instanceof Filter && QueryEvaluationUtility.isRepeatable(((Filter) current).getCondition()))) {
				return null;
			}
			if (current instanceof Projection) {
				final Projection projection = (Projection) current;
				// A projection can drop the key, so the leading pattern now has to prove that it
				// binds the key on every row.
				verifyPartition |= physical != null;
				physical = physical == null ? null : mapProjection(projection.getProjectionElemList(), physical);
				current = projection.getArg();
			} else if (current instanceof MultiProjection) {
				final MultiProjection multiProjection = (MultiProjection) current;
				verifyPartition |= physical != null;
				physical = physical == null ? null : mapMultiProjection(multiProjection, physical);
				current = multiProjection.getArg();
			} else if (current instanceof Extension) {
				final Extension extension = (Extension) current;
				// No partition check is needed here, because an extension that computes the key
				// makes `physical` null.
				physical = physical == null ? null : mapExtension(extension, physical);
				current = extension.getArg();
			} else if (current instanceof QueryRoot || current instanceof Filter || current instanceof Slice
					|| current instanceof Distinct || current instanceof Reduced) {
				// These operators only remove rows or pass them through, so the key keeps its
				// name.
				current = ((UnaryTupleOperator) current).getArg();
			} else if (current instanceof Join || current instanceof LeftJoin) {
				final BinaryTupleOperator join = (BinaryTupleOperator) current;
				if (!preservesLeftGrouping(join)) {
					return null;
				}
				// With no binding asked about, only the leading pattern matters and the right side
				// is never looked at.
				if (physical != null) {
					final TupleExpr rightArg = join.getRightArg();
					if (naturalOrder) {
						if (!QueryEvaluationUtility.permitsBindingInjection(rightArg, naturalKey)) {
							return null;
						}
					} else if (rightArg.getClass() == StatementPattern.class) {
						verifyPartition |= rightArg.getBindingNames().contains(physical);
					} else {
						final QueryAlgebraBindingAnalysis.OutputFacts rightOutputs = rightOutputs(rightArg);
						if (!preservesBinding(rightArg, physical)) {
							return null;
						}
						verifyPartition |= rightOutputs.possibleOutputs().contains(physical);
					}
				}
				// Left rows drive the output order, so the walk always goes down the left side.
				current = join.getLeftArg();
			} else {
				return null;
			}
		}
	}

	// In natural order only the nested-loop join iterators keep left rows grouped; otherwise an inner join defers to
	// the evaluation step's own left-order rule.
	private boolean preservesLeftGrouping(BinaryTupleOperator join) {
		if (naturalOrder) {
			final String loop = join instanceof Join
					? JoinIterator.class.getSimpleName()
					: LeftJoinIterator.class.getSimpleName();
			return loop.equals(join.getAlgorithmName());
		}
		// Outside natural order, a left join is always accepted; an inner join must keep its left
		// order for this dataset.
		return !(join instanceof Join)
				|| JoinQueryEvaluationStep.preservesLeftArgOrder((Join) join, dataset);
	}

	private boolean preservesBinding(TupleExpr expression, String bindingName) {
		final QueryAlgebraBindingAnalysis.OutputFacts outputs = rightOutputs(expression);
		// A right side that is known to be empty emits no rows, so it cannot change the key.
		if (outputs.isKnownEmpty()) {
			return true;
		}
		// `&&` binds tighter than `||`. Fail when outputs are unknown, when the key is
		// overwritten, or when the key is neither retained nor a guaranteed output.
		if (!outputs.guaranteedOutputsKnown()
				|| outputs.overwrittenInputNames().contains(bindingName)
				|| !outputs.retainedInputNames().contains(bindingName)
				&& !outputs.guaranteedOutputs().contains(bindingName)) {
			return false;
		}
		// A projection sets its own outputs, so the recursion stops there; any other operator
		// needs every child to preserve the key.
		return expression instanceof Projection || expression instanceof MultiProjection
				|| TupleExprs.getChildren(expression).stream().allMatch(child -> preservesBinding(child, bindingName));
	}

	private QueryAlgebraBindingAnalysis.OutputFacts rightOutputs(TupleExpr rightArg) {
		if (bindingAnalysis == null) {
			bindingAnalysis = QueryAlgebraBindingAnalysis.forBindingAssignment(arg, EmptyBindingSet.getInstance());
		}
		return bindingAnalysis.outputFacts(rightArg);
	}

	/**
	 * True when {@code pattern} supplies the bindable {@code physical} term for every row it emits; a context variable
	 * only counts in a named-contexts scan whose dataset, if any, names no default graph.
	 */
	private static boolean bindsKeyOnEveryRow(StatementPattern pattern, String physical, Dataset dataset) {
		// A missing key can never be shown to be bound.
		if (physical == null) {
			return false;
		}
		if (binds(pattern.getSubjectVar(), physical) || binds(pattern.getPredicateVar(), physical)
				|| binds(pattern.getObjectVar(), physical)) {
			return true;
		}
		// A context variable counts only in a named-contexts scan. A dataset listing a null,
		// `RDF4J.NIL` or `SESAME.NIL` named graph makes the check fail.
		return binds(pattern.getContextVar(), physical)
				&& pattern.getScope() == StatementPattern.Scope.NAMED_CONTEXTS
				&& (dataset == null || dataset.getNamedGraphResources().stream()
						.noneMatch(graph -> graph == null || RDF4J.NIL.equals(graph) || SESAME.NIL.equals(graph)));
	}

	private static boolean binds(Var var, String name) {
		return var != null && !var.isConstant() && name.equals(var.getName());
	}

	/**
	 * Maps {@code logicalRow[bindingName]} to {@code physicalRow[sourceName]} through one projection, or null when no
	 * single source provably supplies the binding.
	 */
	static String mapProjection(ProjectionElemList projectionElemList, String bindingName) {
		String sourceName = null;
		for (ProjectionElem projectionElem : projectionElemList.getElements()) {
			final String targetName = projectionElem.getProjectionAlias()
					.orElse(projectionElem.getName());
			if (!bindingName.equals(targetName)) {
				continue;
			}
			// Two elements sending different sources to the same target make the source ambiguous.
			// The same source repeated is accepted.
			if (sourceName != null && !sourceName.equals(projectionElem.getName())) {
				return null;
			}
			sourceName = projectionElem.getName();
		}
		// Null when no element projects the binding.
		return sourceName;
	}

	/**
	 * Same mapping for a multi-projection: every template must expose the binding from the same source.
	 */
	static String mapMultiProjection(MultiProjection multiProjection, String bindingName) {
		String sourceName = null;
		for (ProjectionElemList projectionElemList : multiProjection.getProjections()) {
			final String templateSource = mapProjection(projectionElemList, bindingName);
			// If one template does not expose the binding, no single source can be proven.
			if (templateSource == null) {
				return null;
			}
			if (sourceName == null) {
				sourceName = templateSource;
			} else if (!sourceName.equals(templateSource)) {
				return null;
			}
		}
		return sourceName;
	}

	/**
	 * Maps {@code logicalRow[bindingName]} to {@code physicalRow[sourceName]} through one extension or null when the
	 * expression computes the binding out of sight.
	 */
	static String mapExtension(Extension extension, String bindingName) {
		// A name that no evaluated element assigns passes through unchanged.
		String sourceName = bindingName;
		// Each sequential extension may consume the current source name, so later elements are resolved first.
		for (int i = extension.getElements().size() - 1; i >= 0; i--) {
			final ExtensionElem element = extension.getElements().get(i);
			if (sourceName.equals(element.getName()) && TupleExprs.isEvaluatedExtensionElement(element)) {
				// Only a plain copy of an unbound, named variable keeps the source traceable.
				if (!(element.getExpr() instanceof Var)
						|| ((Var) element.getExpr()).hasValue()
						|| ((Var) element.getExpr()).getName() == null) {
					return null;
				}
				sourceName = ((Var) element.getExpr()).getName();
			}
		}
		return sourceName;
	}

	private static final class Leading {

		private final StatementPattern statementPattern;
		private final String sourceName;

		private Leading(StatementPattern statementPattern, String sourceName) {
			this.statementPattern = statementPattern;
			this.sourceName = sourceName;
		}
	}
}
