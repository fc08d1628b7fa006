/*
 * Converts the values and solutions that cross the boundary to one federation member. Outbound
 * values are reserved in the query's blank-node allocation scope and rewritten for the endpoint.
 * Inbound results are mapped back through a per-endpoint response scope. The identity scope and
 * the reference and canonical-ID flags are fixed in the constructor, taken from a local Sail found
 * behind the endpoint's repository or else from the endpoint's configuration. Callers use the
 * foreign-value checks to filter graphs and solutions, and validateQueryConstants to reject
 * constants that cannot be sent. The evaluate and incoming methods seed the response scope with
 * the original bindings before mapping results.
 */
package org.eclipse.rdf4j.federated.evaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.ConvertingIteration;
import org.eclipse.rdf4j.federated.endpoint.Endpoint;
import org.eclipse.rdf4j.federated.endpoint.EndpointConfiguration;
import org.eclipse.rdf4j.federated.structures.QueryInfo;
import org.eclipse.rdf4j.http.client.query.TupleResultEvaluation;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.impl.RemoteBNode;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.query.parser.sparql.SPARQLQueries;
import org.eclipse.rdf4j.repository.DelegatingRepository;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.Sail;

/**
 * Translates the blank nodes exchanged with one endpoint between local and remote identity.
 */
@InternalUseOnly
public final class EndpointIdentity {
	/**
	 * The local Sail itself when the endpoint wraps one. Otherwise the configured scope, which is
	 * null when there is no configuration or it sets none.
	 */
	private final Object scope;

	private final boolean references;

	private final boolean canonicalIDs;

	private final boolean local;

	private final RemoteBNode.ResponseScope response;

	private final BlankNodeAllocationScope allocation;

	/**
	 * A local Sail turns on both references and canonical IDs whatever the configuration says. A
	 * remote endpoint with a null configuration gets a null scope and both flags false.
	 */
	public EndpointIdentity(Endpoint endpoint, QueryInfo query) {
		allocation = query.getBlankNodeAllocationScope();
		EndpointConfiguration configuration = endpoint.getEndpointConfiguration();
		Sail localSail = localStore(endpoint);
		local = localSail != null;
		scope = local ? localSail
				: configuration == null ? null : configuration.getBNodeIdentityScope();
		references = local
				|| configuration != null && configuration.supportsBlankNodeReferences();
		canonicalIDs = local
				|| configuration != null && configuration.supportsCanonicalBNodeIDs();
		// Built once from the same allocation scope and flags, so all incoming mappings for this
		// endpoint share one response state across calls.
		response = RemoteBNode.newResponseScope(query.getBlankNodeAllocationScope(), SimpleValueFactory.getInstance(),
				scope, canonicalIDs);
	}

	/** Resolves a direct local store through delegating wrappers. */
	public static Sail localStore(Endpoint endpoint) {
		return localStore(endpoint.getRepository());
	}

	/** Resolves a direct RDF4J store through delegating wrappers, guarding against wrapper cycles. */
	public static Sail localStore(Repository repository) {
		// A plain SailRepository returns at once, without allocating the cycle-guard set.
		if (repository instanceof SailRepository sailRepository) {
			return sailRepository.getSail();
		}
		Set<Repository> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		Repository current = repository;
		// The identity set ends the walk when a wrapper repeats. Example: A delegates to B, which
		// delegates back to A. The walk adds A, then B, then fails to add A again and stops there,
		// returning null unless A is itself a SailRepository.
		while (current instanceof DelegatingRepository wrapper && seen.add(current)) {
			current = wrapper.getDelegate();
		}
		return current instanceof SailRepository sailRepository ? sailRepository.getSail() : null;
	}

	/**
	 * Returns whether a local-store value belongs to a scope other than the destination store.
	 */
	public boolean isForeignLocalValue(Value value) {
		// Applies only when the destination is local. A remote blank node is foreign when it
		// carries a canonical result ID whose scope is a different Sail. Missing provenance,
		// non-canonical IDs and non-Sail scopes all count as not foreign.
		if (local && value instanceof RemoteBNode remote) {
			RemoteBNode.Provenance provenance = remote.getProvenance();
			return provenance != null &&
					provenance.canonicalResultID() &&
					provenance.identityScope() instanceof Sail &&
					provenance.identityScope() != scope;
		}
		// Triple terms recurse into subject and object only. The predicate is an IRI and cannot
		// hold a blank node.
		return value instanceof TripleTerm triple &&
				(isForeignLocalValue(triple.getSubject()) || isForeignLocalValue(triple.getObject()));
	}

	/** Returns whether a solution contains a local-store value from another scope. */
	public boolean hasForeignLocalValue(BindingSet values) {
		// A null solution reports no foreign value.
		if (values != null) {
			for (Binding binding : values) {
				if (isForeignLocalValue(binding.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether a graph value belongs to another explicitly supported remote-BNode namespace.
	 */
	boolean isOtherSupportedGraphNamespace(Value value) {
		// Requires a scope and both capabilities, or no value qualifies. Unlike
		// isForeignLocalValue, any non-null scope other than this one counts, not just a Sail.
		if (scope == null || !references || !canonicalIDs ||
				!(value instanceof RemoteBNode remote)) {
			return false;
		}
		RemoteBNode.Provenance provenance = remote.getProvenance();
		return provenance != null &&
				provenance.canonicalResultID() &&
				provenance.identityScope() != null &&
				provenance.identityScope() != scope;
	}

	public Value outgoing(Value value) {
		// Records the original value in the query's allocation scope before translating it with
		// this endpoint's scope and flags.
		allocation.reserve(value);
		return RemoteBNode.toRemoteValue(value, scope, references, canonicalIDs);
	}

	public Resource[] outgoing(Resource[] values) {
		List<Resource> result = new ArrayList<>(values.length);
		for (Resource value : values) {
			// Foreign local values are dropped rather than translated, so the returned array can
			// be shorter than the input.
			if (!isForeignLocalValue(value)) {
				result.add((Resource) outgoing(value));
			}
		}
		return result.toArray(Resource[]::new);
	}

	public Dataset outgoingDataset(Dataset dataset) {
		if (dataset == null) {
			return dataset;
		}
		SimpleDataset result = new SimpleDataset();
		// The result is marked explicit whenever the input named any graph. If every graph is
		// dropped as foreign, the outcome is an explicit empty dataset rather than an implicit
		// one.
		result.setExplicitReadDataset(dataset.isExplicitReadDataset()
				|| !dataset.getDefaultGraphResources().isEmpty()
				|| !dataset.getNamedGraphResources().isEmpty());
		for (Resource graph : dataset.getDefaultGraphResources()) {
			if (!isForeignLocalValue(graph)) {
				result.addDefaultGraph((Resource) outgoing(graph));
			}
		}
		for (Resource graph : dataset.getNamedGraphResources()) {
			if (!isForeignLocalValue(graph)) {
				result.addNamedGraph((Resource) outgoing(graph));
			}
		}
		return result;
	}

	public BindingSet outgoing(BindingSet values) {
		// Reserves the solution's original bindings first. Translation then covers every binding
		// name the solution itself reports.
		allocation.reserve(RemoteBNode.originalBindings(values));
		return values == null
				? null
				: RemoteBNode.toRemoteBindings(values, values.getBindingNames(), scope, references, canonicalIDs);
	}

	/**
	 * Walks the whole expression and throws rather than rewrites. A SERVICE clause using reference
	 * syntax needs reference support. Binding-set assignments must be repeatable. Any constant
	 * whose outgoing form differs from itself is rejected.
	 */
	public void validateQueryConstants(TupleExpr query) {
		query.visit(new AbstractQueryModelVisitor<QueryEvaluationException>() {
			@Override
			public void meet(Service service) {
				// Initialises the service's reference data before containsBNodeReferenceSyntax is
				// consulted.
				SPARQLQueries.initializeServiceReferences(service);
				if (service.containsBNodeReferenceSyntax() && !references) {
					throw new QueryEvaluationException(
							"Unsupported blank-node identity: receiving endpoint cannot parse delegated references");
				}
			}

			@Override
			public void meet(Var variable) {
				if (variable.hasValue()) {
					validate(variable.getValue());
				}
			}

			@Override
			public void meet(ValueConstant constant) {
				validate(constant.getValue());
			}

			@Override
			public void meet(BindingSetAssignment assignment) {
				if (!assignment.hasRepeatableBindingSets()) {
					throw new QueryEvaluationException(
							"Unsupported query transport: nonrepeatable bindings require local evaluation");
				}
				if (assignment.getBindingSets() != null) {
					for (BindingSet binding : assignment.getBindingSets()) {
						binding.forEach(value -> validate(value.getValue()));
					}
				}
			}

			private void validate(Value value) {
				// outgoing also reserves the value in the allocation scope, so each validated
				// constant is reserved as a side effect.
				Value outbound = outgoing(value);
				if (!Objects.equals(outbound, value)) {
					throw new QueryEvaluationException(
							"Unsupported blank-node identity: canonical constants require typed transport");
				}
			}
		});
	}

	public Value incoming(Value value) {
		return response.map(value);
	}

	public BindingSet incoming(BindingSet value, BindingSet originals) {
		return response.map(value, originals);
	}

	public CloseableIteration<BindingSet> incoming(CloseableIteration<BindingSet> result, BindingSet originals) {
		// Seeds once, when wrapping and before any element is converted. Every converted solution
		// is then mapped against the same originals.
		response.seedOriginalBindings(originals);
		return new ConvertingIteration<BindingSet, BindingSet>(result) {
			@Override
			protected BindingSet convert(BindingSet value) {
				return incoming(value, originals);
			}
		};
	}

	/**
	 * Seeds the response scope with the original bindings and evaluates the query.
	 */
	public CloseableIteration<BindingSet> evaluate(TupleQuery query, BindingSet originals) {
		// Seeding comes before evaluation so the response scope knows the originals before the
		// first result is mapped.
		response.seedOriginalBindings(originals);
		return TupleResultEvaluation.evaluate(query, response, originals);
	}

	/** Like {@link #evaluate(TupleQuery, BindingSet)}, but reports results to a handler. */
	public void evaluate(TupleQuery query, TupleQueryResultHandler handler, BindingSet originals) {
		response.seedOriginalBindings(originals);
		TupleResultEvaluation.evaluate(query, handler, response, originals);
	}

	/**
	 * Maps each term back to local identity, preferring the caller's requested subject, object and
	 * contexts when the response scope maps a returned term onto them. The predicate passes
	 * through unchanged.
	 */
	public CloseableIteration<Statement> statements(CloseableIteration<Statement> result, Resource subject, Value object,
			Resource[] contexts) {
		return new ConvertingIteration<Statement, Statement>(result) {
			@Override
			protected Statement convert(Statement value) {
				// Plain incoming mapping is the fallback context. The loop replaces it with the
				// first requested context that the mapping returns by identity.
				Resource context = (Resource) incoming(value.getContext());
				for (Resource requestedContext : contexts) {
					if (response.map(value.getContext(), requestedContext) == requestedContext) {
						context = requestedContext;
						break;
					}
				}
				return SimpleValueFactory.getInstance().createStatement(
						(Resource) response.map(value.getSubject(), subject),
						value.getPredicate(),
						response.map(value.getObject(), object),
						context);
			}
		};
	}
}
