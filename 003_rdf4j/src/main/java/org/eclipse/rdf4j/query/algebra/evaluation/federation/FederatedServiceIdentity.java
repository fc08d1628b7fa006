/*
 * Checks SERVICE endpoints and works out which local bindings are sent with a SERVICE request.
 * prepareBindings validates first, unwraps remote blank nodes to their original bindings, and runs
 * binding analysis on the service expression. It then collects fixed-value proof bindings and
 * passes them, with the relevant names, to RemoteBNode.toRemoteBindings. Most of the visitors skip
 * nested SERVICE nodes and the right side of a Difference, because those belong to other scopes.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.federation;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/**
 * Shared identity facts and capability checks for SERVICE providers.
 */
@InternalUseOnly
public final class FederatedServiceIdentity {

	private FederatedServiceIdentity() {
	}

	/**
	 * Requires the endpoint to be an IRI and rejects blank-node reference syntax when the endpoint lacks reference
	 * support.
	 */
	public static void validate(Service service, BindingSet originalBindings, boolean endpointSupportsReferences) {
		Var endpoint = service.getServiceRef();
		// A constant endpoint carries its own value. Otherwise the endpoint is looked up by name
		// in the caller's bindings, which may be unbound and so yield null.
		Value endpointValue = endpoint.hasValue()
				? endpoint.getValue()
				: originalBindings.getValue(endpoint.getName());

		// A null or non-IRI endpoint, such as a literal or blank node, fails here before any
		// request is built.
		if (!(endpointValue instanceof IRI)) {
			throw new QueryEvaluationException("SERVICE endpoint must be an IRI bound at evaluation time");
		}

		if (service.containsBNodeReferenceSyntax() && !endpointSupportsReferences) {
			throw new QueryEvaluationException(
					"Unsupported blank-node identity: receiving SERVICE lacks reference support");
		}
	}

	/**
	 * Returns receiving-scope bindings for a SERVICE request, including runtime-assigned inputs with a fixed-value
	 * proof.
	 */
	public static BindingSet prepareBindings(Service service, BindingSet originalBindings, Object receivingScope,
			boolean endpointSupportsReferences, boolean scopeIsCanonical) {
		validate(service, originalBindings, endpointSupportsReferences);
		// The analysis runs on the unwrapped original values, not on the remote forms of the
		// bindings.
		BindingSet internal = RemoteBNode.originalBindings(originalBindings);
		QueryAlgebraBindingAnalysis analysis = QueryAlgebraBindingAnalysis
				.withBindingValues(service.getServiceExpr(), internal);
		QueryAlgebraBindingAnalysis.OutputFacts inputOutputs = analysis.outputFacts(service.getServiceExpr());
		// When the possible outputs are unknown, an empty projected set means no variable
		// occurrence can qualify as a proof. Only the endpoint itself can then become a proof.
		BindingSet proofs = runtimeAssignedInputs(service, internal,
				inputOutputs.possibleOutputsKnown() ? inputOutputs.possibleOutputs() : Set.of(), analysis);
		return RemoteBNode.toRemoteBindings(originalBindings, proofs, relevantBindingNames(service),
				receivingScope, endpointSupportsReferences, scopeIsCanonical);
	}

	/**
	 * A row-independent assigned variable is an input proof only when each occurrence's own variable value equals
	 * the deterministic fixed value of that occurrence. Equal value/name at two positions is not enough.
	 */
	public static BindingSet runtimeAssignedInputs(Service service, BindingSet internal,
			Set<String> projected, QueryAlgebraBindingAnalysis analysis) {
		MapBindingSet proofs = new MapBindingSet();
		Var endpoint = service.getServiceRef();
		// An endpoint variable with a substituted value that is not already bound becomes a proof,
		// even when the output facts are unknown.
		if (isRuntimeAssigned(endpoint) && !internal.hasBinding(endpoint.getName())) {
			proofs.addBinding(endpoint.getName(), endpoint.getValue());
		}
		QueryAlgebraBindingAnalysis.OutputFacts facts = analysis.outputFacts(service.getServiceExpr());
		// Without known guaranteed outputs, no occurrence can be checked against fixedValues, so
		// only the endpoint proof is returned.
		if (!facts.guaranteedOutputsKnown()) {
			return proofs;
		}
		// Names bound inside the expression take their value from that evaluation, so those
		// occurrences are excluded as proofs.
		Set<String> locallyProduced = locallyProducedNames(service, analysis);
		service.getServiceExpr().visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(true) {
			@Override
			public void meet(Service nestedService) {
				// A nested SERVICE's occurrences are evaluated by that inner request.
			}

			@Override
			public void meet(Projection projection) {
				// A subquery projection is not descended into because its variables are in a
				// separate scope.
				if (!projection.isSubquery()) {
					super.meet(projection);
				}
			}

			@Override
			protected void meetSubQueryValueOperator(SubQueryValueOperator operator) {
				// A subquery has its own local construction scope.
			}

			@Override
			public void meet(Difference difference) {
				// The RHS is an anti-join scope, not a proof source.
				difference.getLeftArg().visit(this);
			}

			@Override
			public void meet(Filter filter) {
				// Only the filtered argument is inspected, not the condition.
				filter.getArg().visit(this);
			}

			@Override
			public void meet(Var variable) {
				String name = variable.getName();
				// An occurrence qualifies only if it passes every check here. For example, ?x
				// holding <a> with fixedValues x=<a> qualifies, while x=<b>, or x being absent
				// from the guaranteed outputs, does not.
				if (isRuntimeAssigned(variable) && projected.contains(name) && !internal.hasBinding(name)
						&& !locallyProduced.contains(name)
						&& facts.guaranteedOutputs().contains(name)
						&& variable.getValue().equals(facts.fixedValues().get(name))) {
					proofs.setBinding(name, variable.getValue());
				}
			}
		});
		return proofs;
	}

	private static Set<String> locallyProducedNames(Service service,
			QueryAlgebraBindingAnalysis analysis) {
		// Gathers the names that the expression binds itself: VALUES, evaluated extension
		// elements, aggregates, projection aliases, all names of subquery projections, nested
		// SERVICE outputs and tuple function results.
		Set<String> produced = new HashSet<>();
		service.getServiceExpr().visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(true) {
			@Override
			public void meet(BindingSetAssignment node) {
				produced.addAll(node.getDeclaredBindingNames());
			}

			@Override
			public void meet(ExtensionElem node) {
				if (TupleExprs.isEvaluatedExtensionElement(node)) {
					produced.add(node.getName());
				}
				super.meet(node);
			}

			@Override
			public void meet(Group node) {
				produced.addAll(node.getAggregateBindingNames());
				super.meet(node);
			}

			@Override
			public void meet(Projection node) {
				if (node.isSubquery()) {
					produced.addAll(node.getBindingNames());
				} else {
					for (ProjectionElem element : node.getProjectionElemList().getElements()) {
						element.getProjectionAlias().ifPresent(produced::add);
					}
					super.meet(node);
				}
			}

			@Override
			public void meet(Service node) {
				QueryAlgebraBindingAnalysis.OutputFacts nestedFacts = analysis.outputFacts(node);
				// When a nested SERVICE's possible outputs are unknown, all of its binding names
				// are assumed produced, which can only widen the exclusions.
				produced.addAll(nestedFacts.possibleOutputsKnown()
						? nestedFacts.possibleOutputs()
						: node.getBindingNames());
			}

			@Override
			public void meetOther(QueryModelNode other) {
				if (other instanceof TupleFunctionCall call) {
					// A tuple function binds its result variables.
					for (Var resultVar : call.getResultVars()) {
						produced.add(resultVar.getName());
					}
				} else {
					super.meetOther(other);
				}
			}

			@Override
			public void meet(Difference node) {
				node.getLeftArg().visit(this);
			}

			@Override
			public void meet(Filter node) {
				node.getArg().visit(this);
			}

			@Override
			protected void meetSubQueryValueOperator(SubQueryValueOperator node) {
				// A subquery has its own local variable scope.
			}
		});
		return produced;
	}

	private static boolean isRuntimeAssigned(Var variable) {
		// A runtime-assigned variable is named, carries a value and is not a constant, meaning its
		// value was substituted in rather than written literally.
		return variable.hasValue() && !variable.isAnonymous() && !variable.isConstant();
	}

	public static Set<String> invocationValuesBindingNames(Service service) {
		return invocationValuesBindingNames(service.getServiceExpr());
	}

	/**
	 * Collects names declared by VALUES blocks. Through a subquery, a name counts only if the
	 * projected source comes from VALUES, and it is reported under its alias. For example, SELECT
	 * (?v AS ?w) { VALUES ?v {} } gives w.
	 */
	private static Set<String> invocationValuesBindingNames(TupleExpr expression) {
		Set<String> names = new HashSet<>();
		expression.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(true) {
			@Override
			public void meet(BindingSetAssignment node) {
				names.addAll(node.getDeclaredBindingNames());
			}

			@Override
			public void meet(Projection node) {
				if (node.isSubquery()) {
					Set<String> valuesNames = invocationValuesBindingNames(node.getArg());
					for (ProjectionElem element : node.getProjectionElemList().getElements()) {
						if (valuesNames.contains(element.getName())) {
							names.add(element.getProjectionAlias().orElse(element.getName()));
						}
					}
				} else {
					super.meet(node);
				}
			}

			@Override
			public void meet(Difference node) {
				node.getLeftArg().visit(this);
			}

			@Override
			public void meet(Service node) {
				// VALUES inside a nested SERVICE belongs to that inner request.
			}
		});
		return names;
	}

	/**
	 * Return every receiving-scope binding relevant to evaluating the local SERVICE expression.
	 */
	public static Set<String> relevantBindingNames(Service service) {
		// The result joins the service variables, the VALUES names and every named, valued
		// variable occurrence outside nested SERVICEs. Variables used as blank-node references are
		// excluded.
		Set<String> names = new HashSet<>(service.getServiceVars());
		names.addAll(invocationValuesBindingNames(service));
		service.getServiceExpr().visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(true) {
			@Override
			public void meet(Service nestedService) {
				// A nested SERVICE variable occurrence is relevant to that inner request.
			}

			@Override
			public void meet(Var variable) {
				if (variable.hasValue() && !variable.isAnonymous() && !service.getBNodeReferenceVarNames()
						.contains(variable.getName())) {
					names.add(variable.getName());
				}
			}
		});
		return names;
	}

	public interface AdmittedResults extends CloseableIteration<BindingSet> {

	}
}
