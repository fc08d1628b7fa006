/*
 * Streams results straight into a Jackson generator as the events arrive, without buffering
 * solutions. Three flags make opening the document and the head idempotent, so each event first
 * opens whatever enclosing objects it needs. startQueryResult and handleBoolean each close the
 * head before writing the body, and the end of the body closes the document. Links must arrive
 * before the head is closed if they are to land inside it.
 */
package org.eclipse.rdf4j.query.resultio.sparqljson;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryResultHandlerException;
import org.eclipse.rdf4j.query.TupleQueryResultHandlerException;
import org.eclipse.rdf4j.query.resultio.QueryResultFormat;
import org.eclipse.rdf4j.query.resultio.QueryResultWriter;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.WriterConfig;

import tools.jackson.core.JsonGenerator;
import tools.jackson.core.json.JsonFactory;

/**
 * Writes tuple and boolean results in the SPARQL 1.1 Query Results JSON Format: a head with the variables (and
 * links), then either the bindings or the boolean. Triple terms are written as terms of type {@code triple}.
 */
public class SPARQLResultsJSONWriter implements QueryResultWriter {

	private static final JsonFactory JSON_FACTORY = new JsonFactory();

	protected final JsonGenerator jg;

	private WriterConfig writerConfig = new WriterConfig();

	/**
	 * Set once the outer object is written and never reset, so a writer produces one document.
	 */
	private boolean documentOpen;

	private boolean headerOpen;

	/**
	 * Once this is true, startHeader writes nothing more, so the head opens at most once.
	 */
	private boolean headerComplete;

	public SPARQLResultsJSONWriter(OutputStream out) {
		jg = JSON_FACTORY.createGenerator(out);
	}

	@Override
	public QueryResultFormat getQueryResultFormat() {
		return TupleQueryResultFormat.JSON;
	}

	@Override
	public void handleNamespace(String prefix, String uri) {
		// The JSON format has no namespaces.
	}

	@Override
	public void handleStylesheet(String stylesheetUrl) {
		// The JSON format has no stylesheets.
	}

	@Override
	public void startDocument() throws QueryResultHandlerException {
		if (!documentOpen) {
			documentOpen = true;
			jg.writeStartObject();
		}
	}

	@Override
	public void startHeader() throws QueryResultHandlerException {
		startDocument();
		if (!headerOpen && !headerComplete) {
			headerOpen = true;
			jg.writeName("head");
			jg.writeStartObject();
		}
	}

	@Override
	public void endHeader() throws QueryResultHandlerException {
		// Opening first means a head always exists: a boolean result with no earlier header still
		// gets an empty head object.
		startHeader();
		if (headerOpen) {
			headerOpen = false;
			headerComplete = true;
			jg.writeEndObject();
		}
	}

	@Override
	public void handleLinks(List<String> linkUrls) throws QueryResultHandlerException {
		startHeader();
		jg.writeName("link");
		writeStrings(linkUrls);
	}

	@Override
	public void startQueryResult(List<String> bindingNames) throws TupleQueryResultHandlerException {
		startHeader();
		jg.writeName("vars");
		writeStrings(bindingNames);
		// Closing the head here lets the results object follow it as a sibling at the top level.
		endHeader();
		jg.writeName("results");
		jg.writeStartObject();
		jg.writeName("bindings");
		jg.writeStartArray();
	}

	@Override
	public void handleSolution(BindingSet bindingSet) throws TupleQueryResultHandlerException {
		// Only the bindings the set holds are written, so an unbound variable simply has no
		// member.
		jg.writeStartObject();
		for (Binding binding : bindingSet) {
			jg.writeName(binding.getName());
			writeValue(binding.getValue());
		}
		jg.writeEndObject();
	}

	@Override
	public void endQueryResult() throws TupleQueryResultHandlerException {
		// Closes the bindings array and then the results object before endDocument closes the
		// outer object.
		jg.writeEndArray();
		jg.writeEndObject();
		endDocument();
	}

	@Override
	public void handleBoolean(boolean value) throws QueryResultHandlerException {
		endHeader();
		jg.writeBooleanProperty("boolean", value);
		endDocument();
	}

	/**
	 * Closes the document and flushes it; the output stream stays open.
	 */
	protected void endDocument() {
		jg.writeEndObject();
		jg.flush();
	}

	protected void writeValue(Value value) throws QueryResultHandlerException {
		jg.writeStartObject();
		if (value instanceof IRI) {
			jg.writeStringProperty("type", "uri");
			jg.writeStringProperty("value", value.stringValue());
		} else if (value instanceof BNode bnode) {
			jg.writeStringProperty("type", "bnode");
			jg.writeStringProperty("value", bnode.getID());
		} else if (value instanceof Literal literal) {
			jg.writeStringProperty("type", "literal");
			jg.writeStringProperty("value", literal.getLabel());
			// A language-tagged literal carries no datatype member, because its datatype is
			// implied by the tag.
			if (literal.getLanguage().isPresent()) {
				jg.writeStringProperty("xml:lang", literal.getLanguage().get());
				if (literal.getBaseDirection() != Literal.BaseDirection.NONE) {
					// The first two characters of the direction's string form are dropped, and the
					// parser puts a -- prefix back when it reads the value.
					jg.writeStringProperty("its:dir", literal.getBaseDirection().toString().substring(2));
				}
			} else if (!XSD.STRING.equals(literal.getDatatype())) {
				jg.writeStringProperty("datatype", literal.getDatatype().stringValue());
			}
		} else if (value instanceof TripleTerm triple) {
			jg.writeStringProperty("type", "triple");
			jg.writeName("value");
			jg.writeStartObject();
			jg.writeName("subject");
			// Each part goes through this method again, so triple terms nest to any depth.
			writeValue(triple.getSubject());
			jg.writeName("predicate");
			writeValue(triple.getPredicate());
			jg.writeName("object");
			writeValue(triple.getObject());
			jg.writeEndObject();
		} else {
			throw new QueryResultHandlerException("Unknown value type: " + value);
		}
		jg.writeEndObject();
	}

	private void writeStrings(List<String> strings) {
		jg.writeStartArray();
		for (String string : strings) {
			jg.writeString(string);
		}
		jg.writeEndArray();
	}

	@Override
	public void setWriterConfig(WriterConfig config) {
		this.writerConfig = config;
	}

	@Override
	public WriterConfig getWriterConfig() {
		return writerConfig;
	}

	@Override
	public Collection<RioSetting<?>> getSupportedSettings() {
		return Set.of();
	}
}
