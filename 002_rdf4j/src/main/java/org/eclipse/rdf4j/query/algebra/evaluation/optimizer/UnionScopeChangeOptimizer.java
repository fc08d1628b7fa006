/*
 * Finds each Union marked as a variable scope change and decides, one at a time, whether that
 * marker can be dropped so the union's branches see bindings arriving from enclosing joins. For
 * each candidate it gathers the names that sibling join operands may produce or overwrite. It then
 * checks that both branches contain only node kinds it can reason about and are repeatable. Next
 * it clones the union with its markers cleared, analyses the clone against those inputs, and
 * compares every filter condition and extension expression pairwise with the original. Only when
 * all comparisons hold are the markers cleared on the real tree, after which the shared analysis
 * is invalidated so later candidates see the change.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.VariableScopeChange;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis.Dependencies;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis.OutputFacts;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis.ReadOnlyContext;

/**
 * Clears the variable scope change marker of a UNION when its branches can safely accept the inputs of the
 * enclosing joins.
 */
public class UnionScopeChangeOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		// A null tree has nothing to rewrite.
		if (tupleExpr == null) {
			return;
		}
		// One analysis, seeded with the caller's binding values, is shared by every candidate
		// union and invalidated whenever the tree changes.
		QueryAlgebraBindingAnalysis analysis = QueryAlgebraBindingAnalysis
				.withBindingValues(tupleExpr, bindings);
		List<Union> unions = new ArrayList<>();
		// Unions are collected before any are changed, so the traversal never sees a tree being
		// mutated; super.meet runs first, so nested unions are listed before the unions that
		// enclose them.
		tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Union union) {
				super.meet(union);
				if (union.isVariableScopeChange()) {
					unions.add(union);
				}
			}
		});

		for (Union union : unions) {
			// Re-checked here because earlier iterations of this loop change markers in the tree.
			if (!union.isVariableScopeChange()) {
				continue;
			}
			CandidateInputs candidateInputs = candidateInputs(union, analysis);
			if (candidateInputs == null || !canAcceptInputs(union, candidateInputs, analysis)) {
				continue;
			}
			union.setVariableScopeChange(false);
			// Invalidated before the branch walk so contextAt and visitScoped compute contexts for
			// the union without its marker.
			analysis.invalidate(tupleExpr);
			clearSafeBranchScopes(union.getLeftArg(), analysis);
			clearSafeBranchScopes(union.getRightArg(), analysis);
			// The branch walk cleared further markers, so cached facts are dropped again before
			// the next union is examined.
			analysis.invalidate(tupleExpr);
		}
	}

	/**
	 * Walks upward from the union, adding the possible outputs and overwritten names of the other
	 * operand of each Join it passes. It returns null when the union's binding domain is unknown
	 * or any sibling's outputs are unknown. It also returns null when it reaches a parent that is
	 * neither Join nor QueryRoot but has a Join above it; for Join(A, Filter(Union)) the Filter
	 * parent triggers this.
	 */
	private CandidateInputs candidateInputs(Union union, QueryAlgebraBindingAnalysis analysis) {
		Set<String> possibleSiblingInputs = new HashSet<>();
		Set<String> overwrittenSiblingInputs = new HashSet<>();
		ReadOnlyContext unionInput = analysis.contextAt(union);
		if (!unionInput.bindingDomainKnown()) {
			return null;
		}

		QueryModelNode current = union;
		while (current.getParentNode() != null) {
			QueryModelNode parent = current.getParentNode();
			// The union is skipped because it is a boundary through its own marker; any other
			// boundary means the inputs collected so far are all that can reach the union.
			if (current != union && isInputBoundary(current)) {
				break;
			}
			if (parent instanceof Join) {
				Join join = (Join) parent;
				TupleExpr sibling = current == join.getLeftArg() ? join.getRightArg() : join.getLeftArg();
				ReadOnlyContext siblingInput = analysis.contextAt(sibling);
				OutputFacts siblingFacts = analysis.outputFacts(sibling, siblingInput);
				if (!siblingFacts.possibleOutputsKnown()) {
					return null;
				}
				possibleSiblingInputs.addAll(siblingFacts.possibleOutputs());
				overwrittenSiblingInputs.addAll(siblingFacts.overwrittenInputNames());
			} else if (parent instanceof QueryRoot) {
				// continue upward
			} else if (hasJoinAncestor(parent)) {
				return null;
			} else {
				// A non-join parent with no Join above it adds no further inputs.
				break;
			}
			current = parent;
		}

		// The full input set is sibling outputs plus the names visible at the union and the names
		// guaranteed from outside.
		Set<String> allInputs = new HashSet<>(possibleSiblingInputs);
		allInputs.addAll(unionInput.visibleNames());
		allInputs.addAll(unionInput.externalGuaranteedNames());
		return new CandidateInputs(possibleSiblingInputs, allInputs, overwrittenSiblingInputs, unionInput);
	}

	/**
	 * Boundaries are marked scope changes, subquery projections and subquery value operators.
	 */
	private boolean isInputBoundary(QueryModelNode node) {
		if (node instanceof VariableScopeChange && ((VariableScopeChange) node).isVariableScopeChange()) {
			return true;
		}
		if (node instanceof Projection && ((Projection) node).isSubquery()) {
			return true;
		}
		return node instanceof SubQueryValueOperator;
	}

	/**
	 * The check includes the node itself, so a Join parent also counts.
	 */
	private boolean hasJoinAncestor(QueryModelNode node) {
		QueryModelNode current = node;
		while (current != null) {
			if (current instanceof Join) {
				return true;
			}
			current = current.getParentNode();
		}
		return false;
	}

	private boolean canAcceptInputs(Union union, CandidateInputs candidateInputs,
			QueryAlgebraBindingAnalysis sourceAnalysis) {
		// Cheap structural checks run first, so the clone and second analysis are only built for
		// plausible candidates.
		if (!supportsInputPropagation(union.getLeftArg(), candidateInputs.allInputNames)
				|| !supportsInputPropagation(union.getRightArg(), candidateInputs.allInputNames)
				|| !AlgebraEvaluationSafety.isRepeatable(union.getLeftArg())
				|| !AlgebraEvaluationSafety.isRepeatable(union.getRightArg())) {
			return false;
		}

		// The check works on a clone so a rejected candidate leaves the real tree untouched.
		Union candidateUnion = union.clone();
		candidateUnion.setVariableScopeChange(false);
		// The original branches stay unchanged so their expression frames can be compared with the candidate's.
		clearCandidateBranchScopes(candidateUnion.getLeftArg());
		clearCandidateBranchScopes(candidateUnion.getRightArg());
		// The clone is analysed as if fed the union's own input context plus the names sibling
		// joins may supply.
		QueryAlgebraBindingAnalysis candidateAnalysis = QueryAlgebraBindingAnalysis
				.withInputContextAndPossibleInputs(candidateUnion, candidateInputs.unionInput,
						candidateInputs.possibleSiblingInputs);
		return expressionFramesStable(union.getLeftArg(), candidateUnion.getLeftArg(), sourceAnalysis,
				candidateAnalysis, candidateInputs)
				&& expressionFramesStable(union.getRightArg(), candidateUnion.getRightArg(),
						sourceAnalysis, candidateAnalysis, candidateInputs);
	}

	/**
	 * Points are paired by visit order, so both branches must yield the same number of points, the
	 * same expression classes at each position, and only repeatable source expressions.
	 */
	private boolean expressionFramesStable(TupleExpr sourceBranch, TupleExpr candidateBranch,
			QueryAlgebraBindingAnalysis sourceAnalysis, QueryAlgebraBindingAnalysis candidateAnalysis,
			CandidateInputs candidateInputs) {
		List<ExpressionPoint> sourcePoints = expressionPoints(sourceBranch, sourceAnalysis);
		List<ExpressionPoint> candidatePoints = expressionPoints(candidateBranch, candidateAnalysis);
		if (sourcePoints == null || candidatePoints == null || sourcePoints.size() != candidatePoints.size()) {
			return false;
		}
		for (int i = 0; i < sourcePoints.size(); i++) {
			ExpressionPoint source = sourcePoints.get(i);
			ExpressionPoint candidate = candidatePoints.get(i);
			if (source.expression.getClass() != candidate.expression.getClass()
					|| !AlgebraEvaluationSafety.isRepeatable(source.expression)) {
				return false;
			}
			// Possible inputs at a point include the outer candidate inputs and the sibling
			// outputs of joins crossed inside the branch, on either side.
			Set<String> possibleInputs = new HashSet<>(candidateInputs.allInputNames);
			possibleInputs.addAll(candidateInputs.possibleSiblingInputs);
			possibleInputs.addAll(source.crossedSiblingInputs);
			possibleInputs.addAll(candidate.crossedSiblingInputs);
			Set<String> overwrittenInputs = new HashSet<>(candidateInputs.overwrittenSiblingInputs);
			overwrittenInputs.addAll(source.crossedOverwrittenInputs);
			overwrittenInputs.addAll(candidate.crossedOverwrittenInputs);
			if (source.target != null) {
				// An extension must bind the same name in both trees, and that name must not be
				// one that could already arrive as an input.
				if (!source.target.equals(candidate.target)
						|| candidateInputs.allInputNames.contains(source.target)
						|| possibleInputs.contains(source.target)) {
					return false;
				}
			}

			Dependencies sourceDependencies = sourceAnalysis.dependencies(source.expression, source.input);
			Dependencies candidateDependencies = candidateAnalysis.dependencies(candidate.expression,
					candidate.input);
			// Opening the scope must not change which names an expression reads directly, which
			// inputs it correlates with, or which names are local to its EXISTS parts.
			if (!sourceDependencies.directReferences().equals(candidateDependencies.directReferences())
					|| !sourceDependencies.correlatedInputs().equals(candidateDependencies.correlatedInputs())
					|| !sourceDependencies.existsLocals().equals(candidateDependencies.existsLocals())) {
				return false;
			}
			Set<String> injectedNames = new HashSet<>(possibleInputs);
			injectedNames.addAll(overwrittenInputs);
			// A name local to an EXISTS that could now be injected from outside would change what
			// the EXISTS matches.
			if (sourceDependencies.existsLocals().stream().anyMatch(injectedNames::contains)) {
				return false;
			}
			Set<String> references = new HashSet<>(sourceDependencies.directReferences());
			references.addAll(sourceDependencies.correlatedInputs());
			// Finally every name the expression reads must have the same binding facts in the
			// original and candidate contexts.
			if (!candidateAnalysis.bindingFactsStableAt(references, source.input, candidate.input,
					possibleInputs, overwrittenInputs)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects a point for each Filter condition and ExtensionElem in the branch. It returns null
	 * if crossed inputs are unknown anywhere, or if a non-subquery projection is reached below a
	 * join that supplies or overwrites names.
	 */
	private List<ExpressionPoint> expressionPoints(TupleExpr branch, QueryAlgebraBindingAnalysis analysis) {
		List<ExpressionPoint> points = new ArrayList<>();
		// A one-element array lets the lambda record failure, since it cannot assign a captured
		// local.
		boolean[] inputsKnown = new boolean[] { true };
		analysis.visitScoped(branch, analysis.contextAt(branch), (node, input) -> {
			// Subquery projections and subquery value operators yield no points.
			if (node instanceof Projection && ((Projection) node).isSubquery()) {
				return false;
			}
			if (node instanceof SubQueryValueOperator) {
				return false;
			}
			CrossedInputs crossedInputs = crossedSiblingInputs(node, branch, analysis);
			if (crossedInputs == null) {
				inputsKnown[0] = false;
				return false;
			}
			if (node instanceof Projection && !((Projection) node).isSubquery()
					&& (!crossedInputs.possibleInputs.isEmpty() || !crossedInputs.overwrittenInputs.isEmpty())) {
				inputsKnown[0] = false;
				return false;
			}
			if (node instanceof Filter) {
				Filter filter = (Filter) node;
				// A filter condition is judged in the context the analysis gives that child, not
				// the filter's own input.
				ReadOnlyContext expressionInput = analysis.childInput(filter, filter.getCondition(), input);
				points.add(new ExpressionPoint(filter.getCondition(), expressionInput, null,
						crossedInputs.possibleInputs, crossedInputs.overwrittenInputs));
			}
			if (node instanceof ExtensionElem) {
				ExtensionElem element = (ExtensionElem) node;
				// An extension element's target name is recorded so stability of the bound name
				// can be checked.
				points.add(new ExpressionPoint(element.getExpr(), input, element.getName(),
						crossedInputs.possibleInputs, crossedInputs.overwrittenInputs));
			}
			return true;
		});
		return inputsKnown[0] ? points : null;
	}

	/**
	 * Climbs from the owner node to the branch root, collecting outputs of the opposite operand of
	 * every Join crossed. It returns null if the root is passed without meeting the branch, if the
	 * node is neither argument of its Join parent, or if a sibling's outputs are unknown.
	 */
	private CrossedInputs crossedSiblingInputs(QueryModelNode owner, TupleExpr branch,
			QueryAlgebraBindingAnalysis analysis) {
		Set<String> possibleInputs = new HashSet<>();
		Set<String> overwrittenInputs = new HashSet<>();
		QueryModelNode current = owner;
		while (current != branch) {
			QueryModelNode parent = current.getParentNode();
			if (parent == null) {
				return null;
			}
			if (parent instanceof Join) {
				TupleExpr sibling;
				Join join = (Join) parent;
				if (current == join.getLeftArg()) {
					sibling = join.getRightArg();
				} else if (current == join.getRightArg()) {
					sibling = join.getLeftArg();
				} else {
					return null;
				}
				OutputFacts siblingFacts = analysis.outputFacts(sibling, analysis.contextAt(sibling));
				if (!siblingFacts.possibleOutputsKnown()) {
					return null;
				}
				possibleInputs.addAll(siblingFacts.possibleOutputs());
				overwrittenInputs.addAll(siblingFacts.overwrittenInputNames());
			}
			current = parent;
		}
		return new CrossedInputs(possibleInputs, overwrittenInputs);
	}

	/**
	 * Accepts only exact classes; subclasses of these types fall through to false.
	 */
	private boolean supportsInputPropagation(TupleExpr expression, Set<String> possibleInputs) {
		Class<?> type = expression.getClass();
		if (type == StatementPattern.class || type == SingletonSet.class
				|| type == BindingSetAssignment.class) {
			return true;
		}
		if (type == QueryRoot.class) {
			return supportsInputPropagation(((QueryRoot) expression).getArg(), possibleInputs);
		}
		if (type == Join.class) {
			Join join = (Join) expression;
			return supportsInputPropagation(join.getLeftArg(), possibleInputs)
					&& supportsInputPropagation(join.getRightArg(), possibleInputs);
		}
		if (type == Union.class) {
			Union nestedUnion = (Union) expression;
			// A nested union that still has its own marker is rejected.
			if (nestedUnion.isVariableScopeChange()) {
				return false;
			}
			return supportsInputPropagation(nestedUnion.getLeftArg(), possibleInputs)
					&& supportsInputPropagation(nestedUnion.getRightArg(), possibleInputs);
		}
		if (type == Filter.class) {
			Filter filter = (Filter) expression;
			return AlgebraEvaluationSafety.isRepeatable(filter.getCondition())
					&& supportsInputPropagation(filter.getArg(), possibleInputs);
		}
		if (type == Extension.class) {
			Extension extension = (Extension) expression;
			for (ExtensionElem element : extension.getElements()) {
				if (!AlgebraEvaluationSafety.isRepeatable(element.getExpr())
						|| possibleInputs.contains(element.getName())) {
					return false;
				}
			}
			return supportsInputPropagation(extension.getArg(), possibleInputs);
		}
		if (type == Projection.class) {
			Projection projection = (Projection) expression;
			// A projection is accepted only when no inputs can arrive, and a subquery projection
			// is then not examined further.
			if (!possibleInputs.isEmpty()) {
				return false;
			}
			return AlgebraEvaluationSafety.isRepeatable(projection)
					&& (projection.isSubquery()
							|| supportsInputPropagation(projection.getArg(), possibleInputs));
		}
		return false;
	}

	/**
	 * Clears markers in the real branch, but does not clear markers inside subquery projections,
	 * subquery value operators, or unions that keep their own marker.
	 */
	private void clearSafeBranchScopes(TupleExpr branch, QueryAlgebraBindingAnalysis analysis) {
		analysis.visitScoped(branch, analysis.contextAt(branch), (node, input) -> {
			if (node instanceof Projection && ((Projection) node).isSubquery()) {
				return false;
			}
			if (node instanceof Union && ((Union) node).isVariableScopeChange()) {
				return false;
			}
			if (node instanceof SubQueryValueOperator) {
				return false;
			}
			if (node instanceof VariableScopeChange) {
				((VariableScopeChange) node).setVariableScopeChange(false);
			}
			return true;
		});
	}

	/**
	 * Applies the same boundaries to the clone with a plain visitor, since the clone has no
	 * analysis yet; returning without calling super.meetNode skips that node's children.
	 */
	private void clearCandidateBranchScopes(TupleExpr branch) {
		branch.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				if (node instanceof Projection && ((Projection) node).isSubquery()) {
					return;
				}
				if (node instanceof Union && ((Union) node).isVariableScopeChange()) {
					return;
				}
				if (node instanceof SubQueryValueOperator) {
					return;
				}
				if (node instanceof VariableScopeChange) {
					((VariableScopeChange) node).setVariableScopeChange(false);
				}
				super.meetNode(node);
			}
		});
	}

	/**
	 * The target is null for filter conditions and the bound name for extension elements.
	 */
	private record ExpressionPoint(ValueExpr expression, ReadOnlyContext input, String target,
			Set<String> crossedSiblingInputs, Set<String> crossedOverwrittenInputs) {
	}

	private record CrossedInputs(Set<String> possibleInputs, Set<String> overwrittenInputs) {
		/**
		 * Copies make the sets immutable, so later changes to the caller's sets cannot alter a
		 * stored result.
		 */
		private CrossedInputs {
			possibleInputs = Set.copyOf(possibleInputs);
			overwrittenInputs = Set.copyOf(overwrittenInputs);
		}
	}

	private record CandidateInputs(Set<String> possibleSiblingInputs, Set<String> allInputNames,
			Set<String> overwrittenSiblingInputs, ReadOnlyContext unionInput) {
		/**
		 * These sets are copied for the same reason; unionInput is stored as given.
		 */
		private CandidateInputs {
			possibleSiblingInputs = Set.copyOf(possibleSiblingInputs);
			allInputNames = Set.copyOf(allInputNames);
			overwrittenSiblingInputs = Set.copyOf(overwrittenSiblingInputs);
		}
	}
}
