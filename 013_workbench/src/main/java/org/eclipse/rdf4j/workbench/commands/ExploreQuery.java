/*
 * Builds the SPARQL text and value bindings for one section of an explore view around a single
 * resource. create picks a triple pattern from the Section, wraps it in default-graph and
 * named-graph patterns, adds filters, a projection for a count or a limited list, and, for label
 * and comment, a language-preference ordering. prepare then compiles the text on a connection and
 * applies the bindings, inference and time limit. The resource and language tags are passed only
 * as bindings, never spliced into the query text.
 */
package org.eclipse.rdf4j.workbench.commands;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.repository.RepositoryConnection;

final class ExploreQuery {
	static final int INITIAL_LIMIT = 10_000;
	static final int MORE_LIMIT = 1_000_000;
	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";

	/**
	 * A section either matches whole triples with the resource in one position (predicate null),
	 * or follows one property from the resource, forward or, when inverse, backward.
	 */
	enum Section {
		OUTGOING("outgoing", "subject", null, false),
		INCOMING("incoming", "object", null, false),
		PREDICATE("predicate", "predicate", null, false),
		/**
		 * GRAPH has no role binding: the resource is matched against the context instead of a
		 * triple position.
		 */
		GRAPH("graph", null, null, false),
		TYPES("types", null, RDF + "type", false),
		SUPER_CLASSES("superClasses", null, RDFS + "subClassOf", false),
		/**
		 * Inverse sections find values that point at the resource, e.g. ?value rdfs:subClassOf
		 * ?exploreResource for subclasses.
		 */
		SUB_CLASSES("subClasses", null, RDFS + "subClassOf", true),
		PROPERTIES("properties", null, RDFS + "domain", true),
		SUPER_PROPERTIES("superProperties", null, RDFS + "subPropertyOf", false),
		SUB_PROPERTIES("subProperties", null, RDFS + "subPropertyOf", true),
		DOMAIN("domain", null, RDFS + "domain", false),
		RANGE("range", null, RDFS + "range", false),
		LABEL("label", null, RDFS + "label", false),
		COMMENT("comment", null, RDFS + "comment", false);

		final String name;
		final String roleBinding;
		final String predicate;
		final boolean inverse;

		Section(String name, String roleBinding, String predicate, boolean inverse) {
			this.name = name;
			this.roleBinding = roleBinding;
			this.predicate = predicate;
			this.inverse = inverse;
		}

		boolean role() {
			return predicate == null;
		}

		boolean scalar() {
			return this == LABEL || this == COMMENT;
		}

		/**
		 * Linear scan by name; an unknown or null value returns null.
		 */
		static Section find(String value) {
			for (var section : values()) {
				if (section.name.equals(value)) {
					return section;
				}
			}
			return null;
		}
	}

	private final String text;
	private final Map<String, Value> bindings;

	private ExploreQuery(String text, Map<String, Value> bindings) {
		this.text = text;
		this.bindings = bindings;
	}

	static ExploreQuery create(Section section, boolean count, String scope, int limit, boolean physicalDefault,
			Value resource, String[] readerLanguages, ValueFactory valueFactory) {
		var bindings = new LinkedHashMap<String, Value>();
		String triple;
		if (section.role()) {
			triple = "?subject ?predicate ?object .";
			if (section == Section.GRAPH) {
				bindings.put("exploreResource", resource);
			} else {
				// For OUTGOING the resource is bound to ?subject, so the pattern lists that
				// subject's statements.
				bindings.put(section.roleBinding, resource);
			}
		} else {
			bindings.put("exploreResource", resource);
			var predicate = "<" + section.predicate + ">";
			triple = section.inverse
					? "?value " + predicate + " ?exploreResource ."
					: "?exploreResource " + predicate + " ?value .";
		}
		// When physical, the default-graph part matches only statements in the RDF4J nil context;
		// otherwise the bare triple pattern is used as is.
		var defaultPattern = physicalDefault ? "GRAPH <" + RDF4J.NIL + "> { " + triple + " }" : triple;
		var namedPattern = "GRAPH ?context { " + triple + " }";
		String where;
		if (section == Section.GRAPH) {
			where = namedPattern + " FILTER(sameTerm(?context, ?exploreResource))";
		} else if (count && section.role()) {
			where = "named".equals(scope) ? namedPattern : defaultPattern;
		} else {
			where = "{ " + defaultPattern + " } UNION { " + namedPattern + " }";
		}
		if (!section.role()) {
			if (section.scalar()) {
				where += " FILTER(isLiteral(?value))";
			} else {
				where += " FILTER(!sameTerm(?value, ?exploreResource))";
			}
		}
		// COUNT(DISTINCT *) counts distinct subject, predicate, object and context rows of the
		// role pattern.
		var projection = count
				? (section.role() ? "(COUNT(DISTINCT *) AS ?total)" : "(COUNT(DISTINCT ?value) AS ?total)")
				: (section.role() ? "DISTINCT ?subject ?predicate ?object ?context" : "DISTINCT ?value");
		var queryText = new StringBuilder("SELECT ").append(projection).append(" WHERE { ").append(where).append(" }");
		if (section.scalar()) {
			// Prefer the reader's languages, then untagged values, then English.
			queryText.append(" ORDER BY ");
			if (readerLanguages != null) {
				for (var tag : readerLanguages) {
					if (tag == null || tag.isBlank()) {
						continue;
					}
					// For "en-GB", lower is "en-gb" and family is "en"; with only exploreResource
					// bound, the names are reader1 and readerBase1, and the next tag gets reader3
					// and readerBase3, since two bindings are added per tag.
					var lower = tag.toLowerCase(Locale.ROOT);
					var family = lower.split("-", 2)[0];
					var exact = "reader" + bindings.size();
					var base = "readerBase" + bindings.size();
					bindings.put(exact, valueFactory.createLiteral(lower));
					bindings.put(base, valueFactory.createLiteral(family));
					// DESC puts true first: an exact tag match ranks highest, then the same
					// family, either bare or with any subtag.
					queryText.append(" DESC(LCASE(LANG(?value)) = ?").append(exact).append(")")
							.append(" DESC(LCASE(LANG(?value)) = ?").append(base)
							.append(" || STRSTARTS(LCASE(LANG(?value)), CONCAT(?").append(base).append(", \"-\")))");
				}
			}
			queryText.append(" DESC(LANG(?value) = \"\") DESC(LANGMATCHES(LANG(?value), \"en\"))");
		}
		// Counts are never limited; listings are capped at the given limit.
		if (!count) {
			queryText.append(" LIMIT ").append(limit);
		}
		return new ExploreQuery(queryText.toString(), bindings);
	}

	TupleQuery prepare(RepositoryConnection connection, int maxQuerySeconds) {
		var query = connection.prepareTupleQuery(text);
		bindings.forEach(query::setBinding);
		// Inferred statements are always included, so results can contain entailed triples.
		query.setIncludeInferred(true);
		query.setMaxExecutionTime(maxQuerySeconds);
		return query;
	}
}
