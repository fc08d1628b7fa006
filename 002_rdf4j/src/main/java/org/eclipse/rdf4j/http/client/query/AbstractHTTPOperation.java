package org.eclipse.rdf4j.http.client.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.http.client.SPARQLProtocolSession;
import org.eclipse.rdf4j.http.protocol.Protocol;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.Operation;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

/**
 * A query or update that is sent to a SPARQL endpoint with its bindings, dataset, inference setting and time limit.
 */
public abstract class AbstractHTTPOperation implements Operation {

	private final SPARQLProtocolSession httpClient;

	private final String operation;

	private final String baseURI;

	private final MapBindingSet bindings = new MapBindingSet();

	private Dataset dataset;

	private boolean includeInferred = true;

	private int maxExecutionTime;

	protected AbstractHTTPOperation(SPARQLProtocolSession httpClient, String operation, String baseURI) {
		this.httpClient = httpClient;
		this.operation = operation;
		this.baseURI = baseURI;
	}

	public SPARQLProtocolSession getHttpClient() {
		return httpClient;
	}

	/**
	 * The request's parameters: the operation's text under its parameter ({@link Protocol#QUERY} or
	 * {@link Protocol#UPDATE}), then its settings.
	 */
	protected List<Map.Entry<String, String>> parameters(String parameter, String defaultGraph, String namedGraph) {
		List<Map.Entry<String, String>> parameters = new ArrayList<>();
		parameters.add(Map.entry(parameter, operation));
		if (baseURI != null) {
			parameters.add(Map.entry(Protocol.BASE_URI, baseURI));
		}
		parameters.add(Map.entry(Protocol.INCLUDE_INFERRED, Boolean.toString(includeInferred)));
		if (maxExecutionTime > 0) {
			parameters.add(Map.entry(Protocol.TIMEOUT, Integer.toString(maxExecutionTime)));
		}
		for (Binding binding : bindings) {
			parameters.add(Map.entry(Protocol.BINDING_PREFIX + binding.getName(),
					Protocol.encodeValue(binding.getValue())));
		}
		if (dataset != null) {
			graphs(parameters, defaultGraph, dataset.getDefaultGraphResources());
			graphs(parameters, namedGraph, dataset.getNamedGraphResources());
		}
		return parameters;
	}

	private static void graphs(List<Map.Entry<String, String>> parameters, String parameter, Set<Resource> graphs) {
		for (Resource graph : graphs) {
			// The protocol names graphs by IRI only.
			if (graph instanceof IRI) {
				parameters.add(Map.entry(parameter, graph.stringValue()));
			}
		}
	}

	@Override
	public void setBinding(String name, Value value) {
		bindings.setBinding(name, value);
	}

	@Override
	public void removeBinding(String name) {
		bindings.removeBinding(name);
	}

	@Override
	public void clearBindings() {
		for (String name : Set.copyOf(bindings.getBindingNames())) {
			bindings.removeBinding(name);
		}
	}

	@Override
	public BindingSet getBindings() {
		return bindings;
	}

	@Override
	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

	@Override
	public Dataset getDataset() {
		return dataset;
	}

	@Override
	public void setIncludeInferred(boolean includeInferred) {
		this.includeInferred = includeInferred;
	}

	@Override
	public boolean getIncludeInferred() {
		return includeInferred;
	}

	@Override
	public void setMaxExecutionTime(int maxExecutionTimeSeconds) {
		this.maxExecutionTime = maxExecutionTimeSeconds;
	}

	@Override
	public int getMaxExecutionTime() {
		return maxExecutionTime;
	}

	@Override
	public String toString() {
		return operation;
	}
}
