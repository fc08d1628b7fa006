package org.eclipse.rdf4j.query;

/**
 * A query language, known by its name.
 */
public final class QueryLanguage {

	public static final QueryLanguage SPARQL = new QueryLanguage("SPARQL");

	private final String name;

	private QueryLanguage(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
