/*
 * Takes a snapshot of a query's context for the slow-query log, so later changes to the live plan,
 * dataset or bindings do not alter what gets logged. The constructors clone the plan trees and
 * re-create RDF values through SimpleValueFactory, copy the dataset, and render bindings as
 * N-Triples strings. Any capture failure becomes a metadata entry and never an exception. The only
 * mutable state is the cached formatted text that SlowQueryLogFormatter stores through
 * formattedCommonSections, which is guarded by the instance lock.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.explanation.StrategyDecision;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;

final class SlowQueryLogInfo {

	/**
	 * For a non-null input, exactly one of expression or failure is set; both are null when there
	 * was no plan.
	 */
	record PlanSnapshot(TupleExpr expression, String failure) {
	}

	private final String sailClassName;
	private final long thresholdSeconds;
	private final long firstResultThresholdSeconds;
	private final Query.QueryType queryType;
	private final String rawQueryText;
	private final TupleExpr unoptimizedTupleExpr;
	private final TupleExpr optimizedTupleExpr;
	private final Dataset dataset;
	private final Set<String> incomingBindingNames;
	private final Map<String, String> incomingBindings;
	private final Map<String, String> metadata;
	private String formattedCommonSections;

	/**
	 * Takes a raw unoptimized plan and explicit binding names but no binding values or metadata,
	 * so the log shows bindingCount=0.
	 */
	SlowQueryLogInfo(String sailClassName, long thresholdSeconds,
			long firstResultThresholdSeconds, Query.QueryType queryType, String rawQueryText,
			TupleExpr unoptimizedTupleExpr, TupleExpr optimizedTupleExpr, Dataset dataset,
			Set<String> incomingBindingNames) {
		this(sailClassName, thresholdSeconds, firstResultThresholdSeconds, queryType, rawQueryText,
				capturePlan(unoptimizedTupleExpr), optimizedTupleExpr, dataset, incomingBindingNames,
				null, Map.of());
	}

	/**
	 * Expects the unoptimized plan already captured through capturePlan; the binding names are
	 * taken from the captured binding keys.
	 */
	SlowQueryLogInfo(String sailClassName, long thresholdSeconds,
			long firstResultThresholdSeconds, Query.QueryType queryType, String rawQueryText,
			PlanSnapshot unoptimizedPlan, TupleExpr optimizedTupleExpr, Dataset dataset,
			BindingSet bindings, Map<String, String> metadata) {
		this(sailClassName, thresholdSeconds, firstResultThresholdSeconds, queryType, rawQueryText,
				unoptimizedPlan, optimizedTupleExpr, dataset, null, bindings, metadata);
	}

	private SlowQueryLogInfo(String sailClassName, long thresholdSeconds,
			long firstResultThresholdSeconds, Query.QueryType queryType, String rawQueryText,
			PlanSnapshot unoptimizedPlan, TupleExpr optimizedTupleExpr, Dataset dataset,
			Set<String> incomingBindingNames, BindingSet bindings, Map<String, String> metadata) {
		this.sailClassName = sailClassName;
		this.thresholdSeconds = thresholdSeconds;
		this.firstResultThresholdSeconds = firstResultThresholdSeconds;
		this.queryType = queryType;
		this.rawQueryText = rawQueryText;
		// Metadata is copied into a TreeMap, so the caller's map is left untouched and keys are
		// sorted. Snapshot error entries are added under fixed keys and replace a caller entry
		// with the same key.
		Map<String, String> details = new TreeMap<>(metadata);
		this.unoptimizedTupleExpr = unoptimizedPlan.expression();
		if (unoptimizedPlan.failure() != null) {
			details.put("unoptimizedPlanSnapshotError", unoptimizedPlan.failure());
		}
		PlanSnapshot optimizedPlan = capturePlan(optimizedTupleExpr);
		this.optimizedTupleExpr = optimizedPlan.expression();
		if (optimizedPlan.failure() != null) {
			details.put("optimizedPlanSnapshotError", optimizedPlan.failure());
		}
		this.dataset = captureDataset(dataset, details);
		this.incomingBindings = captureBindings(bindings, details);
		// Without explicit names, the sorted keys of the captured bindings are used; the
		// LinkedHashSet keeps whichever order was given.
		Set<String> names = incomingBindingNames == null
				? incomingBindings.keySet()
				: incomingBindingNames;
		this.incomingBindingNames = Collections.unmodifiableSet(new LinkedHashSet<>(names));
		this.metadata = Collections.unmodifiableMap(details);
	}

	/**
	 * Clones the tree, then walks the clone replacing values, contexts, VALUES rows and metadata
	 * with detached copies. A RuntimeException or AssertionError yields a failure-only snapshot,
	 * so capture never breaks query execution.
	 */
	static PlanSnapshot capturePlan(TupleExpr expression) {
		if (expression == null) {
			return new PlanSnapshot(null, null);
		}
		try {
			TupleExpr copy = expression.clone();
			copy.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(Var node) {
					// Bound variables are replaced with a fresh Var carrying a copied value;
					// unbound ones are just visited further.
					if (node.hasValue()) {
						node.replaceWith(copyVar(node));
					} else {
						super.meet(node);
					}
				}

				@Override
				public void meet(ValueConstant node) {
					node.setValue(copyValue(node.getValue()));
					super.meet(node);
				}

				@Override
				public void meet(Projection node) {
					if (node.getProjectionContext() != null) {
						node.setProjectionContext(copyVar(node.getProjectionContext()));
					}
					super.meet(node);
				}

				@Override
				public void meet(BindingSetAssignment node) {
					if (node.getBindingSets() != null) {
						// Throwing here is caught below, so that plan is logged as a snapshot
						// error with no expression.
						if (!node.hasRepeatableBindingSets()) {
							throw new IllegalArgumentException(
									"A single-use VALUES source cannot be inspected for logging");
						}
						List<BindingSet> rows = new ArrayList<>();
						for (BindingSet row : node.getBindingSets()) {
							MapBindingSet rowCopy = new MapBindingSet(row.size());
							row.forEach(binding -> rowCopy.addBinding(binding.getName(),
									copyValue(binding.getValue())));
							rows.add(rowCopy);
						}
						if (node.hasExplicitBindingNames()) {
							node.setDeclaredBindingNames(node.getDeclaredBindingNames());
						}
						node.setBindingSets(List.copyOf(rows));
					}
					super.meet(node);
				}

				@Override
				protected void meetNode(QueryModelNode node) {
					// Every metadata entry on the node is cleared except a strategy-decision list,
					// which is kept as an immutable copy. A decision value that is not a list is
					// dropped.
					Object decisions = node.getQueryModelMetadata(StrategyDecision.METADATA_KEY);
					node.clearQueryModelMetadata();
					if (decisions instanceof java.util.List<?> report) {
						node.setQueryModelMetadata(StrategyDecision.METADATA_KEY, List.copyOf(report));
					}
					super.meetNode(node);
				}
			});
			return new PlanSnapshot(copy, null);
		} catch (RuntimeException | AssertionError failure) {
			return new PlanSnapshot(null, failure.toString());
		}
	}

	/**
	 * Keeps the name, anonymity, constant and blank-node flags, scope change, graph context depth
	 * and API input origin, so the copy explains the same way as the source.
	 */
	private static Var copyVar(Var source) {
		Var copy = Var.of(source.getName(), copyValue(source.getValue()),
				source.isAnonymous(), source.isConstant(), source.isBNode());
		copy.setVariableScopeChange(source.isVariableScopeChange());
		copy.setGraphContextDepth(source.getGraphContextDepth());
		return source.hasApiInputOrigin() ? copy.withApiInputOrigin() : copy;
	}

	/**
	 * Language-tagged literals keep their label, language and base direction; other literals keep
	 * their label and a copied datatype. Triple terms are copied recursively. Any other Value type
	 * throws, which the capture methods turn into a snapshot error.
	 */
	private static Value copyValue(Value value) {
		SimpleValueFactory factory = SimpleValueFactory.getInstance();
		if (value == null) {
			return null;
		}
		if (value instanceof IRI iri) {
			return factory.createIRI(iri.stringValue());
		}
		if (value instanceof BNode bnode) {
			return factory.createBNode(bnode.getID());
		}
		if (value instanceof Literal literal) {
			return literal.getLanguage().isPresent()
					? factory.createLiteral(literal.getLabel(),
							literal.getLanguage().get(), literal.getBaseDirection())
					: factory.createLiteral(literal.getLabel(), (IRI) copyValue(literal.getDatatype()));
		}
		if (value instanceof TripleTerm triple) {
			return factory.createTripleTerm((Resource) copyValue(triple.getSubject()),
					(IRI) copyValue(triple.getPredicate()), copyValue(triple.getObject()));
		}
		throw new IllegalArgumentException("Unsupported RDF value type: "
				+ value.getClass().getName());
	}

	/**
	 * A null dataset stays null with no error, while a failed copy returns null plus
	 * datasetSnapshotError, which the formatter prints as "dataset=unavailable". Null or empty
	 * graph sets come back as empty sets, so the log shows "[]" rather than "unspecified".
	 */
	private static Dataset captureDataset(Dataset dataset, Map<String, String> details) {
		if (dataset == null) {
			return null;
		}
		try {
			SimpleDataset copy = new SimpleDataset();
			copy.setExplicitReadDataset(dataset.isExplicitReadDataset());
			copyGraphs(dataset.getDefaultGraphResources()).forEach(copy::addDefaultGraph);
			copyGraphs(dataset.getNamedGraphResources()).forEach(copy::addNamedGraph);
			copyGraphs(dataset.getDefaultRemoveGraphResources()).forEach(copy::addDefaultRemoveGraph);
			copy.setDefaultInsertGraph((Resource) copyValue(dataset.getDefaultInsertGraphResource()));
			return copy;
		} catch (RuntimeException | AssertionError failure) {
			details.put("datasetSnapshotError", failure.toString());
			return null;
		}
	}

	private static Set<Resource> copyGraphs(Set<Resource> graphs) {
		if (graphs == null || graphs.isEmpty()) {
			return Set.of();
		}
		Set<Resource> copy = new LinkedHashSet<>();
		graphs.forEach(graph -> copy.add((Resource) copyValue(graph)));
		return copy;
	}

	/**
	 * A failure on one binding stores "<unavailable: ...>" for that name only. A failure while
	 * iterating records bindingsSnapshotError and keeps the entries copied so far, sorted by name.
	 */
	private static Map<String, String> captureBindings(BindingSet bindings,
			Map<String, String> details) {
		Map<String, String> copy = new TreeMap<>();
		if (bindings != null) {
			try {
				bindings.forEach(binding -> {
					try {
						copy.put(binding.getName(),
								NTriplesUtil.toNTriplesString(binding.getValue(), false));
					} catch (RuntimeException | AssertionError failure) {
						copy.put(binding.getName(),
								"<unavailable: " + failure + ">");
					}
				});
			} catch (RuntimeException | AssertionError failure) {
				details.put("bindingsSnapshotError", failure.toString());
			}
		}
		return Collections.unmodifiableMap(copy);
	}

	String getSailClassName() {
		return sailClassName;
	}

	long getThresholdSeconds() {
		return thresholdSeconds;
	}

	long getFirstResultThresholdSeconds() {
		return firstResultThresholdSeconds;
	}

	Query.QueryType getQueryType() {
		return queryType;
	}

	String getRawQueryText() {
		return rawQueryText;
	}

	TupleExpr getUnoptimizedTupleExpr() {
		return unoptimizedTupleExpr;
	}

	TupleExpr getOptimizedTupleExpr() {
		return optimizedTupleExpr;
	}

	Dataset getDataset() {
		return dataset;
	}

	Set<String> getIncomingBindingNames() {
		return incomingBindingNames;
	}

	Map<String, String> getIncomingBindings() {
		return incomingBindings;
	}

	Map<String, String> getMetadata() {
		return metadata;
	}

	/**
	 * The first supplier's result is cached under the instance lock and later suppliers are
	 * ignored; a null result is not cached, so the next call formats again.
	 */
	synchronized String formattedCommonSections(Supplier<String> format) {
		if (formattedCommonSections == null) {
			formattedCommonSections = format.get();
		}
		return formattedCommonSections;
	}
}
