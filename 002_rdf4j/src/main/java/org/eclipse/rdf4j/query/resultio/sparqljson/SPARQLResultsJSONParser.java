/*
 * Reads the whole document into a Jackson tree first and then replays it as handler events in the
 * format's order: links, then either one boolean, or the variable header, each solution and the
 * end. Values are rebuilt recursively through the value factory, with triple terms nesting further
 * terms. A handler must be set before parsing, since every event goes straight to it.
 */
package org.eclipse.rdf4j.query.resultio.sparqljson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.QueryResultHandler;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Reads results in the SPARQL 1.1 Query Results JSON Format, as {@link SPARQLResultsJSONWriter} writes them, and
 * reports them to a {@link QueryResultHandler}.
 */
public class SPARQLResultsJSONParser {

	private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

	private final ValueFactory valueFactory;

	private QueryResultHandler handler;

	public SPARQLResultsJSONParser(ValueFactory valueFactory) {
		this.valueFactory = valueFactory;
	}

	public void setQueryResultHandler(QueryResultHandler handler) {
		this.handler = handler;
	}

	/**
	 * Reads one result document: the links, then the boolean, or the variables and every solution.
	 */
	public void parseQueryResult(InputStream in) throws IOException {
		JsonNode root;
		try {
			root = JSON_MAPPER.readTree(in);
		} catch (JacksonException e) {
			throw new IOException("Malformed SPARQL JSON results: " + e.getOriginalMessage(), e);
		}
		// Because path returns a missing node rather than null, this one test also covers an
		// absent or non-object head.
		if (root == null || !root.isObject() || !root.path("head").isObject()) {
			throw new IOException("SPARQL JSON results need an object with a head");
		}
		JsonNode head = root.get("head");
		if (head.has("link")) {
			handler.handleLinks(strings(head.get("link")));
		}
		// A boolean result ends the parse, and any results member beside it is ignored.
		if (root.has("boolean")) {
			handler.handleBoolean(root.get("boolean").asBoolean());
			return;
		}
		JsonNode bindings = root.path("results").path("bindings");
		if (!bindings.isArray()) {
			throw new IOException("SPARQL JSON results need results.bindings or a boolean");
		}
		// When head.vars is absent, the missing node iterates as empty, and the header then lists
		// no variables.
		handler.startQueryResult(strings(head.path("vars")));
		for (JsonNode solution : bindings) {
			MapBindingSet bindingSet = new MapBindingSet();
			// Each member of a solution object becomes one binding; a variable without a member
			// stays unbound in that solution.
			for (Map.Entry<String, JsonNode> binding : solution.properties()) {
				bindingSet.setBinding(binding.getKey(), value(binding.getValue()));
			}
			handler.handleSolution(bindingSet);
		}
		handler.endQueryResult();
	}

	private Value value(JsonNode term) throws IOException {
		String type = term.path("type").asString("");
		JsonNode value = term.path("value");
		switch (type) {
		case "uri":
			return valueFactory.createIRI(value.asString());
		case "bnode":
			return valueFactory.createBNode(value.asString());
		case "literal":
		case "typed-literal":
			if (term.has("xml:lang")) {
				// The direction gets a -- prefix before lookup, so rtl is looked up as --rtl;
				// without its:dir, the empty string is looked up.
				String direction = term.has("its:dir") ? "--" + term.get("its:dir").asString() : "";
				return valueFactory.createLiteral(value.asString(), term.get("xml:lang").asString(),
						Literal.BaseDirection.fromString(direction));
			}
			// A literal with neither a language nor a datatype is an xsd:string, which is the same
			// default the writer relies on when it leaves the datatype out.
			IRI datatype = term.has("datatype") ? valueFactory.createIRI(term.get("datatype").asString()) : XSD.STRING;
			return valueFactory.createLiteral(value.asString(), datatype);
		case "triple":
			Value subject = value(value.path("subject"));
			Value predicate = value(value.path("predicate"));
			// Subject and predicate are parsed before this check, so an unknown type inside them
			// fails first with its own message; the object may be any value, including another
			// triple term.
			if (!(subject instanceof Resource) || !(predicate instanceof IRI)) {
				throw new IOException("A triple term needs a resource subject and an IRI predicate");
			}
			return valueFactory.createTripleTerm((Resource) subject, (IRI) predicate, value(value.path("object")));
		default:
			throw new IOException("Unknown SPARQL JSON term type: " + type);
		}
	}

	private static List<String> strings(JsonNode array) {
		List<String> strings = new ArrayList<>();
		for (JsonNode string : array) {
			strings.add(string.asString());
		}
		return strings;
	}
}
