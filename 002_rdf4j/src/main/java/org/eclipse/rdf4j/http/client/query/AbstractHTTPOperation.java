/*
 * Holds a SPARQL session, an operation's text and an optional base URI, and turns the operation's
 * inherited settings (inference, time limit, bindings, dataset) into request parameters.
 * Subclasses call parameters with their own parameter names and send the result through
 * getHttpClient.
 */
package org.eclipse.rdf4j.http.client.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.http.client.SPARQLProtocolSession;
import org.eclipse.rdf4j.http.protocol.Protocol;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.impl.AbstractOperation;

/**
 * A query or update that is sent to a SPARQL endpoint with its bindings, dataset, inference setting and time limit.
 */
public abstract class AbstractHTTPOperation extends AbstractOperation {

	private final SPARQLProtocolSession httpClient;

	private final String operation;

	private final String baseURI;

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
		// A list of entries rather than a map, because one name can occur many times, as with
		// several default graphs.
		List<Map.Entry<String, String>> parameters = new ArrayList<>();
		parameters.add(Map.entry(parameter, operation));
		if (baseURI != null) {
			parameters.add(Map.entry(Protocol.BASE_URI, baseURI));
		}
		parameters.add(Map.entry(Protocol.INCLUDE_INFERRED, Boolean.toString(getIncludeInferred())));
		// A time limit of zero or below means none, so no timeout parameter is sent.
		if (getMaxExecutionTime() > 0) {
			parameters.add(Map.entry(Protocol.TIMEOUT, Integer.toString(getMaxExecutionTime())));
		}
		for (Binding binding : getBindings()) {
			// For example, a binding x to <urn:a> becomes the entry "$x" = "<urn:a>".
			parameters.add(Map.entry(Protocol.BINDING_PREFIX + binding.getName(),
					Protocol.encodeValue(binding.getValue())));
		}
		Dataset dataset = getDataset();
		if (dataset != null) {
			// Each graph becomes its own entry under the same name, for example two default graphs
			// give two default-graph-uri entries.
			graphs(parameters, defaultGraph, dataset.getDefaultGraphResources());
			graphs(parameters, namedGraph, dataset.getNamedGraphResources());
		}
		return parameters;
	}

	/**
	 * Appends in the set's iteration order.
	 */
	private static void graphs(List<Map.Entry<String, String>> parameters, String parameter, Set<Resource> graphs) {
		for (Resource graph : graphs) {
			// The protocol names graphs by IRI only.
			if (graph instanceof IRI) {
				parameters.add(Map.entry(parameter, graph.stringValue()));
			}
		}
	}

	@Override
	public String toString() {
		return operation;
	}
}
